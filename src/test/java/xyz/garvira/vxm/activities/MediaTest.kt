/*
 * Exercises sending and opening media between two users in one process. The sender picks files or
 * records through ChatActivity's attach menu, then runs the queued send jobs. The receiver,
 * switched to by calling signInWithKey again, downloads, decrypts and views what arrived. Native
 * graphics mode lets real bitmaps be encoded and decoded. idleUntil advances the paused main
 * looper's clock step by step and fails the test on timeout. Further tests cover deleting from the
 * viewer, changing the profile photo, and pick paths in which one step fails.
 */
package xyz.garvira.vxm.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.MediaStorage
import app.chat.PreferenceUtils
import app.chat.RealmManager
import app.decrypt.MessengerUtils
import com.github.abdularis.buttonprogress.DownloadButtonProgress
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.wafflecopter.multicontactpicker.ContactResult
import hb.ContactGroup
import keybackup.KeyBackupTest.Companion.signIn
import keybackup.KeyBackupTest.Companion.signInWithKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.ContactsTest.Companion.laidOut
import xyz.garvira.vxm.activities.ContactsTest.Companion.texts
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.activities.main.messaging.ChatActivityTest.Companion.open
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.runJob
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.PhoneNumber
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.placespicker.Place
import xyz.garvira.vxm.services.AudioService
import java.io.File
import java.time.Duration

