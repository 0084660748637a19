/*
 * Draws a circle filled with a sweep gradient and spins it like a radar beam. A repeating task on
 * the view's Handler advances a rotation angle, rebuilds the rotation matrix about the center, and
 * requests a redraw. drawRadar then applies that matrix to the canvas before it paints the circle.
 * onSizeChanged supplies the center and radius that the matrix and the drawing both use. The
 * attach and detach callbacks start and stop the repeating task.
 */
package com.synenix.live.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {

    private int centerX;
    private int centerY;
    private int radius;
    private Paint paint;
    private Matrix matrix;
    /**
     * Starts at -90 degrees so the gradient's seam, which SweepGradient places at the 3 o'clock
     * position, begins at 12 o'clock.
     */
    private int angle = -90;
    private Handler handler = new Handler();
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Two degrees every 50 ms is 40 steps, or 80 degrees, per second, so one full turn
            // takes 4.5 seconds.
            angle += 2;
            matrix = new Matrix();
            matrix.postRotate(angle, centerX, centerY);
            postInvalidate();
            // The task reposts itself, so the loop keeps running until its callbacks are removed.
            handler.postDelayed(rotateTask, 50);
        }
    };

    public RadarView(Context context) {
        super(context);
        init(null, context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RadarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = h / 2;
        // Uses half the longer side, so the circle reaches the far edges of a non-square view.
        radius = Math.max(w, h) / 2;
    }

    private void init(AttributeSet attrs, Context context) {
        initPaint();
        matrix = new Matrix();
        handler.post(rotateTask);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRadar(canvas);
    }

    private void drawRadar(Canvas canvas) {
        int[] colors = new int[]{
                Color.parseColor("#005cc9ff"),
                Color.parseColor("#005cc9ff"),
                Color.parseColor("#ff5cc9ff")
        };
        // The first two stops share one color, so the first half of the sweep is uniform and the
        // second half blends into the last color.
        float[] positions = new float[]{0.0f, 0.5f, 1f};
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, colors, positions);
        paint.setShader(sweepGradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first stops the post from init and this post from running two loops at double
        // speed.
        handler.removeCallbacks(rotateTask);
        handler.post(rotateTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }
}
