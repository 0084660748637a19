/*
 * Shows another user's profile page and lets the viewer chat, place voice or video calls, follow
 * and report that user. onCreate looks up and sizes the views, then requests the profile using the
 * USER_ID extra. handleUserInfo then fills a pager of profile and video fragments, either a
 * looping photo album or a blurred avatar, the status badge, prices and counters. It also stores
 * the prices, status, level and flags that the click handlers read later. The chat and call
 * actions check the viewer's own sex, balance, binding and identity before building a Call through
 * buildCall. followState is shared by the follow request, request 53's result and
 * finishWithResult, which returns it to the caller with result code 36.
 */
package com.synenix.live;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alice.widget.ImageWatcher;
import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.adatper.HomeFragmentAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.AlbumRobot;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.fragment.UserDetailsFragment;
import com.synenix.live.fragment.VideoFragment;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ChargeManager;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.util.PhotoManager;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.Properties;
import com.synenix.live.util.RankHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.UserBehaviorScriptManager;
import com.synenix.live.widget.ColorFlipPagerTitleView;
import com.synenix.live.widget.MyScrollView;
import com.synenix.live.widget.ThemeDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the photo-click callback registered on PhotoManager once an album loads. The
 * public overrides getCallTarget, getIdentity and getStatus expose the loaded profile's call data,
 * identity and online status.
 */
public class UserDetailsActivity extends BaseActivity implements View.OnClickListener, PhotoManager.OnPhotoClickCallBack {

    private ImageWatcher imageWatcher;
    /**
     * Viewed user's id, parsed from the USER_ID string extra and used for chat lookups, calls and
     * reports. remoteUserId holds the id string the server returned.
     */
    private int userId;
    private ImageView headBgImage;

    /**
     * Noble level of the viewed user, read only when the profile is not female. startChat copies
     * it into the chat target; otherwise it stays 0.
     */
    private int nobleLevel;
    /**
     * Set only after a non-empty album arrives. The lifecycle methods test it to decide whether
     * the shared PhotoManager loop should be resumed, paused or cancelled.
     */
    private PhotoManager photoManager;
    private View statusBarView;
    private TextView headerNickname;
    private MyScrollView scrollView;
    private RelativeLayout photosBgLayout;
    /**
     * Fan count shown on female profiles. handleFollowResult adds or subtracts one locally after a
     * follow change instead of reloading the profile.
     */
    private int fansCount;

    private List<AlbumRobot> albumRobots;
    private List<Fragment> fragmentList;

    private TextView rankLevelText, videoPriceText, audioPriceText;
    private RelativeLayout priceLayout;
    private ImageView followImage;

    /**
     * Status badge backgrounds indexed by handleUserInfo: index 0 for status -1, index 1 for
     * status 1, index 2 for any other status.
     */
    private final int[] statusDrawables = {R.drawable.white_dot, R.drawable.green_dot, R.drawable.msg_dot};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        pageName = "用户详情页";
        // initViews must run before loadUserInfo, because the response handler writes into the
        // view fields that initViews fills.
        initViews();

