/*
 * Press-and-hold recording button that switches its background, text and text colour between a
 * normal, a recording and a cancel style as the finger goes down, slides up and lifts. A press
 * starts a java.util.Timer whose task posts one message a second to CountDownHandler, so the
 * countdown arithmetic and the listener callbacks run on the handler's looper thread, not the
 * timer thread. Both the end of the countdown and the finger lifting go through stopRecord.
 * stopRecord restores the normal style, cancels the timer and reports onRecordStop at most once
 * per press, using the recordStopped flag. The three styles come from the view's styleable
 * attributes at construction.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synenix.live.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 长按录音按钮
 */
public class RecordRectButton extends AppCompatTextView {

    /**
     * Holds only a weak reference, so a pending tick message does not keep a detached button
     * alive; the no-argument Handler binds to the looper of the thread that builds the view.
     */
    private static class CountDownHandler extends Handler {

        private WeakReference<RecordRectButton> buttonRef;

        public CountDownHandler(RecordRectButton button){
            buttonRef = new WeakReference<RecordRectButton>(button);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecordRectButton button = buttonRef.get();
            if (button != null){
                // Whole seconds are reported before the subtraction. With the default 60000 ms the
                // listener hears 10, 9, ... 0 (eleven calls), and the tick after 0 takes the value
                // to -1000 and stops the recording about 60 seconds after the press.
                long currentCountDownTime = button.remainingSeconds / 1000;
                if (currentCountDownTime <= 10 && button.recordListener != null){
                    button.recordListener.onRecordTimeout(currentCountDownTime);
                }
                button.remainingSeconds = button.remainingSeconds - 1000;
                if (button.remainingSeconds < 0){
                   button.stopRecord();
                }
            }
        }
    }

    private float startY;

    /**
     * Default length of 60 s, copied into remainingSeconds each time a countdown starts.
     */
    private long totalDuration = 60 * 1000;
    /**
     * Holds milliseconds despite the name; it drops by 1000 on every tick.
     */
    private long remainingSeconds;

    private int normalTextColor = Color.parseColor("#D7D7D7");
    private int recordingTextColor = Color.parseColor("#AEAEAE");
    private int cancelTextColor = Color.parseColor("#AEAEAE");
    private Drawable normalBackground;
    private Drawable recordingBackground;
    private Drawable cancelBackground;
    private String normalText;
    private String recordingText;
    private String cancelText;
    private Timer timer;
    private OnRecordListener recordListener;
    /**
     * Set once onRecordStop has been delivered, so a timeout stop followed by the finger lifting
     * reports only one stop; startCountDown clears it.
     */
    private boolean recordStopped;

    private CountDownHandler handler = new CountDownHandler(this);

    /**
     * initTimer builds a new Timer and task for each press because a cancelled Timer cannot be
     * scheduled again; the first tick fires at once (delay 0), then every 1000 ms.
     */
    public void startCountDown(){
        initTimer();
        setEnabled(false);
        timer.schedule(timerTask, 0, 1000);
        recordStopped = false;
    }

    private TimerTask timerTask;

    private void initTimer(){
        remainingSeconds = totalDuration;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
    }

    /**
     * Cancels and drops both objects so the next press starts fresh from initTimer; a second call
     * finds both null and does nothing.
     */
    private void releaseTimer(){
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        if (timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }

    }

    public RecordRectButton(Context context) {
        this(context, null);
    }

    public RecordRectButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attribute values are read by index from the RecordRectButton styleable. Colours fall back to
     * the field defaults, while missing drawables or strings stay null, and the normal style is
     * applied only when a normal background was given.
     */
    public RecordRectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array =
                context.obtainStyledAttributes(attrs, R.styleable.RecordRectButton, defStyleAttr, 0);
        normalBackground = array.getDrawable(3);
        recordingBackground = array.getDrawable(6);
        cancelBackground = array.getDrawable(0);
        normalText = array.getString(4);
        recordingText = array.getString(7);
        cancelText = array.getString(1);
        normalTextColor = array.getColor(5, normalTextColor);
        recordingTextColor = array.getColor(8, recordingTextColor);
        cancelTextColor = array.getColor(2, cancelTextColor);
        if (normalBackground != null){
            setViewBackground(normalBackground);
            setText(normalText);
            setTextColor(normalTextColor);
        }
        // Recycling must come after every read, since the TypedArray cannot be used afterwards.
        array.recycle();
    }

    /**
     * setBackground exists only from API 16; older devices need the deprecated
     * setBackgroundDrawable.
     */
    private void setViewBackground(Drawable drawable){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            setBackgroundDrawable(drawable);
        }else {
            setBackground(drawable);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consume = true;
        switch (event.getAction()){
            // Returning here without calling super claims the gesture, so the view keeps receiving
            // the move, up and cancel events.
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                setViewBackground(recordingBackground);
                setText(recordingText);
                setTextColor(recordingTextColor);
                startCountDown();
                if (recordListener != null){
                    recordListener.onRecordStart();
                }
                return consume;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecord();
                break;
            // Example: pressed at y=400 and moved to y=340 gives 60 > 50, so the cancel style
            // shows; moving back to within 50 px restores the recording style. Nothing changes
            // while no listener is set.
            case MotionEvent.ACTION_MOVE:
                float currentY = event.getY();
                if (recordListener != null){
                    // 上滑超过50像素进入可取消状态
                    if (startY - currentY > 50f){
                        setViewBackground(cancelBackground);
                        setText(cancelText);
                        setTextColor(cancelTextColor);
                        recordListener.onRecordCancelable(true);
                    }else {
                        setViewBackground(recordingBackground);
                        setText(recordingText);
                        setTextColor(recordingTextColor);
                        recordListener.onRecordCancelable(false);
                    }
                }
                break;
            default:
                break;
        }
        // Up, cancel and move events also go through TextView's own handling, and its return value
        // is passed back.
        consume = super.onTouchEvent(event);
        return consume;
    }

    /**
     * Reached from the finger lifting and from the handler's last tick. The style and timer are
     * reset each time, but the listener call is guarded by recordStopped.
     */
    private void stopRecord() {
        setViewBackground(normalBackground);
        setText(normalText);
        setTextColor(normalTextColor);
        setEnabled(true);
        releaseTimer();
        if (recordListener != null && !recordStopped) {
            recordListener.onRecordStop();
            recordStopped = true;
        }
    }

    public void setRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * onRecordTimeout receives the seconds left, from 10 down to 0. onRecordCancelable is called
     * on every move event with true past the 50 px slide and false otherwise.
     */
    public interface OnRecordListener{

        void onRecordStart();

        void onRecordStop();

        void onRecordTimeout(long second);

        void onRecordCancelable(boolean cancelable);

    }

}
