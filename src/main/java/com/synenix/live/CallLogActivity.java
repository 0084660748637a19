/*
 * Shows call records in a pull-to-refresh list, fetched from the server one page at a time.
 * Pulling down resets page to 1 and reloads (mode 1); pulling up asks for the next page (mode 2).
 * Both paths go through loadCallLogs to handleCallLogResponse, which edits callLogs, the list the
 * adapter was built with. The page field is the only paging state: a failed load-more rolls it
 * back, and a value of 1 makes the handler clear the list before adding.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.CallLogAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.CallLogBean;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private TextView titleView;
    private PullToRefreshListView listView;
    private CallLogAdapter adapter;
    /**
     * The handler clears and appends to this same list object and never replaces it, then notifies
     * the adapter.
     */
    private List<CallLogBean> callLogs = new ArrayList<>();
    /**
     * Last requested page, starting at 1.
     */
    private int page =1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        initViews();
    }

    private void initViews(){
        titleView = (TextView) findViewById(R.id.header_tv_title);
        titleView.setText("通话记录");
        statusBarView = findViewById(R.id.status_bar_view);
        listView = (PullToRefreshListView) findViewById(R.id.ptr_call_list);
        listView.autoRefresh();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadCallLogs(page,1);
            }
        });
        // Resetting page before the request makes the handler's page == 1 check drop the old rows.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page=1;
                loadCallLogs(page,1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The field keeps the incremented value if the request returns nothing; a failed
                // request restores it.
                page++;
                loadCallLogs(page,2);
            }
        });
        adapter = new CallLogAdapter(this,callLogs);
        listView.setAdapter(adapter);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        if (initStatusBarColor() !=0){
            StatusBarUtil.tintStatusBar(this,initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        if (initStatusBarColor() !=0){
            StatusBarUtil.tintStatusBar(this,initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    /**
     * Returning 0 sends both status-bar branches in initViews to setCustomStatusBar.
     */
    public int initStatusBarColor() {/*初始化状态栏颜色*/
        return 0;
    }

    public void setCustomStatusBar() {
        /*显示自定义的StatusBar*/
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            final LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                {
                    LokApp.getInstance().removeActivity(this);
                 }
                break;
        }

    }

    // 获取通话记录
    private void loadCallLogs(int page,final int mode){
        // Only the page number is sent. Mode travels to the handler: 1 for a fresh load, 2 for
        // appending a page.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("page",""+page);
        AppAsyncHttpHelper.httpsGet("/app/paycall/call_list.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object data) {
                onCallLogResponse(success, (JSONObject) data);
            }

            public void onCallLogResponse(boolean success, JSONObject object) {
                handleCallLogResponse(success, object,mode);
            }
        });
    }

    private void handleCallLogResponse(boolean success, JSONObject object,int mode){
        AppLog.e("aaa","CALL_LIST:"+object);
        // Transport failure and a non-200 code both undo the load-more increment. After page 3 is
        // shown, a failed pull-up that asked for 4 leaves page at 3, so the next pull-up asks for
        // 4 again.
        if (!success) {
            if (mode == 2) {
                page--;
            }
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            ApplicationUtil.showToast(this, "网络连接不可用");
        } else if (object.optInt("code") != 200) {
            if (mode == 2) {
                page--;
            }
            ApplicationUtil.showToast(this, "网络器君开小差啦");
            listView.onRefreshComplete();
        } else {
            JSONObject dataObj = object.optJSONObject("data");
            // A success with no data object only ends the refresh animation; the list and page
            // stay unchanged.
            if (dataObj == null) {
                listView.onRefreshComplete();
                return;
            }

            //当为第一页的时候就做个清除
            if (page == 1) {
                callLogs.clear();
            }
            JSONArray records = dataObj.optJSONArray("records");
            // The TypeToken keeps the CallLogBean element type, which a plain List class would
            // lose when Gson builds the list.
            List<CallLogBean> subList = new Gson().fromJson(records.toString(),new TypeToken<List<CallLogBean>>(){}.getType());
            //没有更多消息了
            if(subList.size() == 0 && mode == 2){
                ApplicationUtil.showToast(this, "没有更多消息");
                listView.onRefreshComplete();
            }else{
                callLogs.addAll(subList);
                // A fresh load scrolls to the top and enables both pull directions. An empty first
                // page shows the empty tip and allows pull-down only, so load-more cannot start on
                // an empty list.
                if (mode == 1) {
                    listView.getRefreshableView().smoothScrollToPosition(0);
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                    if(subList.size() == 0){
                        View view = LayoutInflater.from(this).inflate(R.layout.rank_info_empty,null,false);
                        TextView emptyTip = (TextView) view.findViewById(R.id.tv_empty_tip);
                        emptyTip.setText("您还没有通话记录哦~") ;
                        listView.setEmptyView(view);
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
                // Appended pages scroll the list by the value from getFooterSizeAgain over 650 ms;
                // fresh loads scroll by 0.
                final int footerOffset = mode == 2 ? listView.getFooterSizeAgain() : 0;
                // The adapter notify, refresh completion and scroll are posted to run together on
                // the list's queue after this handler returns.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        listView.getRefreshableView().smoothScrollBy(footerOffset, 650);
                    }
                });
            }

        }
    }

}
