/*
 * Shows a read-only list of Invite records that the launching screen passes in as a JSON string
 * under the "invite_list" extra. onCreate binds the views and styles the status bar. initData then
 * parses the extra with Gson and gives the list to an ExtendDetailAdapter on the pull-to-refresh
 * list. Nothing is loaded from the network here, and the back button removes the activity through
 * LokApp.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.ExtendDetailAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Invite;
import com.synenix.live.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 推广明细
 */
public class ExtendDetailActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private TextView titleView;
    private PullToRefreshListView listView;

    private ExtendDetailAdapter adapter;

    private List<Invite> invites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extend_detail);

        initViews();
        initData();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        listView = (PullToRefreshListView) findViewById(R.id.ptr_extend_list);

        findViewById(R.id.header_img_btn_back).setOnClickListener(this);

        // initStatusBarColor returns 0 here, so the custom status bar branch runs unless a
        // subclass returns a color. This must come after the findViewById calls because
        // setCustomStatusBar uses statusBarView.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }

        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initData() {
        titleView.setText("推广明细");
        Intent intent = getIntent();
        String jsonStr = intent.getStringExtra("invite_list");
        // A missing or empty extra gives an empty list rather than null, so the adapter always
        // gets a list. Malformed JSON is not caught, and Gson would throw during onCreate.
        if (!TextUtils.isEmpty(jsonStr)) {
            invites = new Gson().fromJson(jsonStr, new TypeToken<List<Invite>>(){}.getType());
        } else {
            invites = new ArrayList<>();
        }

        adapter = new ExtendDetailAdapter(this, invites);
        listView.setAdapter(adapter);
    }


    public int initStatusBarColor() {
        //返回状态栏颜色 子类可以重写
        return 0;
    }

    public void setCustomStatusBar() {
        // Above KitKat the placeholder view is sized to the system status bar height before
        // immersiveStatusBar is applied with 0.0f. The cast requires the placeholder's parent to
        // be a LinearLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) statusBarView.getLayoutParams()).height = statusBarHeight;
            statusBarView.requestLayout();

            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
        }
    }
}
