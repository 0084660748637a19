package com.synenix.live.util;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * 抖动动画.
 */
public class ShakeAnimationUtil {

    private static final long TADA_DURATION = 1000L;

    private ShakeAnimationUtil() {
    }

    /**
     * "Tada": the view shrinks a little, then swings left and right while slightly enlarged, and
     * settles back to its normal size and angle.
     */
    public static ObjectAnimator tada(View view) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.4f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.6f, 1.1f),
                Keyframe.ofFloat(.7f, 1.1f),
                Keyframe.ofFloat(.8f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, .9f),
                Keyframe.ofFloat(.2f, .9f),
                Keyframe.ofFloat(.3f, 1.1f),
                Keyframe.ofFloat(.4f, 1.1f),
                Keyframe.ofFloat(.5f, 1.1f),
                Keyframe.ofFloat(.6f, 1.1f),
                Keyframe.ofFloat(.7f, 1.1f),
                Keyframe.ofFloat(.8f, 1.1f),
                Keyframe.ofFloat(.9f, 1.1f),
                Keyframe.ofFloat(1f, 1f));
        float shake = 3f;
        PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.1f, -shake),
                Keyframe.ofFloat(.2f, -shake),
                Keyframe.ofFloat(.3f, shake),
                Keyframe.ofFloat(.4f, -shake),
                Keyframe.ofFloat(.5f, shake),
                Keyframe.ofFloat(.6f, -shake),
                Keyframe.ofFloat(.7f, shake),
                Keyframe.ofFloat(.8f, -shake),
                Keyframe.ofFloat(.9f, shake),
                Keyframe.ofFloat(1f, 0f));
        return ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotation).setDuration(TADA_DURATION);
    }
}
