/*
 * Tests the contact screens and ContactHelper under Robolectric, starting each test from a reset
 * in-memory Firebase database and a stored country_code of US. Device contacts come from
 * DeviceContacts, a content provider registered under the contacts authority that answers from its
 * static people list. The companion helpers are shared with ForwardActivityTest. waitFor pumps the
 * main looper until a condition holds or ten seconds pass. laidOut gives a RecyclerView a fixed
 * size so its rows exist as children, and texts collects the non-empty visible texts in tree
 * order.
 */
package xyz.garvira.vxm.activities

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.RealmManager
import com.bumptech.glide.Glide
import com.google.firebase.database.FirebaseDatabase
import keybackup.KeyBackupTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.utils.ContactHelper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        FirebaseDatabase.resetForTests()
        // commit() writes synchronously, so the value is stored before the activity under test
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("country_code", "US").commit()
    }

    @Test
    fun theContactListListsTheDeviceContactsWhoUseTheAppAndOpensTheirChat() {
        val me = signIn("+15550901000")
        FirebaseRefs.uidByPhone.child("+15550901001").setValue("u-ann")
        FirebaseRefs.usersRef.child("u-ann").setValue(mapOf("phone" to "+15550901001", "status" to "Hi there"))
        // Only Ann's number has a uid in uidByPhone, and Me carries the signed-in number, so one
        // row is expected. Ann lists the same digits in two spellings, and the stored number is
        // expected in the +1 form.
        DeviceContacts.people = listOf("Ann Lee" to listOf("(555) 090-1001", "555 090 1001"), "Bob" to listOf("+1 555 090 1002"),
            "Me" to listOf("+15550901000"))
        // Registering at ContactsContract.AUTHORITY routes the app's contacts queries to
        // DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        val screen = Robolectric.buildActivity(NewChatActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_users)
        // Both the row and the contacts entry under the signed-in uid appear through asynchronous
        // work, so the test waits for both before asserting.
        waitFor { list.adapter!!.itemCount == 1 && FirebaseRefs.contacts.child(me).get().result.exists() }

        // Without measure and layout the RecyclerView has no child rows to read.
        assertEquals(listOf("Ann Lee", "Hi there"), texts(laidOut(list).getChildAt(0)))
        assertEquals("+15550901001", FirebaseRefs.contacts.child(me).child("u-ann").child("number").get().result.value)
        list.getChildAt(0).performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRowBoundToAContactWithoutAPhotoShowsThePlaceholder() {
        signIn("+15550901004")
        // A real 8×8 PNG so the image loader can decode a bitmap for Ann's row.
        val photo = File(app.filesDir, "ann.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        RealmManager.getInstance().saveUser(User().apply { uid = "u-ann"; userName = "Ann"; thumbImg = photo.path; isStoredInContacts = true })
        RealmManager.getInstance().saveUser(User().apply { uid = "u-bob"; userName = "Bob"; isStoredInContacts = true })
        // The test relies on Ann being bound at adapter position 0 and Bob at position 1.
        val list = laidOut(Robolectric.buildActivity(NewChatActivity::class.java).setup().get().findViewById(R.id.rv_users))
        val ann = list.findViewHolderForAdapterPosition(0)!!
        val image = ann.itemView.findViewById<ImageView>(R.id.user_photo)
        // The row shows a BitmapDrawable only once the asynchronous load of Ann's file finishes.
        waitFor { image.drawable is BitmapDrawable }
        // Bound again to Bob, as a recycled row is.
        list.adapter!!.bindViewHolder(ann, 1)
        assertEquals(R.drawable.placeholder_image, shadowOf(image.drawable).createdFromResId)
        // Glide.tearDown drops Glide's singleton so later tests build a fresh one.
        Glide.tearDown()
    }

    @Test
    fun withoutAContactsCursorTheSyncEndsWithItsError() {
        signIn("+15550901003")
        // No DeviceContacts provider is registered here; the Single is expected to emit the
        // exception as its success value, which blockingGet returns.
        val error = ContactHelper.syncContacts(true).blockingGet()
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun aVcardFileIsReadAsUtf8AndOneThatCannotBeOpenedHasNoContacts() {
        val card = Uri.parse("content://contacts.example/zoe.vcf")
        // The vCard carries non-ASCII letters, so decoding with another charset would change the
        // name that is read back.
        shadowOf(app.contentResolver).registerInputStreamSupplier(card) {
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Zoë Łukasz\r\nTEL:+15550901009\r\nEND:VCARD\r\n".byteInputStream()
        }
        // gone.vcf is never written, so opening it fails and an empty list is expected.
        assertEquals(0, ContactHelper.parseVcardFile(app, Uri.fromFile(File(app.filesDir, "gone.vcf"))).size)
        assertEquals("Zoë Łukasz", ContactHelper.parseVcardFile(app, card).single().formattedName.value)
    }

    class DeviceContacts : ContentProvider() {
        /**
         * The URI prefix tells the two queries apart. Phone queries return the numbers of the
         * person whose list index is the first selection argument. Any other query lists every
         * person, using the index as _ID.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                // args[0] is an _ID from the other query, so it is a list index: "1" yields Bob's
                // single number.
                MatrixCursor(arrayOf(Phone.NUMBER)).apply { people[args!![0].toInt()].second.forEach { addRow(arrayOf(it)) } }
            } else {
                MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME))
                    .apply { people.forEachIndexed { id, (name) -> addRow(arrayOf(id.toString(), name)) } }
            }

        /**
         * Returning true reports the provider as loaded.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Static, so each test fills it before setupContentProvider creates the provider
             * instance.
             */
            var people = listOf<Pair<String, List<String>>>()
        }
    }

    companion object {
        fun waitFor(condition: () -> Boolean) {
            // Ten-second deadline; on timeout it returns quietly, and the next assertion reports
            // the failure.
            val until = System.currentTimeMillis() + 10_000
            // Each round idles the main looper and then sleeps 5 ms, so background threads can
            // post their results.
            while (!condition() && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) }
        }

        fun laidOut(list: RecyclerView): RecyclerView {
            shadowOf(Looper.getMainLooper()).idle()
            // An exact 1080×4000 size; only rows that fit within 4000 px are laid out as children.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return list
        }

        fun texts(v: View): List<String> = when {
            // Checks visibility rather than isShown, so it also works on views whose window is not
            // visible. A TextView adds its text unless it is empty; whitespace-only text is kept.
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
