/*
 * A press-to-record text button that swaps its background, text and text color among idle,
 * recording and cancel looks as a touch goes down, slides and lifts. It reports each stage to an
 * OnRecordListener. A press starts recording and disables the view. Sliding left past the
 * ApplicationUtil.dip2px(30) distance shows the cancel look and tip, and lifting there reports a
 * cancel; lifting anywhere else, or a cancelled gesture, returns the button to idle and reports a
 * stop. stopNotified limits onRecordStop to one call per press, and setEnTouch switches all of
 * this handling off.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;

public class RecordAudioButton extends AppCompatTextView {

    private Drawable idleBackground;
    private Drawable recordingBackground;
    private Drawable cancelBackground;
    private String idleText;
    private String recordingText;
    private String cancelText;
    private float downY;
    private float downX;
    private OnRecordListener listener;
    private boolean stopNotified;

    private int idleTextColor = Color.parseColor("#D7D7D7");
    private int recordingTextColor = Color.parseColor("#AEAEAE");
    private int cancelTextColor = Color.parseColor("#AEAEAE");

    private boolean touchEnabled = true;

    public RecordAudioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Entries are read by position in the RecordRectButton styleable. The text colors fall
        // back to the field defaults when an attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecordRectButton, defStyleAttr, 0);
        idleBackground = typedArray.getDrawable(3);
        recordingBackground = typedArray.getDrawable(6);
        cancelBackground = typedArray.getDrawable(0);
        idleText = typedArray.getString(4);
        recordingText = typedArray.getString(7);
        cancelText = typedArray.getString(1);

        idleTextColor = typedArray.getColor(5, idleTextColor);
        recordingTextColor = typedArray.getColor(8, recordingTextColor);
        cancelTextColor = typedArray.getColor(2, cancelTextColor);

        // The idle look is applied only when an idle background is given; otherwise the view keeps
        // what the layout set until the first touch.
        if (idleBackground != null) {
            setViewBackground(idleBackground);
            setText(idleText);
            setTextColor(idleTextColor);
        }
        typedArray.recycle();
    }

    public RecordAudioButton(Context context) {
        this(context, null);
    }

    public RecordAudioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setViewBackground(Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    downX = event.getX();
                    setViewBackground(recordingBackground);
                    setText(recordingText);
                    setTextColor(recordingTextColor);
                    startCountDown();
                    if (listener != null) {
                        listener.onRecordStart();
                    }
                    // Returning true keeps the rest of the gesture's events coming to this view.
                    return true;
                case MotionEvent.ACTION_UP:
                    float upX = event.getX();
                    if (listener != null) {
                        // Sliding left past the threshold cancels the recording
                        if (downX - upX > ApplicationUtil.dip2px(30.0F)) {
                            setViewBackground(cancelBackground);
                            setText(cancelText);
                            setTextColor(cancelTextColor);
                            setEnabled(true);
                            listener.onRecordCancelTip(false);
                            // This path reports a cancel but not onRecordStop, and it leaves the
                            // cancel look in place instead of the idle one.
                            listener.onRecordCancel();
                        } else {
                            resetToIdle();
                        } }
                    return super.onTouchEvent(event);
                case MotionEvent.ACTION_CANCEL:
                    // A gesture taken away by a parent or by the system ends the same way as a
                    // normal release.
                    resetToIdle();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX();
                    if (listener != null) {
                        // Checked again on every move, so sliding back under the threshold
                        // restores the recording look and clears the tip.
                        if (downX - moveX > ApplicationUtil.dip2px(30.0F)) {
                            setViewBackground(cancelBackground);
                            setText(cancelText);
                            setTextColor(cancelTextColor);
                            listener.onRecordCancelTip(true);
                        } else {
                            setViewBackground(recordingBackground);
                            setText(recordingText);
                            setTextColor(recordingTextColor);
                            listener.onRecordCancelTip(false);
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void resetToIdle() {
        setViewBackground(idleBackground);
        setText(idleText);
        setTextColor(idleTextColor);
        setEnabled(true);
        // startCountDown clears stopNotified on each press, so onRecordStop fires at most once per
        // press.
        if (listener != null && !stopNotified) {
            listener.onRecordStop();
            stopNotified = true;
        }
    }

    public void startCountDown() {
        // The view stays disabled while recording; resetToIdle and the cancel branch enable it
        // again.
        setEnabled(false);
        stopNotified = false;
    }

    public void setEnTouch(boolean enabled) {
        // When false, onTouchEvent skips all recording logic and only the default TextView
        // handling runs.
        touchEnabled = enabled;
    }

    public void setRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public interface OnRecordListener {
        void onRecordStart();

        void onRecordStop();

        void onRecordCancel();

        void onRecordCancelTip(boolean cancel);
    }
}
