/*
 * Exercises voice and video calling between several signed-in users inside one Robolectric
 * process. Each Phone signs its user in and owns a Realm file, an RTC engine and a call session;
 * act installs those into the application and Firebase auth before running a block, backgrounding
 * the other phone's call screen and bringing this one's back, so two or three users take turns on
 * one app instance. Calls are placed from the new-call picker, the call log or a chat menu, picked
 * up as a started CallingService, and shown by building CallingActivity from the next started
 * intent. RxJava's computation scheduler is a TestScheduler, so call timers move only when a test
 * advances it.
 */
package xyz.garvira.vxm.activities.calling

import android.Manifest
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.chat.FirebaseRefs
import app.chat.JobSchedulerHolder
import app.chat.RealmManager
import call.CallSessionInfo
import call.CallType
import chat.CallActionType
import com.bumptech.glide.Glide
import com.google.firebase.database.FirebaseDatabase
import io.agora.rtc.RtcEngine
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm
import io.realm.RealmConfiguration
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import thirdtab.ThirdTabFragment
import ui.adapters.CallLogAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.job.NetworkJobService
import xyz.garvira.vxm.job.NetworkJobServiceTest.Companion.params
import xyz.garvira.vxm.model.realms.FireCall
import xyz.garvira.vxm.model.realms.RealmGroup
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.services.CallingService
import xyz.garvira.vxm.utils.MyApp
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Cast to MyApp so each phone can swap in the engine and call session the app uses.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApp
    /**
     * Computation timers read this clock; advanceTimeBy moves it and runs whatever falls due.
     */
    private val rx = TestScheduler()
    /**
     * The phone whose sign-in, Realm and engine are installed now; act compares against it to
     * decide whether to switch.
     */
    private var current: Phone? = null

    @Before
    fun setUp() {
        FirebaseDatabase.resetForTests()
        // Installed before any call screen exists so all computation-scheduler work uses the test
        // clock; tearDown resets the handlers.
        RxJavaPlugins.setComputationSchedulerHandler { rx }
        // Microphone and camera are granted for every test; the offline test denies the microphone
        // and grants it back itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The call screen asks to dismiss the lock screen, which is on.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun aVoiceCallRingsIsAnsweredMutesGoesOnSpeakerEndsForBothAndIsInBothLogs() {
        // Each phone holds both user rows, so the picker has someone to call and each log can show
        // a name.
        val (al, bea) = contacts("+15550610001", "+15550610002")
        call(al, bea, video = false)
        assertEquals(app.getString(R.string.answered), al.act { al.view<TextView>(R.id.tv_status).text })
        // Both engines report state 3 once the call is answered; the hangup below brings both to
        // 1.
        assertEquals(3, al.engine.connectionState)
        assertEquals(3, bea.engine.connectionState)

        al.click(R.id.btn_mic)
        al.click(R.id.btn_speaker)
        al.idle()
        assertTrue(al.view<View>(R.id.btn_mic).background != null && al.view<View>(R.id.btn_speaker).background != null)
        // The speaker toggle reaches only Al's engine; Bea's is untouched.
        assertTrue(al.engine.isSpeakerphoneEnabled)
        assertFalse(bea.engine.isSpeakerphoneEnabled)

        // Five seconds on the test clock become the duration stored in Al's log below.
        al.act { rx.advanceTimeBy(5, TimeUnit.SECONDS) }
        al.click(R.id.btn_hangup_in_call)
        // Idling as Bea switches to her phone, so her screen receives the hangup; Al's screen is
        // finishing and so is not paused on the way.
        bea.idle()
        assertTrue(al.screen!!.get().isFinishing && bea.screen!!.get().isFinishing)
        assertEquals(1, al.engine.connectionState)
        assertEquals(1, bea.engine.connectionState)
        // Bea's service stops itself once the call ends, and the app-wide in-call flag is cleared.
        assertTrue(shadowOf(bea.service).isStoppedBySelf)
        assertFalse(MyApp.isInCall())

        // Each log is read from that phone's own Realm and names the other user; the caller's
        // record has direction 1 and the callee's 2.
        assertEquals("Bea", al.logRow().findViewById<TextView>(R.id.tv_username).text)
        assertEquals(1, al.act { RealmManager.getInstance().allCalls[0]!!.direction })
        assertEquals(5, al.act { RealmManager.getInstance().allCalls[0]!!.duration })
        assertEquals("Al", bea.logRow().findViewById<TextView>(R.id.tv_username).text)
        assertEquals(2, bea.act { RealmManager.getInstance().allCalls[0]!!.direction })
    }

    @Test
    fun aVideoCallShowsTheRemoteVideo() {
        val (al, bea) = contacts("+15550610011", "+15550610012")
        call(al, bea, video = true)
        // Reading inside act makes Al current again, restoring his call screen before the view is
        // looked up.
        val remote = al.act { al.view<ViewGroup>(R.id.remote_view) }
        assertEquals(View.VISIBLE, remote.visibility)
        // The remote video is drawn into a SurfaceView added as the container's first child.
        assertTrue(remote.getChildAt(0) is SurfaceView)
        assertEquals(View.VISIBLE, al.view<View>(R.id.local_view).visibility)

        // Al drags his own preview past the top, then past the bottom: it follows only along the edge.
        val local = al.view<View>(R.id.local_view)
        // In both drags x follows the finger while y stays at this starting value, above the top
        // and below the parent's bottom alike.
        val top = local.y
        al.act { local.dragTo(10f, -50f) }
        assertEquals(10f to top, local.x to local.y)
        al.act { local.dragTo(20f, (local.parent as View).height + 50f) }
        assertEquals(20f to top, local.x to local.y)

        // Bea turns her camera off while Al's call screen is away; back on it, Al sees no video of hers.
        bea.click(R.id.btn_video)
        bea.idle()
        // Idling as Al restarts and resumes his stopped screen before the looper runs, so the
        // empty container is checked on the restored screen.
        al.idle()
        assertEquals(0, remote.childCount)
    }

    @Test
    fun aCallOverThePlansMinutesWarnsAndThenEnds() {
        val (al, bea) = contacts("+15550610021", "+15550610022")
        al.act {
            // Six allowed minutes, none used, valid for one more day (86,400,000 ms); the counters
            // below follow from these numbers.
            FirebaseRefs.mainRef.child("subscriptions").child(al.uid).setValue(mapOf("planId" to "p", "allowedMinutes" to 6,
                "oneToOneUsage" to 0, "validUntil" to System.currentTimeMillis() + 86_400_000))
        }
        al.open(al.placeCall(video = false))
        // Bea does not ring and answer here; her engine joins the channel named by the call id
        // directly.
        al.act { bea.engine.joinChannel(null, RealmManager.getInstance().allCalls[0]!!.callId, null, 7) }
        al.idle()

        // After one minute the dialog warns, and the counters read 6 total, 1 consumed and 6 − 1 =
        // 5 remaining, while the call goes on.
        al.act { rx.advanceTimeBy(1, TimeUnit.MINUTES) }
        al.idle()
        assertEquals("Only two minutes left", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(listOf("6", "1", "5"), listOf(R.id.tv_total_minutes, R.id.tv_consumed_minutes, R.id.tv_remaining_minutes)
            .map { al.view<TextView>(it).text.toString() })
        assertFalse(al.screen!!.get().isFinishing)

        // Seven more minutes make eight, past the six allowed, and Al's call ends.
        al.act { rx.advanceTimeBy(7, TimeUnit.MINUTES) }
        al.idle()
        assertTrue(al.screen!!.get().isFinishing)
        assertEquals(1, al.engine.connectionState)
    }

    @Test
    fun theCallBackButtonPlacesANewCallThatTheSessionCapEndsAsItDidTheFirst() {
        val (al, bea) = contacts("+15550610031", "+15550610032")
        al.open(al.placeCall(video = false))
        val first = al.act { RealmManager.getInstance().allCalls[0]!!.callId }
        // Thirty minutes of main-looper time, not the Rx clock, end the call Bea never answered.
        al.act { shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30)) }
        assertTrue(al.screen!!.get().isFinishing)
        assertEquals(1, al.engine.connectionState)

        // The call button on the newest log row calls the same user again; the confirmation and
        // the next CallingActivity intent follow as with the picker.
        al.open(al.act {
            al.logRow().findViewById<View>(R.id.btn_call).performClick()
            confirm()
            nextCallScreen()
        })
        // The new call gets its own id, and Bea's entry is written under that id.
        val second = al.act { RealmManager.getInstance().allCalls[0]!!.callId }
        assertNotEquals(first, second)
        assertTrue(FirebaseRefs.userCalls.child(bea.uid).child(second).get().result.exists())
        assertEquals(3, al.engine.connectionState)
        // The same thirty minutes end the second call as well.
        al.act { shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30)) }
        assertTrue(al.screen!!.get().isFinishing)
        assertEquals(1, al.engine.connectionState)
    }

    @Test
    fun aRejectedCallEndsForTheCallerAsRejectedByTheCallee() {
        val (al, bea) = contacts("+15550610041", "+15550610042")
        al.open(al.placeCall(video = false))
        val callId = al.act { RealmManager.getInstance().allCalls[0]!!.callId }
        // Bea's rejection leaves a pending job for this call; running it is what carries the end
        // to Al's side.
        bea.open(bea.ring())
        bea.click(R.id.btn_reject)
        bea.act { runCallJob(callId) }
        al.idle()
        assertTrue(al.screen!!.get().isFinishing)
        assertEquals(1, al.engine.connectionState)
        // The end record sits under Al's uid and the call id, names Bea as the one who ended it
        // and marks it incoming.
        val ended = FirebaseRefs.callEnded.child(al.uid).child(callId).get().result
        assertEquals(bea.uid, ended.child("by").value)
        assertEquals(true, ended.child("incoming").value)
    }

    @Test
    fun aFullGroupCallIsNotJoined() {
        val bea = Phone("+15550610052", "Bea")
        val call = bea.act {
            // Bea's plan is active; the call already holds its cap of two.
            FirebaseRefs.mainRef.child("subscriptions").child(bea.uid).setValue(mapOf("maxGroupParticipants" to 2,
                "validUntil" to System.currentTimeMillis() + 86_400_000))
            FirebaseRefs.groupCalls.child("team-0610").child("group-call-0610").child("users").setValue(mapOf("u1" to 1, "u2" to 2))
            val team = User().apply { uid = "team-0610"; userName = "Team"; isGroupBool = true }
            RealmManager.getInstance().saveUser(team)
            // The call is saved in Bea's Realm under the same id as the group's users node, so
            // answering checks that node.
            FireCall("team-0610", RealmManager.getInstance().getUser("team-0610"), 4, 1L, "", false,
                CallType.CONFERENCE_VOICE.code(), "group-call-0610").also { RealmManager.getInstance().saveFireCall(it) }
        }
        // The incoming call is started directly as a service command with the intent
        // CallingService.createIntent builds.
        bea.service = bea.act {
            Robolectric.buildService(CallingService::class.java, CallingService.createIntent(app, call, CallActionType.INCOMING))
                .create().startCommand(0, 1).get()
        }
        bea.open(nextCallScreen())
        bea.click(R.id.btn_answer)
        bea.idle()
        // Answering a full call shows the toast, leaves the engine at 1 and finishes the screen.
        assertEquals(app.getString(R.string.max_call_particpant_reached), ShadowToast.getTextOfLatestToast())
        assertEquals(1, bea.engine.connectionState)
        assertTrue(bea.screen!!.get().isFinishing)
    }

    @Test
    fun aGroupCallStartedInTheGroupChatIsAnsweredByAMemberAndRefusedPastThePlansCap() {
        val team = listOf(Phone("+15550610071", "Al"), Phone("+15550610072", "Bea"), Phone("+15550610073", "Cy"))
        val (al, bea, cy) = team
        // Every phone stores the same group row listing all three members, so each one's Realm
        // knows the group.
        for (p in team) p.act {
            RealmManager.getInstance().saveUser(User().apply {
                uid = "team-0611"; userName = "Team"; isGroupBool = true
                group = RealmGroup().apply { groupId = "team-0611"; members.addAll(team.map { it.user() }) }
            })
            // Each member's plan lets two into a group call.
            FirebaseRefs.mainRef.child("subscriptions").child(p.uid).setValue(mapOf("maxGroupParticipants" to 2,
                "validUntil" to System.currentTimeMillis() + 86_400_000))
        }
        al.open(al.act {
            // The group chat opens for the group's uid, and its voice-call menu item starts the
            // call once confirmed.
            val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("uid", "team-0611")).setup().get()
            shadowOf(chat).clickMenuItem(R.id.menu_item_voice_call)
            confirm()
            nextCallScreen()
        })
        bea.open(bea.ring())
        bea.click(R.id.btn_answer)
        bea.idle()
        assertEquals(3, bea.engine.connectionState)
        val callId = al.act { RealmManager.getInstance().allCalls[0]!!.callId }
        // Al and Bea are now both under the call's users node, filling the plan's cap of two.
        val inCall = FirebaseRefs.groupCalls.child("team-0611").child(callId).child("users").get().result
        assertEquals(setOf(al.uid, bea.uid), inCall.children.map { it.key }.toSet())

        // Cy rings and answers as Bea did, but a third joiner exceeds two, so he gets the toast
        // and his engine stays at 1.
        cy.open(cy.ring())
        cy.click(R.id.btn_answer)
        cy.idle()
        assertEquals(app.getString(R.string.max_call_particpant_reached), ShadowToast.getTextOfLatestToast())
        assertEquals(1, cy.engine.connectionState)
    }

    @Test
    fun aDeletedCallLeavesTheRestOfTheLogAsStored() {
        val al = Phone("+15550610081", "Al")
        al.act {
            val db = RealmManager.getInstance()
            // Four calls at times 1000 to 1003, one per user, are saved before the log is built.
            for ((i, name) in listOf("Bea", "Cy", "Dan", "Eve").withIndex()) {
                db.saveUser(User().apply { uid = "u-$name"; userName = name })
                db.saveFireCall(FireCall("u-$name", db.getUser("u-$name"), 1, 1000L + i, "", false, CallType.VOICE.code(), "call-$name"))
            }
            val log = al.logList()
            // Long-pressing the second row selects it, and the delete action removes that call.
            log.getChildAt(1).performLongClick()
            shadowOf(log.context as AppCompatActivity).clickMenuItem(R.id.action_delete)
            // A frame drawn right after the delete.
            log.frame()
            val shown = log.names()
            // The rows after the delete match the stored calls in order, three of the four saved.
            assertEquals(db.allCalls.map { it.user.userName }, shown)
            assertEquals(3, shown.size)
        }
    }

    @Test
    fun aRowReboundToACallWithoutAUserDropsThePhotoAndASearchKeepsToItsResults() {
        val al = Phone("+15550610091", "Al")
        al.act {
            val db = RealmManager.getInstance()
            // An 8×8 PNG in app storage gives Bea a real thumbnail file to load.
            val photo = File(app.filesDir, "bea.png").apply {
                outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            db.saveUser(User().apply { uid = "u-bea"; userName = "Bea"; thumbImg = photo.path })
            db.saveUser(User().apply { uid = "u-trix"; userName = "Beatrix" })
            db.saveFireCall(FireCall("u-trix", db.getUser("u-trix"), 1, 1000L, "", false, CallType.VOICE.code(), "call-trix"))
            db.saveFireCall(FireCall("u-bea", db.getUser("u-bea"), 1, 1500L, "", false, CallType.VOICE.code(), "call-bea"))
            // A call with no user and only a number; at time 2000 it is the newest, so it takes
            // row 0.
            db.saveFireCall(FireCall("u-x", null, 2, 2000L, "+15550610099", false, CallType.VOICE.code(), "call-x"))
            val log = al.logList()
            // Position 1 is Bea's call: rows go newest first, 2000, 1500, 1000.
            val bea = log.findViewHolderForAdapterPosition(1)!!
            val image = bea.itemView.findViewById<ImageView>(R.id.profile_image)
            val until = System.currentTimeMillis() + 10_000
            // The photo loads asynchronously, so the loop idles for up to ten seconds until it
            // arrives as a bitmap.
            while (image.drawable !is BitmapDrawable && System.currentTimeMillis() < until) shadowOf(getMainLooper()).idle().also { Thread.sleep(5) }
            // Bound again to the call of no known user, as a recycled row is.
            log.adapter!!.bindViewHolder(bea, 0)
            assertEquals("+15550610099", bea.itemView.findViewById<TextView>(R.id.tv_username).text)
            assertEquals(R.drawable.placeholder_image, shadowOf(image.drawable).createdFromResId)

            (log.adapter as CallLogAdapter).filter("Bea")
            log.frame()
            // After filtering by "Bea", this newer call for an unknown number must stay out of the
            // rows; only the two matching names remain, newest first.
            db.saveFireCall(FireCall("u-x", null, 1, 3000L, "+15550610098", false, CallType.VOICE.code(), "call-y"))
            log.frame()
            assertEquals(listOf("Bea", "Beatrix"), log.names())
            // Glide's singleton is torn down so its state does not carry into the next test.
            Glide.tearDown()
        }
    }

    @Test
    fun noCallIsPlacedOfflineDuringACallWithoutTheMicrophoneOrToABusyUser() {
        val (al, bea) = contacts("+15550610061", "+15550610062")
        al.act {
            val picker = Robolectric.buildActivity(NewCallActivity::class.java).setup().get()
            shadowOf(getMainLooper()).idle()
            // Bea alone: Al is not among the people to call.
            assertEquals(1, picker.findViewById<RecyclerView>(R.id.rv_calls).childCount)
            val callButton = picker.findViewById<RecyclerView>(R.id.rv_calls).getChildAt(0).findViewById<View>(R.id.btn_call)
            // With no active network the call button only toasts; the saved network info is put
            // back before the next case.
            val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val online = network.activeNetworkInfo
            shadowOf(network).setActiveNetworkInfo(null)
            callButton.performClick()
            assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
            shadowOf(network).setActiveNetworkInfo(online)

            // While the app-wide in-call flag is set, another call is refused.
            MyApp.setInCall(true)
            callButton.performClick()
            assertEquals(app.getString(R.string.there_is_active_call_currently), ShadowToast.getTextOfLatestToast())
            MyApp.setInCall(false)

            // Without the microphone the call is refused; it is granted again so the last case
            // gets as far as the server check.
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
            callButton.performClick()
            assertEquals(app.getString(R.string.missing_permissions), ShadowToast.getTextOfLatestToast())
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

            // With Bea marked in a call in the database, the confirmed call ends in an error
            // dialog, and draining the started activities finds no CallingActivity.
            FirebaseRefs.userInCall.child(bea.uid).setValue(true)
            callButton.performClick()
            confirm()
            val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
            assertEquals(app.getString(R.string.error_calling), message)
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == CallingActivity::class.java.name })
        }
    }

    /** A frame drawn now, as the next one after a change would be. */
    private fun RecyclerView.frame() {
        // Measuring exactly at the current size and laying out at the current bounds keeps the
        // list's size while its pending changes are laid out; the idle then runs what that pass
        // posted.
        requestLayout()
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        shadowOf(getMainLooper()).idle()
    }

    /** The names the call log's rows show. */
    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tv_username).text.toString() }

    /** A drag from where the view is to a point: where the finger would put it. */
    private fun View.dragTo(x: Float, y: Float) {
        // A DOWN at the view's own position, then one MOVE to the target, both at time 0 with no
        // meta state; the 100 ms idle lets delayed work the touch posted run.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to (this.x to this.y), MotionEvent.ACTION_MOVE to (x to y)))
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.first, at.second, 0))
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Al places the call from the new-call picker; it rings on Bea's phone, which answers it. */
    private fun call(al: Phone, bea: Phone, video: Boolean) {
        // Before answering, the ring intent must carry INCOMING and Bea's foreground notification
        // must be titled as an incoming call; a second of looper time passes before the answer
        // button is pressed.
        al.open(al.placeCall(video))
        val ring = bea.ring()
        assertEquals(CallActionType.INCOMING, ring.getIntExtra("call-action-type", 0))
        assertEquals(app.getString(R.string.incoming_call),
            shadowOf(shadowOf(bea.service).lastForegroundNotification).contentTitle)
        bea.open(ring)
        assertEquals(View.VISIBLE, bea.view<View>(R.id.btn_answer).visibility)
        bea.act { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        bea.click(R.id.btn_answer)
        bea.idle()
    }

    private fun contacts(alNumber: String, beaNumber: String): Pair<Phone, Phone> {
        val al = Phone(alNumber, "Al")
        val bea = Phone(beaNumber, "Bea")
        // Each keeps its own row too, as the sign-in does.
        al.act { RealmManager.getInstance().saveUser(bea.user()); RealmManager.getInstance().saveUser(al.user()) }
        // Each Realm is written inside that phone's own act, because act is what points the
        // default Realm at that phone's file.
        bea.act { RealmManager.getInstance().saveUser(al.user()); RealmManager.getInstance().saveUser(bea.user()) }
        return al to bea
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the positive button of the latest dialog posted; that dialog must be an
        // AlertDialog or the cast throws.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Drains the started activities until a CallingActivity intent appears; intents before it are
     * dropped, and first throws if none is left.
     */
    private fun nextCallScreen() = generateSequence { shadowOf(app).nextStartedActivity }
        .first { it.component?.className == CallingActivity::class.java.name }

    /** Runs the call's pending job as the system would. */
    private fun runCallJob(callId: String) {
        // The pending job whose extras carry this call id is run on a freshly set-up
        // NetworkJobService; first throws if no job matches.
        val info = JobSchedulerHolder.getScheduler().allPendingJobs.first { it.extras.getString("call-id") == callId }
        Robolectric.setupService(NetworkJobService::class.java).onStartJob(params(info))
    }

    /** One user's phone: its sign-in, database, RTC engine and call screen. act does things on it. */
    inner class Phone(private val number: String, private val name: String) {
        /**
         * Requests a code for the number and idles until onCodeSent stores the verification id;
         * the credential pairs it with the last code the provider sent, so every later sign-in can
         * reuse it.
         */
        private val credential = run {
            var id: String? = null
            PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance()).setPhoneNumber(number)
                .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                    override fun onVerificationFailed(e: FirebaseException) {}
                    override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                        id = verificationId
                    }
                }).build())
            shadowOf(getMainLooper()).idle()
            PhoneAuthProvider.getCredential(id, PhoneAuthProvider.getLastSentCode())
        }
        /**
         * Signing in during construction yields the uid, read at once from the task's result.
         */
        val uid = FirebaseAuth.getInstance().signInWithCredential(credential).result.user!!.uid
        val engine: RtcEngine = RtcEngine.create(app, "test", null)
        /**
         * The Realm file is named by uid, so each phone's users and calls stay apart.
         */
        private val realm = RealmConfiguration.Builder().name(uid).build()
        private val session = CallSessionInfo()
        /**
         * inCall keeps this phone's in-call flag while another phone is current; away records that
         * act stopped its call screen.
         */
        private var inCall = false
        private var away = false
        lateinit var service: CallingService
        var screen: ActivityController<CallingActivity>? = null

        init {
            // Construction changed the signed-in user outside act, so clearing current makes the
            // next act on any phone reinstall its sign-in, Realm and engine.
            current = null
        }

        fun user() = User().apply { uid = this@Phone.uid; userName = name; phone = number }

        /** Switches to this phone: the other one's call screen goes to the background, this one's comes back. */
        fun <T> act(block: () -> T): T {
            // Nested act calls on the current phone skip the switch and only run the block.
            // Otherwise the outgoing phone's unfinished screen is paused and stopped and its
            // in-call flag saved; then this phone's credential, Realm, engine, session and flag
            // are installed, and its screen is restarted only if act stopped it.
            if (current !== this) {
                current?.apply {
                    screen?.takeIf { !it.get().isFinishing }?.pause()?.stop()?.also { away = true }
                    inCall = MyApp.isInCall()
                }
                current = this
                FirebaseAuth.getInstance().signInWithCredential(credential)
                Realm.setDefaultConfiguration(realm)
                app.rtcEngine = engine
                app.callSession = session
                MyApp.setInCall(inCall)
                screen?.takeIf { away && !it.get().isFinishing }?.restart()?.resume()
                away = false
            }
            return block()
        }

        /**
         * Idles as this phone, so its screen is in front and its Realm is the default while queued
         * work runs.
         */
        fun idle() = act { shadowOf(getMainLooper()).idle() }

        /**
         * Reads from the screen without switching phones; callers that need this phone current
         * wrap it in act.
         */
        fun <V : View> view(id: Int): V = screen!!.get().findViewById(id)

        fun click(id: Int) = act { view<View>(id).performClick() }

        /** Picks the other user in the new-call picker and confirms; the call screen it starts. */
        fun placeCall(video: Boolean): Intent = act {
            // Row 0 is the only other user, since the picker leaves out the signed-in one.
            val picker = Robolectric.buildActivity(NewCallActivity::class.java).setup().get()
            shadowOf(getMainLooper()).idle()
            picker.findViewById<RecyclerView>(R.id.rv_calls).getChildAt(0)
                .findViewById<View>(if (video) R.id.btn_video_call else R.id.btn_call).performClick()
            confirm()
            nextCallScreen()
        }

        /** Opens the app, which picks up the call offered to it; the call screen the ringing call starts. */
        fun ring(): Intent {
            // Opening the picker lets the app notice the call waiting for this user; started
            // services are then drained until one carries INCOMING, and the service built from it
            // becomes this phone's, so open binds the screen to it.
            act { Robolectric.buildActivity(NewCallActivity::class.java).setup() }
            idle()
            val start = generateSequence { shadowOf(app).nextStartedService }
                .first { it.getIntExtra("call-action-type", 0) == CallActionType.INCOMING }
            service = act { Robolectric.buildService(CallingService::class.java, start).create().startCommand(0, 1).get() }
            idle()
            return nextCallScreen()
        }

        /** Starts the call screen of this intent, bound to this phone's calling service (a new one for a call it places). */
        fun open(intent: Intent) = act {
            // A placed call gets a fresh service, while an incoming one reuses the service ring
            // built. The binder is registered before the activity is built, so the screen's
            // bindService reaches that instance.
            if (intent.getIntExtra("call-action-type", 0) == CallActionType.START)
                service = Robolectric.buildService(CallingService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, CallingService::class.java), service.onBind(intent))
            screen = Robolectric.buildActivity(CallingActivity::class.java, intent).setup()
            shadowOf(getMainLooper()).idle()
        }

        /** The newest row of the calls tab. */
        fun logRow(): View = logList().getChildAt(0)

        /** The calls tab's list. */
        fun logList(): RecyclerView = act {
            // A bare AppCompatActivity hosts the calls fragment, committed at once so its view and
            // list exist when read; the idle lets the list load its rows.
            val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val tab = ThirdTabFragment()
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
            shadowOf(getMainLooper()).idle()
            tab.requireView().findViewById(R.id.rv_calls)
        }
    }
}
