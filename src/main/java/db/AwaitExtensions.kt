/*
 * Turns Virgil's callback-based Completable and Result into suspending calls. Each completes a
 * CompletableDeferred from the listener and awaits it, and the scope goes straight to addCallback.
 */
package db

import com.virgilsecurity.common.callback.OnCompleteListener
import com.virgilsecurity.common.callback.OnResultListener
import com.virgilsecurity.common.model.Completable
import com.virgilsecurity.common.model.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the listener reports; onError's throwable is rethrown from await.
 */
suspend fun awaitCompletion(completable: Completable, scope: CoroutineScope) {
    // A deferred completes at most once, so any later callback is ignored.
    val d = CompletableDeferred<Unit>()
    completable.addCallback(object : OnCompleteListener {
        override fun onSuccess() {
            d.complete(Unit)
        }

        override fun onError(throwable: Throwable) {
            d.completeExceptionally(throwable)
        }
    }, scope)
    return d.await()
}

/**
 * Suspends until the listener reports, returning the result or rethrowing onError's throwable.
 */
suspend fun <T> Result<T>.awaitResult(scope: CoroutineScope): T {
    // Same pattern with a typed deferred, so when T is nullable a null result is returned as it
    // is.
    val d = CompletableDeferred<T>()
    addCallback(object : OnResultListener<T> {
        override fun onSuccess(result: T) {
            d.complete(result)
        }

        override fun onError(throwable: Throwable) {
            d.completeExceptionally(throwable)
        }
    }, scope)
    return d.await()
}
