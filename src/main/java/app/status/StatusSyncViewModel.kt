/*
 * Pulls recent statuses and text statuses for a list of users from Firebase into the local Realm
 * repository, and runs one-time startup chores: recording the app version, setting up end-to-end
 * encryption keys and clearing old server-side messages. syncUsers throttles itself with
 * lastSyncTime and runs the two loaders one after the other, sharing one list of status ids. It
 * hands that list to the repository and then posts an empty ActivityResult on resultEvents. The
 * same stream also carries activity results forwarded by postActivityResult, while toastMessages
 * carries text to show.
 */
package app.status

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.MutableLiveData
import app.chat.DateFormatter
import app.chat.FirebaseRefs
import app.chat.PreferenceUtils
import app.chat.RealmManager
import app.chat.VersionChecker
import app.firebase.QueryUtils
import app.index.StatusIndex
import app.observers.AppSession
import app.result.ActivityResult
import app.update.UpdateChecker
import app.viewmodel2.BaseViewModel
import com.google.firebase.database.DataSnapshot
import db.observeExists
import db.setDatabaseValue
import io.reactivex.Completable
import keybackup.EThreeProvider
import keybackup.KeyBackup
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.addTo
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.Status
import xyz.garvira.vxm.model.realms.TextStatus
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.utils.MyApp

