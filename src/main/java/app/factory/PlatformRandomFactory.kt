package app.factory

import app.random.PlatformRandom
import app.random.Random2

/** Makes the Random2 that Random2.Default draws from. */
open class PlatformRandomFactory {
    open fun create(): Random2 = PlatformRandom()

    companion object {
        val platformRandom = PlatformRandomFactory()
    }
}
