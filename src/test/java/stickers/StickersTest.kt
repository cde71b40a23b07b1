/*
 * Checks under Robolectric that picking a sticker from the launcher's dialog closes the dialog and
 * stores one message for the chosen user. It also checks that a wrapped value comes back equal
 * after being serialized to text and read back. The first test signs in, saves the other user and
 * writes a sticker file into the stickers directory. It then opens the dialog, finds its grid by
 * walking the view tree, and clicks the first item.
 */
package stickers

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import app.chat.MediaStorage
import app.chat.RealmManager
import app.chat.StickerLauncher
import app.sticker.SerializableWrapper
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xyz.garvira.vxm.model.realms.User
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StickersTest {

    /**
     * Depth-first search: returns the view itself when it is a GridView, otherwise the first
     * GridView found among its children in child order, or null when the tree holds none.
     */
    private fun View.grid(): GridView? = this as? GridView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).grid() } }

    @Test
    fun aPickedStickerIsSentToTheChat() {
        signIn("+15550004444")
        RealmManager.getInstance().saveUser(User().apply { uid = "stickerFriend"; userName = "Sam" })
        val sticker = File(MediaStorage.getStickersDir(), "smile.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        StickerLauncher.showStickers(activity, "stickerFriend")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val grid = dialog.window!!.decorView.grid()!!
        // The clicked view is built by the adapter itself for position 0 (id 0), so the click
        // reaches the grid's item listener as a real tap would.
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        // Idling the main looper runs the work posted by the click before the assertions read the
        // dialog and the database.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(dialog.isShowing)
        // single() fails if the click stored no message or more than one.
        val sent = RealmManager.getInstance().getMessages("stickerFriend").single()
        assertEquals(33, sent.type)
        assertEquals(sticker.path, sent.localPath)
    }

    @Test
    fun aWrappedValueSurvivesSerialization() {
        val text = SerializableWrapper.serialize(SerializableWrapper("sticker-7"))
        assertEquals(SerializableWrapper("sticker-7"), SerializableWrapper.deserialize(text))
    }
}
