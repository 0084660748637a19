/*
 * Base activity that wraps each page in a vertical container holding a shared header, a loading
 * overlay and a network-error overlay, with the page's own layout added beneath them. onCreate
 * builds the container before binding the header views. The setContentView overrides add views to
 * that container rather than replacing the window content. Each instance registers itself with the
 * application object when created and removes itself when destroyed.
 */
package com.synenix.live;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for supporting 'Loading' / 'Network Error' State Views
 * <p>
 * 调用 setContentView 加载内容 (to support header layout and loading/error state)
 * 调用 setActivityTitle 设置标题
 */
public class AbstractActivity extends AppCompatActivity {
    private LinearLayout contentContainer;
    private ImageView backButton;
    private TextView titleText;
    private RelativeLayout loadingLayout;
    private RelativeLayout errorLayout;
    public String pageName = "default";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupContainer must run first, because bindHeaderViews looks up the header, progress and
        // error views in the layouts it inflates, and findViewById would return null before that.
        setupContainer();
        bindHeaderViews();
        LokApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> params = new HashMap<>();
        params.put("activity_onResume", pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Map<String, String> params = new HashMap<>();
        params.put("activity_onPause", pageName);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE for the loading overlay,
     * and setActivityError does the same for the error overlay.
     */
    protected void setActivityLoading(int visibility) {
        loadingLayout.setVisibility(visibility);
    }

    protected void setActivityError(int visibility) {
        errorLayout.setVisibility(visibility);
    }

    protected void setActivityTitle(String title) {
        titleText.setText(title);
    }

    private void bindHeaderViews() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        loadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
        errorLayout = (RelativeLayout) findViewById(R.id.rl_network_error);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AbstractActivity.this.finish();
            }
        });
    }

    private void setupContainer() {
        // All existing children of the content frame are removed, then one vertical LinearLayout
        // is added, and the header, progress and error partials are inflated into it in that
        // order.
        ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
        decorView.removeAllViews();

        contentContainer = new LinearLayout(this);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        decorView.addView(contentContainer);

        LayoutInflater.from(this).inflate(R.layout.partial_common_header, contentContainer, true);
        LayoutInflater.from(this).inflate(R.layout.partial_common_progress, contentContainer, true);
        LayoutInflater.from(this).inflate(R.layout.partial_common_error, contentContainer, true);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Layouts passed here are inflated into the container after the three partials, so the
        // page appears below the header instead of replacing it.
        LayoutInflater.from(this).inflate(layoutResID, contentContainer, true);
    }

    @Override
    public void setContentView(View view) {
        contentContainer.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentContainer.addView(view, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LokApp.getInstance().removeActivity(this);
    }
}
