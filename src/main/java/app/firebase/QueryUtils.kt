/*
 * Wraps a single-value listener on a Realtime Database query in a coroutine Deferred, so callers
 * can await one read of that query.
 */
package app.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object QueryUtils {
    /** The query's value, read once. */
    @JvmStatic
    fun loadOnce(query: Query): Deferred<DataSnapshot> = CompletableDeferred<DataSnapshot>().also { result ->
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            // The deferred is completed once, with the snapshot of the query's current value.
            override fun onDataChange(snapshot: DataSnapshot) {
                result.complete(snapshot)
            }

            // A cancelled read completes the deferred exceptionally, so await rethrows the
            // DatabaseError as an exception.
            override fun onCancelled(error: DatabaseError) {
                result.completeExceptionally(error.toException())
            }
        })
    }
}
