/*
 * Adapts Firebase Tasks, Storage, Realtime Database queries and Messaging topics to coroutines and
 * RxJava 2. awaitTask bridges a Task to a suspending call. Most other functions delegate to
 * RxFirebase, and the JvmName variants give Java callers plain static functions. observeExists and
 * the topic functions build their Rx types directly from listeners.
 */
package db

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import durdinapps.rxfirebase2.RxFirebaseChildEvent
import durdinapps.rxfirebase2.RxFirebaseDatabase
import durdinapps.rxfirebase2.RxFirebaseStorage
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/**
 * The listener is added without an executor, so it runs on the main thread.
 */
suspend fun <T> Task<T>.awaitTask(): T {
    val deferred = CompletableDeferred<T>()
    // Success completes with the task result, which may be null; a failed task's exception is
    // rethrown from await, and a cancelled task cancels the await.
    addOnCompleteListener {
        if (it.isCanceled) {
            deferred.cancel()
        } else if (it.exception == null) {
            deferred.complete(it.result)
        } else {
            deferred.completeExceptionally(it.exception!!)
        }
    }
    return deferred.await()
}

/**
 * The JvmName is needed because this function and the extension would otherwise have the same JVM
 * signature.
 */
@JvmName("awaitTaskOf")
suspend fun <T> awaitTask(task: Task<T>): T = task.awaitTask()

fun StorageReference.downloadUrl(): Maybe<Uri> = RxFirebaseStorage.getDownloadUrl(this)

fun StorageReference.downloadToFile(file: File): Single<FileDownloadTask.TaskSnapshot> = RxFirebaseStorage.getFile(this, file)

fun StorageReference.uploadFile(uri: Uri): Single<UploadTask.TaskSnapshot> = RxFirebaseStorage.putFile(this, uri)

/**
 * Completes once the write finishes, and a null value removes the data at this reference.
 */
fun DatabaseReference.setDatabaseValue(v: Any?): Completable = RxFirebaseDatabase.setValue(this, v)

/**
 * Renamed for the same JVM-signature clash as awaitTaskOf.
 */
@JvmName("setDatabaseValueOf")
fun setDatabaseValue(ref: DatabaseReference, v: Any?): Completable = ref.setDatabaseValue(v)

/**
 * Writes all given child paths in one update, so they succeed or fail together; a null value
 * deletes that child.
 */
fun DatabaseReference.updateDatabaseChildren(map: Map<String, Any?>): Completable = RxFirebaseDatabase.updateChildren(this, map)

/**
 * Emits one event for each child added, changed, moved or removed while subscribed.
 */
fun Query.observeChildEvents(): Flowable<RxFirebaseChildEvent<DataSnapshot>> {
    return RxFirebaseDatabase.observeChildEvent(this)
}

/**
 * Reads once, and the Maybe completes empty when nothing exists at the query.
 */
fun Query.observeSingleValue(): Maybe<DataSnapshot> {
    return RxFirebaseDatabase.observeSingleValueEvent(this)
}

/**
 * Renamed for the same JVM-signature clash as awaitTaskOf.
 */
@JvmName("observeSingleValueOf")
fun observeSingleValue(query: Query): Maybe<DataSnapshot> = query.observeSingleValue()

/**
 * Children with a null key or null value are skipped; entries keep the snapshot's child order.
 */
fun DataSnapshot.toMap(): Map<String, Any?> {
    // LinkedHashMap keeps the insertion order: for example, children a=1, b=null and c=3 give
    // {a=1, c=3}.
    val map = LinkedHashMap<String, Any?>()
    for (child in children) {
        val key = child.key ?: continue
        val value = child.value ?: continue
        map[key] = value
    }
    return map
}

/**
 * Emits the full snapshot on subscription and again on every change until disposed.
 */
fun Query.observeValueEvents(): Flowable<DataSnapshot> {
    return RxFirebaseDatabase.observeValueEvent(this)
}

// Emits whether a snapshot exists at this reference
fun observeExists(query: Query): Single<Boolean> =
        Single.create<Boolean> { emitter ->
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                // Cancellation is passed on as an error, so the single ends instead of hanging.
                override fun onCancelled(error: DatabaseError) {
                    emitter.onError(error.toException())
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // Unlike observeSingleValue, an absent node emits false instead of completing
                    // empty.
                    emitter.onSuccess(snapshot.exists())
                }
            })
        }

/**
 * Subscribes through getInstance(), not the receiver; a failed task passes its exception to the
 * emitter.
 */
fun FirebaseMessaging.subscribeToTopic(topicId: String): Completable = Completable.create { emitter ->
    FirebaseMessaging.getInstance().subscribeToTopic(topicId)
            .addOnCompleteListener { task ->
                when {
                    // Completes only after the subscription request finishes; disposing the
                    // Completable does not stop the request.
                    task.isSuccessful -> emitter.onComplete()
                    else -> emitter.onError(task.exception!!)
                }
            }
}

/**
 * Unsubscribes through getInstance(), not the receiver; a failed task passes its exception to the
 * emitter.
 */
fun FirebaseMessaging.unsubscribeFromTopic(topicId: String): Completable = Completable.create { emitter ->
    FirebaseMessaging.getInstance().unsubscribeFromTopic(topicId)
            .addOnCompleteListener { task ->
                when {
                    // Completes only after the unsubscribe request finishes; disposing the
                    // Completable does not stop the request.
                    task.isSuccessful -> emitter.onComplete()
                    else -> emitter.onError(task.exception!!)
                }
            }
}
