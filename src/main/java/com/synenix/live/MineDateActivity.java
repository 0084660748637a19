/*
 * Lists the user's dates in a pull-to-refresh list fetched page by page from
 * /app/date/my_date.php. Pulling down sets page to 1 and replaces the rows; pulling up increments
 * page and appends, and handleResponse undoes the increment when that page fails or brings
 * nothing. Failures show an error view whose reload button calls autoRefresh. An empty first page
 * shows a message view and disables pulling. A fixed, non-selectable text footer sits under the
 * list. dateList is shared with the adapter, so each change appears after notifyDataSetChanged.
 */
package com.synenix.live;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.MineDateAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.MineDate;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的约会Activity
 */
public class MineDateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Handed to MineDateAdapter at init. It is cleared on page 1, on error and on an empty result.
     */
    private List<MineDate> dateList = new ArrayList<>();
    private PullToRefreshListView refreshListView;
    private MineDateAdapter adapter;
    /**
     * Page number sent with each request; it starts at 0 and pull-down sets it to 1.
     */
    private int page = 0;
    /**
     * Created on the first error and reused; while shown it serves as the list's empty view.
     */
    private View errorView;
    private TextView emptyView;
    private TextView footerView;

    private ImageView backButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_date);
        init();
    }

    private void init() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_date);
        adapter = new MineDateAdapter(this, dateList);
        refreshListView.setAdapter(adapter);
        titleText.setText("我的约会");
        backButton.setOnClickListener(this);

        // The footer is added before the first load, so it sits below the rows from the start.
        addFooter();
        setupRefresh();
    }

    /**
     * 刷新功能初始化
     */
    private void setupRefresh() {
        autoRefresh();

        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts at page 1, and loadType 1 tells handleResponse to scroll to
                // the top.
                page = 1;
                loadDates(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request; handleResponse rolls it back if nothing
                // is appended.
                page++;
                loadDates(2);
            }
        });

    }

    /**
     * loadType 1 means pull-down and 2 means pull-up. Hides a visible error view before
     * requesting, and sends the user id and the current page.
     */
    private void loadDates(final int loadType) {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
        AsyncHttpHelper.RequestParams paramss = new AsyncHttpHelper.RequestParams();
        paramss.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        paramss.put("page", String.valueOf(page));

        AppAsyncHttpHelper.httpsGet("/app/date/my_date.php", paramss, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean isSuccess, Object response) {
                handleResponse(isSuccess, (JSONObject) response, loadType);
            }

        });
    }

    /**
     * A failed first page or a code other than 200 shows the error view. With result 1, rows are
     * added. An empty first page shows the empty view. An empty later page shows a toast after
     * 1200 ms.
     */
    private void handleResponse(boolean isSuccess, JSONObject response, int loadType) {
        int size = 0;
        boolean loaded = false;
        if (!isSuccess && loadType == 2) {
            // A failed next page keeps the rows and is asked for again.
            page--;
            refreshListView.onRefreshComplete();
        } else if (!isSuccess) {
            showErrorView();
        } else if (response.optInt("code", -1) != 200) {
            showErrorView();
            ApplicationUtil.showToast(MineDateActivity.this, response.optString("desc", "网络连接不可用，请重新操作"));
        } else {
            try {
                JSONObject data = response.getJSONObject("data");
                int result = data.optInt("result", -1);
                if (result == 1) {
                    // Rows sit at data.msg.data; a result other than 1 adds nothing.
                    JSONArray array = data.getJSONObject("msg").getJSONArray("data");
                    if (array != null && array.length() > 0) {
                        Gson gson = new Gson();
                        List<MineDate> roomList = gson.fromJson(array.toString(), new TypeToken<List<MineDate>>() {
                        }.getType());
                        // Page 1 replaces the rows; later pages append.
                        if (page == 1) {
                            dateList.clear();
                        }
                        dateList.addAll(roomList);
                        loaded = true;
                        if (loadType == 1)// 下拉刷新
                        {
                            refreshListView.getRefreshableView().smoothScrollToPosition(0);
                            // A successful pull-down turns both directions back on, undoing the
                            // PULL_FROM_START or DISABLED mode set by autoRefresh, the error view
                            // or the empty view.
                            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } else {
                        if (page == 1) {
                            showEmptyView();
                        } else {
                            refreshListView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ApplicationUtil.showToast(MineDateActivity.this, "没有更多的信息了");
                                }
                            }, 1200);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs even after a JSONException. For a pull-up, the value from
                // getFooterSizeAgain becomes the scroll offset (0 otherwise), and a page that
                // appended nothing is rolled back. Asking for page 3 and getting nothing leaves
                // page at 2, so the next pull-up asks for 3 again.
                if (loadType == 2)
                    size = refreshListView.getFooterSizeAgain();
                if (loadType == 2 && !loaded)
                    page--;
                final int offset = size;
                // Posted so the adapter update, the end of the refresh and the 650 ms scroll run
                // on the list's queue after this callback.
                refreshListView.post(new Runnable() {

                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        refreshListView.onRefreshComplete();
                        ListView listView = refreshListView.getRefreshableView();
                        listView.smoothScrollBy(offset, 650);

                    }
                });
            }
        }
    }

    /**
     * Clears the rows and sets the error view as the empty view. Only pull-down stays enabled, and
     * the reload button routes to onClick.
     */
    private void showErrorView() {
        if (errorView == null) {
            errorView = getLayoutInflater().inflate(R.layout.partial_common_error, null);
            errorView.findViewById(R.id.btn_reload).setOnClickListener(this);
        }

        dateList.clear();
        refreshListView.setEmptyView(errorView);
        adapter.notifyDataSetChanged();
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.onRefreshComplete();
    }


    /**
     * Built once on first use. Afterwards the rows are cleared and pulling is disabled in both
     * directions.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = new TextView(this);
            emptyView.setText("等什么呢！妹子都浴火难耐了！还不去约会撩妹！！");
            emptyView.setTextColor(Color.parseColor("#e2e2e2"));
            emptyView.setTextSize(14f);
            emptyView.setPadding(0, ApplicationUtil.dip2px(103), 0, 0);
            emptyView.setGravity(Gravity.BOTTOM);
            emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            emptyView.setLayoutParams(params);
        }

        dateList.clear();
        refreshListView.setEmptyView(emptyView);
        adapter.notifyDataSetChanged();
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshListView.onRefreshComplete();
    }

    /**
     * isSelectable false keeps taps on the tip footer from being reported as item clicks.
     */
    private void addFooter() {
        if (footerView == null) {
            footerView = new TextView(this);
            footerView.setText("送花可在女生应邀列表中优先显示");
            footerView.setTextColor(Color.parseColor("#e2e2e2"));
            footerView.setTextSize(14f);
            footerView.setPadding(0, ApplicationUtil.dip2px(72), 0, ApplicationUtil.dip2px(36));
            footerView.setGravity(Gravity.CENTER_HORIZONTAL);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(params);
        }
        ListView listView = refreshListView.getRefreshableView();
        listView.addFooterView(footerView, null, false);
    }

    /**
     * Starts the list's refresh and allows only pull-down until a successful pull-down switches
     * the mode to BOTH.
     */
    protected void autoRefresh() {
        refreshListView.autoRefresh();
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            // The error view's reload button reuses autoRefresh, which restarts from a pull-down.
            case R.id.btn_reload: // 刷新
                autoRefresh();
                break;
        }
    }
}
