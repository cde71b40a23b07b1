/*
 * Subclasses only supply the Random, and both nextInt overloads forward to it, so nextInt(until)
 * keeps java.util.Random's rule that until must be positive.
 */
package app.random

import java.util.Random

/** A RandomSource that draws its numbers from a java.util.Random. */
abstract class AbstractPlatformRandom : RandomSource() {
    abstract val implementation: Random

    override fun nextInt(): Int = implementation.nextInt()

    override fun nextInt(until: Int): Int = implementation.nextInt(until)
}
