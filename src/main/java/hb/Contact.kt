/*
 * A mutable holder that keeps id 0, an empty name and no phones until they are set.
 */
package hb

/** A contact read from the device: its id, display name and distinct phone numbers. */
class Contact {
    var id = 0
    var name = ""
    var phones: List<String> = listOf()
}
