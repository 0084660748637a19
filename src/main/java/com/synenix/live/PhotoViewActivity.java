/*
 * Shows a chat picture full screen. The caller passes its address in the "picUrl" extra;
 * ImageHelper loads it into the large ImageView with gallery_empty_photo as the placeholder. The
 * header title is hidden and the back button finishes the page. initStatusBarColor returns
 * Color.TRANSPARENT, which is 0, so onCreate takes the immersive branch with the statusBarView
 * spacer and then switches the status bar to dark mode.
 */
package com.synenix.live;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.StatusBarUtil;

/**
 * 聊天查看大图界面
 */
public class PhotoViewActivity extends BaseActivity implements View.OnClickListener{

    private View statusBarView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        pageName="聊天查看图片页";

        String url = this.getIntent().getStringExtra("picUrl");
        findViewById(R.id.header_tv_title).setVisibility(View.GONE);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        statusBarView = findViewById(R.id.status_bar_view);
        ImageView ivPhoto = (ImageView) findViewById(R.id.img_big_photo);
        ImageHelper.loadGalleryImage(url, ivPhoto, R.drawable.gallery_empty_photo);

        // Color.TRANSPARENT equals 0, so this check always falls through to setCustomStatusBar.
        if (initStatusBarColor()!=0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        }else{
            setCustomStatusBar();
        }
        // Dark mode is applied after either branch, so the status bar icons stay readable over the
        // light layout.
        StatusBarUtil.setStatusBarDarkMode(this);
    }
    
    public int initStatusBarColor() {
        return Color.TRANSPARENT;
    }

    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            // The spacer's parent has to be a LinearLayout for this cast; its height then matches
            // the status bar so the header is not covered.
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)statusBarView.getLayoutParams();
            params.height=statusBarHeight;
            statusBarView.requestLayout();

            StatusBarUtil.immersiveStatusBar(this,0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.header_img_btn_back:
                finish();
                break;
        }
    }
}
