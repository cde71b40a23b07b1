// Stands in for Virgil's common callbacks (com.virgilsecurity.common.callback), which are not served here.
package com.virgilsecurity.common.callback

interface OnCompleteListener {
    fun onSuccess()
    fun onError(throwable: Throwable)
}

interface OnResultListener<T> {
    fun onSuccess(result: T)
    fun onError(throwable: Throwable)
}
