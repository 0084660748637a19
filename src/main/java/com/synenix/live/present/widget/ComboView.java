/*
 * Shows a streak of identical gifts in one cell by draining a shared queue. attach takes the
 * queue, and the end of the entrance animation posts message 5905. Each 5905 polls one present,
 * raises comboCount and plays a scale pulse on the count, and the end of that pulse posts 5905
 * again. When the queue is empty the watcher gets onViewComboCompleted and a 5911 message is
 * posted 3000 ms later to remove the view. During that wait combo() restarts the loop and
 * notifyQuickRemove cuts it to 500 ms; the messages pending on the one handler act as the view's
 * state.
 */
package com.synenix.live.present.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.present.CellView;
import com.synenix.live.present.Executor;
import com.synenix.live.present.bean.Present;
import com.synenix.live.util.ImageHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 连击礼物的展示View
 * 逐个取出外部传入的礼物列表，每取出一个就把计数加一并播放计数动画
 * 列表为空后回调onViewComboCompleted，并在等待结束后回调onViewRemove移除自己
 */
public class ComboView extends CellView {

    /**
     * Reused for every pulse: cleared and refilled by each playComboAnimation call.
     */
    private List<Animator> animatorQueue;
    /**
     * The caller's list is held by reference, so presents it adds after attach are counted by
     * later 5905 messages.
     */
    private LinkedList<Present> pendingPresents;

    private LinearLayout countLayout;

    /**
     * Count of presents polled so far, shown as the count text; nothing in this view resets it.
     */
    private int comboCount = 0;

    /**
     * Built lazily once, all targeting countLayout, and reused by every pulse, so a change here
     * alters each pulse.
     */
    private ObjectAnimator scaleUpAnimator;
    private ObjectAnimator scaleMidAnimator;
    private ObjectAnimator scaleDownAnimator;

    public ComboView(@NonNull Context context) {
        this(context, null);
    }

