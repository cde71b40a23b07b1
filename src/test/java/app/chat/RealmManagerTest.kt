/*
 * Exercises the shared chat database under Robolectric, with the app's factories writing to it and
 * the tests reading back. Before each test the setup signs in by phone and stores the contact bob.
 * The tests build messages, job records, statuses and group events and check what the database
 * returns for them. The builders store what they build, so messages are read back by id without a
 * separate save. Every test relies on the signed-in uid held by AppSession, which is why sign-in
 * has to come before any message is built.
 */
package app.chat

import android.os.Looper
import app.observers.AppSession
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.JobRecord
import xyz.garvira.vxm.model.realms.Place2
import xyz.garvira.vxm.model.realms.RealmGroup
import xyz.garvira.vxm.model.realms.Status
import xyz.garvira.vxm.model.realms.User
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {
    /**
     * One process-wide instance: what the factories store in a test, and the contact saved in
     * setup, are read back through it.
     */
    private val db = RealmManager.getInstance()
    private lateinit var bob: User

    @Before
    fun signInAndAddContact() {
        // Set only inside onCodeSent. The credential below is built from it, so the main looper
        // has to run first.
        var verificationId: String? = null
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance()).setPhoneNumber("+15550001111")
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(e: FirebaseException) {}
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
            }).build())
        // Runs the queued main-looper work, so the code-sent callback has fired and verificationId
        // holds the id before it is used.
        shadowOf(Looper.getMainLooper()).idle()
        // Signs in with the code last sent for that verification. The tests then compare each
        // message's fromId with AppSession.uid.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, PhoneAuthProvider.getLastSentCode()))
        bob = User().apply { uid = "bob"; userName = "Bob"; phone = "+15550002222" }
        // Bob has to be stored before any test runs, because findUserByUid and the chat lookups
        // fall back to him by uid "bob".
        db.saveUser(bob)
    }

    @Test
    fun messageBuiltForAChatIsStoredAndFoundAsTheSendJobFindsIt() {
        // Building the message is enough to store it: the asserts below find it by id, as the
        // chat's last message, and on the pending list.
        val sent = MessageFactory.Builder(bob, 1).setText("hello").build()
        val found = db.getMessage(sent.messageId, "bob")
        assertEquals("hello", found.content)
        assertEquals(AppSession.uid, found.fromId)
        assertEquals("bob", found.receiverId)
        assertEquals(found, db.findChat("bob").lastMessage)
        assertTrue(db.pendingMessages.contains(found))
        // Status 1 is what takes the message off pendingMessages. Before that call the same
        // message was on the list.
        db.updateMessageStatus(sent.messageId, 1)
        assertFalse(db.pendingMessages.contains(found))
    }

    @Test
    fun forwardedReceivedImageIsSentWithoutUploadingAgain() {
        // The content is set on the built object, and it is this object that forwardMessage
        // receives.
        val received = MessageFactory.Builder(bob, 4).build().apply { content = "image/a.jpg" }
        // The forward has to carry the same content path into the stored message rather than a new
        // one, as the assert on content shows.
        val forwarded = MessageFactory.forwardMessage(received, bob, AppSession.uid)
        // A message built with type 4 comes out as type 2 once forwarded.
        assertEquals(2, forwarded.type)
        assertTrue(forwarded.isForwarded)
        assertEquals("image/a.jpg", db.getMessage(forwarded.messageId, "bob").content)
    }

    @Test
    fun deletingTheLastMessageShowsThePreviousOneAndRemovesItsFile() {
        val first = MessageFactory.Builder(bob, 1).setText("one").build()
        // A real file on disk, so the test can check that the delete removes it.
        val file = File.createTempFile("photo", ".jpg")
        // With setCopyLocal(false) the message refers to this temp file itself, which is the file
        // expected to vanish below.
        val second = MessageFactory.Builder(bob, 2).setPath(file.path).setCopyLocal(false).build()
        // With the last argument true, the file goes too, and the chat's last message falls back
        // to the first one.
        db.deleteMessage("bob", second.messageId, true)
        assertNull(db.getMessage(second.messageId))
        assertFalse(file.exists())
        assertEquals(first, db.findChat("bob").lastMessage)
    }

    @Test
    fun copySentForEncryptionLeavesTheStoredMessageAsItWas() {
        val sent = MessageFactory.Builder(bob, 18).build()
        db.saveObjectToRealm(sent.apply { location = Place2(1.0, 2.0, "Main St", "Cafe") })
        // The copy is changed and the stored message is then re-read: its place name must still be
        // Cafe.
        db.copyMessage(sent).location.name = "encrypted"
        assertEquals("Cafe", db.getMessage(sent.messageId).location.name)
    }

    @Test
    fun jobIdsStayPerRecordAndKind() {
        // Saving a record gives it a jobId. The same message id and kind map to the same id;
        // another kind gets another id.
        val text = JobRecord("m1", false).also { db.saveJobRecord(it) }
        val again = JobRecord("m1", false).also { db.saveJobRecord(it) }
        val voice = JobRecord("m1", true).also { db.saveJobRecord(it) }
        assertEquals(text.jobId, again.jobId)
        assertTrue(voice.jobId != text.jobId)
        // Removing the text record makes findJobId return -1 for that pair, while the voice
        // record's id stays.
        db.removeJobRecord("m1", false)
        assertEquals(-1, db.findJobId("m1", false))
        assertEquals(voice.jobId, db.findJobId("m1", true))
    }

    @Test
    fun usersAreEqualByUidAndMissingOnesComeFromTheDatabase() {
        val list = listOf(User().apply { uid = "ann" }, User().apply { uid = "bob" })
        // indexOfUid compares uids only: the bare User with uid "bob" is found at index 1.
        assertEquals(1, UserLists.indexOfUid("bob", list))
        // With an empty list, the user comes from the database, here bob as saved in setup.
        assertEquals("Bob", UserLists.findUserByUid("bob", emptyList()).userName)
    }

    @Test
    fun statusSyncKeepsListedAndOwnStatusesAndNewOnesAreUnseen() {
        val now = System.currentTimeMillis()
        db.saveStatus("bob", Status("s1", "bob", now, "t", "c", null, 1))
        db.saveStatus("bob", Status("s2", "bob", now, "t", "c", null, 1))
        db.saveStatus(Status("mine", AppSession.uid, now, "t", "c", null, 1))
        // Marked seen before the sync, so the isAreAllSeen check afterwards shows that the flag
        // survives the sync.
        db.setAllStatusesSeen("bob")
        // Syncs against the list ["s2"]: bob's s1, not listed, is deleted, while the own status
        // "mine" stays although it is unlisted.
        db.saveStatuses(listOf("s2"))
        assertNull(db.getStatusById("s1"))
        assertTrue(db.getStatusById("mine") != null)
        assertEquals(listOf("s2"), db.getUserStatuses("bob").filteredStatuses.map { it.statusId })
        assertTrue(db.getUserStatuses("bob").isAreAllSeen)
        // A status added after the sync turns bob's set back to unseen.
        db.saveStatus("bob", Status("s3", "bob", now, "t", "c", null, 1))
        assertFalse(db.getUserStatuses("bob").isAreAllSeen)
    }

    @Test
    fun groupEventShowsInTheGroupChatForEachReader() {
        // A group is a User with isGroupBool set and a RealmGroup whose id equals the user's uid.
        val group = User().apply { uid = "g1"; isGroupBool = true; this.group = RealmGroup().apply { groupId = "g1" } }
        db.saveUser(group)
        // Creating the event stores it as the group chat's last message, just as a message would
        // be.
        val event = GroupEvent(AppSession.uid, 4, null).createGroupEvent(group, null)
        assertEquals(event, db.findChat("g1").lastMessage)
        // extractString renders the stored content per reader: "You" for the reader's own uid, the
        // user's stored name otherwise.
        assertEquals("You left", GroupEvent.extractString(event.content, AppSession.uid))
        assertEquals("Bob left", GroupEvent.extractString(GroupEvent("bob", 4, null).createGroupEvent(group, null).content, AppSession.uid))
    }
}
