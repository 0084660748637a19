/*
 * Runs the app's main screen: a bottom tab bar whose taps swap one of six lazily created fragments
 * into a single container, plus two overlay cards, one for an incoming voice call and one for an
 * online user. onCreate builds the views, restores or picks a tab, and then starts the start-up
 * work: payment init, chat manager, VIP checks, socket login, the task red dot, a user-id check,
 * the session request and deep-link handling. currentIndex is the state that setFragmentSelection,
 * onClick, onResume logging and onSaveInstanceState share. Each overlay closes itself through a
 * delayed runnable posted on its own view, and the session response is unpacked into preferences
 * and singleton managers.
 */
package com.synenix.live;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.google.gson.Gson;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.OnlineUser;
import com.synenix.live.bean.TaskModel;
import com.synenix.live.bean.User;
import com.synenix.live.db.manager.GreenDaoManager;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.fragment.DiscoveryFragment;
import com.synenix.live.fragment.EarnMoneyFragment;
import com.synenix.live.fragment.HomeFragment;
import com.synenix.live.fragment.MailFragment;
import com.synenix.live.fragment.MineFragment;
import com.synenix.live.fragment.RankListFragment;
import com.synenix.live.service.ForegroundService;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ChannelUtil;
import com.synenix.live.util.DaemonService;
import com.synenix.live.util.FirstChatGiftManager;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PayUtil;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.TaskManager;
import com.synenix.live.util.UpgradeUtil;
import com.synenix.live.util.UserScriptManager;
import com.synenix.live.util.WebSocketUtil;
import com.synenix.live.widget.ThemeDialog;
import com.synenix.live.widget.headsup.HeadsUpManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives clicks from its own tab and overlay views through onClick, and VipCheckManager
 * callbacks through onVip.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, VipCheckManager.OnVipListener {

    /**
     * Time of the last back press in milliseconds. It is zero until the first press, so the first
     * press is always more than 2000 ms after it and only shows the toast.
     */
    private long lastBackPressTime;
    private FragmentManager fragmentManager;
    /**
     * Each fragment field stays null until its tab is first shown. After a restore, onCreate
     * refills these fields from the fragment manager by class-name tag, which is why every add in
     * setFragmentSelection uses getClass().getName() as the tag.
     */
    private HomeFragment     homeFragment;
    private MailFragment     mailFragment;
    private DiscoveryFragment discoveryFragment;
    private EarnMoneyFragment earnMoneyFragment;
    private MineFragment mineFragment;
    private RankListFragment rankListFragment;

    private RelativeLayout homeTab;
    private RelativeLayout mailTab;
    /**
     * The assist tab starts visible only for sex 2 users in initViews, but onResume makes it
     * visible for every user.
     */
    private RelativeLayout assistTab;
    private RelativeLayout settingTab;
    private ImageView homeIcon;
    private ImageView mailIcon;
    private ImageView assistIcon;
    private ImageView settingIcon;
    private TextView homeLabel;
    private TextView mailLabel;
    private TextView assistLabel;
    private TextView settingLabel;

    /**
     * Spacer that setCustomStatusBar sizes to the status bar height, so content starts below the
     * immersive status bar.
     */
    private View statusBarView;

    private RelativeLayout rankTab;
    private ImageView rankIcon;
    private TextView rankLabel;

    /**
     * Created in onCreate only after the first tab selection, so the mail branch of
     * setFragmentSelection checks it for null. getChatManager builds one lazily if it is missing.
     */
    private ChatManager chatManager;
    /**
     * True between onStop and the next onStart; readable through isStop.
     */
    private boolean isStopped;

    /**
     * Looping ringtone player. startIpVoiceRing creates a new one for each call card, and
     * stopIpVoiceRing releases it and sets it back to null.
     */
    private MediaPlayer ringPlayer;
    private View ipVoiceNotificationView;
    private View ipVoiceAcceptButton;
    private View ipVoiceRefuseButton;
    private ImageView ipVoiceHeaderImage;
    private TextView ipVoiceNicknameText;
    private View ipVoiceHangupButton;
    private View ipVoiceButtonLayout;

    private View onlineNotificationView;
    private TextView onlineNicknameText;
    private TextView onlineHeightText;
    private TextView onlineAgeText;
    private TextView onlineLocationText;
    private TextView onlineMatchDescText;
    private ImageView onlineHeaderImage;
    private View onlineChatButton;
    private View onlineIgnoreButton;
    private View taskRedDotView;

    protected String pageName = "主界面";
    /**
     * Built in onCreate; onResume uses it for VIP checks and onDestroy destroys it.
     */
    protected VipCheckManager mVipCheckManager;
    private ThemeDialog themeDialog;
    /**
     * Caller shown on the voice card. While it is set, the hide branch of showIpVoiceRingLayout
     * runs once, records a hung-up call and clears it.
     */
    private ChatUser ipVoiceChatUser;
    /**
     * User shown on the online card, or null while the card is hidden. The chat and avatar clicks
     * do nothing while it is null.
     */
    private OnlineUser onlineUser;
    /**
     * Selected tab index. It starts at -1 so the first setFragmentSelection call is not skipped by
     * its equality check. The values stored are 0, 2, 3, 4 and 5; there is no tab 1.
     */
    private int currentIndex = -1;

    /**
     * Posted 30 seconds after a voice card appears. Passing false and null goes through the hide
     * branch, which stops the ring and records the hung-up call.
     */
    private final Runnable ipVoiceTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showIpVoiceRingLayout(false, null);
        }
    };

    /**
     * Posted 8 seconds after the online card appears. It marks the online notification as closed
     * on the chat manager and then hides the card, the same steps as the ignore button.
     */
    private final Runnable onlineTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            chatManager.setIsOnlineNotifingClosed(true);
            showOnlineNotification(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_content);
        fragmentManager = getSupportFragmentManager();
        initViews();
        // A fresh start selects home. On a restore, the fragment manager has already re-created
        // the fragments, so they are looked up by tag before the saved index is selected again;
        // otherwise new instances would be added on top of the restored ones.
        if (savedInstanceState == null) {
            setFragmentSelection(0);
        } else {
            // getInt returns 0 when the key is missing, and 0 selects home.
            int index = savedInstanceState.getInt("key_index");
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(HomeFragment.class.getName());
            mailFragment = (MailFragment) fragmentManager.findFragmentByTag(MailFragment.class.getName());
            discoveryFragment = (DiscoveryFragment) fragmentManager.findFragmentByTag(DiscoveryFragment.class.getName());
            earnMoneyFragment = (EarnMoneyFragment) fragmentManager.findFragmentByTag(EarnMoneyFragment.class.getName());
            mineFragment = (MineFragment) fragmentManager.findFragmentByTag(MineFragment.class.getName());
            rankListFragment = (RankListFragment) fragmentManager.findFragmentByTag(RankListFragment.class.getName());
            setFragmentSelection(index);
        }
        Log.d("mainindex", "onCreate: savedInstanceState == " + savedInstanceState);
        PayUtil.init();
        // Registers this screen with the application object; onDestroy clears the reference again.
        LokApp.getInstance().setMainActivity(this);
        LokApp.getInstance().addActivity(MainActivity.this);

        chatManager = new ChatManager(this);

        mVipCheckManager = new VipCheckManager(this, this);
        DaemonService.start(this);
        // The application flag lets the launch-intent handling run only while it is set. It is
        // cleared right away, so a recreated activity skips the membership redirect and the
        // upgrade check.
        if (LokApp.getInstance().isFlag()) {
            handleLaunchIntent(getIntent());
            LokApp.getInstance().setFlag(false);
        }
        // Start-up requests run in this order: socket login, task dot, user-id check, run status,
        // session request. checkUserId runs before requestSession so a user change resets the
        // script manager before the session response configures it.
        WebSocketUtil.getInstance().login();
        checkTaskRedDot();
        checkUserId();
        LokApp.getInstance().postAppRunStatu(0);
        requestSession();
        // Both the deep-link handler and the wake-up listener get the launch intent here;
        // onNewIntent handles deep links from later intents.
        handleDeepLink(getIntent());

        OpenInstall.getWakeUp(getIntent(), wakeUpAdapter);
        // Only sex 2 users get the foreground service. The same sex check decides the assist tab
        // content and whether the task red dot is fetched.
        if (AppUser.getInstance().getUser().getSex() == 2){
            startService(new Intent(LokApp.getInstance(), ForegroundService.class));
        }
    }

    @Override
    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar(){
        // Only above KitKat is the spacer shown and sized. The cast needs the spacer's parent in
        // the layout to be a LinearLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    private void initViews() {

        statusBarView = findViewById(R.id.status_bar_view);

        LokApp.getInstance().addActivity(MainActivity.this);
        homeTab = (RelativeLayout) findViewById(R.id.rl_home);
        homeIcon = (ImageView) findViewById(R.id.img_home);
        homeLabel = (TextView) findViewById(R.id.tv_home);

        mailTab = (RelativeLayout) findViewById(R.id.rl_mail);
        mailIcon = (ImageView) findViewById(R.id.img_mail);
        mailLabel = (TextView) findViewById(R.id.tv_mail);

        assistTab = (RelativeLayout) findViewById(R.id.rl_assist);
        taskRedDotView = findViewById(R.id.v_task_dot);
        assistIcon = (ImageView) findViewById(R.id.img_assist);
        assistLabel = (TextView) findViewById(R.id.tv_assist);

        // Sex 2 users see the assist tab from the start, before onResume shows it for everyone.
        if (AppUser.getInstance().getUser().getSex() == 2) {
            assistTab.setVisibility(View.VISIBLE);
        }

        settingTab = (RelativeLayout) findViewById(R.id.rl_setting);
        settingIcon = (ImageView) findViewById(R.id.img_setting);
        settingLabel = (TextView) findViewById(R.id.tv_setting);

        rankTab = (RelativeLayout) findViewById(R.id.rl_rank);
        rankIcon = (ImageView) findViewById(R.id.img_rank);
        rankLabel = (TextView) findViewById(R.id.tv_rank);

        ipVoiceNotificationView = findViewById(R.id.ip_voice_notification);
        ipVoiceAcceptButton = findViewById(R.id.btn_ip_voice_accept);
        ipVoiceRefuseButton = findViewById(R.id.btn_ip_voice_refuse);
        ipVoiceHeaderImage = (ImageView) findViewById(R.id.img_ip_voice_header);
        ipVoiceNicknameText = (TextView) findViewById(R.id.tv_ip_voice_nickname);
        ipVoiceHangupButton = findViewById(R.id.btn_ip_voice_hangup);
        ipVoiceButtonLayout = findViewById(R.id.ll_ip_voice_btn);

        onlineNotificationView = findViewById(R.id.online_notification);
        onlineNicknameText = (TextView)findViewById(R.id.tv_onliner_nickname);
        onlineHeightText = (TextView) findViewById(R.id.tv_onliner_height);
        onlineAgeText = (TextView) findViewById(R.id.tv_onliner_age);
        onlineLocationText = (TextView)findViewById(R.id.tv_onliner_location);
        onlineMatchDescText = (TextView) findViewById(R.id.tv_onliner_match_desc);
        onlineHeaderImage = (ImageView)findViewById(R.id.img_onliner_header);
        onlineChatButton = findViewById(R.id.tv_onliner_chat);
        onlineIgnoreButton = findViewById(R.id.tv_onliner_ignore);

        homeTab.setOnClickListener(this);
        mailTab.setOnClickListener(this);
        assistTab.setOnClickListener(this);
        settingTab.setOnClickListener(this);
        ipVoiceAcceptButton.setOnClickListener(this);
        ipVoiceRefuseButton.setOnClickListener(this);
        ipVoiceNotificationView.setOnClickListener(this);

        rankTab.setOnClickListener(this);
        onlineNotificationView.setOnClickListener(this);
        onlineChatButton.setOnClickListener(this);
        onlineIgnoreButton.setOnClickListener(this);
        onlineHeaderImage.setOnClickListener(this);

        //修改状态栏
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Map<String, String> map = new HashMap<>();
        map.put("factivity_onPause", pageName);

       // While the screen is not in front, the home fragment records its last load time and stops
       // its same-city voice playback.
       if (homeFragment != null) {
           homeFragment.setLastLoadTime();
           homeFragment.stopPlaySameCityVoice();
       }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> map = new HashMap<>();
        map.put("factivity_onResume", pageName);
        Log.d("mainindex", "onResume: index = " + currentIndex);
        Log.d("mainindex", "onResume: mHomeFragment == " + homeFragment);
        Log.d("mainindex", "onResume: mMailFragment == " + mailFragment);
        Log.d("mainindex", "onResume: mDiscoveryFragment == " + discoveryFragment);
        Log.d("mainindex", "onResume: mEarnMoneyFragment == " + earnMoneyFragment);
        Log.d("mainindex", "onResume: mSettingFragment == " + mineFragment);
        // VIP status is checked again on each resume, but only when the user config enables it.
        if (LokApp.getInstance().getUserConfigManager().isCheckVipStatusInMainActivity()
                && mVipCheckManager != null) {
            mVipCheckManager.checkUserVipStatus();
        }

        // The tab holds EarnMoneyFragment for women and DiscoveryFragment for men (see case 3).
        assistTab.setVisibility(View.VISIBLE);
        // Each resume asks the home fragment to refresh its list if it exists.
        if (homeFragment != null) {
            homeFragment.autoRefreshList();
        }
    }

    private void handleLaunchIntent(Intent launchIntent){
        Log.d("***", "tryGoToMembershipActivity: ");
        // A bundle passed under bundleFromMembershipActivity goes on to MembershipActivity.
        // Otherwise an upgrade check runs. Its flag is true only when dynamic .so loading is
        // enabled, the custom ABI directory check fails and the user has the force-upgrade flag.
        if (launchIntent != null && launchIntent.hasExtra("bundleFromMembershipActivity")){
            Bundle bundle = launchIntent.getParcelableExtra("bundleFromMembershipActivity");
            ApplicationUtil.jumpToActivity(this, MembershipActivity.class, bundle);
        } else {
            UpgradeUtil.checkAppUpgrade(this, null,
                    SoPatchManager.soDynamicLoadEnable()
                            && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())
                            && AppUser.getInstance().getIsForceUpgradeFlag());
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
        // The database manager is initialised before the chat manager starts, and this runs on
        // every start, not only the first. chatManager already exists because onCreate runs before
        // onStart.
        GreenDaoManager.getInstance().init();
        chatManager.start();
        AppLog.e("***", "MainActivity onComboStart() mIsStop: " + isStopped);
    }



    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        AppLog.e("***", "MainActivity onStop() mIsStop: " + isStopped);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean reLogin = intent.getBooleanExtra("isReLogin", false);
        // A re-login intent returns to the home tab.
        if (reLogin) {
            setFragmentSelection(0);
        }
        boolean isFromUserDetailsActivity = intent.getBooleanExtra("isFromUserDetailsActivity", false);
        boolean isFromChatActivity = intent.getBooleanExtra("isFromChatActivity",false);

        // Returns from user details or chat land on home and on its first page, which needs the
        // fragment to be attached. Any other new intent goes to the chat manager's backToMail.
        // Deep-link handling runs for every new intent.
        if (isFromUserDetailsActivity || isFromChatActivity) {
            setFragmentSelection(0);
            if (homeFragment != null && homeFragment.isAdded()) {
                homeFragment.setCurrentItem(0);
            }
        } else {
            chatManager.backToMail(intent);
        }
        handleDeepLink(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_home:
                // Tapping home while already on home asks the fragment for an active refresh.
                // currentIndex 0 means homeFragment was already created.
                if (currentIndex == 0){
                    homeFragment.activeRefresh();
                } else {
                    setFragmentSelection(0);
                }
                break;
            case R.id.rl_mail:
                // Switching to mail also hides the main message tip.
                setFragmentSelection(2);
                chatManager.hideMainMessageTip();
                break;
            case R.id.rl_assist:
                setFragmentSelection(3);
                break;
            case R.id.rl_setting:
                setFragmentSelection(4);
                break;
            case R.id.btn_ip_voice_accept:
                // Accepting the voice card only offers VIP, with source code 29. For users who are
                // already VIP, showVipDialog does nothing.
                showVipDialog("开通VIP可与TA无限畅聊哦!", 29);
                break;
            case R.id.btn_ip_voice_refuse:
                showIpVoiceRingLayout(false, null);
                break;
            case R.id.tv_onliner_chat:
                // Opens ChatActivity with the online user turned into a ChatUser and serialised by
                // Gson under jsonChatTarget. The chat manager is told that the card led to a chat,
                // and then the card is hidden.
                if (onlineUser != null) {
                    Bundle bundle = new Bundle();
                    ChatUser chatUser = toChatUser(onlineUser);
                    Gson gson = new Gson();
                    String jsonChatTarget = gson.toJson(chatUser);
                    bundle.putString("jsonChatTarget", jsonChatTarget);
                    ApplicationUtil.jumpToActivity(this, ChatActivity.class, bundle);
                    chatManager.setIsOnlineNotifing2chat(true);
                    showOnlineNotification(null);
                }
                break;
            case R.id.tv_onliner_ignore:
                // Ignoring hides the card first and then marks the online notification as closed.
                showOnlineNotification(null);
                chatManager.setIsOnlineNotifingClosed(true);
                break;
            case R.id.img_onliner_header:
                // The avatar opens the user's details by id and leaves the card on screen.
                if (onlineUser != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("USER_ID", onlineUser.getId());
                    ApplicationUtil.jumpToActivity(this, UserDetailsActivity.class, bundle);
                }
                break;
            case R.id.rl_rank:
                // Index 5 is the rank tab; VipCheckManager's onVip uses index 4.
                setFragmentSelection(5);
                break;
            default:
                break;

        }
    }

    /**
     * Copies only the id, nickname, avatar URL, VIP flag (true for any vip value above zero), user
     * type and level. Other ChatUser fields keep their defaults.
     */
    private ChatUser toChatUser(OnlineUser onlineUser) {
        ChatUser chatUser = new ChatUser();
        chatUser.mId = Integer.valueOf(onlineUser.getId());
        chatUser.mNickname = onlineUser.getNickname();
        chatUser.mHeadImageUrl = onlineUser.getHead_image();
        chatUser.mIsVip = onlineUser.getVip() > 0;
        chatUser.mUserType = onlineUser.getUser_type();
        chatUser.mLevel = onlineUser.getLevel();
        return chatUser;
    }

    /**
     * Does nothing for VIP users. Otherwise it builds a new dialog on each call and stores it in
     * themeDialog. Choosing item index 1 opens MembershipActivity with request code 38, passing
     * the source code and the voice caller's message group and id, or 0 for each when no caller is
     * set.
     */
    private void showVipDialog(String body, final int from) {
        if (!AppUser.getInstance().getUser().isVip()) {
            if (themeDialog == null) {
                themeDialog = new ThemeDialog(MainActivity.this);
            }
            themeDialog = new ThemeDialog(MainActivity.this).setMessageTips(body).setItems(new String[]{"考虑一下", "马上开通"}).setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                @Override
                public void onActionClick(int index) {
                    if (index == 1) {
                        Intent intent = new Intent(MainActivity.this, MembershipActivity.class);
                        intent.putExtra("orderFromType", from);
                        intent.putExtra("orderMsgGroupId", ipVoiceChatUser != null ? ipVoiceChatUser.getMsgGroupId() : 0);
                        intent.putExtra("orderRobotId", (ipVoiceChatUser != null) ? ipVoiceChatUser.mId : 0);

                        MainActivity.this.startActivityForResult(intent, 38);
                    }
                }
            });
            themeDialog.show();
        }
    }

    /**
     * Selecting the current tab returns at once. Otherwise every tab icon is reset, all existing
     * fragments are hidden in one transaction, and the chosen one is shown or, on first use, added
     * with its class name as tag. commitAllowingStateLoss lets the switch happen even after state
     * is saved, but such a change may be lost on restore.
     */
    public void setFragmentSelection(int index) {
        if (currentIndex == index) {
            return;
        }
        resetTabs();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);

        // Stored before the switch so the default branch can overwrite it. For example, index 1 or
        // -7 ends with currentIndex 0 and the home tab shown.
        currentIndex = index;
        switch (index) {
            case 0:
                setTabSelected(homeIcon, R.drawable.btn_home_selected, homeLabel);
                if (homeFragment == null) {
                   homeFragment  = new HomeFragment();
                   transaction.add(R.id.main_content, homeFragment, homeFragment.getClass().getName());
                } else {
                    transaction.show(homeFragment);
                }
                break;
            case 2:
                setTabSelected(mailIcon, R.drawable.btn_mail_selected, mailLabel);
                if (mailFragment == null) {
                    mailFragment = new MailFragment();
                    transaction.add(R.id.main_content, mailFragment, mailFragment.getClass().getName());
                } else {
                    // Only an existing mail fragment gets refreshMailList; a newly added one gets
                    // no refresh call here.
                    transaction.show(mailFragment);
                    if (chatManager != null) {
                        chatManager.refreshMailList();
                    }
                }
                break;
            case 3:
                // The icon is chosen by sex 1 and the content by sex 2. Sex 2 gets
                // EarnMoneyFragment and every other value gets DiscoveryFragment, so a user whose
                // sex is neither 1 nor 2 sees the friends icon over the discovery page.
                setTabSelected(assistIcon, AppUser.getInstance().getUser().getSex() == 1
                        ? R.drawable.btn_discovery_selected : R.drawable.btn_friends, assistLabel);
                if (AppUser.getInstance().getUser().getSex() == 2) {
                    if (earnMoneyFragment == null) {
                        earnMoneyFragment = new EarnMoneyFragment();
                        transaction.add(R.id.main_content, earnMoneyFragment, earnMoneyFragment.getClass().getName());
                    } else {
                        transaction.show(earnMoneyFragment);
                    }
                } else {
                    if (discoveryFragment == null) {
                        discoveryFragment = new DiscoveryFragment();
                        transaction.add(R.id.main_content, discoveryFragment, discoveryFragment.getClass().getName());
                    } else {
                        transaction.show(discoveryFragment);
                    }
                }
                break;
            case 4:
                setTabSelected(settingIcon, R.drawable.btn_info_selected, settingLabel);
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                    transaction.add(R.id.main_content, mineFragment, mineFragment.getClass().getName());
                } else {
                    transaction.show(mineFragment);
                }
                break;
            case 5:
                setTabSelected(rankIcon, R.drawable.btn_rank_selected, rankLabel);
                if (rankListFragment == null) {
                    rankListFragment = new RankListFragment();
                    transaction.add(R.id.main_content, rankListFragment, rankListFragment.getClass().getName());
                } else {
                    transaction.show(rankListFragment);
                }
                break;
            default:
                currentIndex = 0;
                setTabSelected(homeIcon, R.drawable.btn_home_selected, homeLabel);
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.main_content, homeFragment, homeFragment.getClass().getName());
                } else {
                    transaction.show(homeFragment);
                }
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    private void setTabSelected(ImageView imageView, int iconId, TextView textView) {
        // The selected tab gets its highlighted icon and the bg_ff7d text color; resetTabs undoes
        // both.
        imageView.setImageResource(iconId);
        textView.setTextColor(ApplicationUtil.getColor(R.color.bg_ff7d, this));
    }
    private void hideAllFragments(FragmentTransaction transaction) {
        // Hides every fragment created so far, whatever tab owns it, so only the one shown later
        // in the same transaction is visible.
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (mailFragment != null) {
            transaction.hide(mailFragment);
        }
        if (discoveryFragment != null) {
            transaction.hide(discoveryFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
        if (earnMoneyFragment != null) {
            transaction.hide(earnMoneyFragment);
        }
        if (rankListFragment != null) {
            transaction.hide(rankListFragment);
        }
    }

    private void resetTabs() {
        // Returns all five tabs to their normal icon and color. The assist tab always gets the
        // friends icon here, whatever the sex.
        int textNormalColorId = ApplicationUtil.getColor(R.color.text_normal, this);
        homeIcon.setImageResource(R.drawable.btn_home_normal);
        homeLabel.setTextColor(textNormalColorId);
        int sex = AppUser.getInstance().getUser().getSex();
        mailIcon.setImageResource(R.drawable.btn_mail_normal);
        mailLabel.setTextColor(textNormalColorId);
        assistIcon.setImageResource(R.drawable.btn_friends_normal);
        assistLabel.setTextColor(textNormalColorId);
        settingIcon.setImageResource(R.drawable.btn_info_normal);
        settingLabel.setTextColor(textNormalColorId);
        rankIcon.setImageResource(R.drawable.btn_rank_normal);
        rankLabel.setTextColor(textNormalColorId);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms send the task to the back instead of finishing the activity.
        // Example: a press at 10000 with the last press at 0 shows the toast and stores 10000; a
        // press at 11500 is only 1500 ms later, so the task moves back.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ApplicationUtil.showToast(this, "再按一次返回键返回桌面");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Application-wide cleanup runs in this order: notifications, the HTTP helper, the chat
        // manager, the heads-up manager, the application's reference to this screen, and then
        // finishAllActivity.
        LokApp.getInstance().cancelAllNotification();
        AppAsyncHttpHelper.destroy();
        chatManager.stop();
        HeadsUpManager.getInstance(LokApp.getInstance(),ApplicationUtil.getStatusBarHeight()).close();
        LokApp.getInstance().setMainActivity(null);
        LokApp.getInstance().finishAllActivity();


        // Stops any ringing and clears the voice caller; this does nothing when no caller is set.
        showIpVoiceRingLayout(false, null);
        if (mVipCheckManager != null) {
            mVipCheckManager.destroy();
        }

        // Stops the script manager's timer that requestSession set up for sex 1 users.
        UserScriptManager.getInstance().stopTimer();

        // Drops this activity's reference to the wake-up listener.
        wakeUpAdapter = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("***", "onActivityResult.requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            // Code 38 comes from showVipDialog. If the user is VIP on return, the accept and
            // refuse row is replaced by the hang-up button, the ring stops and the card hides 2
            // seconds later. ipVoiceChatUser stays set, so a still-pending 30-second timeout later
            // records the call.
            case 38:
                if (AppUser.getInstance().getUser().isVip()) {
                    ipVoiceButtonLayout.setVisibility(View.INVISIBLE);
                    ipVoiceHangupButton.setVisibility(View.VISIBLE);
                    stopIpVoiceRing();
                    ipVoiceNotificationView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ipVoiceNotificationView.setVisibility(View.INVISIBLE);
                        }
                    },2000);
                }
                break;
            default:
                break;
        }

        // Any result with back2Mail set to true switches to the mail tab, whatever the request
        // code.
        if (data != null && data.getBooleanExtra("back2Mail", false)) {
            setFragmentSelection(2);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this index back under key_index after a restore.
        outState.putInt("key_index", currentIndex);
        Log.d("mainindex", "onSaveInstanceState: index = " + currentIndex);
    }

    public MailFragment getMailFragment() {
        return mailFragment;
    }



    public boolean isStop() {
        return isStopped;
    }


    /**
     * Builds a chat manager on demand if none exists yet.
     */
    public ChatManager getChatManager() {
        if(chatManager == null) {
            chatManager = new ChatManager(this);
        }
        return chatManager;
    }

    /**
     * Shows the voice card when isShow is true and a caller is given. Any other call hides the
     * card, stops the ring, records a hung-up video call message once and forgets the caller. A
     * blacklisted caller skips both paths.
     */
    public void showIpVoiceRingLayout(boolean isShow, ChatUser chatUser) {
        String blackListUserId = DaoUtils.getChatTargetManager().loadBlacklist();

        // The blacklist is a comma-separated id string. Wrapping both the list and the id in
        // commas matches whole ids only. Example: the list 12,345 becomes ,12,345, which contains
        // ,345, but not ,34, so caller 34 still rings. A null list or a null caller skips the
        // check, which lets the hide call with null through.
        if (blackListUserId == null
                || chatUser == null
                || !("," + blackListUserId + ",").contains("," + chatUser.mId + ",")) {
            if (isShow && chatUser != null) {
                // A card already on screen is left as it is, so a second caller is dropped rather
                // than replacing the first.
                if (ipVoiceNotificationView.getVisibility() == View.VISIBLE){
                    return;
                }

                ipVoiceChatUser = chatUser;
                ipVoiceNotificationView.setVisibility(View.VISIBLE);
                ImageHelper.loadRoundImage(ipVoiceChatUser.mHeadImageUrl, ipVoiceHeaderImage, 8, R.drawable.ic_launcher);
                ipVoiceNicknameText.setText(ipVoiceChatUser.mNickname);
                startIpVoiceRing();
                // The chat manager is told a voice call is showing; the hide branch resets this to
                // false.
                chatManager.setIsVipVoicing(true);
                // The old timeout is removed before a new 30-second one is posted, so only one is
                // pending.
                ipVoiceNotificationView.removeCallbacks(ipVoiceTimeoutRunnable);
                ipVoiceNotificationView.postDelayed(ipVoiceTimeoutRunnable, 30000);
            } else {
                if (ipVoiceChatUser != null) {
                    ipVoiceNotificationView.setVisibility(View.INVISIBLE);
                    chatManager.setIsVipVoicing(false);
                    stopIpVoiceRing();
                    chatManager.insertVideoTalkRecordMessage(ipVoiceChatUser, "发起了一次视频通话(已挂断)");
                    ipVoiceChatUser = null;
                }
            }
        }
    }

    /**
     * Plays the bundled ring_tone.ogg asset in a loop through a new MediaPlayer. The descriptor
     * supplies the start offset and length of the asset, and it is closed once setDataSource has
     * used it. On IOException the player exists but is not prepared, and stopIpVoiceRing still
     * releases it.
     */
    private void startIpVoiceRing() {
        AppLog.e("***", "startIpVoiceRing");
        ringPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd("ring_tone.ogg");
            ringPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("***", "prepare() failed");
        }
    }

    private void stopIpVoiceRing() {
        AppLog.e("***", "stopIpVoiceRing");
        // Null-safe, so it can run after a failed start, or twice.
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    public void showOnlineNotification(OnlineUser onlineUser) {
        // Null hides the card, tells the chat manager no online notification is showing and clears
        // onlineUser. A user fills the card unless one is already visible, and then the 8-second
        // timeout is scheduled.
        if (onlineUser == null) {
            onlineNotificationView.setVisibility(View.INVISIBLE);
            chatManager.setIsOnlineNotifing(false);
            this.onlineUser = null;
        } else {
            if (onlineNotificationView.getVisibility() == View.VISIBLE){
                return;
            }

            this.onlineUser = onlineUser;
            onlineNotificationView.setVisibility(View.VISIBLE);
            // The placeholder avatar is the opposite sex's: viewers with sex 1 get the female
            // placeholder and all others the male one.
            int placeholderResId = AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_female:R.drawable.ic_head_male;
            ImageHelper.loadCircleImage(onlineUser.getHead_image(), onlineHeaderImage, placeholderResId);
            onlineNicknameText.setText(onlineUser.getNickname());
            onlineHeightText.setText(onlineUser.getHeight());
            onlineAgeText.setText(onlineUser.getAge());
            // An empty or null city shows the text for nearby instead.
            String location = TextUtils.isEmpty(onlineUser.getCity()) ? "附近" : onlineUser.getCity();
            onlineLocationText.setText(location);
            onlineMatchDescText.setText("匹配度" + onlineUser.getMatch_rate());

            // Removing the old timeout first leaves at most one pending, measured from this
            // display.
            onlineNotificationView.removeCallbacks(onlineTimeoutRunnable);
            onlineNotificationView.postDelayed(onlineTimeoutRunnable, 8000);
        }
    }

    /**
     * Passes the refresh to the home fragment only if it has been created.
     */
    public void autoRefreshHome() {
        if (homeFragment != null) {
            homeFragment.autoRefresh();
        }
    }

    @Override
    public void onVip() {
        setFragmentSelection(4);
    }

    public void cancleTrusteeShip(){
        // Passes the trusteeship cancel on to the mail fragment only if it has been created.
        if(getMailFragment()!=null){
            getMailFragment().autoCancleTrusteeship();
        }
    }

    public void refreshTaskRedDot(boolean isShow) {
        // Hiding uses GONE, so the dot takes no layout space; the null check guards calls made
        // before initViews.
        if (taskRedDotView != null) {
            taskRedDotView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    private void checkTaskRedDot() {
        // Only sex 2 users fetch the task list. When it loads, the dot shows if hasReceiveAward
        // returns true.
        if (AppUser.getInstance().getUser().getSex() == 2) {
            TaskManager.getInstance().getTaskList(new TaskManager.TaskListener() {
                @Override
                public void onSuccess(List<TaskModel> taskModels) {
                    boolean isAllTaskFinished = TaskManager.getInstance().hasReceiveAward();
                    refreshTaskRedDot(isAllTaskFinished);
                }
            });
        }
    }

    // Requests the session configuration from the server
    private void requestSession() {
        // Sends the user id, network type and device model, each as a string. The response goes to
        // parseSessionResponse through the nested parseSessionResult, which only logs it first.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId()+"");
        params.put("network_state", AppUtil.getNetWorkType(this) +"");
        params.put("phone_brand",Build.MODEL+ "");
        AppLog.e("aaa", "session.params: " + params.toString());
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSucc, Object response) {
                // The response is cast to JSONObject; parseSessionResponse reads it only after its
                // success check.
                parseSessionResult(isSucc,(JSONObject) response);
            }

            public void parseSessionResult(boolean isSucc, JSONObject response) {
                AppLog.e("aaa", "session.onHttpListener: " + response);
                parseSessionResponse(isSucc, response);
            }
        });
    }

    /**
     * A failed request or a code other than 200 shows a toast and stores nothing. data, login,
     * script and login.msg are required: getJSONObject throws if one is missing, and the catch
     * skips everything after it, including saving the session id. The other sections are optional
     * and each is saved only when present, so a missing section keeps earlier stored values.
     */
    private void parseSessionResponse(boolean isSucc, JSONObject response) {
        AppLog.e("aaa", "SESSION:" + response);
        if (!isSucc) {
            ApplicationUtil.showToast(this, "网络连接不可用");
            return;
        }

        // optInt returns 0 when code is absent, which goes to the error toast with the default
        // message.
        int code = response.optInt("code");
        if (code != 200) {
            ApplicationUtil.showToast(this, response.optString("desc", "服务器君开小差啦"));
            return;
        }

        try {
            JSONObject dataObject = response.getJSONObject("data");
            JSONObject loginData = dataObject.getJSONObject("login");
            JSONObject scriptObject = dataObject.getJSONObject("script");
            int timerMini = scriptObject.optInt("timer_min");
            int timerMax = scriptObject.optInt("timer_max");
            int readMaxNum = scriptObject.optInt("read_max_num");

            JSONObject msgObject = loginData.getJSONObject("msg");
            // Sex defaults to 1 when it is absent, so by default the script setup below can run.
            int sex = msgObject.optInt("sex", 1);   //默认为男
            String sessionId = msgObject.optString("session_id");
            PreferenceHelper.getInstance().saveSessionId(sessionId);
            // isNewUser is true only for the value 1; an absent value counts as 0.
            boolean isNewUser = msgObject.optInt("isNewUser",0) == 1;

            JSONObject firstGiftObject = dataObject.optJSONObject("firstGift");
            if (firstGiftObject != null) {
                int firstGiftActive = firstGiftObject.optInt("active", 0);
                FirstChatGiftManager.getInstance().setActive(firstGiftActive == 1);
                FirstChatGiftManager.getInstance().saveGiftJson(firstGiftObject.optString("firstGift"));
                FirstChatGiftManager.getInstance().saveSendUserJson(firstGiftObject.optString("sendToUsers"));
                FirstChatGiftManager.getInstance().setFareNum(firstGiftObject.optInt("fare_num"));
                FirstChatGiftManager.getInstance().setTotalNum(firstGiftObject.optInt("total_num"));
                FirstChatGiftManager.getInstance().setForceVip(firstGiftObject.optInt("force_vip") == 1);
            }

            // Script timers are set only for sex 1 and only while hasInit is false. checkUserId
            // resets that flag when the signed-in user changes.
            if (sex == 1 && !UserScriptManager.getInstance().isHasInit()) {
                UserScriptManager.getInstance().setTimeMin(timerMini);
                UserScriptManager.getInstance().setTimeMax(timerMax);
                AppLog.e("aaa", "readMaxNum:" + readMaxNum);
                UserScriptManager.getInstance().setReadMaxNum(readMaxNum);
                UserScriptManager.getInstance().setStop(false);
                UserScriptManager.getInstance().initData(isNewUser);

            }

            JSONObject shareDataObject = dataObject.optJSONObject("share");
            if (shareDataObject != null) {
                PreferenceHelper.getInstance().saveShareDesc(shareDataObject.optString("share_desc"));
                PreferenceHelper.getInstance().saveShareTitle(shareDataObject.optString("share_title"));
                PreferenceHelper.getInstance().saveShareUrl(shareDataObject.optString("share_url"));
                PreferenceHelper.getInstance().saveSharePhoto(shareDataObject.optString("share_photo"));
            }
            JSONObject extensionDataObject = dataObject.optJSONObject("extension");
            if (extensionDataObject != null) {
                double earnMan = extensionDataObject.optDouble("extension_division_man");
                // Division values arrive as fractions and are stored as whole hundredths,
                // truncated: 0.125 gives 12.5 and is stored as 12. optDouble returns NaN when the
                // key is absent, and casting NaN to int gives 0.
                PreferenceHelper.getInstance().saveExtensionDivisionMan((int) (earnMan * 100));
                double earnWoman = extensionDataObject.optDouble("extension_division_woman");
                PreferenceHelper.getInstance().saveExtensionDivisionWoman((int) (earnWoman * 100));
            }
            JSONObject callRecordObject = dataObject.optJSONObject("call");
            if (callRecordObject != null) {
                // Missing keys in an optional section are stored as 0 or as an empty string,
                // overwriting older values.
                PreferenceHelper.getInstance().saveCallForceVip(callRecordObject.optInt("call_force_vip"));
                PreferenceHelper.getInstance().saveFreeVideoSwitch(callRecordObject.optInt("free_video_switch"));
                PreferenceHelper.getInstance().saveCallMassClientTimer(callRecordObject.optInt("call_mass_client_timer"));
                PreferenceHelper.getInstance().saveCallMassClientNum(callRecordObject.optInt("call_mass_client_num"));
                PreferenceHelper.getInstance().saveClickNumCancel(callRecordObject.optInt("click_num_cancel"));
            }
            JSONObject deleteScriptObject = dataObject.optJSONObject("delete_script");
            if (deleteScriptObject != null) {
                PreferenceHelper.getInstance().saveDeleteScriptSwitch(deleteScriptObject.optInt("delete_script_switch"));
                PreferenceHelper.getInstance().saveDeleteScriptTime(deleteScriptObject.optInt("delete_script_timer_hour"));
            }
            JSONObject kingObject = dataObject.optJSONObject("noble");
            if (kingObject != null) {
                PreferenceHelper.getInstance().savePhoneFareSwitch(kingObject.optInt("phone_fare_switch"));
                PreferenceHelper.getInstance().saveVipSendGold(kingObject.optInt("vip_send_gold"));
                PreferenceHelper.getInstance().saveVipSendPhoneFare(kingObject.optInt("vip_send_phone_fare"));
                PreferenceHelper.getInstance().saveFareBanner(kingObject.optString("noble_banner_fare_url"));
                PreferenceHelper.getInstance().saveGoldBanner(kingObject.optString("noble_banner_gold_url"));
            }
            JSONObject otherData = dataObject.optJSONObject("other");
            if (otherData != null) {
                PreferenceHelper.getInstance().saveRechargeListSwitch(otherData.optInt("recharge_list_switch"));
                PreferenceHelper.getInstance().saveCallMassLoginTime(otherData.optInt("call_mass_login_time"));
            }
            JSONObject trusteeshipObject = dataObject.optJSONObject("trusteeship");
            if(trusteeshipObject != null) {
                PreferenceHelper.getInstance().saveBehaviorTrusteeshipMax(trusteeshipObject.optInt("behavior_trusteeship_timer_max"));
                PreferenceHelper.getInstance().saveBehaviorTrusteeshipMin(trusteeshipObject.optInt("behavior_trusteeship_timer_min"));
                PreferenceHelper.getInstance().saveBehaviorTrusteeshipSwitch(trusteeshipObject.optInt("behavior_trusteeship_switch"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the stored user id with the signed-in user's id. On a change it stores the new id
     * and clears the script manager's data and init flag, so requestSession sets them up again for
     * the new user. A null user skips all of this.
     */
    private void checkUserId() {
        Log.i("checkUserId", "checkUserId: ");
        User mUser = AppUser.getInstance().getUser();
        if (mUser != null && PreferenceHelper.getInstance().getUserId() != mUser.getId()) {
            PreferenceHelper.getInstance().saveUserId(mUser.getId());
            //清除数据，更新数据
            UserScriptManager.getInstance().clearData();
            UserScriptManager.getInstance().setHasInit(false);
        }
    }

    /**
     * 处理App外部跳转
     */
    private void handleDeepLink(Intent intent) {
        // Reads a uid query parameter from the intent's data URI. When the chat manager returns a
        // chat target for that id, ChatActivity opens with it as JSON and the mail tab is selected
        // underneath. A non-numeric uid throws NumberFormatException, which is caught with all
        // other exceptions, so such a link does nothing.
        try {
            Uri data = intent.getData();
            if (data != null) {
                String uidStr = data.getQueryParameter("uid");
                if (!TextUtils.isEmpty(uidStr)) {
                    int uid = Integer.parseInt(uidStr);
                    if (chatManager != null) {
                        ChatUser robot = chatManager.getChatTarget(uid);
                        if (robot != null) {
                            Bundle bundle = new Bundle();
                            Gson gson = new Gson();
                            String jsonChatTarget = gson.toJson(robot);
                            bundle.putString("jsonChatTarget", jsonChatTarget);
                            ApplicationUtil.jumpToActivity(MainActivity.this, ChatActivity.class, bundle);
                            MainActivity.this.setFragmentSelection(2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshRechargeBtn() {
        // Callable from any thread, because the work is posted to the UI thread; each fragment is
        // refreshed only if it exists.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(homeFragment != null) {
                    homeFragment.refreshRechargeBtn();
                }
                if(getMailFragment() != null) {
                    getMailFragment().refreshRechargeBtn();
                }
            }
        });
    }

    /**
     * Wake-up listener passed to getWakeUp in onCreate. It stores the channel from the wake-up
     * data in ChannelUtil; onDestroy clears the field.
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {

        @Override
        public void onWakeUp(AppData appData) {
            //获取渠道数据
            String channelCode = appData.getChannel();
            ChannelUtil.getInstance().setChannel(channelCode);
            //获取自定义数据
            appData.getData();
            Log.d("OpenInstall", "getWakeUp : wakeupData = " + appData.toString());
        }
    };
}
