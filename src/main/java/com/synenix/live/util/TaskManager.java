package com.synenix.live.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.TaskModel;
import com.synenix.live.bean.events.TaskEvent;
import com.synenix.live.widget.TaskAwardDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主播任务: 任务列表的缓存与刷新, 领取奖励, 任务完成时的奖励弹框.
 *
 * The list comes from /app/mailbox/anchor_task.php as data.list. It is fetched again only after
 * refreshData(); until then getTaskList answers from the cache. All calls and callbacks are on
 * the main thread.
 */
public class TaskManager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TaskListener> waitingListeners = new ArrayList<>();
    private List<TaskModel> tasks;
    private boolean needRefresh = true;
    private boolean loading;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final TaskManager INSTANCE = new TaskManager();
    }

    /**
     * 下次 getTaskList 时重新请求任务列表.
     */
    public void refreshData() {
        needRefresh = true;
    }

    /**
     * Hands the task list to the listener: the cached one, or a fresh one when refreshData() was
     * called since the last load. Listeners that ask while a request runs share its result. If
     * the request fails, the cached list is handed over when there is one, otherwise nothing.
     */
    public void getTaskList(TaskListener listener) {
        if (!needRefresh && tasks != null) {
            listener.onSuccess(tasks);
            return;
        }
        waitingListeners.add(listener);
        if (loading) {
            return;
        }
        loading = true;
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        AppAsyncHttpHelper.httpsGet("/app/mailbox/anchor_task.php", params, new AsyncHttpHelper.OnHttpListener<JSONObject>() {
            @Override
            public void onHttpListener(boolean success, JSONObject response) {
                AppLog.e("aaa", "ANCHOR_TASK:" + response);
                loading = false;
                if (success && response != null && response.optInt("code") == 200) {
                    tasks = parseTasks(response.optJSONObject("data"));
                    needRefresh = false;
                }
                List<TaskListener> listeners = new ArrayList<>(waitingListeners);
                waitingListeners.clear();
                if (tasks != null) {
                    for (TaskListener l : listeners) {
                        l.onSuccess(tasks);
                    }
                }
            }
        });
    }

    private List<TaskModel> parseTasks(JSONObject data) {
        JSONArray list = data == null ? null : data.optJSONArray("list");
        if (list == null) {
            return new ArrayList<>();
        }
        List<TaskModel> result = new Gson().fromJson(list.toString(), new TypeToken<List<TaskModel>>() {
        }.getType());
        return result == null ? new ArrayList<TaskModel>() : result;
    }

    /**
     * 是否有已完成、待领取奖励的任务 (status "1"), 依据最近一次取得的列表.
     */
    public boolean hasReceiveAward() {
        if (tasks == null) {
            return false;
        }
        for (TaskModel task : tasks) {
            if ("1".equals(task.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 领取任务奖励. On success the list is marked for refresh and a TaskEvent is posted, so the
     * task screens reload.
     */
    public void requestTaskReward(String taskId) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        params.put("task_id", taskId);
        AppAsyncHttpHelper.httpsGet("/app/mailbox/anchor_task_reward.php", params, new AsyncHttpHelper.OnHttpListener<JSONObject>() {
            @Override
            public void onHttpListener(boolean success, JSONObject response) {
                LokApp app = LokApp.getInstance();
                if (!success || response == null) {
                    ApplicationUtil.showToast(app, "网络连接不可用");
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                if (response.optInt("code") == 200 && data != null && data.optInt("result") == 1) {
                    refreshData();
                    EventBus.getDefault().post(new TaskEvent());
                    ApplicationUtil.showToast(app, R.string.has_receive_success);
                } else {
                    ApplicationUtil.showToast(app, response.optString("desc"));
                }
            }
        });
    }

    /**
     * 任务完成后在当前页面弹出奖励框; 点击领取即请求奖励. May be called from any thread.
     */
    public void showAwardDialog(final TaskEvent taskEvent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = LokApp.getInstance().currentActivity();
                if (taskEvent == null || activity == null || activity.isFinishing()) {
                    return;
                }
                new TaskAwardDialog(activity, taskEvent)
                        .setOnActionClickListener(new TaskAwardDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick(String taskId) {
                                requestTaskReward(taskId);
                            }
                        })
                        .show();
            }
        });
    }

    public interface TaskListener {
        void onSuccess(List<TaskModel> taskModels);
    }
}
