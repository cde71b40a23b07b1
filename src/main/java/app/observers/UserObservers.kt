package app.observers

import app.chat.RealmManager
import io.reactivex.Observable

/**
 * Looks up users by id and emits them as one list.
 */
object UserObservers {

    private fun trace(message: String) {
        
    }

    /**
     * Batch user fetch, skipping the current user. A user stored locally is emitted
     * directly, any other one comes from [AppSession.getUser]. All results are
     * collected into a single list with nulls removed.
     */
    fun observeUsers(uids: List<String>): Observable<*> {
        trace("getUsersByIds")
        // The current user is excluded even when listed; duplicate ids stay and are each looked
        // up.
        val users = uids
            .filter { it != AppSession.uid }
            .map { id ->
                RealmManager.getInstance().getUser(id)?.let { Observable.just(it) }
                    ?: AppSession.getUser(id).toObservable()
            }

        // Nulls are dropped, so the list can be shorter than the ids and positions need not match
        // them.
        return Observable.merge(users).toList().toObservable().map { it.filterNotNull().toMutableList() }
    }
}
