/*
 * Hosts a ProgressWebView for the page whose address and title arrive in the "LINK" and "TITLE"
 * extras, with the back label showing the title. onCreate binds the views, tints or sizes the
 * status bar, turns on JavaScript, file access, geolocation and wide-viewport layout, then calls
 * initData, which subclasses can override. Both the back label and the system back key step back
 * through web history first and leave the screen only when there is none; onDestroy stops and
 * destroys the web view.
 */
package com.synenix.live;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.ProgressWebView;

public class BaseWebActivity extends Activity implements View.OnClickListener {

    private View statusBarView;
    private TextView backView;
    protected ProgressWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web);
        statusBarView = findViewById(R.id.status_bar_view);
        backView = (TextView) findViewById(R.id.web_view_back);
        mWebView = (ProgressWebView) findViewById(R.id.web_view);

        // A non-zero colour tints the status bar; 0 falls back to setCustomStatusBar, which
        // subclasses may override.
        int initStatusBarColor = initStatusBarColor();
        if (initStatusBarColor != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor);
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);

        backView.setOnClickListener(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        initData();
    }

    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar() {
        // Below API 20 nothing changes; from API 20 the placeholder view is sized to the status
        // bar height before immersiveStatusBar is applied.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = statusHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded and the title stays unset.
        if (bundle == null) return;
        String url = bundle.getString("LINK");
        String title = bundle.getString("TITLE");
        ((TextView) findViewById(R.id.web_view_back)).setText(title);
        Log.d("h5_game", "initData: url = " + url);
        mWebView.loadUrl(url);
    }

    protected void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is stopped and destroyed before the superclass teardown; clearing the field
        // afterwards lets the null check in onBackPressed skip a destroyed view.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
        }
        super.onDestroy();
        mWebView = null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.web_view_back) {
            goBack();
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
