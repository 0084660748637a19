/*
 * Shows the about page: the app name, a fixed version string, links to the protocol and disclaimer
 * pages, and a hidden diagnostic readout. The header's back button asks the application object to
 * remove this activity, and the status bar is tinted or made immersive depending on
 * initStatusBarColor. Holding a finger on the logo starts a ten-second countdown and lifting it
 * cancels the countdown. The channel and device ID text is revealed only if the countdown runs
 * out.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ChannelUtil;
import com.synenix.live.util.StatusBarUtil;

/**
 * 关于我们
 */

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private TextView versionText;
    private TextView appNameText;
    private TextView protocolText;
    private TextView sysConfigText;
    private View statusBarView;

    //长按LOGO 10秒显示渠道和设备号
    private class LongPressTimer extends CountDownTimer {
        public LongPressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Once shown, the text stays visible for the rest of the activity's life, and later
            // long presses rewrite the same values.
            sysConfigText.setText("渠道：" + ChannelUtil.getInstance().getChannel() + "\n设备号:" + AppAsyncHttpHelper.generateDeviceId());
            sysConfigText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        super.pageName = "关于我们";
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        versionText = (TextView) findViewById(R.id.txt_about_ver);
        appNameText = (TextView) findViewById(R.id.textView1);
        protocolText = (TextView) this.findViewById(R.id.tv_protocol);
        sysConfigText = (TextView) this.findViewById(R.id.txt_sys_config);
        protocolText.setOnClickListener(this);

        appNameText.setText(LokApp.getInstance().getAppNameDesc());

        StringBuilder sb = new StringBuilder("V");
        sb.append(240);
        sb.append("_");
        sb.append("2.4.0");
        versionText.setText("2.4.0");

        titleText.setText("关于我们");

        // initStatusBarColor returns 0 here, so this activity takes the else branch and uses the
        // immersive custom status bar; a subclass returning a color would get a tinted bar
        // instead.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);

        // 返回
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LokApp.getInstance().removeActivity(AboutUsActivity.this);
            }
        });

        setupLogoTouchListener();

        //免责声明网页
        findViewById(R.id.tv_statement).setOnClickListener(this);
    }

    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // 仅Android 4.4以上版本支持状态栏变色
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;

            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_protocol:
                //跳转至协议页面
                ApplicationUtil.jumpToActivity(this, ProtocolActivity.class, null);
                break;
            case R.id.tv_statement:
                // The disclaimer reuses ProtocolActivity and passes a title and page URL in the
                // bundle, while the protocol row passes no bundle.
                Bundle bundles = new Bundle();
                bundles.putString("PROTOCO_TITLE", "免责声明");
                bundles.putString("PROTOCO_URL", "http://static.example/public/html/disclaimer.html");
                ApplicationUtil.jumpToActivity(this, ProtocolActivity.class, bundles);
                break;
            default:
                break;

        }
    }

    private LongPressTimer longPressTimer;

    private void setupLogoTouchListener() {
        findViewById(R.id.img_logo).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The timer is created on the first touch and then reused, and start() on each
                    // ACTION_DOWN begins the full ten seconds again.
                    if (longPressTimer == null)
                        longPressTimer = new LongPressTimer(10 * 1000, 1000);

                    longPressTimer.start();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    longPressTimer.cancel();
                // Returning true consumes the gesture, so this listener keeps receiving the later
                // ACTION_UP.
                return true;
            }
        });
    }
}
