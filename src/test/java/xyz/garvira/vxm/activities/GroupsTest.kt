/*
 * Simulates several users of the group feature in one test process. Each Phone signs in with its
 * own number and points Realm's default configuration at a database named after its uid, so a
 * block run through act sees only that user's local data, while all phones share the Firebase
 * database. The tests drive the real screens by clicking rows found through their visible texts.
 * They then check both the shared Firebase nodes and what the other phones' screens show. Because
 * the main looper is paused, the helpers idle it repeatedly, or until a condition holds, before
 * any view is read.
 */
package xyz.garvira.vxm.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.RealmManager
import app.image.ChatListFragment
import app.observers.GroupRepository
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import io.realm.RealmConfiguration
import keybackup.EThreeProvider
import keybackup.KeyBackup
import keybackup.KeyBackupTest.Companion.runOffMain
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.main.MainActivity
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.runJob
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.User

/** Groups as three (or four) users' phones in one process, each with its own database. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * Read anew on each use rather than stored, so a call made inside a phone's act block gets
     * RealmManager's instance at that moment.
     */
    private val db get() = RealmManager.getInstance()

    /**
     * Runs before every test; each test also passes its own base to phones, so its users' numbers
     * differ from those of other tests.
     */
    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    @Test
    fun aGroupMadeByOneShowsInTheOthersLists() {
        val (al, bo, cy, dee) = phones(10)
        // Built inside Al's act so the screen reads Al's database, where phones saved Bo, Cy and
        // Dee as contacts.
        val screen = al.act { Robolectric.buildActivity(NewGroupActivity::class.java).setup().get() }
        al.act {
            // Selects all three, then removes Dee from the selected list; the assertions below
            // expect only Al, Bo and Cy as members and no Trip entry for Dee.
            for (name in listOf("Bo", "Cy", "Dee")) screen.row(R.id.rv_users, name).findViewById<View>(R.id.container_layout).performClick()
            screen.row(R.id.rv_selected_users, "Dee").findViewById<View>(R.id.delete_selected_user_group_layout).performClick()
            screen.findViewById<EditText>(R.id.et_group_name).setText("Trip")
            screen.findViewById<View>(R.id.btn_create_group).performClick()
            // Waits until the creation screen finishes, after which it has started the activity
            // whose uid extra is read below.
            idleUntil { screen.isFinishing }
        }
        // The activity started after creation carries the new group's id as its uid extra.
        val groupId = shadowOf(screen).nextStartedActivity.getStringExtra("uid")!!
        // The member keys under the group's info node must be exactly the creator plus the two
        // users left selected.
        assertEquals(setOf(al.uid, bo.uid, cy.uid), FirebaseRefs.groupInfo.child(groupId).child("members").get().result.children.map { it.key }.toSet())
        // chatList runs inside each member's own act, so it opens MainActivity on that phone's
        // database.
        for (member in listOf(bo, cy)) assertTrue(member.chatList().containsAll(listOf("Trip", "Al created the group")))
        assertFalse(dee.chatList().contains("Trip"))
    }

    @Test
    fun aMessageInTheGroupReachesBothMembersWithItsSendersName() {
        val (al, bo, cy) = phones(20)
        val groupId = al.createGroup(bo, cy)
        al.act {
            // One no longer a member, whose app stopped while typing.
            FirebaseRefs.groupMemberStatusRef.child(groupId).child("gone").setValue(1)
            val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", groupId)).setup().get()
            chat.findViewById<EditText>(R.id.et_message).setText("Hello all")
            chat.findViewById<View>(R.id.btn_send).performClick()
            // Sending only queues the message; runJob runs the job of the newest message in Al's
            // database, which is the one just sent.
            runJob(db.getMessages(groupId).last()!!.messageId)
        }
        // The first two texts of the row on each member's phone are the sender's name and then the
        // body.
        for (member in listOf(bo, cy)) assertEquals(listOf("Al", "Hello all"), member.chatRow(groupId, "Hello all").take(2))
    }

    @Test
    fun aRemovedMemberAndOneWhoExitsStopReceivingAndAnEventRowSaysSo() {
        val (al, bo, cy) = phones(30)
        val groupId = al.createGroup(bo, cy)
        al.act {
            val info = Robolectric.buildActivity(GroupInfoActivity::class.java, Intent().putExtra("uid", groupId)).setup().get()
            info.row(R.id.rv_participants, "Bo").performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            // The role change arrives asynchronously, so the list is polled until Bo's row shows
            // Admin.
            idleUntil { "Admin" in texts(info.row(R.id.rv_participants, "Bo")) }
            assertEquals(listOf("You", "Admin"), texts(info.row(R.id.rv_participants, "You")))
            info.row(R.id.rv_participants, "Cy").performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            idleUntil { "Cy" !in texts(info.layout(R.id.rv_participants)) }
            // The group's key for files is sealed for the members left.
            assertEquals(setOf(al.uid, bo.uid), EThreeProvider.getEThree().getGroup(groupId)!!.participants)
        }
        // Cy's phone still receives the removal event row after losing membership.
        assertTrue("Al removed you" in cy.chatRow(groupId, "Al removed you"))

        bo.act {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Lets the chat list fill before its row is looked up.
            settle()
            main.row(R.id.rv_chats, "Trip").performLongClick()
            val list = main.supportFragmentManager.fragments.first { it is ChatListFragment } as ChatListFragment
            // The exit action is reached through the list's action mode, which the long press
            // started; reflection reads the non-public actionMode field because
            // onActionItemClicked is called directly.
            list.onActionItemClicked(ChatListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as ActionMode,
                RoboMenuItem(R.id.exit_group_item))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The exit counts as done once Bo's member entry is gone from Firebase.
            idleUntil { !FirebaseRefs.groupInfo.child(groupId).child("members").child(bo.uid).get().result.exists() }
        }
        // The same exit event reads You left on Bo's phone and Bo left on Al's.
        assertTrue("You left" in bo.chatRow(groupId, "You left"))
        assertTrue("Bo left" in al.chatRow(groupId, "Bo left"))

        // An event posted after both have left; neither of them may get an entry under
        // userMessages.
        al.act { GroupRepository().postEvent(groupId, GroupEvent(al.uid, GroupEvent.PHOTO_CHANGED, null)).subscribe(); settle() }
        for (gone in listOf(bo, cy)) assertFalse(FirebaseRefs.userMessages.child(gone.uid).get().result.exists())
    }

    @Test
    fun anInviteLinkAddsANewMember() {
        val (al, bo, _, dee) = phones(40)
        val groupId = al.createGroup(bo)
        val link = al.act {
            val info = Robolectric.buildActivity(GroupInfoActivity::class.java, Intent().putExtra("uid", groupId)).setup().get()
            // The link is filled in asynchronously, so this waits until the text view is not
            // empty.
            idleUntil { info.findViewById<TextView>(R.id.tv_invite_link).text.isNotEmpty() }
            info.findViewById<TextView>(R.id.tv_invite_link).text.toString()
        }
        assertTrue(link.startsWith("http://localhost/join/"))
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // resolveActivity matches the VIEW intent against the app's declared intent filters, so
        // opening the link lands in JoinGroupActivity.
        assertEquals(JoinGroupActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(open, 0)!!.activityInfo.name)
        dee.act {
            val join = Robolectric.buildActivity(JoinGroupActivity::class.java, open).setup().get()
            // The name and member list are read only after the join button becomes enabled.
            idleUntil { join.findViewById<View>(R.id.btn_join_group).isEnabled }
            assertEquals("Trip", join.findViewById<TextView>(R.id.tv_group_name).text)
            assertEquals(setOf("Al", "Bo"), texts(join.layout(R.id.rv_group_users)).toSet())
            join.findViewById<View>(R.id.btn_join_group).performClick()
            idleUntil { join.isFinishing }
        }
        assertTrue(FirebaseRefs.groupInfo.child(groupId).child("members").child(dee.uid).get().result.exists())
        assertTrue("Trip" in dee.chatList())
        assertTrue("Dee joined using the invite link" in bo.chatRow(groupId, "Dee joined using the invite link"))
    }

    /** Four phones (Al, Bo, Cy, Dee), numbers from base, each with the others as contacts. */
    private fun phones(base: Int): List<Phone> {
        // Base 10 yields Al +15550941000, Bo +15550941100, Cy +15550941200 and Dee +15550941300.
        val all = listOf("Al", "Bo", "Cy", "Dee").mapIndexed { i, name -> Phone("+1555094${base + i}00", name) }
        // Each phone's own database gets the other three as users; the identity check keeps a
        // phone from saving itself.
        for (p in all) p.act { all.filter { it !== p }.forEach { db.saveUser(it.user()) } }
        return all
    }

    /** One user's phone: its sign-in with its keys, and its own database. */
    inner class Phone(private val number: String, val name: String) {
        /**
         * Signing in at construction yields the uid, which names this phone's Realm file.
         */
        val uid: String = signIn(number)
        private val realm = RealmConfiguration.Builder().name(uid).build()

        fun user() = User().apply { uid = this@Phone.uid; userName = name; phone = number; isStoredInContacts = true }

        /**
         * Every action of a phone goes through here. It signs in again and switches the default
         * Realm first, so phones can be used in any order.
         */
        fun <T> act(block: () -> T): T {
            signIn(number)
            Realm.setDefaultConfiguration(realm)
            // Registers the key backup only when the current EThree has no local private key. The
            // first act of each phone therefore creates its keys, and later calls skip this step.
            if (!EThreeProvider.getEThree().hasLocalPrivateKey()) runOffMain { KeyBackup.registerUser(EThreeProvider.getEThree(), this) }
            return block()
        }

        fun createGroup(vararg members: Phone): String = act {
            var group: User? = null
            GroupRepository().createGroup("Trip", members.map { it.user() }).subscribe { g -> group = g }
            // The subscribe callback runs through main looper work; if it never fires within
            // idleUntil's two seconds, the !! below throws.
            idleUntil { group != null }
            group!!.uid
        }

        /** The main screen's chat list, once what waits in the queues is taken in. */
        fun chatList(): List<String> = act {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            settle()
            // The activity is paused, stopped and destroyed after its texts are read, so each call
            // leaves no MainActivity running.
            texts(main.get().layout(R.id.rv_chats)).also { main.pause().stop().destroy() }
        }

        /** The texts of the chat's row showing text, once it arrived. */
        fun chatRow(chatId: String, text: String): List<String> = act {
            // Opening the main list first lets waiting incoming messages be taken in before the
            // chat is opened.
            chatList()
            val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", chatId)).setup()
            // row throws NoSuchElementException when no row shows text.
            texts(chat.get().row(R.id.recycler_chat, text)).also { chat.pause().stop().destroy() }
        }
    }

    private fun android.app.Activity.layout(list: Int): RecyclerView = findViewById<RecyclerView>(list).apply {
        idle()
        // Measures at 1080 by 20000 pixels so that a long list still has its rows bound as
        // children for texts and row to search.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }

    private fun android.app.Activity.row(list: Int, text: String): View =
        layout(list).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { text in texts(it) } }

    /**
     * Collects the non-empty texts of visible TextViews depth-first in child order. A hidden view
     * hides its whole subtree, so a message row lists the sender first and then the body.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs the main looper tasks that are due now without moving its clock.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /** Lets what the queues hold be taken in (decrypted off the main thread). */
    private fun settle() = repeat(40) { idle(); Thread.sleep(5) }

    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 2_000
        // Polls done for up to two seconds, idling between checks. On timeout it returns silently,
        // leaving the caller's next assertion or !! to fail.
        while (!done() && System.currentTimeMillis() < until) idle().also { Thread.sleep(5) }
    }
}
