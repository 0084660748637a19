/*
 * Shows a paged, pull-to-refresh list of dating entries fetched from the server, with an optional
 * mode that narrows the list to opposite-sex entries plus the user's own. loadDatingList requests
 * the page in currentPage. handleDatingResponse appends the entries to datingUsers, advances
 * loadedPage and currentPage, then hands either the full list or the filtered copy to the adapter.
 * Pulling up loads the next page directly for VIP users; other users get a dialog that leads to
 * the membership screen or to paying one rose through sendRoseGift, and a successful payment
 * triggers the same page load. Each listed entry gets a date and place that are generated once and
 * kept in SharedPreferences under the entry's id.
 */
package com.synenix.live.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.AppUser;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.adatper.DatingAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.DatingUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.CoupleThemeDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: 交友(约会)界面<p>
 */

public class DateFragment extends BaseFragment implements View.OnClickListener {

    private PullToRefreshListView datingListView;
    /**
     * Every entry loaded so far, in arrival order: the optional own entry at index 0 from page 1,
     * then each page's entries appended. It survives view recreation because onCreateView only
     * creates it when it is null.
     */
    private List<DatingUser> datingUsers;
    /**
     * Reused output list of applyOppositeSexFilter; it is cleared and refilled from datingUsers on
     * each call and is never loaded on its own.
     */
    private List<DatingUser> filterUsers;
    private DatingAdapter datingAdapter;
    /**
     * Static, so it is shared by all instances and outlives this fragment; it holds 3 until the
     * first successful response overwrites it with total_page.
     */
    private static int totalPages = 3;
    /**
     * Starts at 1 and is only incremented after a page parses, so a failed request leaves it
     * pointing at the same page.
     */
    private int currentPage = 1;//约会页码(用户上拉刷新的页码)
    /**
     * Assigned in onCreateView before the first load starts; fillDateAndPlace reads and writes it
     * while handling each response.
     */
    private SharedPreferences preferences;
    private ImageView headerPrivilegeIcon; //约会界面特权icon(用于跳转会员页面)
    private TextView headerConfirmText; //约会界面确认(用于筛选界面)
    private boolean filterEnabled = false;  // true: 筛选 false:普通
    /**
     * 0 means nothing has loaded yet, which onCreateView uses to choose between fetching and
     * reusing datingUsers. After each successful load it equals currentPage minus one.
     */
    private int loadedPage = 0; //已加载的页面

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dating, container, false);
        headerPrivilegeIcon = (ImageView) view.findViewById(R.id.img_header_privilege);
        headerConfirmText = (TextView) view.findViewById(R.id.header_tv_confirm);
        datingListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_dating);
        headerConfirmText.setOnClickListener(this);
        headerPrivilegeIcon.setOnClickListener(this);
        // Kept across view recreation, so entries already loaded are shown again instead of being
        // fetched again.
        if (datingUsers == null) {
            datingUsers = new ArrayList<>();
        }
        // A new adapter is built over the unfiltered list each time the view is created.
        datingAdapter = new DatingAdapter(getActivity(), datingUsers);
        datingListView.setAdapter(datingAdapter);
        datingListView.setOnRefreshListener(refreshListener);
        preferences = AppUser.getInstance().getSettings();
        // The first creation fetches currentPage (1). On later recreations the new adapter already
        // shows the full list, so only filter mode needs to be reapplied.
        if (loadedPage == 0) {
            loadDatingList();
        } else if (filterEnabled) {
            applyOppositeSexFilter();
        }
        return view;
    }

    /**
     * Pulling down reloads nothing and only hides the indicator after one second. Pulling up
     * either reports the end of the list or goes through loadNextPageOrPrompt.
     */
    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            datingListView.postDelayed(new Runnable() {//模拟刷新效果
                @Override
                public void run() {
                    datingListView.onRefreshComplete();
                }
            }, 1000);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {//滚动到底部刷新
            // Example: with totalPages 3, loading page 3 leaves currentPage at 4, so the next pull
            // only shows the toast.
            if (currentPage > totalPages) {
                datingListView.postDelayed(new Runnable() {//模拟刷新效果
                    @Override
                    public void run() {
                        datingListView.onRefreshComplete();
                        ApplicationUtil.showToast(getContext(), "没有更多信息了!");
                    }
                }, 1000);
            } else {
                loadNextPageOrPrompt();
            }
        }
    };

    /**
     * 用于 “加载下一页” 或 “提示框” 的跳转流程
     * 非会员显示对话框，开通会员界面
     * 赠送鲜花, 显示鲜花提示框，鲜花购买界面
     */
    private void loadNextPageOrPrompt() {
        // VIP users fetch the next page with no prompt.
        if (AppUser.getInstance().getUser().isVip()) {
            loadDatingList();
        } else {
            // The dialog only appears when currentPage is past the last loaded page, which holds
            // after every successful load.
            if (currentPage > loadedPage) {
                //鲜花提示框
                CoupleThemeDialog dialog = new CoupleThemeDialog(getContext());
                dialog.setItems(new String[]{"开通会员", "支付鲜花"})
                        .setMessageTips("非会员需要支付1朵玫瑰以展示另外10条信息?")
                        .setOnActionClickListener(new CoupleThemeDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick(int actionTag) {
                                // Action tags: 0 opens the membership screen, 1 pays one rose and
                                // -1 is treated as cancel. Paying ends the refresh in the gift
                                // callbacks; the other two paths end it here.
                                if (actionTag == 0) { //开通会员
                                    datingListView.onRefreshComplete();
                                    Bundle bundle = new Bundle();
                                    // The orderFromType values passed to MembershipActivity differ
                                    // by entry point in this class: 18 here, 19 from the header
                                    // icon and 20 after a rose shortage.
                                    bundle.putInt("orderFromType", 18);
                                    ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, bundle);
                                } else if (actionTag == 1) {//支付鲜花
                                    sendRoseGift();
                                } else if (actionTag == -1) {//取消
                                    datingListView.onRefreshComplete();
                                }
                            }
                        }).show();
            }
        }
    }

    //赠送鲜花
    private void sendRoseGift() {
        // Sends one gift with count 1 and type 2, with vid and receive_uid set to 0. The loading
        // dialog shown below is dismissed first thing in the callback, whatever the outcome.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("vid", "0");
        params.put("receive_uid", "0");
        params.put("count", "1");
        params.put("type", "2");
        ApplicationUtil.createLoadingDialog(getContext()).show();
        AppAsyncHttpHelper.httpsPost("/app/user/send_gift.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                JSONObject response = (JSONObject) result;
                handleGiftResult(isSuccess, response);
            }

            public void handleGiftResult(boolean isSuccess, JSONObject response) {
                ApplicationUtil.dismissLoadingDialog();
                // A failure flag or any code other than 200 is reported as a network error.
                if (isSuccess && response.optInt("code", -1) == 200) {
                    try {
                        JSONObject dataJson = response.getJSONObject("data");
                        int result = dataJson.optInt("result", -1);
                        // A result of 1 means paid: the pending page is loaded and the new gift
                        // count is stored. A result of 3 means not enough roses. Other results end
                        // the refresh with a toast.
                        if (result == 1) {
                            ApplicationUtil.showToast(getContext(), "支付成功");
                            // loadDatingList requests the pending currentPage and returns before
                            // that page arrives, so the gift count line below still runs right
                            // after it.
                            loadDatingList();
                            // A JSONException here is caught below and ends the refresh, though
                            // the page request above has already been sent.
                            int giftCount = dataJson.getJSONObject("msg").getInt("user_gift_count");
                            AppUser.getInstance().getUser().setGiftCount(giftCount);
                        } else if (result == 3) {
                            showRoseShortageTip();
                        } else {
                            datingListView.onRefreshComplete();
                            ApplicationUtil.showToast(getContext(), "支付失败，请重新操作");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        datingListView.onRefreshComplete();
                    }
                } else {
                    datingListView.onRefreshComplete();
                    ApplicationUtil.showToast(getContext(), "网络连接不可用，请重新操作");
                }
            }
        });
    }

    /**
     * 鲜花不足提示框
     */
    private void showRoseShortageTip() {
        datingListView.onRefreshComplete();
        ApplicationUtil.showToast(getContext(), "鲜花数量不足");
        Bundle bundle = new Bundle();
        bundle.putInt("orderFromType", 20);
        ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, bundle);
    }


    /**
     * Fetches the page in currentPage for the logged-in uid. The counters only advance in
     * handleDatingResponse, so two calls made before a reply request the same page.
     */
    private void loadDatingList() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("page", String.valueOf(currentPage));
        AppAsyncHttpHelper.httpsGet("/app/date/index.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                JSONObject response = (JSONObject) result;
                handleResponse(isSuccess, response);
            }

            public void handleResponse(boolean isSuccess, JSONObject response) {
                handleDatingResponse(isSuccess, response);
            }
        });
    }

    /**
     * 约会界面加载数据后，处理响应数据
     *
     * @param isSuccess is network ok
     * @param response  is response
     */
    private void handleDatingResponse(boolean isSuccess, JSONObject response) {
        // On network failure or a code other than 200, the refresh ends with a toast. The page
        // counters and the list stay unchanged.
        if (isSuccess && response.optInt("code", -1) == 200) {
            try {
                // Expected shape: data.msg holding all_date, total_page and an optional my_date; a
                // missing required key throws JSONException.
                JSONObject msgJson = response.getJSONObject("data").getJSONObject("msg");
                JSONArray usersObjectJsonArray = msgJson.getJSONArray("all_date");
                // Overwrites the shared static page count on every successfully parsed page.
                totalPages = msgJson.getInt("total_page");
                // The user's own "my_date" entry is inserted at the top, and only when page 1 is
                // loaded. An empty or absent object adds nothing.
                if (currentPage == 1) {//第一页时 添加【我要约会】到第一项
                    JSONObject myDateJson = msgJson.optJSONObject("my_date");
                    if (myDateJson != null && myDateJson.length() > 0) {
                        DatingUser myDatingUser = new Gson().fromJson(myDateJson.toString(), new TypeToken<DatingUser>() {
                        }.getType());
                        datingUsers.add(0, myDatingUser);
                    }
                }
                if (usersObjectJsonArray != null && usersObjectJsonArray.length() > 0) {
                    List<DatingUser> allDate = new Gson().fromJson(usersObjectJsonArray.toString(), new TypeToken<List<DatingUser>>() {
                    }.getType());
                    int all_date_size = allDate.size();
                    for (int i = 0; i < all_date_size; i++) {
                        DatingUser datingUser = allDate.get(i);
                        // Only all_date entries get a stored or generated date and place; the
                        // my_date entry is added as parsed.
                        fillDateAndPlace(datingUser);
                        datingUsers.add(datingUser);
                    }
                }
                // Example: after page 1 parses, loadedPage becomes 1 and currentPage becomes 2,
                // the page the next pull-up asks for.
                loadedPage = currentPage;
                currentPage++;
            } catch (JSONException e) {
                // A JSONException skips the counter update, so the same page is requested next
                // time; the finally block below still updates the adapter and ends the refresh.
                e.printStackTrace();
            } finally {
                // Runs whether or not parsing failed, so the adapter shows whatever was appended
                // before an exception, in the current mode.
                if (this.filterEnabled) { //是否使用筛选模式
                    applyOppositeSexFilter();
                } else {
                    datingAdapter.setDataSource(datingUsers);
                }
                datingListView.onRefreshComplete();
            }
        } else {
            datingListView.onRefreshComplete();
            ApplicationUtil.showToast(getContext(), "网络状态不可用，请重新操作");
        }
    }

    /**
     * 切换筛选模式
     */
    private void toggleFilterMode() {
        // The flag flips even when the list is empty. The adapter is then left alone, and the next
        // load applies the mode in its finally block.
        this.filterEnabled = !this.filterEnabled;
        if (datingUsers != null && datingUsers.size() > 0) {
            if (this.filterEnabled) {
                applyOppositeSexFilter();
            } else {
                datingAdapter.setDataSource(datingUsers);
            }
        }
    }

    //筛选与登录用户异性，以及和登录用户相同ID的item
    private void applyOppositeSexFilter() {
        if (this.filterUsers == null) {
            this.filterUsers = new ArrayList<>();
        }
        this.filterUsers.clear();
        // Both sides are compared as strings, so a match depends on the item's getSex text having
        // the same form as String.valueOf of the user's sex. Example: a user sex of 1 gives "1";
        // an item with "2" is kept, and an item with "1" is dropped unless its id is the user's.
        String currentSex = String.valueOf(AppUser.getInstance().getUser().getSex());
        String currentId = String.valueOf(AppUser.getInstance().getUser().getId());
        for (int i = 0, total = datingUsers.size(); i < total; i++) {
            DatingUser item = datingUsers.get(i);
            String userId = item.getId();
            String userSex = item.getSex();
            // The user's own entry is kept whatever its sex. An item with a null sex is also kept,
            // because equals(null) is false.
            if (currentId.equals(userId)) {//当前用户索引
                filterUsers.add(item);
            } else if (!currentSex.equals(userSex)) {//异性
                filterUsers.add(item);
            }
        }
        // The adapter now points at filterUsers, so entries appended to datingUsers only show once
        // this runs again or the mode is switched off.
        datingAdapter.setDataSource(filterUsers);
    }

    //随机生成 0 到 4 天前的日期
    private String randomDateText() {
        Calendar calendar = Calendar.getInstance();
        long currentMs = calendar.getTimeInMillis();
        Random random = new Random();
        // 86,400,000 ms, which still fits in int before it is widened in the subtraction below.
        long oneDayMs = 24 * 60 * 60 * 1000;
        // nextInt(5) yields 0 to 4. For example, 2 moves the time back 172,800,000 ms (two days),
        // and the format keeps only the calendar day.
        long targetDateMs = currentMs - random.nextInt(5) * oneDayMs;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        return format.format(new Date(targetDateMs));
    }

    private String randomPlaceText() {
        // Prefers a random district from the user config. Otherwise it falls back to a single
        // configured value and, if that is null or empty, to a fixed placeholder text.
        List<String> geoPlaces = LokApp.getInstance().getUserConfigManager().getGeoPlaceDistricts();
        int geos_size = geoPlaces == null ? 0 : geoPlaces.size();
        String place_text;
        if (geoPlaces != null && geos_size > 0) {
            Random random = new Random();
            // nextInt(size) picks an index from 0 to size-1 with equal chance.
            place_text = geoPlaces.get(random.nextInt(geos_size));
        } else {
            place_text = LokApp.getInstance().getUserConfigManager().getGeoConfig("[[市]]");
            if (place_text == null || place_text.equals("")) {
                place_text = "待定";
            }
        }
        return place_text;
    }

    /**
     * 随机生成日期和地点, 并持久化到preference
     *
     * @param datingUser
     */
    private void fillDateAndPlace(DatingUser datingUser) {
        // Entries are keyed by the dating user's id, so one id keeps the same date and place
        // across pages, reloads and app restarts.
        String randomDateAndPlace = preferences.getString(datingUser.getId(), null);
        if (randomDateAndPlace == null) {//不存在时 随机生成发布时间 发布地点
            String date = randomDateText();
            String place = randomPlaceText();
            datingUser.setDate(date);
            datingUser.setPlace(place);
            try {
                JSONObject randomData = new JSONObject();
                randomData.put("publish_time", date);
                randomData.put("place", place);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(datingUser.getId(), randomData.toString());
                // apply() writes in the background. If building the JSON fails, the user keeps the
                // generated values but they are not stored.
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // A stored value that fails to parse gets fresh random values below, but they are
                // not written back, so that id gets new ones on every load.
                JSONObject randomData = new JSONObject(randomDateAndPlace);
                String date = randomData.getString("publish_time");
                String place = randomData.getString("place");
                datingUser.setDate(date);
                datingUser.setPlace(place);
            } catch (JSONException e) {
                e.printStackTrace();
                datingUser.setDate(randomDateText());
                datingUser.setPlace(randomPlaceText());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header confirm text switches filter mode; the privilege icon opens the
            // membership screen.
            case R.id.header_tv_confirm:
                this.toggleFilterMode();
                break;
            case R.id.img_header_privilege:
                Bundle bundle = new Bundle();
                bundle.putInt("orderFromType", 19);
                ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, bundle);
                break;
        }
    }
}
