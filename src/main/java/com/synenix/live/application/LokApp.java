/*
 * Application subclass that, in each process, starts image loading, analytics, crash reporting and
 * push, and fills static device and payment settings. It then acts as a process-wide hub reached
 * through getInstance. A lifecycle callback counts started activities: the first start and the
 * last stop post a run status to the server, and every create, start or resume updates the context
 * the login-expired dialog is built on. It also keeps a hand-maintained activity stack, the main,
 * chat and video activity references that chat and notification calls go through, and two
 * SparseArray caches for session counts and rounded placeholders.
 */
package com.synenix.live.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.UserManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.cj.lib.app.paser.ParserCreateor;
import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.fm.openinstall.OpenInstall;
import com.synenix.live.ChatActivity;
import com.synenix.live.MainActivity;
import com.synenix.live.R;
import com.synenix.live.UserConfigManager;
import com.synenix.live.VideoCallActivity;
import com.synenix.live.VideoChatViewActivity;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ChannelUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.Properties;
import com.synenix.live.util.UmengPushHelper;
import com.synenix.live.util.WebSocketUtil;
import com.synenix.live.widget.LoginInvalidDialog;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class LokApp extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs in every process of the app, so each step of initApp runs per
        // process unless gated, as OpenInstall is by isMainProcess.
        initApp();
    }

    private void initApp() {

        ImageHelper.init(this);
        // Assigned before the remaining steps so any of them that calls getInstance already sees
        // this object.
        instance = this;

        if(isMainProcess()){
            OpenInstall.init(this);
        }
        // These collections exist only after onCreate; of the methods that use them, only
        // currentActivity and getLocalSessionCount check for null.
        activityStack = new Vector<Activity>();
        localSessionCache = new SparseArray<>();
        roundedDrawableCache = new SparseArray<>();
        // Runs before initAppName, so when it reads getAppNameDesc for PayConfig.APP_NAME the
        // field is still empty and the app_name string resource is used.
        initProperties(getApplicationContext());
        userConfigManager = new UserConfigManager();
        initAppName();
        initUserManagerAccess();
        registerActivityLifecycle();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        initPlaceholder();
        UmengPushHelper.getInstance().init(this);
        // Marks start-up as done; only isFlag and setFlag read or change it afterwards.
        flag = true;

        UMConfigure.init(this,"YOUR_UMENG_APP_KEY",AppUtil.getChannel(this), 1,null);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);


    }

    private void registerActivityLifecycle() {
        // Created, started and resumed each point currentContext at the activity, or at its parent
        // when it is embedded, so showAccountDialog builds on a top-level activity.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                // Decrementing before the test makes only the last stop post status 1. With A and
                // B started, stopping A leaves 1 and stopping B reaches 0 and posts. The user
                // config is updated on every stop.
                activityStartCount--;
                if(userConfigManager != null){
                    userConfigManager.updateConfig();
                }
                if(activityStartCount == 0){
                    postAppRunStatu(1);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

                if(activity.getParent() != null){
                    currentContext = activity.getParent();
                }else{
                    currentContext = activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Dismissing on each pause stops the dialog from outliving the activity whose
                // context built it; showAccountDialog creates a fresh one when needed.
                if(loginInvalidDialog != null){
                    loginInvalidDialog.dismiss();
                    loginInvalidDialog = null;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity,
                                          Bundle savedInstanceState) {

                if(activity.getParent() != null){
                    currentContext = activity.getParent();
                }else{
                    currentContext = activity;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

                if(activity.getParent() != null){
                    currentContext = activity.getParent();
                }else{
                    currentContext = activity;
                }

                // Testing before incrementing makes only a start after none were running post
                // status 0 and reconnect the web socket. The count then rises to 1, so later
                // starts skip both.
                if(activityStartCount == 0){
                    postAppRunStatu(0);
                    WebSocketUtil.getInstance().connect(true);
                }
                activityStartCount++;
            }
        });
    }

    private void initPlaceholder() {
    }

    @TargetApi(17)
    private void initUserManagerAccess() {
        // Calls the static UserManager.get(Context) by reflection with a null receiver; any
        // Throwable, a missing method included, is printed and swallowed so start-up continues.
        try {
            Method getUserCount = UserManager.class
                    .getMethod("get", Context.class);
            getUserCount.setAccessible(true);
            getUserCount.invoke(null, this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initAppName() {

        appNameDesc = AppUtil.getAppName(this);

        AppLog.e("***", "initAppDesc mAppNameDesc: " + appNameDesc);
    }

    public String getAppNameDesc() {

        // Falls back to the app_name resource while initAppName has not yet run or found no name.
        if (!TextUtils.isEmpty(appNameDesc)) {

            return appNameDesc;
        }

        return getString(R.string.app_name);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        System.gc();
    }

    public static LokApp getInstance() {
        return instance;
    }

    /**
     * 初始化数据
     */
    private void initProperties(Context context) {
        ParserCreateor.getInstance().init(context); // 初始化解析工程类
        // Device facts are read once here into static Properties fields and copied into PayConfig
        // where it needs them.
        Properties.phoneModel = ApplicationUtil.getPhoneModel();
        Properties.phoneWidth = ApplicationUtil.getScreenWidth(context);
        Properties.CPU_CORES = ApplicationUtil.getCPUCores();// 获取CPU核数
        Properties.IMEI = AppUtil.getHardwareId(context);
        Properties.density = ApplicationUtil.getDensity(context);
        Properties.SDK_VERSION = ApplicationUtil.getSDKVersion();
        Properties.CN = ChannelUtil.getInstance().getChannel();
        Properties.PACKAGE_NAME = context.getPackageName();
        Properties.TALKING_APP_ID = AppUtil.getTDAppId(context);
        // The version code is a fixed string rather than read from the package, and PayConfig
        // receives the same value.
        Properties.VERSION_CODE = "240";// 获取版本
        AppLog.e("***", "channel: " + Properties.CN);
        PayConfig.VERSION_CODE = Properties.VERSION_CODE;
        // Each pay-type constant equals its own numeric suffix; the WeChat series skips 7 and 9.
        PayConfig.WECHAT_PAY_TYPE_1 = 1;
        PayConfig.WECHAT_PAY_TYPE_2 = 2;
        PayConfig.WECHAT_PAY_TYPE_3 = 3;
        PayConfig.WECHAT_PAY_TYPE_4 = 4;
        PayConfig.WECHAT_PAY_TYPE_5 = 5;
        PayConfig.WECHAT_PAY_TYPE_6 = 6;
        PayConfig.WECHAT_PAY_TYPE_8 = 8;
        PayConfig.WECHAT_PAY_TYPE_10 = 10;
        PayConfig.WECHAT_PAY_TYPE_11 = 11;
        PayConfig.WECHAT_PAY_TYPE_12 = 12;
        PayConfig.WECHAT_PAY_TYPE_13 = 13;
        PayConfig.WECHAT_PAY_TYPE_14 = 14;
        PayConfig.WECHAT_PAY_TYPE_15 = 15;
        PayConfig.WECHAT_PAY_TYPE_16 = 16;
        PayConfig.WECHAT_PAY_TYPE_17 = 17;
        PayConfig.WECHAT_PAY_TYPE_18 = 18;
        PayConfig.WECHAT_PAY_TYPE_19 = 19;
        PayConfig.WECHAT_PAY_TYPE_20 = 20;
        PayConfig.WECHAT_PAY_TYPE_21 = 21;
        PayConfig.WECHAT_PAY_TYPE_22 = 22;
        PayConfig.WECHAT_PAY_TYPE_23 = 23;
        PayConfig.WECHAT_PAY_TYPE_24 = 24;
        PayConfig.WECHAT_PAY_TYPE_25 = 25;
        PayConfig.WECHAT_PAY_TYPE_26 = 26;

        PayConfig.ALI_PAY_TYPE_1 = 1;
        PayConfig.ALI_PAY_TYPE_2 = 2;
        PayConfig.ALI_PAY_TYPE_3 = 3;
        PayConfig.ALI_PAY_TYPE_4 = 4;
        PayConfig.ALI_PAY_TYPE_5 = 5;
        PayConfig.ALI_PAY_TYPE_6 = 6;
        PayConfig.ALI_PAY_TYPE_7 = 7;
        PayConfig.ALI_PAY_TYPE_8 = 8;

        PayConfig.QQ_PAY_TYPE_1 = 1;

        PayConfig.PACKAGE_NAME = Properties.PACKAGE_NAME;
        PayConfig.APP_NAME = getAppNameDesc();
        // 在后台线程读取总内存
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Because this runs later, TOTAL_MEMORY can still hold its earlier value when read
                // right after onCreate.
                Properties.TOTAL_MEMORY = ApplicationUtil.getTotalMemory();
            }
        });
    }


    public void addActivity(Activity activity) {
        // The stack holds only what callers pass here; the lifecycle callbacks never add to or
        // remove from it.
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Removes the activity and, unless it is already finishing, finishes it, so a call from an
        // activity's own finish path does not finish twice.
        activityStack.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public Vector<Activity> getActivityStack() {
        return activityStack;
    }

    public Activity currentActivity() {
        // Returns the most recently added activity, or null when the stack is missing or empty.
        return activityStack == null || activityStack.size() == 0 ? null
                : activityStack.lastElement();
    }


    public boolean isFinishingAllActivity() {
        return finishingAllActivity;
    }

    public void finishAllActivity() {
        // True only while the loop runs, so code reached during the finish calls can ask
        // isFinishingAllActivity whether a bulk close is under way. The stack is cleared in one
        // step after the loop.
        finishingAllActivity = true;

        for (Activity activity : activityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
        activityStack.clear();

        finishingAllActivity = false;
    }

    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setChatActivity(ChatActivity activity) {
        this.chatActivity = activity;
    }

    public ChatActivity getChatActivity() {
        return chatActivity;
    }


    public VideoChatViewActivity getVideoChatActivity() {
        return videoChatActivity;
    }

    public void setVideoChatActivity(VideoChatViewActivity videoChatActivity) {
        this.videoChatActivity = videoChatActivity;
    }

    public boolean doCheck() {
        // Without a config manager, no check is needed.
        if (userConfigManager == null) {
            return false;
        }

        return userConfigManager.isNeedCheck();
    }

    public void sayHelloTo(int userId){
        // Hello calls are dropped silently while no main activity is registered.
        if(mainActivity != null){
            mainActivity.getChatManager().sayHelloTo(userId);
        }
    }

    public void onekeySayHello(List<Integer> userIds){
        if(mainActivity != null){
            mainActivity.getChatManager().sayHelloTo(userIds);
        }
    }

    public UserConfigManager getUserConfigManager() {
        return userConfigManager;
    }

    public void cancelAllNotification(){
        // Also guards against a main activity whose chat manager is not yet set.
        if(mainActivity != null && mainActivity.getChatManager() != null){
            mainActivity.getChatManager().cancelAllNotification();
        }
    }

    public void saveLocalCountSession(int type, int count, String key) {
        // Counts are kept per type in a JSONObject keyed by name. Saving 5 under type 3 and key
        // "a", then reading type 3, key "a", gives 5, while key "b" gives -1. A JSONException,
        // such as from a null key, is printed and nothing is stored.
        JSONObject localCount = localSessionCache.get(type);
        if (localCount == null) {
            localCount = new JSONObject();
        }
        try {
            localCount.put(key, count);
            localSessionCache.put(type, localCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public int getLocalSessionCount(int type, String key) {
        if (localSessionCache != null) {
            JSONObject localCount = localSessionCache.get(type);
            if (localCount != null) {
                // -1 means no count: no entry for the type, or no value for the key that optInt
                // can read as an int.
                return localCount.optInt(key, -1);
            }
        }

        return -1;
    }

    public void resetUserConfigManager() {
        // Replaces the manager with a new one; references callers took earlier through
        // getUserConfigManager still point at the old one.
        userConfigManager = new UserConfigManager();
    }

    public void addNotifyId(int notifyId) {
        if(mainActivity != null && mainActivity.getChatManager() != null){
            mainActivity.getChatManager().addNotifyId(notifyId);
        }
    }

    public RoundedBitmapDrawable getHomeRoundedDrawable(){
        // Key 0 is the home placeholder and keys 1 and 2 the avatar placeholders, so the three
        // share one cache without clashing. The drawable is decoded once with corner radius 8, and
        // the same instance is returned on every call.
        if(roundedDrawableCache.get(0) == null){
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.bg_home_place_holder);
            RoundedBitmapDrawable circleDrawable = RoundedBitmapDrawableFactory.create(
                    getResources(), image);
            circleDrawable.setCornerRadius(8);
            roundedDrawableCache.put(0, circleDrawable);
        }

        return roundedDrawableCache.get(0);
    }

    public RoundedBitmapDrawable getRoundedDrawableBy(int gender) {
        // Gender 1 maps to key 2 and the male icon; every other value, 0 included, maps to key 1
        // and the female icon. Each is decoded once with corner radius 20 and then served from the
        // cache.
        int sex = 1;
        if(gender == 1){
            sex = 2;
        }
        if(sex == 1){
            if(roundedDrawableCache.get(sex) == null){
                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_head_female);
                RoundedBitmapDrawable circleDrawable = RoundedBitmapDrawableFactory.create(
                        getResources(), image);
                circleDrawable.setCornerRadius(20);
                roundedDrawableCache.put(sex, circleDrawable);
            }
        }else{
            if(roundedDrawableCache.get(sex) == null){
                Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_head_male);
                RoundedBitmapDrawable circleDrawable = RoundedBitmapDrawableFactory.create(
                        getResources(), image);
                circleDrawable.setCornerRadius(20);
                roundedDrawableCache.put(sex, circleDrawable);
            }
        }
        return roundedDrawableCache.get(sex);
    }


    public File getCustomAbiDir() {
        // getDir creates the private libs directory if it does not exist yet.
        return getDir("libs", MODE_PRIVATE);
    }

    /**
     * These activity references hold whatever their setters last stored; nothing in this class
     * clears them.
     */
    private MainActivity mainActivity;
    private ChatActivity chatActivity;
    private VideoChatViewActivity videoChatActivity;
    private UserConfigManager userConfigManager;
    /**
     * Set by the lifecycle callbacks and never cleared on destroy; it is the context the login
     * dialog is built on.
     */
    private Context currentContext;
    private VideoCallActivity videoCallActivity;

    private String appNameDesc;
    private boolean flag = false;

    private LoginInvalidDialog loginInvalidDialog;
    private SparseArray<JSONObject> localSessionCache;
    private SparseArray<RoundedBitmapDrawable> roundedDrawableCache;
    private boolean finishingAllActivity;
    private Vector<Activity> activityStack;
    private static LokApp instance = null;
    /**
     * Started activities minus stopped ones; 0 means no activity is currently started.
     */
    private int activityStartCount;

    public boolean isForeground(){
        // True while at least one activity is between onStart and onStop.
        return activityStartCount > 0;
    }

    public void postAppRunStatu(int status){
        // Reports go by push token: until registration gives one there is nothing to report by,
        // and UmengPushHelper reports the foreground once it comes.
        if (TextUtils.isEmpty(UmengPushHelper.getInstance().getDeviceToken())) {
            return;
        }
        // The body carries the status, the package name and the push token. The lifecycle
        // callbacks send 0 when the first activity starts and 1 when the last one stops.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("status",status+"");
        params.put("package",getPackageName());

        params.put("token", UmengPushHelper.getInstance().getDeviceToken());
        Log.e("status",status+UmengPushHelper.getInstance().getDeviceToken());

        AppAsyncHttpHelper.httpsPost("/app/push/action_notify.php",params,new AsyncHttpHelper.OnHttpListener(){

            @Override
            public void onHttpListener(boolean state,Object object){
                // The result is cast to JSONObject and only logged; no retry or state change
                // follows either outcome.
                logPostResult(state,(JSONObject)object);
            }

            //测试打印
            public void logPostResult(boolean state,JSONObject object ){
                Log.e("token"+ UmengPushHelper.getInstance().getDeviceToken()+"  postAppRunStatu",object.toString());
            }


        });
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void showAccountDialog(){
        // Does nothing without a main activity. Otherwise the work is posted to the UI thread,
        // where any earlier dialog is dismissed before the field takes the new one.
        if(mainActivity != null){
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loginInvalidDialog != null){
                        loginInvalidDialog.dismiss();
                    }
                    loginInvalidDialog = new LoginInvalidDialog(currentContext);
                    // Outside touches do not close the dialog; it goes when dismissed or when the
                    // current activity pauses.
                    loginInvalidDialog.setCanceledOnTouchOutside(false);
                    loginInvalidDialog.show();
                }
            });

        }
    }

    public boolean isMainProcess() {
        // Finds this pid among the running processes and compares its name with the package name,
        // the default process name. A secondary process, or a pid missing from the list, gives
        // false.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        return false;
    }

    public VideoCallActivity getVideoCallActivity() {
        return videoCallActivity;
    }

    public void setVideoCallActivity(VideoCallActivity videoCallActivity) {
        this.videoCallActivity = videoCallActivity;
    }
}
