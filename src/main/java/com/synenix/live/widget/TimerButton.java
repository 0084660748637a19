package com.synenix.live.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * 获取验证码按钮: after a code is sent it is disabled and counts the seconds down, showing
 * "剩余秒数 + textAfter"; at the end it shows textBefore and can be pressed again. textBefore is
 * the button's own text unless set.
 */
public class TimerButton extends AppCompatButton {
    private long duration = 60 * 1000L;
    private String textBefore;
    private String textAfter = "秒后重发";
    private CountDownTimer timer;

    public TimerButton(Context context) {
        super(context);
    }

    public TimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param duration length of the countdown in milliseconds
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Text shown after the count ends, and at once while no count runs.
     */
    public void setTextBefore(String textBefore) {
        this.textBefore = textBefore;
        if (timer == null) {
            setText(textBefore);
        }
    }

    /**
     * Text shown after the remaining seconds while counting, e.g. "(秒)".
     */
    public void setTextAfter(String textAfter) {
        this.textAfter = textAfter;
    }

    public void startCountDown() {
        if (textBefore == null) {
            textBefore = getText().toString();
        }
        if (timer != null) {
            timer.cancel();
        }
        setEnabled(false);
        timer = new CountDownTimer(duration, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounded up, so a 120 s count starts at 120 and ends at 1.
                setText((millisUntilFinished + 999) / 1000 + textAfter);
            }

            @Override
            public void onFinish() {
                timer = null;
                setText(textBefore);
                setEnabled(true);
            }
        };
        timer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }
}
