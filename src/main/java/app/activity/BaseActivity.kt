/*
 * Keeps a signed-in user's per-user Firebase queues drained while any subclass screen exists:
 * incoming messages, messages sent from desktop, deletion notices, new groups and calls. onCreate
 * checks for a required update first; only when none is required does it build the two handlers
 * and attach the listeners. Each listener hands an entry to a handler and then writes null over
 * that entry to remove it. Every subscription goes into disposables, which onDestroy disposes.
 * onStart/onStop register and unregister a local "logout" receiver, and onPause/onResume switch
 * presence and lock tracking for screens that need the lockscreen.
 */
package app.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.database.DataSnapshot
import db.observeChildEvents
import db.observeSingleValue
import db.setDatabaseValue
import db.toMap
import ib.MessageFields
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import rx.addTo
import app.chat.ConnectionPresence
import app.chat.FireCallMapper
import app.chat.FirebaseRefs
import app.chat.DateFormatter
import app.chat.MessageMapper
import app.chat.PreferenceUtils
import app.chat.SentMessageHandler
import app.crypto.AesE2eDecryptor
import app.crypto.MessageDecryptor
import app.decrypt.MessengerUtils
import app.observers.AppSession
import app.update.UpdateChecker
import xyz.garvira.vxm.activities.LockscreenActivity
import xyz.garvira.vxm.activities.LoggedOutActivity
import xyz.garvira.vxm.activities.UpdateActivity
import xyz.garvira.vxm.utils.MyApp
import xyz.garvira.vxm.utils.NewMessageHandler

/**
 * Subclasses only choose whether they take part in presence and lock tracking, through
 * requiresLockscreen.
 */
abstract class BaseActivity : AppCompatActivity() {

    private var logoutReceiver: BroadcastReceiver? = null

    /**
     * Passed to both handlers, so their subscriptions share this activity's lifetime; once
     * disposed in onDestroy, anything added later is disposed at once.
     */
    open val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Set once in onCreate and read again on every onStart.
     */
    private var updateRequired = false
    /**
     * Non-null only when no update is required and requiresLockscreen() was true in onCreate.
     */
    private var connectionPresence: ConnectionPresence? = null

    val session = AppSession()
    val presenceManager = presence.PresenceUpdater()
    private val aesE2eDecryptor by lazy { AesE2eDecryptor() }
    /**
     * Built lazily around the AES decryptor, so neither exists until a handler first needs it.
     */
    private val messageDecryptor by lazy { MessageDecryptor(aesE2eDecryptor) }
    /**
     * Both handlers are assigned only when no update is required; listeners are attached only in
     * that branch, so they never touch them uninitialized.
     */
    private lateinit var newMessageHandler: NewMessageHandler
    private lateinit var sentMessageHandler: SentMessageHandler

    /**
     * Consulted in onCreate, onPause and onResume; presence calls are null-safe, so a screen
     * without ConnectionPresence still reports pause and resume to MyApp.
     */
    abstract fun requiresLockscreen(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MessengerUtils.applyScreenshotProtection(window)
        // Decided before any listener setup, because a pending update skips all of it.
        updateRequired = UpdateChecker(this).shouldUpdate()

        if (!updateRequired) {
            if (requiresLockscreen()) {
                connectionPresence = ConnectionPresence()
            }

            newMessageHandler = NewMessageHandler(
                this,
                session,
                messageDecryptor,
                disposables
            )
            sentMessageHandler = SentMessageHandler(
                this,
                session,
                messageDecryptor,
                disposables
            )

            // Only register message listeners if messaging is enabled
            if (PreferenceUtils.isMessagingEnabled()) {
                attachNewMessageListener()
                // Only attach desktop listener if desktop is enabled
                if (PreferenceUtils.isDesktopEnabled()) {
                    attachDesktopMessagesListener()
                } else {
                    // Desktop disabled locally, but check Firebase for an active desktop user
                    if (AppSession.isLoggedIn) {
                        // One-shot read of this user's desktop node: if it exists, that is cached
                        // locally and the desktop queue is attached anyway; read errors are
                        // ignored.
                        val desktopUserRef = FirebaseRefs.desktopUsers.child(AppSession.uid)
                        desktopUserRef.observeSingleValue()
                            .subscribe({ snapshot ->
                                val isDesktopActive = snapshot.exists()
                                PreferenceUtils.saveDesktopUserActive(isDesktopActive)
                                if (isDesktopActive) {
                                    attachDesktopMessagesListener()
                                }
                            }, {})
                    }
                }
                attachDeletedMessagesListener()
                attachNewGroupListener()
                attachNewCallListener()
            }
        }

        // Created even when an update is required; it only receives broadcasts between onStart and
        // onStop.
        logoutReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                navigateToLoggedOut()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops every Firebase listener and any deletion write still pending.
        disposables.dispose()
        connectionPresence?.stop()
    }

