package com.synenix.live.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A picture that turns round and round while it is shown, such as the light behind the record
 * button. clearAni stops the turning and hides it. The turn is a property animation, so the
 * View's own clearAnimation does not stop it.
 */
public class LoopPicture extends AppCompatImageView {
    private static final long ROUND_DURATION = 3000L;

    private ObjectAnimator rotateAnimator;

    public LoopPicture(Context context) {
        super(context);
    }

    public LoopPicture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoopPicture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == View.VISIBLE) {
            startAni();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Turns only while it can be seen.
        if (changedView == this) {
            if (visibility == View.VISIBLE) {
                startAni();
            } else if (rotateAnimator != null) {
                rotateAnimator.cancel();
            }
        }
    }

    private void startAni() {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            rotateAnimator.setDuration(ROUND_DURATION);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setInterpolator(new LinearInterpolator());
        }
        if (!rotateAnimator.isStarted()) {
            rotateAnimator.start();
        }
    }

    /**
     * Stops the turning, puts the picture upright again and hides it.
     */
    public void clearAni() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        setRotation(0f);
        setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
