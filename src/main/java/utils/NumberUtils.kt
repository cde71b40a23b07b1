/*
 * Tests an integer's parity; negative even numbers also leave remainder 0.
 */
package utils

object NumberUtils {
    fun isEven(n: Int) = n % 2 == 0
}
