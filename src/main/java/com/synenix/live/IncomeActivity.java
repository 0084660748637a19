/*
 * Shows the logged-in user's income records as a paged list, loaded from the paycall
 * income_expense endpoint. A pull-down resets pageNumber to 1 and loads with pageType 1. A pull-up
 * increments pageNumber and loads with pageType 2. Both hand the JSON reply to
 * handleAccountResponse, which appends the parsed AccountDetailBean items to dataList, the same
 * list the adapter renders. When a pull-up fails or brings back no items, the increment is undone,
 * so pageNumber stays at the last page actually shown.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.AccountDetailAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AccountDetailBean;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomeActivity extends BaseActivity implements View.OnClickListener
{

    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshListView listView;
    private AccountDetailAdapter adapter;
    /**
     * This list is passed by reference to the adapter, so it is filled in place and every change
     * must be followed by notifyDataSetChanged.
     */
    private List<AccountDetailBean> dataList = new ArrayList();
    /**
     * A 1-based page index. handleAccountResponse reads it to decide whether to clear dataList
     * before adding items.
     */
    private int pageNumber = 1;
    private View statusBarView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_balance);
        initView();

        // Here initStatusBarColor always returns 0, so this screen always takes the
        // setCustomStatusBar path.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }


    private void initView()
    {
        statusBarView = findViewById(R.id.status_bar_view);
        this.backButton = ((ImageView) findViewById(R.id.header_img_btn_back));
        this.titleView = ((TextView) findViewById(R.id.header_tv_title));

        this.titleView.setText("收益明细");
        this.backButton.setOnClickListener(this);

        this.listView = ((PullToRefreshListView) findViewById(R.id.ptr_account_list));
        this.listView.autoRefresh();

        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                IncomeActivity.this.loadAccountPage(IncomeActivity.this.pageNumber, 1);
            }
        });

        // pageType 1 means reload from the first page, and pageType 2 means append the next page.
        // handleAccountResponse branches on this value.
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                IncomeActivity.this.pageNumber = 1;
                IncomeActivity.this.loadAccountPage(IncomeActivity.this.pageNumber, 1);
            }

            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // This increments pageNumber before the request is sent. Any failure path has to
                // decrement it again, or a page would be skipped.
                IncomeActivity.this.pageNumber = (1 + IncomeActivity.this.pageNumber);
                IncomeActivity.this.loadAccountPage(IncomeActivity.this.pageNumber, 2);
            }
        });
        this.adapter = new AccountDetailAdapter(this, this.dataList);
        // The adapter is set after dataList exists, so any reply that arrives later has a list to
        // append to.
        this.listView.setAdapter(this.adapter);
    }

    public int initStatusBarColor()
    {
        return 0;
    }

    public void setCustomStatusBar()
    {
        // The placeholder view is only used above KitKat (API 19). On older versions the layout
        // stays as it was inflated.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            // The placeholder is sized to the status bar height so content is not drawn under the
            // immersive bar. The cast requires the view's parent to be a LinearLayout.
            IncomeActivity.this.statusBarView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) IncomeActivity.this.statusBarView.getLayoutParams()).height = statusBarHeight;
            IncomeActivity.this.statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {

            case R.id.header_img_btn_back:
                // The back button removes this activity through the application's activity
                // registry rather than calling finish here. The missing break simply falls through
                // to the default break.
                LokApp.getInstance().removeActivity(this);
            default:
                break;
        }
    }

    /**
     * Sends uid, session_id and the page as strings, all taken from AppUser. pageType is not sent
     * to the server; it is only carried through to handleAccountResponse.
     */
    private void loadAccountPage(final int pageNumber, final int pageType)
    {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("session_id", AppUser.getInstance().getUser().getSessionId());
        params.put("page", pageNumber + "");
        AppAsyncHttpHelper.httpsGet("/app/paycall/income_expense.php", params, new AsyncHttpHelper.OnHttpListener()
        {
            public void onHttpListener(boolean isSuccess, Object object)
            {
                handleResponse(isSuccess, (JSONObject) object);
            }

            public void handleResponse(boolean isSuccess, JSONObject jsonObject)
            {
                IncomeActivity.this.handleAccountResponse(isSuccess, jsonObject, pageType);
            }
        });
    }

    private void handleAccountResponse(boolean isSuccess, JSONObject jsonObject, final int pageType)
    {
        if (!isSuccess)
        {
            // Notifying the adapter and completing the refresh clears the list's refreshing
            // indicator even though no data arrived.
            this.adapter.notifyDataSetChanged();
            this.listView.onRefreshComplete();
            ApplicationUtil.showToast(this, "网络连接不可用");
            // A failed pull-up rolls the page back. For example, a failed load of page 3 resets
            // pageNumber to 2, so the next pull-up asks for page 3 again.
            if (pageType == 2) {
                this.pageNumber -= 1;
            }
            return;
        }
        // optInt returns 0 when "code" is missing, so a reply without a code goes down the error
        // branch.
        int code = jsonObject.optInt("code");
        if (code != 200)
        {
            ApplicationUtil.showToast(this, "网络器君开小差啦");
            if (pageType == 2) {
                this.pageNumber -= 1;
            }
            this.listView.onRefreshComplete();
            return;
        }
        JSONObject data = jsonObject.optJSONObject("data");
        // When there is no data object, the refresh indicator stops but pageNumber is not rolled
        // back.
        if (data == null)
        {
            this.listView.onRefreshComplete();
            return;
        }
        int result = data.optInt("result");
        switch (result)
        {
            case 1:
                // This tests the field, not the page that was requested. A pull-down has already
                // reset it to 1, so the old rows are dropped before the fresh first page is added.
                if (this.pageNumber == 1) {
                    this.dataList.clear();
                }
                JSONArray listArray = data.optJSONArray("msg");
                // Gson turns the msg array into AccountDetailBean objects through its JSON text.
                List list = (ArrayList) new Gson().fromJson(listArray.toString(), new TypeToken<List<AccountDetailBean>>()
                {
                }.getType());
                // An empty pull-up means there are no more pages. A toast is shown, the increment
                // is undone, and nothing is added.
                if ((list.size() == 0) && (pageType == 2)) {
                    ApplicationUtil.showToast(this, "没有更多消息");
                    this.pageNumber -= 1;
                    this.listView.onRefreshComplete();
                    return;
                }
                this.dataList.addAll(list);
                // After a full reload the list scrolls to the top. Mode BOTH enables pull-up
                // paging once the first page is shown.
                if (pageType == 1)
                {
                    this.listView.getRefreshableView().smoothScrollToPosition(0);
                    this.listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                // On an append, the list scrolls by the footer size so the newly added rows come
                // into view. A reload does not scroll.
                final int offset = pageType == 2 ? listView.getFooterSizeAgain() : 0;
                // Posting this to the list view runs the adapter update, the end of the refresh
                // and a 650 ms smooth scroll together on the UI thread.
                listView.post(new Runnable()
                {
                    public void run()
                    {
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        listView.getRefreshableView().smoothScrollBy(offset, 650);
                    }
                });
                return;
            // Any result other than 1 shows a toast and leaves dataList and pageNumber unchanged.
            default:
                ApplicationUtil.showToast(this, "请先登录");
                this.listView.onRefreshComplete();
        }
    }
}
