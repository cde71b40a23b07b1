/*
 * Runs the full-screen call screen for voice, video and conference calls. Every button press,
 * volume key and lifecycle change is sent to a bound CallingService as a CallAction, and the
 * screen redraws itself from CallingViewState events that EventBus delivers on the main thread.
 * onCreate reads the call details from the launching Intent, shows the caller's name and picture,
 * wires the buttons, and starts and binds the service. Actions sent before the binding completes
 * are dropped, because sendAction needs the binder. Once bound, onServiceConnected starts,
 * answers, hangs up or finishes the call according to the requested action type. Video is rendered
 * through the application's RtcEngine: remote renderers are kept per uid, and the local preview
 * sits in a draggable frame.
 */
package xyz.garvira.vxm.activities.calling

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import app.activity.BaseActivity

import call.CallSessionInfo
import call.CallState
import call.CallType

import calling.CallAction
import calling.CallingViewState

import chat.CallActionType
import app.chat.StringUtils
import app.chat.RealmManager

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.decrypt.MessengerUtils

import connection.unbindFromService

import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas

import java.util.UUID

import db.closeAndRemoveTask

import app.observers.AppSession
import app.observers.GroupRepository

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.addTo

import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.FireCall
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.services.CallingService
import xyz.garvira.vxm.utils.MyApp
import xyz.garvira.vxm.views.CallingGridLayout

/**
 * Implements ServiceConnection itself, so the same instance passed to bindService gets
 * onServiceConnected and onServiceDisconnected and is the one unbound in onDestroy.
 */
class CallingActivity : BaseActivity(), ServiceConnection {

    private lateinit var imgUser: ImageView
    private lateinit var tvUsername: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvCallType: TextView
    private lateinit var btnAnswer: FloatingActionButton
    private lateinit var btnReject: FloatingActionButton
    private lateinit var btnHangup: FloatingActionButton
    private lateinit var btnSpeaker: ImageButton
    private lateinit var btnMic: ImageButton
    private lateinit var btnVideo: ImageButton
    private lateinit var constraint: ConstraintLayout
    private lateinit var btnFlipCamera: ImageButton
    private lateinit var bottomHolder: ImageView
    private lateinit var remoteView: CallingGridLayout
    /**
     * Holds the local camera preview; the user can drag it with onTouchDrag, and toggleCallLayout
     * restores its dragged position.
     */
    lateinit var localViewGroup: FrameLayout
    /**
     * Wraps the minutes views; it is made visible only after a CallTimeUpdated state has arrived.
     */
    lateinit var subscriptionGroupLayout: Group

    // minutes views
    private lateinit var tvConsumedMinutes: TextView
    private lateinit var tvTotalMinutes: TextView
    private lateinit var tvRemainingMinutes: TextView

    /**
     * Looked up from the local Realm by userId; stays null when the user is not stored locally, in
     * which case the name is fetched remotely instead.
     */
    private var user: User? = null
    private var userId: String? = null
    private var phone: String? = null
    private var mCallId: String? = null
    private var callType: CallType = CallType.VOICE
    /**
     * Read from the "call-direction" extra with -1 as default; only the value 1 starts the screen
     * with just the hang-up button, and any other value shows answer and reject.
     */
    private var callDirection = 0
    /**
     * Decides what onServiceConnected does once the binder arrives; NONE matches no branch, so
     * only the state sync is sent.
     */
    private var callActionType = CallActionType.NONE
    /**
     * Last position of the local preview after a drag ends; 0f is treated as never dragged, so
     * toggleCallLayout leaves the position to the constraint set.
     */
    private var viewX = 0f
    private var viewY = 0f
    /**
     * Size of the local preview frame, captured once before its first draw; used with
     * layoutWidth/layoutHeight as the drag bounds.
     */
    private var viewHeight = 0
    private var viewWidth = 0
    /**
     * Size of the root constraint layout, captured once before its first draw; until then it is 0,
     * which makes the drag bounds 0.
     */
    private var layoutWidth = 0
    private var layoutHeight = 0
    /**
     * Distance from the finger to the preview's corner, recorded on ACTION_DOWN so the view does
     * not jump to the finger when moved.
     */
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f

    /**
     * Maps a remote uid to its renderer view and whether its video was last reported muted. The
     * flag starts as false until a RemoteVideoMuted event arrives.
     */
    private val remoteViews = HashMap<Int, Pair<SurfaceView, Boolean>>()

