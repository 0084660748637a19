/*
 * Shows today's tasks as TaskItemView rows added to a LinearLayout. Data comes from the
 * TaskManager singleton: refreshData is called, then getTaskList's callback replaces the rows. The
 * list is loaded on create, on every resume and whenever a TaskEvent is posted. The activity stays
 * registered on EventBus from onCreate to onDestroy.
 */
package com.synenix.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.live.bean.TaskModel;
import com.synenix.live.bean.events.TaskEvent;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.TaskManager;
import com.synenix.live.widget.TaskItemView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout taskContainer;
    private ListView taskListView;
    private View statusBarView;
    private List<TaskModel> tasks;

    /**
     * Opens the screen with no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, TaskActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        initViews();
        init();
        // refreshData precedes getTaskList here and in onResume; the TaskEvent handler calls only
        // getTaskList.
        TaskManager.getInstance().refreshData();
        loadTasks();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        TextView title = (TextView) findViewById(R.id.header_tv_title);
        title.setText(R.string.task_today);
        taskListView = (ListView) findViewById(R.id.lv_task);
        taskContainer = (LinearLayout) findViewById(R.id.ll_task);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);

        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            // 自定义颜色
            setCustomStatusBar();
        }

        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void init() {

    }

    @Override
    public int initStatusBarColor() {
        // Returning 0 means this screen always takes the setCustomStatusBar branch.
        return 0;
    }

    @Override
    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int bar_height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = bar_height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                finish();
                break;

        }
    }

    private void renderTasks() {
        // Adds one row per TaskModel in list order; an empty list leaves the container empty.
        for (TaskModel task : tasks) {
            TaskItemView view = new TaskItemView(this, task);
            taskContainer.addView(view);
        }
    }

    /**
     * 加载任务
     */
    private void loadTasks() {
        TaskManager.getInstance().getTaskList(new TaskManager.TaskListener() {
            @Override
            public void onSuccess(List<TaskModel> taskList) {
                tasks = taskList;
                // Clearing before rendering keeps repeated loads from duplicating rows.
                if (taskContainer.getChildCount() > 0) {
                    taskContainer.removeAllViews();
                }
                renderTasks();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so on first launch the list is requested in both; each load
        // clears the old rows first.
        if (taskContainer != null) {
            TaskManager.getInstance().refreshData();
            loadTasks();
        }
    }

    /**
     * Delivered on the main thread, so the callback can change the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateTaskList(TaskEvent event) {
        loadTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so a destroyed activity no longer receives TaskEvents.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
