/*
 * create returns a new PlatformRandom on each call. instance is one shared factory, and a subclass
 * can override create.
 */
package app.factory

import app.random.PlatformRandom
import app.random.RandomSource

/** Makes the RandomSource that RandomSource.Default draws from. */
open class PlatformRandomFactory {
    open fun create(): RandomSource = PlatformRandom()

    companion object {
        val instance = PlatformRandomFactory()
    }
}
