package utils

object ViewUtils {
    fun isEven(n: Int) = n % 2 == 0
}
