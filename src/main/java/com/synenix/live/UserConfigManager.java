package com.synenix.live;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.bean.Consume;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.AsyncHttpHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器下发的用户配置. It is filled from the session's "info_config" (SplashActivity) and from
 * the "data" of /app/misc/config.php (login, profile completion, and updateConfig); each parse
 * merges its keys over the earlier ones.
 *
 * Keys read:
 * <ul>
 * <li>"ratio" (int, coins per yuan), "tax" (fraction), "msg_cost_type" (int),
 * "refresh_interval" (seconds)</li>
 * <li>switches given as 0/1: "need_check", "on_market", "check_vip_in_main", "video_vip_func",
 * "audio_vip_func", "background_notification", "activity_tips", "h5_game_show"</li>
 * <li>addresses and contacts: "activity_url", "rank_url", "service_url", "h5_url",
 * "service_phone", "service_qq", "promotion_apk_url"; "deposit_switch" and "shop_switch" (1 QQ,
 * 2 phone, 3 web)</li>
 * <li>"scroll_content" (array of texts with "[昵称]"), "geo" (object such as {"[[市]]": "..."}),
 * "geo_place_districts" (array of texts)</li>
 * <li>"gold_consume" and "vip_consume": arrays of Consume objects</li>
 * <li>"config": per type ("job", "education", "income", "marry", "limit_register" ...) an object
 * mapping each label to its value, in display order, e.g. {"本科": "3"}</li>
 * <li>"arrange_config": per type ("age", "height", "weight") a range {"min", "max", "unit"}; its
 * labels are min..max with the unit appended, and a label's value is its number</li>
 * </ul>
 */
public class UserConfigManager {

    /** updateConfig 两次请求之间至少间隔的时间 */
    private static final long CONFIG_REQUEST_INTERVAL = 10 * 60 * 1000L;

    private JSONObject config = new JSONObject();
    private boolean parsed;

