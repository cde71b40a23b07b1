/*
 * Every read of implementation returns whatever the private Storage instance's get() yields.
 */
package app.random

import java.util.Random

class PlatformRandom : AbstractPlatformRandom() {

    private val storage: Storage = Storage()
    override val implementation: Random
        get() = storage.get()
}
