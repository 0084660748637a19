/*
 * Lists the user's past withdrawals in a pull-to-refresh list that loads pages from the server.
 * Pulling down reloads page 1 (mode 1), and pulling up asks for the next page (mode 2). Both go
 * through requestRecords, and handleRecordsResult merges the result into the records list that the
 * adapter shows. The page field is shared between the listeners and the result handler. It decides
 * when the list is cleared, and it is moved back when a load-more fails. Umeng analytics is told
 * about each pause and resume.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.WithdrawAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.WithdrawBean;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawNotesActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshListView recordList;
    private WithdrawAdapter adapter;
    private List<WithdrawBean> records = new ArrayList<>();
    /**
     * Current page number. When a request succeeds while this is 1, the list is cleared before new
     * rows are added.
     */
    private int page = 1;
    private View statusBarView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_notes);
        initViews();
        initData();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);

        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        recordList = (PullToRefreshListView) findViewById(R.id.lv_account_account);

        titleView.setText("提现记录");

        backButton.setOnClickListener(this);
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    public int initStatusBarColor() {//子类如果想要改变状态栏颜色，重写此方法。
        return 0;
    }

    /**
     * Runs only above KitKat. It sizes the placeholder view to the status bar height and makes the
     * bar transparent, and its parent must be a LinearLayout.
     */
    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            ((android.widget.LinearLayout.LayoutParams) statusBarView.getLayoutParams()).height = statusHeight;

            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    private void initData() {
        // Starts the first load. The listeners registered below answer later pulls.
        recordList.autoRefresh();
        recordList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestRecords(page, 1);
            }
        });

        // Pull-down resets page to 1 and asks in mode 1. Pull-up increments page first and asks in
        // mode 2, so going from page 2 requests page 3.
        recordList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                requestRecords(page, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page++;
                requestRecords(page, 2);
            }
        });

        adapter = new WithdrawAdapter(this, records);
        recordList.setAdapter(adapter);

    }

    /**
     * The page parameter shadows the field, and only the request uses it. mode is final so the
     * callback can pass it on unchanged.
     */
    private void requestRecords(int page, final int mode) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        params.put("session_id", AppUser.getInstance().getUser().getSessionId());
        params.put("page", page + "");

        AppAsyncHttpHelper.httpsGet("/app/paycall/cash_record.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object response) {
                handleRecordsResponse(isSuccess, (JSONObject) response);

            }

            public void handleRecordsResponse(boolean isSuccess, JSONObject response) {
                handleRecordsResult(isSuccess, response, mode);
            }
        });
    }

    /**
     * mode 1 is a reload from the top, and mode 2 is a load-more. Every path ends with
     * onRefreshComplete, so the pull indicator always stops.
     */
    private void handleRecordsResult(boolean isSuccess, JSONObject response, int mode) {
        if (isSuccess) {
            int code = response.optInt("code",-1);
            if (code == 200) {
                JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    recordList.onRefreshComplete();
                } else {
                    if (data.optInt("result") == 2) {
                        ApplicationUtil.showToast(this,"请先登录");
                        recordList.onRefreshComplete();
                    } else {
                        // Checks the field, not the request's page, so a reload (page reset to 1)
                        // replaces the rows and a load-more appends to them.
                        if (page == 1) {
                            records.clear();
                        }

                        JSONArray msg = data.optJSONArray("msg");
                        Gson gson = new Gson();
                        List<WithdrawBean> list = gson.fromJson(msg.toString(),
                                new TypeToken<List<WithdrawBean>>() {
                                }.getType());
                        // An empty load-more only shows a notice that there is nothing more and
                        // stops the indicator. The page number is left as it is.
                        if (list.size() == 0 && mode == 2) {
                            ApplicationUtil.showToast(this,"没有更多消息");
                            recordList.onRefreshComplete();
                        } else {
                            records.addAll(list);
                            // After a reload, the list scrolls back to the top and turns pulling
                            // on at both ends again.
                            if (mode == 1) {
                                recordList.getRefreshableView().smoothScrollToPosition(0);
                                recordList.setMode(PullToRefreshBase.Mode.BOTH);
                            }

                            // For load-more, the list scrolls down by the footer size, so the new
                            // rows come into view. A reload does not scroll.
                            final int footerOffset = (mode == 2) ?
                                    recordList.getFooterSizeAgain() : 0;
                            // The adapter update, stopping the indicator and the 650 ms scroll are
                            // posted to run together on a later pass of the list's message queue.
                            recordList.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    recordList.onRefreshComplete();
                                    recordList.getRefreshableView().smoothScrollBy(
                                            footerOffset, 650);
                                }
                            });
                        }
                    }
                }
            } else {
                // A failed load-more moves page back, so the next pull-up asks for the same page
                // again. For example, a failed page 3 returns page to 2. Page 1 is never moved
                // back.
                if (mode == 2 && page > 1) {
                    page--;
                }
                ApplicationUtil.showToast(this,response.optString("desc",""));
                recordList.onRefreshComplete();
            }
        } else {
            if (mode == 2 && page > 1) {
                page--;
            }
            // After a network failure the list is redrawn with the rows it already has, and a
            // notice is shown.
            adapter.notifyDataSetChanged();
            recordList.onRefreshComplete();
            ApplicationUtil.showToast(this,"网络状态异常");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Ends the Umeng analytics session here, and onResume starts it again.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
