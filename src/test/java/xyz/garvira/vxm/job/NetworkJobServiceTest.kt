/*
 * Robolectric tests of NetworkJobService as JobDispatcher drives it. Each test queues work for a
 * record id, and runJob then starts the pending job the way the system would and pumps the main
 * looper until jobFinished is called. The tests cover text sent encrypted for the peer, media
 * uploaded with progress events and downloaded back, a cancelled download that is started again,
 * jobs that finish on every path, one job stopped while its neighbour runs on, and a group being
 * fetched. register signs a user in and registers an E2E key, so a peer's EThree can check and
 * decrypt what was sent. Another test class reuses runJob and params from the companion object.
 */
package xyz.garvira.vxm.job

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.os.Looper
import android.os.PersistableBundle
import app.chat.FirebaseRefs
import app.chat.JobSchedulerHolder
import app.chat.MessageFactory
import app.chat.RealmManager
import com.google.firebase.database.FirebaseDatabase
import com.virgilsecurity.android.ethree.interaction.EThree
import db.awaitCompletion
import events.ProgressEvent
import keybackup.EThreeProvider
import keybackup.KeyBackupTest.Companion.runOffMain
import keybackup.KeyBackupTest.Companion.signIn
import nb.JobDispatcher
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.utils.MessageMediaManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NetworkJobServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = RealmManager.getInstance()

    @Before
    fun reset() = FirebaseDatabase.resetForTests()

    @Test
    fun aQueuedTextIsSentByItsJobEncryptedToThePeersQueueAndItsRecordGoes() {
        // The peer signs in first and keeps its EThree; the second sign-in leaves the current user
        // as the sender.
        val (peer, peerKeys) = register("+15550402001")
        val me = register("+15550402002").first
        // The second Builder argument is the message type: 1 for this text message and 2 for the
        // file message built further down.
        val message = MessageFactory.Builder(contact(peer), 1).setText("hello Pat").build()

        JobDispatcher.sendNetworkRequest(context, message.messageId, message.chatId)
        val job = runJob(message.messageId)

        val sent = FirebaseRefs.userMessages.child(peer).child(message.messageId).get().result
        assertEquals(me, sent.child("fromId").value)
        // Stored content must differ from the plaintext, and must decrypt with the peer's keys
        // checked against the sender's public key.
        assertNotEquals("hello Pat", sent.child("content").value)
        assertEquals("hello Pat", peerKeys.authDecrypt(sent.child("content").value as String, peerKeys.findUser(me).get()))
        // Status 1 marks the local copy as sent.
        assertEquals(1, db.getMessage(message.messageId).status)
        assertFinished(job, message.messageId)
    }

    @Test
    fun aMediaFileUploadsWithProgressAndTheReceiverDownloadsItBack() {
        val (peer, peerKeys) = register("+15550402003")
        val me = register("+15550402004").first
        // 200_000 bytes of a repeating 0–255 pattern, since toByte wraps 256 to 0, so a shifted or
        // truncated copy fails the byte comparison.
        val bytes = ByteArray(200_000) { it.toByte() }
        val photo = File(context.filesDir, "photo.jpg").apply { writeBytes(bytes) }
        val message = MessageFactory.Builder(contact(peer), 2).setPath(photo.path).build()
        // Subscribed before dispatch and unsubscribed after the job ends, so every progress event
        // of the upload is captured.
        val progress = ProgressLog().also { EventBus.getDefault().register(it) }

        JobDispatcher.sendNetworkRequest(context, message.messageId, message.chatId)
        assertFinished(runJob(message.messageId), message.messageId)
        EventBus.getDefault().unregister(progress)

        // Progress must end at 100 and arrive in more than one step.
        assertEquals(100, progress.seen.last())
        assertTrue(progress.seen.size > 1)
        val sent = FirebaseRefs.userMessages.child(peer).child(message.messageId).get().result
        // For media, the decrypted content is the storage path, which must equal the sender's
        // local message content after upload.
        val path = peerKeys.authDecrypt(sent.child("content").value as String, peerKeys.findUser(me).get())
        assertEquals(db.getMessage(message.messageId).content, path)

        val received = receivedImage("m-in", path)
        MessageMediaManager().downloadMessage(received, null)
        idle()
        // downloadState 2 is the finished state; the file at localPath must hold exactly the
        // uploaded bytes.
        assertEquals(2, received.downloadState)
        assertArrayEquals(bytes, File(received.localPath).readBytes())
    }

    @Test
    fun aCancelledDownloadCanBeStartedAgain() {
        // The idle lets the upload finish before any download starts.
        FirebaseRefs.imageRef.child("sea.jpg").putBytes(ByteArray(100_000) { 7 })
        idle()
        val received = receivedImage("m-cancel", "/image/sea.jpg")
        val manager = MessageMediaManager()

        manager.downloadMessage(received, null)
        // Cancelling before the looper runs stops the download; state 4 and no localPath mean
        // nothing was kept.
        MessageMediaManager.cancelDownload(received.messageId)
        idle()
        assertEquals(4, received.downloadState)
        assertNull(received.localPath)

        // The same manager downloads again after the cancel and must reach the finished state with
        // the full 100_000 bytes.
        manager.downloadMessage(received, null)
        idle()
        assertEquals(2, received.downloadState)
        assertEquals(100_000L, File(received.localPath).length())
    }

    @Test
    fun jobsFinishOnEveryPathAndOnlyRetriedOnesKeepTheirRecord() {
        val me = register("+15550402005").first
        // A message that is gone: nothing to do, nothing to retry.
        JobDispatcher.sendNetworkRequest(context, "m-gone", "nobody")
        assertFinished(runJob("m-gone"), "m-gone")

        // A state update is written where the sender reads it, and drops its record.
        val received = receivedImage("m-state", "/image/missing.jpg")
        // The state update writes 3 under the sender's messageStat node, and the finished job
        // leaves no job record.
        JobDispatcher.updateMessageState(context, received.messageId, me, received.chatId, 3)
        assertFinished(runJob(received.messageId), received.messageId)
        assertEquals(3L, FirebaseRefs.messageStat.child(me).child("m-state").get().result.value)

        // A failed download is retried later, so its record stays.
        JobDispatcher.sendNetworkRequest(context, received.messageId, received.chatId)
        // The message id is reused for a download of a file that does not exist; that job finishes
        // asking to be rescheduled.
        val job = runJob(received.messageId)
        assertTrue(job.isJobFinished && job.isRescheduleNeeded)
        // downloadState 3 marks the failed download, and findJobId returning something other than
        // -1 shows its record stays for the retry.
        assertEquals(3, received.downloadState)
        assertNotEquals(-1, db.findJobId(received.messageId, false))
    }

    @Test
    fun stoppingOneJobLeavesTheOtherJobsOfItsServiceRunning() {
        val peer = register("+15550402007").first
        register("+15550402008")
        val (one, two) = listOf("one", "two").map { MessageFactory.Builder(contact(peer), 1).setText(it).build() }
        listOf(one, two).forEach { JobDispatcher.sendNetworkRequest(context, it.messageId, it.chatId) }
        // A single service instance runs both jobs, so stopping the first one must not end work
        // the second still has to do.
        val service = Robolectric.setupService(NetworkJobService::class.java)
        service.onStartJob(params(one.messageId))
        service.onStartJob(params(two.messageId))
        service.onStopJob(params(one.messageId))
        val until = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for any jobFinished call, sleeping briefly between idles so work on
        // other threads can post back.
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < until) idle().also { Thread.sleep(5) }
        // Only the job that was not stopped has delivered its message to the peer's queue.
        assertTrue(FirebaseRefs.userMessages.child(peer).child(two.messageId).get().result.exists())
        assertFalse(FirebaseRefs.userMessages.child(peer).child(one.messageId).get().result.exists())
    }

    @Test
    fun aGroupJobStoresTheGroupWithItsMembers() {
        // Plain sign-in with no key registration; the group fetch needs no keys.
        val me = signIn("+15550402006")
        FirebaseRefs.groupInfo.child("g1").setValue(mapOf("name" to "Crew", "ownerId" to "ann",
            "members" to mapOf(me to true, "ann" to true), "admins" to mapOf("ann" to true)))
        // The group id itself serves as the job's record id, which runJob and assertFinished look
        // up.
        JobDispatcher.startFetchAndCreateGroup(context, "g1")
        assertFinished(runJob("g1"), "g1")

        val group = db.getUser("g1")
        assertEquals("Crew", group.userName)
        assertTrue(group.isGroupBool && group.group.isActive)
        assertEquals(setOf(me, "ann"), group.group.members.map { it.uid }.toSet())
    }

    /**
     * EventBus subscriber that logs each ProgressEvent's percentage in the order it arrives.
     */
    class ProgressLog {
        val seen = mutableListOf<Int>()

        @Subscribe
        fun on(event: ProgressEvent) {
            seen += event.progress
        }
    }

    /** Signs in with a registered E2E key; the uid and that device's keys. */
    private fun register(phone: String): Pair<String, EThree> {
        val uid = signIn(phone)
        val keys = EThreeProvider.getEThree()
        // Waits for key registration to complete, running off the main thread, so the key is
        // published before another user looks it up.
        runOffMain { awaitCompletion(keys.register(), this) }
        return uid to keys
    }

    /**
     * The contact is saved to the database before a message to it is built.
     */
    private fun contact(uid: String) = User().apply { this.uid = uid; userName = "Pat" }.also { db.saveUser(it) }

    private fun receivedImage(id: String, path: String): Message {
        // Type 4 marks a received media message whose content is a storage path, with fixed sender
        // and receiver ids.
        db.saveMessage(Message().apply {
            messageId = id; chatId = "sender"; fromId = "sender"; receiverId = "me"; type = 4; content = path
        })
        // Returns the message as read back from the database rather than the unsaved object.
        return db.getMessage(id)
    }

    /**
     * A clean finish: jobFinished called, no reschedule, and the job record removed, since -1
     * means none was found.
     */
    private fun assertFinished(job: ShadowJobService, recordId: String) {
        assertTrue(job.isJobFinished)
        assertFalse(job.isRescheduleNeeded)
        assertEquals(-1, db.findJobId(recordId, false))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** Runs the pending job of a record as the system would, until it calls jobFinished (or one step). */
        fun runJob(recordId: String, untilFinished: Boolean = true): ShadowJobService {
            // A new service instance for every call, started with the same parameters the
            // scheduler holds for the record's pending job.
            val service = Robolectric.setupService(NetworkJobService::class.java)
            service.onStartJob(params(recordId))
            val job = shadowOf(service)
            // In single-step mode only the next main-looper task runs, and the job is returned at
            // once without waiting.
            if (!untilFinished) return job.also { shadowOf(Looper.getMainLooper()).runOneTask() }
            val until = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s and returns even if the job never finished, so the caller's
            // assertions report the failure.
            while (!job.isJobFinished && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) }
            return job
        }

        /** The parameters the system starts the pending job of a record with. */
        fun params(recordId: String) = params(JobSchedulerHolder.getScheduler().getPendingJob(RealmManager.getInstance().findJobId(recordId, false)))

        /** The parameters the system starts a pending job with. */
        fun params(info: JobInfo): JobParameters {
            // JobParameters has no public constructor, so reflection takes the one with the most
            // parameters and fills them by type: every int gets the job id, a PersistableBundle
            // gets the extras, a boolean gets false, anything else gets null.
            val constructor = JobParameters::class.java.constructors.maxBy { it.parameterCount }
            val args = constructor.parameterTypes.map {
                when (it) {
                    Int::class.javaPrimitiveType -> info.id
                    PersistableBundle::class.java -> info.extras
                    Boolean::class.javaPrimitiveType -> false
                    else -> null
                }
            }
            return constructor.newInstance(*args.toTypedArray()) as JobParameters
        }
    }
}
