/*
 * Drives ChatActivity under Robolectric with two users on one device: each signInWithKey switch
 * stands for the other side's app. runJob is called with a message id at every point where a
 * message or its status has to move between the sides, and the tests check the result in the local
 * store and in the laid-out rows. Messages are read back from Realm by chat id, and rows are found
 * by laying out the whole list and matching visible text. Database events reach the main looper
 * asynchronously, so idleUntil polls idle() with a short sleep for up to ten seconds rather than
 * idling once.
 */
package xyz.garvira.vxm.activities.main.messaging

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.RealmManager
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import keybackup.KeyBackupTest.Companion.signIn
import keybackup.KeyBackupTest.Companion.signInWithKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.garvira.vxm.R
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.runJob
import xyz.garvira.vxm.model.realms.User

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val db = RealmManager.getInstance()

    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    @Test
    fun aTextArrivesDecryptedInThePeersChatAndComesBackDeliveredThenRead() {
        val (alPhone, boPhone) = "+15550803100" to "+15550803200"
        val bo = signInWithKey(boPhone)
        // The second user signed in is the current one, so the chat opened next belongs to `al`.
        val al = signInWithKey(alPhone)
        // This activity stays alive through the later user switches so its rows can show status
        // changes.
        val alChat = open(bo, "Bo")
        alChat.send("hello Bo")
        // send() gives back no id, so the sent message's id is read from the store.
        val id = db.getMessages(bo).first()!!.messageId
        runJob(id)

        // Bo's app, on another chat: the text arrives, and Al sees it delivered.
        signInWithKey(boPhone)
        // The other side's app is running but showing a different chat, so the text should be
        // delivered and not yet read.
        val elsewhere = open("cy", "Cy")
        // The received copy is stored under the sender's id as its chat id.
        idleUntil { db.getMessage(id, al) != null }
        runJob(id)
        assertEquals(R.drawable.ic_done_all, alChat.statusIcon("hello Bo"))
        // Closed so that only the chat opened next can mark the text read.
        elsewhere.finish()

        // Bo opens the chat with Al: the text shows, and Al sees it read.
        val boChat = open(al, "Al")
        assertEquals(listOf("hello Bo"), boChat.rowTexts("hello Bo").take(1))
        // Opening the chat marked the text read; this run carries that status back to the sender.
        runJob(id)
        assertEquals(R.drawable.ic_done_all_read, alChat.statusIcon("hello Bo"))
    }

    @Test
    fun aReplyQuotesItsMessageAndABlankMessageIsNotSent() {
        val (alPhone, boPhone) = "+15550803101" to "+15550803201"
        val bo = signInWithKey(boPhone)
        val al = signInWithKey(alPhone)
        val chat = open(bo, "Bo")

        chat.send("first")
        // Whitespace only counts as blank, so the stored count stays at 1.
        chat.send("   ")
        assertEquals(1, db.getMessages(bo).size)
        chat.longClick("first")
        // Choosing reply on the selected row makes the next send quote it.
        shadowOf(chat).clickMenuItem(R.id.menu_item_reply)
        chat.send("second")

        assertEquals("first", db.getMessages(bo).last()!!.parent.content)
        // The visible row reads the quoted sender label, the quoted text, then the reply.
        assertEquals(listOf("You", "first", "second"), chat.rowTexts("second").take(3))

        // Bo's copy quotes Bo's own copy of the first message, though the reply arrives first.
        val (first, second) = db.getMessages(bo).map { it.messageId }
        // The reply is delivered before the message it quotes.
        runJob(second)
        signInWithKey(boPhone)
        // The other side takes in the reply while its quoted message is still missing.
        open(al, "Al").finish()
        signInWithKey(alPhone)
        runJob(first)
        signInWithKey(boPhone)
        // The quote still resolves, now labelled with the sender's name instead of "You".
        assertEquals(listOf("Al", "first", "second"), open(al, "Al").rowTexts("second").take(3))
    }

    @Test
    fun deleteForMeIsLocalAndDeleteForEveryoneHoldsOnBothSidesOnlyWithinTheWindow() {
        val (alPhone, boPhone) = "+15550803102" to "+15550803202"
        val bo = signInWithKey(boPhone)
        val al = signInWithKey(alPhone)
        val chat = open(bo, "Bo")
        chat.send("mine only")
        chat.send("everyone's")
        chat.send("too late")
        val (mine, everyones, late) = db.getMessages(bo).map { it.messageId }
        // All three are delivered, and the other side then receives them before the deletes begin.
        for (id in listOf(mine, everyones, late)) runJob(id)
        signInWithKey(boPhone)
        open(al, "Al").also { idleUntil { db.getMessages(al).size == 3 } }.finish()
        signInWithKey(alPhone)

        // The negative button deletes only the local copy and writes nothing to deletedMessages.
        chat.delete("mine only", DialogInterface.BUTTON_NEGATIVE)
        assertNull(db.getMessage(mine, bo))
        assertFalse(FirebaseRefs.deletedMessages.child(bo).child(mine).get().result.exists())

        val sent = db.getMessage(late, bo)
        // Realm objects change only inside a transaction; backdating by two hours puts the message
        // outside the deletion window.
        Realm.getDefaultInstance().executeTransaction { sent.timestamp = (System.currentTimeMillis() - 2 * 3600_000).toString() }
        chat.delete("too late", DialogInterface.BUTTON_POSITIVE)
        // Deleting for everyone past the window shows the error toast and keeps the message.
        assertEquals(chat.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertEquals("too late", db.getMessage(late, bo).content)

        chat.delete("everyone's", DialogInterface.BUTTON_POSITIVE)
        assertNull(db.getMessage(everyones, bo))
        signInWithKey(boPhone)
        // The delete for everyone reaches the other side once its app is open.
        open(al, "Al").also { idleUntil { db.getMessage(everyones, al) == null } }
        // The other side keeps the message deleted only locally and the one refused as too late.
        assertEquals(listOf(mine, late), db.getMessages(al).map { it.messageId })
    }

    @Test
    fun aUsernameOpensItsChatAndAnUnknownOneIsSaidToHaveNoUser() {
        // No keys are needed, since this test only looks users up.
        signIn("+15550803300")
        FirebaseRefs.usernames.child("zed").setValue("zed-uid")
        FirebaseRefs.usersRef.child("zed-uid").setValue(mapOf("userName" to "Zed"))
        val chat = open("bo", "Bo")

        // The name is typed as "Zed" while the username stored is "zed", and the lookup still
        // finds it.
        chat.findUser("Zed")
        assertEquals("zed-uid", shadowOf(chat).nextStartedActivity.getStringExtra("uid"))
        // The found user is also saved to the local store.
        assertEquals("Zed", db.getUser("zed-uid").userName)
        // A fresh activity, because the first one finished when it opened the found chat.
        val other = open("bo", "Bo")
        other.findUser("nobody")
        assertNull(shadowOf(other).nextStartedActivity)
        // An unknown name leaves the activity open and shows the formatted no-user message.
        assertTrue(texts(other.window.decorView).contains(other.getString(R.string.does_not_have_fireapp, "VXM")))
    }


    @Test
    fun aMessageSentFromTheDesktopShowsInItsChatAndOneThatCannotBeReadStaysQueued() {
        val me = signInWithKey("+15550803400")
        val queue = FirebaseRefs.unSyncedDesktopMessages.child(me)
        // Marks the user as having a desktop session, which the two entries below depend on.
        FirebaseRefs.desktopUsers.child(me).setValue(true)
        val chat = open("bo", "Bo")
        // Two entries with the same text: one with an empty encryption type, one marked E2E but
        // holding plain content.
        for ((id, type) in listOf("desk-1" to "", "desk-2" to "E2E")) queue.child(id).setValue(mapOf("messageId" to id,
            "fromId" to me, "receiverId" to "bo", "type" to 1, "content" to "from the desktop", "encryptionType" to type, "timestamp" to "1"))
        idleUntil { db.getMessage("desk-1", "bo") != null }

        assertEquals(listOf("from the desktop"), chat.rowTexts("from the desktop").take(1))
        // The readable entry is removed once stored; the one that cannot be decrypted stays
        // queued.
        assertFalse(queue.child("desk-1").get().result.exists())
        assertTrue(queue.child("desk-2").get().result.exists())
    }

    private fun ChatActivity.send(text: String) {
        findViewById<EditText>(R.id.et_message).setText(text)
        findViewById<View>(R.id.btn_send).performClick()
        idle()
    }

    private fun ChatActivity.delete(text: String, button: Int) {
        // The long click selects the row, so the delete item acts on it; the button passed picks
        // which delete runs.
        longClick(text)
        shadowOf(this).clickMenuItem(R.id.menu_item_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun ChatActivity.findUser(username: String) {
        shadowOf(this).clickMenuItem(R.id.menu_item_find_user)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        field(dialog.window!!.decorView)!!.setText(username)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the activity finishes to open the found chat or shows a message mentioning
        // "username".
        idleUntil { isFinishing || texts(window.decorView).any { it.contains("username") } }
    }

    private fun field(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    private fun ChatActivity.longClick(text: String) = row(text).performLongClick().also { idle() }

    /** The row showing a text, laid out as on screen. */
    private fun ChatActivity.row(text: String): View {
        // Idles first so pending updates are bound before layout.
        idle()
        val list = findViewById<RecyclerView>(R.id.recycler_chat)
        // A height of 20000 lays out every row of these short chats as a child; first throws if no
        // row shows the text.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }

    private fun ChatActivity.rowTexts(text: String) = texts(row(text)).filter { it.isNotEmpty() }

    private fun texts(v: View): List<String> = when {
        // A hidden view and everything inside it are skipped, so only visible text is matched.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The resource id the row's status image was drawn from.
     */
    private fun ChatActivity.statusIcon(text: String) =
        shadowOf(row(text).findViewById<ImageView>(R.id.message_stat_img).drawable).createdFromResId

    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        // Returns quietly after the timeout, leaving the assertions that follow to report the
        // failure.
        while (!done() && System.currentTimeMillis() < until) idle().also { Thread.sleep(5) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** Opens the signed-in user's chat with a user, saved under the name given. */
        fun open(uid: String, name: String): ChatActivity {
            // Saved first so the chat has a user to show; the uid extra chooses which chat opens.
            RealmManager.getInstance().saveUser(User().apply { this.uid = uid; userName = name })
            return Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", uid)).setup().get()
        }
    }
}
