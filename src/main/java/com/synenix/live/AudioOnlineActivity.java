/*
 * Runs an audio call screen for the AVideo passed in the "AVDIO" extra. It shows the peer's
 * blurred and round avatar, name and per-minute price, then after three seconds starts a
 * one-second tick on CallTimerHandler that counts seconds and shows mm : ss. Cancelling before the
 * first tick just closes the screen. Cancelling after it stops the tick; a second message, sent
 * 2.5 s later, fills in the payment summary and swaps the connecting panel for the payment panel
 * with two slide animations. The handler and the activity share the seconds count, talkStarted and
 * the views.
 */
package com.synenix.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.bean.AVideo;
import com.synenix.live.util.ImageHelper;

import java.lang.ref.WeakReference;

public class AudioOnlineActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backgroundImage, smallAvatar;
    private TextView nameText, statusText, timeText, priceText;
    private RelativeLayout connectingLayout, paymentLayout;
    private TextView payTimeText, payPerText, payMoneyText, balanceText;
    private AVideo audio;
    /**
     * Created only when the extra is present; it carries both the per-second tick (what 0) and the
     * settlement step (what 1).
     */
    private CallTimerHandler timerHandler;
    /**
     * Set on the first tick; decides whether cancel closes the screen or goes to settlement.
     */
    private boolean talkStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_online);
        initViews();
    }

    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.iv_big);
        smallAvatar = (ImageView) findViewById(R.id.iv_small);
        nameText = (TextView) findViewById(R.id.tv_name);
        connectingLayout = (RelativeLayout) findViewById(R.id.layout_connecting);
        priceText = (TextView) findViewById(R.id.tv_price);
        statusText = (TextView) findViewById(R.id.tv_status);
        timeText = (TextView) findViewById(R.id.tv_time);
        paymentLayout = (RelativeLayout) findViewById(R.id.layout_payment);
        payTimeText = (TextView) findViewById(R.id.tv_pay_time);
        payPerText = (TextView) findViewById(R.id.tv_pay_per);
        payMoneyText = (TextView) findViewById(R.id.tv_pay_money);
        balanceText = (TextView) findViewById(R.id.tv_balance);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_commit).setOnClickListener(this);

        audio = (AVideo) getIntent().getSerializableExtra("AVDIO");
        if (audio != null) {
            // The blurred background is loaded after a layout pass, once the image view has been
            // measured, and the listener removes itself so the load runs once.
            backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ImageHelper.loadBlurImage(audio.getAvatar(), backgroundImage, 5, R.drawable.bg_app);
                    // removeOnGlobalLayoutListener exists from API 16; older versions only offer
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        backgroundImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // sex 2 is female
            int defaultResource = audio.getSex() == 2 ? R.drawable.ic_head_female : R.drawable.ic_head_male;
            ImageHelper.loadCircleImage(audio.getAvatar(), smallAvatar, defaultResource);
            nameText.setText(audio.getName());
            priceText.setText(audio.getAudioPrice() + "金币/分钟");
            statusText.setText("通话中....");
            timerHandler = new CallTimerHandler(this);
            // INVISIBLE rather than GONE keeps the panel laid out, so showPaymentLayout can read
            // its real height for the slide-in.
            paymentLayout.setVisibility(View.INVISIBLE);
            // First tick after 3 s; each tick then schedules the next one second later.
            timerHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_cancel:
                // Drops every pending message, which ends the tick chain.
                timerHandler.removeCallbacksAndMessages(null);
                if (!talkStarted) {
                    finish();
                } else {
                    statusText.setText("结算中....");
                    // Disabling the button keeps a second tap from cancelling and rescheduling the
                    // settlement message.
                    timerHandler.sendEmptyMessageDelayed(1, 2500);
                    findViewById(R.id.iv_cancel).setClickable(false);
                }
                break;
            case R.id.tv_commit:
                finish();
                break;
        }
    }

    /**
     * Back does nothing here and skips BaseActivity's handler, so the screen is left only through
     * the cancel or commit buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Static with a weak reference, so queued delayed messages do not keep a destroyed activity
     * alive; every message is ignored once the activity is gone or finishing.
     */
    private static class CallTimerHandler extends Handler {
        private final WeakReference<AudioOnlineActivity> activityRef;
        private int seconds;

        public CallTimerHandler(AudioOnlineActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            seconds = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null || activityRef.get().isFinishing()) {
                return;
            }
            // Incremented for every message, including the settlement one, so the fee is computed
            // from one second more than the last displayed time.
            seconds++;
            if (msg.what == 0) {
                updateElapsedTime();
                sendEmptyMessageDelayed(0, 1000);
            } else if (msg.what == 1) {
                // The summary copies texts already on screen: the last displayed time and the
                // price label built in initViews.
                activityRef.get().payTimeText.setText(activityRef.get().timeText.getText().toString());
                activityRef.get().payPerText.setText(activityRef.get().priceText.getText().toString());
                activityRef.get().balanceText.setText("10086金币");
                updateFee();
            }
        }

        private void updateFee() {
            // Rounds the per-second cost up: price 30 at 61 seconds gives 30 / 60 * 61 = 30.5,
            // charged as 31.
            int fee = (int) Math.ceil(activityRef.get().audio.getAudioPrice() / 60. * seconds);
            activityRef.get().payMoneyText.setText(fee + "金币");
            hideConnectingLayout();
        }

        private void hideConnectingLayout() {
            int height = activityRef.get().connectingLayout.getHeight();
            // Slides the connecting panel down by its own height over 350 ms, then hides it and
            // starts the payment slide-in, so the two animations run one after the other.
            ObjectAnimator animator = ObjectAnimator.ofFloat(activityRef.get().connectingLayout, "translationY", 0, height);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    activityRef.get().connectingLayout.setVisibility(View.GONE);
                    showPaymentLayout();
                }
            });
            animator.setDuration(350);
            animator.start();
        }

        private void showPaymentLayout() {
            int height = activityRef.get().paymentLayout.getHeight();
            // Starts one panel height below its place and slides up to 0, becoming visible as the
            // animation begins.
            ObjectAnimator animator = ObjectAnimator.ofFloat(activityRef.get().paymentLayout, "translationY", height, 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    activityRef.get().paymentLayout.setVisibility(View.VISIBLE);
                }
            });
            animator.setDuration(350);
            animator.start();
        }

        private void updateElapsedTime() {
            // Pads both parts to two digits: 75 seconds shows as 01 : 15; minutes past 99 take
            // three digits.
            int minutes = seconds / 60;
            int secs = seconds % 60;
            String minute = minutes + "";
            String sec = secs + "";
            minute = (minutes < 10) ? "0" + minute : minute;
            sec = (secs < 10) ? "0" + sec : sec;
            if (!activityRef.get().talkStarted) {
                activityRef.get().statusText.setText("通话中....");
                activityRef.get().talkStarted = true;
            }
            activityRef.get().timeText.setText(minute + " : " + sec);
        }
    }
}