        loadUserInfo();
        initFragment();
        // Full-screen image viewer. onBackPressed asks it first, so it must exist before the first
        // back press can reach the activity.
        imageWatcher = ImageWatcher.Helper.with(this)
                .create();
    }

    private UserDetailsFragment userDetailsFragment;
    private VideoFragment videoFragment;
    private TextView statusText;
    private View statusView;

    /**
     * Creates a placeholder profile fragment. handleUserInfo replaces it with one built from the
     * server JSON before anything is added to the pager.
     */
    private void initFragment() {
        userDetailsFragment = new UserDetailsFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // photoManager is non-null only after photos were loaded, so pages without an album never
        // touch the shared loop.
        if(photoManager!=null) {
            PhotoManager.getInstance().startLoop(true);
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        if(photoManager!=null) {
            // Pausing stops the shared album loop while the page is hidden; onResume restarts it
            // with startLoop(true).
            PhotoManager.getInstance().pauseLoop();
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(photoManager!=null) {
            // Cancels the shared loop so it stops driving this page's views once the activity is
            // destroyed.
            PhotoManager.getInstance().cancelLoop();
        }
    }

    private TextView nickname;
    private TextView femaleLocation;
    private TextView maleLocation;
    private TextView userIdText;
    private LinearLayout femaleLocationLayout;
    private LinearLayout maleLocationLayout;
    private LinearLayout femaleCallLayout;
    private RelativeLayout femaleFansLayout;
    private LinearLayout noAlbumLayout;

    private TextView connectionNumText;
    private TextView connectionTimeText;
    private TextView fansNumText;

    private void initViews() {

        statusBarView = findViewById(R.id.status_bar_view);
        headerNickname = findViewById(R.id.tv_header_nickname);
        scrollView = findViewById(R.id.sv);
        photosBgLayout = findViewById(R.id.rl_photos_bg);
        headBgImage = findViewById(R.id.iv_head_bg);
        // The header background and the photo area are both made square: their height is set to
        // the phone width kept in Properties.
        RelativeLayout.LayoutParams headImgParams = (RelativeLayout.LayoutParams) headBgImage.getLayoutParams();
        headImgParams.height = Properties.phoneWidth;
        headBgImage.setLayoutParams(headImgParams);
        RelativeLayout.LayoutParams photoLayoutParams = (RelativeLayout.LayoutParams) photosBgLayout.getLayoutParams();
        photoLayoutParams.height = Properties.phoneWidth;
        photosBgLayout.setLayoutParams(photoLayoutParams);
        nickname = findViewById(R.id.tv_user_nick);
        userIdText = findViewById(R.id.tv_user_id);
        femaleLocation = findViewById(R.id.tv_female_location);
        maleLocation = findViewById(R.id.tv_male_location);
        femaleLocationLayout = findViewById(R.id.ll_female_location);
        maleLocationLayout = findViewById(R.id.ll_male_location);
        femaleCallLayout = findViewById(R.id.ll_female_call);
        femaleFansLayout = findViewById(R.id.rl_female_fans);
        followImage = findViewById(R.id.iv_follow);
        noAlbumLayout = findViewById(R.id.ll_no_album);
        statusView = findViewById(R.id.view_status);
        statusText = findViewById(R.id.tv_status);
        rankLevelText = findViewById(R.id.iv_rank_level);
        priceLayout = findViewById(R.id.rl_price);
        videoPriceText = findViewById(R.id.tv_video_price);
        audioPriceText = findViewById(R.id.tv_audio_price);
        magicIndicator = findViewById(R.id.ml_user_detail);
        bottomGapView = findViewById(R.id.v_bottom_gap);
        viewPager = findViewById(R.id.vp_user_details);
        connectionNumText = findViewById(R.id.tv_call_num);
        connectionTimeText = findViewById(R.id.tv_call_time);
        fansNumText = findViewById(R.id.tv_fans_num);

        // The follow icon and the back, more, message, video and audio buttons all route to
        // onClick in this activity.
        followImage.setOnClickListener(this);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        findViewById(R.id.iv_more).setOnClickListener(this);
        findViewById(R.id.btn_send_message).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
        findViewById(R.id.btn_audio).setOnClickListener(this);

        // The transparent color from initStatusBarColor decides the path: a non-zero value tints
        // the bar, zero draws the content behind it using the placeholder sized in
        // setCustomStatusBar.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(UserDetailsActivity.this, initStatusBarColor());
        } else {
            //根据sdk判断沉侵状态栏是否可用
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(UserDetailsActivity.this);

        // The status bar height comes from the platform dimen status_bar_height. getIdentifier
        // returns 0 when that resource is absent, and then the 20dp fallback converted by dip2px
        // is kept.
        final int defaultStatusHeight = ApplicationUtil.dip2px(20);
        int result = defaultStatusHeight;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) headerNickname.getLayoutParams();
        // The title bar covers the status bar plus 46dp. For example, a 72 px status bar and
        // dip2px(46) of 138 give a 210 px title bar.
        final int titleHeight = result + ApplicationUtil.dip2px(46);
        titleParams.height = titleHeight;
        headerNickname.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams viewpagerParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        // The pager fills the screen height minus 106dp, so once scrolled up it takes nearly the
        // whole screen below the title.
        viewpagerParams.height = ApplicationUtil.getScreenHeight(this) - ApplicationUtil.dip2px(106);
        viewPager.setLayoutParams(viewpagerParams);

        // The extra bottom spacer is shown only on screens taller than 1920 px.
        if (ApplicationUtil.getScreenHeight(this) > 1920) {
            bottomGapView.setVisibility(View.VISIBLE);
        }

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v,
                                       int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {

                // The tab strip's position on screen, not scrollY, decides when the tabs have
                // reached the title bar.
                int[] location = new int[2];
                magicIndicator.getLocationOnScreen(location);
                int x = location[0];  //控件左边在屏幕中的X位置
                int y = location[1];

                // Once the indicator's top is less than 10 px below the title bar's bottom (under
                // 220 px in the example above), the title is fully opaque and the scroll view is
                // told it no longer needs to scroll, leaving further scrolling to the pager
                // content.
                if (y < titleHeight + 10) {
                    headerNickname.setAlpha(1);
                    scrollView.setNeedScroll(false);
                } else {
                    // Otherwise the title fades in linearly over the first 1000 px of scroll.
                    // scrollY 400 gives alpha 0.4; any value from 1000 up is clamped to 1.
                    float alpha = (float)scrollY / 1000;
                    if (alpha > 1) {
                        alpha = 1;
                    }
                    headerNickname.setAlpha(alpha);
                    scrollView.setNeedScroll(true);
                }
            }
        });
    }

    private ViewPager viewPager;
    private HomeFragmentAdapter homeAdapter;
    private MagicIndicator magicIndicator;
    private View bottomGapView;
    /**
     * Two tab titles, profile then video. Index i of this list is paired with page i of the pager.
     */
    private String[] tabTitles = { "资料", "视频" };
    private List<String> tabTitleList = Arrays.asList(tabTitles);

    /**
     * Called from handleUserInfo after the adapter is set, so the indicator is bound to a pager
     * that already has its pages.
     */
    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setScrollPivotX(0.65f);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTitleList == null ? 0 : tabTitleList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int i) {
                SimplePagerTitleView titleView = new ColorFlipPagerTitleView(context);
                titleView.setText(tabTitleList.get(i));
                titleView.setNormalColor(ContextCompat.getColor(UserDetailsActivity.this, R.color.text_70));
                titleView.setSelectedColor(ContextCompat.getColor(UserDetailsActivity.this, R.color.text_20));
                titleView.setTextSize(17);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a title jumps the pager to the same index. ViewPagerHelper.bind
                        // below keeps the indicator in step as the pager is swiped.
                        viewPager.setCurrentItem(i);
                    }
                });
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // A fixed-size underline 24dp wide and 3dp high. The 100dp radius exceeds half the
                // height, so both ends are fully rounded.
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                linePagerIndicator.setLineHeight(UIUtil.dip2px(context, 3));
                linePagerIndicator.setLineWidth(UIUtil.dip2px(context, 24));
                linePagerIndicator.setRoundRadius(UIUtil.dip2px(context, 100));
                linePagerIndicator.setColors(ContextCompat.getColor(UserDetailsActivity.this, R.color.bg_ff7d));
                return linePagerIndicator;
            }
        });

        magicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);  //状态栏颜色
    }

    public void setCustomStatusBar() {
        // Runs only on API levels above KitKat. The placeholder view is made as tall as the status
        // bar so the layout below starts under it, then the bar is made immersive with 0 alpha.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams statusBarParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            statusBarParams.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    private String headImageUrl;
    private int defaultAvatarRes;

    private void loadUserInfo() {
        // The default avatar depends on the viewer's own sex: a sex 1 viewer gets the female head,
        // any other viewer the male head. AvatarBlurTask uses it when the profile has no head
        // image URL.
        defaultAvatarRes = (AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_female : R.drawable.ic_head_male);

        Intent intent = getIntent();
        String userIdStr = intent.getStringExtra("USER_ID");
        // USER_ID must be a decimal string. A missing or non-numeric extra makes Integer.valueOf
        // throw, which stops onCreate.
        userId = Integer.valueOf(userIdStr);

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("user_id", userIdStr);
        AppLog.e("aaa", "USER_INFO,params:" + params);
        // The response passes through onUserInfoResult into handleUserInfo, and the payload is
        // cast to JSONObject on the way.
        AppAsyncHttpHelper.httpsGet("/app/index/user_info.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                onUserInfoResult(success, (JSONObject) object);
            }

            public void onUserInfoResult(boolean success, JSONObject object) {
                handleUserInfo(success, object);
            }
        });
        // A sex 1 viewer registers every opened profile id with UserBehaviorScriptManager.
        // handleFollowResult does the same after a successful follow.
        if (AppUser.getInstance().getUser().getSex() == 1) {
            UserBehaviorScriptManager.getInstance().addAnchorId(userId);
        }
    }

    /**
     * Public user type of the viewed profile. It is copied only into a chat target that startChat
     * has to build from scratch.
     */
    public int mUserType;
    private int videoPrice,  audioPrice;

    /**
     * Id string as returned by the server. It stays null until a profile loads, and the report
     * action uses that to tell whether data is present.
     */
    private String remoteUserId;

    private void handleUserInfo(boolean success, JSONObject result) {
        AppLog.e("aaa", "UserInfo:" + result);
        // Responses that arrive after the activity began finishing are dropped, so no view of a
        // closing page is written.
        if (isFinishing()) return;
        // A transport failure and any code other than 200 end the same way: a network error toast
        // and an unfilled page.
        if (!success) {
            ApplicationUtil.showToast(UserDetailsActivity.this, "网络异常");
            return;
        }

        int code = result.optInt("code");
        if (code != 200) {
            ApplicationUtil.showToast(UserDetailsActivity.this, "网络异常");
            return;
        } else {
            JSONObject myMessage;
            try {
                // getString and getInt throw JSONException on a missing key, which skips every
                // remaining step to the catch at the end. optInt and optString fall back to
                // defaults instead.
                myMessage = result.getJSONObject("data");
                JSONObject info = myMessage.getJSONObject("msg");
                String jsonInfo = info.toString();
                headImageUrl = info.getString("head_image");
                String nick = info.getString("nickname");
                String signature = info.getString("signature");
                int isConcern = info.getInt("is_concern");
                remoteUserId = info.getString("id");
                int videoNum = info.optInt("video_num");
                fragmentList = new ArrayList<>();
                // The profile fragment receives the raw msg JSON and is always the first page.
                userDetailsFragment = UserDetailsFragment.getInstance(jsonInfo);
                fragmentList.add(userDetailsFragment);
                // An is_concern of 2 ends the handler here. The fragment list is built by then,
                // but the pager, photos, status and profile text are not set.
                if (isConcern == 2) {
                    return;
                }
                // 1 means the viewer already follows this user; any other value leaves followState
                // at its initial 0.
                if (isConcern == 1) {
                    followState = 1;
                    followImage.setImageResource(R.drawable.btn_followed);
                }
                // Only a sex 1 viewer gets the video page, created with the current follow state.
                // Other viewers see a single page and no tab strip.
                if (AppUser.getInstance().getUser().getSex() == 1) {
                    videoFragment = VideoFragment.newInstance(jsonInfo, followState == 1);
                    fragmentList.add(videoFragment);
                } else {
                    magicIndicator.setVisibility(View.GONE);
                }
                homeAdapter = new HomeFragmentAdapter(getSupportFragmentManager(), fragmentList);
                viewPager.setAdapter(homeAdapter);
                initIndicator();
                // For a sex 1 viewer the pager opens on the video page when the profile reports at
                // least one video, and otherwise on the profile page.
                if (AppUser.getInstance().getUser().getSex() == 1) {
                    if (videoNum > 0) {
                        viewPager.setCurrentItem(1);
                    } else {
                        viewPager.setCurrentItem(0);
                    }
                }

                // A non-empty photos array drives the looping album and hides the plain header
                // image. An empty array hides the album area, shows the no-album hint and blurs
                // the avatar instead.
                JSONArray photosData = result.getJSONObject("data").getJSONArray("photos");
                if (photosData != null && photosData.length() > 0) {
                    headBgImage.setVisibility(View.INVISIBLE);
                    noAlbumLayout.setVisibility(View.GONE);

                    Gson gson = new Gson();
                    // Gson maps each photo object onto AlbumRobot. The list goes to the shared
                    // PhotoManager, which loops it in the vp_ad pager inside photosBgLayout.
                    albumRobots = gson.fromJson(photosData.toString(), new TypeToken<List<AlbumRobot>>() {}.getType());
                    photoManager = PhotoManager.getInstance();
                    photoManager.init(photosBgLayout)
                            .attachViewPager(R.id.vp_ad)
                            .setRemoteSource(albumRobots)
                            .startLoop(true);
                    // Registering this activity routes photo taps back through the
                    // OnPhotoClickCallBack interface.
                    photoManager.setOnPhotoClickCallBack(this);
                } else {
                    photosBgLayout.setVisibility(View.INVISIBLE);
                    noAlbumLayout.setVisibility(View.VISIBLE);
                    // The download and blur run off the main thread. If they fail, the header
                    // background keeps whatever it already showed.
                    new AvatarBlurTask().execute(headImageUrl);
                }
                // The ID label shows the server's id string, not the parsed USER_ID extra.
                userIdText.setText("ID：" + remoteUserId);
                nickname.setText(info.optString("nickname"));
                headerNickname.setText(info.optString("nickname"));
                // A missing status reads as -1 and shows "can message"; 1 shows "can video"; any
                // other value shows busy. -1 gets the white dot and 1 the green one.
                onlineStatus = info.optInt("status", -1);
                if (onlineStatus == -1) {
                    statusView.setBackgroundResource(statusDrawables[0]);
                    statusText.setText("可私信");
                } else if (onlineStatus == 1) {
                    statusView.setBackgroundResource(statusDrawables[1]);
                    statusText.setText("可视频");
                } else {
                    statusView.setBackgroundResource(statusDrawables[2]);
                    statusText.setText("忙碌中");
                }
                // Missing fields default to enable_call 0, is_identity -1, user_type 0 and level
                // 0. startChat, buildCall and the call methods read these fields later.
                enableCall = info.optInt("enable_call", 0);
                identity = info.optInt("is_identity", -1);
                mUserType = info.optInt("user_type");
                level = info.optInt("level");
                // Pushes the fresh avatar and level into this user's cached chat entry, if one
                // exists.
                updateChatTarget(userId, headImageUrl, level);

                // Female profiles show per-minute prices, the style 2 rank badge, location, call
                // counts and fans. Other profiles show the style 1 rank badge and location only,
                // and hide the price row.
                if (info.getString("sex").equals("女")) {
                    // Prices are read only here, so for other profiles they stay 0. That sends a
                    // sex 1 viewer into the flat-balance branches of the call methods.
                    videoPrice = info.getInt("video_price");
                    audioPrice = info.getInt("audio_price");
                    videoPriceText.setText(videoPrice + "金币/分钟");
                    audioPriceText.setText(audioPrice + "金币/分钟");
                    priceLayout.setVisibility(View.VISIBLE);

                    int rankRes = RankHelper.getHelper().getRankIconBy(level, 2);
                    rankLevelText.setText(level + "");
                    rankLevelText.setBackgroundResource(rankRes);
                    femaleLocationLayout.setVisibility(View.VISIBLE);
                    femaleLocation.setText(info.optString("place"));
                    maleLocationLayout.setVisibility(View.GONE);
                    femaleCallLayout.setVisibility(View.VISIBLE);
                    femaleFansLayout.setVisibility(View.VISIBLE);
                    connectionNumText.setText(info.getString("connection_num"));
                    connectionTimeText.setText(info.getString("connection_time"));
                    fansCount = info.getInt("fans");
                    fansNumText.setText(fansCount + "");
                    // The condensed font is loaded from assets each time a female profile arrives
                    // and is applied to the three counters.
                    Typeface typeFace = Typeface.createFromAsset(getAssets(),"DIN_Condensed_Bold.ttf");
                    connectionNumText.setTypeface(typeFace);
                    connectionTimeText.setTypeface(typeFace);
                    fansNumText.setTypeface(typeFace);
                } else {
                    // Noble level is read only for non-female profiles; startChat later copies it
                    // into the chat target.
                    nobleLevel = info.optInt("noble");
                    int rankRes = RankHelper.getHelper().getRankIconBy(level, 1);
                    rankLevelText.setText(level + "");
                    rankLevelText.setBackgroundResource(rankRes);
                    priceLayout.setVisibility(View.GONE);
                    femaleLocationLayout.setVisibility(View.GONE);
                    maleLocation.setText(info.optString("place"));
                    maleLocationLayout.setVisibility(View.VISIBLE);
                    femaleCallLayout.setVisibility(View.GONE);
                    femaleFansLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private int onlineStatus = -1;
    private int identity = -1;
    private int enableCall = 0;
    private int level = 0;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_message:
                startChat();
                break;

            case R.id.btn_audio:
                startAudioCall();
                break;

            case R.id.btn_video:
                startVideoCall();
                break;

            case R.id.iv_follow:
                toggleFollow();
                break;
            case R.id.header_img_btn_back:
                finishWithResult();
                break;
            case R.id.iv_more:
                // The more menu is a dialog anchored to the bottom, stretched to full width and
                // sized to its content height.
                final Dialog dialog = new Dialog(UserDetailsActivity.this, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_more);
                final Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);

                View tvReport = dialog.findViewById(R.id.tv_report);
                tvReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reporting works only once the profile has loaded. The stored list is
                        // split on runs of non-digits, so a value like 12,345;678 becomes 12, 345
                        // and 678. A match on userId shows the already-reported toast and returns
                        // before dismiss, so the dialog stays open.
                        if (!TextUtils.isEmpty(remoteUserId)) {
                            String checkList = DaoUtils.getChatTargetManager().loadWhiteList();
                            if (checkList !=null && Arrays.asList(checkList.split("\\D+")).contains(userId + "")) {
                                ApplicationUtil.showToast(UserDetailsActivity.this, "你已经举报过该用户了");
                                return;
                            }
                            // Otherwise the report is created with the parsed id and the nickname
                            // currently shown, and the dialog is dismissed.
                            ChargeManager.createCharge(UserDetailsActivity.this, userId, nickname.getText().toString());
                        }
                        dialog.dismiss();
                    }
                });
                View tvCancel = dialog.findViewById(R.id.tv_cancel);
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public Call getCallTarget() {
        // Always a type 1 call, the same type startVideoCall builds, described from the loaded
        // profile.
        return buildCall(1);
    }

    @Override
    public int getIdentity() {
        // -1 until a profile supplies is_identity.
        return identity;
    }

    @Override
    public int getStatus() {
        // -1 until a profile is loaded, and also when the profile omits status.
        return onlineStatus;
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // The caller receives the follow state, the server id and the hi flag under result code
        // 36. The result is set before LokApp removes this activity, so it travels with the close.
        intent.putExtra("FOLLOW", followState);
        intent.putExtra("ID", remoteUserId);
        intent.putExtra("HI_FLAG", hiFlag);
        setResult(36, intent);
        LokApp.getInstance().removeActivity(this);
    }

    /**
     * 更新聊天对象的头像和等级
     *
     * @param otherUid
     * @param otherHead
     * @param level
     */
    private void updateChatTarget(int otherUid, String otherHead, int level) {
        // Changes only a chat entry the main activity's chat manager already holds, and only when
        // the head URL or the level differs. A repeated visit with unchanged data therefore
        // triggers no asynchronous update.
        if (otherHead != null) {
            MainActivity homeActivity = LokApp.getInstance().getMainActivity();
            if (homeActivity != null) {
                if (homeActivity.getChatManager() != null) {

                    ChatUser user = homeActivity.getChatManager().getChatTarget(otherUid);
                    if (user != null) {
                        if (!otherHead.equals(user.mHeadImageUrl)
                                || level != user.mLevel) {
                            user.mHeadImageUrl = otherHead;
                            user.mLevel = level;
                            homeActivity.getChatManager().asyncUpdateTargetChatAvatarAndLevel(user);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports whether any part of v is currently visible. getLocalVisibleRect overwrites rect with
     * v's visible part, so the screen-sized starting value does not change the answer.
     */
    public Boolean checkIsVisible(View v) {
        int screenWidth = ApplicationUtil.getScreenWidth(this);
        int screenHeight = ApplicationUtil.getScreenHeight(this);
        final Rect rect = new Rect(0, 0, screenWidth, screenHeight);
        int[] location = new int[2];
        v.getLocationInWindow(location);
        if (v.getLocalVisibleRect(rect)) {
            return true;//view在当前展示的界面上
        } else {
            return false;
        }
    }



    /**
     * Returned to the caller as HI_FLAG by finishWithResult.
     */
    private boolean hiFlag = false;
    private final String concernAction = "concern";
    private final String cancelAction = "cancel";
    private void toggleFollow() {
        Intent intent = getIntent();
        String userIdStr = intent.getStringExtra("USER_ID");
        // Compares the raw USER_ID extra with the viewer's own id as strings, so a self-follow is
        // refused before any request is made.
        if (userIdStr.equals(String.valueOf(AppUser.getInstance().getUser().getId()))) {
            ApplicationUtil.showToast(UserDetailsActivity.this, "无法关注自己");
            return;
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("user_id", userIdStr);
        // The action follows followState: cancel when it is 1, concern otherwise.
        params.put("action", (followState == 1 ? cancelAction : concernAction));

        // A loading dialog covers the page until the response arrives. It is closed before
        // handleFollowResult runs.
        final Dialog masksDialog = ApplicationUtil.createLoadingDialog(this);
        masksDialog.show();
        AppAsyncHttpHelper.httpsGet("/app/user/follow.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                onFollowResult(success, (JSONObject) object);
            }

            public void onFollowResult(boolean success, JSONObject result) {
                ApplicationUtil.dismissLoadingDialog();
                handleFollowResult(success, result);
            }
        });
        if(followState == 0){
        }
    }

    /**
     * 1 when the viewer follows this user, 0 otherwise. It is set from is_concern, flipped by
     * handleFollowResult and set by request 53's result.
     */
    private int followState = 0;

    private void startChat() {
        MainActivity mainActivity = LokApp.getInstance().getMainActivity();
        if (mainActivity != null) {
            // Reuses the chat manager's cached entry for this user when there is one. Only a newly
            // built entry takes the head, id, user type and nickname from this page.
            ChatUser target = mainActivity.getChatManager().getChatTarget(userId);
            if (target == null) {
                target = new ChatUser();
                target.mHeadImageUrl = headImageUrl;
                target.mId = userId;
                target.mUserType = mUserType;
                target.mNickname = nickname.getText().toString();
            }
            // Prices, level, enable flag and noble level are overwritten on every call, for cached
            // and new entries alike, so the chat page gets the latest profile values.
            target.mVideoPrice = videoPrice;
            target.mAudioPrice = audioPrice;
            target.mLevel = level;

            if(AppUser.getInstance().getUser().getSex() == 1) {
                // For a sex 1 viewer the target is enabled when the profile's is_identity is 1;
                // for other viewers when its enable_call is 1.
                target.mEnable = identity == 1 ? true : false;
            } else {
                target.mEnable = enableCall == 1 ? true : false;
            }
            target.mNoble = nobleLevel;

            if (mainActivity.getChatManager() != null) {
                // Marks the target read, then passes it to ChatActivity as Gson JSON under the key
                // jsonChatTarget.
                mainActivity.getChatManager().readThisMail(target);
                Bundle bundle = new Bundle();
                bundle.putString("jsonChatTarget", new Gson().toJson(target));
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    private void startAudioCall() {
        // A sex 1 viewer goes through a forced-noble gate, a balance check and the profile status.
        // Other viewers must have a bound phone and identity 1.
        if (AppUser.getInstance().getUser().getSex() == 1) {//男用户呼叫女用户
            // All three conditions must hold to redirect: forced VIP at registration, forced VIP
            // in preferences, and a noble level of 0.
            if (AppUser.getInstance().getUser().getRegisterCallForceVip() == 1 && PreferenceHelper.getInstance().getCallForceVip() == 1 && AppUser.getInstance().getUser().getNoble() == 0) {
                ApplicationUtil.jumpToActivity(UserDetailsActivity.this, CallWithoutNobleActivity.class, null);
            } else if (audioPrice > 0) {
                // The balance must cover at least half a minute at the listed price. 20 coins
                // against a price of 50 gives 0.4 and opens MembershipActivity; 30 gives 0.6 and
                // continues to the status check.
                if ((float) AppUser.getInstance().getUser().getGiftCount() / audioPrice < 0.5) {
                    MembershipActivity.start(UserDetailsActivity.this, 6, userId);
                    ApplicationUtil.showToast(this, getResources().getString(R.string.no_money_tip));
                }
                else if (onlineStatus == -1) {
                    showCallGuide(2);
                } else if(onlineStatus == 0){
                    showCallGuide(2);
                }else if (onlineStatus == 1){
                    // When dynamic native libraries are enabled but missing from the custom ABI
                    // directory, the patch dialog is shown instead of the call screen.
                    if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                        SoPatchManager.showForePatchSoDialog(this);
                    }else {
                        //在线直接跳转
                        Bundle bundle = new Bundle();
                        // Type 2 marks an audio call here and in showCallGuide.
                        Call call = buildCall(2);
                        bundle.putSerializable("CALL", call);
                        Intent jump = new Intent(UserDetailsActivity.this, AudioChatViewActivity.class);
                        jump.putExtras(bundle);
                        // Request 51 lets onActivityResult show the audio guide when the call
                        // screen asks for it.
                        startActivityForResult(jump, 51);
                    }
                }
            } else {
                // With no positive price, as for non-female profiles, a flat balance of at least
                // 50 is required and the online status is not checked.
                if(AppUser.getInstance().getUser().getGiftCount() < 50) {
                    MembershipActivity.start(UserDetailsActivity.this, 6, userId);
                    ApplicationUtil.showToast(this, getResources().getString(R.string.no_money_tip));
                }else if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                    SoPatchManager.showForePatchSoDialog(this);
                }else {
                    Bundle bundle = new Bundle();
                    Call call = buildCall(2);
                    bundle.putSerializable("CALL", call);
                    Intent jump = new Intent(UserDetailsActivity.this, AudioChatViewActivity.class);
                    jump.putExtras(bundle);
                    startActivityForResult(jump, 51);
                }
            }
        } else {//女用户呼叫男用户
            // The bound-phone check comes first, then identity 1. This call screen is started
            // without a request code, so no result comes back here.
            if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {
                if (AppUser.getInstance().getUser().getIdentity() == 1) {
                    if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                        SoPatchManager.showForePatchSoDialog(this);
                    }else {
                        Bundle bundle = new Bundle();
                        Call call = buildCall(2);
                        bundle.putSerializable("CALL", call);
                        ApplicationUtil.jumpToActivity(UserDetailsActivity.this, AudioChatViewActivity.class, bundle);
                    }
                }else {
                    // An unverified viewer gets a dialog whose second option leads to
                    // MembershipActivity.
                    showAuthDialog("您还没有通过认证，无法向对方发起语音通话");
                }
            } else {
                ApplicationUtil.jumpToActivity(UserDetailsActivity.this, BindPhoneActivity.class, null);
            }
        }
    }

    private void startVideoCall() {
        if (AppUser.getInstance().getUser().getSex() == 1) {//男用户呼叫女用户
            // Same gates as startAudioCall, but with video type 1, request code 50 and a flat
            // fallback threshold of 100.
            if (AppUser.getInstance().getUser().getRegisterCallForceVip() == 1 && PreferenceHelper.getInstance().getCallForceVip() == 1 && AppUser.getInstance().getUser().getNoble() == 0) {
                ApplicationUtil.jumpToActivity(UserDetailsActivity.this, CallWithoutNobleActivity.class, null);
            }else if (videoPrice > 0) {
                // A balance of 40 against a price of 100 gives 0.4 and opens the recharge page; 60
                // gives 0.6 and moves on to the status check.
                if ((float) AppUser.getInstance().getUser().getGiftCount() / videoPrice < 0.5) {
                    MembershipActivity.start(UserDetailsActivity.this, 6, userId);
                    ApplicationUtil.showToast(this, getResources().getString(R.string.no_money_tip));
                } else if (onlineStatus == -1) {
                    showCallGuide(1);
                } else if(onlineStatus == 0){
                    showCallGuide(1);
                }else if (onlineStatus == 1){
                    if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                        SoPatchManager.showForePatchSoDialog(this);
                    }else {
                        Bundle bundle = new Bundle();
                        Call call = buildCall(1);
                        bundle.putSerializable("CALL", call);
                        Intent videoJump = new Intent(UserDetailsActivity.this, VideoChatViewActivity.class);
                        videoJump.putExtras(bundle);
                        startActivityForResult(videoJump, 50);
                    }
                }
            } else {
                if(AppUser.getInstance().getUser().getGiftCount() < 100) {
                    MembershipActivity.start(UserDetailsActivity.this, 6, userId);
                    ApplicationUtil.showToast(this, getResources().getString(R.string.no_money_tip));
                }else if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                    SoPatchManager.showForePatchSoDialog(this);
                }else {
                    Bundle bundle = new Bundle();
                    Call call = buildCall(1);
                    bundle.putSerializable("CALL", call);
                    Intent videoJump = new Intent(UserDetailsActivity.this, VideoChatViewActivity.class);
                    videoJump.putExtras(bundle);
                    startActivityForResult(videoJump, 50);
                }
            }
        } else {//女用户呼叫男用户
            if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {
                if (AppUser.getInstance().getUser().getIdentity() == 1) {
                    if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                        SoPatchManager.showForePatchSoDialog(this);
                    }else {
                        Bundle bundle = new Bundle();
                        Call call = buildCall(1);
                        bundle.putSerializable("CALL", call);
                        ApplicationUtil.jumpToActivity(UserDetailsActivity.this, VideoChatViewActivity.class, bundle);
                    }
                } else {
                    // Same unverified-viewer dialog as the audio path, with the video wording.
                    showAuthDialog("您还没有通过认证，无法向对方发起视频通话");
                }
            } else {
                ApplicationUtil.jumpToActivity(UserDetailsActivity.this, BindPhoneActivity.class, null);
            }
        }
    }

    private void showCallGuide(int type){
        // The call is built only to pass its AVideo and its type to GuideUtil; type 1 is video and
        // type 2 is audio.
        Call call = buildCall(type);
        new GuideUtil(this, call.getAVideo(), type).showGuideDialog(false);
    }

    private Call buildCall(int type) {
        // The name comes from the nickname view, so before a profile loads it holds whatever that
        // view already shows.
        AVideo aVideo = new AVideo();
        aVideo.setName(nickname.getText().toString());
        aVideo.setId(String.valueOf(userId));
        aVideo.setAvatar(headImageUrl);
        aVideo.setLevel(level);
        // A sex 2 viewer marks the target as sex 1 and fills in the viewer's own prices. Any other
        // viewer marks it sex 2 and uses the profile's prices.
        if (AppUser.getInstance().getUser().getSex() == 2) {
            aVideo.setSex(1);
            aVideo.setVideoPrice(AppUser.getInstance().getUser().getVideoPrice());
            aVideo.setAudioPrice(AppUser.getInstance().getUser().getAudioPrice());
        } else {
            aVideo.setSex(2);
            aVideo.setVideoPrice(videoPrice);
            aVideo.setAudioPrice(audioPrice);
        }

        Call call = new Call();
        // Outgoing call: call id -1, mass 0 and receiver false.
        call.setCallId(-1);
        call.setCallMass(0);
        call.setAVideo(aVideo);
        call.setReceiver(false);
        call.setType(type);
        return call;
    }

    private void showAuthDialog(String msg){
        ThemeDialog dialog = new ThemeDialog(UserDetailsActivity.this);
        dialog.setMessageTips(msg)
                .setItems(new String[]{"取消", "我要认证"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int index) {
                        // Index 1 is the second item, the verify option, and it opens
                        // MembershipActivity. Index 0 only lets the dialog close.
                        if(index == 1){
                            Bundle bundle = new Bundle();
                            ApplicationUtil.jumpToActivity(UserDetailsActivity.this, MembershipActivity.class, bundle);
                        }
                    }
                })
                .show();
    }

    private void handleFollowResult(boolean success, JSONObject result) {
        if (!success) {
            ApplicationUtil.showToast(this, "网络异常");
        } else {
            int code = result.optInt("code");
            // Code 400 shows the server's desc text and code 500 a server error toast. Only code
            // 200 with data.result 1 flips the follow state; every other outcome is silent.
            if (code == 400) {
                ApplicationUtil.showToast(this, result.optString("desc", ""));
            } else if (code == 500) {
                ApplicationUtil.showToast(this, "服务器错误,请重新请求!");
            } else {
                JSONObject dataResult;
                try {
                    if (code == 200) {
                        dataResult = result.getJSONObject("data");
                        int followResult = dataResult.getInt("result");
                        if (followResult == 1) {
                            // Followed to not followed: one fan is subtracted, the button is reset
                            // and the video page is told. The fan count changes only while its
                            // text view's own visibility is VISIBLE.
                            if (followState == 1) {
                                followState = 0;
                                if(fansNumText.getVisibility() == View.VISIBLE) {
                                    fansCount--;
                                    fansNumText.setText(fansCount + "");
                                }
                                followImage.setImageResource(R.drawable.btn_add_follow);
                                ApplicationUtil.showToast(this, "取消关注");
                                if(videoFragment!=null){
                                    videoFragment.refreshFollow(false);
                                }
                            } else {
                                // Not followed to followed: one fan is added, the id is registered
                                // with UserBehaviorScriptManager and the video page is refreshed.
                                followState = 1;
                                if(fansNumText.getVisibility() == View.VISIBLE) {
                                    fansCount++;
                                    fansNumText.setText(fansCount + "");
                                }
                                followImage.setImageResource(R.drawable.btn_followed);
                                ApplicationUtil.showToast(this, "关注成功");
                                UserBehaviorScriptManager.getInstance().addAnchorId(userId);
                                if(videoFragment!=null){
                                    videoFragment.refreshFollow(true);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 50 and 51 come from the video and audio call screens started here. A true guide
        // extra brings up the matching guide.
        switch (requestCode){
            case 50:
                if(resultCode == RESULT_OK){
                    if (data != null) {
                        boolean isShowGuide = data.getBooleanExtra("guide", false);
                        if(isShowGuide){
                            showCallGuide(1);
                        }
                    }
                }
                break;
            case 51:
                if(resultCode == RESULT_OK){
                    if (data != null) {
                        boolean isShowGuide = data.getBooleanExtra("guide", false);
                        if(isShowGuide){
                            showCallGuide(2);
                        }
                    }
                }
                break;
            // Code 52 reads the guide extra as a busy flag and only shows a toast.
            case 52:
                if(resultCode == RESULT_OK) {
                    if (data != null) {
                        boolean hiState = data.getBooleanExtra("guide", false);
                        if (hiState) {
                            ApplicationUtil.showToast(getApplicationContext(), "不好意思，妹子已经在通话了哦！");
                        }
                    }
                }
                break;
            // Code 53 can mark the user followed through TAG_FOLLOW. The video page is refreshed
            // even without data, then with false.
            case 53:
                boolean owner = false;
                if(data != null){
                    owner = data.getBooleanExtra("TAG_FOLLOW", false);
                    if(owner){
                        followState = 1;
                        followImage.setImageResource(R.drawable.btn_followed);
                    }
                }
                if(videoFragment!=null){
                    videoFragment.refreshData(owner);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The image viewer consumes back while it is showing. Only otherwise does back deliver the
        // result and leave the page.
        if (!imageWatcher.handleBackPressed()) {
            finishWithResult();
        }
    }

    /**
     * 模糊背景
     */
    private class AvatarBlurTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The download and blur run on a background thread. The bitmap, or null on failure, goes
         * to onPostExecute on the main thread.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadAvatarBlur(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBlurredAvatar(bitmap);
        }

        protected Bitmap downloadAvatarBlur(String... url) {
            Bitmap loadedImage;
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            try {
                Bitmap mIcon;
                // An empty or null URL decodes the default avatar chosen in loadUserInfo instead
                // of downloading.
                if (!TextUtils.isEmpty(url[0])) {
                    URL imageUrl = new URL(url[0]);
                    conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    inputStream = conn.getInputStream();
                    mIcon = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } else {
                    mIcon = BitmapFactory.decodeResource(getResources(), defaultAvatarRes);
                }
                // The decoded image is blurred by ApplicationUtil.rsBlur with arguments 5 and 2.
                // Any exception on the way, from the network or from decoding, yields null.
                loadedImage = ApplicationUtil.rsBlur(UserDetailsActivity.this, mIcon, 5, 2);
            } catch (Exception e) {
                e.printStackTrace();
                loadedImage = null;
            } finally {
                // The finally block closes the stream and disconnects on both the success and the
                // failure paths.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return loadedImage;
        }

        protected void showBlurredAvatar(Bitmap loadedImage) {
            // A null result leaves the header background unchanged.
            if (loadedImage != null) {
                headBgImage.setImageBitmap(loadedImage);
            }
        }
    }
}
