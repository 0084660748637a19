/*
 * A press-to-record image button with a 60-second limit. A press swaps in the pressed image,
 * starts a one-second countdown and reports the start. A release, a cancelled gesture or the
 * countdown running out all end in stopRecording. The countdown runs on a java.util.Timer whose
 * task only posts a message, so the tick logic in tickHandler runs on the thread the view was
 * built on. Sliding up more than 50 pixels is reported as cancelable, and stopNotified limits
 * onRecordStop to one call per press.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.synenix.live.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecordButton extends ImageView {
    Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reports the seconds left once they reach 10 or fewer. With 60000 ms, the first tick
            // runs at once and reports nothing, and the tick that sees 10000 reports 10. The tick
            // that sees 0 reports 0 and then drops below zero, which stops the recording after 61
            // ticks, about 60 seconds.
            long countDownSeconds = remainingMillis / 1000;
            if (countDownSeconds <= 10) {
                if (listener != null) {
                    listener.onRecordTimeout(countDownSeconds);
                }
            }
            remainingMillis -= 1000;
            if (remainingMillis < 0) {
                stopRecording();
            }
        }
    };
    private long remainingMillis;
    private long totalMillis = 60000;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    private final Drawable idleDrawable;
    private final Drawable pressedDrawable;
    private float downY;
    private boolean stopNotified;
    private OnRecordListener listener;

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RecordButton, defStyleAttr, 0);
        idleDrawable = typedArray.getDrawable(0);
        if (idleDrawable != null) {
            setImageDrawable(idleDrawable);
        }

        pressedDrawable = typedArray.getDrawable(1);

        typedArray.recycle();
    }

    public void startCountDown() {
        // Each press gets a new Timer and TimerTask, because a cancelled Timer or TimerTask cannot
        // be scheduled again.
        resetCountdown();
        setEnabled(false);
        // A delay of 0 runs the first tick immediately, then once a second.
        countdownTimer.schedule(countdownTask, 0, 1000);
        stopNotified = false;
    }

    private void resetCountdown() {
        remainingMillis = totalMillis;
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                tickHandler.sendEmptyMessage(1);
            }
        };
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            // Cancelling stops further ticks, and nulling both fields lets the next press start
            // from scratch.
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                setImageDrawable(pressedDrawable);
                startCountDown();
                if (listener != null) {
                    listener.onRecordStart();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Both end paths share stopRecording. If the countdown has already stopped the
                // recording, stopNotified keeps the listener from hearing a second stop.
                stopRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = event.getY();
                if (listener != null) {
                    // Sliding up past the threshold makes the recording cancelable
                    if (downY - moveY > 50) {
                        listener.onRecordCancelable(true);
                    } else {
                        listener.onRecordCancelable(false);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void stopRecording() {
        setImageDrawable(idleDrawable);
        setEnabled(true);
        cancelCountdown();
        if (listener != null && !stopNotified) {
            listener.onRecordStop();
            stopNotified = true;
        }
    }

    public void setRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public interface OnRecordListener {
        void onRecordStart();

        void onRecordStop();

        void onRecordTimeout(long seconds);

        void onRecordCancelable(boolean cancel);
    }
}
