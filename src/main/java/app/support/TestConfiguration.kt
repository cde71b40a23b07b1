/*
 * Holds optional timeout overrides, and each getter returns the caller's default when its field is
 * null and maps -1 to Int.MAX_VALUE, so timeout = -1 gives 2147483647.
 */
package app.support

data class TestConfiguration(
    val timeout: Int? = null,
    val timeoutRead: Int? = null,
    val blocking: Boolean = true
) {

    fun getTimeout(default: Int): Int {
        var result = default
        if (timeout != null) {
            result = timeout
            if (result == -1) result = Int.MAX_VALUE
        }
        return result
    }

    fun getTimeoutRead(default: Int): Int {
        var result = default
        if (timeoutRead != null) {
            result = timeoutRead
            if (result == -1) result = Int.MAX_VALUE
        }
        return result
    }
}