    override fun onPause() {
        super.onPause()
        if (requiresLockscreen()) {
            connectionPresence?.goOffline()
            MyApp.activityPaused()
        }
    }

    override fun onResume() {
        super.onResume()
        if (requiresLockscreen()) {
            connectionPresence?.goOnline()
            MyApp.activityResumed()
        }
        
        // Check if lock has expired and route to lockscreen
        val app = application as? MyApp
        // Skipped when the application is not MyApp, the lockscreen is inactive or fingerprint is
        // off.
        if (app != null && app.isLockscreenActive() && PreferenceUtils.isFingerprintEnabled()) {
            val backgroundTime = PreferenceUtils.getLockTime()
            val lockType = PreferenceUtils.getAutoLockMinutes()
            
            // Lock type 0 always shows the lockscreen
            if (lockType == 0 || DateFormatter.isLockExpired(System.currentTimeMillis(), backgroundTime, lockType)) {
                startActivity(Intent(this, LockscreenActivity::class.java))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // navigateToUpdate finishes this activity, so no further screen setup is reached.
        if (updateRequired) {
            navigateToUpdate()
        }
        // Registering here and unregistering in onStop means only started activities react to a
        // "logout" broadcast.
        logoutReceiver?.let {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(it, IntentFilter("logout"))
        }
    }

    override fun onStop() {
        super.onStop()
        logoutReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }


    /**
     * Called with deletion traces from the message listener and deleteMessage.
     */
    open fun logDebug(s: String) {
        // No-op by default; child activities can override if needed
    }

    /**
     * Hook called before navigation to UpdateActivity.
     * Child activities can override this to clean up resources.
     */
    open fun onBeforeUpdate() {
        // No-op by default
    }

    /**
     * Finishing prevents returning to this screen with Back after logout.
     */
    fun navigateToLoggedOut() {
        val intent = Intent(this, LoggedOutActivity::class.java)
        startActivity(intent)
        finish()
    }

    fun navigateToUpdate() {
        // Runs before UpdateActivity starts and before finish, so overrides still see a live
        // activity.
        onBeforeUpdate()  // Allow child classes to clean up
        val intent = Intent(this, UpdateActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Incoming-message queue: entries with a null value or no String messageId are ignored, and a
     * missing phone becomes "".
     */
    private fun attachNewMessageListener() {
        val ref =
            FirebaseRefs.userMessages.child(AppSession.uid)
        val subscription = ref.observeChildEvents()
            .subscribe({ event ->
                val snapshot: DataSnapshot = event.value
                if (snapshot.value == null) return@subscribe
                val messageId =
                    snapshot.child(MessageFields.messageId).value as? String
                        ?: return@subscribe
                val phone =
                    snapshot.child("phone").value as? String ?: ""
                val message =
                    MessageMapper.toIncomingMessage(snapshot)
                // Runs on the main thread inside lifecycleScope, so destroying the activity
                // cancels unfinished handling.
                lifecycleScope.launch(Dispatchers.Main) {
                    try {

                        newMessageHandler.handleNewMessage(phone, message)
                        logDebug("DELETE MESSAGE")
                        // Reached only if handleNewMessage returned without throwing; otherwise
                        // the entry stays queued.
                        deleteMessage(messageId).subscribe().addTo(disposables)
                    } catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }, {})
        subscription.addTo(disposables)
    }

    /**
     * Same pattern as the incoming queue, but entries map to sent messages and go to
     * sentMessageHandler.
     */
    private fun attachDesktopMessagesListener() {
        val ref =
            FirebaseRefs.unSyncedDesktopMessages.child(AppSession.uid)
        val subscription = ref.observeChildEvents()
            .subscribe({ event ->
                val snapshot: DataSnapshot = event.value
                if (snapshot.value == null) return@subscribe
                val messageId =
                    snapshot.child(MessageFields.messageId).value as? String
                        ?: return@subscribe
                val phone =
                    snapshot.child("phone").value as? String ?: ""
                val message =
                    MessageMapper.toSentMessage(snapshot)

                // The entry is deleted only once the message is saved; a failed or cancelled save
                // leaves it queued.
                lifecycleScope.launch(Dispatchers.Main) {
                    try {
                        sentMessageHandler.saveSentMessage(phone, message)
                        deleteSentMessage(messageId).subscribe().addTo(disposables)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, {})
        subscription.addTo(disposables)
    }

    /**
     * Deletion notices are handled directly in the subscriber without a coroutine, so an exception
     * from handleDeletedMessage is not caught here and the notice is not removed.
     */
    private fun attachDeletedMessagesListener() {
        val ref =
            FirebaseRefs.deletedMessages.child(AppSession.uid)
        val subscription = ref.observeChildEvents()
            .subscribe({ event ->
                val snapshot: DataSnapshot = event.value
                if (snapshot.value == null) return@subscribe
                val messageId =
                    snapshot.child(MessageFields.messageId).value as? String
                        ?: return@subscribe
                newMessageHandler.handleDeletedMessage(snapshot.toMap())
                deleteDeletedMessage(messageId).subscribe().addTo(disposables)
            }, {})
        subscription.addTo(disposables)
    }

    /**
     * Calls are only skipped when FireCallMapper returns null; there is no null-value check, and
     * the entry is removed by call.callId.
     */
    private fun attachNewCallListener() {
        val ref =
            FirebaseRefs.userCalls.child(AppSession.uid)
        val subscription = ref.observeChildEvents()
            .subscribe({ event ->
                val snapshot: DataSnapshot = event.value
                val call = FireCallMapper.fromSnapshot(snapshot)
                    ?: return@subscribe
                newMessageHandler.handleNewCall(call)
                deleteNewCall(call.callId).subscribe().addTo(disposables)
            }, {})
        subscription.addTo(disposables)
    }

    /**
     * New-group events are keyed by their groupId child and passed to the handler as a map.
     */
    private fun attachNewGroupListener() {
        val ref =
            FirebaseRefs.newGroups.child(AppSession.uid)
        val subscription = ref.observeChildEvents()
            .subscribe({ event ->
                val snapshot: DataSnapshot = event.value
                if (snapshot.value == null) return@subscribe
                val groupId =
                    snapshot.child("groupId").value as? String
                        ?: return@subscribe
                newMessageHandler.handleNewGroup(snapshot.toMap())
                deleteNewGroupEvent(groupId).subscribe().addTo(disposables)
            }, {})
        subscription.addTo(disposables)
    }

    /**
     * Removes the entry by writing null at uid/id; since id comes from the payload's messageId,
     * the queue entry disappears only if it is stored under that same key.
     */
    private fun deleteMessage(id: String): io.reactivex.Completable {
        logDebug("DELETE MESSAGE aaa $id")
        return FirebaseRefs.userMessages.child(AppSession.uid).child(id).setDatabaseValue(null)
    }

    /**
     * Clears a handled desktop entry the same way, by payload messageId.
     */
    private fun deleteSentMessage(id: String) =
        FirebaseRefs.unSyncedDesktopMessages.child(AppSession.uid).child(id).setDatabaseValue(null)

    /**
     * Clears a processed deletion notice.
     */
    private fun deleteDeletedMessage(id: String) =
        FirebaseRefs.deletedMessages.child(AppSession.uid).child(id).setDatabaseValue(null)

    /**
     * Clears a processed call entry by its callId.
     */
    private fun deleteNewCall(id: String) =
        FirebaseRefs.userCalls.child(AppSession.uid).child(id).setDatabaseValue(null)

    /**
     * Clears a processed group event by its groupId.
     */
    private fun deleteNewGroupEvent(id: String) =
        FirebaseRefs.newGroups.child(AppSession.uid).child(id).setDatabaseValue(null)

}
