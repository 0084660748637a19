/*
 * Stand-in for io.agora.rtc.RtcEngine of the Agora RTC SDK 2.x, the real-time audio and video
 * engine, which no registry serves (what is served is 4.x under another package, and its native
 * engine cannot load on a JVM). Plain stand-in: joining a channel reports onJoinChannelSuccess
 * and leaving it reports onLeaveChannel, on the looper of the thread that created the engine, as
 * the engine would. No media flows: a remote user joins only when the media service says so (tests
 * play it through userJoined), which reports onUserJoined and, with video on, the first remote
 * video frame, as the engine does when that user's video arrives. The other audio, video, camera
 * and view settings are accepted and do nothing.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.agora.rtc.video.VideoCanvas;

/**
 * The one engine of the process, from create until destroy.
 */
public class RtcEngine {

    private static RtcEngine instance;

    private final IRtcEngineEventHandler eventHandler;
    private final Handler looperHandler;
    private String channel;
    private long joinTime;
    private boolean video;

    private RtcEngine(IRtcEngineEventHandler eventHandler) {
        this.eventHandler = eventHandler;
        Looper looper = Looper.myLooper();
        looperHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * @return the engine, made on the first call after destroy; its events go to handler
     */
    public static synchronized RtcEngine create(Context context, String appId,
                                                IRtcEngineEventHandler handler) throws Exception {
        if (instance == null) {
            instance = new RtcEngine(handler);
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * Joins the channel as uid; onJoinChannelSuccess follows.
     */
    public void joinChannel(String token, final String channelName, String optionalInfo, final int uid) {
        channel = channelName;
        joinTime = SystemClock.elapsedRealtime();
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onJoinChannelSuccess(channelName, uid,
                        (int) (SystemClock.elapsedRealtime() - joinTime));
            }
        });
    }

    /**
     * Leaves the channel joined; onLeaveChannel follows with the time spent in it.
     */
    public void leaveChannel() {
        if (channel == null) {
            return;
        }
        channel = null;
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinTime) / 1000);
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onLeaveChannel(stats);
            }
        });
    }

    /**
     * The media service's report that a remote user joined the channel: onUserJoined follows and,
     * with video on, onFirstRemoteVideoDecoded (no frame is decoded here, so its size is 0 x 0).
     */
    private void userJoined(final int uid) {
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                int elapsed = (int) (SystemClock.elapsedRealtime() - joinTime);
                eventHandler.onUserJoined(uid, elapsed);
                if (video) {
                    eventHandler.onFirstRemoteVideoDecoded(uid, 0, 0, elapsed);
                }
            }
        });
    }

    public void enableAudio() {
    }

    public void disableVideo() {
        video = false;
    }

    public void enableVideo() {
        video = true;
    }

    public void setVideoProfile(int profile, boolean swapWidthAndHeight) {
    }

    public void setupLocalVideo(VideoCanvas local) {
    }

    public void setupRemoteVideo(VideoCanvas remote) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void switchCamera() {
    }

    public void muteLocalAudioStream(boolean muted) {
    }

    public void muteAllRemoteVideoStreams(boolean muted) {
    }

    public void setEnableSpeakerphone(boolean enabled) {
    }
}
