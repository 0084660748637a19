package com.synenix.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

/**
 * 倒计时圆环: the remaining seconds in the middle of a ring that shrinks as the time runs out.
 * View and listener are updated once a second and when the time is up.
 */
public class CountdownView extends View {
    private static final long TICK_INTERVAL = 1000L;

    private final Paint ringBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    private CountDownTimer timer;
    private long totalMillis;
    private long remainingMillis;

    public CountdownView(Context context) {
        super(context);
        init();
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        ringBackPaint.setStyle(Paint.Style.STROKE);
        ringBackPaint.setStrokeWidth(3 * density);
        ringBackPaint.setColor(Color.parseColor("#66FFFFFF"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(Color.parseColor("#FF7D9B"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        textPaint.setFakeBoldText(true);
    }

    /**
     * Starts counting down from millisInFuture, replacing any count already running.
     */
    public void startCountDown(long millisInFuture, final CountDownTimerListener listener) {
        cancelTimer();
        totalMillis = millisInFuture;
        remainingMillis = millisInFuture;
        timer = new CountDownTimer(millisInFuture, TICK_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                invalidate();
                if (listener != null) {
                    listener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                remainingMillis = 0;
                invalidate();
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        timer.start();
        invalidate();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + inset;
        float top = (getHeight() - size) / 2f + inset;
        ringRect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(ringRect, ringBackPaint);
        float fraction = totalMillis > 0 ? (float) remainingMillis / totalMillis : 0f;
        canvas.drawArc(ringRect, -90, 360 * fraction, false, ringPaint);

        // Whole seconds rounded up, so 29.4 s left reads 30 and only the end reads 0.
        String seconds = String.valueOf((remainingMillis + 999) / 1000);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(seconds, getWidth() / 2f, baseline, textPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The count belongs to this screen; nothing is reported once it is gone.
        cancelTimer();
        super.onDetachedFromWindow();
    }

    public interface CountDownTimerListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }
}
