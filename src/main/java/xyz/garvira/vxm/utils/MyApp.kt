package xyz.garvira.vxm.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.chat.DbMigration
import app.chat.JobSync
import app.chat.PreferenceUtils
import app.decrypt.MessengerUtils
import app.observers.AppSession
import io.realm.Realm
import io.realm.RealmConfiguration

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
        MessengerUtils.loadEncryptionPreference()
        // Work stored as pending whose job is gone (an update, a cleared scheduler) runs again.
        if (AppSession.isLoggedIn) JobSync.rescheduleJobs(this)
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
    override fun onActivityResumed(activity: Activity) {}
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
        fun activityPaused() {
            app.lockscreenActive = false
        }
    }
}
