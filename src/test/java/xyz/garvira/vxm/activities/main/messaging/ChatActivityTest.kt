package xyz.garvira.vxm.activities.main.messaging

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.RealmManager
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.garvira.vxm.R
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.register
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.runJob
import xyz.garvira.vxm.model.realms.User

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val db = RealmManager.getInstance()

    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    @Test
    fun aReplyQuotesItsMessageAndABlankMessageIsNotSent() {
        val bo = register("+15550803001").first
        register("+15550803002")
        val chat = open(bo, "Bo")

        chat.send("first")
        chat.send("   ")
        assertEquals(1, db.getMessages(bo).size)
        chat.longClick("first")
        shadowOf(chat).clickMenuItem(R.id.menu_item_reply)
        chat.send("second")

        val reply = db.getMessages(bo).last()!!
        assertEquals("first", reply.parent.content)
        assertEquals(listOf("You", "first", "second"), chat.rowTexts("second").take(3))
        runJob(reply.messageId)
        assertEquals(1, reply.status)
    }

    @Test
    fun deleteForMeIsLocalAndDeleteForEveryoneHoldsOnlyWithinTheWindow() {
        val bo = register("+15550803003").first
        register("+15550803004")
        val chat = open(bo, "Bo")
        chat.send("mine only")
        chat.send("everyone's")
        chat.send("too late")
        val (mine, everyones, late) = db.getMessages(bo).map { it.messageId }
        for (id in listOf(mine, everyones, late)) runJob(id)

        chat.delete("mine only", DialogInterface.BUTTON_NEGATIVE)
        assertNull(db.getMessage(mine))
        assertFalse(FirebaseRefs.deletedMessages.child(bo).child(mine).get().result.exists())

        chat.delete("everyone's", DialogInterface.BUTTON_POSITIVE)
        assertNull(db.getMessage(everyones))
        assertEquals(everyones, FirebaseRefs.deletedMessages.child(bo).child(everyones).child("messageId").get().result.value)

        val sent = db.getMessage(late)
        Realm.getDefaultInstance().executeTransaction { sent.timestamp = (System.currentTimeMillis() - 2 * 3600_000).toString() }
        chat.delete("too late", DialogInterface.BUTTON_POSITIVE)
        assertEquals(chat.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertEquals("too late", db.getMessage(late).content)
        assertFalse(FirebaseRefs.deletedMessages.child(bo).child(late).get().result.exists())
    }

    private fun open(uid: String, name: String): ChatActivity {
        db.saveUser(User().apply { this.uid = uid; userName = name })
        return Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", uid)).setup().get()
    }

    private fun ChatActivity.send(text: String) {
        findViewById<EditText>(R.id.et_message).setText(text)
        findViewById<View>(R.id.btn_send).performClick()
        idle()
    }

    private fun ChatActivity.delete(text: String, button: Int) {
        longClick(text)
        shadowOf(this).clickMenuItem(R.id.menu_item_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun ChatActivity.longClick(text: String) = row(text).performLongClick().also { idle() }

    /** The row showing a text, laid out as on screen. */
    private fun ChatActivity.row(text: String): View {
        idle()
        val list = findViewById<RecyclerView>(R.id.recycler_chat)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }

    private fun ChatActivity.rowTexts(text: String) = texts(row(text)).filter { it.isNotEmpty() }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
