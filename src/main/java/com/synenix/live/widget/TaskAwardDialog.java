/*
 * Reward dialog for a completed task. onCreate fills the money and title from the TaskEvent given
 * to the constructor. When the award image is tapped and a listener is set, the dialog dismisses
 * and passes the task id to the listener; without a listener the tap does nothing.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.events.TaskEvent;

/**
 * 任务完成后提示。
 */

public class TaskAwardDialog extends Dialog {

    private TaskEvent taskEvent;
    private TextView moneyView;
    private TextView titleView;
    private OnActionClickListener actionClickListener;

    public TaskAwardDialog(Context context, TaskEvent taskEvent) {
        super(context);
        this.taskEvent = taskEvent;
    }

    public TaskAwardDialog(Context context, TaskEvent taskEvent, int themeResId) {
        super(context, themeResId);
        this.taskEvent = taskEvent;

    }

    /**
     * This constructor leaves taskEvent null, so the texts keep their layout defaults.
     */
    protected TaskAwardDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_task_award);

        moneyView = (TextView) findViewById(R.id.tv_award_money);
        titleView = (TextView) findViewById(R.id.tv_award_title);

        if (taskEvent != null) {
            // The amount gets a full-width yen prefix, and the title is the task_award_title
            // format string filled with the task's title.
            moneyView.setText("￥" + taskEvent.getMoney());
            String title = String.format(getContext().getString(R.string.task_award_title), taskEvent.getTitle());
            titleView.setText(title);
        }
        findViewById(R.id.iv_award).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss and the callback both happen only while a listener is set; the
                // callback reads the task id from the constructor's TaskEvent.
                if (actionClickListener != null) {
                    dismiss();
                    actionClickListener.onActionClick(taskEvent.getTask_id());
                }
            }
        });
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public TaskAwardDialog setOnActionClickListener(OnActionClickListener listener) {
        actionClickListener = listener;
        return this;
    }

    public interface OnActionClickListener {
        void onActionClick(String taskId);
    }


}
