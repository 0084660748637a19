/*
 * Runs the noble (VIP) screen: it lists VIP purchase options and shows a privilege grid, a banner
 * and a check-in entry. The constructor takes the VIP consume list from the user config manager.
 * initViews registers with EventBus, fills the privilege rows and loads the banner. initData
 * requests my_info to update the noble level, the title and the list adapter, and right after
 * issuing that request it also calls loadFareInfo. The phone_fare response sets fareModel, which
 * decides whether the check-in entry is shown. A CheckinEvent reloads the fare info. onClick
 * relies on fields the callbacks fill in: nobleConsumeType, orderFromType, robotId and fareModel.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.adatper.NobleItemAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Consume;
import com.synenix.live.bean.FareModel;
import com.synenix.live.bean.PrivilegeModel;
import com.synenix.live.bean.events.CheckinEvent;
import com.synenix.live.bean.events.RefreshNobleEvent;
import com.synenix.live.fragment.CheckInFragment;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.DialogFragmentHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.PayWayDialog;
import com.synenix.live.widget.PrivilegeView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 成为贵族界面
 */
public class NobleActivity extends BaseActivity implements View.OnClickListener {
    private View statusBarView;
    private TextView mTitleView;
    private ListView nobleListView;
    private LinearLayout nobleLayout;//豪华特权
    private LinearLayout checkinLayout;//签到按钮
    private ImageView bannerView;//VIP特权活动
    /**
     * Read in the constructor and may be null. The adapter is only built when the list is non-null
     * and non-empty.
     */
    private List<Consume> vipConsumeList;

    /**
     * This and robotId come from intent extras and default to 0. They are only set inside the
     * my_info callback, so a banner tap before that response passes 0 to PayWayDialog.
     */
    private int orderFromType;
    private int robotId;
    /**
     * Set from "noble_consume_type" in my_info. A value of 25 turns a banner tap into a toast
     * instead of PayWayDialog.
     */
    private int nobleConsumeType;

    /**
     * Stays null until a phone_fare response with result 1 arrives. Later responses with other
     * results keep the previous value.
     */
    private FareModel fareModel;
    private NobleItemAdapter adapter;
    /**
     * Copied from the initData argument so the fare callback, which runs later, can read it.
     */
    private boolean autoShowCheckin;

    public NobleActivity() {
        // The constructor runs before onCreate and reads the list from the LokApp singleton.
        vipConsumeList = LokApp.getInstance().getUserConfigManager().getVipConsumeArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noble);
        initViews();
        // Passing false means the check-in dialog does not open on its own when the screen is
        // first shown.
        initData(false);
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if registered, which matches the guarded register in initViews.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        mTitleView = (TextView) findViewById(R.id.tv_header_title);
        nobleListView = (ListView) findViewById(R.id.lv_noble_list);
        nobleLayout = (LinearLayout)findViewById(R.id.ll_noble_privilege2);
        checkinLayout = (LinearLayout) findViewById(R.id.ll_checkin);
        bannerView = (ImageView) findViewById(R.id.iv_banner);
        bannerView.setOnClickListener(this);
        checkinLayout.setOnClickListener(this);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        // The guard avoids registering twice if initViews ever runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (initStatusBarColor() != 0) {//顶部状态栏按颜色设置实现
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {//顶部状态栏顶部布局延伸至状态栏实现
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
        fillPrivileges();
        // With the phone-fare switch at 1 the fare banner is loaded; any other value loads the
        // gold banner.
        if (PreferenceHelper.getInstance().getPhoneFareSwitch() == 1) {
            ImageHelper.loadRoundImage(PreferenceHelper.getInstance().getFareBanner(), bannerView, 0, R.drawable.ic_album_default_small);
        } else {
            ImageHelper.loadRoundImage(PreferenceHelper.getInstance().getGoldBanner(), bannerView, 0, R.drawable.ic_album_default_small);
        }
    }

