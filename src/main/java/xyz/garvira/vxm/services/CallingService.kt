/*
 * Runs one voice or video call as an Android service that owns the RTC channel, ringing, audio
 * routing, proximity handling, call timers and the call notification. An incoming call enters
 * through onStartCommand, which shows CallingActivity and rings. The bound calling screen then
 * drives the call through CallStateBinder actions, and Connect or Answer launch startCall, which
 * joins the channel and writes the call record through CallRepository. RTC callbacks are posted to
 * the main looper, where they update the remote-uid maps and the call state, and every change
 * reaches the screen as a CallingViewState on the default EventBus. The first remote join cancels
 * the no-answer timeout and starts the duration timers. Every end path funnels into endCall, which
 * tears everything down and stops the service; after that the cancelled scope and disposed
 * composite cannot be reused.
 */
package xyz.garvira.vxm.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import audio.AudioFocusHelper
import call.CallEndReason
import call.CallEventListener
import call.CallState
import call.CallType
import calling.CallAction
import calling.CallingViewState
import app.chat.AudioRouteUtils
import chat.CallActionType
import helpers.NotificationHelper
import app.chat.ProximitySensor
import app.chat.RealmManager
import helpers.RingtonePlayer
import nb.JobDispatcher
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoEncoderConfiguration
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import limits.CallTimeCalculator
import app.functions.GroupCallPermission
import app.functions.SubscriptionFetcher
import org.greenrobot.eventbus.EventBus
import app.observers.AppSession
import app.observers.CallRepository
import timing.BuildVersion
import video.VideoConfigDefaults
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.calling.CallingActivity
import xyz.garvira.vxm.model.UserCallsSubscriptionResponse
import xyz.garvira.vxm.model.realms.FireCall
import xyz.garvira.vxm.utils.MyApp

