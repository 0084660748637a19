/*
 * Shows the level-explanation page: the window is marked secure, the header gets the page title
 * and a back button that closes the activity, and a WebView loads a configured URL with the
 * current user's sex added as a query parameter.
 */
package com.synenix.live;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.synenix.live.application.LokApp;

/**
 * 等级说明
 */
public class AboutRankActivity extends BaseActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps this window's content out of screenshots and non-secure displays, and
		// it is set before the layout is inflated.
		enableSecureFlag();
		setContentView(R.layout.activity_about_rank);
		super.pageName = "等级说明";

		((TextView) findViewById(R.id.header_tv_title)).setText(super.pageName);

		findViewById(R.id.header_img_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		loadRankWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadRankWebView() {
		// 等级说明url
		WebView webView = (WebView) findViewById(R.id.wb_about_rank);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String url = LokApp.getInstance().getUserConfigManager().getRankUrl();
		// With an empty or null configured URL nothing is loaded and the page stays blank;
		// otherwise the sex value, for example 1, is appended as "?sex=1".
		if (!TextUtils.isEmpty(url)) {
			url = url + "?sex=" + AppUser.getInstance().getUser().getSex();
			webView.loadUrl(url);
		}
	}

	private void enableSecureFlag(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	protected void onDestroy() {
		((WebView) findViewById(R.id.wb_about_rank)).destroy();
		super.onDestroy();
	}
}
