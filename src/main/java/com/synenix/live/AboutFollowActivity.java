/*
 * Screen with two swipeable pages, a FollowLeftFragment and a FollowRightFragment, switched either
 * by swiping the ViewPager or by tapping one of two tab labels. Once layout has produced real
 * widths, the indicator is sized and its row centered, and the gap between tabs is stored in
 * tabMargin, which the scroll callback then uses to slide the indicator. Page changes and tab taps
 * both go through selectTab to recolor the labels, and onCreate builds views, pager and indicator
 * before choosing how to style the status bar.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.adatper.HomeFragmentAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.fragment.FollowLeftFragment;
import com.synenix.live.fragment.FollowRightFragment;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class AboutFollowActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private ImageView backButton;
    private ViewPager viewPager;
    private ImageView indicator;
    private LinearLayout indicatorLayout;
    private TextView followerTab;
    private TextView followedTab;

    private FollowLeftFragment followLeftFragment;
    private FollowRightFragment followRightFragment;
    private List<Fragment> fragments;
    private HomeFragmentAdapter fragmentAdapter;
    /**
     * Page index last reported by onPageSelected; the scroll handler uses it to tell a move away
     * from page 0 from a move back from page 1.
     */
    private int currentPage;
    /**
     * Left margin of the followed tab, copied in by the layout listener; it stays 0 until the
     * first layout pass, so earlier scroll offsets ignore the gap.
     */
    private int tabMargin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_follow);
        pageName = "关注";
        // initViews must come first, because the pager and indicator setup use the views it looks
        // up.
        initViews();
        initViewPager();
        initIndicator();

        // initStatusBarColor returns 0 in this class, so the custom status bar path is taken
        // unless a subclass overrides it.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViewPager(){
        followLeftFragment = new FollowLeftFragment();
        followRightFragment = new FollowRightFragment();

        fragments = new ArrayList<>();
        fragments.add(followLeftFragment);
        fragments.add(followRightFragment);
        fragmentAdapter = new HomeFragmentAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(fragmentAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                 int width = followerTab.getWidth();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicator.getLayoutParams();
                // Moving right from page 0, the margin grows from 0 toward one tab width plus the
                // gap: with width 200, tabMargin 40 and positionOffset 0.5 it becomes 120.
                if (currentPage == 0 && position == 0) {
                    params.leftMargin = (int) ((width + tabMargin) * positionOffset);
                } else if (currentPage == 1 && position == 0) {
                    float offset = -(1 - positionOffset) * (width + tabMargin);
                    params.leftMargin = (int) ((width + tabMargin) * currentPage + offset);
                }
                // Other combinations of page and position keep the previous margin but still
                // reapply the params.
                indicator.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    private void initIndicator(){
        followedTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Widths are 0 before layout, so sizing waits for this callback. The indicator
                // takes the followed tab's width and its row gets equal side margins centering two
                // tab widths plus the gap: screen 1080, width 200, margin 40 gives (1080 - 440) /
                // 2 = 320.
                int width = followedTab.getWidth();
                int margin = ((LinearLayout.LayoutParams) followedTab.getLayoutParams()).leftMargin;
                LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) indicator.getLayoutParams();
                indicatorParams.width = width;
                indicator.setLayoutParams(indicatorParams);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicatorLayout.getLayoutParams();
                layoutParams.leftMargin = (ApplicationUtil.getScreenWidth(indicator.getContext()) - (width*2 + margin)) / 2;
                layoutParams.rightMargin = layoutParams.leftMargin;
                tabMargin = margin;
                indicatorLayout.setLayoutParams(layoutParams);

                // Unregisters with the method available on the running SDK level, since
                // removeOnGlobalLayoutListener exists only from API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    followerTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    followerTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }

    private void resetTabColors() {
        followerTab.setTextColor(getResources().getColor(R.color.text_70));
        followedTab.setTextColor(getResources().getColor(R.color.text_70));
    }

    /**
     * Both labels drop to text_70 first, then the one at position gets text_20; a position other
     * than 0 or 1 leaves both reset.
     */
    private void selectTab(int position){
        resetTabColors();
        switch (position){
            case 0:
                followerTab.setTextColor(getResources().getColor(R.color.text_20));
                break;
            case 1:
                followedTab.setTextColor(getResources().getColor(R.color.text_20));
                break;
        }
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        viewPager = (ViewPager) findViewById(R.id.follow_viewPager);
        indicator = (ImageView) findViewById(R.id.follow_indicator);
        indicatorLayout = (LinearLayout) findViewById(R.id.layout_indicator);
        followerTab = (TextView) findViewById(R.id.tv_follower);
        followedTab = (TextView) findViewById(R.id.tv_followed);

        backButton.setOnClickListener(this);
        followerTab.setOnClickListener(this);
        followedTab.setOnClickListener(this);

    }

    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Only above KitKat: the placeholder view is shown at the status bar's height before the
        // bar is made immersive. Its params are cast to LinearLayout.LayoutParams, so its parent
        // must be a LinearLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int status_bar_height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = status_bar_height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.tv_follower:
                // selectTab is called here as well as from onPageSelected so the colors update
                // even when the tapped page is already current and the pager reports no page
                // change.
                selectTab(0);
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_followed:
                selectTab(1);
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
