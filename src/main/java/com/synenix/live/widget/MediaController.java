package com.synenix.live.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pili.pldroid.player.IMediaController;
import com.synenix.live.R;

/**
 * Controls for a PLVideoView: a thin line along the bottom of the video showing how far it has
 * played and how much is buffered. Playing and pausing are left to the page's own gestures.
 */
public class MediaController extends FrameLayout implements IMediaController {
    private static final long UPDATE_INTERVAL = 500L;

    private final ProgressBar progressBar;
    private android.widget.MediaController.MediaPlayerControl player;

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public MediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this);
        progressBar = (ProgressBar) findViewById(R.id.pb_media_progress);
    }

    @Override
    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        this.player = player;
        updateProgress();
    }

    /**
     * Places the line along the bottom of the player view.
     */
    @Override
    public void setAnchorView(View view) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (view instanceof FrameLayout) {
            ((FrameLayout) view).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        int duration = player.getDuration();
        // Nothing is known of the length until the video is prepared.
        if (duration <= 0) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            return;
        }
        progressBar.setMax(duration);
        progressBar.setProgress(player.getCurrentPosition());
        progressBar.setSecondaryProgress(duration / 100 * player.getBufferPercentage());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(updateTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(updateTask);
        super.onDetachedFromWindow();
    }
}
