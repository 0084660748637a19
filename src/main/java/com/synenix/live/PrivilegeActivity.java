/*
 * Shows the user's privileges in a ListView whose PrivilegeAdapter wraps privilegeList. While the
 * adapter has no items, the ListView shows emptyView instead, and tapping it opens
 * MembershipActivity. The back button removes this page through LokApp, and the fare button calls
 * checkVipType, which reads the current user's VIP type.
 */
package com.synenix.live;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.live.adatper.PrivilegeAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.UserDetails;
import com.synenix.live.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的特权
 */
public class PrivilegeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private ListView listView;

    private View emptyView;
    private ImageButton fareButton;

    private LinearLayout helpChatLayout;

    /**
     * The adapter is built over this same list object, so its contents are what the ListView
     * shows.
     */
    private List<UserDetails> privilegeList;

    private PrivilegeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privilege);

        pageName="特权页";

        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        listView = (ListView) findViewById(R.id.lv_privilege);
        // The layout view shown while the list has no rows; it doubles as a link to the membership
        // page.
        emptyView = findViewById(R.id.lv_empty_view);

        fareButton = (ImageButton) findViewById(R.id.img_btn_fare);
        helpChatLayout = (LinearLayout) findViewById(R.id.ll_help_chat);

        titleView.setText("我的特权");

        emptyView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        fareButton.setOnClickListener(this);
        helpChatLayout.setOnClickListener(this);

        // The list starts empty, so emptyView is what first appears.
        privilegeList = new ArrayList<>();
        adapter = new PrivilegeAdapter(this, privilegeList);
        listView.setAdapter(adapter);
        // setEmptyView makes the ListView swap its own visibility with emptyView whenever the
        // adapter count goes between zero and nonzero.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> textView, View view, int position, long id) {
                ApplicationUtil.showToast(PrivilegeActivity.this,position);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_img_btn_back:
                // Back goes through LokApp.removeActivity rather than calling finish directly.
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.lv_empty_view:
                // The null bundle opens MembershipActivity with no extras.
                ApplicationUtil.jumpToActivity(this, MembershipActivity.class, null);
                break;
            case R.id.img_btn_fare:
                checkVipType();
                break;
        }
    }

    private void checkVipType() {
        if (AppUser.getInstance().getUser().getVipType() == 0){
        }
    }
}