/** Media between two users of one process: each file encrypted with its own key, opened by the receiver. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = RealmManager.getInstance()

    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    /** Image loads still running would deliver into the next test's main looper. */
    @After
    fun stopImageLoads() = Glide.tearDown()

    @Test
    fun anImageAndAVideoArriveDownloadWithProgressDecryptAndShowFullScreenAndInTheGallery() {
        val (alPhone, boPhone) = "+15550910100" to "+15550910200"
        val bo = signInWithKey(boPhone)
        // Bo signs in first so that Bo's uid and key exist; Al signs in last and is the current
        // user for the sending half.
        val al = signInWithKey(alPhone)
        val image = File(app.filesDir, "photo.jpg").apply {
            // Pixel values vary with their index, so the image has varied content to compare after
            // decryption.
            val pixels = IntArray(300 * 300) { it * 2654435761L.toInt() }
            outputStream().use { Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        }
        // 90,000 bytes cycling through 0 to 12, compared byte for byte with what the viewer
        // finally plays.
        val video = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(90_000) { (it % 13).toByte() }) }
        val alChat = open(bo, "Bo")
        alChat.pick(image)
        alChat.pick(video)
        // Picks are processed asynchronously, so this waits until two messages of type 2 or 5 are
        // stored for the chat with Bo.
        idleUntil { db.getMessages(bo).count { it.type == 2 || it.type == 5 } == 2 }
        // Each file went encrypted, after a key message of its own.
        assertEquals(2, db.getMessages(bo).count { it.content?.startsWith("*streamkey*") == true })
        // The local file kept for each type 2 message must differ from the original image bytes.
        assertTrue(db.getMessages(bo).filter { it.type == 2 }.all { !File(it.localPath).readBytes().contentEquals(image.readBytes()) })
        // Runs each stored message's send job so its content reaches Firebase.
        sendAll(bo)

        // From here on, the db and the opened chat are Bo's.
        signInWithKey(boPhone)
        val boChat = open(al, "Al")
        idleUntil { db.getMessages(al).count { it.type == 4 || it.type == 6 } == 2 }
        // Exactly two messages exist on Bo's side, so the key messages were not stored as chat
        // rows there.
        assertEquals(2, db.getMessages(al).size)
        // Sorting by type gives a fixed order for the destructuring.
        val (picture, clip) = db.getMessages(al).sortedBy { it.type }

        val button = boChat.row(picture).findViewById<DownloadButtonProgress>(R.id.progress_button)
        button.performClick()
        // The click queues the download; runJob runs it to the end, after which progress reads 100
        // and the button is hidden.
        runJob(picture.messageId)
        assertEquals(100, button.currentProgress)
        assertEquals(View.GONE, boChat.row(picture).findViewById<View>(R.id.progress_button).visibility)

        // A download cancelled while it runs can be started again.
        val clipButton = boChat.row(clip).findViewById<View>(R.id.progress_button)
        clipButton.performClick()
        // With untilFinished = false, the download is left running at state 1. The next click
        // cancels it to state 4, and a third click followed by a full run ends at state 2.
        runJob(clip.messageId, untilFinished = false)
        assertEquals(1, clip.downloadState)
        clipButton.performClick()
        idle()
        assertEquals(4, clip.downloadState)
        // The row is looked up afresh after the cancel.
        boChat.row(clip).findViewById<View>(R.id.progress_button).performClick()
        runJob(clip.messageId)
        assertEquals(2, clip.downloadState)

        boChat.row(picture).findViewById<View>(R.id.container).performClick()
        // Robolectric records started activities without launching them, so the viewer is built
        // from the recorded intent.
        val photoViewer = Robolectric.buildActivity(FullscreenActivity::class.java, shadowOf(boChat).nextStartedActivity).setup().get()
        // Waits for a plain copy of the image under the media root and for the viewer's current
        // PhotoView to hold a drawable.
        idleUntil { decrypted(image) && (photoViewer.pagerAdapter.primaryView as PhotoView).drawable != null }
        boChat.row(clip).findViewById<View>(R.id.container).performClick()
        val clipViewer = Robolectric.buildActivity(FullscreenActivity::class.java, shadowOf(boChat).nextStartedActivity).setup().get()
        idleUntil { shadowOf(clipViewer.findViewById<VideoView>(R.id.video_view)).videoPath != null }
        // The VideoView shadow keeps the path it was given; that file must equal the original
        // video bytes.
        assertArrayEquals(video.readBytes(), File(shadowOf(clipViewer.findViewById<VideoView>(R.id.video_view)).videoPath).readBytes())

        // The gallery shows both; a deleted one leaves it.
        val gallery = Robolectric.buildActivity(MediaGalleryActivity::class.java, Intent().putExtra("uid", al)).setup().get()
        // The gallery's first content child is its RecyclerView, laid out so both items are bound.
        val grid = laidOut(gallery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView)
        assertEquals(2, grid.childCount)
        grid.getChildAt(0).findViewById<View>(R.id.frame_layout).performClick()
        assertEquals(FullscreenActivity::class.java.name, shadowOf(gallery).nextStartedActivity.component!!.className)
        // Ids in gallery order before deleting, used later to check that exactly the first one was
        // removed.
        val shown = db.getMediaMessages(al).map { it.messageId }
        grid.getChildAt(0).findViewById<View>(R.id.frame_layout).performLongClick()
        shadowOf(gallery).clickMenuItem(R.id.delete_item)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A frame that draws the open viewer right after the delete finds its pages in step with the list.
        while (db.getMediaMessages(al).size == 2) shadowOf(Looper.getMainLooper()).runOneTask()
        photoViewer.findViewById<View>(R.id.view_pager).run { forceLayout(); measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)) }
        // The grid now binds one item, and the remaining ids are the earlier list without its
        // first.
        assertEquals(1, laidOut(grid).childCount)
        assertEquals(shown.drop(1), db.getMediaMessages(al).map { it.messageId })
    }

    @Test
    fun aVoiceNoteAContactAndAPlaceArriveAndTheVoiceNotePlays() {
        val (alPhone, boPhone) = "+15550910101" to "+15550910201"
        val bo = signInWithKey(boPhone)
        val al = signInWithKey(alPhone)
        val alChat = open(bo, "Bo")
        val record = alChat.findViewById<View>(R.id.record_button)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The button is held for two seconds of looper time, which gives the duration 00:02
        // checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // While recording, Al's typingStat entry for Bo reads 2.
        assertEquals(2L, FirebaseRefs.mainRef.child("typingStat").child(al).child(bo).get().result.value)
        Thread.sleep(300)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(alChat).clickMenuItem(R.id.menu_item_attach_contact)
        // A ContactResult is built by writing a name and a number list into a Parcel, then reading
        // it back through its CREATOR from position 0.
        val picked = Parcel.obtain().run { writeString("Ann"); writeStringList(listOf("+15550910301")); setDataPosition(0); ContactResult.CREATOR.createFromParcel(this) }
        shadowOf(alChat).receiveResult(shadowOf(alChat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("extra_result_selection", arrayListOf(picked)))
        // Attaching a contact takes a second result: the list of ContactGroup returned by the
        // screen started after the picker.
        shadowOf(alChat).receiveResult(shadowOf(alChat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("contactList", arrayListOf(ContactGroup("Ann", listOf(PhoneNumber("+15550910301"))))))
        shadowOf(alChat).clickMenuItem(R.id.menu_item_attach_location)
        // The place picker's result is a Place carrying a name, an address and coordinates.
        shadowOf(alChat).receiveResult(shadowOf(alChat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("place", Place("Louvre", "Rue de Rivoli", null, LatLng(48.8606, 2.3376))))
        // Waits until the voice note's message of type 11 is stored.
        idleUntil { db.getMessages(bo).any { it.type == 11 } }
        assertEquals("00:02", db.getMessages(bo).first { it.type == 11 }.duration)
        sendAll(bo)

        signInWithKey(boPhone)
        val boChat = open(al, "Al")
        // Waits until all three incoming messages of types 12, 17 and 19 exist on Bo's side.
        idleUntil { db.getMessages(al).count { it.type == 12 || it.type == 17 || it.type == 19 } == 3 }
        assertTrue(texts(boChat.row(db.getMessages(al).first { it.type == 17 })).contains("Ann"))
        assertTrue(texts(boChat.row(db.getMessages(al).first { it.type == 19 })).contains("Louvre"))
        // A delta of 0.0 requires the latitude to survive the trip exactly.
        assertEquals(48.8606, db.getMessages(al).first { it.type == 19 }.location.latitude, 0.0)
        val note = db.getMessages(al).first { it.type == 12 }
        boChat.row(note).findViewById<View>(R.id.voice_play_btn).performClick()
        // The first click queues the note's download, which runJob completes; only then does the
        // second click play it.
        runJob(note.messageId)
        // Tells the MediaPlayer shadow that every source lasts 2000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        boChat.row(note).findViewById<View>(R.id.voice_play_btn).performClick()
        // Playing marks the note as listened in Bo's database.
        idleUntil { db.getMessage(note.messageId, al).isListened }
        // Started services are only recorded, so the AudioService start intent is found among them
        // and run by hand; first throws if none was started.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AudioService::class.java.name }
        Robolectric.buildService(AudioService::class.java, start).create().startCommand(0, 1)
        idle()
        val play = boChat.row(note).findViewById<ImageView>(R.id.voice_play_btn)
        // Once the service runs, the row's button shows the pause drawable.
        assertEquals(R.drawable.ic_pause, shadowOf(play.drawable).createdFromResId)
    }

    @Test
    fun onesOwnProfilePhotoIsChangedAndTheScreenKeepsItsQueueListeners() {
        val uid = signIn("+15550910102")
        val picture = File(app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val controller = Robolectric.buildActivity(ProfilePhotoActivity::class.java, Intent()).setup()
        val screen = controller.get()
        shadowOf(screen).clickMenuItem(R.id.edit_profile_item)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", Uri.fromFile(picture)))
        // Waits for the confirmation toast, then for the full-screen image to hold a bitmap.
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.image_changed) }
        idleUntil { screen.findViewById<ImageView>(R.id.profile_full_screen).drawable is BitmapDrawable }
        // The photo link stored under the user's Firebase node must match the one kept in
        // preferences.
        val link = FirebaseRefs.usersRef.child(uid).child("photo").get().result.value as String
        assertEquals(link, PreferenceUtils.getSavedPhoto())
        // After pause, stop and start, the screen must still hold subscriptions in its
        // disposables.
        controller.pause().stop().start()
        assertTrue(screen.disposables.size() > 0)
    }


    @Test
    fun deletingTheLastPictureInTheViewerClosesIt() {
        val me = signIn("+15550910103")
        val picture = File(app.filesDir, "p.jpg").apply { writeBytes(ByteArray(10)) }
        db.saveUser(User().apply { uid = "u-bo"; userName = "Bo" })
        // The only picture stored for the chat with u-bo, so deleting it leaves the viewer with
        // nothing to show.
        db.saveMessage(Message().apply { messageId = "m1"; chatId = "u-bo"; fromId = me; receiverId = "u-bo"; type = 2; localPath = picture.path; timestamp = "1000" })
        val viewer = Robolectric.buildActivity(FullscreenActivity::class.java, Intent().putExtra("uid", "u-bo").putExtra("messageId", "m1")).setup().get()
        shadowOf(viewer).clickMenuItem(R.id.delete_item)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After the confirmed delete and one idle, the viewer is finishing.
        assertTrue(viewer.isFinishing)
    }

    // A file that goes or opens while something on its way fails.

    @Test
    fun aPickedDocumentWhoseStreamReportsNoLengthGoesWhole() {
        val bo = signInWithKey("+15550910204")
        signInWithKey("+15550910104")
        val bytes = ByteArray(40_000) { (it % 7).toByte() }
        // The content Uri serves only as the key for the stream registered below.
        val doc = Uri.parse("content://com.example.docs/document/7")
        // available() always returns 0, although 40,000 bytes can be read; the stored file must
        // still end up longer than those bytes.
        shadowOf(app.contentResolver).registerInputStream(doc, object : java.io.FilterInputStream(bytes.inputStream()) { override fun available() = 0 })
        open(bo, "Bo").pickAll(doc)
        idleUntil { db.getMessages(bo).any { it.type == 2 } }
        assertTrue(File(db.getMessages(bo).first { it.type == 2 }.localPath).length() > bytes.size)
    }

    @Test
    fun aListGoesOnPastAFileWhoseEncryptedCopyCannotBeWritten() {
        val bo = signInWithKey("+15550910205")
        signInWithKey("+15550910105")
        val first = File(app.cacheDir, "a.jpg").apply { writeBytes(ByteArray(3000) { 1 }) }
        val second = File(app.cacheDir, "image.jpg").apply { writeBytes(ByteArray(3000) { 2 }) }
        // A file stands where the first one's encrypted copy would be written.
        File(MessengerUtils.getTempFolder(MessengerUtils.getMediaFolderName(first.path, null))).run { deleteRecursively(); createNewFile() }
        open(bo, "Bo").pickAll(Uri.fromFile(first), Uri.fromFile(second))
        idleUntil { db.getMessages(bo).any { it.type == 2 } }
        // Only the second file produces a message, so exactly one message of type 2 shows that the
        // first failure did not stop the list.
        assertEquals(1, db.getMessages(bo).count { it.type == 2 })
    }

    @Test
    fun aGroupPictureWhoseGroupIsNotStoredShowsAsItIs() {
        val me = signIn("+15550910106")
        val picture = File(app.filesDir, "g.jpg").apply { outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        db.saveUser(User().apply { uid = "g-1"; userName = "Friends"; isGroupBool = true })
        // The sender id names no stored user, and the group exists only as a user record flagged
        // as a group.
        db.saveMessage(Message().apply { messageId = "m1"; chatId = "g-1"; fromId = "pat-$me"; receiverId = "g-1"; type = 2; isGroup = true; localPath = picture.path; timestamp = "1000" })
        val viewer = Robolectric.buildActivity(FullscreenActivity::class.java, Intent().putExtra("uid", "g-1").putExtra("messageId", "m1")).setup().get()
        // idleUntil asserts at the end, so the test fails if the viewer never shows the picture.
        idleUntil { (viewer.pagerAdapter.primaryView as PhotoView).drawable != null }
    }

    /** Picks these at once in the attach menu's media picker. */
    private fun ChatActivity.pickAll(vararg uris: Uri) {
        shadowOf(this).clickMenuItem(R.id.menu_item_attach_media)
        // The first uri becomes the ClipData's initial item and the rest are appended after it;
        // uris must not be empty, because uris[0] would throw.
        val picked = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
    }

    /** Picks a file in the attach menu's media picker. */
    private fun ChatActivity.pick(file: File) {
        shadowOf(this).clickMenuItem(R.id.menu_item_attach_media)
        // A single pick comes back as the result intent's data Uri.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Runs the send job of each of my messages to a chat. */
    private fun sendAll(chatId: String) = db.getMessages(chatId).map { it.messageId }.forEach { runJob(it) }

    private fun ChatActivity.row(message: Message): View {
        val list = laidOut(findViewById(R.id.recycler_chat))
        val adapter = ChatActivity.getChatAdapter(this)
        // Finds the message's adapter position by id; first throws if the message is not in the
        // adapter.
        val position = (0 until adapter.itemCount).first { adapter.getMessage(it)?.messageId == message.messageId }
        // The !! fails if that position has no bound view holder in the laid-out list.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** A plain copy of the file was made from what arrived. */
    private fun decrypted(original: File) = File(MediaStorage.getRootDir()).walk()
        .any { it.name.startsWith("VOX_TEMP_ENC_VIEW") && it.readBytes().contentEquals(original.readBytes()) }

    /** Runs the main looper, its clock moving, until done. */
    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        // Each step moves looper time by 100 ms, so delayed posts fire; after 20 real seconds it
        // stops.
        while (!done() && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)).also { Thread.sleep(5) }
        // Fails the test here rather than returning quietly when done still does not hold.
        assertTrue(done())
    }

    /**
     * Runs only the tasks due now, without moving the looper clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
