/*
 * Pairs a load state with optional data and a message, built through companion factories that fix
 * the state; only the error factory sets a message.
 */
package app.chat

data class Resource constructor(private val status: LoadState, private val data: Any?, private val message: String?) {

    fun getData(): Any? {
        return data
    }

    fun getStatus(): LoadState {
        return status
    }

    companion object {

        fun success(data: Any?): Resource {
            return Resource(LoadState.SUCCESS, data, null)
        }

        fun error(msg: String, data: Any? = null): Resource {
            return Resource(LoadState.ERROR, data, msg)
        }

        /**
         * Data defaults to null when none is given.
         */
        fun loading(data: Any? = null): Resource {
            return Resource(LoadState.LOADING, data, null)
        }
    }
}
