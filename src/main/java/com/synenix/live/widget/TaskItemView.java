/*
 * Renders one task row: the inflated layout shows the title, a progress bar and either a
 * "current/complete" count or, for type 1 timed tasks, an elapsed HH:mm:ss clock driven by a
 * one-second countdown. The button's text and state follow the task's status string, and a tap
 * asks TaskManager for the reward only when the status is "1". When the timer runs out, or
 * requestTaskReward gets a successful reply, onTaskFinished refreshes TaskManager data and posts a
 * TaskEvent on the default EventBus so every listener can reload. A running countdown is cancelled
 * on detach and rebuilt from the last saved remaining time on reattach.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.bean.TaskModel;
import com.synenix.live.bean.events.TaskEvent;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.TaskManager;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 任务item
 */
public class TaskItemView extends RelativeLayout {
    private TextView titleView;
    private TextView progressText;
    private TextView actionButton;
    private ProgressBar progressBar;
    private TaskModel task;
    private TaskCountdown countDown;
    /**
     * Last remaining time reported by onTick, kept so a detached view can resume from where its
     * timer stopped.
     */
    private long remainingMillis;
    /**
     * Set only when onDetachedFromWindow cancels a running timer, and read by onAttachedToWindow.
     */
    private boolean countDownPaused;

    /**
     * Formats millisecond counts as a clock; initView sets its time zone to GMT before the first
     * format.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

    /**
     * Only the TaskItemView(Context, TaskModel) constructor inflates the layout and sets task;
     * views built through this or the next constructor have no children and a null task.
     */
    public TaskItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TaskItemView(Context context, TaskModel task) {
        super(context);
        this.task = task;
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_task, this);
        titleView = (TextView) findViewById(R.id.tv_task_content);
        progressText = (TextView) findViewById(R.id.tv_task_progress);
        actionButton = (TextView) findViewById(R.id.tv_task);
        progressBar = (ProgressBar) findViewById(R.id.pb_task);

        titleView.setText(task.getTitle());
        // For timed tasks both values are seconds, since updateProgress multiplies them by 1000.
        progressBar.setMax(task.getComplete());
        progressBar.setProgress(task.getCurrent());

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comparing the literal against the status means a null status simply matches
                // nothing.
                if ("1".equals(task.getStatus())) {
                    TaskManager.getInstance().requestTaskReward(task.getId());
                }
            }
        });

        // With a zero-offset zone a duration formatted as a date prints as itself: 3661 s × 1000
        // gives 01:01:01 rather than being shifted by the device's UTC offset.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // 更新领取按钮的状态
        updateButton();
        // 更新进度显示
        updateProgress();
    }

    /**
     * 更新领取按钮的状态
     */
    private void updateButton() {
        // A null status, or anything other than "0", "1" or "2", falls through to the final
        // branch.
        if ("0".equals(task.getStatus())) {
            // 不可领取
            actionButton.setText(R.string.not_receive);
            actionButton.setSelected(true);
        } else if ("1".equals(task.getStatus())) {
            // 可以领取
            actionButton.setText(R.string.receive);
            actionButton.setSelected(false);
        } else if ("2".equals(task.getStatus())) {
            // 已经领取
            actionButton.setText(R.string.has_receive);
            actionButton.setEnabled(false);
        } else {
            // 已经完成
            actionButton.setText(R.string.has_finish);
            actionButton.setEnabled(false);
        }
    }

    /**
     * 更新进度显示
     */
    private void updateProgress() {
        // Type 1 treats current and complete as seconds; every other type is shown as a plain
        // count.
        if (task.getType() == 1) {
            // 时间的计时方式
            if (task.getCurrent() > 0 && task.getCurrent() < task.getComplete()) {
                // 开始计时
                long time = task.getComplete() - task.getCurrent(); // 算出剩余时间
                // Example: complete 600 and current 150 give time 450, so the timer runs 450000
                // ms, ticking each second. With current 0 neither branch runs and progressText
                // keeps its layout text.
                remainingMillis = time * 1000;
                countDown = new TaskCountdown(time * 1000, // 算出剩余毫秒数,就是倒计时的毫秒数
                        1000);
                countDown.start();
            } else if (task.getCurrent() >= task.getComplete()) {
                // An already finished timed task shows the full duration, e.g. complete 600 prints
                // 00:10:00.
                progressText.setText(formatter.format(task.getComplete() * 1000));
            }

        } else {
            // A count task with current 3 and complete 10 shows "3/10".
            StringBuffer sb = new StringBuffer();
            sb.append(task.getCurrent()).append("/").append(task.getComplete());
            progressText.setText(sb.toString());
        }
    }

    /**
     * Inner class, so its callbacks read task and write remainingMillis and countDown on the outer
     * view.
     */
    private class TaskCountdown extends CountDownTimer {
        public TaskCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            remainingMillis = millisUntilFinished;
            // Shows elapsed time, not remaining: with complete 600 and 449000 ms left, 600000 −
            // 449000 = 151000 ms prints 00:02:31.
            progressText.setText(formatter.format(task.getComplete() * 1000 - millisUntilFinished));
        }

        @Override
        public void onFinish() {
            // Cleared first so a later detach sees no running timer and does not mark the view
            // paused.
            countDown = null;
            onTaskFinished();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (countDownPaused) {
            countDownPaused = false;
            // A fresh timer covering only the time left at the last tick, e.g. detached at 120000
            // ms left resumes a 120 s countdown.
            countDown = new TaskCountdown(remainingMillis, 1000);
            countDown.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a running timer marks the view paused, so views whose timer finished or never
        // started are not restarted on reattach.
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
            countDownPaused = true;
        }
    }

    /**
     * 任务完成
     */
    private void onTaskFinished() {
        TaskManager.getInstance().refreshData();
        // 设置eventbus,全部更新
        EventBus.getDefault().post(new TaskEvent());
    }

    /**
     * 请求任务奖励
     */
    public void requestTaskReward() {
        // The loading dialog is dismissed only inside handleResponse, that is, once the HTTP
        // listener is called.
        ApplicationUtil.createLoadingDialog(getContext()).show();

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        params.put("task_id", task.getId());
        Log.e("aaa","params"+params);
        // GET request carrying the current user's id as uid and the task id as task_id.
        AppAsyncHttpHelper.httpsGet("/app/mailbox/anchor_task_reward.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean flag, Object obj) {
                handleResponse(flag, (JSONObject) obj);
            }

            public void handleResponse(boolean flag, JSONObject json) {
                ApplicationUtil.dismissLoadingDialog();
                // Success needs flag true, a JSON body and code 200; any other reply just
                // dismisses the loading dialog with no message.
                if (flag && json != null && json.optInt("code") == 200) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // Result 1 means the reward was granted; any other result shows the
                        // server's "desc" text as a toast.
                        if (data.optInt("result") == 1) {
                            // 领取成功
                            // 1.刷新任务列表
                            onTaskFinished();
                            // 2.提示领奖成功
                            if (getContext() != null) {
                                ApplicationUtil.showToast(getContext(), R.string.has_receive_success);
                            }
                        } else {
                            if (getContext() != null) {
                                // 领取失败,提示服务器返回的描述
                                ApplicationUtil.showToast(getContext(), json.optString("desc"));
                            }
                        }
                    }
                }
            }
        });
    }
}
