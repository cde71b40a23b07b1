package callbacks

/** Called with an element that a channel could not deliver. */
interface ElementHandler : (Any?) -> Unit
