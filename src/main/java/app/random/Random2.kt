package app.random

import app.factory.PlatformRandomFactory
import java.io.Serializable

abstract class Random2 {

    abstract fun nextInt(): Int
    abstract fun nextInt(until: Int): Int

    companion object Default : Random2(), Serializable {

        /**
         * Created once when the companion initializes, and every Random2.nextInt call delegates to
         * it.
         */
        private val defaultImpl: Random2 = PlatformRandomFactory.platformRandom.create()

        override fun nextInt(): Int {
            return defaultImpl.nextInt()
        }

        override fun nextInt(until: Int): Int {
            return defaultImpl.nextInt(until)
        }

    }
}
