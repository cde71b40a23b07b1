package app.support

import kotlin.properties.ReadWriteProperty

/** Delegate that runs [initializer] on first read when no value is set; not thread safe. */
fun <T> lazy(initializer: () -> T): ReadWriteProperty<Any?, T> {
    // Assigning null resets it, so the next read runs initializer again.
    return UnsafeLazy(initializer)
}
