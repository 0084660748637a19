/*
 * Shows a paged, pull-to-refresh list of users fetched from user_list.php with type "1", topped by
 * a banner header loaded once from banner.php. Creating the view builds the list and fires the
 * first-page request and the banner request. Pull-down resets to page 1 and pull-up asks for the
 * stored next page; both end in handleUserListResponse, which fills the shared mUserHomeList and
 * advances page. The bannerLoaded flag gates every BannerManager call in the lifecycle callbacks.
 * lastLoadTime, stamped on stop or on losing visibility, lets a return after three minutes trigger
 * a refresh.
 */
package com.synenix.live.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.adatper.HomeRightAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Banner;
import com.synenix.live.bean.UserHome;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.BannerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeRecommendFragment extends BaseFragment {
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps reading the same reference.
     */
    protected List<UserHome> mUserHomeList = new ArrayList<>();
    /**
     * Sent as the type parameter on every list request; the same-city list sends "2" to the same
     * endpoint.
     */
    private final String userType = "1";
    /**
     * 3 * 60 * 1000 = 180000 ms, the absence isAutoRefreshDue must exceed before a refresh is
     * allowed.
     */
    public static final long AUTO_REFRESH_TIME = 3 * 60 * 1000;
    private PullToRefreshListView refreshListView;
    private HomeRightAdapter adapter;
    /**
     * Next page number to request. It is reset to 1 on pull-down and raised only after a non-empty
     * successful response, so a failed or empty load leaves it in place for a retry.
     */
    private int page = 1;
    protected View emptyView;
    /**
     * Set when the server returns an empty msg array; while true, pull-up only ends its animation.
     * Only a later non-empty response clears it.
     */
    private boolean noMoreData;
    private BannerManager bannerManager;
    private boolean autoLoop = true;
    /**
     * True only after banner data was parsed and the loop started; a failed banner therefore never
     * receives pause, start or cancel calls.
     */
    private boolean bannerLoaded;
    /**
     * Last value seen by onHiddenChanged, updated only while the banner is loaded; onStart reads
     * it so a hidden fragment does not restart the loop.
     */
    private boolean hidden;
    private RelativeLayout bannerContainer;//banner容器
    /**
     * Millis of the last stop or visibility loss; 0 means nothing recorded yet, which blocks auto
     * refresh.
     */
    private long lastLoadTime;

    /**
     * Order matters here: the adapter must exist before setupRefreshListener fires the first
     * request, because the response notifies it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageName = "推荐";
        View rootView = inflater.inflate(R.layout.fragment_home_inside, container, false);
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list_home_right);
        // Inflated without attaching (false); it is only installed through setEmptyView when a
        // load fails or comes back empty.
        emptyView = inflater.inflate(R.layout.home_list_empty, container, false);
        ListView actualListView = refreshListView.getRefreshableView();
        //banner处理
        bannerContainer = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.activity_banner, actualListView, false);
        // Passing false makes the banner row non-selectable; as a header it sits ahead of every
        // user row.
        actualListView.addHeaderView(bannerContainer, null, false);
        adapter = new HomeRightAdapter(getActivity(), mUserHomeList);
        refreshListView.setAdapter(adapter);
        setupRefreshListener();
        loadBanner(bannerContainer);
        //设置添加标签
        setupLoadingLabels();
        return rootView;
    }

    /**
     * Sets texts for the top (start) and bottom (end) loading layouts and removes the bottom icon
     * with a null drawable; updateLoadingLabels later rewrites only the bottom set.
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
        //加载一页
        refreshFirstPage();
        // OnRefreshListener2 gives separate callbacks, so pull-down maps to a mode 1 request and
        // pull-up to mode 2.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNextPage();
            }
        });
    }

    /**
     * 刷新第一页
     */
    private void refreshFirstPage() {
        //加载一页
        page = 1;
        // Mode 1 tells handleUserListResponse to replace the rows, scroll to the top and re-enable
        // pull-up on success.
        requestUserList(userType, page, 1);
    }

    /**
     * 加载下一页
     */
    private void loadNextPage() {
        // After an empty page the footer already shows the no-more text, so the pull only needs to
        // be ended.
        if (noMoreData) {
            refreshListView.onRefreshComplete();
        } else {
            // Uses the page field the last successful load already advanced; after page 1 returned
            // rows, this requests page 2.
            requestUserList(userType, page, 2);
        }
    }

    /**
     * 加载banner
     *
     * @param view 要添加到的view
     */
    private void loadBanner(final View view) {
        bannerManager = BannerManager.getInstance();
        // The banner request sends only the user id; the response goes to handleBannerResponse
        // together with the header view to fill.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        AppAsyncHttpHelper.httpsGet("/app/index/banner.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object data) {
                handleResponse(success, (JSONObject) data);
            }

            public void handleResponse(boolean success, JSONObject res) {
                handleBannerResponse(view, success, res);
            }
        });
    }

    /**
     * 处理banner的返回数据
     *
     * @param view    添加到的view
     * @param success 是否成功
     * @param res     返回的json数据
     */
    private void handleBannerResponse(View view, boolean success, JSONObject res) {
        // The banner shows only when the call succeeds, code is 200 and data.result is 1. Every
        // other outcome, including a JSONException from a missing key, hides the header and leaves
        // bannerLoaded false.
        if (success && res.optInt("code") == 200) {
            try {
                JSONObject dataObj = res.getJSONObject("data");
                int result = dataObj.getInt("result");
                if (result == 1) {
                    JSONArray msgArr = dataObj.getJSONArray("msg");
                    if (msgArr != null) {
                        Gson gson = new Gson();
                        // The TypeToken supplies the generic List<Banner> type, which Gson cannot
                        // infer from a plain Class.
                        List<Banner> banners = gson.fromJson(msgArr.toString(),
                                new TypeToken<List<Banner>>() {
                                }.getType());
                        // Binds the view pager R.id.vp_ad inside the header, hands it the parsed
                        // banners and starts looping per autoLoop; bannerLoaded is set only after
                        // this chain.
                        bannerManager.init(getActivity(), view)
                                .attachViewPager(R.id.vp_ad)
                                .setRemoteSource(banners)
                                .startLoop(autoLoop);
                        bannerLoaded = true;
                    }
                } else {
                    //如果返回值不是1，表示请求数据失败，此时需要隐藏banner
                    noNeedToShowBanner();
                    bannerLoaded = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                //出现异常，也应该隐藏掉
                noNeedToShowBanner();
                bannerLoaded = false;
            }
        } else {
            bannerLoaded = false;
            //显示失败也要隐藏掉
            noNeedToShowBanner();
        }
    }

    /**
     * 隐藏掉banner，在banner加载失败的时候调用
     */
    public void noNeedToShowBanner() {
        // GONE rather than INVISIBLE, so the header row takes no space and the user rows start at
        // the top.
        bannerContainer.setVisibility(View.GONE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Resumes the loop only if banner data exists and the fragment is not hidden, pairing with
        // the pause in onStop.
        if (bannerLoaded && !hidden) {
            bannerManager.startLoop(autoLoop);
        }
        Log.d("BannerManager", "onComboStart: 执行了onStart()操作，视图是否隐藏:" + hidden + "是否完成数据加载:" + bannerLoaded);
    }

    @Override
    public void onStop() {
        super.onStop();
        // With no banner loaded, stopping stamps no time here, so auto refresh then depends on
        // setUserVisibleHint(false) having stamped it.
        if (bannerLoaded) {
            bannerManager.pauseLoop();
            setLastLoadTime();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels rather than pauses, because the header the loop drives is torn down with this
        // view.
        if (bannerLoaded) {
            bannerManager.cancelLoop();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Everything here is skipped when the banner never loaded, including the hidden flag
        // update and the refresh.
        if (bannerLoaded) {
            if (hidden) {
                bannerManager.pauseLoop();
            } else {
                bannerManager.startLoop(autoLoop);
            }
            this.hidden = hidden;
            // Runs on both hide and show, jumping the list to the top with a pull-down refresh.
            autoRefresh();
            Log.d("BannerManager", "onHiddenChanged: onHiddenChanged()操作，视图是否隐藏:" + hidden);
        }
    }

    /**
     * 判断是否需要刷新
     */
    private boolean isAutoRefreshDue() {
        // Example: stamped at 1000000, checked at 1200000; 200000 > 180000, so a refresh is due. A
        // zero lastLoadTime always yields false.
        return lastLoadTime != 0 && (System.currentTimeMillis() - lastLoadTime) > AUTO_REFRESH_TIME;
    }

    /**
     * 自动刷新到第一页 , 是否刷新由设置时间间隔决定
     */
    public void autoRefreshList() {
        Log.i("autoRefreshList", "HomeInsideRightFragment");
        // Only elapsed time gates this call; visibility is not checked here.
        if (isAutoRefreshDue()) {
            autoRefresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible may refresh stale data; losing visibility stamps the time that the next
        // check measures from.
        if (isVisibleToUser) {
            autoRefreshList();
        } else {
            setLastLoadTime();
        }
    }

    public void setLastLoadTime() {
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * 刷新列表并回到顶部
     */
    public void autoRefresh() {
        // refreshListView is null until onCreateView runs, so earlier calls are ignored.
        if (refreshListView != null) {
            refreshListView.autoRefresh();
            refreshListView.getRefreshableView().setSelection(0);
            // PULL_FROM_START turns pull-up off until a successful first page sets the mode back
            // to BOTH.
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    public void activeRefresh() {
        // Refreshes only while the fragment is marked visible to the user.
        if (getUserVisibleHint()) {
            autoRefresh();
        }
    }

    /**
     * 请求用户列表，mode为1时刷新第一页，为2时加载下一页
     */
    protected void requestUserList(String type, final int page, final int mode) {
        // Hides a previously shown empty view so it does not linger while the new request runs.
        if (emptyView.getVisibility() == View.VISIBLE) emptyView.setVisibility(View.GONE);
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("type", type);
        params.put("page", String.valueOf(page));
        //根据定位找到玩家的精纬度
        Location location = findLastLocation();
        // Coordinates are added only when a cached network fix exists; otherwise the request goes
        // without them.
        if (location != null) {
            params.put("longitude", location.getLongitude() + "");
            params.put("latitude", location.getLatitude() + "");
        }
        AppLog.e("aaa", "USER_LIST,params-->" + params);
        // The final page and mode arguments are captured by the callback, so the response is
        // handled against the page that was requested even if the field has changed since.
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

    private Location findLastLocation() {
        LocationManager locationManager = ((LocationManager) LokApp.getInstance().getSystemService(Context.LOCATION_SERVICE));
        // getProviders(true) lists only enabled providers, and only the network provider's cached
        // last fix is read, so a disabled network provider or an empty cache yields null.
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
        AppLog.e("aaa", "推荐列表--->" + res);
        // A failed first-page call clears the list and turns pull-up off until a later refresh
        // succeeds. A failed next page keeps the loaded rows.
        if (!success) {
            if (mode == 1) {
                mUserHomeList.clear();
                adapter.notifyDataSetChanged();
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            refreshListView.onRefreshComplete();
            refreshListView.setEmptyView(emptyView);
        } else {
            try {
                // A missing data or msg key throws here and is handled by the catch block.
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
                        // Clearing happens only after parsing succeeded, so a malformed refresh
                        // payload never wipes rows at this point.
                        mUserHomeList.clear();
                    }
                    //将获取的数据放入集合
                    int size = userHomeList.size();
                    for (int i = 0; i < size; i++) {
                        mUserHomeList.add(userHomeList.get(i));
                    }
                    // Raises the field, not the captured parameter; e.g. page 2 returning 20 rows
                    // makes the next pull-up ask for page 3.
                    this.page++;
                    //下拉刷新的时候
                    if (mode == 1) {
                        //下拉刷新首页滚到顶部
                        refreshListView.getRefreshableView().smoothScrollToPosition(0);
                        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed first page empties the list and turns pull-up off like a failed
                // call; a malformed next page keeps the loaded rows.
                if (mode == 1) {
                    mUserHomeList.clear();
                    refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                refreshListView.setEmptyView(emptyView);
            } finally {
                // This block runs on every path of a successful call, including empty and
                // malformed responses; the failed-call branch above completes the refresh
                // directly.
                int offSet = 0;
                if (mode == 2) {
                    //加载下一页时所需要滚动到同一位置补偿的高度
                    offSet = refreshListView.getFooterSizeAgain();
                }
                final int footerOffset = offSet;
                // Posting defers the adapter notification, refresh completion and scroll to the
                // view's message queue. On mode 1 footerOffset is 0, so the scroll moves nothing.
                refreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        refreshListView.onRefreshComplete();
                        refreshListView.getRefreshableView()
                                .smoothScrollBy(footerOffset, 650);
                    }
                });
                //取消正在刷新的动画,如果有的话
                HomeFragment homeFragment = (HomeFragment) getParentFragment();
                if (homeFragment != null) {
                    homeFragment.stopAnimation();
                }
            }
        }
    }

    /**
     * 修改标签文字
     */
    private void updateLoadingLabels() {
        // Changes only the bottom labels: all three states show the no-more text while noMoreData
        // holds and switch back once a page has rows.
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
