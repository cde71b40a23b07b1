// Stand-in for Agora RTC's RtcEngine (io.agora.rtc): no media is sent; engines of this process that join the
// same channel see each other join and leave and see each other's video start and mute.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class RtcEngine {
    private static final Map<String, Map<Integer, RtcEngine>> channels = new HashMap<>();
    private static final List<RtcEngine> engines = new ArrayList<>();

    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private String channel;
    private int uid;
    private boolean video;
    private boolean localVideoMuted;
    private boolean speakerphone;

    /**
     * Each call makes a separate engine, so several can share a channel here, while Agora allows
     * only one RtcEngine per app.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("appId");
        RtcEngine engine = new RtcEngine();
        engine.addHandler(handler);
        synchronized (channels) { engines.add(engine); }
        return engine;
    }

    /** Leaves every channel; no engine works after this. */
    public static void destroy() {
        synchronized (channels) {
            for (RtcEngine engine : new ArrayList<>(engines)) engine.leaveChannel();
            engines.clear();
        }
    }

    public static SurfaceView CreateRendererView(Context context) { return new SurfaceView(context); }

    public void addHandler(IRtcEngineEventHandler handler) { if (handler != null) handlers.add(handler); }

    public void removeHandler(IRtcEngineEventHandler handler) { handlers.remove(handler); }

    private void each(Consumer<IRtcEngineEventHandler> event) { for (IRtcEngineEventHandler h : handlers) event.accept(h); }

    private boolean sendsVideo() { return video && !localVideoMuted; }

    /** Returns 0, or -17 when this engine is already in a channel or the uid is taken there. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        synchronized (channels) {
            Map<Integer, RtcEngine> members = channels.computeIfAbsent(channelName, k -> new HashMap<>());
            if (channel != null || members.containsKey(optionalUid)) return -17;
            channel = channelName;
            uid = optionalUid;
            each(h -> h.onConnectionStateChanged(2, 0));
            members.put(uid, this);
            each(h -> h.onJoinChannelSuccess(channelName, uid, 0));
            each(h -> h.onConnectionStateChanged(3, 1));
            for (RtcEngine other : new ArrayList<>(members.values())) {
                if (other == this) continue;
                each(h -> h.onUserJoined(other.uid, 0));
                other.each(h -> h.onUserJoined(uid, 0));
                if (other.sendsVideo()) each(h -> h.onFirstRemoteVideoDecoded(other.uid, 640, 360, 0));
                if (sendsVideo()) other.each(h -> h.onFirstRemoteVideoDecoded(uid, 640, 360, 0));
            }
            return 0;
        }
    }

    public int leaveChannel() {
        synchronized (channels) {
            if (channel == null) return 0;
            Map<Integer, RtcEngine> members = channels.get(channel);
            members.remove(uid);
            if (members.isEmpty()) channels.remove(channel);
            channel = null;
            for (RtcEngine other : new ArrayList<>(members.values())) other.each(h -> h.onUserOffline(uid, 0));
            each(h -> h.onConnectionStateChanged(1, 5));
            return 0;
        }
    }

    /** 1 disconnected, 3 connected. */
    public int getConnectionState() { return channel == null ? 1 : 3; }

    public int enableVideo() { video = true; return 0; }

    public int disableVideo() { video = false; return 0; }

    public int muteLocalVideoStream(boolean muted) {
        synchronized (channels) {
            localVideoMuted = muted;
            if (channel != null) for (RtcEngine other : channels.get(channel).values())
                if (other != this) other.each(h -> h.onUserMuteVideo(uid, muted));
            return 0;
        }
    }

    public int muteLocalAudioStream(boolean muted) { return 0; }

    public int muteRemoteVideoStream(int uid, boolean muted) { return 0; }

    public int setEnableSpeakerphone(boolean enabled) { speakerphone = enabled; return 0; }

    public boolean isSpeakerphoneEnabled() { return speakerphone; }

    public int switchCamera() { return 0; }

    /**
     * The canvas is ignored and nothing is rendered here, whereas Agora binds the given view to
     * show the local video.
     */
    public int setupLocalVideo(VideoCanvas local) { return 0; }

    public int setupRemoteVideo(VideoCanvas remote) { return 0; }

    /**
     * Ignored here, while Agora starts or stops camera capture.
     */
    public int enableLocalVideo(boolean enabled) { return 0; }

    public int startPreview() { return 0; }

    public int stopPreview() { return 0; }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) { return 0; }
}
