package com.synenix.live.present.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.synenix.live.R;

/**
 * Stack of bitmap layers, each drawn by a SubSweepView, that slide in together from the left when
 * startSweep runs. Before the first sweep every layer sits fully off to the left, so nothing
 * shows.
 */
public class SweepView extends FrameLayout {

    private static final long SWEEP_DURATION = 400;

    public interface OnSweepListener {
        void onSweepStart(SweepView sv, Layer[] layers);

        void onSweepEnd(SweepView sv, Layer[] layers);
    }

    /**
     * One swept bitmap with the clip shape of SubSweepView: 1 has round ends, 2 square ones.
     */
    public static class Layer {
        private final Bitmap bitmap;
        private final int shape;
        private SubSweepView view;

        public Layer(Bitmap bitmap, int shape) {
            this.bitmap = bitmap;
            this.shape = shape;
        }
    }

    public static class Factory {

        /**
         * Two layers as wide as the screen: a band in the primary colour that fades out to the
         * right, and over it a light streak that ends near the right edge. Both are one pixel
         * high; the clamped shader stretches them to the view's height.
         */
        public static Layer[] createComboLayers(Context context) {
            int width = Math.max(1, context.getResources().getDisplayMetrics().widthPixels);
            int primary = ContextCompat.getColor(context, R.color.colorPrimary);
            int clear = primary & 0x00FFFFFF;

            Bitmap band = createGradientBitmap(width,
                    new int[]{(primary & 0x00FFFFFF) | 0xE6000000, clear},
                    new float[]{0f, 1f});
            Bitmap streak = createGradientBitmap(width,
                    new int[]{Color.TRANSPARENT, Color.TRANSPARENT, 0x99FFFFFF, Color.TRANSPARENT},
                    new float[]{0f, 0.8f, 0.9f, 1f});
            return new Layer[]{new Layer(band, 1), new Layer(streak, 2)};
        }

        private static Bitmap createGradientBitmap(int width, int[] colors, float[] positions) {
            Bitmap bitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setShader(new LinearGradient(0, 0, width, 0, colors, positions, Shader.TileMode.CLAMP));
            new Canvas(bitmap).drawRect(0, 0, width, 1, paint);
            return bitmap;
        }
    }

    private Layer[] layers;
    private OnSweepListener onSweepListener;
    private ValueAnimator animator;

    public SweepView(Context context) {
        this(context, null);
    }

    public SweepView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SweepView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier layers; the first layer is drawn lowest.
     */
    public void setLayers(Layer[] layers) {
        if (animator != null) {
            animator.cancel();
        }
        removeAllViews();
        this.layers = layers;
        if (layers == null) {
            return;
        }
        for (Layer layer : layers) {
            layer.view = new SubSweepView(getContext(), layer.bitmap, layer.shape);
            layer.view.setBitmapX(-layer.bitmap.getWidth());
            addView(layer.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setOnSweepListener(OnSweepListener listener) {
        this.onSweepListener = listener;
    }

    /**
     * Slides every layer from fully left to its place. A sweep still running is cancelled first,
     * which reports its end as well.
     */
    public void startSweep() {
        if (layers == null) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(SWEEP_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float hidden = (Float) animation.getAnimatedValue();
                for (Layer layer : layers) {
                    layer.view.setBitmapX(-hidden * layer.bitmap.getWidth());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (onSweepListener != null) {
                    onSweepListener.onSweepStart(SweepView.this, layers);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onSweepListener != null) {
                    onSweepListener.onSweepEnd(SweepView.this, layers);
                }
            }
        });
        animator.start();
    }
}
