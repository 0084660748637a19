/*
 * Collects a feedback message and a contact detail, checks them on the device, and closes the page
 * after a thank-you dialog. onCreate binds the views before the status bar setup because
 * setCustomStatusBar uses statusBarView. The confirm button runs submit, which stops at the first
 * failed check and shows a toast.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.SingleThemeDialog;

/**
 * 问题反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private ImageView backButton;
    private TextView titleView;
    private EditText messageInput;
    private EditText contactInput;
    private TextView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        pageName = "反馈页";
        initViews();

        // initStatusBarColor returns 0 here, so the custom status bar path runs unless a subclass
        // returns a color.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }

        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        messageInput = (EditText) findViewById(R.id.edt_suggest_message);
        contactInput = (EditText) findViewById(R.id.edt_suggest_contact);
        confirmButton = (TextView) findViewById(R.id.footer_btn_confirm);

        titleView.setText("意见反馈");

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public int initStatusBarColor() {
        //返回状态栏颜色 子类可以重写
        return 0;
    }

    public void setCustomStatusBar() {
        // Above KitKat the placeholder view gets the status bar height, and then the bar is made
        // immersive with 0.0f. The cast needs the placeholder to sit inside a LinearLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) statusBarView.getLayoutParams()).height = statusBarHeight;
            statusBarView.requestLayout();

            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.footer_btn_confirm:
                submit();
                break;
        }
    }

    private void submit() {
        String message = messageInput.getText().toString();
        String contact = contactInput.getText().toString();

        // The checks run in this order: empty message, message shorter than 10 chars, empty
        // contact, then network. Length counts UTF-16 chars without trimming, so ten Chinese
        // characters or ten spaces pass the length check, while nine characters fail.
        if (TextUtils.isEmpty(message)) {
            ApplicationUtil.showToast(this, "请先填写意见再提交");
        } else if (message.length() < 10) {
            ApplicationUtil.showToast(this, "反馈意见字数不少于10个");
        } else if (TextUtils.isEmpty(contact)) {
            ApplicationUtil.showToast(this, "请留下您的联系方式");
        } else {
            // When the network check fails, the page stays open with a toast. Otherwise the
            // thank-you dialog is shown, and its action removes this activity through LokApp.
            if (!ApplicationUtil.checkNetwork(LokApp.getInstance())) {
                ApplicationUtil.showToast(LokApp.getInstance(), "请检查网络!");
                return;
            } else {
                showThanksDialog();
            }
        }
    }

    private void showThanksDialog() {
        SingleThemeDialog dialog = new SingleThemeDialog(FeedBackActivity.this);
        dialog.setMsg("非常感谢您宝贵的意见！");
        dialog.setOnActionClickListener(new SingleThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(View view) {
                LokApp.getInstance().removeActivity(FeedBackActivity.this);
            }
        });

        dialog.show();
    }
}
