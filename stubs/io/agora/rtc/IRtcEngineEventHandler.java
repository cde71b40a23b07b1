// Stand-in for Agora RTC's IRtcEngineEventHandler (io.agora.rtc): the channel callbacks the app handles.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
    public void onConnectionStateChanged(int state, int reason) {}
}
