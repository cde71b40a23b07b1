package xyz.garvira.vxm.services

import android.app.Service
import android.content.Intent
import app.observers.AppSession

/** Below Oreo: saves the push token given in "fcm-token", then stops. */
class FCMRegistrationService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = intent?.getStringExtra("fcm-token") ?: return START_NOT_STICKY.also { stopSelf(startId) }
        AppSession().saveToken(token).subscribe({ stopSelf(startId) }, { stopSelf(startId) })
        return START_REDELIVER_INTENT
    }
}
