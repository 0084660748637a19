/*
 * A WebView that overlays a 10px horizontal progress bar while pages load and keeps navigation
 * inside itself. Tapped links load in this view, and the Back key steps back through history when
 * it can. The bar hides at 100% and follows the scroll offset, so it stays at the top of the
 * visible area.
 */
package com.synenix.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.synenix.live.R;

public class ProgressWebView extends WebView implements View.OnKeyListener {

	private ProgressBar progressBar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		// WebView is an AbsoluteLayout, so the bar takes absolute params: full width, 10 px tall,
		// placed at (0, 0).
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 10, 0, 0));
		progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_states));

		addView(progressBar);

		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
		getSettings().setSupportZoom(true);
		setOnKeyListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key down is handled, so one Back press steps back once. When no history is left the
		// method returns false, which lets the key reach the window.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (canGoBack()) {
				goBack();
				return true;
			}
		}
		return false;
	}

	public class WebViewClient extends android.webkit.WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every URL loads here instead of being handed to another app.
			view.loadUrl(url);
			return true;
		}
	}

	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// A progress of 100 means the page has loaded, so the bar hides. Any lower value shows
			// the bar again for the next load.
			if (newProgress == 100) {
				progressBar.setVisibility(GONE);
			} else {
				if (progressBar.getVisibility() == GONE)
					progressBar.setVisibility(VISIBLE);
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar
				.getLayoutParams();
		// Moving the bar to the scroll offset keeps it pinned to the top of what is on screen.
		lp.x = l;
		lp.y = t;
		progressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

}