    /**
     * Merges the given keys over the current config. A null object changes nothing.
     */
    public synchronized void parseConfig(JSONObject newConfig) {
        if (newConfig == null) {
            return;
        }
        try {
            Iterator<String> keys = newConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                config.put(key, newConfig.get(key));
            }
            parsed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the config from /app/misc/config.php while logged in, at most once every ten
     * minutes; LokApp calls it whenever an activity stops.
     */
    public void updateConfig() {
        if (!AppUser.getInstance().isLogin()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - AppUser.getInstance().getConfigRequestTimeMillis() < CONFIG_REQUEST_INTERVAL) {
            return;
        }
        AppUser.getInstance().setConfigRequestTimeMillis(now);
        AppAsyncHttpHelper.httpsGet("/app/misc/config.php", null, new AsyncHttpHelper.OnHttpListener<JSONObject>() {
            @Override
            public void onHttpListener(boolean success, JSONObject response) {
                AppLog.e("aaa", "CONFIG:" + response);
                if (success && response != null && response.optInt("code") == 200) {
                    parseConfig(response.optJSONObject("data"));
                }
            }
        });
    }

    /**
     * True once a config holding both consume lists has been parsed.
     */
    public synchronized boolean isFullConfigured() {
        return parsed && config.has("gold_consume") && config.has("vip_consume");
    }

    // ---------------------------------------------------------------- 数值

    /**
     * 金币与人民币的比例; 未配置时为 1.
     */
    public synchronized int getRatio() {
        return config.optInt("ratio", 1);
    }

    /**
     * 提现税点, 小数, 例如 0.2 表示 20%.
     */
    public synchronized double getTax() {
        return config.optDouble("tax", 0);
    }

    public synchronized int getMsgCostType() {
        return config.optInt("msg_cost_type", 0);
    }

    /**
     * 发现页自动刷新间隔, 单位秒.
     */
    public synchronized int getRefreshInterval() {
        return config.optInt("refresh_interval", 0);
    }

    // ---------------------------------------------------------------- 开关

    public synchronized boolean isNeedCheck() {
        return config.optInt("need_check", 0) == 1;
    }

    /**
     * 应用市场审核模式.
     */
    public synchronized boolean onMarket() {
        return config.optInt("on_market", 0) == 1;
    }

    public synchronized boolean isCheckVipStatusInMainActivity() {
        return config.optInt("check_vip_in_main", 1) == 1;
    }

    /**
     * 视频通话是否仅限 VIP; 未配置时仅限 VIP.
     */
    public synchronized boolean isVideoVipFunc() {
        return config.optInt("video_vip_func", 1) == 1;
    }

    /**
     * 语音通话是否仅限 VIP; 未配置时仅限 VIP.
     */
    public synchronized boolean isAudioVipFunc() {
        return config.optInt("audio_vip_func", 1) == 1;
    }

    /**
     * 应用在后台时是否仍弹出来电/消息通知.
     */
    public synchronized boolean isBackgroundNotificationEnable() {
        return config.optInt("background_notification", 1) == 1;
    }

    public synchronized boolean isActivityTips() {
        return config.optInt("activity_tips", 0) == 1;
    }

    public synchronized boolean getH5GameShow() {
        return config.optInt("h5_game_show", 0) == 1;
    }

    /**
     * 客服方式: 1 QQ, 2 电话, 3 在线客服页面.
     */
    public synchronized int getDepositSwitch() {
        return config.optInt("deposit_switch", 0);
    }

    public synchronized int getShopSwitch() {
        return config.optInt("shop_switch", 0);
    }

    // ---------------------------------------------------------------- 地址与联系方式

    public synchronized String getActivityUrl() {
        return config.optString("activity_url", "");
    }

    public synchronized String getRankUrl() {
        return config.optString("rank_url", "");
    }

    public synchronized String getServiceUrl() {
        return config.optString("service_url", "");
    }

    /**
     * Null when no H5 game address is configured.
     */
    public synchronized String getH5Url() {
        return config.has("h5_url") ? config.optString("h5_url") : null;
    }

    /**
     * 开通会员后推广下载的应用安装包地址; 未配置时为 "".
     */
    public synchronized String getPromotionApkUrl() {
        return config.optString("promotion_apk_url", "");
    }

    public synchronized String getServicePhoneNum() {
        return config.optString("service_phone", "");
    }

    public synchronized String getServiceQQ() {
        return config.optString("service_qq", "");
    }

    // ---------------------------------------------------------------- 列表

    /**
     * 滚动公告模板, 其中 "[昵称]" 由调用方替换; 未配置时为空列表.
     */
    public synchronized List<String> getScrollContent() {
        return toStringList(config.optJSONArray("scroll_content"));
    }

    /**
     * 地理占位符的值, 例如 getGeoConfig("[[市]]") 为用户所在城市; 未配置时为 "".
     */
    public synchronized String getGeoConfig(String key) {
        JSONObject geo = config.optJSONObject("geo");
        return geo == null ? "" : geo.optString(key, "");
    }

    public synchronized List<String> getGeoPlaceDistricts() {
        return toStringList(config.optJSONArray("geo_place_districts"));
    }

    public synchronized List<Consume> getGoldConsumeArray() {
        return toConsumeList(config.optJSONArray("gold_consume"));
    }

    public synchronized List<Consume> getVipConsumeArray() {
        return toConsumeList(config.optJSONArray("vip_consume"));
    }

    // ---------------------------------------------------------------- 选项

    /**
     * The labels of a "config" type in display order; empty when the type is not configured.
     */
    public synchronized String[] getConfigArray(String type) {
        JSONObject options = getOptions(type);
        List<String> labels = new ArrayList<>();
        Iterator<String> keys = options.keys();
        while (keys.hasNext()) {
            labels.add(keys.next());
        }
        return labels.toArray(new String[labels.size()]);
    }

    /**
     * The value of a "config" label, "0" when the type or label is unknown.
     */
    public synchronized String getConfigValue(String type, String label) {
        return getOptions(type).optString(label, "0");
    }

    private JSONObject getOptions(String type) {
        JSONObject all = config.optJSONObject("config");
        JSONObject options = all == null ? null : all.optJSONObject(type);
        return options == null ? new JSONObject() : options;
    }

    /**
     * The labels min..max of an "arrange_config" range, each with the range's unit, e.g.
     * "170cm"; empty when the type is not configured.
     */
    public synchronized String[] getArrangeConfigArray(String type) {
        JSONObject range = getRange(type);
        if (range == null) {
            return new String[0];
        }
        int min = range.optInt("min");
        int max = range.optInt("max");
        String unit = range.optString("unit", "");
        List<String> labels = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            labels.add(i + unit);
        }
        return labels.toArray(new String[labels.size()]);
    }

    /**
     * The whole number an arranged label starts with, e.g. "170" for "170cm", "170" or, as
     * AboutFriendActivity shows a loaded range, "170 cm" and "20 岁"; "0" when it starts with none.
     */
    public synchronized String getArrangeConfigValue(String type, String label) {
        Matcher number = Pattern.compile("^\\d+").matcher(label == null ? "" : label.trim());
        return number.find() ? String.valueOf(Integer.parseInt(number.group())) : "0";
    }

    private JSONObject getRange(String type) {
        JSONObject all = config.optJSONObject("arrange_config");
        return all == null ? null : all.optJSONObject(type);
    }

    private static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    private static List<Consume> toConsumeList(JSONArray array) {
        if (array == null) {
            return new ArrayList<>();
        }
        List<Consume> list = new Gson().fromJson(array.toString(), new TypeToken<List<Consume>>() {
        }.getType());
        return list == null ? new ArrayList<Consume>() : list;
    }
}
