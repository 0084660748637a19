/*
 * Shows a complaint and consultation screen with two service entries and a back button. Tapping an
 * entry reads that entry's switch value from the user config manager and passes it to
 * showServiceDialog. That method opens ServiceWebActivity for 3, or asks for confirmation before
 * opening a chat link for 1 or the phone dialer for 2. Users whose sex value is 2 see neither
 * entry. The status bar is tinted when initStatusBarColor is nonzero, and otherwise made immersive
 * with a spacer view sized to the bar's height.
 */
package com.synenix.live;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.ThemeDialog;

public class ComplaintActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private RelativeLayout depositLayout;
    private RelativeLayout shopLayout;

    /**
     * Spacer at the top of the layout, shown and resized only in setCustomStatusBar; its layout
     * params must be LinearLayout.LayoutParams or the cast there throws.
     */
    private View statusBarView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        initViews();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        depositLayout = findViewById(R.id.rl_complaint_deposit);
        shopLayout = findViewById(R.id.rl_complaint_shop);
        backButton = findViewById(R.id.header_img_btn_back);
        TextView headerTitle = findViewById(R.id.header_tv_title);
        headerTitle.setText("投诉及咨询");

        shopLayout.setOnClickListener(this);
        depositLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The click listeners stay attached, but GONE views cannot be tapped, so these users only
        // get the back button.
        if (AppUser.getInstance().getUser().getSex() == 2){
            depositLayout.setVisibility(View.GONE);
            shopLayout.setVisibility(View.GONE);
        }

        // initStatusBarColor returns 0 here, so the immersive branch runs unless a subclass
        // overrides it; the method is called twice, so an override should return the same value
        // each time.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    /**
     * Hook for subclasses; 0 means no tint.
     */
    public int initStatusBarColor() {
        return 0;
    }


    /**
     * 在使用沉浸式状态栏的时候，设置状态栏高度
     */
    public void setCustomStatusBar() {
        // Only above KITKAT; on KITKAT and older the spacer keeps whatever visibility and height
        // the layout gives it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    @Override
    public void onClick(View v) {
        // The switch value picks what showServiceDialog does; a value other than 1, 2 or 3 still
        // shows the dialog, with an empty message, and confirming does nothing.
        switch (v.getId()) {
            case R.id.rl_complaint_deposit:
                showServiceDialog(LokApp.getInstance().getUserConfigManager().getDepositSwitch());
                break;
            case R.id.rl_complaint_shop:
                showServiceDialog(LokApp.getInstance().getUserConfigManager().getShopSwitch());
                break;
            case R.id.header_img_btn_back:
                finish();
                break;
        }
    }

    /**
     * 判断指定包名的应用是否已安装
     */
    private boolean isPackageInstalled(String packageName) {
        // A missing package throws NameNotFoundException, which leaves packageInfo null, so the
        // method returns false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    private void jumpToQQ() {
        // Either of the two package names counts as installed.
        if (isPackageInstalled("com.tencent.mobileqq") || isPackageInstalled("com.tencent.tim")) {
            String qqUrl = buildServiceQQUrl();
            // Empty means no service number is configured.
            if (!TextUtils.isEmpty(qqUrl)) {
                Uri uri = Uri.parse(qqUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                ApplicationUtil.showToast(this, "客服小姐姐正忙请稍后尝试");
            }
        } else {
            ApplicationUtil.showToast(this, "您还未安装QQ,请先安装QQ");
        }


    }


    private void dialServicePhone() {
        String phone = LokApp.getInstance().getUserConfigManager().getServicePhoneNum();
        if (!TextUtils.isEmpty(phone)) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                // If no app handles ACTION_DIAL, nothing starts and no toast is shown; the catch
                // only covers exceptions thrown while building or starting the intent.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                ApplicationUtil.showToast(this, "该设备没有拨打电话功能");
            }

        } else {
            ApplicationUtil.showToast(this, "客服小姐姐正忙请稍后尝试");
        }

    }

    /**
     * With a configured number such as 12345, the result is the fixed prefix, then 12345, then the
     * fixed query parameters; with an empty number the prefix is dropped and "" is returned.
     */
    private String buildServiceQQUrl() {
        String qq = LokApp.getInstance().getUserConfigManager().getServiceQQ();
        StringBuilder sb = new StringBuilder("mqqwpa://im/chat?chat_type=wpa&uin=");

        if (!TextUtils.isEmpty(qq)) {
            sb.append(qq).append("&version=1&src_type=web&web_src=oicqzone.com");
            return sb.toString();
        }
        return "";
    }


    /**
     * type is 1 for chat, 2 for phone, 3 for the web service page, which opens with no dialog.
     */
    private void showServiceDialog(final int type) {
        if (type == 3) {
            ApplicationUtil.jumpToActivity(this, ServiceWebActivity.class, null);
        } else {
            String msg = "";
            if (type == 1) {
                msg = "将为您转接客服QQ";
            } else if (type == 2) {
                msg = "将为您拨打客服电话";
            }
            // Item 0 is cancel and item 1 is confirm; the listener reacts only to position 1.
            new ThemeDialog(this)
                    .setMessageTips(msg)
                    .setItems(new String[]{"取消", "好的"})
                    .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                        @Override
                        public void onActionClick(int pos) {
                            // type is final, so this anonymous listener can read it when the user
                            // answers.
                            if (pos == 1) {
                                if (type == 1) {
                                    jumpToQQ();
                                } else if (type == 2) {
                                    dialServicePhone();
                                }


                            }
                        }
                    }).show();
        }
    }

}
