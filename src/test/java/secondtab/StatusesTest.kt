/*
 * Walks the status feature through whole screens: posting text and image statuses, the status tab
 * on another user's phone, and the viewer with its timing, seen marks and replies. It also covers
 * row rebinding and search in the tab. One process plays two phones by signing in as each user in
 * turn. onBobsPhone clears the local status tables, so Bob's tab holds only what his sync fetches.
 * show keeps one activity alive at a time, lists are measured and laid out by hand before rows are
 * read, and ring reads segment colours by reflection.
 */
package secondtab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.chat.FirebaseRefs
import app.chat.MediaStorage
import app.chat.RealmManager
import app.chat.StatusFactory
import app.status.StatusSyncViewModel
import com.devlomi.circularstatusview.CircularStatusView
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import keybackup.EThreeProvider
import keybackup.KeyBackup
import keybackup.KeyBackupTest.Companion.runOffMain
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import store.StoryStore
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.TextStatusActivity
import xyz.garvira.vxm.activities.ViewStatusActivity
import xyz.garvira.vxm.activities.main.MainActivity
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.runJob
import xyz.garvira.vxm.model.realms.Status
import xyz.garvira.vxm.model.realms.TextStatus
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.model.realms.UserStatuses
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StatusesTest {
    /**
     * The one database both phones use, since they share a process; onBobsPhone clears only its
     * status tables.
     */
    private val db = RealmManager.getInstance()
    /**
     * Uids set by twoUsers from the sign-ins.
     */
    private lateinit var ann: String
    private lateinit var bob: String
    /**
     * The activity currently on screen; show closes it before starting the next.
     */
    private var shown: ActivityController<*>? = null
    /**
     * Kept so onBobsPhone can sign back in as Bob with the same number.
     */
    private var bobPhone = ""

    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    @Test
    fun statusesPostedByOneShowUnseenInTheOthersTabUntilDeletedOrExpired() {
        // keys = false skips key registration; only the viewer and reply test turns it on.
        twoUsers(ANN, BOB, keys = false)
        postText("Hello")
        val ownTab = tab()
        // The image status is posted from the main screen that holds the tab just opened.
        postImage(ownTab.activity as MainActivity)
        // Ann's own list shows both statuses.
        assertEquals(2, ownTab.mine().adapter!!.itemCount)
        // The text status sits on the server under Ann's uid as its only child.
        assertEquals("Hello", FirebaseRefs.textStatusRef.child(ann).get().result.children.single().child("text").value)
        val content = FirebaseRefs.statusRef.child(ann).get().result.children.single().child("content").value as String
        // The image status's content is a file Uri whose path must point at a real file.
        assertTrue(File(Uri.parse(content).path!!).isFile)

        // From here Bob's local status tables hold only what his sync fetches.
        onBobsPhone()
        val rows = tab().list()
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rows.row(0)
        assertEquals("Ann", row.findViewById<TextView>(R.id.tv_username).text)
        // Two segments, one per status, both in the not-seen colour.
        assertEquals(List(2) { rows.context.getColor(R.color.status_not_seen_color) }, ring(row))
        // The newest status (the image) is previewed.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.profile_image).visibility)

        // Back as Ann, to delete her text status from her own tab.
        signIn(ANN)
        val mine = tab()
        // Taken as the text status, the one posted first; its id is used below to open a viewer on
        // it after deletion.
        val textId = db.getUserStatuses(ann).filteredStatuses.first()!!.statusId
        // A long click selects the row, and the delete button is then clicked to remove it.
        mine.mine().row(0).performLongClick()
        mine.view!!.findViewById<View>(R.id.btn_delete_status).performClick()
        idle()
        // The delete reaches the server as well.
        assertFalse(FirebaseRefs.textStatusRef.child(ann).get().result.exists())
        onBobsPhone()
        // After a fresh sync Bob's row has a single segment left.
        assertEquals(1, ring(tab().list().row(0)).size)
        // Opening the viewer at the deleted id must finish at once and show the not-exists toast.
        val gone = Robolectric.buildActivity(ViewStatusActivity::class.java, viewer(ann).putExtra("extra-status-id", textId)).create()
        assertTrue(gone.get().isFinishing)
        assertEquals(gone.get().getString(R.string.status_not_exists), ShadowToast.getTextOfLatestToast())
        gone.destroy()
        // Ann's last status runs out while her row still shows: her viewer closes.
        val last = db.getUserStatuses(ann).filteredStatuses.single()!!
        // Backdates the remaining status by 25 hours in Realm directly, with the same id, so it is
        // stale while her row still shows.
        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(Status(last.statusId, ann,
            System.currentTimeMillis() - 25 * 3600_000L, last.thumbImg, last.content, last.localPath, last.type)) }
        assertTrue(open(viewer(ann)).isFinishing)

        // Backdating the server copy too lets Bob's next sync drop it, which leaves his tab empty.
        FirebaseRefs.statusRef.child(ann).get().result.children.single().ref.child("timestamp")
            .setValue(System.currentTimeMillis() - 25 * 3600_000L)
        onBobsPhone()
        assertEquals(0, tab().list().adapter!!.itemCount)
    }

    @Test
    fun theViewerAdvancesTurnsStatusesSeenShowsInThePostersSeenByListAndARepliesReachesThePostersChat() {
        // keys = true registers or restores each user's key on both sign-ins, using numbers of
        // their own.
        twoUsers(ANN_KEYS, BOB_KEYS, keys = true)
        // Both statuses come from the factory and are uploaded through StoryStore rather than the
        // composer screens.
        val text = StatusFactory.createTextStatus(TextStatus("Hello", "#C62828", null))
        StoryStore().upload(text).subscribe()
        val image = StatusFactory.createMediaStatus(photo())
        StoryStore().upload(image).subscribe()
        // Lets the uploads' callbacks run on the main looper.
        idle()

        onBobsPhone(keys = true)
        val tab = tab()
        // Clicking Ann's row starts the viewer with her uid as the "uid" extra.
        tab.list().row(0).performClick()
        val started = shadowOf(tab.activity).nextStartedActivity
        assertEquals(ann, started.getStringExtra("uid"))
        // Frames come only as the clock moves, so a status shows for its time.
        ShadowChoreographer.setPaused(true)
        val viewer = open(started)
        assertEquals("Hello", viewer.findViewById<TextView>(R.id.tv_status).text.toString())
        // Showing the first status marks it seen locally and records Bob under it in statusSeen on
        // the server.
        assertTrue(db.getStatusById(text.statusId).isSeen)
        assertTrue(FirebaseRefs.statusSeenRef.child(ann).child(text.statusId).child(bob).get().result.exists())

        // The record button let go at once: no recording starts after it.
        val record = viewer.findViewById<View>(R.id.record_button)
        // Down and up at once on the record button; the wait that follows gives any late recording
        // time to write a file.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) record.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        // A second of looper time plus a real pause, so a recording started on another thread
        // would show up as a .wav file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(100)
        assertEquals(emptyList<String>(), File(MediaStorage.getSentVoiceDir()).list()!!.filter { it.endsWith(".wav") })

        // Held down, the status stays past its time; let go, it moves on to the image, the last one.
        val skip = viewer.findViewById<View>(R.id.skip)
        skip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.tv_status).visibility)
        skip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.tv_status).visibility)
        // Reaching the image, the last status, marks all of Ann's statuses seen.
        assertTrue(db.getUserStatuses(ann).isAreAllSeen)
        // reverse steps back to the text status.
        viewer.findViewById<View>(R.id.reverse).performClick()
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.tv_status).visibility)
        // Frames run freely again for the reply.
        ShadowChoreographer.setPaused(false)

        // With text typed, clicking the record button sends a reply instead of recording.
        viewer.findViewById<EditText>(R.id.et_message).setText("Nice!")
        viewer.findViewById<View>(R.id.record_button).performClick()
        val reply = db.getMessages(ann).last()!!
        // The reply's parent is the status it answers, here the text one.
        assertEquals("Hello", reply.parent.content)
        // Runs the network job that sends the reply.
        runJob(reply.messageId)
        // A new tab shows both of Ann's segments in the seen colour.
        assertEquals(List(2) { viewer.getColor(R.color.status_seen_color) }, ring(tab().list().row(0)))

        // Ann's phone: the reply arrives in her chat with Bob, and Bob is in the seen-by list of her status.
        signInAs(ANN_KEYS, true)
        // Ann's main screen; its sync is what brings the reply into her chat.
        show(Robolectric.buildActivity(MainActivity::class.java))
        val until = System.currentTimeMillis() + 10_000
        // Polls the looper for up to ten seconds until the reply is stored in Ann's chat with Bob.
        while (db.getMessage(reply.messageId, bob) == null && System.currentTimeMillis() < until) idle().also { Thread.sleep(5) }
        assertEquals("Nice!", db.getMessage(reply.messageId, bob).content)
        val own = open(viewer(ann))
        // Her own status opens with the seen-by sheet, counting one viewer.
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.bottom_sheet_seen_by).visibility)
        assertEquals("1", own.findViewById<TextView>(R.id.tv_seen_count).text.toString())
        val seenBy = own.findViewById<RecyclerView>(R.id.rv_seen_by).laidOut()
        assertEquals("Bob", seenBy.row(0).findViewById<TextView>(R.id.tv_username).text.toString())
    }

    @Test
    fun rowsShowOnlyWhatTheirStatusesHaveAndTheSearchKeepsToItsResults() {
        val me = signIn(ANN)
        val now = System.currentTimeMillis()
        // Local only: these users and statuses are saved straight to the database, with no sign-in
        // as them.
        for (name in listOf("Bob", "Ed", "Cybil", "Dan")) db.saveUser(User().apply { uid = "u-$name"; userName = name })
        // Ann's own and Bob's statuses carry a TextStatus; Ed's and Cybil's carry neither text nor
        // media.
        db.saveStatus(me, Status("s-me", me, now, TextStatus("Me", null, null), 3))
        db.saveStatus("u-Bob", Status("s-bob", "u-Bob", now, TextStatus("Hi", "#C62828", null), 3))
        db.saveStatus("u-Ed", Status("s-ed", "u-Ed", now - 500, null, null, null, 1))
        // Cybil's newest status went from the server, and the one left has expired since.
        db.saveStatus("u-Cybil", Status("s-cy", "u-Cybil", now - 25 * 3600_000L, null, null, null, 1))
        // A newer lastStatusTimestamp than any status left; the field is set inside a transaction
        // because the object is managed by Realm.
        Realm.getDefaultInstance().executeTransaction { db.getUserStatuses("u-Cybil").lastStatusTimestamp = now - 1000 }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The tab is hosted alone, without the main screen, and added synchronously so its views
        // exist at once.
        val tab = SecondTabFragment().also { host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
        // The own list holds only the signed-in user's one status.
        assertEquals(1, tab.mine().adapter!!.itemCount)

        // One row high: Bob's row, scrolled out, is bound again to Cybil's, two rows on.
        val rows = tab.list().apply { setItemViewCacheSize(0) }
        // The height of one row, used to size the list so that exactly one row fits.
        val height = rows.getChildAt(0).height
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, height)
        val row = rows.findViewHolderForAdapterPosition(0)!!
        repeat(2) { rows.scrollBy(0, height) }
        // The same holder that showed position 0 now shows position 2.
        assertSame(row, rows.findViewHolderForAdapterPosition(2))
        // Cybil has no text status, so the image view shows and the text view is hidden. Her
        // expired status leaves no time and no ring segment.
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.profile_image).visibility)
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.tv_text_status).visibility)
        assertEquals("", row.itemView.findViewById<TextView>(R.id.tv_last_status_time).text.toString())
        assertEquals(0, ring(row.itemView).size)

        // Searches for "b"; the call after it lays the filtered list out again.
        ViewModelProvider(host)[StatusSyncViewModel::class.java].searchQueries.value = "b"
        tab.list()
        // A status saved while the search is on must not reset the list: it stays at the names
        // matching "b".
        db.saveStatus("u-Dan", Status("s-dan", "u-Dan", now + 1000, null, null, null, 1))
        val found = tab.list()
        assertEquals(listOf("Bob", "Cybil"), (0..1).map { found.row(it).findViewById<TextView>(R.id.tv_username).text.toString() })
    }

    /** Ann and Bob with their profiles, Ann signed in; with keys, each app's key registered or restored. */
    private fun twoUsers(annPhone: String, bobPhone: String, keys: Boolean) {
        // Bob signs in first, so Ann ends up the signed-in user.
        bob = signInAs(bobPhone, keys)
        ann = signInAs(annPhone, keys)
        for ((uid, name) in listOf(ann to "Ann", bob to "Bob")) {
            db.saveUser(User().apply { this.uid = uid; userName = name })
            // The server profile carries the name that the other phone's tab shows.
            FirebaseRefs.usersRef.child(uid).setValue(mapOf("userName" to name))
        }
        this.bobPhone = bobPhone
    }

    private fun signInAs(phone: String, keys: Boolean) =
        signIn(phone).also { if (keys) runOffMain { KeyBackup.registerUser(EThreeProvider.getEThree(), this) } }

    private fun postText(text: String) {
        val composer = Robolectric.buildActivity(TextStatusActivity::class.java).setup().get()
        composer.findViewById<EditText>(R.id.et_status).setText(text)
        // Background and font are changed before sending; the stored text must still match.
        composer.findViewById<View>(R.id.btn_background).performClick()
        composer.findViewById<View>(R.id.tv_font).performClick()
        composer.findViewById<View>(R.id.fab_send).performClick()
        idle()
        val status = db.getUserStatuses(ann).filteredStatuses.single()!!
        assertEquals(text, status.textStatus.text)
        // Sending closes the composer.
        assertTrue(composer.isFinishing)
    }

    private fun photo() = File(RuntimeEnvironment.getApplication().filesDir, "photo.png").apply {
        // A 40x40 PNG in app storage; its path is what the picker returns.
        outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    private fun postImage(main: MainActivity) {
        val file = photo()
        main.findViewById<View>(R.id.btn_image_status).performClick()
        // The image button starts a picker for a result, which the test answers with the file's
        // Uri.
        val picker = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(file))))
        idle()
    }

    /** Bob's phone: his own database, filled by the status sync of his main screen. */
    private fun onBobsPhone(keys: Boolean = false) {
        // Clears statuses and per-user status rows, so Bob's tab holds only what his sync
        // downloads; users and messages stay.
        Realm.getDefaultInstance().executeTransaction { it.delete(Status::class.java); it.delete(UserStatuses::class.java) }
        signInAs(bobPhone, keys)
    }

    private fun viewer(uid: String) = Intent(RuntimeEnvironment.getApplication(), ViewStatusActivity::class.java).putExtra("uid", uid)

    /** A screen on this phone, the one before closed (each phone shows one). */
    private fun <T : Activity> show(controller: ActivityController<T>): T {
        // One screen at a time, as on a phone: the previous one is paused, stopped and destroyed.
        shown?.pause()?.stop()?.destroy()
        shown = controller.setup()
        idle()
        return controller.get()
    }

    private fun open(intent: Intent) = show(Robolectric.buildActivity(ViewStatusActivity::class.java, intent))

    /** The status tab of a new main screen. */
    private fun tab(): SecondTabFragment {
        val activity = show(Robolectric.buildActivity(MainActivity::class.java))
        // The status tab is the pager's second page.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        // 100 ms of looper time, so the page's fragment is created and its list filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Exactly one status tab must exist on the new screen.
        return activity.supportFragmentManager.fragments.filterIsInstance<SecondTabFragment>().single()
    }

    private fun SecondTabFragment.list() = view!!.findViewById<RecyclerView>(R.id.rv_status).laidOut()
    private fun SecondTabFragment.mine() = view!!.findViewById<RecyclerView>(R.id.rv_my_status).laidOut()

    private fun RecyclerView.laidOut() = apply {
        // A fixed width of 1080 and at most 1920 high, so rows are bound without a real window.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 1920)
    }

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * The ring's segment colours exist only in the private field colors, read by reflection: one
     * entry per segment.
     */
    private fun ring(row: View) = row.findViewById<CircularStatusView>(R.id.circular_status_view).let { view ->
        CircularStatusView::class.java.getDeclaredField("colors").apply { isAccessible = true }.get(view) as IntArray
    }.toList()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        const val ANN = "+15550110001"
        const val BOB = "+15550110002"
        const val ANN_KEYS = "+15550110003"
        const val BOB_KEYS = "+15550110004"
    }
}
