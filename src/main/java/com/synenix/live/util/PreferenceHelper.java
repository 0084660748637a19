/*
 * Wraps one private SharedPreferences file named "config" in a lazily created singleton, with raw
 * typed get and put calls plus a named accessor pair for each stored setting. getInstance builds
 * the helper from the application object on first use, using double-checked locking. The
 * constructor stores the preferences and a single editor in static fields that every put shares.
 * Each put or remove calls commit at once, so writes reach storage on the caller's thread one at a
 * time and are never batched. Reads fall back to null, false or 0 when a key is absent, so a
 * caller cannot tell an unset value from a stored zero.
 */
package com.synenix.live.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.synenix.live.application.LokApp;

public class PreferenceHelper {

    /**
     * volatile lets the double-checked null test in getInstance see a fully built helper.
     */
    private static volatile PreferenceHelper instance;
    public static final String PREFERENCE_NAME = "config";
    private static SharedPreferences.Editor editor;
    /**
     * Static but assigned by the constructor, so both are usable only after getInstance has run
     * once.
     */
    private static SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        // MODE_PRIVATE limits the file to this app; the editor is created once and reused by every
        // put.
        prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static PreferenceHelper getInstance() {
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                if (instance == null) {
                    // Built from the application object rather than an activity, so the helper
                    // holds no activity context.
                    instance = new PreferenceHelper(LokApp.getInstance());
                }
            }
        }

        return instance;
    }

    /**
     * 删除SharedPreference
     */
    public void removeKey(String key) {
        editor.remove(key);
        // commit writes synchronously before returning, and its boolean result is not passed back
        // to the caller.
        editor.commit();
    }

    /**
     * save String type data to Sharedpreference
     */
    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        // Absent keys read as null; the two-argument form lets a caller choose the fallback.
        return prefs.getString(key, null);
    }

    public String getString(String key, @Nullable String defValue) {
        return prefs.getString(key, defValue);
    }


    /**
     * save boolean type data to Sharedpreference
     */
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        // Absent keys read as false.
        return prefs.getBoolean(key, false);
    }

    /**
     * save Long type data to Sharedpreference
     */
    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        // Absent keys read as 0.
        return prefs.getLong(key, 0);
    }

    /**
     * save int type data to Sharedpreference
     */
    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        // Absent keys read as 0; use the two-argument form when 0 is a meaningful stored value.
        return prefs.getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * Key strings for the named accessors below; each getter reads with the same constant its
     * setter writes.
     */
    public static final String USER_ID = "USER_ID";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String SHARE_TITLE = "SHARE_TITLE";
    public static final String SHARE_DESC = "SHARE_DESC";
    public static final String SHARE_URL = "SHARE_URL";
    public static final String SHARE_PHOTO = "SHARE_PHOTO";
    public static final String EXTENSION_DIVISION_MAN = "EXTENSION_DIVISION_MAN"; // 男性分成比例
    public static final String EXTENSION_DIVISION_WOMAN = "EXTENSION_DIVISION_WOMAN"; // 女性分成比例
    public static final String CALL_FORCE_VIP = "CALL_FORCE_VIP";
    public static final String DELETE_SCRIPT_SWITCH = "DELETE_SCRIPT_SWITCH"; // 删除过期话术开关
    public static final String DELETE_SCRIPT_TIMER_HOUR = "DELETE_SCRIPT_TIMER_HOUR"; // 删除话术的时间间隔 单位是小时
    public static final String FREE_VIDEO_SWITCH = "FREE_VIDEO_SWITCH"; // 免费视频开关
    public static final String PHONE_FARE_SWITCH = "PHONE_FARE_SWITCH"; // 话费卡开关
    public static final String CALL_MASS_CLIENT_TIMER = "CALL_MASS_CLIENT_TIMER"; // 群呼频次时间
    public static final String CALL_MASS_CLIENT_NUM = "CALL_MASS_CLIENT_NUM"; // 群呼频次
    public static final String CALL_MASS_LOGIN_TIME = "CALL_MASS_LOGIN_TIME"; // 登陆间隔时间
    public static final String VIP_SEND_GOLD = "VIP_SEND_GOLD"; // vip赠送金币数量
    public static final String VIP_SEND_PHONE_FARE = "VIP_SEND_PHONE_FARE"; // vip赠送话费卡
    public static final String CLICK_NUM_CANCEL = "CLICK_NUM_CANCEL";
    public static final String RECHARGE_LIST_SWITCH = "RECHARGE_LIST_SWITCH"; // 充值列表开关

    public static final String BEHAVIOR_TRUSTEESHIP_SWITCH = "behavior_trusteeship_switch"; // 行为托管开关
    public static final String BEHAVIOR_TRUSTEESHIP_TIMER_MIN = "behavior_trusteeship_timer_min"; // 行为托管时间间隔低
    public static final String BEHAVIOR_TRUSTEESHIP_TIMER_MAX = "behavior_trusteeship_timer_max"; // 行为托管时间间隔高

    public static final String NOBLE_BANNER_FARE_URL = "NOBLE_BANNER_FARE_URL"; // 话费卡相关banner地址
    public static final String NOBLE_BANNER_GOLD_URL = "NOBLE_BANNER_GOLD_URL"; // 金币相关banner地址


    public int getUserId() {
        // Returns 0 when no user id has been saved.
        return getInt(USER_ID);
    }

    public void saveUserId(int userId) {
        putInt(USER_ID, userId);
    }

    public String getSessionId() {
        // Null when no session id has been saved.
        return getString(SESSION_ID);
    }

    public void saveSessionId(String sessionId) {
        putString(SESSION_ID, sessionId);
    }

    public String getShareTitle() {
        return getString(SHARE_TITLE);
    }

    public String getShareDesc() {
        return getString(SHARE_DESC);
    }

    public String getShareUrl() {
        return getString(SHARE_URL);
    }

    public void saveShareTitle(String shareTitle) {
        putString(SHARE_TITLE, shareTitle);
    }

    public void saveShareDesc(String shareDesc) {
        putString(SHARE_DESC, shareDesc);
    }

    public void saveShareUrl(String shareUrl) {
        putString(SHARE_URL, shareUrl);
    }

    public void saveSharePhoto(String url) {
        putString(SHARE_PHOTO, url);
    }

    public String getSharePhoto() {
        return getString(SHARE_PHOTO);
    }

    public void saveExtensionDivisionMan(int man) {
        // Ratios, counts and switches are stored as plain ints, and no range is checked on save.
        putInt(EXTENSION_DIVISION_MAN, man);
    }

    public int getExtensionDivisionMan() {
        return getInt(EXTENSION_DIVISION_MAN);
    }

    public void saveExtensionDivisionWoman(int woman) {
        putInt(EXTENSION_DIVISION_WOMAN, woman);
    }

    public int getExtensionDivisionWoman() {
        return getInt(EXTENSION_DIVISION_WOMAN);
    }

    public void saveCallForceVip(int vip) {
        putInt(CALL_FORCE_VIP, vip);
    }

    public int getCallForceVip() {
        return getInt(CALL_FORCE_VIP);
    }

    public void saveDeleteScriptSwitch(int b) {
        // Switch flags are kept as ints rather than booleans; reading one with getBoolean would
        // throw ClassCastException.
        putInt(DELETE_SCRIPT_SWITCH, b);
    }

    public int getDeleteScriptSwitch() {
        return getInt(DELETE_SCRIPT_SWITCH);
    }

    public void saveDeleteScriptTime(int i) {
        putInt(DELETE_SCRIPT_TIMER_HOUR, i);
    }

    public int getDeleteScriptTime() {
        return getInt(DELETE_SCRIPT_TIMER_HOUR);
    }

    public void saveFreeVideoSwitch(int b) {
        putInt(FREE_VIDEO_SWITCH, b);
    }

    public int getFreeVideoSwitch() {
        return getInt(FREE_VIDEO_SWITCH);
    }

    public void saveCallMassClientTimer(int b) {
        putInt(CALL_MASS_CLIENT_TIMER, b);
    }

    public int getCallMassClientTimer() {
        return getInt(CALL_MASS_CLIENT_TIMER);
    }

    public void saveCallMassClientNum(int b) {
        putInt(CALL_MASS_CLIENT_NUM, b);
    }

    public int getCallMassClientNum() {
        return getInt(CALL_MASS_CLIENT_NUM);
    }

    public void savePhoneFareSwitch(int b) {
        putInt(PHONE_FARE_SWITCH, b);
    }

    public int getPhoneFareSwitch() {
        return getInt(PHONE_FARE_SWITCH);
    }

    public void saveVipSendGold(int b) {
        putInt(VIP_SEND_GOLD, b);
    }

    public int getVipSendGold() {
        return getInt(VIP_SEND_GOLD);
    }

    public void saveVipSendPhoneFare(int b) {
        putInt(VIP_SEND_PHONE_FARE, b);
    }

    public int getVipSendPhoneFare() {
        return getInt(VIP_SEND_PHONE_FARE);
    }

    public void saveClickNumCancel(int b) {
        putInt(CLICK_NUM_CANCEL, b);
    }

    public int getClickNumCancel() {
        return getInt(CLICK_NUM_CANCEL);
    }

    public void saveRechargeListSwitch(int b) {
        putInt(RECHARGE_LIST_SWITCH, b);
    }

    public int getRechargeListSwitch() {
        return getInt(RECHARGE_LIST_SWITCH);
    }

    public void saveCallMassLoginTime(int b) {
        putInt(CALL_MASS_LOGIN_TIME, b);
    }

    public int getCallMassLoginTime() {
        return getInt(CALL_MASS_LOGIN_TIME);
    }

    public void saveBehaviorTrusteeshipSwitch(int b) {
        putInt(BEHAVIOR_TRUSTEESHIP_SWITCH, b);
    }

    public int getBehaviorTrusteeshipSwitch() {
        return getInt(BEHAVIOR_TRUSTEESHIP_SWITCH);
    }

    public void saveBehaviorTrusteeshipMin(int b) {
        // Min and max are stored separately, and nothing here keeps min below max.
        putInt(BEHAVIOR_TRUSTEESHIP_TIMER_MIN, b);
    }

    public int getBehaviorTrusteeshipMin() {
        return getInt(BEHAVIOR_TRUSTEESHIP_TIMER_MIN);
    }

    public void saveBehaviorTrusteeshipMax(int b) {
        putInt(BEHAVIOR_TRUSTEESHIP_TIMER_MAX, b);
    }

    public int getBehaviorTrusteeshipMax() {
        return getInt(BEHAVIOR_TRUSTEESHIP_TIMER_MAX);
    }

    public String getFareBanner() {
        return getString(NOBLE_BANNER_FARE_URL);
    }

    public void saveFareBanner(String url) {
        putString(NOBLE_BANNER_FARE_URL, url);
    }

    public String getGoldBanner() {
        return getString(NOBLE_BANNER_GOLD_URL);
    }

    public void saveGoldBanner(String url) {
        putString(NOBLE_BANNER_GOLD_URL, url);
    }

    /**
     * 服务器地址
     */
    public void saveServerUrl(String serverUrl) {
        // Uses a literal key rather than a named constant, so getServerUrl must keep the identical
        // string.
        putString("TAG_SERVER_URL", serverUrl);
    }

    public String getServerUrl() {
        // Null until a server URL has been saved.
        return getString("TAG_SERVER_URL");
    }

}
