package com.synenix.live.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * 倒计时控件出现时的动画.
 */
public class AnimatorUtil {

    private static final long DURATION = 500L;

    private AnimatorUtil() {
    }

    /**
     * 淡入: alpha 0 到 1.
     */
    public static Animator getAlphaAnim(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(DURATION);
        return animator;
    }

    /**
     * 放大弹出: 从 0 放大到 1.2 再回到 1.
     */
    public static Animator getScaleAnim(View view) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1.2f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1.2f, 1f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        animator.setDuration(DURATION);
        return animator;
    }
}
