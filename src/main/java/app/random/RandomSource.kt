/*
 * Declares a two-method source of random ints whose companion is itself a RandomSource, so
 * RandomSource.nextInt() can be called directly. The companion forwards every call to one instance
 * built by PlatformRandomFactory.
 */
package app.random

import app.factory.PlatformRandomFactory
import java.io.Serializable

abstract class RandomSource {

    abstract fun nextInt(): Int
    abstract fun nextInt(until: Int): Int

    companion object Default : RandomSource(), Serializable {

        /**
         * Created once when the companion initializes, and every RandomSource.nextInt call delegates to
         * it.
         */
        private val defaultImpl: RandomSource = PlatformRandomFactory.instance.create()

        override fun nextInt(): Int {
            return defaultImpl.nextInt()
        }

        override fun nextInt(until: Int): Int {
            return defaultImpl.nextInt(until)
        }

    }
}
