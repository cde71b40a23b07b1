/*
 * Covers ForwardActivity under Robolectric: forwarding a chat message to several users, sharing
 * text, an image or a contact card from another app, and clearing a selection. Tests sign in with
 * keys as several users in turn and keep using db across sign-ins. runJob uploads a sent message,
 * and delivery is checked by signing in as the receiver and opening the chat with the sender. Each
 * activity is built on its own, so results are handed back with receiveResult. chatIntent then
 * finds the chat the picker started.
 */
package xyz.garvira.vxm.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.RealmManager
import com.google.firebase.database.FirebaseDatabase
import keybackup.KeyBackupTest.Companion.signIn
import keybackup.KeyBackupTest.Companion.signInWithKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.ContactsTest.Companion.laidOut
import xyz.garvira.vxm.activities.ContactsTest.Companion.texts
import xyz.garvira.vxm.activities.ContactsTest.Companion.waitFor
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.runJob
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ForwardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = RealmManager.getInstance()

    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    @Test
    fun aMessageForwardedToTwoChosenUsersArrivesInBothChats() {
        val (boPhone, cyPhone) = "+15550906001" to "+15550906002"
        // signInWithKey returns the signed-in uid; the last call leaves Al as the current user
        // when the chat opens.
        val bo = signInWithKey(boPhone)
        val cy = signInWithKey(cyPhone)
        val al = signInWithKey("+15550906003")
        // Al's own row too, as the sign-in keeps it: Al is not among those to forward to.
        save("dee" to "Dee", bo to "Bo", cy to "Cy", al to "Al")
        // An incoming message from Dee to Al in the chat "dee"; the timestamp is the current time
        // in milliseconds as a string.
        db.saveMessage(Message().apply { messageId = "m-fwd"; chatId = "dee"; fromId = "dee"; receiverId = al; type = 3; content = "meet at 6"; timestamp = System.currentTimeMillis().toString() })
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", "dee")).setup().get()
        // A long click selects the row; the forward menu item is then expected to start the picker
        // for a result.
        row(chat.findViewById(R.id.recycler_chat), "meet at 6").performLongClick()
        shadowOf(chat).clickMenuItem(R.id.menu_item_forward)
        val request = shadowOf(chat).nextStartedActivityForResult

        val picker = Robolectric.buildActivity(ForwardActivity::class.java, request.intent).setup().visible().get()
        val send = picker.findViewById<View>(R.id.fab_send)
        // The send button stays hidden until at least one user is chosen.
        assertTrue(send.visibility != View.VISIBLE)
        assertEquals(listOf("Bo", "Cy", "Dee"), names(picker))
        // Only "Cy" contains a c, in upper case, so the filter is expected to ignore case.
        search(picker, "c")
        assertEquals(listOf("Cy"), names(picker))
        row(picker.findViewById(R.id.rv_forward), "Cy").performClick()
        // Clearing the query restores the full list while Cy stays chosen, as the label below
        // shows.
        search(picker, "")
        row(picker.findViewById(R.id.rv_forward), "Bo").performClick()
        assertEquals(View.VISIBLE, send.visibility)
        // The label lists choices in click order, joined by " , ".
        assertEquals("Cy , Bo", picker.findViewById<android.widget.TextView>(R.id.tv_selected_contact).text.toString())
        send.performClick()
        // Handing the picker's result back to the chat is expected to store one forwarded message
        // per chosen user.
        shadowOf(chat).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // single() requires exactly one message in Bo's chat and one in Cy's; runJob then uploads
        // each.
        val sent = listOf(bo, cy).map { db.getMessages(it).single() }
        sent.forEach { assertTrue(it.isForwarded); runJob(it.messageId) }
        for ((sent, phone) in sent.zip(listOf(boPhone, cyPhone))) {
            signInWithKey(phone)
            // Al's row is saved after build() and before setup(), so it exists when the chat is
            // created.
            Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", al)).also { save(al to "Al") }.setup()
            // The receiver's copy is keyed by its sender Al and arrives asynchronously.
            waitFor { db.getMessage(sent.messageId, al) != null }
            assertEquals("meet at 6", db.getMessage(sent.messageId, al).content)
        }
    }

    @Test
    fun textAndAnImageSharedFromAnotherAppGoToTheChosenChat() {
        val bo = signInWithKey("+15550906011")
        signInWithKey("+15550906012")
        save(bo to "Bo")
        val photo = Uri.parse("content://media.example/photo.jpg")
        // Bytes follow the index and wrap past 127 (index 200 gives -56), so a truncated or
        // reordered copy fails the comparison.
        val bytes = ByteArray(5000) { it.toByte() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(bytes) }

        shareToBo(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"))
        shareToBo(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo))

        // Destructuring needs at least two messages; text and image are expected in share order.
        val (text, image) = db.getMessages(bo).toList()
        assertEquals("look at this", text.content)
        assertTrue(File(image.localPath).readBytes().contentEquals(bytes))
        for (m in listOf(text, image)) {
            runJob(m.messageId)
            // After runJob the message must exist under userMessages, then Bo, then its id.
            assertTrue(FirebaseRefs.userMessages.child(bo).child(m.messageId).get().result.exists())
        }

        // A file inside the app's own data is not shared.
        val own = File(app.filesDir, "secret.jpg").apply { writeBytes(bytes) }
        val picker = picker(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)))
        row(picker.findViewById(R.id.rv_forward), "Bo").performClick()
        picker.findViewById<View>(R.id.fab_send).performClick()
        assertEquals(app.getString(R.string.could_not_get_this_file), ShadowToast.getTextOfLatestToast())
        assertEquals(2, db.getMessages(bo).size)
    }

    @Test
    fun aContactIsSentWithOnlyThePickedNumbersAndShowsItsNumbersOnTheOtherSide() {
        val boPhone = "+15550906021"
        val bo = signInWithKey(boPhone)
        val al = signInWithKey("+15550906022")
        save(bo to "Bo")
        val card = Uri.parse("content://contacts.example/ann.vcf")
        shadowOf(app.contentResolver).registerInputStreamSupplier(card) {
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nTEL:+15550906031\r\nTEL:+15550906032\r\nEND:VCARD\r\n".byteInputStream()
        }

        // A vCard with two numbers; choosing Bo and sending is expected to start
        // SelectContactNumbersActivity for a result.
        val forward = picker(Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, card))
        row(forward.findViewById(R.id.rv_forward), "Bo").performClick()
        forward.findViewById<View>(R.id.fab_send).performClick()
        val request = shadowOf(forward).nextStartedActivityForResult
        val numbers = Robolectric.buildActivity(SelectContactNumbersActivity::class.java, request.intent).setup().get()
        // Only the second number is picked, so the sent card must keep just that number.
        row(numbers.findViewById(R.id.rv_contact_numbers), "+15550906032").performClick()
        numbers.findViewById<View>(R.id.fab_send).performClick()
        shadowOf(forward).receiveResult(request.intent, shadowOf(numbers).resultCode, shadowOf(numbers).resultIntent)
        // The picker then starts ChatActivity, and creating that chat sends the card.
        Robolectric.buildActivity(ChatActivity::class.java, chatIntent(forward)).setup()

        val sent = db.getMessages(bo).single()
        // The kept numbers are read from the labels of the card's tags.
        assertEquals(listOf("+15550906032"), sent.contact.tags.map { it.label })
        runJob(sent.messageId)
        signInWithKey(boPhone)
        save(al to "Al")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", al)).setup().get()
        waitFor { db.getMessage(sent.messageId, al) != null }
        val contactRow = row(chat.findViewById(R.id.recycler_chat), "Ann Lee")
        // The contact row's button opens a dialog; its first RecyclerView is laid out so its rows
        // exist before the texts are read.
        contactRow.findViewById<View>(R.id.btn_message_contact).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        laidOut(firstList(dialog.window!!.decorView)!!)
        assertEquals(listOf("Ann Lee", "+15550906032"), texts(dialog.window!!.decorView))
    }

    @Test
    fun clearingTheSelectionUnticksTheChosenUsers() {
        signIn("+15550906041")
        save("bo" to "Bo")
        val picker = picker(Intent())
        row(picker.findViewById(R.id.rv_forward), "Bo").performClick()
        // clearSelections is called on the adapter directly; the tick must become INVISIBLE, not
        // GONE.
        picker.adapter.clearSelections()
        assertTrue(picker.adapter.selectedUsers.isEmpty())
        assertEquals(View.INVISIBLE, row(picker.findViewById(R.id.rv_forward), "Bo").findViewById<View>(R.id.img_selected).visibility)
    }

    /**
     * Each pair is a uid and a userName.
     */
    private fun save(vararg users: Pair<String, String>) = users.forEach { (id, name) -> db.saveUser(User().apply { uid = id; userName = name }) }

    /**
     * visible() makes the activity's window visible, so views report as shown and can be laid out
     * and clicked.
     */
    private fun picker(share: Intent) = Robolectric.buildActivity(ForwardActivity::class.java, share).setup().visible().get()

    /** Shares to Bo alone: the chat with Bo opens with the shared content, which it sends. */
    private fun shareToBo(share: Intent) {
        val picker = picker(share)
        row(picker.findViewById(R.id.rv_forward), "Bo").performClick()
        picker.findViewById<View>(R.id.fab_send).performClick()
        Robolectric.buildActivity(ChatActivity::class.java, chatIntent(picker)).setup().recreate() // a turn of the screen sends nothing again
    }

    private fun chatIntent(from: Activity): Intent {
        // Consumes and skips intents for other activities until ChatActivity's intent comes up.
        while (true) {
            val next = shadowOf(from).nextStartedActivity
            if (next.component?.className == ChatActivity::class.java.name) return next
        }
    }

    private fun search(picker: ForwardActivity, query: String) {
        val toolbar = picker.findViewById<Toolbar>(R.id.toolbar_forward)
        (toolbar.menu.findItem(R.id.menu_item_search).actionView as SearchView).setQuery(query, false)
    }

    /**
     * The first text of each row is taken as the user's name.
     */
    private fun names(picker: ForwardActivity) = laidOut(picker.findViewById(R.id.rv_forward)).let { list ->
        (0 until list.childCount).map { texts(list.getChildAt(it)).first() }
    }

    /**
     * Depth-first: the view itself if it is a RecyclerView, otherwise the first one found among
     * its children, or null.
     */
    private fun firstList(v: View): RecyclerView? = v as? RecyclerView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstList(g.getChildAt(it)) } }

    private fun row(list: RecyclerView, text: String): View {
        laidOut(list)
        // first() throws when no laid-out row contains the text; only rows within the laid-out
        // 4000 px are searched.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }
}
