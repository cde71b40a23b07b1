/*
 * Drives MainActivity under Robolectric against a reset Firebase database and the device's Realm
 * store, checking the tabs, presence, chat rows, search, selection actions, forced updates and
 * logout. Before each test every stored chat is deleted and two users are signed in so that `me`
 * is the current one. Tests then seed Realm directly or push sealed messages into the signed-in
 * user's queue, start the activity, and drain the main looper with idle() before reading views.
 * Rows are read only after rows() forces a measure and layout, because view holders exist only for
 * laid-out positions.
 */
package xyz.garvira.vxm.activities.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.RealmManager
import app.crypto.EncryptionTypeResolver
import app.crypto.MessageCryptoProcessor
import app.crypto.MessageEncryptor
import app.image.ChatListFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import keybackup.EThreeProvider
import keybackup.KeyBackup
import keybackup.KeyBackupTest.Companion.runOffMain
import keybackup.KeyBackupTest.Companion.signIn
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
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.UpdateActivity
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.Place2
import xyz.garvira.vxm.model.realms.User
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The same store the activity reads, so chats saved here appear in its list; signInAsNewUser
     * empties it of chats before each test.
     */
    private val db = RealmManager.getInstance()
    private lateinit var me: String
    private lateinit var bea: String

    @Before
    fun signInAsNewUser() {
        FirebaseDatabase.resetForTests()
        db.getChats().map { it.chatId }.forEach { db.deleteChat(it) }
        // The peer is signed in first and `me` last, so `me` is the current user when the activity
        // starts.
        bea = signIn(BEA)
        me = signIn(ME)
    }

    /**
     * setup() runs create, start and resume; the trailing idle() lets work those steps posted to
     * the main looper run before the test looks.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The exact 1080 by 1920 size gives the list a real layout pass; without it
     * findViewHolderForAdapterPosition returns null and the !! in text() throws.
     */
    private fun rows(activity: MainActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.rv_chats)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /**
     * Depth-first search that returns the first view of the requested class, or null; a view that
     * is not a ViewGroup counts as having zero children.
     */
    private fun <T> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((v as ViewGroup).getChildAt(it), type) }

    /**
     * Throws if the row at that position has not been laid out, so call rows() first.
     */
    private fun RecyclerView.text(row: Int, id: Int) = findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id)

    /** A chat as the device keeps it, with its user's last message. */
    private fun chatWith(uid: String, name: String, text: String) {
        db.saveUser(User().apply { this.uid = uid; userName = name })
        db.saveMessage(Message().apply {
            // The id is derived from the peer's uid, so two peers seeded in one test get distinct
            // message ids; chatId equals the peer's uid, which is the key the tests later pass to
            // findChat.
            messageId = "m-$uid"; chatId = uid; fromId = uid; receiverId = me; type = 3; content = text; timestamp = "1000"
        })
    }

    /** Signs in on this device with the user's keys: registered or restored unless still here. */
    private fun withKeys(phone: String) {
        signIn(phone)
        // Registration runs only when no local private key exists, so calling this again for the
        // same number just signs in.
        if (!EThreeProvider.getEThree().hasLocalPrivateKey()) runOffMain { KeyBackup.registerUser(EThreeProvider.getEThree(), this) }
    }

    /** Bea and me as users of the database, each with keys; Bea is signed in last. */
    private fun signInBothWithKeys(mePhone: String, beaPhone: String) {
        bea = signIn(beaPhone)
        me = signIn(mePhone)
        // Keys are set up for `me` and then for the peer, leaving the peer signed in, because
        // sealedByBea encrypts as whoever is current.
        withKeys(mePhone)
        withKeys(beaPhone)
    }

    /** Bea's app (signed in): a message to me encrypted and laid out as its sender writes it. */
    private fun sealedByBea(build: Message.() -> Unit): Pair<String, Map<String, Any?>> {
        val message = Message().apply {
            messageId = FirebaseRefs.messages.push().key; fromId = bea; receiverId = me; chatId = me
            // build() runs after the defaults, so a caller can override messageId or timestamp, as
            // the ordering test does.
            timestamp = System.currentTimeMillis().toString(); build()
            // Resolved after build() so the encryption type reflects the type and content the
            // caller set.
            encryptionType = EncryptionTypeResolver.resolveEncryptionType(this)
        }
        // The encrypted message becomes the field map that send() writes as one queue entry.
        val sealed = runOffMain { MessageCryptoProcessor(MessageEncryptor()).encryptMessage(message, this) }.toMap()
        // The message id is both the queue key in send() and the id used to look the stored copy
        // up afterwards.
        return message.messageId to sealed
    }

    /**
     * updateChildren lets one write carry several entries, each keyed by its message id, under the
     * receiving user's queue.
     */
    private fun send(sealed: Pair<String, Map<String, Any?>>) =
        FirebaseRefs.getMessagesRef(false, false, me).updateChildren(mapOf(sealed.first to sealed.second))

    @Test
    fun theMainScreenShowsItsTabsWithTheChatsFirstAndTheUserOnline() {
        val activity = start()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Chats", "Status", "Calls"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(activity.supportFragmentManager.fragments.any { it is ChatListFragment && it.isResumed })
        // Read straight from the database after start(), so the activity has already written the
        // user's presence.
        assertEquals("online", FirebaseRefs.presence.child(me).get().result.value)
    }

    @Test
    fun aChatBeaStartsAppearsDecryptedWithItsLastMessageAndUnreadCount() {
        // Numbers whose keys no other test registers: the key service outlives the database reset.
        signInBothWithKeys(ME_KEYS, BEA_KEYS)
        // Both messages are sealed while the peer is still signed in, before the activity starts
        // as `me`.
        val text = sealedByBea { type = 1; content = "Hi, it's Bea" }
        val place = sealedByBea { type = 18; location = Place2(48.85, 2.35, "Rue de Rivoli", "Louvre") }
        // Publishes the peer's profile so the new row can show a name.
        FirebaseRefs.usersRef.child(bea).setValue(mapOf("userName" to "Bea", "phone" to BEA_KEYS))
        // Switches back to `me`; the keys already exist on the device, so no registration happens.
        withKeys(ME_KEYS)
        val activity = start()

        // Sent only after start(), so the activity's listener receives it live rather than at
        // startup.
        send(text)
        idle()
        val list = rows(activity)
        assertEquals("Bea", list.text(0, R.id.tv_name).text)
        assertEquals("Hi, it's Bea", list.text(0, R.id.tv_last_message).text)
        assertEquals("1", list.text(0, R.id.tv_unread_count).text)
        // Each entry is taken once and leaves the queue.
        assertFalse(FirebaseRefs.userMessages.child(me).get().result.exists())

        send(place)
        idle()
        // The location message was sealed with type 18 and is stored with type 19.
        val received = db.getMessage(place.first, bea)
        assertEquals(19, received.type)
        // A delta of 0.0 means the latitude must come through encryption and storage exactly.
        assertEquals(48.85, received.location.latitude, 0.0)
        assertEquals("Louvre", received.location.name)
        // Still a single row for the peer; only its unread count rises from 1 to 2.
        assertEquals("2", rows(activity).text(0, R.id.tv_unread_count).text)
    }

    @Test
    fun messagesArrivingTogetherEndTheChatWithTheNewestAndMarkTheOldestUnread() {
        // A third pair of numbers, kept apart from the other key-registering test for the same
        // reason given above.
        signInBothWithKeys(ME_ORDER, BEA_ORDER)
        // Queue keys are message ids, in no order of sending: the newer one comes first.
        val first = sealedByBea { messageId = "q2"; type = 1; content = "Hi Al, it's Bo"; timestamp = "1000" }
        val second = sealedByBea { messageId = "q1"; type = 1; content = "Lunch at noon?"; timestamp = "2000" }
        FirebaseRefs.usersRef.child(bea).setValue(mapOf("userName" to "Bo", "phone" to BEA_ORDER))
        withKeys(ME_ORDER)
        // Both entries land in one write before the activity starts, so it receives them together.
        FirebaseRefs.getMessagesRef(false, false, me).updateChildren(mapOf(first.first to first.second, second.first to second.second))
        val list = rows(start())
        // Traced: q2 carries timestamp 1000 and q1 carries 2000, so the chat ends with q1's text
        // and timestamp even though q2 was sealed first.
        assertEquals("Lunch at noon?", list.text(0, R.id.tv_last_message).text)
        assertEquals("2000", db.findChat(bea).lastMessageTimestamp)
        assertEquals("2", list.text(0, R.id.tv_unread_count).text)
        // The first unread is the older message by timestamp (q2, 1000), not whichever key the
        // queue lists first.
        assertEquals("q2", db.findChat(bea).firstUnreadMessageId)
    }

    @Test
    fun anEntryThatCannotBeDecryptedStaysInTheQueue() {
        start()
        // A raw entry marked E2E whose content is plain text, so decrypting it fails.
        FirebaseRefs.userMessages.child(me).child("x1").setValue(mapOf("messageId" to "x1", "fromId" to bea,
            "receiverId" to me, "type" to 1, "content" to "not sealed", "encryptionType" to "E2E"))
        idle()
        // No chat is created for a message that could not be decrypted.
        assertNull(db.findChat(bea))
        assertTrue(FirebaseRefs.userMessages.child(me).child("x1").get().result.exists())
    }

    @Test
    fun myLastMessageShowsDeliveredOnceThePeerHasIt() {
        chatWith("u-bea", "Bea", "see you")
        // The user's own message is saved with status 1 and is the newest in the chat (2000
        // against 1000), so it is the one the row reports on.
        db.saveMessage(Message().apply { messageId = "m-mine"; chatId = "u-bea"; fromId = me; receiverId = "u-bea"; type = 1; content = "ok"; timestamp = "2000"; status = 1 })
        val activity = start()
        // The peer's side reports status 2 for that message under its own id.
        FirebaseRefs.messageStat.child("u-bea").child("m-mine").setValue(2)
        idle()
        val icon = rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.ImageView>(R.id.img_read_tag)
        // The row's tag must now be drawn from ic_done_all.
        assertEquals(R.drawable.ic_done_all, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun chatsArrivingAsTheListIsLaidOutShowOnceEach() {
        chatWith("u-bea", "Bea", "see you")
        val activity = start()
        // The first layout shows one row, before the second chat exists.
        rows(activity)
        // Written by another thread (as a background job does), told on the main looper later.
        thread { chatWith("u-cy", "Cy", "ok") }.join()
        // A layout pass between the write and its change notice.
        activity.findViewById<RecyclerView>(R.id.rv_chats).requestLayout()
        // This layout runs before idle() delivers the notice about the second chat.
        rows(activity)
        idle()
        val list = rows(activity)
        // Exactly two rows, with each name once: the second chat is neither missed nor added
        // twice.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(setOf("Bea", "Cy"), (0..1).map { list.text(it, R.id.tv_name).text.toString() }.toSet())
    }

    @Test
    fun theSearchNarrowsTheChats() {
        chatWith("u-bea", "Bea", "see you")
        chatWith("u-cy", "Cy", "ok")
        val activity = start()
        assertEquals(2, rows(activity).adapter!!.itemCount)

        activity.findViewById<View>(R.id.menu_item_search).performClick()
        // Searched from the window's decor view because the search view is not inside the
        // activity's content.
        val search = find(activity.window.decorView, androidx.appcompat.widget.SearchView::class.java)!!
        // submit is false, so only the query text changes and the list filters as typed; "be"
        // still matches "Bea", so case is ignored.
        search.setQuery("be", false)
        idle()
        val list = rows(activity)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Bea", list.text(0, R.id.tv_name).text)
    }

    @Test
    fun aSelectedChatCanBeMutedThenDeleted() {
        chatWith("u-bea", "Bea", "see you")
        val activity = start()
        // A long click selects the row, which shows the selection menu items used below.
        rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        idle()
        activity.findViewById<View>(R.id.menu_item_mute).performClick()
        idle()
        assertTrue(db.findChat("u-bea").isMuted)
        // Muting is both stored and shown on the row.
        assertEquals(View.VISIBLE, rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_muted).visibility)

        // The row is selected again before the delete item is used.
        rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        idle()
        activity.findViewById<View>(R.id.menu_item_delete).performClick()
        idle()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(db.findChat("u-bea"))
        assertEquals(0, rows(activity).adapter!!.itemCount)
    }

    @Test
    fun aChatWhoseUserIsNotStoredCanBeSelected() {
        // Only a message is saved, so this chat has no stored user.
        db.saveMessage(Message().apply { messageId = "m-x"; chatId = "u-x"; fromId = "u-x"; receiverId = me; type = 3; content = "hi"; timestamp = "1000" })
        val activity = start()
        rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        idle()
        // The delete item showing means the row entered selection without a stored user.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.menu_item_delete).visibility)
    }

    @Test
    fun anUpdateTheDatabaseMarksRequiredLeadsToTheUpdateScreenAndKeepsLeadingThere() {
        // With these fields the activity treats an update as required.
        FirebaseRefs.updateRef.setValue(mapOf("latestVersion" to 60, "versionsToUpdate" to 59, "updateCondition" to "exact"))
        val activity = start()
        assertEquals(UpdateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The main screen closes after sending the user to the update screen.
        assertTrue(activity.isFinishing)

        // With the database record removed, the next start still goes to the update screen, so the
        // requirement outlives the value it was read from.
        FirebaseRefs.updateRef.removeValue()
        val again = start()
        assertEquals(UpdateActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun theLogoutBroadcastSignsOutThroughTheLoggedOutScreen() {
        val activity = start()
        // A local broadcast with action "logout" is what triggers the sign-out.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(android.content.Intent("logout"))
        idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("xyz.garvira.vxm.activities.LoggedOutActivity", next.component!!.className)
        // The logged-out screen is built from the started intent so its own setup runs; the
        // signed-in user is gone only after that.
        Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next).setup()
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().currentUser)
    }

    /**
     * One pair of numbers per purpose; the key pairs are used only by the tests that register
     * keys, so their registrations never meet.
     */
    private companion object {
        const val ME = "+15550007001"
        const val BEA = "+15550007002"
        const val ME_KEYS = "+15550007003"
        const val BEA_KEYS = "+15550007004"
        const val ME_ORDER = "+15550007005"
        const val BEA_ORDER = "+15550007006"
    }
}
