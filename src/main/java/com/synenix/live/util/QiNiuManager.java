/*
 * Uploads local files or byte arrays to Qiniu storage and reports the public URL of each stored
 * object. A caller first runs token(), which fetches an upload token and a download host from the
 * app server. The host is kept on the shared singleton, so a token() call must succeed before an
 * upload completes for the URL to carry the right host. Every public upload method goes through
 * uploadString or uploadBytes, which build a unique object key and pass the outcome to the
 * caller's UploadCallBack.
 */
package com.synenix.live.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.config.PayConfig;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QiNiuManager {
    /**
     * Category names; only IMAGES, AUDIO and VIDEO are used in this class, as key segments, and
     * suffixOf maps exactly those three to a file extension.
     */
    public static final String HEADIMG = "headImg";
    public static final String IDENTITYIMG = "identityImg";
    public static final String PHOTOS = "photos";
    public static final String EARNPHOTO = "earnPhoto";
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String BANNER = "banner";
    public static final String GIFT = "gift";
    public static final String PAYCALL_SCREEN = "paycall_screen";
    public static final String CHAT = "chat";
    public static final String OTHERS = "others";
    public static final String IMAGES = "images";


    public interface TokenCallBack {
        void tokenSuccess(String token);
    }

    public interface UploadCallBack {
        void uploadSuccess(String path);

        void uploadFail(int statusCode, String error);
    }

    private final String headPrefix = "head";
    private final String picPrefix = "pic";
    private final String audioPrefix = "audio";
    private final UploadManager uploadManager;
    private static QiNiuManager instance;
    private static String upToken;
    /**
     * Download host, set only by a successful token(); the success URL is this string followed
     * directly by the object key, with no separator inserted between them.
     */
    private String host;

    private QiNiuManager() {
        // With these thresholds a 1 MiB file goes up as four 256 KiB chunks, while anything up to
        // 512 KiB is sent in one request.
        Configuration config = new Configuration.Builder()
                .chunkSize(256 * 1024)        // 分片上传时，每片的大小
                .putThreshhold(512 * 1024)    // 启用分片上传阀值
                .connectTimeout(10)           // 链接超时，10秒
                .responseTimeout(10)          // 服务器响应超时，10秒
                .retryMax(0)                  // 不重试
                .build();

        uploadManager = new UploadManager(config);
    }

    public static synchronized QiNiuManager getInstance() {
        if (instance == null)
            instance = new QiNiuManager();
        return instance;
    }

    /**
     * @param token    上传token
     * @param type     七牛标识
     * @param filePath 七牛必须是string
     */
    public void uploadHead(String token, String type, final String filePath, final UploadCallBack callBack) {
        // Both head overloads and uploadPic use the IMAGES category, so head images get the same
        // images segment and .jpg extension as pictures.
        uploadString(type, token, filePath, IMAGES, callBack);
    }

    public void uploadHead(String token, String type, byte[] datas, final UploadCallBack callBack) {
        uploadBytes(type, token, datas, IMAGES, callBack);
    }

    public void uploadPic(String token, String type, final String filePath, final UploadCallBack callBack) {
        uploadString(type, token, filePath, IMAGES, callBack);
    }

    public void uploadAudio(String token, String type, final String filePath, final UploadCallBack callBack) {
        uploadString(type, token, filePath, AUDIO, callBack);
    }

    public void uploadVideo(String token, String type, final String filePath, final UploadCallBack callBack) {
        uploadString(type, token, filePath, VIDEO, callBack);
    }


    /**
     * Key layout is type_date_prefix_uid_millis plus extension, e.g. type headImg, user 42 and
     * prefix images give headImg_<yyyy-MM-dd>_images_42_<millis>.jpg. The current user must be
     * set, since its id is read here.
     */
    private void uploadString(String type, String token, final String filePath, String prefix, final UploadCallBack callBack) {
        int uid = AppUser.getInstance().getUser().getId();
        long currentTimeMillis = System.currentTimeMillis();
        // SimpleDateFormat is not thread-safe, so a fresh one per call keeps concurrent uploads
        // independent; the day follows the device's default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentTimeMillis));
        String path = type + "_" + time + "_" + prefix + "_" + uid + "_" + currentTimeMillis + suffixOf(prefix);

        uploadManager.put(filePath, path, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                // Success yields host plus the key echoed by the SDK; a failure passes the SDK's
                // status code and error text through unchanged. With a null callBack the result is
                // dropped and nothing is logged.
                if (info.isOK()) {
                    String url = host + key;
                    if (callBack != null) {
                        callBack.uploadSuccess(url);
                        AppLog.e("aaa", "qiniu_url:" + url);
                    }
                } else {
                    if (callBack != null) {
                        callBack.uploadFail(info.statusCode, info.error);
                        AppLog.e("aaa", "statusCode:" + info.statusCode + ",error:" + info.error);
                    }
                }
            }
        }, null);
    }


    /**
     * Same key scheme as uploadString but sends an in-memory array; unlike uploadString, a failure
     * is not logged.
     */
    private void uploadBytes(String type, String token, final byte[] data, String prefix, final UploadCallBack callBack) {
        int uid = AppUser.getInstance().getUser().getId();
        long currentTimeMillis = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentTimeMillis));
        String path = type + "_" + time + "_" + prefix + "_" + uid + "_" + currentTimeMillis + suffixOf(prefix);
        uploadManager.put(data, path, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                if (info.isOK()) {
                    String url = host + key;
                    if (callBack != null) {
                        callBack.uploadSuccess(url);
                        AppLog.e("aaa", "qiniu_url:" + url);
                    }
                } else {
                    if (callBack != null)
                        callBack.uploadFail(info.statusCode, info.error);
                }
            }
        }, null);
    }


    /**
     * Any other category gets no extension, so an OTHERS key ends with the millisecond value.
     */
    private String suffixOf(String prefix) {
        if (IMAGES.equals(prefix))
            return ".jpg";
        if (AUDIO.equals(prefix))
            return ".amr";
        if (VIDEO.equals(prefix))
            return ".mp4";
        return "";
    }



    /**
     * 获取上传token
     */
    public void token(final Context context, final TokenCallBack callBack) {
        // The parameters identify user, session, device, app build and channel; from and app_from
        // are fixed at 1.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        params.put("session_id", PayConfig.getSESSION_ID());
        // getDeviceId requires the READ_PHONE_STATE permission; without it the call throws a
        // SecurityException and no request is made.
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        params.put("imei", phoneMgr.getDeviceId());
        params.put("version_code", PayConfig.VERSION_CODE);
        params.put("channel", ChannelUtil.getInstance().getChannel());
        params.put("from", "1");
        params.put("name_type", Build.MODEL);
        params.put("app_from", "1");
        AppAsyncHttpHelper.httpsGet("/app/qiniu/upload_tokens.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object result) {
                // On a network failure or a non-200 code the loading dialog is dismissed and a
                // toast shown, but callBack is not invoked, so the caller receives no token.
                if (!success) {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(context, "网络异常");
                    return;
                }
                JSONObject json = (JSONObject) result;
                int code = json.optInt("code");
                if (code != 200) {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(context, json.optString("desc", "服务器异常"));
                    return;
                }

                // A missing upToken or host throws JSONException, which is only printed, so
                // callBack is skipped; when upToken exists but host is missing, upToken has
                // already been overwritten.
                try {
                    upToken = json.getJSONObject("data").getString("upToken");
                    host = json.getJSONObject("data").getString("host");
                    callBack.tokenSuccess(upToken);
                    AppLog.e("aaa", "qiniu---token:" + upToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
