/*
 * Property delegate that runs initializer whenever the stored value is null and caches a non-null
 * result, which setValue can replace; a null from initializer throws IllegalStateException.
 */
package app.support

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class UnsafeLazy<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {

    private var value: Any? = null

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val value = value
        // Storing null through setValue makes the next read run initializer again.
        if (value == null) {
            this.value = initializer() ?: error("Initializer block of property ${property.name} return null")
        }
        return this.value as T
    }
}
