/*
 * Shows a paged list of nearby dates, lets the user narrow it to the opposite sex, and opens the
 * publish or "my date" screen from a single button. onCreate builds the views and requests page 1.
 * Each pull-up requests the next page until the server's page count is passed. handleListResponse
 * appends every page to datingUsers and hands the list, or its filtered copy, to the adapter. The
 * first page also puts the user's own date at index 0 and sets the button label, and publish()
 * later reads that label to pick a screen. Request code 38 carries the result back into
 * onActivityResult.
 */
package com.synenix.live;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.DatingAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.DatingUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private Button publishButton;
    private PullToRefreshListView refreshListView;
    private DatingAdapter adapter;
    /**
     * The full list in display order, with the user's own date at index 0 when there is one. The
     * adapter gets this same list in initViews, and filterBySex reads it.
     */
    private List<DatingUser> datingUsers;
    /**
     * Created on first use and refilled on every filter pass. While the filter is on, the adapter
     * shows this list instead of datingUsers.
     */
    private List<DatingUser> filteredUsers;
    private SharedPreferences settings;
    private TextView confirmText;
    /**
     * Kept in step with the header label: true pairs with "查看全部", false with "只看异性".
     */
    private boolean onlyOppositeSex = false;
    /**
     * The next page to request, starting at 1. handleListResponse raises it only after a page
     * parses, so a failed request asks for the same page again.
     */
    private int page = 1;
    /**
     * Static, so every instance shares it and keeps the last value the server sent. It is 3 until
     * the first response arrives.
     */
    private static int totalPages = 3;

    // 下拉刷新监听器
    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // 结束刷新
            refreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshListView.onRefreshComplete();
                }
            }, 1000);

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // With totalPages 3, loading pages 1 to 3 leaves page at 4, so this branch shows the
            // "no more" toast instead of sending a request.
            if (page > totalPages) {
                refreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshListView.onRefreshComplete();
                        ApplicationUtil.showToast(DatingActivity.this, "没有更多信息了!");
                    }
                }, 1000);
            } else {
                loadDatingList();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating);
        initViews();
        loadDatingList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 38 is the request code publish() uses. A null intent is ignored. DATE_STATUS defaults to
        // true, so a result without that extra is treated as a deletion.
        if (requestCode == 38 && data != null) {
            boolean isDel = data.getBooleanExtra("DATE_STATUS", true);
            DatingUser user = (DatingUser) data.getSerializableExtra("DATE_DATA");

            if (isDel) {
                publishButton.setText("发起约会");
                String datingId = user.getId();
                // Removes the first entry whose id matches. The break matters: going on with the
                // for-each loop after remove() would throw ConcurrentModificationException.
                for (DatingUser datingUser : datingUsers) {
                    if (datingId.equals(datingUser.getId())) {
                        datingUsers.remove(datingUser);
                        break;
                    }
                }
            } else {
                publishButton.setText("我的约会");
                // A newly published date goes to index 0, the same place handleListResponse uses
                // for the user's own date.
                datingUsers.add(0, user);
            }

            // 恢复为显示全部的状态
            if (onlyOppositeSex) {
                onlyOppositeSex = !onlyOppositeSex;
                confirmText.setText("只看异性");
            }

            adapter.setDataSource(datingUsers);


        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        confirmText = (TextView) findViewById(R.id.header_tv_confirm);
        publishButton = (Button) findViewById(R.id.btn_publish_dating);
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_dating);

        titleText.setText("附近约会");

        confirmText.setText("只看异性");
        confirmText.setTextColor(Color.parseColor("#666666"));
        confirmText.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        publishButton.setOnClickListener(this);

        datingUsers = new ArrayList<>();
        adapter = new DatingAdapter(this, datingUsers);
        refreshListView.setAdapter(adapter);
        refreshListView.setOnRefreshListener(refreshListener);

        // These preferences act as the per-entry store that restorePublishInfo reads and writes.
        settings = AppUser.getInstance().getSettings();
    }

    /**
     * Sends uid and the current page. The callback hands the result to handleListResponse. It is
     * called from onCreate and from the pull-up listener.
     */
    private void loadDatingList() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("page", String.valueOf(page));
        AppAsyncHttpHelper.httpsGet("/app/date/index.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object obj) {
                JSONObject jsonObject = (JSONObject) obj;
                onResponse(success, jsonObject);
            }

            public void onResponse(boolean success, JSONObject jsonObject) {
                handleListResponse(success, jsonObject);
            }
        });
    }

    /**
     * Needs both a transport success and code 200; anything else only ends the refresh, and page
     * stays the same.
     */
    private void handleListResponse(boolean success, JSONObject jsonObject) {
        if (success && jsonObject.optInt("code", -1) == 200) {
            try {
                Gson gson = new Gson();
                JSONObject dataObject = jsonObject.getJSONObject("data");
                JSONObject msgObject = dataObject.getJSONObject("msg");
                JSONArray all_date = msgObject.getJSONArray("all_date");
                // Overwritten on every response, so the pull-up check always uses the latest
                // count.
                totalPages = msgObject.getInt("total_page");
                // Only the first page is read for "my_date", and the user's own date goes to index
                // 0. optJSONObject returns null when "my_date" is absent, so only that entry is
                // skipped.
                if (page == 1) {
                    publishButton.setVisibility(View.VISIBLE);
                    JSONObject myDateObject = msgObject.optJSONObject("my_date");
                    if (myDateObject != null && myDateObject.length() > 0) {
                        DatingUser datingUser = gson.fromJson(myDateObject.toString(), new TypeToken<DatingUser>() {
                        }.getType());
                        datingUsers.add(0, datingUser);
                        publishButton.setText("我的约会");
                    }
                }

                // Each entry gets its date and place from restorePublishInfo and is appended, so
                // pages build up in the order they arrive.
                if (all_date != null && all_date.length() > 0) {
                    List<DatingUser> datingList = gson.fromJson(all_date.toString(), new TypeToken<List<DatingUser>>() {
                    }.getType());
                    int size = datingList.size();
                    for (int i = 0; i < size; i++) {
                        DatingUser datingUser = datingList.get(i);
                        restorePublishInfo(datingUser);
                        datingUsers.add(datingUser);
                    }
                }
                // This is skipped if any getJSONObject or getJSONArray above throws, so a
                // malformed page is requested again.
                page++;
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // 结束刷新
                if (onlyOppositeSex) {
                    filterBySex();
                } else {
                    adapter.setDataSource(datingUsers);
                }

                refreshListView.onRefreshComplete();
            }
        } else {
            Log.d("DatingActivity", "handleDatingMsg1Response: 网络有问题，没有数据哦");
            refreshListView.onRefreshComplete();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.header_tv_confirm:
                toggleSexFilter();
                break;
            case R.id.btn_publish_dating:
                publish();

                break;
        }
    }

    /**
     * With an empty list only the flag and the label change; the adapter stays as it is.
     */
    private void toggleSexFilter() {
        onlyOppositeSex = !onlyOppositeSex;
        confirmText.setText(onlyOppositeSex ? "查看全部" : "只看异性");
        if (null != datingUsers && datingUsers.size() > 0) {
            if (onlyOppositeSex) {
                confirmText.setText("查看全部");
                filterBySex();
            } else {
                confirmText.setText("只看异性");
                adapter.setDataSource(datingUsers);
            }
        }
    }

    private void filterBySex() {
        if (null == filteredUsers) {
            filteredUsers = new ArrayList<>();
        }
        filteredUsers.clear();
        // Sexes are compared as strings. For a user whose sex is 1, an entry with "2" is kept and
        // one with "1" is dropped. The user's own entries, matched by id, are always kept.
        String sex = String.valueOf(AppUser.getInstance().getUser().getSex());
        String id = String.valueOf(AppUser.getInstance().getUser().getId());
        int size = datingUsers.size();
        for (int i = 0; i < size; i++) {
            DatingUser datingUser = datingUsers.get(i);
            String userId = datingUser.getId();
            String userSex = datingUser.getSex();
            if (id.equals(userId)) {
                filteredUsers.add(datingUser);
            } else {
                if (!sex.equals(userSex)) {
                    filteredUsers.add(datingUser);
                }
            }
        }
        adapter.setDataSource(filteredUsers);
    }

    /**
     * 发布局或者跳转到我的约会页面
     */
    private void publish() {
        // Which screen opens depends on the label text, which handleListResponse and
        // onActivityResult set.
        String action = publishButton.getText().toString();
        Intent intent = new Intent();
        if ("发起约会".equals(action)) {
            intent.setClass(this, PublishActivity.class);
        } else if ("我的约会".equals(action)) {
            intent.setClass(this, MinePublishActivity.class);
        }
        // Code 38 routes the result to onActivityResult.
        startActivityForResult(intent, 38);
    }

    private String randomPublishDate() {
        Calendar calendar = Calendar.getInstance();
        // nextInt(5) gives 0 to 4 days back. For example, 3 gives 3 × 86,400,000 = 259,200,000 ms.
        // The 24L keeps the multiplication in long.
        long timeInMillis = calendar.getTimeInMillis() - new Random().nextInt(5) * 24L * 60L * 60L * 1000L;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return dateFormat.format(new Date(timeInMillis));
    }

    /**
     * Picks a random configured district. If there are none, it uses the "[[市]]" geo config, and
     * if that is null or empty it falls back to "待定".
     */
    private String randomPlace() {
        List<String> geoPlaceDistricts = LokApp.getInstance().getUserConfigManager().getGeoPlaceDistricts();
        int size = geoPlaceDistricts == null ? 0 : geoPlaceDistricts.size();
        String place;
        if (geoPlaceDistricts != null && size > 0) {
            place = geoPlaceDistricts.get(new Random().nextInt(size));
        } else {
            place = LokApp.getInstance().getUserConfigManager().getGeoConfig("[[市]]");
            if (place == null || place.equals("")) {
                place = "待定";
            }
        }
        return place;
    }

    /**
     * Keeps each entry's date and place stable across loads by storing them under the entry's id
     * as JSON with publish_time and place. The first time an id is seen, the values are generated
     * and saved. If the stored JSON cannot be read, fresh random values are set but not saved, so
     * they change on the next load.
     */
    private void restorePublishInfo(DatingUser datingUser) {
        String jsonString = settings.getString(datingUser.getId(), null);
        if (null == jsonString) {
            String publish_time = randomPublishDate();
            String place = randomPlace();

            datingUser.setDate(publish_time);
            datingUser.setPlace(place);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("publish_time", publish_time);
                jsonObject.put("place", place);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(datingUser.getId(), jsonObject.toString());
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject json = new JSONObject(jsonString);
                datingUser.setDate(json.getString("publish_time"));
                datingUser.setPlace(json.getString("place"));
            } catch (JSONException e) {
                e.printStackTrace();
                datingUser.setDate(randomPublishDate());
                datingUser.setPlace(randomPlace());
            }
        }
    }

}
