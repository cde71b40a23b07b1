/*
 * Extension that is true only for LoadState.LOADING and false for every other state.
 */
package app.chat

fun LoadState.isLoading(): Boolean {
    return when (this) {
        LoadState.LOADING -> true
        else -> false
    }
}
