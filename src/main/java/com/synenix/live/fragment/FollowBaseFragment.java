/*
 * Forms the shared base for follow-list pages. It builds a pull-to-refresh list with separate
 * error and no-data views and loads the follow list page by page from the server.
 * handleFollowListResult merges each reply into followUserList, which the adapter shows;
 * mBaseAdapter is never assigned here and must be set before a reply arrives. PAGE is shared
 * state: page 1 replaces the list, later pages append, and a failed or empty later page steps PAGE
 * back so the same page is asked for next time.
 */
package com.synenix.live.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.UserDetailsActivity;
import com.synenix.live.adatper.FollowListBaseAdapter;
import com.synenix.live.bean.FollowUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.AsyncHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowBaseFragment extends BaseFragment {
    protected PullToRefreshListView mPullToRefreshListView;
    protected FollowListBaseAdapter mBaseAdapter;
    protected View errorView;
    protected View noDataView;

    /**
     * Page number sent with each request, starting at 1; the reply handler compares it with 1 to
     * choose between replacing and appending.
     */
    protected int PAGE = 1;

    protected List<FollowUser> followUserList = new ArrayList<>();

    /**
     * Reload hides the error view and triggers a new refresh on the list.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_reload:
                    errorView.setVisibility(View.GONE);
                    mPullToRefreshListView.autoRefresh();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A subclass returning true here gets a different no-data tip text.
     */
    protected boolean isFollowRight() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // The error and no-data views are inflated but not attached; the reply handler later
        // installs one of them as the list's empty view.
        errorView = inflater.inflate(R.layout.partial_common_error, container, false);
        noDataView = inflater.inflate(R.layout.partial_common_no_data, container, false);
        TextView tipText = (TextView) noDataView.findViewById(R.id.tv_follow_tip);

        if (isFollowRight()) {
            tipText.setText("快去关注你心仪的对象吧！");
        }

        errorView.findViewById(R.id.btn_reload).setOnClickListener(mOnClickListener);

        initPullLabels();

        return view;
    }

    private void initPullLabels() {
        // The arguments (true, false) apply these labels to the pull-from-start end only.
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(
                true, false);
        endLabels.setPullLabel("下拉锁定你的Ta");// 刚下拉时，显示的提示
        endLabels.setRefreshingLabel("正在锁定你的Ta");// 刷新时
        endLabels.setReleaseLabel("松开锁定你的Ta");// 下来达到一定距离时，显示的提示
    }

    protected void requestFollowList(String action) {

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("page", PAGE + "");
        params.put("action", action);

        AppAsyncHttpHelper.httpsGet("/app/user/followlist.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean bSucceeded, Object obj) {

                handleResponse(bSucceeded, (JSONObject) obj);
            }

            /**
             * 处理关注列表请求结果
             */
            public void handleResponse(boolean bSucceeded, JSONObject obj) {
                handleFollowListResult(bSucceeded, obj);
            }
        });
    }

    private void handleFollowListResult(boolean bSucceeded, JSONObject obj) {
        if (!bSucceeded) {
            // On a failed first page the list is emptied and only pull-down stays enabled. A
            // failed next page keeps the rows and is asked for again. The error view then shows as
            // the empty view.
            if (PAGE == 1) {
                followUserList.clear();
                mBaseAdapter.notifyDataSetChanged();
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 设置只有下拉刷新
            } else {
                PAGE--;
            }
            mPullToRefreshListView.setEmptyView(errorView);
            mPullToRefreshListView.onRefreshComplete();
        } else {
            try {
                // A non-zero concern_time is stored on AppUser; zero or an absent value leaves the
                // stored value unchanged.
                int concernTime = obj.getJSONObject("data").optInt("concern_time", 0);
                if (concernTime != 0) {
                    AppUser.getInstance().setConcernTime(concernTime);
                }

                JSONArray msg = obj.getJSONObject("data").getJSONArray(
                        "msg");
                List<FollowUser> list;
                // A missing data object or msg array throws JSONException before this check. The
                // catch logs it, and finally still completes the refresh.
                if (msg != null && msg.length() != 0) {
                    Gson gson = new Gson();
                    list = gson.fromJson(
                            msg.toString(),
                            new TypeToken<List<FollowUser>>() {
                            }.getType());

                } else {
                    // An empty first page empties the list, and a later empty page leaves it as it is.
                    // Returning from inside try still runs the finally block, so the refresh indicator is cleared.
                    if (PAGE == 1)
                        followUserList.clear();
                    else
                        PAGE--;
                    errorView.setVisibility(View.GONE);
                    mPullToRefreshListView.setEmptyView(noDataView);
                    return;
                }
                if (PAGE == 1)
                    followUserList.clear();
                followUserList.addAll(list);

                // After a successful first page the list scrolls to the top and pull-up loading is
                // allowed again, undoing the PULL_FROM_START set on failure or by autoRefresh.
                if (PAGE == 1) {
                    mPullToRefreshListView.getRefreshableView().smoothScrollToPosition(0);
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            } catch (JSONException e) {
                e.printStackTrace();

            } finally {
                // On later pages the list scrolls by the value getFooterSizeAgain returns, and on
                // page 1 by 0. The work is posted to the view's queue, where the adapter refreshes
                // and the refresh indicator is cleared.
                final int scrollOffset = PAGE == 1 ? 0 : mPullToRefreshListView.getFooterSizeAgain();
                mPullToRefreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();

                        mPullToRefreshListView.getRefreshableView().smoothScrollBy(scrollOffset, 650);
                    }
                });
            }
        }
    }

    /**
     * Starts a refresh and limits the list to pull-down until a successful first page switches it
     * to BOTH.
     */
    protected void autoRefresh() {
        mPullToRefreshListView.autoRefresh();
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    protected void jump2UserDetailsActivityByUserId(String userId) {
        Intent intent = new Intent(getContext(), UserDetailsActivity.class);
        intent.putExtra("USER_ID", userId);
        // Request code 36 is what onActivityResult receives when the detail page returns.
        startActivityForResult(intent, 36);
    }

}
