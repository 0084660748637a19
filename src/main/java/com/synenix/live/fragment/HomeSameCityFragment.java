/*
 * Shows a paged, pull-to-refresh list of users from user_list.php with type "2", where rows can
 * play voice clips through SameCityListAdapter. onCreateView wires up the adapter, row taps that
 * open UserDetailsActivity and a scroll listener that stops playback once the playing row leaves
 * the top. It also wires the refresh listener, which immediately requests page 1. Responses pass
 * through handleUserListResponse, which fills the shared mUserHomeList and advances page.
 * lastLoadTime, stamped on stop and on losing visibility, lets autoRefreshList reload after three
 * minutes away.
 */
package com.synenix.live.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.UserDetailsActivity;
import com.synenix.live.adatper.SameCityListAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.UserHome;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSameCityFragment extends BaseFragment
        implements View.OnClickListener, SameCityListAdapter.OnVoiceClickListener {
    /**
     * Shared with the adapter and changed in place, so the adapter always reads the current rows.
     */
    protected List<UserHome> mUserHomeList = new ArrayList<>();
    protected SameCityListAdapter mBaseAdapter;
    /**
     * Sent as type on each request; the recommend list uses the same endpoint with "1".
     */
    private final String userType = "2";
    private PullToRefreshListView refreshListView;
    public static final long AUTO_REFRESH_TIME = 3 * 60 * 1000;
    /**
     * Next page to request; reset to 1 by refreshFirstPage and raised only after a non-empty
     * successful response.
     */
    private int page = 1;
    /**
     * Stays 0 until the first stop or hide, which keeps isAutoRefreshDue false.
     */
    private long lastLoadTime;
    private TextView locationHintView;
    private View emptyView;
    /**
     * Set by an empty response; pull-up then only ends its animation, and only a later non-empty
     * page clears it.
     */
    private boolean noMoreData;

    /**
     * 正在播放的ListView中的位置
     */
    private int playingVoicePosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageName = "同城";
        View rootView = inflater.inflate(R.layout.fragment_home_left, container, false);
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        // Tapping this hint opens the app's settings page through onClick.
        locationHintView = (TextView) rootView.findViewById(R.id.tv_no_location);
        locationHintView.setOnClickListener(this);
        // Inflated unattached; setEmptyView installs it only when a load fails or returns no rows.
        emptyView = inflater.inflate(R.layout.home_list_empty, container, false);
        mBaseAdapter = new SameCityListAdapter(getActivity(), mUserHomeList, this);
        //设置适配器
        refreshListView.setAdapter(mBaseAdapter);
        //监听 刷新方式
        setupRefreshListener();
        //设置条目的点击事件
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position counts one leading row before the data, so i - 1 is the
                // index into mUserHomeList; the row's id is passed on under USER_ID.
                Bundle bundle = new Bundle();
                bundle.putString("USER_ID", mUserHomeList.get(i - 1).getId());
                ApplicationUtil.jumpToActivity(getContext(), UserDetailsActivity.class, bundle);
            }
        });
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Stops playback once the playing row has scrolled off the top. Example: playing
                // at 3, firstVisibleItem 5 gives 4 > 3, so it stops; at firstVisibleItem 4, 3 is
                // not > 3, so it keeps playing.
                if ((firstVisibleItem - 1) > playingVoicePosition) {
                    //停止播放音乐
                    stopListVoice();
                }
            }
        });
        //设置添加标签
        setupLoadingLabels();
        return rootView;
    }

    /**
     * Top and bottom label sets; updateLoadingLabels later swaps only the bottom set.
     */
    private void setupLoadingLabels() {
        ILoadingLayout startLabels = refreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getResources().getString(R.string.list_start_pull_label));
        startLabels.setRefreshingLabel(getResources().getString(R.string.list_start_refreshing_label));
        startLabels.setReleaseLabel(getResources().getString(R.string.list_start_release_label));
        ILoadingLayout endLabels = refreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getResources().getString(R.string.list_end_pull_label));
        endLabels.setRefreshingLabel(getResources().getString(R.string.list_end_refreshing_label));
        endLabels.setReleaseLabel(getResources().getString(R.string.list_end_release_label));
        endLabels.setLoadingDrawable(null);
    }

    /**
     * 监听刷新和加载
     */
    private void setupRefreshListener() {
        //加载第一页
        refreshFirstPage();
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no more data the pull is just ended, so no request is sent.
                if (noMoreData) {
                    refreshListView.onRefreshComplete();
                } else
                    loadNextPage();
            }
        });
    }

    /**
     * 加载第一页
     */
    private void refreshFirstPage() {
        // Mode 1 makes the response replace the rows and re-enable pull-up on success.
        page = 1;
        //自动刷行第一页
        requestUserList(userType, page, 1);
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // Uses the page field already advanced by the last successful load.
        requestUserList(userType, page, 2);
    }

    /**
     * 判断是否需要刷新
     */
    private boolean isAutoRefreshDue() {
        // Example: stamped at 500000, visible again at 700000; 200000 > 180000, so a refresh runs.
        // Zero always gives false.
        return lastLoadTime != 0 && (System.currentTimeMillis() - lastLoadTime) > AUTO_REFRESH_TIME;
    }

    /**
     * 自动刷新到第一页 , 是否刷新由设置时间间隔决定
     */
    public void autoRefreshList() {
        // Only elapsed time gates this call.
        if (isAutoRefreshDue()) {
            autoRefresh();
        }
    }

    @Override
    public void onStop() {
        // Every stop stamps the time, so a return after more than three minutes refreshes once the
        // fragment becomes visible.
        super.onStop();
        setLastLoadTime();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        AppLog.e("aaa", "left --- " + "setUserVisibleHint:" + isVisibleToUser);
        // Losing visibility also stops any playing clip, along with stamping the time.
        if (isVisibleToUser) {
            autoRefreshList();
        } else {
            setLastLoadTime();
            stopListVoice();
        }
    }

    public void setLastLoadTime() {
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * 请求用户列表，mode为1时刷新第一页，为2时加载下一页
     */
    protected void requestUserList(String type, final int page, final int mode) {
        // Clears a previously shown empty view before the new request runs.
        if (emptyView.getVisibility() == View.VISIBLE) emptyView.setVisibility(View.GONE);
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("type", type);
        params.put("page", String.valueOf(page));
        // Coordinates are added only when a cached network fix exists.
        Location location = findLastLocation();
        if (location != null) {
            params.put("longitude", location.getLongitude() + "");
            params.put("latitude", location.getLatitude() + "");
        }
        AppLog.e("aaa", "同城 -- " + "params:" + params);
        // page and mode are captured, so the response is matched to the page that was requested.
        AppAsyncHttpHelper.httpsGet("/app/index/user_list.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object data) {
                handleResponse(success, (JSONObject) data);
            }

            public void handleResponse(boolean success, JSONObject res) {
                handleUserListResponse(success, res, page, mode);
            }
        });
    }

    /**
     * 找到玩家的定位
     *
     * @return location
     */
    private Location findLastLocation() {
        LocationManager locationManager = ((LocationManager) LokApp.getInstance().getSystemService(Context.LOCATION_SERVICE));
        // Only enabled providers are listed and only the network provider's cached fix is read, so
        // this can return null.
        List<String> providers = locationManager.getProviders(true);
        Location location = null;
        if (providers != null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * 处理获取的数据
     */
    private void handleUserListResponse(boolean success, JSONObject res, final int page, final int mode) {
        AppLog.e("aaa", "同城列表--->" + res);
        // Failure path: the refresh is completed here directly, since the finally block below
        // belongs only to the success branch.
        if (!success) {
            // A failed first-page call clears the list and turns pull-up off until a refresh
            // succeeds. A failed next page keeps the loaded rows.
            if (mode == 1) {
                mUserHomeList.clear();
                mBaseAdapter.notifyDataSetChanged();
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            refreshListView.onRefreshComplete();
            refreshListView.setEmptyView(emptyView);
        } else {
            try {
                // A missing data or msg key throws and ends up in the catch block.
                JSONObject object = res.getJSONObject("data");
                JSONArray jsonArray = object.getJSONArray("msg");
                // An empty answer marks the end of the data. On page 1 it also empties the list.
                if (jsonArray == null || jsonArray.length() == 0) {
                    if (page == 1) {
                        mUserHomeList.clear();
                    }
                    refreshListView.setEmptyView(emptyView);
                    noMoreData = true;
                    //更新底部加载标签的文字
                    updateLoadingLabels();
                } else {
                    noMoreData = false;
                    //更新底部加载标签的文字
                    updateLoadingLabels();
                    Gson gson = new Gson();
                    List<UserHome> userHomeList = gson.fromJson(jsonArray.toString(), new TypeToken<List<UserHome>>() {
                    }.getType());
                    //当第一次加载 或者是下拉刷新的 时候
                    if (page == 1) {
                        // Rows are cleared only after parsing succeeds, so a bad refresh payload
                        // keeps the old rows.
                        mUserHomeList.clear();
                    }
                    //将获取的数据放入集合
                    int size = userHomeList.size();
                    for (int i = 0; i < size; i++) {
                        mUserHomeList.add(userHomeList.get(i));
                    }
                    // Example: page 1 returning rows makes the next pull-up request page 2.
                    this.page++;
                    //下拉刷新的时候
                    if (mode == 1) {
                        //下拉刷新首页滚到顶部
                        refreshListView.getRefreshableView().smoothScrollToPosition(0);
                        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            } catch (Exception e) {
                // Only logs: the rows and the pull mode stay as they were, and the finally block
                // still completes the refresh.
                e.printStackTrace();
            } finally {
                // Runs on every path of a successful call; a footer offset is measured only for
                // next-page loads.
                int offSet = 0;
                if (mode == 2) {
                    //加载下一页时所需要滚动到同一位置补偿的高度
                    offSet = refreshListView.getFooterSizeAgain();
                }
                final int footerOffset = offSet;
                // Posts the adapter notification, refresh completion and scroll to the view's
                // queue; for mode 1 the offset is 0 and nothing scrolls.
                refreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseAdapter.notifyDataSetChanged();
                        refreshListView.onRefreshComplete();
                        refreshListView.getRefreshableView()
                                .smoothScrollBy(footerOffset, 650);
                    }
                });
                //取消正在刷新的动画,如果有的话
                HomeFragment homeFragment = (HomeFragment) getParentFragment();
                // The parent was cast to HomeFragment, so it must be one or be absent; with no
                // parent there is no animation to stop.
                if (homeFragment != null) {
                    homeFragment.stopAnimation();
                }
            }
        }
    }


    /**
     * Ignored before onCreateView; PULL_FROM_START turns pull-up off until a first page succeeds,
     * and unlike the recommend list it keeps the current selection.
     */
    public void autoRefresh() {
        if (refreshListView != null) {
            refreshListView.autoRefresh();
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    public void activeRefresh() {
        // Refreshes only while the fragment is marked visible to the user.
        if (getUserVisibleHint()) {
            autoRefresh();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_no_location://定位未打开
                // Opens this app's details settings so the user can change permissions, started
                // for a result with request code 8.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 8);
                break;
            default:
                break;
        }
    }

    /**
     * Called back by the adapter; onScroll compares against this row to decide when to stop
     * playback.
     */
    @Override
    public void onVoiceClick(int position) {
        //记录ListView中正在播放的位置
        playingVoicePosition = position;
    }

    public void stopListVoice() {
        // Guarded because setUserVisibleHint can run before onCreateView has created the adapter.
        if (mBaseAdapter != null) {
            mBaseAdapter.stopPlayVoice();
        }
    }

    /**
     * 修改标签文字
     */
    private void updateLoadingLabels() {
        // Only the bottom labels change: all three states show the no-more text while noMoreData
        // holds, and the normal texts return once a page has rows.
        ILoadingLayout endLabels = refreshListView.getLoadingLayoutProxy(false, true);
        if (noMoreData) {
            endLabels.setPullLabel(getResources().getString(R.string.nomore));
            endLabels.setRefreshingLabel(getResources().getString(R.string.nomore));
            endLabels.setReleaseLabel(getResources().getString(R.string.nomore));
        } else {
            endLabels.setPullLabel(getResources().getString(R.string.list_end_pull_label));
            endLabels.setRefreshingLabel(getResources().getString(R.string.list_end_refreshing_label));
            endLabels.setReleaseLabel(getResources().getString(R.string.list_end_release_label));
        }
        endLabels.setLoadingDrawable(null);
    }

}
