/*
 * Shows the user's referral earnings, with wording and commission share chosen by whether the
 * user's sex is 1. A single request to the invite-list endpoint fills the total and keeps the
 * invite list. The "推广明细" header link passes that list as JSON to the detail screen. The extend
 * link opens a bottom dialog with two WeChat share options. initViews also sets up the status bar
 * before initContent fills the text.
 */
package com.synenix.live;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Invite;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.WXShareUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarnPlanActivity extends BaseActivity implements View.OnClickListener {


    private TextView sumText;
    private TextView sumTypeText;
    private TextView tip4Text;
    private TextView tip3Text;
    private TextView extendText;
    private TextView titleView;
    private TextView rightText;
    private View statusBarView;
    /**
     * The "total" value from the response. It is shown as-is, or divided by the configured ratio.
     */
    private int totalInvites;
    /**
     * Null until the response arrives. Opening the details before then passes Gson's rendering of
     * null.
     */
    private List<Invite> inviteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_plan);
        initViews();
        initContent();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        rightText = (TextView) findViewById(R.id.header_tv_confirm);
        sumText = (TextView) findViewById(R.id.tv_sum);
        sumTypeText = (TextView) findViewById(R.id.tv_sum_type);
        tip3Text = (TextView) findViewById(R.id.tv_tip3);
        tip4Text = (TextView) findViewById(R.id.tv_tip4);
        extendText = (TextView) findViewById(R.id.tv_extend);

        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        rightText.setOnClickListener(this);
        extendText.setOnClickListener(this);

        //如果子类有设置状态栏颜色，则取子类的状态栏颜色作为状态栏颜色
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }

        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initContent() {
        titleView.setText("赚钱计划");
        rightText.setText("推广明细");
        rightText.setVisibility(View.VISIBLE);

        // The asset font is loaded every time initContent runs and applies only to the total.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "DIN_Condensed_Bold.ttf");
        sumText.setTypeface(typeface);

        // Users with sex 1 see coin wording and the man's share. Everyone else sees money wording
        // and the woman's share. In both cases the percent string is appended after the share.
        if (AppUser.getInstance().getUser().getSex() == 1) {
            sumTypeText.setText("已获得金币");

            tip3Text.setText(Html.fromHtml(getResources().getString(R.string.earn_plan_point3_user, PreferenceHelper.getInstance().getExtensionDivisionMan())));
            tip3Text.append(Html.fromHtml(getResources().getString(R.string.percent)));
            tip4Text.setText("4.分成将换算成金币发放到账户余额中；");

        } else {
            sumTypeText.setText("已获得金额");

            tip3Text.setText(Html.fromHtml(getResources().getString(R.string.earn_plan_point3_anchor, PreferenceHelper.getInstance().getExtensionDivisionWoman())));
            tip3Text.append(Html.fromHtml(getResources().getString(R.string.percent)));
            tip4Text.setText("4.分成金额发放到“我的钱包”中，并可提现；");
        }

        loadInviteList();

    }

    public int initStatusBarColor() {

        return 0;
    }

    /**
     * Above KITKAT, the placeholder view is shown at status-bar height and the bar is made
     * immersive with alpha 0. On older versions the view stays as the layout defines it. The cast
     * assumes the view's parent is a LinearLayout.
     */
    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }


    private void loadInviteList() {
        AppAsyncHttpHelper.httpsGet("/app/paycall/invite_list.php", null, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean success, Object obj) {
                JSONObject jsonObject = (JSONObject) obj;
                onResponse(success, jsonObject);
            }

            public void onResponse(boolean success, JSONObject jsonObject) {
                // On failure or a non-200 code, only a toast appears and the total keeps its
                // layout text.
                if (!success) {
                    ApplicationUtil.showToast(EarnPlanActivity.this, "网络异常");
                    return;
                }
                int status = jsonObject.optInt("code");
                if (status != 200) {
                    String errorMsg = jsonObject.optString("desc", "服务器异常");
                    ApplicationUtil.showToast(EarnPlanActivity.this, errorMsg);
                    return;
                }
                JSONObject dataObject = jsonObject.optJSONObject("data");
                JSONArray msgArray = dataObject.optJSONArray("msg");
                Gson gson = new Gson();
                inviteList = gson.fromJson(msgArray.toString(), new TypeToken<List<Invite>>() {
                }.getType());

                // The total is read after the list is parsed. An exception from the list parse
                // would leave it unset.
                totalInvites = dataObject.optInt("total");
                // Sex 1 shows the raw count. Otherwise the count is divided by the ratio as a
                // float: 500 with ratio 10 shows "50.0". Zero is handled first, so it shows "0"
                // rather than "0.0".
                if (AppUser.getInstance().getUser().getSex() == 1) {
                    //普通用户
                    sumText.setText(totalInvites + "");
                } else {
                    //金额除以比例
                    if (totalInvites == 0) {
                        sumText.setText(totalInvites + "");
                    } else {
                        float ratio = LokApp.getInstance().getUserConfigManager().getRatio();
                        float sum = totalInvites / ratio;
                        sumText.setText(sum + "");
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;

            //推广转账明细
            case R.id.header_tv_confirm:
                // The list travels as a JSON string under "invite_list", not as a Parcelable.
                String json = new Gson().toJson(inviteList);
                Bundle bundle = new Bundle();
                bundle.putString("invite_list", json);
                ApplicationUtil.jumpToActivity(this, ExtendDetailActivity.class, bundle);
                break;

            case R.id.tv_extend:
                // The dialog sits at the bottom of the screen, full width and only as tall as its
                // content.
                Dialog dialog = new Dialog(this, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_share);
                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //宽度
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT; //高度

                window.setAttributes(lp);
                dialog.findViewById(R.id.ll_share_wx).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both share buttons close the dialog before sharing. ll_share_wx uses
                        // TYPE_FRIEND and ll_share_friends uses TYPE_MOMENT.
                        dialog.dismiss();
                        WXShareUtil.getInstance().share(WXShareUtil.TYPE_FRIEND);
                    }
                });

                dialog.findViewById(R.id.ll_share_friends).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        WXShareUtil.getInstance().share(WXShareUtil.TYPE_MOMENT);
                    }
                });
                dialog.show();


                break;
            default:
                break;
        }

    }


}
