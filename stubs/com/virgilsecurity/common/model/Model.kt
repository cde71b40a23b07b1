// Stands in for Virgil's common models (com.virgilsecurity.common.model): Data, and Completable / Result, whose
// work runs when a caller blocks on get() or execute() or in the scope handed to addCallback.
package com.virgilsecurity.common.model

import com.virgilsecurity.common.callback.OnCompleteListener
import com.virgilsecurity.common.callback.OnResultListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Base64

class Data(val value: ByteArray) {
    fun toBase64String(): String = Base64.getEncoder().encodeToString(value)
}

class Completable(private val work: () -> Unit) {
    fun execute() = work()

    fun addCallback(listener: OnCompleteListener, scope: CoroutineScope) {
        scope.launch { runCatching(work).fold({ listener.onSuccess() }, listener::onError) }
    }
}

class Result<T>(private val work: () -> T) {
    fun get(): T = work()

    fun addCallback(listener: OnResultListener<T>, scope: CoroutineScope) {
        scope.launch { runCatching(work).fold(listener::onSuccess, listener::onError) }
    }
}
