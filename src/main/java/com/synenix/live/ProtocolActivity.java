/*
 * Shows an agreement or other web page in a WebView, with screenshots blocked. Callers pass the
 * address and header text in the PROTOCO_URL and PROTOCO_TITLE extras. A missing title falls back
 * to "用户协议", and a missing address falls back to a built-in page that takes the app's package name
 * as a query parameter. initViews must run before loadExtras, because loadExtras writes into
 * titleView and then loads into webView. initStatusBarColor returns 0, so the status bar always
 * takes the immersive path.
 */
package com.synenix.live;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.util.StatusBarUtil;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys that callers use to pass the page address and title in the launching intent.
     */
    public static final String PROTOCO_URL = "PROTOCO_URL";
    public static final String PROTOCO_TITLE = "PROTOCO_TITLE";

    private ImageView backButton;
    private TextView titleView;
    private WebView webView;
    private View statusBarView;

    private String url;
    private String title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        // Views are looked up first because loadExtras sets the title and starts the page load
        // right away.
        initViews();
        loadExtras();
        disableScreenshot();//禁止截屏

        // initStatusBarColor returns 0 here, so this always takes the setCustomStatusBar branch.
        if (initStatusBarColor()!=0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        }else{
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }


    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        webView = (WebView) findViewById(R.id.wb_protocol_content);

        backButton.setOnClickListener(this);
    }

    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Above KitKat, sizes the spacer to the status bar height and draws the window behind the
        // bar; on older versions nothing changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)statusBarView.getLayoutParams();
            params.height=statusBarHeight;
            statusBarView.requestLayout();

            StatusBarUtil.immersiveStatusBar(this,0);
        }
    }

    /**
     * 读取传入的链接和标题
     */
    private void loadExtras() {
        url = getIntent().getStringExtra(PROTOCO_URL);
        title = getIntent().getStringExtra(PROTOCO_TITLE);

        // Covers both a missing extra (null) and an empty string.
        if (TextUtils.isEmpty(title))
            title = "用户协议";

        titleView.setText(title);

        // Called here so the page loads only after url has been read from the intent.
        loadWebPage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_img_btn_back:
                finish();
                break;
        }
    }

    /**
     * 禁止截屏
     */
    private void disableScreenshot() {
        // FLAG_SECURE also keeps the page out of screen recordings and recent-apps thumbnails.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * webview加载网页
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage() {
        // JavaScript is enabled before loadUrl so the page's scripts run from the first load; an
        // empty or missing url is replaced by the default page with this app's package name
        // appended.
        webView.getSettings().setJavaScriptEnabled(true);
        // 如果链接为空，则加载默认网页
        if (TextUtils.isEmpty(url))
            url = "http://protocol.example/index/about/common?packageName=" + getPackageName();

        if (!TextUtils.isEmpty(url))
            webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so its native resources are released
        // while the activity still exists.
        webView.destroy();
        super.onDestroy();
    }
}
