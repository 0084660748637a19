package com.synenix.live.util;

import android.text.TextUtils;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.AppUser;
import com.synenix.live.application.LokApp;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 应用访问服务器的入口. Every request to the app's own server goes through here: the path is
 * resolved against the current server host by AsyncHttpHelper (https://host + path), the common
 * parameters below are added, and the result reaches the listener on the main thread.
 *
 * Common parameters, each added only when the caller has not set it:
 * uid and session_id (while logged in), version_code, channel, package and device_id.
 */
public class AppAsyncHttpHelper {

    private static final String KEY_DEVICE_ID = "DEVICE_ID";

    private AppAsyncHttpHelper() {
    }

    public static void httpsGet(String url, AsyncHttpHelper.RequestParams params,
                                AsyncHttpHelper.OnHttpListener<JSONObject> listener) {
        AsyncHttpHelper.getInstance().httpsGet(url, FormatRequestParams(params), listener);
    }

    /**
     * POST as multipart form; the common parameters also guarantee the body is never empty.
     */
    public static void httpsPost(String url, AsyncHttpHelper.RequestParams params,
                                 AsyncHttpHelper.OnHttpListener<JSONObject> listener) {
        AsyncHttpHelper.getInstance().httpsPost(url, FormatRequestParams(params), listener);
    }

    /**
     * GET on a full address outside the app's server; no common parameters are added.
     */
    public static void getByAbsoluteUrl(String url, AsyncHttpHelper.RequestParams params,
                                        AsyncHttpHelper.OnHttpListener<JSONObject> listener) {
        AsyncHttpHelper.getInstance().getByAbsoluteUrl(url, params, listener);
    }

    /**
     * Returns params (a new one for null) with the common parameters added.
     */
    public static AsyncHttpHelper.RequestParams FormatRequestParams(AsyncHttpHelper.RequestParams params) {
        AsyncHttpHelper.RequestParams result = AsyncHttpHelper.FormatRequestParams(params);
        LokApp app = LokApp.getInstance();
        if (AppUser.getInstance().isLogin()) {
            putIfAbsent(result, "uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            putIfAbsent(result, "session_id", AppUser.getInstance().getUser().getSessionId());
        }
        putIfAbsent(result, "version_code", String.valueOf(AppUtil.getVersionCode(app)));
        putIfAbsent(result, "channel", ChannelUtil.getInstance().getChannel());
        putIfAbsent(result, "package", app.getPackageName());
        putIfAbsent(result, "device_id", generateDeviceId());
        return result;
    }

    private static void putIfAbsent(AsyncHttpHelper.RequestParams params, String key, String value) {
        if (!params.getWrapperParams().containsKey(key) && !TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * 设备号: the Android id when there is one, otherwise a random id made once and kept in the
     * preferences, so the value stays the same across launches.
     */
    public static String generateDeviceId() {
        String deviceId = AppUtil.getHardwareId(LokApp.getInstance());
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = PreferenceHelper.getInstance().getString(KEY_DEVICE_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                PreferenceHelper.getInstance().putString(KEY_DEVICE_ID, deviceId);
            }
        }
        return deviceId;
    }

    /**
     * Cancels every running request; the next request builds a fresh client.
     */
    public static void destroy() {
        AsyncHttpHelper.destroy();
    }
}
