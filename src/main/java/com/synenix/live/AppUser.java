/*
 * Keeps the signed-in account for the app in a lazily created singleton that owns one private
 * SharedPreferences file and one cached User. Server login JSON goes through parseUser into the
 * cached User. saveUser copies its fields into preferences and folds the uid/password pair into a
 * JSON account history. loadUser reads the fields back, and getUser calls it when the login flag
 * is set but the user has not been loaded yet. Per-user counters and flags live in one JSON string
 * stored under the user's numeric id, and recordDate/isToday stamp keys there with a yyyy-MM-dd
 * date so some counts reset on a new day.
 */
package com.synenix.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUser {

    /**
     * Sole instance, created by the first getInstance call and reused afterwards.
     */
    private static AppUser instance;
    /**
     * Every read and write in this class goes to this one preferences file, including the per-user
     * JSON and the account history.
     */
    private SharedPreferences prefs = null;
    private String prefsName = "com.info.android.gamemarket.liao_preferences";
    /**
     * Null until getUser, parseUser or loadUser creates it. After that it is mutated in place
     * rather than replaced, so callers holding the reference see later updates.
     */
    private User user = null;

    /**
     * Keys used inside the per-user daily JSON. Those passed to recordDate hold the last date as
     * yyyy-MM-dd, which isToday compares with the current date.
     */
    public static final String ONEKEYSAYHELLO_SETTING_KEY = "onekeySayHello";
    public static final String ONEKEYNEARBY_SETTING_KEY = "onekeyNearby";
    public static final String CHAT_REPLY_SETTING_KEY = "chatReply";
    public static final String LOCK_SETTING_KEY = "lock";
    public static final String REQUEST_PHOTO_PRESENT = "photoToday";
    public static final String REQUEST_PRESENT_LIST = "ToDay";

    public static AppUser getInstance() {
        if (instance == null) {
            instance = new AppUser();
        }
        return instance;
    }


    /**
     * Opens the private preferences file through the context returned by LokApp.getInstance().
     */
    private AppUser() {
        prefs = LokApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSettings() {
        return prefs;
    }

    /**
     * Stores the array's JSON text under living_title with a synchronous commit; a null array
     * leaves the stored value as it was.
     */
    public void putTitle(JSONArray jsonArray) {
        if (jsonArray != null) {
            prefs.edit().putString("living_title", jsonArray.toString()).commit();
        }
    }

    /**
     * Never returns null. A missing User is created and then filled from preferences if the login
     * flag is set. An existing User with id 0 while logged in counts as not yet loaded and is
     * reloaded. If the flag is off, whatever the cache holds is returned without reading
     * preferences.
     */
    public User getUser() {
        if (user == null) {
            user = new User();
            if (isLogin()) {
                loadUser();
            }
        } else {
            if (isLogin() && (user.getId() == 0)) {
                loadUser();
            }
        }
        return user;
    }

    /**
     * Copies the fields of the response's msg object into the cached User, creating it if needed.
     * A null or empty response, or one without msg, leaves the cache untouched. Missing keys take
     * the given defaults, so an omitted field overwrites the cached value instead of keeping it.
     * Nothing is persisted here; saveUser must follow for the values to survive a restart.
     */
    public void parseUser(JSONObject jsonObject) {
        // An object whose text is {} has no keys at all, so it is skipped instead of resetting the
        // user.
        if (jsonObject != null && !jsonObject.toString().equals("{}")) {
            if (user == null) {
                user = new User();
            }
            JSONObject user2 = jsonObject.optJSONObject("msg");
            if (user2 != null) {
                user.setId(user2.optInt("id", 0));

                String passwd = user2.optString("password", "");
                if (passwd != null) {
                    user.setPassword(passwd);
                }

                user.setSessionId(user2.optString("session_id", ""));
                user.setName(user2.optString("username", ""));
                user.setNickName(user2.optString("nickname", ""));
                user.setPhone(user2.optString("phone", ""));
                user.setQQ(user2.optString("qq", ""));
                user.setSex(user2.optInt("sex", 1));
                user.setAvatarUrl(user2.optString("head_image", ""));
                user.setAvatarStatus(user2.optString("head_image_status", ""));
                // vip is read as a string and then parsed, so both a JSON number and a quoted
                // number are accepted; a missing key gives 0.
                user.setVipType(Integer.parseInt(user2.optString("vip", "0")));
                user.setAge(user2.optString("age", ""));
                user.setSignature(user2.optString("signature", ""));
                user.setIsBinding(user2.optString("is_binding", ""));
                user.setmWeixinId(user2.optString("weixinId", ""));

                user.setHeight(user2.optString("height", ""));
                user.setIncome(user2.optString("income", ""));
                user.setMarried(user2.optString("marry", ""));
                user.setProvince(user2.optString("origin_province", ""));
                user.setCity(user2.optString("origin_city", ""));


                // Profile extras sit in a nested ext object. When it is absent, job and education
                // fall back to "1" and the other extras to empty strings.
                JSONObject ext = user2.optJSONObject("ext");
                if (ext != null) {
                    user.setJob(ext.optString("job", ""));
                    user.setEducation(ext.optString("education", ""));
                    user.setBirthday(ext.optString("birthday", ""));
                    user.setWeight(ext.optString("weight", ""));
                    user.setConstellation(ext.optString("constellation", ""));
                    user.setBust(ext.optString("bust", ""));
                } else {
                    user.setJob("1");
                    user.setEducation("1");
                    user.setBirthday("");
                    user.setWeight("");
                    user.setConstellation("");
                    user.setBust("");
                }

                user.setQQShow(user2.optString("qq_show", ""));
                user.setWeixin(user2.optString("weixin", ""));
                user.setWeiXinShow(user2.optString("weixin_show", ""));
                user.setPhoneShow(user2.optString("phone_show", ""));
                // Read and parsed the same way as vip: a missing key gives 0.
                user.setGiftCount(Integer.parseInt(user2.optString("gift_count", "0")));
                user.setVipBuyType(user2.optInt("vip_buy_type", 0));
                user.setVipBuyTime(user2.optInt("vip_buy_time", 0));
                // The default of -1 keeps a missing is_identity apart from an explicit 0.
                user.setIdentity(user2.optInt("is_identity", -1));
                // optString without a default yields an empty string when the key is missing.
                user.setAliPayId(user2.optString("alipay_id"));

                user.setVideoPrice(user2.optInt("video_price", 0));
                user.setAudioPrice(user2.optInt("audio_price", 0));
                user.setStampCount(user2.optInt("chat_key", 0));
                // Only the value 1 marks the user as a past gold buyer; any other value or a
                // missing key gives false.
                user.setHistoryMan(user2.optInt("once_buy_gold", 0) == 1);

                user.setLevel(user2.optInt("level", 0));
                user.setExp(user2.optInt("integral", 0));
                user.setmIsDisturb(user2.optString("is_disturb"));
                // optInt without a default yields 0 for a missing or non-numeric value, as in the
                // next three lines.
                user.setNoble(user2.optInt("noble"));
                user.setRegisterCallForceVip(user2.optInt("register_call_force_vip"));
                user.setGetFreeVideo(user2.optInt("get_free_video"));
                user.setAlready_buy_gold(user2.optInt("already_buy_gold"));
            }
        }
    }

    /**
     * Writes the cached User field by field into one editor and commits once, together with the
     * account history, so profile and history land in a single write. Does nothing before a User
     * exists. Each key here must match the one loadUser reads, or that field comes back as its
     * default.
     */
    public void saveUser() {
        if (user == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("mId", user.getId());
        ed.putString("mName", user.getName());
        ed.putString("mNickName", user.getNickName());
        ed.putString("mPhone", user.getPhone());
        ed.putString("mQQ", user.getQQ());
        ed.putString("mPassword", user.getPassword());
        ed.putInt("mSex", user.getSex());
        ed.putString("mAvatarUrl", user.getAvatarUrl());
        ed.putString("mAvatarState", user.getAvatarStatus());
        ed.putInt("mVipType", user.getVipType());
        ed.putString("mSessionId", user.getSessionId());
        ed.putString("mAge", user.getAge());
        ed.putString("mSignature", user.getSignature());
        ed.putString("mIsBinding", user.getIsBinding());
        ed.putString("weixinId", user.getmWeixinId());


        ed.putString("mHeight", user.getHeight());
        ed.putString("mIncome", user.getIncome());
        ed.putString("mMarried", user.getMarried());
        ed.putString("mProvince", user.getProvince());
        ed.putString("mCity", user.getCity());
        ed.putString("mJob", user.getJob());
        ed.putString("mEducation", user.getEducation());
        ed.putString("mBirthday", user.getBirthday());
        ed.putString("mWeight", user.getWeight());
        ed.putString("mConstellation", user.getConstellation());
        ed.putString("mQQShow", user.getQQShow());
        ed.putString("mWeixin", user.getWeixin());
        ed.putString("mWeiXinShow", user.getWeiXinShow());
        ed.putString("mPhoneShow", user.getPhoneShow());

        ed.putInt("mGiftCount", user.getGiftCount());
        ed.putInt("mVipBuyType", user.getVipBuyType());
        ed.putInt("mVipBuyTime", user.getVipBuyTime());
        ed.putInt("mIdentity", user.getIdentity());
        ed.putString("mAliPayId", user.getAliPayId());

        ed.putInt("mVideoPrice", user.getVideoPrice());
        ed.putInt("mAudioPrice", user.getAudioPrice());
        ed.putInt("mStampCount", user.getStampCount());
        ed.putBoolean("mHistoryMan", user.isHistoryMan());

        // These keys reuse the server field names instead of the m-prefixed style above; loadUser
        // reads the same names.
        ed.putInt("level", user.getLevel());
        ed.putInt("integral", user.getExp());
        ed.putString("is_disturb", user.getmIsDisturb());
        ed.putInt("noble", user.getNoble());
        ed.putInt("register_call_force_vip",user.getRegisterCallForceVip());
        ed.putInt("get_free_video", user.getGetFreeVideo());
        ed.putInt("already_buy_gold", user.getAlready_buy_gold());


        // Must run before commit so the history goes into the same write. It reads the old history
        // from prefs, which this editor has not yet changed.
        putAccountHistory(ed);


        ed.commit();
    }

    /**
     * Rebuilds the account_history JSON array of {uid, password} objects through a LinkedHashMap
     * keyed by uid, so duplicate uids collapse and order is kept. For example, stored uids [5, 7,
     * 9] with current user 7 come out as [5, 9, 7]. Any parse or JSON error is printed and nothing
     * is put into the editor, so the old history stays.
     */
    private void putAccountHistory(SharedPreferences.Editor sp) {
        try {
            String accountHistory = prefs.getString("account_history", "[]");
            AppLog.e("*****", "loadAccountHistory");
            LinkedHashMap<Integer, String> accountHistoryMap = new LinkedHashMap();
            JSONArray history = new JSONArray(accountHistory);

            int length = history.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = history.getJSONObject(i);
                accountHistoryMap.put(item.getInt("uid"), item.getString("password"));
            }

            // A plain put on an existing key keeps its old position; removing first makes the
            // current account the last, newest entry.
            accountHistoryMap.remove(user.getId());
            accountHistoryMap.put(user.getId(), user.getPassword());

            AppLog.e("*****", "accountHistoryMap: " + accountHistoryMap.keySet().toString());

            JSONArray newHistory = new JSONArray();
            Set<Map.Entry<Integer, String>> set = accountHistoryMap.entrySet();
            for (Map.Entry<Integer, String> entry : set) {
                JSONObject object = new JSONObject();
                object.put("uid", entry.getKey());
                object.put("password", entry.getValue());

                newHistory.put(object);
            }

            AppLog.e("*****", "saveAccountHistory: " + newHistory.length());
            sp.putString("account_history", newHistory.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTDGAAccout() {

    }

    /**
     * Overwrites every persisted field of the cached User from preferences, creating it if needed,
     * and returns that same object. Keys never written give the defaults shown, for example id 0,
     * sex 1, identity -1 and avatar status "0".
     */
    public User loadUser() {
        if (user == null) {
            user = new User();
        }
        user.setId(prefs.getInt("mId", 0));
        user.setName(prefs.getString("mName", ""));
        user.setNickName(prefs.getString("mNickName", ""));
        user.setPhone(prefs.getString("mPhone", ""));
        user.setQQ(prefs.getString("mQQ", ""));
        user.setSex(prefs.getInt("mSex", 1));
        user.setPassword(prefs.getString("mPassword", ""));
        user.setAvatarUrl(prefs.getString("mAvatarUrl", ""));
        user.setAvatarStatus(prefs.getString("mAvatarState", "0"));
        user.setVipType(prefs.getInt("mVipType", 0));
        user.setSessionId(prefs.getString("mSessionId", ""));
        user.setAge(prefs.getString("mAge", ""));
        user.setSignature(prefs.getString("mSignature", ""));
        user.setIsBinding(prefs.getString("mIsBinding", ""));
        user.setmWeixinId(prefs.getString("weixinId", ""));

        user.setHeight(prefs.getString("mHeight", ""));
        user.setIncome(prefs.getString("mIncome", ""));
        user.setMarried(prefs.getString("mMarried", ""));
        user.setProvince(prefs.getString("mProvince", ""));
        user.setCity(prefs.getString("mCity", ""));
        user.setJob(prefs.getString("mJob", ""));
        user.setEducation(prefs.getString("mEducation", ""));
        user.setBirthday(prefs.getString("mBirthday", ""));
        user.setWeight(prefs.getString("mWeight", ""));
        user.setConstellation(prefs.getString("mConstellation", ""));
        user.setQQShow(prefs.getString("mQQShow", ""));
        user.setWeixin(prefs.getString("mWeixin", ""));
        user.setWeiXinShow(prefs.getString("mWeiXinShow", ""));
        user.setPhoneShow(prefs.getString("mPhoneShow", ""));

        user.setGiftCount(prefs.getInt("mGiftCount", 0));
        user.setVipBuyType(prefs.getInt("mVipBuyType", 0));
        user.setVipBuyTime(prefs.getInt("mVipBuyTime", 0));
        user.setAliPayId(prefs.getString("mAliPayId", ""));
        user.setIdentity(prefs.getInt("mIdentity", -1));

        user.setVideoPrice(prefs.getInt("mVideoPrice", 0));
        user.setAudioPrice(prefs.getInt("mAudioPrice", 0));
        user.setStampCount(prefs.getInt("mStampCount", 0));
        user.setHistoryMan(prefs.getBoolean("mHistoryMan", false));

        user.setLevel(prefs.getInt("level", 0));
        user.setExp(prefs.getInt("integral", 0));
        user.setmIsDisturb(prefs.getString("is_disturb", "0"));
        user.setNoble(prefs.getInt("noble", 0));

        user.setRegisterCallForceVip(prefs.getInt("register_call_force_vip", 0));
        user.setGetFreeVideo(prefs.getInt("get_free_video", 0));
        user.setAlready_buy_gold(prefs.getInt("already_buy_gold", 0));

        return user;
    }

    /**
     * Only the flag is stored; getUser consults it to decide whether to read the saved profile.
     */
    public void setLogin(boolean isLogin) {
        setTDGAAccout();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("isLogin", isLogin);
        ed.commit();
    }

    /**
     * Stamps key with today's local date in the current user's JSON. isToday formats the date the
     * same way, so the two patterns must stay equal.
     */
    private void recordDate(String key) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = dateFormat.format(new Date());
        putDailyValue(key, nowDate);
    }

    /**
     * Read-modify-write of the JSON object stored under the current user's id as a string key, for
     * example id 1234 uses key "1234". An absent or empty entry starts a new object, and other
     * keys in it are kept. Each call commits synchronously. If the stored text fails to parse, the
     * JSONException is printed and nothing is written.
     */
    private void putDailyValue(String key, String value) {
        // Goes through getUser, so the key depends on which user is loaded; every user with id 0
        // shares key "0".
        int userId = AppUser.getInstance().getUser().getId();
        String sp = prefs.getString(String.valueOf(userId), null);
        SharedPreferences.Editor ed = prefs.edit();
        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(sp)) {
                json = new JSONObject(sp);
            }
            json.put(key, value);
            ed.putString(String.valueOf(userId), json.toString());
            ed.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when the key was never set, since getDailyValue then returns null or an empty string,
     * and neither equals a date.
     */
    private boolean isToday(String key) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = dateFormat.format(new Date());
        return nowDate.equals(getDailyValue(key));
    }

    /**
     * Returns null when the user has no entry at all. Returns an empty string when the entry lacks
     * key or fails to parse. Otherwise returns the stored string. Callers use TextUtils.isEmpty to
     * treat both misses alike.
     */
    private String getDailyValue(String key) {
        int userId = AppUser.getInstance().getUser().getId();
        String sp = prefs.getString(String.valueOf(userId), null);
        if (!TextUtils.isEmpty(sp)) {
            try {
                JSONObject json = new JSONObject(sp);
                return json.optString(key, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
        return null;
    }

    public void setOneKeySayHelloDate() {
        recordDate(ONEKEYSAYHELLO_SETTING_KEY);
    }

    public void setOneKeyNearbyDate() {
        recordDate(ONEKEYNEARBY_SETTING_KEY);
    }

    /**
     * Allowed once per calendar day: true until setOneKeySayHelloDate stamps today's date.
     */
    public boolean canOneKeySayHello() {
        return !isToday(ONEKEYSAYHELLO_SETTING_KEY);
    }

    public boolean canOneKeyNearby() {
        return !isToday(ONEKEYNEARBY_SETTING_KEY);
    }

    public boolean isLogin() {
        return prefs.getBoolean("isLogin", false);
    }

    public int getConcernTime() {
        return prefs.getInt("concernTime", 0);
    }

    public void setConcernTime(int concernTime) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("concernTime", concernTime);
        ed.commit();
    }

    public int getVisitTime() {
        return prefs.getInt("visitTime", 0);
    }

    public void setVisitTime(int visitTime) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("visitTime", visitTime);
        ed.commit();
    }

    //媒婆消息本地版本号
    public int getLocalMatchMakerMsgVersionNum() {
        // Kept in the per-user JSON without a date check; a missing value reads as 0.
        String str = getDailyValue("matchMakerMsgVersionNum");
        return TextUtils.isEmpty(str) ? 0 : Integer.valueOf(str);
    }

    public void setLocalMatchMakerMsgVersionNum(int versionNum) {
        putDailyValue("matchMakerMsgVersionNum", "" + versionNum);
    }

    //智能回复开关
    public int getChatReplyState() {
        // Reads the key that setDeployDspState writes; 0 when never set.
        return prefs.getInt("deployDspState", 0);
    }

    public void setDeployDspState(int state) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("deployDspState", state);
        ed.commit();
    }

    public void setChatReplyDate() {
        recordDate(CHAT_REPLY_SETTING_KEY);
    }

    public boolean hasChatReplied() {
        return isToday(CHAT_REPLY_SETTING_KEY);
    }

    /**
     * Treats the VIP buy time as Unix seconds. A buy time 31 days ago gives 31 whole days and
     * true, and 29 days gives false, because toDays truncates. A zero buy time means no record and
     * yields false.
     */
    public boolean isVipPassed30Days() {
        boolean Passed30Days = false;
        int buyTime = getUser().getVipBuyTime();
        if (buyTime != 0) {
            long nowTime = System.currentTimeMillis();
            // The 1000L literal makes the multiplication run in long, so large second values do
            // not overflow int.
            long time = nowTime - buyTime * 1000L;
            long days = (long) TimeUnit.MILLISECONDS.toDays(time);
            if (days >= 30) {
                Passed30Days = true;
            }
        }
        return Passed30Days;
    }

    public boolean hasVipRecord() {
        int buyTime = getUser().getVipBuyTime();
        return buyTime != 0;
    }

    public int getLastSayHelloTargetId() {
        return prefs.getInt("lastSayHelloTargetId", 0);
    }

    public void setLastSayHelloTargetId(int lastSayHelloTargetId) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("lastSayHelloTargetId", lastSayHelloTargetId);
        ed.commit();
    }

    public void setIsMsgSessionFiltered() {
        putDailyValue("isMsgSessionFiltered", "1");
    }

    /**
     * A missing value counts as "0". Once setIsMsgSessionFiltered writes "1", this returns true,
     * and no method in this class resets it or checks a date for it.
     */
    public boolean getIsMsgSessionFiltered() {
        String value = getDailyValue("isMsgSessionFiltered");
        value = TextUtils.isEmpty(value) ? "0" : value;
        return Integer.valueOf(value) > 0;
    }

    public boolean getIsForceUpgradeFlag() {
        return prefs.getBoolean("isForceUpgrade", false);
    }

    /**
     * apply writes to disk asynchronously, unlike the commit calls elsewhere. The in-memory value
     * is visible to getIsForceUpgradeFlag at once.
     */
    public void setForceUpgradeFlag() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("isForceUpgrade", true);
        ed.apply();
    }

    public void setAutoPay() {
        putDailyValue("autoPay", "1");
    }

    /**
     * Passes through getDailyValue unchanged, so it can be null when the user has no entry.
     */
    public String getPayType() {
        return getDailyValue("payType");
    }

    /**
     * Reads the list and count before stamping the date, because those getters reset both when the
     * stored date is not today. Stamping first would keep a previous day's list. Each id is
     * prepended with a comma: ids 3 then 8 on one day give "8,3," and targetNum 2.
     */
    public void setRequestPresentList(String userId) {
        //存入赠送的目标名单
        String presentList = getRequestPresentList();
        int targetNum = getTargetNum();
        recordDate(REQUEST_PRESENT_LIST);
        putDailyValue("requestPresent", userId + "," + presentList);

        putDailyValue("targetNum", "" + (targetNum + 1));
    }

    /**
     * Scoped to the REQUEST_PRESENT_LIST date. On a new day it clears the stored list and returns
     * an empty string, so even a read can write.
     */
    public String getRequestPresentList() {
        String value;
        if (isToday(REQUEST_PRESENT_LIST)) {
            value = getDailyValue("requestPresent");
        } else {
            value = "";
            putDailyValue("requestPresent", value);
        }
        return value;
    }

    /**
     * Follows the same day scope as the present list: on a new day it stores "0" and returns 0.
     */
    public int getTargetNum() {
        int targetNum;
        if (isToday(REQUEST_PRESENT_LIST)) {
            targetNum = TextUtils.isEmpty(getDailyValue("targetNum")) ? 0 : Integer.parseInt(getDailyValue("targetNum"));
        } else {
            targetNum = 0;
            putDailyValue("targetNum", "0");
        }
        return targetNum;
    }

    /**
     * Shares the REQUEST_PRESENT_LIST date with the present list, so both reset together on a new
     * day.
     */
    public String getYid() {
        String value;
        if (isToday(REQUEST_PRESENT_LIST)) {
            value = getDailyValue("Yid");
        } else {
            value = "";
            putDailyValue("Yid", value);
        }
        return value;
    }

    /**
     * Ids are wrapped in brackets so contains matches whole ids only: "[12]" is not found in
     * "[123]". New ids are prepended, so 12 then 7 give "[7],[12],", and a repeat within the day
     * is ignored.
     */
    public void setYid(String UserId) {
        String yid = getYid();
        recordDate(REQUEST_PRESENT_LIST);
        if (!yid.contains("[" + UserId + "]")) {
            putDailyValue("Yid", "[" + UserId + "]" + "," + yid);
        }
    }

    public void setLimitNum(int limitNum) {
        putDailyValue("mLimitNum", String.valueOf(limitNum));
    }

    /**
     * Defaults to 5 when never set. It has no date check, so a stored value persists across days.
     */
    public int getLimitNum() {
        String str = getDailyValue("mLimitNum");
        return TextUtils.isEmpty(str) ? 5 : Integer.parseInt(str);
    }

    /**
     * Has no date check and may return null when the user has no entry.
     */
    public String getPhotoUserId() {
        return getDailyValue("Pid");
    }

    /**
     * Keeps a bracketed, comma-separated list of ids with the newest first. pidNum only grows
     * through addPhotoNum, so once it reaches 60 every call first cuts the oldest entry. For
     * example, "[9],[4]," becomes "[9],", and adding 5 then gives "[5],[9],". If the id is already
     * present, nothing is saved, trimmed or not.
     */
    public void setPhotoUserId(String userId) {
        String pid = TextUtils.isEmpty(getPhotoUserId()) ? "" : getPhotoUserId();
        if (getPidNum() >= 60) {
            // Math.max covers an empty list, where lastIndexOf returns -1; substring(0, 0) then
            // gives an empty string.
            pid = pid.substring(0, Math.max(0, pid.lastIndexOf('[')));
        }
        if (!pid.contains("[" + userId + "]")) {
            pid = "[" + userId + "]" + "," + pid;
            AppLog.i("photoInfo", pid);
            putDailyValue("Pid", pid);
        }
    }

    /**
     * A plain counter without a date check, so it keeps growing across days.
     */
    private int getPidNum() {
        return TextUtils.isEmpty(getDailyValue("pidNum")) ? 0 : Integer.parseInt(getDailyValue("pidNum"));
    }

    /**
     * Reads today's count before stamping the date, so a count left from an earlier day is reset
     * to 0 first. VIP and non-VIP counts use separate keys, chosen by the user's VIP state at call
     * time.
     */
    public void addPhotoNum() {
        int todayPhotoNum = getTodayPhotoNum();
        recordDate(REQUEST_PHOTO_PRESENT);
        int pidNum = getPidNum();
        putDailyValue("pidNum", "" + (pidNum + 1));
        //更新今日已申请赠送图片的数量
        boolean isVip = AppUser.getInstance().getUser().isVip();
        if (isVip) {
            putDailyValue("todayVipPidNum", "" + (todayPhotoNum + 1));
        } else {
            putDailyValue("todayPidNum", "" + (todayPhotoNum + 1));
        }
    }

    /**
     * When the REQUEST_PHOTO_PRESENT stamp is not today, returns 0 and resets only the counter for
     * the current VIP state; the other state's counter keeps its stored value.
     */
    public int getTodayPhotoNum() {
        int todayPhotoNum = 0;
        if (isToday(REQUEST_PHOTO_PRESENT)) {
            boolean isVip = AppUser.getInstance().getUser().isVip();
            if (isVip) {
                if (!TextUtils.isEmpty(getDailyValue("todayVipPidNum"))) {
                    todayPhotoNum = Integer.parseInt(getDailyValue("todayVipPidNum"));
                }
            } else {
                if (!TextUtils.isEmpty(getDailyValue("todayPidNum"))) {
                    todayPhotoNum = Integer.parseInt(getDailyValue("todayPidNum"));
                }
            }
        } else {
            boolean isVip = AppUser.getInstance().getUser().isVip();
            if (isVip) {
                putDailyValue("todayVipPidNum", "0");
            } else {
                putDailyValue("todayPidNum", "0");
            }
        }
        return todayPhotoNum;
    }


    public void setConfigRequestTimeMillis(long time) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("configRequestTime", time);
        ed.commit();
    }

    public long getConfigRequestTimeMillis() {
        // 0 when never set.
        return prefs.getLong("configRequestTime", 0L);
    }

    //免费聊天轰炸次数
    public int getFreeChatNum() {
        // Stored directly in preferences under the user id followed by _free_chat_num, for example
        // "1234_free_chat_num". Each account on the device keeps its own count, outside the
        // per-user JSON.
        int num = getInstance().getSettings().getInt(getInstance().getUser().getId() + "_free_chat_num", 0);
        AppLog.e("aaa", "freeChatNum:" + num);
        return num;
    }

    public void setFreeChatNum(int num) {
        SharedPreferences.Editor edit = getInstance().getSettings().edit();
        edit.putInt(getInstance().getUser().getId() + "_free_chat_num", num);
        edit.commit();
    }

    /**
     * Persists the whole user, which also rewrites the account history; does nothing before a User
     * exists.
     */
    public void updateGold(int gold) {
        if (user != null) {
            user.setGiftCount(gold);
            saveUser();
        }
    }

}
