/*
 * Gives Java callers a static addToIndex entry point, and a call to it has no effect.
 */
package app.index

/**
 * The device's search index of new statuses. There is no indexing service here; statuses are
 * searched in the database (RealmManager.searchStatuses).
 */
object StatusIndex {
    @JvmStatic
    fun addToIndex(uid: String, statusId: String) {
    }
}
