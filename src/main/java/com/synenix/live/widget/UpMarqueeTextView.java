/*
 * Replaces its text with a vertical slide: setText(String) moves the current text up by the view's
 * height while fading it out over 200 ms, then onAnimationEnd sets the stored text and slides it
 * up from below while fading in. Both animators are built lazily from the last measured height,
 * and onDraw drops them whenever the height changes so the next change rebuilds them with the new
 * distance.
 */
package com.synenix.live.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 向上跑马灯TextView
 */
public class UpMarqueeTextView extends TextView implements Animator.AnimatorListener {
    private AnimatorSet slideInAnimator;
    private AnimatorSet slideOutAnimator;
    /**
     * Height recorded at the last draw; it is 0 until the first draw, so earlier animations move
     * nowhere and only fade.
     */
    private float textHeight;
    /**
     * Text to show once the outgoing slide ends.
     */
    private String pendingText;

    public UpMarqueeTextView(Context context) {
        super(context);
    }

    public UpMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        if (height != textHeight) {
            textHeight = height;
            slideInAnimator = null;
            slideOutAnimator = null;
        }
    }

    private void animateOut() {
        ObjectAnimator translateY = ObjectAnimator.ofFloat(this, "translationY", 0, -textHeight);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
        slideOutAnimator = new AnimatorSet();
        slideOutAnimator.play(translateY).with(fadeOut);
        slideOutAnimator.setDuration(200);
        // Only the outgoing set has this listener, so the end of the incoming slide triggers
        // nothing further.
        slideOutAnimator.addListener(this);
    }

    private void animateIn() {
        // Starts one height below its resting place and rises to 0 as it fades in.
        ObjectAnimator translateY = ObjectAnimator.ofFloat(this, "translationY", textHeight, 0);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
        slideInAnimator = new AnimatorSet();
        slideInAnimator.play(translateY).with(fadeIn);
        slideInAnimator.setDuration(200);
    }

    /**
     * 滚动到指定文案
     *
     * @param text
     */
    public void setText(String text) {
        if (!TextUtils.isEmpty(text)) {
            pendingText = text;
            if (slideOutAnimator == null) {
                animateOut();
            }
            slideOutAnimator.start();
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Calls the TextView method directly, so this swap does not start another slide.
        super.setText(pendingText);
        if (slideInAnimator == null) {
            animateIn();
        }
        slideInAnimator.start();
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
