/*
 * Hosts the home screen's two paged lists, same-city at index 0 and recommended at index 1, under
 * a tab strip bound to a ViewPager. onCreateView reads the user's sex, binds the header views,
 * builds the pages and registers for EventBus events. The pager opens on the recommended page, and
 * a one-time free-call tip may appear 1.5 seconds later. currentIndex decides which page handles
 * autoRefreshList and setLastLoadTime when the fragment is shown or hidden. For users whose sex is
 * not 2, a my_info request decides whether the animated gift entry is shown.
 */
package com.synenix.live.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.GuideMatchActivity;
import com.synenix.live.HomeSearchActivity;
import com.synenix.live.MembershipActivity;
import com.synenix.live.NobleActivity;
import com.synenix.live.R;
import com.synenix.live.adatper.HomeFragmentAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;
import com.synenix.live.bean.events.RefreshNobleEvent;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.ColorFlipPagerTitleView;
import com.synenix.live.widget.FreeCallTipsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener, FreeCallTipsDialog.ClickCallback {
    /**
     * 会员权益
     */
    private ImageView headerPrivilegeImg;

    /**
     * 右边按钮
     */
    private ImageView searchImg;

    /**
     * 滑动的标签列表
     */

    private MagicIndicator magicIndicator;

    /**
     * Title order must match the fragments list built in initFragments, because tab position i
     * selects page i; Arrays.asList gives a fixed-size view of the array.
     */
    private String[] tabTitles = {"同城", "推荐"};
    private List<String> tabTitleList = Arrays.asList(tabTitles);

    private ViewPager viewPager;

    private ImageView giftLightImg;

    private ImageView giftImg;

    private View giftLayout;

    private List<Fragment> fragments;

    private HomeSameCityFragment sameCityFragment;
    private HomeRecommendFragment recommendFragment;
    private HomeFragmentAdapter fragmentAdapter;
    /**
     * Follows the pager's selected page, including tab clicks and swipes. autoRefreshList and
     * setLastLoadTime pick the page from this value.
     */
    private int currentIndex;


    private int tabIndex = 0;

    /**
     * Set in onCreateView (sex 2 gives true) before bindViews, which uses it to pick the header
     * button and to decide whether to load my_info.
     */
    private boolean isFemale = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        isFemale = (AppUser.getInstance().getUser().getSex() == 2);
        bindViews(v);
        initFragments();
        // The check avoids a second registration, which EventBus rejects with an exception;
        // onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return v;
    }

    private void initFragments() {
        sameCityFragment = new HomeSameCityFragment();
        recommendFragment = new HomeRecommendFragment();
        fragments = new ArrayList<>();
        fragments.add(sameCityFragment);
        fragments.add(recommendFragment);
        fragmentAdapter = new HomeFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);

        // selectFirstTab puts the pager on index 0 before the indicator is bound, and
        // setCurrentItem(1) then moves to the recommended page, so the screen opens there.
        selectFirstTab(AppUser.getInstance().getUser().isVip());
        initIndicator();
        setCurrentItem(1);
        // If the fragment has left its activity within the 1.5 second delay, the null check skips
        // the tip.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                showFreeCallTips();
            }
        }, 1500);
    }

    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setScrollPivotX(0.65f);
        // Adjust mode spreads the two titles across the strip's width instead of letting them
        // scroll.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTitleList == null ? 0 : tabTitleList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                SimplePagerTitleView simplePagerTitleView = new ColorFlipPagerTitleView(context);
                simplePagerTitleView.setText(tabTitleList.get(position));
                simplePagerTitleView.setNormalColor(ContextCompat.getColor(getActivity(), R.color.text_char_hint));
                simplePagerTitleView.setSelectedColor(ContextCompat.getColor(getActivity(), R.color.text_20));
                simplePagerTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                simplePagerTitleView.setTextSize(20);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a title moves the pager straight away; the page listener updates
                        // currentIndex.
                        viewPager.setCurrentItem(position);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws a fixed 25dp by 4dp line under the selected title; a 100dp
                // radius, far beyond half the height, fully rounds its ends.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(UIUtil.dip2px(context, 4));
                indicator.setLineWidth(UIUtil.dip2px(context, 25));
                indicator.setRoundRadius(UIUtil.dip2px(context, 100));
                indicator.setColors(ContextCompat.getColor(getActivity(), R.color.bg_ff7d));
                return indicator;
            }
        });

        magicIndicator.setNavigator(commonNavigator);
        // bind passes the pager's scrolling and selection to the indicator so the underline
        // follows swipes; the added listener keeps currentIndex on the selected page.
        ViewPagerHelper.bind(magicIndicator, viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }
        });
    }

    /**
     * 设置首个标签
     */
    private void selectFirstTab(boolean isVip) {
        // Always selects index 0, the same-city page; the isVip argument does not change the
        // result.
        currentIndex = 0;
        viewPager.setCurrentItem(currentIndex);
    }

    public void setCurrentItem(int item) {
        // currentIndex is set here as well as in the page listener, so it is right even when no
        // selection event reaches that listener.
        currentIndex = item;
        viewPager.setCurrentItem(currentIndex);
    }

    private void bindViews(View view) {
        headerPrivilegeImg = view.findViewById(R.id.img_header_privilege);
        searchImg = view.findViewById(R.id.imgv_home_right);
        magicIndicator = view.findViewById(R.id.ml_home);
        viewPager = view.findViewById(R.id.home_viewPager);
        giftLightImg = view.findViewById(R.id.iv_gift_light);
        giftImg = view.findViewById(R.id.iv_gift);
        giftLayout = view.findViewById(R.id.rl_gift_ico);

        headerPrivilegeImg.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        searchImg.setOnClickListener(this);

        // Female users always see the header button with the left-button drawable; others see it
        // only when gift count and exp are both 0, and only they trigger loadMyInfo.
        if (isFemale) {
            headerPrivilegeImg.setImageResource(R.drawable.btn_main_header_left);
            headerPrivilegeImg.setVisibility(View.VISIBLE);
        } else {
            if (AppUser.getInstance().getUser().getGiftCount() == 0 && AppUser.getInstance().getUser().getExp() == 0) {
                headerPrivilegeImg.setVisibility(View.VISIBLE);
            } else {
                headerPrivilegeImg.setVisibility(View.GONE);
            }
            loadMyInfo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgv_home_right:
                // 进入搜索界面
                ApplicationUtil.jumpToActivity(getContext(), HomeSearchActivity.class, null);
                break;
            case R.id.img_header_privilege:
                Bundle bundle = new Bundle();
                // The header button passes order_from_type 7 and the gift entry passes 8 to the
                // screens they open.
                bundle.putInt("order_from_type", 7);
                ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, bundle);
                break;
            case R.id.rl_gift_ico:
                Bundle nobleBundle = new Bundle();
                nobleBundle.putInt("order_from_type", 8);
                ApplicationUtil.jumpToActivity(getActivity(), NobleActivity.class, nobleBundle);
                break;
        }
    }

    /**
     * 自动刷新
     */
    public void autoRefresh() {
        sameCityFragment.autoRefresh();
        recommendFragment.autoRefresh();
        // Both pages refresh, then the pager goes back to the same-city page at index 0.
        selectFirstTab(true);
    }

    /**
     * 主动刷新
     */
    public void activeRefresh() {
        // Unlike autoRefresh, this leaves the selected page unchanged.
        sameCityFragment.activeRefresh();
        recommendFragment.activeRefresh();
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        // Makes the search button tappable again and stops any animation running on it.
        searchImg.setClickable(true);
        searchImg.clearAnimation();
    }

    /**
     * 自动刷新列表
     */
    public void autoRefreshList() {
        // Only the current page reloads: index 0 goes to the same-city page, and any other index
        // goes to the recommended page.
        if (currentIndex == 0){
            sameCityFragment.autoRefreshList();
        }else {
            recommendFragment.autoRefreshList();
        }
    }

    /**
     * 设置最近一次加载数据时间
     */
    public void setLastLoadTime() {
        if (currentIndex == 0) {
            sameCityFragment.setLastLoadTime();
        } else {
            recommendFragment.setLastLoadTime();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding records the current page's load time and stops same-city voice playback; showing
        // again asks the current page for an automatic reload.
        if (hidden) {
            setLastLoadTime();
            stopPlaySameCityVoice();
        } else {
            autoRefreshList();
        }
    }

    /**
     * 停止播放语音
     */
    public void stopPlaySameCityVoice() {
        sameCityFragment.stopListVoice();
    }

    private void showFreeCallTips() {
        SharedPreferences pref = AppUser.getInstance().getSettings();
        // The key includes the user id, so each account keeps its own flag.
        String key = AppUser.getInstance().getUser().getId() + "_IS_GUIDE_FREE_CALL";
        boolean isGuide = pref.getBoolean(key, false);
        // The tip appears only when the flag is already true; it is reset to false with commit
        // before the dialog opens, so each time the flag is set gives one showing.
        if (isGuide) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(key, false);
            edit.commit();
            FreeCallTipsDialog freeCallTipsDialog = new FreeCallTipsDialog(getActivity(), this);
            freeCallTipsDialog.show();
        }
    }

    @Override
    public void onCancelClick() {
        // The dialog's cancel action opens the match guide screen.
        ApplicationUtil.jumpToActivity(getActivity(), GuideMatchActivity.class, null);
    }

    /**
     * 更新贵族
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNoble(RefreshNobleEvent event) {
        try {
            // Events can only hide the gift entry; one with hide false leaves it as it is.
            // Delivery is on the main thread, so the view can be changed directly.
            if (event.hide) {
                if (giftLayout != null) {
                    giftLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取我的信息
     */
    private void loadMyInfo() {

        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object object) {
                handleMyInfo(isSuccess, (JSONObject) object);

            }

            public void handleMyInfo(boolean isSuccess, JSONObject jsonObject) {
                AppLog.e("aaa","MY_INFO:"+jsonObject);
                // Nothing changes unless the request succeeded with code 200; result 2 in data
                // shows the account dialog instead of reading msg.
                if (!isSuccess) return;
                if (jsonObject.optInt("code") != 200) return;
                jsonObject = jsonObject.optJSONObject("data");
                if (jsonObject.optInt("result") == 2) {
                    LokApp.getInstance().showAccountDialog();
                } else {
                    jsonObject = jsonObject.optJSONObject("msg");
                    // Only users with sex 1 get this decision: noble_consume_type 21, 24 or 25
                    // hides the gift entry, and any other value shows it with animations.
                    if (AppUser.getInstance().getUser().getSex() == 1) {
                        int type = jsonObject.optInt("noble_consume_type");
                        if (type == 25 ||
                                type == 21 || type == 24) {
                            giftLayout.setVisibility(View.GONE);
                        } else {
                            giftLayout.setVisibility(View.VISIBLE);
                            // The layout is already visible by this point; without a context the
                            // animation cannot be loaded, so the animations are skipped.
                            if (getContext() == null) return;
                            Animation mRotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anim);
                            LinearInterpolator lir = new LinearInterpolator();
                            mRotateAnim.setInterpolator(lir);
                            giftLightImg.startAnimation(mRotateAnim);
                            // Scales from 100% to 90% around the view's centre over 500ms,
                            // reversing without end, so the icon pulses; one instance drives both
                            // the gift and header images, so they pulse together.
                            ScaleAnimation scaleAnimation = new ScaleAnimation
                                    (1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setRepeatCount(Animation.INFINITE);
                            scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
                            giftImg.startAnimation(scaleAnimation);
                            headerPrivilegeImg.startAnimation(scaleAnimation);
                        }
                    }
                }
            }
        });
    }

    public void refreshRechargeBtn() {
        User user = AppUser.getInstance().getUser();
        // Only a sex-1 user with already_buy_gold 1 loses the header button; clearing its
        // animation first stops the pulse along with it.
        if (user.getSex() == 1 && user.getAlready_buy_gold() == 1) {
            headerPrivilegeImg.clearAnimation();
            headerPrivilegeImg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView and runs only while this fragment is
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
