package xyz.garvira.vxm.utils

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import app.chat.BuildUtils
import app.chat.DbMigration
import app.chat.JobSync
import app.chat.PreferenceUtils
import app.decrypt.MessengerUtils
import app.observers.AppSession
import app.chat.FirebaseRefs
import call.CallEventListener
import call.CallSessionInfo
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.realm.Realm
import io.realm.RealmConfiguration
import xyz.garvira.vxm.R

/**
 * The application. It counts started activities to tell when the app leaves the foreground; that
 * time is the lock time BaseActivity measures the app lock from.
 */
class MyApp : Application(), Application.ActivityLifecycleCallbacks {

    private var inCall = false
    private var startedActivities = 0
    // When the app last left the foreground; -1 once a locked screen has resumed since.
    private var leftAt = -1L
    private var lockscreenActive = false
    private var callScreenResumed = false

    /** The RTC engine of this device, and its place in the running call. */
    var rtcEngine: RtcEngine? = null
    var callSession: CallSessionInfo? = CallSessionInfo()
    private val rtcHandlers = HashMap<CallEventListener, Pair<RtcEngine, IRtcEngineEventHandler>>()

    override fun onCreate() {
        super.onCreate()
        app = this
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
            .schemaVersion(DbMigration.SCHEMA_VERSION).migration(DbMigration()).build())
        // A fresh process counts as a return from the background at the last saved lock time.
        leftAt = PreferenceUtils.getLockTime()
        registerActivityLifecycleCallbacks(this)
        MessengerUtils.appContext = this
        // The message channel whose sound and importance the notification settings open.
        if (BuildUtils.usesNotificationChannels()) getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("Messages_Notifications_ID", getString(R.string.messages), NotificationManager.IMPORTANCE_HIGH))
        MessengerUtils.loadEncryptionPreference()
        // Work stored as pending whose job is gone (an update, a cleared scheduler) runs again.
        if (AppSession.isLoggedIn) JobSync.rescheduleJobs(this)
        rtcEngine = RtcEngine.create(this, getString(R.string.agora_app_id), null)
    }

    override fun onTerminate() {
        RtcEngine.destroy()
        super.onTerminate()
    }

    /** The service gets the engine's channel events until it unregisters. */
    fun registerCallingService(service: CallEventListener) {
        val engine = rtcEngine ?: return
        unregisterCallingService(service)
        val handler = object : IRtcEngineEventHandler() {
            override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) = service.onJoinChannelSuccess(channel, uid, elapsed)
            override fun onUserJoined(uid: Int, elapsed: Int) = service.onUserJoined(uid)
            override fun onUserOffline(uid: Int, reason: Int) = service.onUserOffline(uid, reason)
            override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) = service.onRemoteVideoDecoded(uid, elapsed)
            override fun onUserMuteVideo(uid: Int, muted: Boolean) = service.onRtcEvent(6, arrayOf(uid, muted))
            override fun onConnectionStateChanged(state: Int, reason: Int) = service.onRtcEvent(19, arrayOf(state, reason))
        }
        rtcHandlers[service] = engine to handler
        engine.addHandler(handler)
    }

    fun unregisterCallingService(service: CallEventListener) {
        rtcHandlers.remove(service)?.let { (engine, handler) -> engine.removeHandler(handler) }
    }

    fun isLockscreenActive() = lockscreenActive

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) {
            leftAt = System.currentTimeMillis()
            PreferenceUtils.setLockTime(leftAt)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {
        MessengerUtils.applyScreenshotProtection(activity.window)
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private lateinit var app: MyApp

        @JvmStatic
        fun context(): Context = app

        @JvmStatic
        fun isInCall() = app.inCall

        @JvmStatic
        fun setInCall(inCall: Boolean) {
            app.inCall = inCall
            // Others see it before calling this user.
            if (AppSession.isLoggedIn) FirebaseRefs.userInCall.child(AppSession.uid).setValue(if (inCall) true else null)
        }

        /**
         * Called by screens that require the lock. The lock is due once after the app comes back,
         * unless an unlock (which saves a later lock time) happened since it left.
         */
        @JvmStatic
        fun activityResumed() {
            app.lockscreenActive = app.leftAt >= 0 && PreferenceUtils.getLockTime() <= app.leftAt
            app.leftAt = -1
        }

        @JvmStatic
        fun onCallingActivityResumed() {
            app.callScreenResumed = true
        }

        @JvmStatic
        fun onCallingActivityPaused() {
            app.callScreenResumed = false
        }

        @JvmStatic
        fun activityPaused() {
            app.lockscreenActive = false
        }
    }
}