class CallingService : Service(), ProximitySensor.ProximityListener,
        AudioManager.OnAudioFocusChangeListener, CallEventListener {

    // ── Binder ────────────────────────────────────────────────────────────
    inner class CallStateBinder : Binder() {
        /**
         * Each action toggles or replays service state and then posts the matching view events.
         * Connect and Answer hand off to startCall inside serviceScope because it suspends, while
         * the other actions run synchronously on the calling thread.
         */
        fun handleStateEvent(stateEvent: CallAction) {
            when (stateEvent) {
                is CallAction.Connect -> serviceScope.launch { startCall(stateEvent.fireCall, stateEvent.outgoing) }
                is CallAction.Speaker -> {
                    // The toggled value is written first, so the event posted next reflects the
                    // state after the toggle.
                    setSpeakerphoneOnState(!speakerphoneOn)
                    postViewEvent(if (speakerphoneOn) CallingViewState.SpeakerOn else CallingViewState.SpeakerOff)
                }
                is CallAction.Video -> {
                    // The flag is flipped before the engine call, so muteLocalVideoStream receives
                    // the inverse of the new state: turning video on unmutes the local stream.
                    setLocalVideoOn(!localVideoOn)
                    getEngine().muteLocalVideoStream(!localVideoOn)
                    postViewEvent(if (localVideoOn) CallingViewState.LocalVideoOn else CallingViewState.LocalVideoOff)
                }
                is CallAction.Microphone -> {
                    // Same order as video: flip the flag, then mute the engine to match it, then
                    // report the new muted state.
                    setAudioMuted(!isAudioMuted())
                    getEngine().muteLocalAudioStream(isAudioMuted())
                    postViewEvent(CallingViewState.MicMuted(isAudioMuted()))
                }
                is CallAction.FlipCamera -> getEngine().switchCamera()
                is CallAction.AddRemote -> if (getVideoUids()[stateEvent.uid] == false) getEngine().muteRemoteVideoStream(stateEvent.uid, false)
                is CallAction.Hangup -> {
                    // reportCallEnd ignores group calls, so only 1:1 calls notify the other side
                    // here; endCallWithReason then posts LOCAL_HUNG_UP and tears down.
                    fireCall?.let { reportCallEnd(it.callId, it.user.uid, outgoing) }
                    endCallWithReason(CallEndReason.LOCAL_HUNG_UP)
                }
                is CallAction.Resume -> {
                    MyApp.onCallingActivityResumed()
                    // For video calls, each remote uid whose stored flag is false is unmuted again
                    // after Pause. Every tracked uid is re-announced with its flag so the screen
                    // can rebuild its views, and uids without a value are skipped.
                    if (videoCall) {
                        for (uid in getVideoUids().keys) {
                            val muted = getVideoUids()[uid] ?: continue
                            if (!muted) getEngine().muteRemoteVideoStream(uid, false)
                            postViewEvent(CallingViewState.RemoteVideoAvailable(uid))
                            postViewEvent(CallingViewState.RemoteVideoMuted(uid, muted))
                        }
                    }
                }
                is CallAction.Pause -> {
                    MyApp.onCallingActivityPaused()
                    if (videoCall) {
                        for (uid in getVideoUids().keys) {
                            val muted = getVideoUids()[uid]
                            // Remote streams are muted while the screen is away, but the map is
                            // left untouched so Resume knows which ones to unmute.
                            if (muted != null && !muted) getEngine().muteRemoteVideoStream(uid, true)
                        }
                    }
                }
                is CallAction.WindowFocus -> {
                    val enabled = stateEvent.enabled
                    // proximityActive gates onNear, so the wake lock is taken only while the
                    // calling window has focus.
                    proximityActive = enabled
                    if (enabled) startProximitySensor() else stopProximitySensor()
                }
                is CallAction.Answer -> {
                    // Answer relies on a call already stored by onStartCommand; without one the
                    // action is ignored.
                    val call = fireCall ?: return
                    serviceScope.launch { startCall(call, true) }
                }
                is CallAction.Reject -> rejectCall()
                is CallAction.Finish -> endCallWithReason(CallEndReason.LOCAL_HUNG_UP)
                is CallAction.VolumeKey -> if (!outgoing) getRingtonePlayer()?.stop()
                is CallAction.SyncState -> {
                    // Replays the full current state so a newly bound or recreated screen matches
                    // the service. For a map {7:false, 9:true}, uid 7 is announced as available
                    // and unmuted, and uid 9 as muted.
                    postViewEvent(CallingViewState.CallStateChanged(getCallState()))
                    if (outgoing && hasAnsweredFlag()) postViewEvent(CallingViewState.CallAnswered)
                    if (localVideoOn) {
                        postViewEvent(CallingViewState.VideoEnabled)
                        postViewEvent(CallingViewState.LocalVideoOn)
                    } else {
                        postViewEvent(CallingViewState.LocalVideoOff)
                    }
                    postViewEvent(if (speakerphoneOn) CallingViewState.SpeakerOn else CallingViewState.SpeakerOff)
                    postViewEvent(CallingViewState.MicMuted(isAudioMuted()))
                    for (uid in getVideoUids().keys) {
                        if (getVideoUids()[uid] == false) {
                            postViewEvent(CallingViewState.RemoteVideoAvailable(uid))
                            postViewEvent(CallingViewState.RemoteVideoMuted(uid, false))
                        } else {
                            postViewEvent(CallingViewState.RemoteVideoMuted(uid, true))
                        }
                    }
                    // Call-time strings exist only after a subscription has been loaded, so before
                    // that the replay stops here.
                    val strings = getCallTimeStrings() ?: return
                    postViewEvent(CallingViewState.CallTimeUpdated(strings))
                }
            }
        }
    }

    private val binder        = CallStateBinder()
    /**
     * Mirrored to the screen through setCallState; it is NONE both before a call and after
     * endCall.
     */
    private var callState       = CallState.NONE
    private var proximityActive = false
    private var speakerphoneOn  = false
    private var audioMuted      = false
    private var localVideoOn    = false
    private var callActive      = false
    private var outgoing = false
    private var channelName = ""

    /**
     * Seconds since the call was established; written by the one-second timer and saved to Realm
     * in endCall.
     */
    private var callDuration : Long = 0L
    private var fireCall : FireCall? = null
    /**
     * Maps each remote uid to whether its video is muted. The value is false once a frame is
     * decoded or the stream is unmuted, and true after a mute event; Resume and SyncState use it
     * to restore streams.
     */
    private var videoUids = HashMap<Int, Boolean>()
    /**
     * Remote uids currently in the channel; only their presence matters. If it is empty when a
     * user joins, that join is the first answer, and if it becomes empty after a leave, a 1:1 call
     * ends.
     */
    private val joinedUids = HashMap<Int, Boolean>()

    // ── Sensors / helpers ─────────────────────────────────────────────────
    private var proximitySensor: ProximitySensor? = null
    private var audioManager: AudioManager? = null
    private var ringtonePlayer: RingtonePlayer? = null

    private val disposables      = CompositeDisposable()

    private var stateHolder = AppSession()
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Runs on the Main dispatcher, so startCall and subscription fetches run on the main thread.
     * SupervisorJob keeps one failing child from cancelling the others, and endCall cancels the
     * whole scope.
     */
    private val serviceScope     = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val repositoryQb by lazy { SubscriptionFetcher() }
    private val callManager = CallRepository()

    /**
     * establishTimer counts seconds, durationTimer counts minutes for the call limit, and
     * timeoutTimer fires the no-answer end. A null value means not started, which is how
     * startTimers and onCallEstablished avoid starting duplicates.
     */
    private var establishTimer : Disposable? = null
    private var durationTimer  : Disposable? = null
    private var timeoutTimer   : Disposable? = null

    /**
     * Set on any remote join and not cleared here; SyncState uses it to re-announce CallAnswered.
     */
    private var hasAnswered  = false
    /**
     * Minutes allowed for this call, replaced by the daily minutes from the subscription. Until
     * then, onMinutePassed checks against 1, so it ends the call once elapsed reaches 3.
     */
    private var remainingTime      = 1L
    /** The delay of the no-answer timeout. */
    private val noAnswerTimeoutSeconds = 30L
    private var callTimeStrings: BuildVersion? = null
    private var subscriptionResponse: UserCallsSubscriptionResponse? = null
    /**
     * -1 means no id is allocated yet; see getNotificationId.
     */
    private var notificationId         = -1
    private var videoCall         = false

    // ── Lifecycle ─────────────────────────────────────────────────────────
    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Helpers are created once per service instance; onStartCommand later asserts audioManager is
     * non-null.
     */
    override fun onCreate() {
        super.onCreate()
        audioManager   = getSystemService(AUDIO_SERVICE) as AudioManager
        proximitySensor = ProximitySensor(this, this)
        ringtonePlayer  = RingtonePlayer(this)
    }

    /**
     * Destroying the service runs the same teardown as hanging up, so the channel is left and the
     * notifications are cleared.
     */
    override fun onDestroy() {
        endCall()
        super.onDestroy()
    }

    /**
     * Removing the app's task also ends the call.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        endCall()
    }

    /**
     * Focus changes are ignored; the service is only the listener that requestAudioFocus registers
     * and endCall abandons.
     */
    override fun onAudioFocusChange(focusChange: Int) {}

    /**
     * Reads call-action-type and call-id. INCOMING sets up the ringing screen only when the stored
     * call exists and no call is active, REJECT declines, and any other type or a missing extra
     * does nothing.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.hasExtra("call-action-type")) {
            val type = intent.getIntExtra("call-action-type", -1)
            val callId = intent.getStringExtra("call-id")
            if (type == CallActionType.INCOMING) {
                val call = RealmManager.getInstance().getFireCall(callId)
                // The app-wide in-call flag keeps a second incoming call from taking over while
                // one is active.
                if (call != null && !MyApp.isInCall()) {
                    MyApp.setInCall(true)
                    fireCall = call
                    outgoing = true
                    val callerUid = call.user.uid
                    val screen = Intent(this, CallingActivity::class.java)
                    screen.putExtra("call-direction", 4)
                    screen.putExtra("call-type", call.type)
                    screen.putExtra("call-id", call.callId)
                    screen.putExtra("uid", callerUid)
                    screen.putExtra("phone", call.phone)
                    screen.putExtra("call-action-type", CallActionType.INCOMING)
                    screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(screen)
                    val notificationHelper = NotificationHelper(this)
                    // Foreground starts with the incoming notification. The same cached id is used
                    // later, so the ongoing-call notification replaces this one.
                    notificationHelper.createIncomingCallNotification(call, getNotificationId()).also {
                        startForeground(getNotificationId(), it)
                    }
                    // The phone rings only in normal ringer mode; silent and vibrate modes get
                    // neither the focus request nor the ringtone.
                    if (ringtonePlayer != null && audioManager!!.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        requestAudioFocus(0)
                        ringtonePlayer!!.playRingtone()
                    }
                    // The answering side also gets the no-answer timeout.
                    startTimers()
                    // For 1:1 calls, the appearance of an end record means the caller gave up,
                    // which is shown as REMOTE_REJECTED.
                    if (!call.isGroupCall) {
                        callManager.listenForCallEnd(call.callId, call.user.uid, outgoing)
                            .subscribe({ snapshot ->
                                if (snapshot.exists()) endCallWithReason(CallEndReason.REMOTE_REJECTED)
                            }, {})
                            .addTo(disposables)
                    }
                }
            } else if (type == CallActionType.REJECT) {
                rejectCall()
            }
        }
        // START_NOT_STICKY means a killed service is not recreated with a null intent, which this
        // non-null parameter could not accept.
        return START_NOT_STICKY
    }

    // ── Proximity callbacks ───────────────────────────────────────────────
    override fun onFar() {
        // The lock is released whenever the phone moves away, regardless of proximityActive.
        proximitySensor?.releaseWakeLock()
    }

    override fun onNear() {
        // The lock is acquired only when the calling window has focus, as set by the WindowFocus
        // action.
        if (proximityActive) proximitySensor?.acquireWakeLock()
    }

    // ── RTC callbacks ─────────────────────────────────────────────────────
    override fun onUserOffline(uid: Int, reason: Int) {
        // Removes the uid from both maps, then decides whether any remote video remains and
        // whether a 1:1 call has lost its only peer.
        Handler(Looper.getMainLooper()).post {
            videoUids.remove(uid)
            joinedUids.remove(uid)
            postViewEvent(CallingViewState.RemoteUserLeft(uid))
            // all() is true for an empty map, so the placeholder is also shown when every
            // remaining stream is muted.
            if (videoUids.isEmpty() || areAllVideoMuted()) {
                postViewEvent(CallingViewState.NoRemoteVideo)
            }
            // Group calls stay open when everyone else leaves; only a 1:1 call ends with
            // REMOTE_HUNG_UP.
            if (joinedUids.isEmpty()) {
                val call = fireCall
                if (call != null && !call.isGroupCall) {
                    endCallWithReason(CallEndReason.REMOTE_HUNG_UP)
                }
            }
        }
    }

    override fun onRemoteVideoDecoded(uid: Int, elapsed: Int) {
        Handler(Looper.getMainLooper()).post {
            // A decoded frame marks the uid as unmuted, even for a uid not seen before.
            videoUids[uid] = false
            postViewEvent(CallingViewState.RemoteVideoAvailable(uid))
        }
    }

    override fun onRtcEvent(type: Int, data: Array<Any>) {
        Handler(Looper.getMainLooper()).post {
            when (type) {
                // remote video muted: (uid, muted)
                6 -> {
                    val remoteUid = data[0] as Int
                    val muted = data[1] as Boolean
                    videoUids[remoteUid] = muted
                    postViewEvent(CallingViewState.RemoteVideoMuted(remoteUid, muted))
                }
                // connection state changed: (state, reason)
                19 -> {
                    // A non-Int state, or any state other than 2 to 5, leaves the call state
                    // untouched.
                    val state = data[0] as? Int ?: return@post
                    val newState = when (state) {
                        2 -> CallState.CONNECTING
                        3 -> CallState.CONNECTED
                        4 -> CallState.RECONNECTING
                        5 -> CallState.FAILED
                        else -> return@post
                    }
                    setCallState(newState)
                }
            }
        }
    }

    override fun onUserJoined(uid: Int) {
        Handler(Looper.getMainLooper()).post {
            // Any join marks the call as answered for SyncState.
            hasAnswered = true
            // Only the first remote join establishes the call; later participants are just
            // recorded.
            if (joinedUids.isEmpty()) {
                setCallState(CallState.ANSWERED)
                onCallEstablished()
            }
            joinedUids[uid] = true
        }
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        Handler(Looper.getMainLooper()).post {
            postViewEvent(CallingViewState.LocalUserJoined(uid))
        }
    }

    // ── Public API ────────────────────────────────────────────────────────
    fun endCallWithReason(reason: CallEndReason) {
        // The reason is posted before teardown so the screen can show it before the finish
        // broadcast closes it.
        postViewEvent(CallingViewState.CallEnded(reason))
        endCall()
    }

    fun postViewEvent(viewEvent: CallingViewState) {
        EventBus.getDefault().post(viewEvent)
    }

    fun setSpeakerphoneOnState(isOn: Boolean) {
        speakerphoneOn = isOn
        // Speaker and proximity exclude each other: with the speaker on, the sensor stops and its
        // wake lock is released. Turning the speaker off restarts the sensor, subject to the
        // checks in startProximitySensor.
        getRtcEngine().setEnableSpeakerphone(speakerphoneOn)
        if (isOn) stopProximitySensor() else startProximitySensor()
    }

    fun getRingtonePlayer() = ringtonePlayer

    /**
     * Sets up and joins the RTC channel for the given call, then writes or watches the call record
     * depending on outgoing and the group flag. Any failure ends the call through
     * endCallWithReason.
     */
    suspend fun startCall(fireCall: FireCall, outgoing: Boolean) {
        MyApp.setInCall(true)
        this.fireCall = fireCall
        this.outgoing = outgoing
        setCallState(CallState.INITIATING)
        // Any exception from the permission check counts as a refusal and ends the call with
        // LIMIT_REACHED.
        val canJoin = try {
            GroupCallPermission.canJoinGroupCall(fireCall)
        } catch (e: Exception) {
            false
        }
        if (!canJoin) {
            Toast.makeText(this, R.string.max_call_particpant_reached, Toast.LENGTH_SHORT).show()
            endCallWithReason(CallEndReason.LIMIT_REACHED)
            return
        }
        // The service is registered with the app only after the check passes; endCall unregisters
        // it.
        getMyApp().registerCallingService(this)
        channelName = fireCall.callId
        // Video calls configure the encoder before enabling video and start with the local camera
        // on; voice calls disable video on the engine.
        if (fireCall.isVideo) {
            setLocalVideoOn(true)
            videoCall = true
            applyDefaultVideoConfig()
            getRtcEngine().enableVideo()
            postViewEvent(CallingViewState.VideoEnabled)
        } else {
            getRtcEngine().disableVideo()
        }
        // Only the field changes here; SyncState and startProximitySensor read it.
        speakerphoneOn = fireCall.isVideo
        // Starts the no-answer timeout unless onStartCommand already started it.
        startTimers()
        // A time-derived value is the RTC uid for this session.
        val uid = generateRtcUid()
        // The uid is the low 31 bits of the current millisecond time; a time whose low bits are 5
        // gives uid 5. It is stored in the session so createCall and answerCall send the same id.
        getCallSession().uid = uid
        if (fireCall.direction == 4) answerCall(fireCall)
        // joinChannel returns 0 on success. The foreground notification starts either way, and a
        // non-zero result ends the call with ERROR below.
        val joinResult = joinChannel(channelName, uid)
        startForegroundCall()
        // When outgoing is false, the calling tone plays and the subscription is fetched at once
        // for the call-time limit.
        if (!outgoing) {
            ringtonePlayer?.playCallingTone()
            fetchSubscription()
        }
        if (joinResult == 0) {
            if (!outgoing) {
                // When outgoing is false, the call record is created (group or 1:1), and a failed
                // write ends the call with ERROR. 1:1 calls also watch for the other side ending.
                if (fireCall.isGroupCall) {
                    callManager.createGroupCall(fireCall, fireCall.user.uid, getCallSession().uid)
                        .subscribe({}, { endCallWithReason(CallEndReason.ERROR) })
                        .addTo(disposables)
                } else {
                    callManager.createCall(fireCall, fireCall.user.uid, getCallSession().uid)
                        .subscribe({}, { endCallWithReason(CallEndReason.ERROR) })
                        .addTo(disposables)
                    callManager.listenForCallEnd(fireCall.callId, fireCall.user.uid, outgoing)
                        .subscribe({ snapshot ->
                            if (snapshot.exists()) endCallWithReason(CallEndReason.REMOTE_HUNG_UP)
                        }, {})
                        .addTo(disposables)
                }
            } else if (fireCall.isGroupCall) {
                // When outgoing is true, only group calls watch for the group end, and any
                // emission ends the call.
                callManager.listenForGroupCallEnd(fireCall.callId, fireCall.user.uid)
                    .subscribe({ endCallWithReason(CallEndReason.REMOTE_HUNG_UP) }, {})
                    .addTo(disposables)
            }
        } else {
            endCallWithReason(CallEndReason.ERROR)
        }
    }

    // ── Call flow ─────────────────────────────────────────────────────────
    private fun onCallEstablished() {
        // Stops the no-answer timeout, starts the timers, silences the ringtone, routes audio to
        // Bluetooth if connected and marks the call active.
        timeoutTimer?.dispose()
        postViewEvent(CallingViewState.CallEstablished)
        if (isIncomingCall()) fetchSubscription()
        if (establishTimer == null) {
            // The null check keeps a second call to this method from stacking timers. interval
            // counts from 0, so after the first second callDuration is 1 while DurationTick
            // carries 0.
            establishTimer = Observable.interval(1, TimeUnit.SECONDS)
                .subscribe({ interval ->
                    callDuration = interval + 1
                    postViewEvent(CallingViewState.DurationTick(interval))
                }, {})
                .addTo(disposables)
        }
        // Minute checks against the limit run only when isIncomingCall holds.
        if (isIncomingCall() && durationTimer == null) {
            durationTimer = Observable.interval(1, TimeUnit.MINUTES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ minutes -> onMinutePassed(minutes) }, {})
                .addTo(disposables)
        }
        ringtonePlayer?.stop()
        // Bluetooth SCO is enabled only when Bluetooth audio is already connected.
        if (AudioRouteUtils.isBluetoothAudioOn(audioManager)) setBluetoothScoEnabled(true)
        setCallActive(true)
        // For direction 4, the call is marked answered remotely and in Realm, and the ringing
        // notification is replaced by the ongoing one under the same id.
        fireCall?.let { call ->
            if (call.direction == 4) {
                answerCall(call)
                RealmManager.getInstance().setCallAnswered(call.callId)
                val notificationHelper = NotificationHelper(this)
                val notification = notificationHelper.createOngoingCallNotification(call, getNotificationId())
                notificationHelper.updateNotification(getNotificationId(), notification)
            } else if (call.direction == 1 && call.isGroupCall) {
                answerCall(call)
            }
        }
    }

    // Warns five minutes before the limit and ends the call two minutes after it.
    private fun onMinutePassed(minutes: Long) {
        // minutes starts at 0, so elapsed is the whole minutes passed. With remainingTime 30, the
        // warning fires at minute 25 and the call ends at minute 32.
        val elapsed = minutes + 1L
        subscriptionResponse?.let { updateCallTime(elapsed, it) }
        if (elapsed == remainingTime - 5) {
            callLiveData.value = true
        }
        if (elapsed >= remainingTime + 2L) {
            endCallWithReason(CallEndReason.LIMIT_REACHED)
        }
    }

    /**
     * Group calls record the local RTC uid as the answerer; 1:1 calls write a plain answered flag.
     * Errors are ignored.
     */
    private fun answerCall(callEntity: FireCall) {
        if (callEntity.isGroupCall) {
            callManager.setCallAnswered(callEntity.callId, callEntity.user.uid, getCallSession().uid)
                .subscribe({}, {})
                .addTo(disposables)
        } else {
            callManager.setCallAnswered(callEntity.callId, callEntity.user.uid, true)
                .subscribe({}, {})
                .addTo(disposables)
        }
    }

    /**
     * Posts LOCAL_REJECTED and declines through JobDispatcher: group calls use declineGroupCall
     * and 1:1 calls use reportCallEnd. Teardown runs even when no call is stored.
     */
    private fun rejectCall() {
        fireCall?.let { call ->
            postViewEvent(CallingViewState.CallEnded(CallEndReason.LOCAL_REJECTED))
            if (call.isGroupCall) {
                JobDispatcher.declineGroupCall(this, call.callId, call.user.uid)
            } else {
                reportCallEnd(call.callId, call.user.uid, outgoing)
            }
        }
        endCall()
    }

    private fun reportCallEnd(sessionId: String, callerUid: String, isOutgoing: Boolean) {
        // The group flag is read from the stored call, not from the parameters, so nothing is
        // reported when no call is stored.
        fireCall?.let { call ->
            if (!call.isGroupCall)
                JobDispatcher.endCall(this, sessionId, callerUid, isOutgoing)
        }
    }

    private fun startTimers() {
        if (timeoutTimer == null) {
            // A delayed completion fires onNoAnswerTimeout 30 seconds later on the main thread.
            timeoutTimer = Completable.complete()
                .delay(noAnswerTimeoutSeconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onNoAnswerTimeout() }, {})
                .addTo(disposables)
        }
    }

    private fun onNoAnswerTimeout() {
        // The other side is told only for 1:1 calls; the call ends as NO_ANSWER.
        fireCall?.let { reportCallEnd(it.callId, it.user.uid, outgoing) }
        endCallWithReason(CallEndReason.NO_ANSWER)
    }

    private fun startForegroundCall() {
        setCallActive(true)
        // With a stored call, the service enters the foreground with the ongoing-call
        // notification, saves the call to Realm and takes audio focus.
        fireCall?.let { call ->
            startForeground(getNotificationId(),
                    NotificationHelper(this).createOngoingCallNotification(call, getNotificationId()))
            RealmManager.getInstance().saveFireCall(call)
            requestAudioFocus(0)
        }
    }

    private fun endCall() {
        // Cancelled first so a startCall or subscription fetch still in flight cannot act on the
        // torn-down service.
        serviceScope.cancel()
        videoUids.clear()
        joinedUids.clear()
        setCallState(CallState.NONE)
        localVideoOn = false
        // Leaving also resets the app's call session, clearing the uid and channel name kept
        // there.
        leaveChannel()
        setCallActive(false)
        ringtonePlayer?.stop()
        setBluetoothScoEnabled(false)
        audioManager?.let { AudioFocusHelper.abandonAudioFocus(it, this, audioFocusRequest) }
        stopProximitySensor()
        // The duration is saved before callDuration is reset below.
        fireCall?.let {
            RealmManager.getInstance().setCallDuration(it.callId, callDuration.toInt())
        }
        NotificationHelper(this).cancelNotifications()
        // Resetting the id makes the next call allocate a fresh one.
        notificationId = -1
        getMyApp().unregisterCallingService(this)
        establishTimer?.dispose()
        timeoutTimer?.dispose()
        establishTimer = null
        durationTimer?.dispose()
        durationTimer = null
        timeoutTimer = null
        // Clears the five-minute warning for observers.
        callLiveData.value = false
        callDuration = 0
        // Disposing the composite stops every Rx subscription, including repository listeners;
        // anything added afterwards is disposed immediately.
        disposables.dispose()

        // Tells the calling screen to close.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("finish_calling_activity"))

        // Removes the notification with the foreground state, then stops the service.
        stopForeground(true)
        stopSelf()
    }

    /**
     * Bonus minutes grow by the elapsed minutes and daily minutes shrink by them. With 60 daily
     * minutes after 10 minutes, the daily string is "50".
     */
    private fun updateCallTime(
        durationCount: Long,
        subscription: UserCallsSubscriptionResponse
    ) {
        // Requires a stored call.
        val isGroupCall = fireCall!!.isGroupCall
        val bonus      = CallTimeCalculator.getBonusMinutes(subscription, isGroupCall) + durationCount
        val remaining  = CallTimeCalculator.getRemainingMinutes(subscription, isGroupCall)
        val daily      = CallTimeCalculator.getDailyMinutes(subscription, isGroupCall) - durationCount
        val strings = BuildVersion(remaining.toString(), bonus.toString(), daily.toString())
        callTimeStrings = strings
        postViewEvent(CallingViewState.CallTimeUpdated(strings))
    }

    private fun fetchSubscription() {
        // Errors are swallowed, so a failed fetch keeps the previous remainingTime.
        serviceScope.launch {
            try {
                val response = repositoryQb.fetchSubscription()
                subscriptionResponse = response
                if (response != null) {
                    updateCallTime(0L, response)
                }
                // remainingTime is updated even when the response is null; the calculator receives
                // it as is.
                remainingTime = CallTimeCalculator.getDailyMinutes(response, fireCall!!.isGroupCall)
            } catch (_: Exception) {
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────
    private fun isIncomingCall() = fireCall?.direction == 1

    /**
     * These helpers assert that MyApp has created the call session and RTC engine before they are
     * used.
     */
    private fun getCallSession() = getMyApp().callSession!!

    private fun getMyApp() = application as MyApp

    private fun getRtcEngine(): RtcEngine = getMyApp().rtcEngine!!

    private fun getEngine()  = getRtcEngine()

    private fun getNotificationId(): Int {
        // The id is allocated lazily once per call, so the incoming and ongoing notifications
        // share it until endCall resets it.
        if (notificationId == -1) notificationId = NotificationHelper.nextNotificationId()
        return notificationId
    }

    // Current time reduced to a non-negative Int
    private fun generateRtcUid() =
        0x7fffffff and (System.currentTimeMillis() and 0x7fffffffL or 0x80000000L).toInt()

    private fun joinChannel(channelName: String, uid: Int): Int {
        this.channelName = channelName
        // The session's channel name is set only when the join succeeds.
        return getRtcEngine().joinChannel(null, channelName, null, uid).also { if (it == 0) getCallSession().channelName = channelName }
    }

    private fun leaveChannel() { getCallSession().channelName = null; getRtcEngine().leaveChannel(); getCallSession().reset() }

    private fun requestAudioFocus(focusGain: Int) {
        val am = audioManager
        // The returned request is kept so endCall can abandon the same focus; it is null when
        // there is no AudioManager.
        audioFocusRequest = if (am != null) AudioFocusHelper.requestAudioFocus(am, this, focusGain, 1) else null
    }

    private fun setBluetoothScoEnabled(enabled: Boolean) {
        // Enabling switches to normal mode, turns SCO on, then enters in-call mode; disabling
        // reverses this and returns to normal mode.
        if (enabled) {
            audioManager?.mode = AudioManager.MODE_NORMAL
            audioManager?.isBluetoothScoOn = true
            audioManager?.startBluetoothSco()
            audioManager?.mode = AudioManager.MODE_IN_CALL
        } else {
            audioManager?.isBluetoothScoOn = false
            audioManager?.stopBluetoothSco()
            audioManager?.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Keeps the service flag and the app-wide in-call flag in step.
     */
    private fun setCallActive(active: Boolean) { callActive = active; MyApp.setInCall(active) }

    private fun setLocalVideoOn(on: Boolean)   { localVideoOn   = on }
    private fun setAudioMuted(muted: Boolean)  { audioMuted     = muted }
    /**
     * Every change is posted, including the NONE set during endCall.
     */
    private fun setCallState(state: CallState) {
        callState = state
        postViewEvent(CallingViewState.CallStateChanged(state))
    }
    private fun getCallState()     = callState

    private fun isAudioMuted()        = audioMuted
    private fun hasAnsweredFlag()  = hasAnswered
    private fun areAllVideoMuted()    = videoUids.values.all { it }
    private fun getVideoUids() = videoUids
    private fun getCallTimeStrings() = callTimeStrings

    private fun startProximitySensor() {
        // The sensor is used only on voice calls without a headset or speaker.
        if (fireCall?.isVideo == true) return
        if (!AudioRouteUtils.isHeadsetAudioConnected(audioManager) && !speakerphoneOn)
            proximitySensor?.startListening()
    }

    private fun stopProximitySensor() { proximitySensor?.stopListening(); proximitySensor?.releaseWakeLock() }

    private fun applyDefaultVideoConfig() {
        val dims = VideoConfigDefaults.getDimensions()
        val fps = VideoConfigDefaults.getFrameRate()
        setVideoEncoderConfig(dims, fps)
    }

    /**
     * The encoder is locked to portrait orientation.
     */
    private fun setVideoEncoderConfig(
        dimensions: VideoEncoderConfiguration.VideoDimensions,
        frameRate: VideoEncoderConfiguration.FRAME_RATE
    ) =
     getRtcEngine()
            .setVideoEncoderConfiguration(
                VideoEncoderConfiguration(
                    dimensions, frameRate,
                    0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
                )
            )

    companion object {
        // Shared by all instances: onMinutePassed sets it to true for the five-minute warning, and
        // endCall resets it to false.
        private val callLiveData = MutableLiveData<Boolean>(false)
        fun getCallLiveData(): LiveData<Boolean> = callLiveData

        // onStartCommand reads only call-action-type and call-id from this intent.
        fun createIntent(context: Context, call: FireCall, actionType: Int): Intent {
            return Intent(context, CallingService::class.java).apply {
                putExtra("call-type", call.type)
                putExtra("call-direction", call.direction)
                putExtra("call-id", call.callId)
                putExtra("uid", call.user.uid)
                putExtra("phone", call.phone)
                putExtra("is_video", call.isVideo)
                putExtra("call-action-type", actionType)
            }
        }
    }
}
