/*
 * Stand-in for io.agora.rtc.IRtcEngineEventHandler of the Agora RTC SDK 2.x, which no registry
 * serves (what is served is 4.x under another package): the events that the engine reports.
 */
package io.agora.rtc;

/**
 * Events of an RtcEngine, delivered on the looper of the thread that created it. Every method
 * does nothing unless overridden.
 */
public abstract class IRtcEngineEventHandler {

    /**
     * Call statistics reported when the channel is left.
     */
    public static class RtcStats {
        /** Seconds spent in the channel. */
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }

    public void onError(int err) {
    }
}