    /**
     * Renderer for the local camera, created anew by each VideoEnabled state and re-attached by
     * showVideoCallLayout when it has no parent.
     */
    private var localSurfaceView: SurfaceView? = null
    /**
     * Null until the service connects and again after it disconnects; while null, sendAction
     * ignores every action.
     */
    private var callingService: CallingService.CallStateBinder? = null
    private var finishReceiver: BroadcastReceiver? = null
    /**
     * Set once any minutes update arrives, so toggleCallLayout knows whether to bring the minutes
     * group back when it restores the default layout.
     */
    private var subscriptionShown = false

    private val groupRepository = GroupRepository()

    override fun requiresLockscreen(): Boolean = false

    /**
     * Window flags must be set before the content view so the call screen can appear over the lock
     * screen and wake the display.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindowFlags()
        setContentView(R.layout.activity_phone_call)
        MessengerUtils.applyScreenshotProtection(window)
        bindViews()
        startAndBindCallService()

        userId = intent.getStringExtra("uid")
        phone = intent.getStringExtra("phone")
        callType = CallType.fromCode(
            intent.getIntExtra(
                "call-type",
                CallType.VOICE.code()
            )
        )
        // A missing extra gives -1, which counts as not yet active, so the answer and reject
        // buttons are shown.
        callDirection = intent.getIntExtra("call-direction", -1)
        mCallId = intent.getStringExtra("call-id")
        callActionType = intent.getIntExtra("call-action-type", CallActionType.NONE)
        tvCallType.text = getCallTypeTitle()

        // update ui with user
        user = RealmManager.getInstance().getUser(userId)
        // A locally stored user fills the screen at once; otherwise the phone number is shown as a
        // placeholder until a remote lookup returns a name.
        if (user != null) {
            user?.let {
                tvUsername.text = it.getProperUserName("calling")
                tvStatus.setText(R.string.connecting)
                // The local photo, when present, is preferred over the thumbnail; the avatar
                // subscription below may replace either once it emits a URL.
                if (it.userLocalPhoto != null) {
                    Glide.with(this).load(it.userLocalPhoto).into(imgUser)
                } else {
                    Glide.with(this).load(it.thumbImg).into(imgUser)
                }
            }
        } else {
            phone?.let {
                tvUsername.text = it
            }
            userId?.let { recipientId ->
                if (callType.isConference()) {
                    groupRepository.fetchGroupUser(recipientId).subscribe({ fetched ->
                        if (fetched != null) {
                            RealmManager.getInstance().linkUserCall(recipientId, mCallId)
                            tvUsername.text = fetched.getProperUserName()
                        }
                    }, { _ -> })
                        .addTo(disposables)
                } else {
                    AppSession.getUser(recipientId).subscribe({ fetched ->
                        if (fetched != null) {
                            RealmManager.getInstance().linkUserCall(recipientId, mCallId)
                            tvUsername.text = fetched.getProperUserName()
                        }
                    }, { _ -> })
                        .addTo(disposables)
                }
            }
        }
        setCallButtonsVisible(callDirection == 1)

        btnAnswer.setOnClickListener { sendAction(CallAction.Answer) }
        btnReject.setOnClickListener { sendAction(CallAction.Reject) }
        btnHangup.setOnClickListener { sendAction(CallAction.Hangup) }
        btnSpeaker.setOnClickListener { sendAction(CallAction.Speaker) }
        btnMic.setOnClickListener { sendAction(CallAction.Microphone) }
        btnFlipCamera.setOnClickListener { sendAction(CallAction.FlipCamera) }
        btnVideo.setOnClickListener { sendAction(CallAction.Video) }

        // Tapping the background toggles between the default and alternate layouts, but only for
        // video calls and only while the engine reports the connected state.
        constraint.setOnClickListener {
            // 3: engine connected
            if (this.getRtcEngine()?.connectionState != 3) return@setOnClickListener
            // The bottom holder being visible means the default layout is showing, so hide is true
            // and the alternate layout is applied.
            if (isVideoCall()) toggleCallLayout(
                bottomHolder.visibility == View.VISIBLE
            )
        }

        user?.let {
            val disposable = AppSession.avatarFor(it).subscribe({ avatar ->
                val url = avatar?.url
                if (url != null) {
                    Glide.with(this@CallingActivity)
                        .load(url)
                        .into(imgUser)
                }
            }, { _ -> })
            disposable.addTo(disposables)
        }

        localViewGroup.visibility = if (isVideoCall()) View.VISIBLE else View.GONE
        updateButtonVisibility()
        setupLayoutListeners()

        // The listener always returns true, so the preview consumes the whole gesture and the
        // tap-to-toggle listener on the root does not fire through it.
        localViewGroup.setOnTouchListener { view, event -> onTouchDrag(event, view) }

        // Lets other components close the screen with a local broadcast; it goes through endCall
        // so the preview is stopped and the task removed.
        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                endCall()
            }
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(finishReceiver!!, IntentFilter("finish_calling_activity"))

        // The LiveData is observed with this activity as owner, so the dialog is only shown while
        // the screen is started; a false value does nothing.
        CallingService.getCallLiveData().observe(this, Observer<Boolean> { warning ->
            if (!warning) return@Observer
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Only two minutes left")
            builder.setPositiveButton(R.string.ok, null)
            builder.show()
        })
    }

    override fun onDestroy() {
        // Stopping the preview here covers the case where the activity is destroyed without
        // endCall running first.
        val callSessionInfo = getCallSessionInfo()
        setLocalPreview(false, null, callSessionInfo?.uid ?: 0)
        // The service was bound on applicationContext, so it must be unbound through the same
        // context.
        applicationContext.unbindFromService(this)
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver!!)
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys are forwarded to the service and false is returned, so the key is not
        // treated as handled here.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendAction(CallAction.VolumeKey)
            false
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Lets a notification action reach an already open call screen: hangup is forwarded, and
     * answer connects using the stored call record for mCallId; other values are ignored.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        newIntent?.let { intent ->
            intent.extras?.getInt("call-action-type")?.let { actionType ->
                if (actionType == CallActionType.HANGUP) {
                    sendAction(CallAction.Hangup)
                } else if (actionType == CallActionType.ANSWER) {
                    // get callInfo for this id
                    RealmManager.getInstance().getFireCall(mCallId)?.let {
                        sendAction(CallAction.Connect(it, true))
                    }
                }
            }
        }
    }

    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        // Checks the class name so that a connection for any other component does not set the
        // binder.
        if (CallingService::class.java.name == componentName.className) {
            callingService = iBinder as CallingService.CallStateBinder
            // Asks for a state sync first, since states sent while the binder was missing never
            // reached the service.
            sendAction(CallAction.SyncState)
            when (callActionType) {
                CallActionType.START -> {
                    // An outgoing call gets a fresh random id, and the FireCall record is built
                    // with direction 1 and the current time; Connect with false marks it as not an
                    // answered incoming call.
                    val callId = UUID.randomUUID().toString()
                    val info = FireCall(
                        AppSession.uid,
                        user,
                        1, // call direction
                        System.currentTimeMillis(),
                        phone.orEmpty(),
                        isVideoCall(),
                        callType.code(),
                        callId
                    )
                    sendAction(CallAction.Connect(info, false))
                    logDebug("START CALL TIMER")

                    // The session length is in seconds and the timer needs milliseconds; for
                    // example, 300 seconds gives 300000 ms, with one tick per second.
                    val initialDuration = MessengerUtils.sessionSeconds.toLong() * 1000
                    // The flag is cleared so the timer keeps running; endCall sets it again, which
                    // makes the next tick cancel the timer.
                    MessengerUtils.debugLogging = false
                    object: CountDownTimer(initialDuration, 1_000) {
                        /**
                         * When the full session time runs out, the call is hung up through the
                         * service and the screen is closed.
                         */
                        override fun onFinish() {
                            logDebug("done! ending call")
                            sendAction(CallAction.Hangup)
                            endCall()
                        }
                        override fun onTick(millisUntilFinished: Long) {
                            logDebug("seconds remaining: " + millisUntilFinished / 1000)
                            // Cancelling here keeps a timer from a call that already ended from
                            // later sending a Hangup to the service.
                            if (MessengerUtils.debugLogging || isFinishing) {
                                logDebug("explicitly end call")
                                this.cancel()
                            }
                        }
                    }.start()
                }
                CallActionType.ANSWER -> {
                    // get callInfo for this id
                    RealmManager.getInstance().getFireCall(mCallId)?.let { fireCall ->
                        sendAction(CallAction.Connect(fireCall, true))
                    }
                }
                CallActionType.HANGUP -> {
                    logDebug("hang up")
                    sendAction(CallAction.Hangup)
                }
                CallActionType.REJECT -> {
                    sendAction(CallAction.Finish)
                }
                CallActionType.END -> {
                    sendAction(CallAction.Finish)
                }
            }
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        if (CallingService::class.java.name == componentName.className) {
            callingService = null
        }
    }

    /**
     * EventBus is registered before Resume and SyncState are sent, so state events posted in
     * response reach updateState; before binding, both sends are dropped.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        sendAction(CallAction.Resume)
        sendAction(CallAction.SyncState)
    }

    /**
     * Pause is sent before unregistering; from then until the next onStart, no view-state events
     * reach this screen.
     */
    override fun onStop() {
        super.onStop()
        sendAction(CallAction.Pause)
        EventBus.getDefault().unregister(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        sendAction(CallAction.WindowFocus(hasFocus))
    }

    /**
     * Runs on the main thread because every branch touches views; each state maps to one UI
     * change, and unlisted states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateState(callingViewState: CallingViewState) {
        when (callingViewState) {
            is CallingViewState.LocalVideoOff -> {
                showVoiceCallLayout()
            }
            is CallingViewState.LocalVideoOn -> {
                showVideoCallLayout()
            }
            is CallingViewState.SpeakerOn -> showSpeakerActive()
            is CallingViewState.SpeakerOff -> hideSpeakerActive()
            is CallingViewState.MicMuted -> setButtonActive(btnMic, callingViewState.muted)
            is CallingViewState.DurationTick -> tvStatus.text =
                StringUtils.formatDuration(callingViewState.seconds * 1000)
            is CallingViewState.RemoteUserLeft -> removeRemoteView(callingViewState.uid)
            is CallingViewState.RemoteVideoAvailable -> addRemoteView(callingViewState.uid)
            is CallingViewState.NoRemoteVideo -> remoteView.visibility = View.GONE
            is CallingViewState.CallEnded -> endCall()
            is CallingViewState.LocalUserJoined -> {
                setCallButtonsVisible(true)
            }
            is CallingViewState.CallStateChanged -> updateStatusText(callingViewState.state)
            is CallingViewState.RemoteVideoMuted -> updateRemoteVideoState(callingViewState.uid, callingViewState.muted)
            is CallingViewState.VideoEnabled -> showVideoPreview()
            is CallingViewState.CallAnswered -> {
                // Switching the volume stream makes the hardware keys control call volume; endCall
                // switches it back to the system stream.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                setCallButtonsVisible(true)
                if (isVideoCall()) updateCallTypeText()
                updateButtonVisibility()
            }
            is CallingViewState.CallEstablished -> {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                setCallButtonsVisible(true)
                updateButtonVisibility()
            }
            is CallingViewState.CallTimeUpdated -> {
                // Shows the minutes group on the first update and records that it was shown, so
                // later layout toggles keep it in step.
                if (subscriptionGroupLayout.visibility != View.VISIBLE) {
                    subscriptionGroupLayout.visibility = View.VISIBLE
                }
                subscriptionShown = true
                tvRemainingMinutes.text = callingViewState.minutes.remaining
                tvConsumedMinutes.text = callingViewState.minutes.consumed
                tvTotalMinutes.text = callingViewState.minutes.total
            }
            else -> {}
        }
    }

    private fun configureWindowFlags() {
        // API 27 and later use the activity methods and ask the keyguard to dismiss; older
        // versions fall back to the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    /**
     * Silently does nothing while the binder is null, so any action sent before onServiceConnected
     * or after disconnect is lost.
     */
    private fun sendAction(action: CallAction) {
        callingService?.handleStateEvent(action)
    }

    private fun getMyApp(): MyApp {
        return application as MyApp
    }

    /**
     * Both the engine and the call session belong to the application object, so they outlive this
     * activity and may be null when no call is set up.
     */
    private fun getRtcEngine(): RtcEngine? {
        return getMyApp().rtcEngine
    }

    private fun getCallSessionInfo(): CallSessionInfo? {
        return getMyApp().callSession
    }

    private fun bindViews() {
        imgUser = findViewById(R.id.img_user)
        tvUsername = findViewById(R.id.tv_username)
        tvStatus = findViewById(R.id.tv_status)
        btnHangup = findViewById(R.id.btn_hangup_in_call)
        btnSpeaker = findViewById(R.id.btn_speaker)
        btnMic = findViewById(R.id.btn_mic)
        btnVideo = findViewById(R.id.btn_video)
        btnAnswer = findViewById(R.id.btn_answer)
        btnReject = findViewById(R.id.btn_reject)
        constraint = findViewById(R.id.constraint)
        tvCallType = findViewById(R.id.tv_call_type)
        btnFlipCamera = findViewById(R.id.btn_flip_camera)
        bottomHolder = findViewById(R.id.bottom_holder)
        localViewGroup = findViewById(R.id.local_view)
        remoteView = findViewById(R.id.remote_view)
        tvConsumedMinutes = findViewById(R.id.tv_consumed_minutes)
        tvTotalMinutes = findViewById(R.id.tv_total_minutes)
        tvRemainingMinutes = findViewById(R.id.tv_remaining_minutes)
        subscriptionGroupLayout = findViewById(R.id.subscription_group)
    }

    /**
     * Starting the service as well as binding keeps it running after this activity unbinds, and
     * binding through applicationContext ties the binding to the application rather than to this
     * activity.
     */
    private fun startAndBindCallService() {
        val intent = Intent(this, CallingService::class.java)
        startService(intent)
        applicationContext.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    /**
     * Sizes are read just before the first draw, when layout has assigned them; they are not
     * updated if the views later resize.
     */
    private fun setupLayoutListeners() {
        constraint.doOnPreDraw {
            layoutWidth = it.width
            layoutHeight = it.height
        }
        localViewGroup.doOnPreDraw {
            viewWidth = it.width
            viewHeight = it.height
        }
    }

    /**
     * VOICE, CONFERENCE_VOICE and any unlisted type are handled as voice for the title; only VIDEO
     * and CONFERENCE_VIDEO count as video here and in isVideoCall.
     */
    private fun getCallTypeTitle() = when (callType) {
        CallType.VIDEO -> {
            String.format(getString(R.string.fireapp_video_call), getString(R.string.app_name))
        }
        CallType.CONFERENCE_VIDEO -> {
            String.format(
                getString(R.string.fireapp_conference_video_call),
                getString(R.string.app_name)
            )
        }
        CallType.CONFERENCE_VOICE -> {
            String.format(
                getString(R.string.fireapp_conference_voice_call),
                getString(R.string.app_name)
            )
        }
        else -> {
            String.format(getString(R.string.fireapp_voice_call), getString(R.string.app_name))
        }
    }

    private fun isVideoCall() = callType == CallType.VIDEO || callType == CallType.CONFERENCE_VIDEO

    /**
     * Enabling binds the view to the engine with the given uid, turns local video on and starts
     * the preview; disabling only stops the preview, ignoring view and uid.
     */
    private fun setLocalPreview(enable: Boolean, view: SurfaceView?, uid: Int) {
        if (enable) {
            this.getRtcEngine()?.setupLocalVideo(VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid))
            this.getRtcEngine()?.enableLocalVideo(true)
            this.getRtcEngine()?.startPreview()
        } else {
            this.getRtcEngine()?.stopPreview()
        }
    }

    /**
     * Removes the local renderer from its frame; localSurfaceView is kept, so showVideoCallLayout
     * can add it back later.
     */
    private fun clearLocalViewGroup() {
        localViewGroup.removeAllViews()
        localViewGroup.visibility = View.GONE
    }

    /**
     * The grid is hidden only when no remote uids remain, so one participant leaving a conference
     * keeps the others visible.
     */
    private fun removeRemoteView(uid: Int) {
        remoteViews.remove(uid)
        remoteView.removeByKey(uid)
        if (remoteViews.isEmpty()) {
            remoteView.visibility = View.GONE
        }
    }

    /**
     * A uid already in the map is ignored, so repeated availability events do not create a second
     * renderer.
     */
    private fun addRemoteView(uid: Int) {
        if (remoteViews.containsKey(uid)) return
        val surfaceV = RtcEngine.CreateRendererView(applicationContext)
        surfaceV.setZOrderOnTop(true)
        surfaceV.setZOrderMediaOverlay(true)

        // The renderer is bound to the engine for this uid and handed to the service before it is
        // stored with muted set to false and shown in the grid.
        this.getRtcEngine()?.setupRemoteVideo(VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_FILL, uid))
        sendAction(CallAction.AddRemote(uid, surfaceV))
        // store reference
        remoteViews[uid] = Pair(surfaceV, false)
        // add to remoteView viewgroup
        addRemoteViewToGrid(uid, surfaceV)
        remoteView.visibility = View.VISIBLE
    }

    /**
     * Events for unknown uids are ignored. A muted uid is detached from the grid but kept in the
     * map, so unmuting re-attaches the same renderer without creating a new one.
     */
    private fun updateRemoteVideoState(uid: Int, muted: Boolean) {
        remoteViews[uid]?.let { viewInfo ->
            remoteViews[uid] = viewInfo.copy(second = muted)
            if (muted) {
                // remove remote view.. one less video is avaialable
                remoteView.removeByKey(uid)
            } else {
                // add remote view back into view
                remoteView.attachView(uid, viewInfo.first)
            }
        }
    }

    /**
     * Any remote video makes the video and flip-camera buttons visible, even on a call that
     * started as voice.
     */
    private fun addRemoteViewToGrid(uid: Int, view: SurfaceView) {
        remoteView.attachView(uid, view)
        btnVideo.visibility = View.VISIBLE
        btnFlipCamera.visibility = View.VISIBLE
    }

    /**
     * INITIATING also switches to the in-call buttons; any state not listed blanks the status
     * text.
     */
    private fun updateStatusText(state: CallState) {
        tvStatus.text = when (state) {
            CallState.CONNECTING -> getString(R.string.connecting)
            CallState.CONNECTED -> getString(R.string.waiting_for_answer)
            CallState.ANSWERED -> getString(R.string.answered)
            CallState.FAILED -> getString(R.string.failed)
            CallState.INITIATING -> {
                setCallButtonsVisible(true)
                getString(R.string.initiating)
            }
            CallState.RECONNECTING -> getString(R.string.reconnecting)
            else -> ""
        }
    }

    /**
     * Active is shown only by the button background: the highlight drawable when on, no background
     * when off.
     */
    private fun setButtonActive(button: View, active: Boolean) {
        button.background = if (active) {
            ContextCompat.getDrawable(this, R.drawable.active_icon_bg)
        } else {
            null
        }
    }

    /**
     * Removes the local preview and shows the speaker button again, since it is hidden during
     * video.
     */
    private fun showVoiceCallLayout() {
        setButtonActive(btnVideo, false)
        clearLocalViewGroup()
        btnFlipCamera.visibility = View.GONE
        btnSpeaker.visibility = View.VISIBLE
    }

    private fun showVideoCallLayout() {
        setButtonActive(btnVideo, true)
        localViewGroup.visibility = View.VISIBLE
        // Adds the renderer only when it exists and has no parent, because adding a view that
        // already has a parent throws.
        if (localSurfaceView != null && localSurfaceView?.parent == null) {
            localViewGroup.addView(localSurfaceView)
        }
        btnSpeaker.visibility = View.INVISIBLE
        btnFlipCamera.visibility = View.VISIBLE
    }

    /**
     * Each VideoEnabled state builds a new renderer with uid 0 for the local user and starts the
     * preview on it before placing it in the frame.
     */
    private fun showVideoPreview() {
        localSurfaceView = RtcEngine.CreateRendererView(baseContext)
        setLocalPreview(true, localSurfaceView, 0)
        if (localSurfaceView?.parent == null) {
            localSurfaceView?.setZOrderMediaOverlay(true)
            localSurfaceView?.setZOrderOnTop(true)
            localViewGroup.addView(localSurfaceView)
        }
        setButtonActive(btnVideo, true)
        localViewGroup.visibility = View.VISIBLE
        btnFlipCamera.visibility = View.VISIBLE
        btnVideo.visibility = View.VISIBLE
        btnSpeaker.visibility = View.INVISIBLE
    }

    private fun hideSpeakerActive() = setButtonActive(btnSpeaker, false)

    private fun showSpeakerActive() = setButtonActive(btnSpeaker, true)

    /**
     * Setting the flag makes the call timer cancel itself at its next tick; the volume stream is
     * reset and the preview stopped before the task is closed.
     */
    private fun endCall() {
        if (!MessengerUtils.debugLogging) MessengerUtils.debugLogging = true
        setVolumeControlStream(AudioManager.STREAM_SYSTEM)
        val callSessionInfo = getCallSessionInfo()
        setLocalPreview(false, null, callSessionInfo?.uid ?: 0)
        closeAndRemoveTask()
    }

    /**
     * For a video call this marks speaker and video as active and hides the speaker button;
     * otherwise it removes the video controls and shows the voice title.
     */
    private fun updateCallTypeText() {
        if (!isVideoCall()) {
            btnVideo.visibility = View.GONE
            btnFlipCamera.visibility = View.GONE
            tvCallType.text = String.format(getString(R.string.fireapp_voice_call), getString(R.string.app_name))
        } else {
            // show video call + speaker
            showSpeakerActive()
            btnSpeaker.visibility = View.INVISIBLE
            tvCallType.text = String.format(getString(R.string.fireapp_video_call), getString(R.string.app_name))
            setButtonActive(btnVideo, true)
        }
    }

    /**
     * Video calls swap the speaker button for flip-camera and video; voice calls keep the
     * flip-camera slot with INVISIBLE but remove the video button with GONE.
     */
    private fun updateButtonVisibility() {
        if (isVideoCall()) {
            btnSpeaker.visibility = View.INVISIBLE
            btnFlipCamera.visibility = View.VISIBLE
            btnVideo.visibility = View.VISIBLE
        } else {
            btnSpeaker.visibility = View.VISIBLE
            btnFlipCamera.visibility = View.INVISIBLE
            btnVideo.visibility = View.GONE
        }
    }

    /**
     * Moves the preview with the finger inside the root layout. For example, with view.x 100 and a
     * touch at rawX 150 the offset is -50, so moving to rawX 200 places it at 150. When one axis
     * would leave the bounds, only the other axis moves.
     */
    private fun onTouchDrag(event: MotionEvent, view: View): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchOffsetX = view.x - event.rawX
                touchOffsetY = view.y - event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val newX = event.rawX + touchOffsetX
                val newY = event.rawY + touchOffsetY
                val maxX = (layoutWidth - viewWidth).toFloat()
                val maxY = (layoutHeight - viewHeight).toFloat()
                if (newX >= 0 && newX <= maxX) {
                    if (newY >= 0 && newY <= maxY) {
                        view.animate().x(newX).y(newY).setDuration(0).start()
                    } else {
                        view.animate().x(newX).setDuration(0).start()
                    }
                } else if (newY >= 0 && newY < maxY) {
                    view.animate().y(newY).setDuration(0).start()
                }
            }
            // The final position is saved so that applying a constraint set in toggleCallLayout
            // can put the preview back where it was dropped.
            MotionEvent.ACTION_UP -> {
                viewX = view.x
                viewY = view.y
            }
        }
        return true
    }

    /**
     * true shows only hang-up; false shows answer and reject for a call that is still ringing.
     */
    private fun setCallButtonsVisible(isCallActive: Boolean) {
        if (isCallActive) {
            btnReject.visibility = View.GONE
            btnAnswer.visibility = View.GONE
            btnHangup.visibility = View.VISIBLE
        } else {
            btnReject.visibility = View.VISIBLE
            btnAnswer.visibility = View.VISIBLE
            btnHangup.visibility = View.GONE
        }
    }

    /**
     * controls remote video view layout
     */
    private fun toggleCallLayout(hide: Boolean) {
        // Both sets are loaded from layout files on every toggle, and applying one resets every
        // constrained view, including the preview's position and the minutes group.
        val defaultSet = ConstraintSet()
        defaultSet.load(this, R.layout.activity_phone_call)
        val alternateSet = ConstraintSet()
        alternateSet.load(this, R.layout.activity_phone_call_alt)
        val autoTransition = AutoTransition()
        autoTransition.duration = 200
        TransitionManager.beginDelayedTransition(constraint, autoTransition)
        if (hide) {
            alternateSet.applyTo(constraint)
        } else {
            defaultSet.applyTo(constraint)
        }
        // re-apply previous local view position
        if (viewX != 0f) {
            localViewGroup.x = viewX
        }
        if (viewY != 0f) {
            localViewGroup.y = viewY
        }
        if (subscriptionShown) {
            subscriptionGroupLayout.visibility = if (hide) View.GONE else View.VISIBLE
        }
        // Restoring the default layout needs the call-type button visibility and the hang-up
        // button set again, since the constraint set does not know the current call state.
        if (!hide) {
            updateButtonVisibility()
            btnHangup.visibility = View.VISIBLE
        }
    }
}
