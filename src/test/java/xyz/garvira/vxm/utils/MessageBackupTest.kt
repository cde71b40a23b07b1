/*
 * Robolectric tests of chat backup and restore through the chat settings screen. backUp taps the
 * "backup" preference and waits until its summary stops saying "Backing up". restore taps
 * "restore" and returns the message of the dialog that follows. The first test backs up a received
 * text, an unsent text and an image, wipes the device with freshInstall, goes through the start
 * screens, and checks that messages, the last message, media and the pending send all come back.
 * The other tests check that another user's backup, or a damaged or path-escaping archive, changes
 * nothing. ChatBackup.file() is the single backup location both operations use, and freshInstall
 * keeps it.
 */
package xyz.garvira.vxm.utils

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.JobSchedulerHolder
import app.chat.MediaStorage
import app.chat.MessageFactory
import app.chat.PreferenceUtils
import app.chat.RealmManager
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import keybackup.EThreeProvider
import keybackup.KeyBackupTest.Companion.signIn
import keybackup.KeyBackupTest.Companion.signInWithKey
import org.junit.Assert.assertArrayEquals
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
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.SaveE2EActivity
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.activities.setup.SetupUserActivity
import xyz.garvira.vxm.activities.settings.ChatPreferenceFragment
import xyz.garvira.vxm.activities.settings.SettingsActivity
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.runJob
import xyz.garvira.vxm.model.realms.Contact
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MessageBackupTest {
    private val db = RealmManager.getInstance()

    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    @Test
    fun chatsBackedUpOnOneDeviceShowAgainAndDecryptOnAFreshInstallOfTheSameUser() {
        // The peer signs in with a key first, and its EThree is kept to decrypt the pending
        // message after restore.
        val pat = signInWithKey("+15550917001")
        val patKeys = EThreeProvider.getEThree()
        // The user signed in last owns the backup.
        val me = setUp("+15550917002", withKey = true)
        val patRow = user(pat)
        received("m-in", pat, me, "hi from Pat")
        // Built but never sent, so its job is still queued when the backup is made; after restore,
        // runJob must deliver it.
        val pending = MessageFactory.Builder(patRow, 1).setText("see you").build()
        // 5000 random bytes barely compress, so a backup larger than 5000 bytes shows the image
        // was included.
        val photo = File(MyApp.context().cacheDir, "p.jpg").apply { writeBytes(kotlin.random.Random.nextBytes(5000)) }
        val image = MessageFactory.Builder(patRow, 2).setPath(photo.path).build()
        // Message order and the last message id are captured before the backup, to compare after
        // restore.
        val backedUp = db.getMessages(pat).map { it.messageId }
        val last = db.findChat(pat).lastMessage.messageId
        settings().backUp()
        assertTrue(ChatBackup.file().length() > 5000)
        // No file the backup read or wrote stays open.
        assertEquals(emptyList<String>(), openFiles().filter { it.startsWith(File(MediaStorage.getRootDir()).canonicalPath) })

        freshInstall()
        // The peer signs in again on the new install, then the owner, so the start screens below
        // run as the owner.
        signIn("+15550917001").also { EThreeProvider.getEThree() }
        signIn("+15550917002")
        // The encryption screen runs first, then user setup; nothing here calls restore directly,
        // so the data must come back through these screens.
        Robolectric.buildActivity(SaveE2EActivity::class.java).setup()
        waitFor { PreferenceUtils.isEncryptionSetUp() }
        Robolectric.buildActivity(SetupUserActivity::class.java, Intent().putExtra("username", "me")).setup()
        waitFor { PreferenceUtils.isUserRegistered() }

        // Each message comes back once; the chat's last message is the restored one.
        assertEquals(backedUp, db.getMessages(pat).map { it.messageId })
        assertEquals(last, db.findChat(pat).lastMessage.messageId)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", pat)).setup().get()
        // Texts are read from the rendered chat rows, so the restored messages must also display.
        assertTrue(shownTexts(chat.findViewById(R.id.recycler_chat)).containsAll(listOf("hi from Pat", "see you")))
        // The restored image record must point to a file with the original bytes.
        assertArrayEquals(photo.readBytes(), File(db.getMessage(image.messageId).localPath).readBytes())
        runJob(pending.messageId)
        val sent = FirebaseRefs.userMessages.child(pat).child(pending.messageId).get().result
        assertEquals("see you", patKeys.authDecrypt(sent.child("content").value as String, patKeys.findUser(me).get()))
    }

    @Test
    fun anotherUsersBackupIsRefusedAndChangesNothing() {
        setUp("+15550917003")
        received("m-theirs", "kim", "x", "theirs")
        settings().backUp()
        freshInstall()
        setUp("+15550917004")
        received("m-mine", "kim", "y", "mine")

        // The mismatch message is shown, the other user's message stays absent, and the current
        // message is kept.
        assertEquals(MyApp.context().getString(R.string.backup_user_mismatch), settings().restore())
        assertNull(db.getMessage("m-theirs"))
        assertEquals("mine", db.getMessage("m-mine").content)
    }

    @Test
    fun aDamagedOrEscapingBackupFailsWithoutHarmingTheCurrentData() {
        setUp("+15550917005")
        received("m-kept", "kim", "z", "kept")
        settings().backUp()
        // The valid backup bytes are kept to make a truncated copy.
        val good = ChatBackup.file().readBytes()
        val outside = File(MyApp.context().cacheDir, "escaped.txt")
        // A valid zip whose entry name climbs one folder up with "../"; the test watches the cache
        // folder for that file.
        val escaping = zipOf("../escaped.txt" to "x".toByteArray())
        // A valid zip whose database entry holds plain text instead of a database.
        val damagedDatabase = zipOf("Databases/messages.fbup" to "not a database".toByteArray())

        // Half a good backup, the escaping archive and the damaged database must each fail the
        // same way, and must leave the existing message and the cache folder untouched.
        for (bad in listOf(good.copyOf(good.size / 2), escaping, damagedDatabase)) {
            ChatBackup.file().writeBytes(bad)
            assertEquals(MyApp.context().getString(R.string.backup_unreadable), settings().restore())
            assertEquals("kept", db.getMessage("m-kept").content)
            assertFalse(outside.exists())
        }
    }

    /** Signs in on this device, as the start screens leave it: the account's own row in the database. */
    private fun setUp(phone: String, withKey: Boolean = false): String {
        val uid = if (withKey) signInWithKey(phone) else signIn(phone)
        // The account's own Contact row, which the restore and chat code look up for this user.
        db.saveObjectToRealm(Contact(uid, phone))
        return uid
    }


    private fun user(uid: String) = User().apply { this.uid = uid; userName = "Pat" }.also { db.saveUser(it) }

    private fun received(id: String, from: String, to: String, text: String) = db.saveMessage(Message().apply {
        messageId = id; chatId = from; fromId = from; receiverId = to; type = 3; content = text
        // The timestamp is stored as the string form of epoch milliseconds.
        timestamp = System.currentTimeMillis().toString()
    })

    /** A new install: no database, settings, jobs or media; only the backup file the user brought along. */
    private fun freshInstall() {
        // commit() clears the preferences synchronously, so nothing from before is still set at
        // the next sign-in.
        PreferenceManager.getDefaultSharedPreferences(MyApp.context()).edit().clear().commit()
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        JobSchedulerHolder.getScheduler().cancelAll()
        // Everything under the media root is deleted except the "Backup" folder; !! fails if the
        // root folder does not exist.
        File(MediaStorage.getRootDir()).listFiles()!!.filter { it.name != "Backup" }.forEach { it.deleteRecursively() }
    }

    private fun zipOf(vararg entries: Pair<String, ByteArray>) = File.createTempFile("bad", ".zip").apply {
        // Each entry's bytes are written straight after putNextEntry; use() closes the stream,
        // which writes the archive's end record.
        ZipOutputStream(outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(it.second) } }
    }.readBytes()

    /** The chat settings, opened from the settings screen's Chats entry. */
    private fun settings(): ChatPreferenceFragment {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Tapping the Chats entry navigates inside the nav host, and idling lets that navigation
        // complete before the fragment is looked up.
        settings.findViewById<View>(R.id.tv_chat).performClick()
        idle()
        val host = settings.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment as ChatPreferenceFragment
    }

    private fun ChatPreferenceFragment.backUp() {
        val item = findPreference<Preference>("backup")!!
        item.performClick()
        // waitFor gives up silently after 10 s, so a backup that hangs shows up as a later failed
        // assertion.
        waitFor { !item.summary.startsWith("Backing up") }
    }

    /** Restores from the backup file; the message then shown. */
    private fun ChatPreferenceFragment.restore(): String {
        // The previous dialog is compared by identity, so a dialog left over from earlier is never
        // mistaken for the restore's result.
        val before = ShadowDialog.getLatestDialog()
        findPreference<Preference>("restore")!!.performClick()
        waitFor { ShadowDialog.getLatestDialog() !== before }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        // Unlike a throwing wait, this returns quietly on timeout, and the caller's next assertion
        // reports the failure.
        while (!done() && System.currentTimeMillis() < until) idle().also { Thread.sleep(5) }
    }

    private fun shownTexts(list: RecyclerView): List<String> {
        idle()
        // The list is measured 20000 px tall, so it binds every row at once rather than only those
        // that fit a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return texts(list)
    }

    /**
     * Collects TextView texts depth-first in child order; TextView is matched before ViewGroup,
     * and any other view adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Descriptors whose path cannot be resolved are dropped instead of failing the check.
     */
    private fun openFiles() = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }
}
