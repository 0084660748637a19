package com.synenix.live.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 匹配中的波纹: rings that grow out from the centre and fade, one after another, for as long as
 * the view is attached.
 */
public class FemaleRadarView extends View {
    private static final int RIPPLE_COUNT = 4;
    private static final long RIPPLE_DURATION = 3000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * 0..1 through one ripple period; ring i is ahead of it by i / RIPPLE_COUNT.
     */
    private float phase;

    public FemaleRadarView(Context context) {
        super(context);
        init();
    }

    public FemaleRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FemaleRadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#FF7D9B"));
    }

    /**
     * Starts the rings; a second call while they run changes nothing.
     */
    public void startRippleAnimation() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(RIPPLE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            float progress = (phase + (float) i / RIPPLE_COUNT) % 1f;
            // Each ring grows to the edge and fades out on the way.
            paint.setAlpha((int) (120 * (1f - progress)));
            canvas.drawCircle(cx, cy, maxRadius * progress, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
