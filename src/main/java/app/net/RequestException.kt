package app.net

/** A request that failed; exception is the cause. */
class RequestException(val exception: Exception) : Exception(exception)
