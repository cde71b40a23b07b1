/*
 * Each instance posts to one high-importance Calls channel, which is created on Android 8 and
 * later, where channels exist. A call's notifications take a base id from nextNotificationId and
 * use it and the next one or two ids as PendingIntent request codes, so every button keeps its own
 * intent and extras. Answer and hang up open CallingActivity with the CallingService intent's
 * extras and an action type; decline goes straight to CallingService. Handed-out ids live in a
 * companion set shared by all instances, and cancelNotifications clears that set.
 */
package helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import chat.CallActionType
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.calling.CallingActivity
import xyz.garvira.vxm.model.realms.FireCall
import xyz.garvira.vxm.services.CallingService

/** The notifications of a call: ringing with answer and decline, then ongoing with hang up. */
class NotificationHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.calls), NotificationManager.IMPORTANCE_HIGH))
    }

    fun createIncomingCallNotification(call: FireCall, id: Int): Notification {
        val screen = screen(call, CallActionType.NONE, id)
        // Request codes are id for the screen intent, id + 1 for decline and id + 2 for answer.
        // With base 1003 that gives 1003, 1004 and 1005, and the next call starts at 1006.
        val decline = PendingIntent.getService(context, id + 1,
            CallingService.createIntent(context, call, CallActionType.REJECT), FLAGS)
        return builder(call, R.string.incoming_call).setContentIntent(screen).setFullScreenIntent(screen, true)
            .addAction(0, context.getString(R.string.answer), screen(call, CallActionType.ANSWER, id + 2))
            .addAction(0, context.getString(R.string.decline), decline).build()
    }

    fun createOngoingCallNotification(call: FireCall, id: Int): Notification =
        builder(call, R.string.ongoing_call).setContentIntent(screen(call, CallActionType.NONE, id))
            .addAction(0, context.getString(R.string.hang_up), screen(call, CallActionType.HANGUP, id + 1)).build()

    fun updateNotification(id: Int, notification: Notification) = manager.notify(id, notification)

    fun cancelNotifications() {
        // Cancels the notifications posted under base ids handed out since the last clear, by any
        // instance.
        synchronized(ids) {
            ids.forEach { manager.cancel(it) }
            ids.clear()
        }
    }

    /**
     * The text falls back to the call's phone when there is no user or no proper name.
     */
    private fun builder(call: FireCall, title: Int) = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_phone_blue).setOngoing(true).setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentTitle(context.getString(title)).setContentText(call.user?.getProperUserName() ?: call.phone)

    private fun screen(call: FireCall, action: Int, requestCode: Int) = PendingIntent.getActivity(context, requestCode,
        Intent(context, CallingActivity::class.java).putExtras(CallingService.createIntent(context, call, action))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)

    companion object {
        private const val CHANNEL_ID = "Calls"
        // Without distinct request codes, FLAG_UPDATE_CURRENT would replace the extras of a
        // matching earlier intent.
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        private val ids = HashSet<Int>()
        private var lastId = 1000

        /** A fresh id for a call's notifications; each notification of the call uses the next three. */
        fun nextNotificationId(): Int = synchronized(ids) {
            lastId += 3
            ids.add(lastId)
            lastId
        }
    }
}
