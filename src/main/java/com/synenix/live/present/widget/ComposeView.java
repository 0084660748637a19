/*
 * Plays a single compose gift as a chain of overlapping stages driven by handler messages. attach
 * fills in the user, name, "x" plus count, and hits, and the end of the entrance starts a sweep.
 * The sweep start posts 5908 after 240 ms to bounce the hits number. The bounce start posts 5909
 * after 140 ms to play the firework, and the firework end posts 5907. That message schedules
 * removal via 5911 after 3000 ms and tells the watcher the compose is complete.
 */
package com.synenix.live.present.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.present.CellView;
import com.synenix.live.present.Executor;
import com.synenix.live.present.bean.Present;
import com.synenix.live.util.ImageHelper;

import java.lang.ref.WeakReference;

/**
 * 合成礼物的展示View
 * 依次播放sweep、连击数弹跳和烟花动画，结束后等待移除
 */
public class ComposeView extends CellView {

    /**
     * Keeps onComboStart to one call for this view, even if the sweep ends more than once.
     */
    private boolean comboNotified = false;

    private TextView hitsText;
    private SweepView sweepView;

    private View hitsLayout;
    private View fireworkView;

    public ComposeView(@NonNull Context context) {
        this(context, null);
    }

    public ComposeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComposeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_compose, this, true);

        mTvUserName = (TextView) findViewById(R.id.tv_userName);
        mTvPresentName = (TextView) findViewById(R.id.tv_presentName);
        mTvCount = (TextView) findViewById(R.id.tv_count);
        hitsText = (TextView) findViewById(R.id.tv_compose_hits);
        mIvIcon = (ImageView) findViewById(R.id.iv_icon);
        sweepView = (SweepView) findViewById(R.id.sweep);
        hitsLayout = findViewById(R.id.layout_hits);
        fireworkView = findViewById(R.id.iv_firework);

        sweepView.setLayers(SweepView.Factory.createComboLayers(getContext()));
        sweepView.setOnSweepListener(new SweepView.OnSweepListener() {

            @Override
            public void onSweepStart(SweepView sv, SweepView.Layer[] layers) {
                // The guard stops repeated sweep starts from queueing a second bounce.
                if (mHandler != null && !mHandler.hasMessages(5908)) {
                    mHandler.sendEmptyMessageDelayed(5908, 240);
                }
            }

            @Override
            public void onSweepEnd(SweepView sv, SweepView.Layer[] layers) {
                if (!comboNotified && mOnComboStart != null) {
                    comboNotified = true;
                    mOnComboStart.onComboStart(mPresent);
                }
            }
        });

        mHandler = new ComposeHandler(this);
    }

    /**
     * Unlike ComboView.attach this has no null check, so present must be non-null. Example: count
     * 10 and hits 3 show "x10" and "3".
     */
    public void attach(String userName, Present present, Executor.OnViewStateChangeWatch watch, Executor.OnComboStart onComboStart) {
        mPresent = present;
        mWatch = watch;
        mOnComboStart = onComboStart;

        ImageHelper.loadImage(mPresent.getImg(), mIvIcon, R.drawable.ic_present_placehold);
        mTvUserName.setText(userName);

        mTvPresentName.setText(Html.fromHtml(getResources().getString(R.string.text_present_name, mPresent.getName())));

        String count = "x" + present.getCount();
        String hits = "" + present.getHits();
        mTvCount.setText(count);
        hitsText.setText(hits);
    }

    @Override
    public boolean notifyQuickRemove() {

        // Refused while mPerforming is true, so the entrance-to-firework chain is not cut short.
        // Otherwise all pending messages are cleared and removal comes after 500 ms.
        if (mHandler != null && !mPerforming) {

            if (!mHandler.hasMessages(5912)) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(5912, 500);
            }
            Log.d("ComposeView", "notifyQuickRemove: 有新的礼物类型来了，通知快点remove掉");
            return true;
        }

        return false;
    }

    /**
     * Compose cells take no follow-up items, so the call is ignored.
     */
    @Override
    public void combo() {
    }

    /**
     * 执行Animation
     */
    @Override
    public void performAnimationIn() {
        Animation inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.left_in);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Stays true through the sweep, bounce and firework, until the firework ends.
                mPerforming = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 进入动画完毕后，这个View就可以开始合成播放了
                if (mHandler != null) {
                    // Only the sweep is started here; every later stage is triggered from its
                    // listener and the handler.
                    startSweepAnimation();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(inAnim);
    }

    /**
     * 执行第一个Animation：sweep
     */
    private void startSweepAnimation() {
        if (sweepView != null) {
            // Hidden until the bounce starts, which makes the hits visible again.
            hitsLayout.setVisibility(INVISIBLE);
            sweepView.startSweep();
        }
    }

    /**
     * 连击数的弹跳动画
     */
    private void playHitsBounce() {
        AnimatorSet animatorSet = new AnimatorSet();

        // Over 200 ms the hits scale goes from 3.5 to 2.24 at 80% of the time, then to 0.8; next
        // it goes to 1.4 and back to 1.0 in 120 ms each, 440 ms in all.
        Keyframe kf0 = Keyframe.ofFloat(0f, 3.5f);
        Keyframe kf1 = Keyframe.ofFloat(.8f, 2.24f);
        Keyframe kf2 = Keyframe.ofFloat(1f, 0.8f);

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2);
        ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(hitsLayout, pvhX, pvhY);

        anim1.setDuration(200);
        anim1.setInterpolator(new AccelerateInterpolator());

        PropertyValuesHolder pvh2sx = PropertyValuesHolder.ofFloat("scaleX", 1.4f);
        PropertyValuesHolder pvh2sy = PropertyValuesHolder.ofFloat("scaleY", 1.4f);
        ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(hitsLayout, pvh2sx, pvh2sy);

        anim2.setDuration(120);
        anim2.setInterpolator(new DecelerateInterpolator(0.5f));

        PropertyValuesHolder pvh4sx = PropertyValuesHolder.ofFloat("scaleX", 1.0f);
        PropertyValuesHolder pvh4sy = PropertyValuesHolder.ofFloat("scaleY", 1.0f);
        ObjectAnimator anim4 = ObjectAnimator.ofPropertyValuesHolder(hitsLayout, pvh4sx, pvh4sy);

        anim4.setDuration(120);
        anim4.setInterpolator(new DecelerateInterpolator(0.5f));

        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                hitsLayout.setVisibility(VISIBLE);

                if (mHandler != null && !mHandler.hasMessages(5909)) {
                    // The firework is posted 140 ms in, so it starts during the first 200 ms stage
                    // of the bounce.
                    mHandler.sendEmptyMessageDelayed(5909, 140);
                }
            }
        });
        animatorSet.playSequentially(anim1, anim2, anim4);
        animatorSet.start();
    }

    /**
     * 执行最后一个Animation：firework
     */
    private void playFireworkAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();

        // The firework grows from 0.54 to full size over 320 ms, while its alpha fades from 1 to 0
        // between 200 and 320 ms.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.54f, 1.f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.54f, 1.f);
        ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(fireworkView, pvhX, pvhY);
        anim1.setDuration(320);

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(fireworkView, "alpha", 1.f, 0.f);
        anim2.setStartDelay(200);
        anim2.setDuration(120);
        anim2.setInterpolator(new DecelerateInterpolator());

        animatorSet.playTogether(anim1, anim2);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The fade leaves the alpha at 0, so it is set back to 1 when the set starts.
                fireworkView.setAlpha(1.f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mPerforming = false;
                // 合成动画全部播放完毕
                if (mHandler != null) {
                    // Sent only after mPerforming is cleared, so notifyQuickRemove can act once
                    // the ending wait begins.
                    mHandler.sendEmptyMessage(5907);
                }
            }
        });

        animatorSet.start();
    }

    /**
     * Holds the view weakly, like ComboHandler; a message arriving after the view is collected
     * does nothing.
     */
    public static class ComposeHandler extends Handler {

        private WeakReference<ComposeView> viewRef;

        ComposeHandler(ComposeView viewRef) {
            this.viewRef = new WeakReference<>(viewRef);
        }

        @Override
        public void handleMessage(Message msg) {
            ComposeView view = viewRef.get();
            if (view == null) return;
            switch (msg.what) {
                case 5908:
                    view.playHitsBounce();
                    break;
                case 5909:
                    view.playFireworkAnimation();
                    break;
                case 5907:
                    // Starts the 3000 ms ending wait before telling the watcher the compose
                    // sequence is done.
                    view.mHandler.sendEmptyMessageDelayed(5911, 3000);
                    view.mWatch.onViewComposeCompleted();
                    break;
                case 5911:
                // Both timers remove the view; clearing messages first drops any remaining stage
                // message.
                case 5912:
                    if (view.mHandler != null) {
                        view.mHandler.removeCallbacksAndMessages(null);
                        view.clearAnimation();
                        view.mWatch.onViewRemove(view.mPresent);
                    }
                    break;
            }
        }
    }
}