    public ComboView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComboView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_combo, this, true);

        mTvUserName = (TextView) findViewById(R.id.tv_userName);
        mTvPresentName = (TextView) findViewById(R.id.tv_presentName);
        mTvCount = (TextView) findViewById(R.id.tv_count);
        mIvIcon = (ImageView) findViewById(R.id.iv_icon);
        countLayout = (LinearLayout) findViewById(R.id.layout_count);

        // Created here so performAnimationIn and the pulse callbacks always have a handler to post
        // to.
        mHandler = new ComboHandler(this);
        animatorQueue = new ArrayList<>();
    }

    /**
     * Only Light swaps the background; any other mode keeps the layout default.
     */
    public void linkMode(PresentPanel.ThemeMode mode) {
        if (mode == PresentPanel.ThemeMode.Light) {
            View view = findViewById(R.id.layout_container);
            view.setBackgroundResource(R.drawable.cell_light_bg);
        }
    }

    public void linkUser(String user) {
        mTvUserName.setText(user);
    }

    /**
     * A null or empty queue returns early and leaves mPresent, the watcher and the callbacks
     * unset.
     */
    public void attach(LinkedList<Present> pendingPresents, Executor.OnViewStateChangeWatch watch, Executor.OnComboStart onComboStart) {
        if (pendingPresents == null || pendingPresents.isEmpty()) return;

        // The head is only read, not removed, so the first 5905 counts it too. Example: a queue of
        // three yields counts 1, 2, 3.
        mPresent = pendingPresents.getFirst();

        this.pendingPresents = pendingPresents;

        mWatch = watch;
        mOnComboStart = onComboStart;

        mTvPresentName.setText(Html.fromHtml(getResources().getString(R.string.text_present_name, mPresent.getName())));
        ImageHelper.loadImage(mPresent.getImg(), mIvIcon, R.drawable.ic_present_placehold);
    }

    /**
     * 执行Animation
     */
    private void playComboAnimation() {
        // 计数
        String text = "" + (comboCount);
        mTvCount.setText(text);

        // 动画链条
        animatorQueue.clear();
        // Each pulse shrinks the count from 1.8 to 0.8 in 200 ms; if more presents wait, it plays
        // alone so the next count follows quickly.
        animatorQueue.add(getScaleUpAnimator());

        // 根据有无下一个Present来决定是否需要播放额外的动画
        if (!hasPendingPresents()) {

            // The poll has already happened, so this runs for the last queued item and settles the
            // count at 1.3 and then 0.9. Example: two queued give a 200 ms first pulse and a 200 +
            // 160 + 240 = 600 ms second one.
            animatorQueue.add(getScaleMidAnimator());
            animatorQueue.add(getScaleDownAnimator());

        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Fires at the start of every pulse, not only the first.
                if (mOnComboStart != null) {
                    mOnComboStart.onComboStart(mPresent);
                }
            }

            // Posts 5905 whether or not items remain; the handler then plays the next pulse or
            // starts the ending wait.
            @Override
            public void onAnimationEnd(Animator animation) {
                // 通知处理下一个礼物，没有礼物时这个view的连击就播放完毕了
                scheduleNextCombo();
            }
        });
        animatorSet.playSequentially(animatorQueue);
        animatorSet.start();
    }

    /**
     * The hasMessages check avoids queueing a second 5905 when one is already pending.
     */
    private void scheduleNextCombo() {
        if (mHandler != null) {
            if (!mHandler.hasMessages(5905)) {
                mHandler.sendEmptyMessage(5905);
            }
        }
    }

    private boolean hasPendingPresents() {
        return pendingPresents != null && !pendingPresents.isEmpty();
    }

    /**
     * Acts only while the ending wait (5911 or 5912) is pending and no 5905 is queued. While a
     * pulse is playing it does nothing, since that pulse's end posts 5905 anyway.
     */
    private void resumeCombo() {
        if (mHandler != null) {
            if (!mHandler.hasMessages(5905)) {
                // 正在等待结束时又来了礼物，取消等待并继续连击
                if (mHandler.hasMessages(5911) ||
                        mHandler.hasMessages(5912)) {
                    // Drops every message on this handler, including the removal timer, before
                    // posting 5905 so the new items get counted.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.sendEmptyMessage(5905);
                }
            }
        }
    }

    @Override
    public void performAnimationIn() {
        Animation inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.left_in);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPerforming = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPerforming = false;

                // 进入动画完毕后，这个View就可以开始连击了
                if (mHandler != null) {
                    // Starts the loop; a queue of n items then leads to n pulses before the ending
                    // wait.
                    mHandler.sendEmptyMessage(5905);
                }

                if (mWatch != null) {
                    mWatch.onViewPerformed();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(inAnim);
    }

    @Override
    public boolean notifyQuickRemove() {
        // Quick removal is allowed only when the list is drained and the ending wait has started. It
        // replaces the 3000 ms wait with a 500 ms 5912 message and returns true when the view will
        // go soon.
        if (pendingPresents != null && pendingPresents.isEmpty() && mHandler != null) {
            if (mHandler.hasMessages(5911) || mHandler.hasMessages(5912)) {
                // If 5912 is already pending, the shorter timer keeps running instead of being
                // restarted.
                if (!mHandler.hasMessages(5912)) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.sendEmptyMessageDelayed(5912, 500);
                }
                Log.d("ComboView", "notifyQuickRemove: 有新的礼物类型来了，通知快点remove掉");
                return true;
            }
        }
        return false;
    }

    @Override
    public void combo() {
        // Before attach has set a queue there is nothing to resume.
        if (pendingPresents != null) {
            resumeCombo();
        }
    }

    /**
     * The view is held weakly, so a pending delayed message does not keep it alive; a message that
     * arrives after the view is collected is dropped.
     */
    private static class ComboHandler extends Handler {

        private WeakReference<ComboView> viewRef;

        ComboHandler(ComboView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ComboView view = viewRef.get();
            if (view == null) return;
            switch (msg.what) {
                case 5905:
                    if (view.hasPendingPresents()) {
                        // Each poll adds one to the count, whatever that present's own count or
                        // hits fields say.
                        view.pendingPresents.poll();
                        view.comboCount++;
                        view.playComboAnimation();
                    } else {
                        Log.d("ComboView", "handleMessage: SEND_MSG_WAITING_ENDING");
                        // mWatch is used without a null check, so attach must have set it before
                        // the loop runs.
                        view.mHandler.sendEmptyMessageDelayed(5911, 3000);
                        view.mWatch.onViewComboCompleted();
                    }
                    break;
                // 5912 falls through into 5911, so both run the same removal and only the logs
                // differ.
                case 5912:
                    Log.d("ComboView", "handleMessage: delay=500");
                case 5911:
                    Log.d("ComboView", "handleMessage: delay=3000");
                    Log.d("ComboView", "handleMessage: GET_MSG_WAITING_ENDING");

                    if (view.mHandler != null) {
                        // Drops any other pending 5905 or timer message before the watcher is
                        // asked to remove the view.
                        view.mHandler.removeCallbacksAndMessages(null);
                        view.clearAnimation();
                        view.mWatch.onViewRemove(view.mPresent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scale-up runs from 1.8 to 0.8; the mid and down holders give only an end value, so they
     * animate from the current scale to 1.3 and then 0.9.
     */
    private ObjectAnimator getScaleUpAnimator() {
        if (scaleUpAnimator == null) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.8f, 0.8f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.8f, 0.8f);
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(countLayout, scaleX, scaleY);
            scaleUpAnimator.setDuration(200);
            scaleUpAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
        }
        return scaleUpAnimator;
    }

    private ObjectAnimator getScaleMidAnimator() {
        if (scaleMidAnimator == null) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.3f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.3f);
            scaleMidAnimator = ObjectAnimator.ofPropertyValuesHolder(countLayout, scaleX, scaleY);
            scaleMidAnimator.setDuration(160);
            scaleMidAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
        }
        return scaleMidAnimator;
    }

    private ObjectAnimator getScaleDownAnimator() {
        if (scaleDownAnimator == null) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0.9f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0.9f);
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(countLayout, scaleX, scaleY);
            scaleDownAnimator.setDuration(240);
            scaleDownAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
        }

        return scaleDownAnimator;
    }
}
