package db

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.StorageReference
import java.io.File
import kotlinx.coroutines.CompletableDeferred

suspend fun <T> Task<T>.awaitTask(): T {
    val deferred = CompletableDeferred<T>()
    deferred.invokeOnCompletion {
        deferred.isCancelled
    }
    // Success completes with the task result, which may be null; a failed task's exception is
    // rethrown from await.
    addOnCompleteListener {
        if (it.exception == null) {
            deferred.complete(it.result)
        } else {
            deferred.completeExceptionally(it.exception!!)
        }
    }
    return deferred.await()
}

fun StorageReference.downloadUrl(): x6.l_2<Uri> = m6.d_2.a(this)

fun StorageReference.downloadToFile(file: File): x6.w_2<*> = m6.d_2.b(this, file)

fun StorageReference.uploadFile(uri: Uri): x6.w_2<*> = m6.d_2.c(this, uri)

fun DatabaseReference.setDatabaseValue(v: Any?): x6.b_2 = m6.b_2.f(this, v)

fun DatabaseReference.updateChildren2(map: Map<String, Any?>): x6.b_2 = m6.b_2.g(this, map)

fun Query.observeChildEvents(): x6.h_2<*> {
    return m6.b_2.a(this)
}

fun Query.observeSingleValue(): x6.l_2<*> {
    return m6.b_2.c(this)
}

/**
 * Children with a null key or null value are skipped; entries keep the snapshot's child order.
 */
fun DataSnapshot.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (child in children) {
        val key = child.key ?: continue
        val value = child.value ?: continue
        map[key] = value
    }
    return map
}

fun Query.observeValueEvents(): x6.h_2<*> {
    return m6.b_2.d(this)
}

// Emits whether a snapshot exists at this reference
fun Query.observeSnapshot(): x6.w_2<Any> =
        x6.w_2.c<Any> { emitter ->
            c(object : ValueEventListener {
                // Cancellation is passed on as an error, so the single ends instead of hanging.
                override fun onCancelled(p0: DatabaseError) {
                    emitter.onError(p0.toException())
                }

                override fun onDataChange(p0: DataSnapshot) {
                    emitter.onSuccess(p0.exists())
                }
            })
        }

/**
 * Subscribes through getInstance(), not the receiver; a failed task passes its exception to the
 * emitter.
 */
fun FirebaseMessaging.subscribeToTopic(topicId: String): x6.b_2 = x6.b_2.g { emitter ->
    FirebaseMessaging.getInstance().G(topicId)
            .addOnCompleteListener { task ->
                when {
                    task.isSuccessful -> emitter.a()
                    else -> emitter.onError(task.exception!!)
                }
            }
}

/**
 * Unsubscribes through getInstance(), not the receiver; a failed task passes its exception to the
 * emitter.
 */
fun FirebaseMessaging.unsubscribeFromTopic(topicId: String): x6.b_2 = x6.b_2.g { emitter ->
    FirebaseMessaging.getInstance().J(topicId)
            .addOnCompleteListener { task ->
                when {
                    task.isSuccessful -> emitter.a()
                    else -> emitter.onError(task.exception!!)
                }
            }
}