    /**
     * Groups privileges into rows of four: a new PrivilegeView starts at indexes 0, 4, 8, and so
     * on. For example, 6 items give two rows of 4 and 2. The row is never null when used, because
     * index 0 always creates one first.
     */
    private void fillPrivileges() {
        List<PrivilegeModel> privilegeList = buildPrivilegeList();
        PrivilegeView privilegeView = null;
        for (int i = 0; i < privilegeList.size(); i++) {
            if (i % 4 == 0) {
                privilegeView = new PrivilegeView(this);
                nobleLayout.addView(privilegeView);
            }
            privilegeView.addView(privilegeList.get(i));
        }
    }

    /**
     * loadFareInfo runs right after the my_info request is issued, not after its response, so the
     * two requests are in flight together.
     */
    public void initData(final boolean autoShowCheckin) {
        this.autoShowCheckin = autoShowCheckin;
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object object) {
                onMyInfoResult(isSuccess, (JSONObject) object);
            }

            public void onMyInfoResult(boolean isSuccess, JSONObject response) {
                AppLog.e("aaa", "MY_INFO:" + response);
                if (!isSuccess) {
                    ApplicationUtil.showToast(NobleActivity.this, "网络异常");
                } else if (response.optInt("code") != 200) {
                    ApplicationUtil.showToast(NobleActivity.this, response.optString("desc", "服务器异常"));
                } else {
                    JSONObject data = response.optJSONObject("data");
                    // Result 2 shows the account dialog, and the rest of the screen is not
                    // updated.
                    if (data.optInt("result") == 2) {
                        LokApp.getInstance().showAccountDialog();
                    } else {
                        JSONObject user = data.optJSONObject("msg");
                        int level = user.optInt("noble");
                        // The server's noble level is copied into the cached user when it differs.
                        if (level != AppUser.getInstance().getUser().getNoble()) {
                            AppUser.getInstance().getUser().setNoble(level);
                        }
                        if (level == 0) {
                            mTitleView.setText(getResources().getString(R.string.become_noble));//成为贵族
                        } else {
                            mTitleView.setText(getResources().getString(R.string.mine_noble));//我的贵族
                        }
                        nobleConsumeType = user.optInt("noble_consume_type");
                        // Consume types 25, 21 and 24 post RefreshNobleEvent(true); other values
                        // post nothing.
                        if (nobleConsumeType == 25 || nobleConsumeType == 21 || nobleConsumeType == 24) {
                            EventBus.getDefault().post(new RefreshNobleEvent(true));
                        }
                        // The extras are read only here, after a successful my_info response.
                        orderFromType = getIntent().getIntExtra("order_from_type", 0);
                        robotId = getIntent().getIntExtra("order_robot_id", 0);
                        if (vipConsumeList != null && vipConsumeList.size() > 0) {
                            // A new adapter replaces the old one on each successful call.
                            adapter = new NobleItemAdapter(NobleActivity.this, vipConsumeList, orderFromType, robotId, nobleConsumeType);
                            RelativeLayout.LayoutParams mPara = (RelativeLayout.LayoutParams) nobleListView.getLayoutParams();
                            // The list height is fixed at 95 dp per row; for example, 3 options
                            // give dip2px(285) pixels, so every row shows without scrolling inside
                            // the ListView.
                            mPara.height = vipConsumeList.size() * ApplicationUtil.dip2px(95.0F);
                            nobleListView.setLayoutParams(mPara);
                            nobleListView.setAdapter(adapter);
                        }
                    }
                }
            }
        });
        loadFareInfo();
    }

    public int initStatusBarColor() {
        // Always 0, so initViews always takes the setCustomStatusBar path.
        return 0;
    }

    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            // The cast needs the spacer's parent in activity_noble to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            lp.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(NobleActivity.this);
                break;
            case R.id.iv_banner:
                if (nobleConsumeType == 25) {
                    ApplicationUtil.showToast(this, "您已成为终生贵族");
                } else {
                    // The first argument is 25 and the last is false. The order source and robot
                    // id come from the intent.
                    new PayWayDialog(this, 25, orderFromType, robotId, false).show();
                }
                break;
            case R.id.ll_checkin:
                // The check-in dialog can only open once a fare model has loaded; until then, taps
                // do nothing.
                if (fareModel != null) {
                    DialogFragmentHelper.showDialogFragment(getSupportFragmentManager(), CheckInFragment.newInstance(fareModel));
                }
                break;
        }
    }

    private void loadFareInfo() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        AppAsyncHttpHelper.httpsGet("/app/index/phone_fare.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onFareInfoResult(isSuccess, (JSONObject) result);
            }

            public void onFareInfoResult(boolean isSuccess, JSONObject response) {
                if (!isSuccess) {
                    ApplicationUtil.showToast(NobleActivity.this, "网络异常");
                } else {
                    // Exceptions from parsing, for example Gson failures, are only printed, and
                    // the check-in state stays as it was.
                    try {
                        if (response.optInt("code") != 200) {
                            ApplicationUtil.showToast(NobleActivity.this, response.optString("desc", "服务器异常"));
                        } else {
                            JSONObject data = response.optJSONObject("data");
                            int result = data.optInt("result");
                            // Result 2 shows the account dialog. Result 3 changes nothing,
                            // including the check-in layout's visibility.
                            if (result == 2) {
                                LokApp.getInstance().showAccountDialog();
                            } else if (result != 3) {
                                // Only result 1 replaces fareModel; other results reuse whatever
                                // model was loaded before.
                                if (result == 1) {
                                    JSONObject msg = data.optJSONObject("msg");
                                    Gson gson = new Gson();
                                    fareModel = gson.fromJson(msg.toString(), new TypeToken<FareModel>() {
                                    }.getType());
                                }
                                if (fareModel == null) {
                                    checkinLayout.setVisibility(View.GONE);
                                } else {
                                    checkinLayout.setVisibility(View.VISIBLE);
                                    // Reads the flag from the last initData call. After
                                    // initData(false) the entry is shown but the dialog is not
                                    // opened.
                                    if (autoShowCheckin) {
                                        DialogFragmentHelper.showDialogFragment(getSupportFragmentManager(), CheckInFragment.newInstance(fareModel));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs on the main thread. autoShowCheckin still holds its last value, so a reload after
     * initData(false) never reopens the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCheckin(CheckinEvent event) {
        try {
            loadFareInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always adds four privileges and up to three more: calls when CallForceVip is 1, gold when
     * VipSendGold is above 0, and phone fare when PhoneFareSwitch is 1. That gives 4 to 7 items,
     * which fillPrivileges lays out as one or two rows.
     */
    private List<PrivilegeModel> buildPrivilegeList() {
        List<PrivilegeModel> mList = new ArrayList<>();
        mList.add(new PrivilegeModel(R.drawable.ico_ss, "解锁私信", "文字聊天永久免费"));
        mList.add(new PrivilegeModel(R.drawable.ico_tp, "私密图片", "私密图片免费打开"));
        if (PreferenceHelper.getInstance().getCallForceVip() == 1) {
            mList.add(new PrivilegeModel(R.drawable.ico_sp, "解锁通话", "可体验通话功能"));
        }
        if (PreferenceHelper.getInstance().getVipSendGold() > 0) {
            // The subtitle embeds the configured gold amount read from preferences.
            mList.add(new PrivilegeModel(R.drawable.ico_zsjb, "赠送金币", "最高可送" + PreferenceHelper.getInstance().getVipSendGold() + "金币"));
        }
        mList.add(new PrivilegeModel(R.drawable.ico_gz, "尊贵象征", "在列表中脱颖而出"));
        mList.add(new PrivilegeModel(R.drawable.ico_wr, "勿扰模式", "可开启免打扰模式"));
        if (PreferenceHelper.getInstance().getPhoneFareSwitch() == 1) {
            mList.add(new PrivilegeModel(R.drawable.ico_cz, "赠送话费", "最高可送" + PreferenceHelper.getInstance().getVipSendPhoneFare() + "元话费"));
        }
        return mList;
    }
}
