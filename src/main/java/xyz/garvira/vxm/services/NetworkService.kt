package xyz.garvira.vxm.services

import android.app.Service
import android.content.Intent
import app.chat.ActionPayload
import xyz.garvira.vxm.job.NetworkJobService
import xyz.garvira.vxm.model.realms.GroupEvent

/**
 * Below Oreo JobDispatcher starts this service with the work as intent extras. It hands the work
 * to NetworkJobService as the same payload the Oreo branch schedules, keyed by the same record id.
 */
class NetworkService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val id = extras.getString("messageId") ?: extras.getString("extra-group-id") ?: extras.getString("call-id")
            val payload = ActionPayload.Builder(id).setActionType(intent.action)
                .setMessageId(extras.getString("messageId")).setMyUid(extras.getString("my_uid")).setStat(extras.getInt("stat"))
                .setGroupId(extras.getString("extra-group-id")).setChatId(extras.getString("extra-chat-id"))
                .setGroupEvent(extras.getSerializable("extra-group-event") as GroupEvent?).build().toBundle()
            extras.getString("call-id")?.let { payload.putString("call-id", it) }
            extras.getString("other-id")?.let { payload.putString("other-id", it) }
            (extras.get("is-incoming") as Boolean?)?.let { payload.putBoolean("is-incoming", it) }
            NetworkJobService.scheduleJob(this, id, payload)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
