/*
 * Shows the per-user settings screen and applies each change as soon as it is made. The message
 * and vibration switches read and write one JSON entry in the user's settings preferences, keyed
 * by user id, whose preference object holds the new_message and vibration flags. The
 * do-not-disturb switch goes through a dialog and a server request. The user's stored disturb flag
 * decides whether a switch change needs any action, so turning the switch back to match that flag
 * does nothing. The other rows open pages, clear cached files, check for an upgrade or log the
 * user out through the server.
 */
package com.synenix.live;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.CacheManager;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.TaskManager;
import com.synenix.live.util.UpgradeUtil;
import com.synenix.live.util.WebSocketUtil;
import com.synenix.live.widget.DisturbDialog;
import com.synenix.live.widget.NoNobleDisturbDialog;
import com.synenix.live.widget.SingleThemeDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, switch and dialog listener, so every callback is routed inside this class
 * by view id or by dialog button.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DisturbDialog.ClickCallback, NoNobleDisturbDialog.ClickCallback {

    private Switch disturbSwitch;
    private LinearLayout disturbLayout;
    private DisturbDialog disturbDialog;
    private NoNobleDisturbDialog noNobleDisturbDialog;

    private TextView feedbackView;
    private TextView titleView;

    private ImageView backButton;
    /**
     * Set lazily by loadMessageSettings during initViews; saveSwitchPreference relies on it
     * already being set by then.
     */
    private SharedPreferences preferences;
    private Switch messageSwitch;
    private Switch vibrationSwitch;
    private RelativeLayout clearCacheLayout;
    private TextView cacheSizeView;
    private TextView updateView;
    private TextView aboutView;
    private View statusBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        pageName = "设置页";
        initViews();

    }

    /**
     * Returning 0 makes initViews take the setCustomStatusBar path instead of tinting the status
     * bar.
     */
    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Above KITKAT, sizes the placeholder view to the status bar height, then applies
        // immersive mode through StatusBarUtil. The cast assumes the placeholder sits inside a
        // LinearLayout.
        if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height =  statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);

        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        disturbLayout = (LinearLayout) findViewById(R.id.ll_disturb);
        disturbSwitch = (Switch) findViewById(R.id.switch_disturb);
        titleView = (TextView) findViewById(R.id.header_tv_title);

        messageSwitch = (Switch) findViewById(R.id.setting_message_iv);
        vibrationSwitch = (Switch) findViewById(R.id.setting_vibration_iv);

        feedbackView = (TextView) findViewById(R.id.setting_feedback);
        updateView = (TextView) findViewById(R.id.setting_update);
        aboutView = (TextView) findViewById(R.id.setting_about);
        cacheSizeView = (TextView) findViewById(R.id.setting_clear_cache_tv);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.setting_clear_cache);

        // The message and vibration listeners are attached before loadMessageSettings sets their
        // state. Because of this, that initial setChecked reaches onCheckedChanged whenever it
        // changes a switch.
        backButton.setOnClickListener(this);
        messageSwitch.setOnCheckedChangeListener(this);
        vibrationSwitch.setOnCheckedChangeListener(this);
        feedbackView.setOnClickListener(this);
        updateView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);
        findViewById(R.id.setting_complaint).setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);

        titleView.setText("设置");
        loadMessageSettings();
        updateCacheSize();

        // Users whose sex is 2 get no disturb row. For everyone else the switch mirrors the stored
        // flag: "0" means off and any other value means on. The listener is attached only after
        // that, so the initial setChecked neither sends a request nor opens a dialog.
        if (AppUser.getInstance().getUser().getSex() == 2) {
            disturbLayout.setVisibility(View.GONE);
        }else {
            if ("0".equals(AppUser.getInstance().getUser().getmIsDisturb())) {
                disturbSwitch.setChecked(false);
            }else {
                disturbSwitch.setChecked(true);
            }
            disturbSwitch.setOnCheckedChangeListener(this);
        }
        //修改statusBar颜色
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(SettingActivity.this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }

        StatusBarUtil.setStatusBarDarkMode(this);
    }

    /**
     * Adds up the image loader's disk cache, the album photo folder and the app's external Movies
     * folder, then shows the formatted total. The album and video folders count only if they
     * exist. An exception stops the summing, and the total gathered so far is still shown; one
     * example is getExternalFilesDir returning null when external storage is unavailable.
     */
    private void updateCacheSize() {
        long imageCacheSize = 0;
        long albumPhotoCache = 0;
        long videoCache = 0;
        try {
            imageCacheSize = CacheManager.getFolderSize(ImageLoader.getInstance().getDiskCache().getDirectory());
            File albumFile = new File(Constants.ALBUM_PHOTOS_PATH);
            if (albumFile.exists())
                albumPhotoCache = CacheManager.getFolderSize(albumFile);
            File videoCacheDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (videoCacheDir.exists())
                videoCache = CacheManager.getFolderSize(videoCacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cacheSizeView.setText(CacheManager.getFormatSize(imageCacheSize + albumPhotoCache + videoCache));
    }

    /**
     * Reads the user's JSON entry, defaulting to an empty object. If there is no preference key,
     * it passes the object to initSystemDefaultSettingPreference and leaves both switches as the
     * layout set them. Otherwise the two flags set the switches. A missing flag throws a
     * JSONException, which is only printed.
     */
    private void loadMessageSettings() {
        if (preferences == null)
            preferences = AppUser.getInstance().getSettings();
        String json = preferences.getString(String.valueOf(AppUser.getInstance().getUser().getId()),
                new String("{}"));
        try {
            JSONObject object = new JSONObject(json);
            // optString returns the value as text even when it is stored as a nested object, which
            // is why the text is parsed again below.
            String pre = object.optString("preference", null);
            if (pre == null)
                ApplicationUtil.initSystemDefaultSettingPreference(object);
            else {
                JSONObject preObj = new JSONObject(pre);
                boolean new_message = preObj.getBoolean("new_message");
                boolean vibration = preObj.getBoolean("vibration");
                messageSwitch.setChecked(new_message);
                vibrationSwitch.setChecked(vibration);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back goes through LokApp.removeActivity rather than calling finish here.
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.setting_update:
                checkUpdate();
                break;
            case R.id.setting_about:
                ApplicationUtil.jumpToActivity(SettingActivity.this, AboutUsActivity.class, null);
                break;
            case R.id.setting_logout:
                logout();
                break;
            case R.id.setting_feedback:
                ApplicationUtil.jumpToActivity(SettingActivity.this, FeedBackActivity.class, null);
                break;
            case R.id.setting_complaint:
                ApplicationUtil.jumpToActivity(SettingActivity.this, ComplaintActivity.class, null);
                break;
            case R.id.setting_clear_cache:
                clearCache();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.setting_message_iv:
                saveSwitchPreference("new_message", messageSwitch);
                break;
            case R.id.setting_vibration_iv:
                saveSwitchPreference("vibration", vibrationSwitch);
                break;
            case R.id.switch_disturb:
                // Acts only when the switch disagrees with the stored flag. Example: the stored
                // flag is "0" and the user turns the switch on; "1" differs, so a dialog opens.
                // When a cancel or a failed request turns it back off, "0" matches and nothing
                // happens. Turning it on first needs a dialog: NoNobleDisturbDialog when
                // getNoble() is 0, otherwise DisturbDialog. Turning it off sends the request at
                // once.
                if (!(""+(disturbSwitch.isChecked()?1:0)).equals(AppUser.getInstance().getUser().getmIsDisturb())) {
                    if (disturbSwitch.isChecked()) {
                        if (AppUser.getInstance().getUser().getNoble() == 0) {
                            noNobleDisturbDialog = new NoNobleDisturbDialog(this, this);
                            noNobleDisturbDialog.show();
                        }else {
                            disturbDialog = new DisturbDialog(this, this);
                            disturbDialog.show();
                        }
                    } else {
                        updateDisturbSetting();
                    }
                }
                break;
        }
    }

    /**
     * Sends the switch state as type 1 or 0. type is captured now, so on success the stored flag
     * gets the value actually requested. On a network failure or any code other than 200, the
     * switch is flipped back, which leaves it equal to the unchanged stored flag, so
     * onCheckedChanged ignores it. A toast then shows the server's desc or a fallback text.
     */
    private void updateDisturbSetting() {
        final int type = disturbSwitch.isChecked()?1:0;
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("type",""+type);
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/disturb.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object o) {
                JSONObject result = (JSONObject) o;
                AppLog.e("aaa", "DISTURB"+result);
                ApplicationUtil.dismissLoadingDialog();
                if (!success){
                    disturbSwitch.setChecked(disturbSwitch.isChecked() ? false : true);
                    ApplicationUtil.showToast(SettingActivity.this,"网络异常");
                }else {
                    if (result.optInt("code")!= 200){
                        disturbSwitch.setChecked(disturbSwitch.isChecked() ? false : true);
                        ApplicationUtil.showToast(SettingActivity.this, result.optString("desc","服务器异常"));
                    } else {
                        AppUser.getInstance().getUser().setmIsDisturb(""+type);
                    }
                }
            }
        });
    }

    /**
     * Deletes, on the shared executor, the same three folders that updateCacheSize measures, and
     * drops the saved video_list entry. The toast and the 0.0KB label are set right after the task
     * is queued, without waiting for the deletion to finish.
     */
    private void clearCache() {
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                CacheManager.cleanAppCache(ImageLoader.getInstance().getDiskCache().getDirectory(),
                        new File(Constants.ALBUM_PHOTOS_PATH),
                        getExternalFilesDir(Environment.DIRECTORY_MOVIES));
                SharedPreferences sp = AppUser.getInstance().getSettings();
                String jsonVideo = sp.getString("video_list", null);
                // putString with a null value removes the key, and it is only written when an
                // entry exists.
                if (jsonVideo != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("video_list", null);
                    editor.apply();
                }
            }
        });
        ApplicationUtil.showToast(SettingActivity.this,"缓存清除成功");
        cacheSizeView.setText("0.0KB");
    }

    /**
     * Runs from onCheckedChanged after the user has already toggled the switch. It flips the
     * switch back, reads that pre-toggle state, and stores its inverse, which is the user's
     * choice, under preference.key. It then sets the switch to that value again. Example: the user
     * turns messages on; the switch reverts to off, checkedState is false, new_message is stored
     * as true and the switch ends on. If the entry lacks a preference object, the JSONException is
     * printed, nothing is saved and the switch stays in its pre-toggle state.
     */
    private void saveSwitchPreference(String key, Switch button) {
        button.setChecked(!button.isChecked());
        boolean checkedState = button.isChecked();
        Log.e("aaa", "checked:" + checkedState);
        String json = preferences.getString(String.valueOf(AppUser.getInstance().getUser().getId()), null);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            JSONObject object = new JSONObject(json);
            JSONObject objectPre = object.getJSONObject("preference");
            objectPre.put(key, !checkedState);
            object.put("preference", objectPre);
            editor.putString(String.valueOf(AppUser.getInstance().getUser().getId()), object.toString());
            Log.e("aaa", "k:" + String.valueOf(AppUser.getInstance().getUser().getId()));
            Log.e("aaa", "v:" + object.toString());
            // commit writes synchronously, so the entry is on disk before the switch is set to its
            // final state.
            editor.commit();
            button.setChecked(checkedState ? false : true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to log out this uid. Notifications are cancelled and the web socket is
     * stopped as soon as the request is sent, whatever the reply. Only a reply with code 200 sets
     * LokApp's flag, finishes all activities, opens NavActivity and refreshes TaskManager data.
     * Any other reply just closes the loading dialog.
     */
    private void logout() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/logout.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object o) {
                JSONObject result = (JSONObject) o;
                ApplicationUtil.dismissLoadingDialog();
                if (result.optInt("code") == 200) {
                    LokApp.getInstance().setFlag(true);
                    LokApp.getInstance().finishAllActivity();
                    ApplicationUtil.jumpToActivity(SettingActivity.this, NavActivity.class, null);
                    TaskManager.getInstance().refreshData();
                }
            }
        });
        LokApp.getInstance().cancelAllNotification();
        WebSocketUtil.getInstance().stopConnect();
    }

    private void checkUpdate() {
        // isLimited is true only when SoPatchManager.soDynamicLoadEnable() is true, the custom ABI
        // directory check fails and the force-upgrade flag is set. It is passed straight through
        // to checkAppUpgrade.
        boolean isLimited = SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(),
                LokApp.getInstance().getCustomAbiDir()) && AppUser.getInstance().getIsForceUpgradeFlag();
        UpgradeUtil.checkAppUpgrade(SettingActivity.this, new UpgradeUtil.OnUpgradeListener() {
            @Override
            public void onSuccess() {
            }

            // This failure callback is the one that shows the already-latest-version dialog;
            // onSuccess does nothing on this screen.
            @Override
            public void onFailure() {
                SingleThemeDialog dialog = new SingleThemeDialog(SettingActivity.this);
                dialog.setMsg("恭喜！您拥有的已是最新版本，非常感谢您的关注!");
                dialog.setOnActionClickListener(new SingleThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(View view) {
                        return;
                    }
                });
                dialog.show();
            }
        },isLimited);
    }

    /**
     * DisturbDialog cancel turns the switch back off. In the usual case, where the stored flag is
     * "0", that matches it again, so no request is sent.
     */
    @Override
    public void onCancelClick() {
        disturbSwitch.setChecked(false);
    }

    /**
     * Confirming sends the request while the switch is still on, then closes the dialog.
     */
    @Override
    public void onOpenClick() {
        updateDisturbSetting();
        disturbDialog.dismiss();
    }

    @Override
    public void onNobleCancel() {
        disturbSwitch.setChecked(false);
    }

    @Override
    public void onBecomeNoble() {
        disturbSwitch.setChecked(false);
        noNobleDisturbDialog.dismiss();
        Bundle b = new Bundle();
        b.putInt("order_from_type", 4);
        ApplicationUtil.jumpToActivity(SettingActivity.this, NobleActivity.class, b);
    }
}
