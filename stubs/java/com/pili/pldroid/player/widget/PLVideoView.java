/*
 * Stand-in for com.pili.pldroid.player.widget.PLVideoView of the PLDroid player SDK, which no
 * registry serves. Written from the app's callers on Android's own VideoView (MediaPlayer):
 * plays a path or URL, loops, mutes, and fits or fills its frame.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

/**
 * Video player view; usable from layouts. Errors are swallowed, with no dialog.
 */
public class PLVideoView extends FrameLayout {

    /** The video fills the view, cropped to keep its shape. Any other ratio fits it inside. */
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;

    private final VideoView videoView;
    private MediaPlayer mediaPlayer;
    private PLOnPreparedListener onPreparedListener;
    private PLOnCompletionListener onCompletionListener;
    private PLOnVideoSizeChangedListener onVideoSizeChangedListener;
    private int aspectRatio;
    private boolean looping;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private long openTime;
    private int videoWidth;
    private int videoHeight;

    public PLVideoView(Context context) {
        this(context, null);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                mp.setLooping(looping);
                mp.setVolume(leftVolume, rightVolume);
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                applyAspectRatio();
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared((int) (SystemClock.elapsedRealtime() - openTime));
                }
                if (onVideoSizeChangedListener != null && videoWidth > 0 && videoHeight > 0) {
                    onVideoSizeChangedListener.onVideoSizeChanged(videoWidth, videoHeight);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mediaPlayer = null;
                return true;
            }
        });
    }

    public void setVideoPath(String path) {
        mediaPlayer = null;
        openTime = SystemClock.elapsedRealtime();
        videoView.setVideoPath(path);
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    public void stopPlayback() {
        mediaPlayer = null;
        videoView.stopPlayback();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setDisplayAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        applyAspectRatio();
    }

    public void setMediaController(IMediaController controller) {
        controller.setMediaPlayer(videoView);
        controller.setAnchorView(this);
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                applyAspectRatio();
            }
        });
    }

    /**
     * Fit: the video view fills the frame and keeps the video's shape inside it. Paved: the video
     * view is scaled past the frame so the video covers it, centred and cropped.
     */
    private void applyAspectRatio() {
        LayoutParams params = (LayoutParams) videoView.getLayoutParams();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (aspectRatio == ASPECT_RATIO_PAVED_PARENT && videoWidth > 0 && videoHeight > 0
                && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
            width = Math.round(videoWidth * scale);
            height = Math.round(videoHeight * scale);
        }
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            videoView.setLayoutParams(params);
        }
    }
}
