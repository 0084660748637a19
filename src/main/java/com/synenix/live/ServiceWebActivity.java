/*
 * Hosts the customer-service page in a WebView, plus a header button that copies user and device
 * details to the clipboard. onCreate binds the views, then setupHeader sets the header texts and
 * calls setupWebView, which configures the WebView and loads the service URL from the user config
 * with request parameters appended. When the page asks for a file, the chrome client stores the
 * callback and opens a system picker with request code 1. onActivityResult then routes the picked
 * Uris to that stored callback and clears it.
 */
package com.synenix.live;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

public class ServiceWebActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; it is null when no request is waiting.
     */
    private ValueCallback<Uri[]> uploadCallback;
    private ImageView backButton;
    private TextView titleText;
    private TextView confirmText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_web);
        bindViews();
        setupHeader();
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        confirmText = (TextView) findViewById(R.id.header_tv_confirm);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        webView = (WebView) findViewById(R.id.wb_service_web_content);
        backButton.setOnClickListener(this);
        confirmText.setOnClickListener(this);
    }

    private void setupHeader() {
        titleText.setText("在线客服");
        confirmText.setText("复制个人信息");
        confirmText.setTextColor(ApplicationUtil.getColor(R.color.text_gold,this));
        confirmText.setVisibility(View.VISIBLE);
        setupWebView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_img_btn_back:
                finish();
                break;
            case R.id.header_tv_confirm:
                copyUserInfo();
                break;
            default:
                break;
        }
    }

    /**
     * getSystemService may return null, in which case nothing is copied and a failure toast is
     * shown. The clip label is null.
     */
    private void copyUserInfo(){
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clip = ClipData.newPlainText(null, buildUserInfoText());
            clipboardManager.setPrimaryClip(clip);
            ApplicationUtil.showToast(this, "复制成功,请粘贴至输入框!");
        } else {
            ApplicationUtil.showToast(this, "复制失败");
        }
    }

    /**
     * Builds newline-separated key:value lines, each ending in "\n", for example "id:42\n"
     * followed by the nickname, model, OS release, SDK level, app name, version code, package, the
     * constant 0 for so_dynamic_load, and the network state.
     */
    private String buildUserInfoText(){
        User user = AppUser.getInstance().getUser();
        StringBuilder builder = new StringBuilder();
        builder.append("id")
                .append(":")
                .append(user.getId())
                .append("\n")
                .append("nickname")
                .append(":")
                .append(user.getNickName())
                .append("\n")
                .append("phone_brand")
                .append(":")
                .append(android.os.Build.MODEL)
                .append("\n")
                .append("android_os")
                .append(":")
                .append(android.os.Build.VERSION.RELEASE)
                .append("\n")
                .append("android_sdk")
                .append(":")
                .append(android.os.Build.VERSION.SDK_INT)
                .append("\n")
                .append("app_name")
                .append(":")
                .append(AppUtil.getAppName(this))
                .append("\n")
                .append("version_code")
                .append(":")
                .append(AppUtil.getVersionCode(this))
                .append("\n")
                .append("package")
                .append(":")
                .append(getPackageName())
                .append("\n")
                .append("so_dynamic_load")
                .append(":")
                .append(0)
                .append("\n")
                .append("network")
                .append(":")
                .append(AppUtil.getNetWorkState(this))
                .append("\n");

        return builder.toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);              //支持js
        webSettings.setUseWideViewPort(true);                //将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);           // 缩放至屏幕的大小
        webSettings.setSupportZoom(true);                    //支持缩放
        webSettings.setDomStorageEnabled(true);              //本地存储
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);     //设置缓存大小，我们设置为8M
        // The WebView's app cache lives under the app's private cache directory.
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);                //允许访问文件
        webSettings.setAppCacheEnabled(true);                //应用缓存api

        webView.setVerticalScrollBarEnabled(true); //垂直
        webView.setHorizontalScrollBarEnabled(true);//水平
        // Loading every URL in this same view and returning true keeps redirects and link taps
        // inside the WebView rather than handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，
                //则返回true,不接管则返回false
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                Log.e("***","onShowFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
                uploadCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(intent, "File Browser"),
                        1);

                return true;
            }

        });

        // A '?' is added only when the URL has none, so the formatted parameters follow either a
        // new query start or the existing query text. When the configured URL is empty or null, no
        // page is loaded.
        String serviceUrl = LokApp.getInstance().getUserConfigManager().getServiceUrl();
        if (!TextUtils.isEmpty(serviceUrl)) {
            String url = serviceUrl + (serviceUrl.contains("?") ? "" : "?") + AsyncHttpHelper.getParamFormatString(AppAsyncHttpHelper.FormatRequestParams(null)
            );
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (uploadMessage != null || uploadCallback != null) {

                // result is null when the picker was cancelled or returned no intent.
                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

                // The array callback takes precedence; the single-Uri path runs only when no array
                // callback is pending.
                if (uploadCallback != null) {
                    handleFileChooserResult(requestCode, resultCode, intent);
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(result);
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }
        }
    }

    /**
     * Delivers null when the picker was cancelled or returned no intent. Several picked items are
     * read from ClipData. When the intent also carries a data string, that single parsed Uri is
     * what gets delivered instead.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 1 || uploadCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is answered and then cleared, so a later chooser request stores a fresh
        // callback rather than reusing one already answered.
        uploadCallback.onReceiveValue(results);
        uploadCallback = null;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so its resources are released while the
        // activity still exists.
        webView.destroy();
        super.onDestroy();
    }
}
