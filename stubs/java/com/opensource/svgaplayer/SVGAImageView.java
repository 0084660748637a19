/*
 * Stand-in for com.opensource.svgaplayer.SVGAImageView of the SVGAPlayer library, which no
 * registry serves. Plain stand-in: its animations have no frames, so a started animation finishes
 * at once, telling the callback onFinished from the main looper.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows an SVGADrawable and plays it; usable from layouts.
 */
public class SVGAImageView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SVGACallback callback;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    /**
     * Plays the drawable; the callback set by then (even right after this call) hears
     * onFinished.
     */
    public void startAnimation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }
}
