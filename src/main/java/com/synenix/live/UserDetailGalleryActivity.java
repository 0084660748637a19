/*
 * Shows a swipeable photo album of another user and a button that starts a paid video call with
 * them. onCreate binds the views, then initData reads the album list, a 1-based start position, a
 * call status and the call target from the launching Intent, labels the button and fills the
 * pager. A tap on the button runs startVideoChat, which branches on the current user's sex, VIP
 * flags, coin balance and status. Depending on those checks it opens the call screen, a guide
 * dialog, a payment page, or a phone-binding or verification step.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.adatper.UserDetailGalleryAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AlbumRobot;
import com.synenix.live.bean.Call;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.ThemeDialog;

import java.util.List;

/**
 * 用户详情界面相册
 */
public class UserDetailGalleryActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private ViewPager galleryPager;
    private TextView photoPageText;
    private TextView videoButton;

    private UserDetailGalleryAdapter galleryAdapter;
    private List<AlbumRobot> albums;
    /**
     * Call status taken from the Intent, where -1 means the extra was absent; startVideoChat
     * treats -1 and 0 alike, and only 1 opens the call screen directly.
     */
    private int status = -1;
    /**
     * Copied from the call target in initData and used as the per-minute price in the coin check.
     */
    private int videoPrice;
    private String videoId;
    private Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail_gallery);
        initViews();
        initData();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        galleryPager = (ViewPager) findViewById(R.id.vp_gallery);
        photoPageText = (TextView) findViewById(R.id.tv_photo_page);
        videoButton = (TextView) findViewById(R.id.tv_video);


        videoButton.setOnClickListener(this);

        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager index is 0-based while the label is 1-based, so page index 2 of 5
                // albums reads "3/5".
                photoPageText.setText(position + 1 + "/" + albums.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // initStatusBarColor is read for the test and again for the tint; a non-zero colour tints
        // the bar, and zero falls back to sizing the placeholder view.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        // Runs after both branches so the status bar icons get the dark style either way.
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initData() {
        Intent intent = getIntent();
        // The position extra is 1-based: it is shown as-is in the page label and reduced by one
        // for the pager, so 3 with five albums shows "3/5" and opens index 2.
        int position = intent.getIntExtra("position", 0);
        status = intent.getIntExtra("status", -1);
        albums = (List<AlbumRobot>) intent.getSerializableExtra("album");
        call = (Call) intent.getSerializableExtra("call_target");
        // The call target must be present, because its video info is dereferenced here without a
        // null check.
        videoPrice=call.getAVideo().getVideoPrice();
        videoId=call.getAVideo().getId();
        // Only users of sex 1 see the per-minute coin price on the button, for example "视频聊天 50
        // 金币/分钟".
        if (AppUser.getInstance().getUser().getSex() == 1) {
            videoButton.setText("视频聊天 " + call.getAVideo().getVideoPrice() + " 金币/分钟");
        } else {
            videoButton.setText("视频聊天");
        }

        photoPageText.setText(position + "/" + albums.size());
        //创建适配器
        galleryAdapter = new UserDetailGalleryAdapter(this, albums);
        galleryPager.setAdapter(galleryAdapter);
        // ViewPager clamps a negative index to 0, so the default position 0 still opens the first
        // photo.
        galleryPager.setCurrentItem(position - 1);
    }


    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar() {
        // Only above KITKAT, the placeholder view is given the status bar's height so the content
        // starts below the immersive bar; the cast requires the view's parent to be a
        // LinearLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_video:
                startVideoChat();
                break;
        }
    }

    private void startVideoChat() {
        // Users of sex 1 go through the VIP and coin gates, while all other users need a bound
        // phone and a verified identity instead.
        if (AppUser.getInstance().getUser().getSex() == 1) {
            // Leads to the no-noble page only when the registration flag, the stored preference
            // and a zero noble level all agree.
            if (AppUser.getInstance().getUser().getRegisterCallForceVip() == 1
                    && PreferenceHelper.getInstance().getCallForceVip() == 1
                    && AppUser.getInstance().getUser().getNoble() == 0) {
                ApplicationUtil.jumpToActivity(UserDetailGalleryActivity.this, CallWithoutNobleActivity.class, null);
            } else {
                // Uses float division, so 20 coins at price 50 gives 0.4, which is below half a
                // minute and opens the membership page with source 6 and the video id (this id
                // must parse as an int). A price of 0 yields Infinity or NaN; neither is below
                // 0.5, so the call goes ahead.
                if (AppUser.getInstance().getUser().getGiftCount() / (float) videoPrice < 0.5) {
                    MembershipActivity.start(UserDetailGalleryActivity.this, 6,Integer.parseInt(videoId));
                    ApplicationUtil.showToast(UserDetailGalleryActivity.this, getResources().getString(R.string.no_money_tip));
                } else {
                    if (status == -1) {
                        showGuideDialog(1);
                    } else if (status == 0) {
                        showGuideDialog(1);
                    } else if (status == 1) {
                        // When native libraries load dynamically and are not yet in the custom ABI
                        // directory, the download dialog is shown instead of the call screen.
                        if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                            SoPatchManager.showForePatchSoDialog(this);
                        } else {
                            Bundle mBundle = new Bundle();
                            mBundle.putSerializable("CALL", call);
                            Intent intent = new Intent(UserDetailGalleryActivity.this, VideoChatViewActivity.class);
                            intent.putExtras(mBundle);
                            // Started for a result with request code 50, unlike the branch below,
                            // which launches without expecting a result.
                            startActivityForResult(intent, 50);
                        }
                    }
                }
            }
        } else {
            // isBinding is compared as the string "1"; any other value sends the user to bind a
            // phone.
            if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {
                // Identity 1 lets the user call directly, after the same native-library check; any
                // other value shows the verification prompt.
                if (AppUser.getInstance().getUser().getIdentity() == 1) {
                    if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                        SoPatchManager.showForePatchSoDialog(this);
                    } else {
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("CALL", call);
                        ApplicationUtil.jumpToActivity(UserDetailGalleryActivity.this, VideoChatViewActivity.class, mBundle);
                    }
                } else {
                    showAuthDialog("您还没有通过认证，无法向对方发起视频通话");
                }
            } else {
                ApplicationUtil.jumpToActivity(UserDetailGalleryActivity.this, BindPhoneActivity.class, null);
            }
        }
    }

    /**
     * 显示引导对话框
     */
    private void showGuideDialog(int renewal) {
        // GuideUtil receives the call's video info and the renewal flag, then builds and shows the
        // dialog itself.
        GuideUtil guideUtil = new GuideUtil(this, call.getAVideo(), renewal);
        guideUtil.showGuideDialog(false);
    }

    private void showAuthDialog(String message) {
        new ThemeDialog(this)
                .setMessageTips(message)
                .setItems(new String[]{"取消", "我要认证"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int position) {
                        // Index 1 is the second button, "我要认证", which opens the membership page
                        // with an empty bundle; index 0 does nothing here.
                        switch (position) {
                            case 1:
                                Bundle b = new Bundle();
                                ApplicationUtil.jumpToActivity(UserDetailGalleryActivity.this, MembershipActivity.class, b);
                                break;
                        }
                    }
                })
                .show();
    }
}