class StatusSyncViewModel(
    context: Application
) : BaseViewModel(context) {

    private val app: Application = context
    private val repository: RealmManager = RealmManager.getInstance()
    private val resultEventsState: MutableLiveData<ActivityResult> = MutableLiveData()
    val resultEvents: LiveData<ActivityResult>
        get() = resultEventsState
    private val toastMessagesState: MutableLiveData<String> = MutableLiveData()
    val toastMessages: LiveData<String>
        get() = toastMessagesState
    /** The main screen's search query, which its tabs filter by. */
    val searchQueries = MutableLiveData<String>()
    /**
     * Zero means no sync has finished yet, so syncUsers runs without checking the interval.
     */
    private var lastSyncTime: Long = 0L
    /**
     * Read once at construction; isEndToEndEncrypted compares it with "E2E" ignoring case.
     */
    private val encryptionType: String = MyApp.context().getString(R.string.encryption_type)

    fun checkVersion() {
        // The local copy is updated only in the success listener, so a failed server write is
        // tried again on the next call.
        if (!PreferenceUtils.isVersionSaved() || PreferenceUtils.getSavedVersion() != VersionChecker.getVersion(MyApp.context())) {
            FirebaseRefs.versions.child(AppSession.uid).child("appVer").setValue(VersionChecker.getVersion(MyApp.context())).addOnSuccessListener {
                PreferenceUtils.setSavedVersion(VersionChecker.getVersion(MyApp.context()))
            }
        }
    }

    fun resetFlags() {
        viewModelScope.launch {
            try {
                // If the session cannot be restored, the coroutine returns before the reset flag
                // is set; an error while setting the flag is ignored.
                AppSession().restoreSession(AppSession.uid)
            } catch (e: Exception) {
                return@launch
            }
            try {
                PreferenceUtils.setSyncFlagsReset(true)
            } catch (e: Exception) {
            }
        }
    }

    fun setLastSyncTime(time: Long) {
        lastSyncTime = time
    }

    fun initEncryption() {
        if (isEndToEndEncrypted() && !PreferenceUtils.isEncryptionSetUp()) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    // The flag is set on the main thread only after both the key setup and the
                    // registration succeed. Any exception leaves it unset, so a later call tries
                    // again.
                    val eThree = EThreeProvider.initEThreeAsync(this, AppSession.uid).await()
                    KeyBackup.registerUser(eThree, this)
                    withContext(Dispatchers.Main) { PreferenceUtils.setEncryptionSetUp(true) }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun postSyncEvent() {
        resultEventsState.postValue(ActivityResult.Empty())
    }

    private fun markOldMessagesDeleted() {
        PreferenceUtils.setOldMessagesDeleted(true)
    }

    private suspend fun loadStatuses(users: List<User>?, statusIds: MutableList<String>) {
        val timestamp = DateFormatter.getTimestamp()
        val deferred: MutableList<Deferred<DataSnapshot>> = ArrayList()
        // The async block only starts one query per user and collects the Deferreds. awaitAll then
        // waits for all of them, and the snapshots are saved in user order.
        viewModelScope.async {
            for (user in users!!) {
                // Only statuses whose timestamp is at or after DateFormatter.getTimestamp() are
                // fetched.
                val query = FirebaseRefs.statusRef.child(user.uid).orderByChild("timestamp").startAt(timestamp.toDouble())
                deferred.add(QueryUtils.loadOnce(query))
            }
        }.await()
        for (element: DataSnapshot in deferred.awaitAll()) {
            saveStatusSnapshot(element, statusIds)
        }
    }

    /**
     * Works like loadStatuses but reads from textStatusRef, feeding the same statusIds list and
     * the same save step.
     */
    private suspend fun loadTextStatuses(users: List<User>?, statusIds: MutableList<String>) {
        val timestamp = DateFormatter.getTimestamp()
        val deferred: MutableList<Deferred<DataSnapshot>> = ArrayList()
        viewModelScope.async {
            for (user in users!!) {
                val query = FirebaseRefs.textStatusRef.child(user.uid).orderByChild("timestamp").startAt(timestamp.toDouble())
                deferred.add(QueryUtils.loadOnce(query))
            }
        }.await()
        for (element: DataSnapshot in deferred.awaitAll()) {
            saveStatusSnapshot(element, statusIds)
        }
    }

    /**
     * Each snapshot is one user's node, and each of its children is one status; a snapshot with a
     * null value adds nothing.
     */
    private fun saveStatusSnapshot(snapshot: DataSnapshot, statusIds: MutableList<String>) {
        if (snapshot.value != null) {
            for (entry: DataSnapshot in snapshot.children) {
                // The owner uid comes from the parent node's key, not from the stored value.
                val uid = entry.ref.parent!!.key
                val id = entry.key
                val s = entry.getValue(Status::class.java)!!
                s.statusId = id
                s.userId = uid
                // For type 3, the same entry is also read as a TextStatus and attached to the
                // status.
                if (s.getType() == 3) {
                    val text = entry.getValue(TextStatus::class.java)!!
                    text.statusId = id!!
                    s.textStatus = text
                }
                // Every fetched id is recorded, even one already stored, so the list covers all
                // recent statuses and not only new ones.
                statusIds.add(id!!)
                val existing = repository.getStatusById(s.statusId)
                // Existing statuses are left as they are; only new ones are saved and indexed.
                if (existing == null) {
                    repository.saveStatus(uid, s)
                    StatusIndex.addToIndex(uid, id)
                }
            }
        }
    }

    private fun isEndToEndEncrypted(): Boolean {
        return encryptionType.equals("E2E", ignoreCase = true)
    }

    fun checkForUpdate() = UpdateChecker(app).checkForUpdate()

    fun deleteOldMessages() {
        if (!PreferenceUtils.isOldMessagesDeleted()) {
            val messagesComplete = setDatabaseValue(FirebaseRefs.userMessages.child(AppSession.uid), null)
            val deletedComplete = setDatabaseValue(FirebaseRefs.deletedMessages.child(AppSession.uid), null)
            val groupsComplete = setDatabaseValue(FirebaseRefs.newGroups.child(AppSession.uid), null)
            val flagComplete = setDatabaseValue(FirebaseRefs.hasDeletedOldMessages.child(AppSession.uid), true)

            // merge runs the three clears at once and completes when all of them have completed.
            val allSet = Completable.merge(listOf(messagesComplete, deletedComplete, groupsComplete))
            // Old messages are only cleared if they were not cleared before
            val completeFlow = observeExists(FirebaseRefs.hasDeletedOldMessages.child(AppSession.uid))
                .flatMapCompletable { hasDeleted ->
                    if (hasDeleted) Completable.complete() else allSet
                }

            // The server flag is written after the clears, or after the skip, and only then is the
            // local preference set. Errors are swallowed, so the local flag stays false and the
            // whole step repeats on a later call.
            val disposable = completeFlow
                .andThen(flagComplete)
                .doOnComplete { markOldMessagesDeleted() }
                .subscribe({ }, { })
            // Tying the subscription to the ViewModel's disposables lets it be disposed with them.
            disposable.addTo(getDisposables())
        }
    }

    fun syncUsers(users: List<User>) {
        // Skip if the last sync happened within the last 15 seconds
        if (lastSyncTime == 0L || System.currentTimeMillis() - lastSyncTime > 15000L) {
            // Example: if the last sync finished at 100000 ms, a call at 110000 is skipped because
            // 10000 is not greater than 15000, while a call at 116000 runs. lastSyncTime is set
            // only after a sync succeeds, so a failed sync does not start the wait.
            viewModelScope.launch {
                try {
                    val statusIds = ArrayList<String>()
                    loadStatuses(users, statusIds)
                    loadTextStatuses(users, statusIds)
                    // Receives the ids of every recent status fetched by both loaders.
                    repository.saveStatuses(statusIds)
                    setLastSyncTime(System.currentTimeMillis())
                    postSyncEvent()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun postActivityResult(requestCode: Int, resultCode: Int, extras: Intent?) {
        // A result without extras is dropped and nothing is posted.
        if (extras == null) return
        resultEventsState.postValue(ActivityResult.Ok(requestCode, resultCode, extras))
    }

    fun postMessage(text: String) {
        // postValue lets this be called from any thread.
        toastMessagesState.postValue(text)
    }

    companion object
}
