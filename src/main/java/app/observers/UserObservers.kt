package app.observers

import app.chat.RealmManager
import x6.q_2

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
    fun observeUsers(uids: List<String>): q_2<*> {
        trace("getUsersByIds")
        // The current user is excluded even when listed; duplicate ids stay and are each looked
        // up.
        val users = uids
            .filter { it != AppSession.uid }
            .map { id ->
                RealmManager.getInstance().getUser(id)?.let { q_2.C(it) }
                    ?: AppSession.getUser(id).s()
            }

        // Nulls are dropped, so the list can be shorter than the ids and positions need not match
        // them.
        return q_2.E(users).R().q().D { it.filterNotNull().toMutableList() }
    }
}
