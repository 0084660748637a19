/*
 * Hosts a web payment page in a JavaScript-enabled WebView, loaded from the "url" extra. In-page
 * navigation is reloaded in the same WebView, adding the "referer" extra as a Referer header when
 * given. Links using either of two payment-app URL schemes are handed to the system as VIEW
 * intents. After such a hand-off, the paymentJumped flag makes the next onResume close this
 * screen, so coming back from the payment app leaves the page. A page alert also closes it, and on
 * destroy a dialog-launched instance clears the main chat manager's charging state.
 */
package com.synenix.live;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PayActivity extends BaseActivity {

    private WebView webView;
    private LinearLayout payLayout;
    /**
     * Set when a payment app was launched; read in onResume.
     */
    private boolean paymentJumped = false;
    private PayChromeClient chromeClient;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        payLayout = (LinearLayout) findViewById(R.id.ll_pay);

        webView = (WebView) findViewById(R.id.wv_pay);
        findViewById(R.id.header_img_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back button closes this screen through the application's
                // removeActivity.
                LokApp.getInstance().removeActivity(PayActivity.this);
            }
        });
        Intent intent = getIntent();

        String url = intent.getStringExtra("url");

        final String referer = intent.getStringExtra("referer");

        webView.getSettings().setJavaScriptEnabled(true);

        // Exposes this activity to page scripts under the name "android".
        webView.addJavascriptInterface(this, "android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL is handled here. It becomes false only
                // when launching the payment app throws, letting the WebView handle the URL
                // itself.
                boolean result = true;
                if (!url.startsWith("weixin://wap/pay?") && !url.startsWith("alipays://platformapi")) {
                    if (!TextUtils.isEmpty(referer)) {
                        // The header is added on each explicit load because overriding the
                        // navigation replaces the WebView's own load.
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", referer);
                        view.loadUrl(url, extraHeaders);
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    try {
                        AppLog.e("aaa", "jump");
                        paymentJumped = true;
                        // Hide the page while the external payment app is in front.
                        payLayout.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        chromeClient = new PayChromeClient();
        webView.setWebChromeClient(chromeClient);


        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop, detach children and destroy the WebView to release its resources.
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        // is_dialog marks a launch that must clear charging on exit. Charging is cleared and the
        // last missed call handled only if both the main activity and its chat manager exist.
        if (getIntent().getBooleanExtra("is_dialog", false)) {
            if (LokApp.getInstance().getMainActivity() != null && LokApp.getInstance().getMainActivity().getChatManager() != null) {
                LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(false);
                LokApp.getInstance().getMainActivity().getChatManager().handleLastMissCall();
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // The first resume after a payment-app hand-off closes this screen.
        if (paymentJumped) {
            LokApp.getInstance().removeActivity(this);
        }
    }

    private class PayChromeClient extends WebChromeClient {


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            ((TextView) findViewById(R.id.header_tv_title)).setText(title);
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Any page alert closes the screen. The alert is cancelled and true is returned, so no
            // native dialog appears.
            PayActivity.this.finish();
            result.cancel();
            return true;
        }

    }
}
