package secondtab

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.chat.FirebaseRefs
import app.chat.RealmManager
import com.devlomi.circularstatusview.CircularStatusView
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.TextStatusActivity
import xyz.garvira.vxm.activities.main.MainActivity
import xyz.garvira.vxm.model.realms.Status
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.model.realms.UserStatuses
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusTabTest {
    private val db = RealmManager.getInstance()
    private lateinit var ann: String
    private lateinit var bob: String
    private var shown: ActivityController<MainActivity>? = null

    @Before
    fun twoUsers() {
        FirebaseDatabase.resetForTests()
        ann = signIn(ANN)
        bob = signIn(BOB)
        for ((uid, name) in listOf(ann to "Ann", bob to "Bob")) {
            db.saveUser(User().apply { this.uid = uid; userName = name })
            FirebaseRefs.usersRef.child(uid).setValue(mapOf("userName" to name))
        }
    }

    @Test
    fun statusesPostedByOneShowUnseenInTheOthersTabUntilDeletedOrExpired() {
        signIn(ANN)
        postText("Hello")
        val ownTab = tab(MainActivity::class.java)
        postImage(ownTab.activity as MainActivity)
        assertEquals(2, ownTab.mine().adapter!!.itemCount)
        assertEquals("Hello", FirebaseRefs.textStatusRef.child(ann).get().result.children.single().child("text").value)
        val content = FirebaseRefs.statusRef.child(ann).get().result.children.single().child("content").value as String
        assertTrue(File(Uri.parse(content).path!!).isFile)

        onBobsPhone()
        val rows = tab(MainActivity::class.java).list()
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rows.row(0)
        assertEquals("Ann", row.findViewById<TextView>(R.id.tv_username).text)
        assertEquals(List(2) { rows.context.getColor(R.color.status_not_seen_color) }, ring(row))
        // The newest status (the image) is previewed.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.profile_image).visibility)

        signIn(ANN)
        val mine = tab(MainActivity::class.java)
        val textRow = mine.mine().row(0)
        textRow.performLongClick()
        mine.view!!.findViewById<View>(R.id.btn_delete_status).performClick()
        idle()
        assertFalse(FirebaseRefs.textStatusRef.child(ann).get().result.exists())
        onBobsPhone()
        assertEquals(1, ring(tab(MainActivity::class.java).list().row(0)).size)

        FirebaseRefs.statusRef.child(ann).get().result.children.single().ref.child("timestamp")
            .setValue(System.currentTimeMillis() - 25 * 3600_000L)
        onBobsPhone()
        assertEquals(0, tab(MainActivity::class.java).list().adapter!!.itemCount)
    }

    private fun postText(text: String) {
        val composer = Robolectric.buildActivity(TextStatusActivity::class.java).setup().get()
        composer.findViewById<EditText>(R.id.et_status).setText(text)
        composer.findViewById<View>(R.id.btn_background).performClick()
        composer.findViewById<View>(R.id.tv_font).performClick()
        composer.findViewById<View>(R.id.fab_send).performClick()
        idle()
        val status = db.getUserStatuses(ann).filteredStatuses.single()
        assertEquals(text, status.textStatus.text)
        assertTrue(composer.isFinishing)
    }

    private fun postImage(main: MainActivity) {
        val file = File(main.filesDir, "photo.png")
        file.outputStream().use {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        main.findViewById<View>(R.id.btn_image_status).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Bob's phone: his own database, filled by the status sync of his main screen. */
    private fun onBobsPhone() {
        Realm.getDefaultInstance().executeTransaction { it.delete(Status::class.java); it.delete(UserStatuses::class.java) }
        signIn(BOB)
    }

    /** The status tab of a new main screen, the one before closed (each phone shows one). */
    private fun tab(main: Class<MainActivity>): SecondTabFragment {
        shown?.pause()?.stop()?.destroy()
        val activity = Robolectric.buildActivity(main).setup().also { shown = it }.get()
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<SecondTabFragment>().single()
    }

    private fun SecondTabFragment.list() = view!!.findViewById<RecyclerView>(R.id.rv_status).laidOut()
    private fun SecondTabFragment.mine() = view!!.findViewById<RecyclerView>(R.id.rv_my_status).laidOut()

    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 1920)
    }

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun ring(row: View) = row.findViewById<CircularStatusView>(R.id.circular_status_view).let { view ->
        CircularStatusView::class.java.getDeclaredField("colors").apply { isAccessible = true }.get(view) as IntArray
    }.toList()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        const val ANN = "+15550110001"
        const val BOB = "+15550110002"
    }
}
