package com.synenix.live.util;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.synenix.live.AppUser;
import com.synenix.live.application.LokApp;

import java.io.File;

import org.json.JSONObject;

/**
 * so 补丁的下载与安装服务. The patch description is the "so_patch_json" setting (zip url, name,
 * length and md5s). Steps: download the zip to external storage, unzip it into a private
 * directory, copy the libraries for this device's ABI into LokApp.getCustomAbiDir() and check
 * their md5s, then add that directory to the class loader's library path.
 *
 * Progress goes out as "so_action_on_progress" broadcasts whose "so_extra_key" names the extra
 * that carries the value: "so_extra_max" and "so_extra_progress" (bytes, sent by
 * SoPatchManager), "so_extra_failure" (a message) and "so_extra_finish".
 */
public class SoPatchService extends IntentService {

    private static final String TAG = "SoPatchService";

    private static final String ACTION_PATCH_BY_USER = "com.synenix.live.so.action.PATCH_BY_USER";
    private static final String ACTION_ON_PROGRESS = "so_action_on_progress";
    private static final String EXTRA_KEY = "so_extra_key";
    private static final String EXTRA_MAX = "so_extra_max";
    private static final String EXTRA_PROGRESS = "so_extra_progress";
    private static final String EXTRA_FAILURE = "so_extra_failure";
    private static final String EXTRA_FINISH = "so_extra_finish";

    private static final String STEP_DOWNLOAD_OK = "so_patch_so_zip_download_ok";
    private static final String STEP_INSTALL_OK = "so_patch_so_install_ok";

    public SoPatchService() {
        super("SoPatchService");
    }

    /**
     * 用户在升级弹框中触发的补丁安装.
     */
    public static void startPatchByUser(Context context) {
        Intent intent = new Intent(context, SoPatchService.class);
        intent.setAction(ACTION_PATCH_BY_USER);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_PATCH_BY_USER.equals(intent.getAction())) {
            patch();
        }
    }

    private void patch() {
        String url = SoPatchManager.checkUrl();
        String jsonStr = AppUser.getInstance().getSettings().getString("so_patch_json", "empty");
        if (url.length() == 0 || "empty".equals(jsonStr)) {
            sendFailure("没有可用的视频组件");
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            String zipName = json.getString("so_patch_so_zip_name");
            JSONObject fileMd5s = new JSONObject(json.getString("so_patch_file_md5s"));
            File zipFile = new File(Environment.getExternalStorageDirectory(), zipName);

            // A zip already downloaded and checked is reused.
            if (!SoPatchManager.checkStepStatus(STEP_DOWNLOAD_OK) || !zipFile.exists()) {
                if (!SoPatchManager.downloadSync(url, zipFile.getAbsolutePath())) {
                    sendFailure("下载失败");
                    return;
                }
            }

            File unzipDir = getDir("so_patch", MODE_PRIVATE);
            if (!SoPatchManager.unZipFile(zipFile, unzipDir.getAbsolutePath() + File.separator)) {
                sendFailure("解压失败");
                return;
            }

            File abiDir = LokApp.getInstance().getCustomAbiDir();
            if (!SoPatchManager.installNativeLibraryAbi(unzipDir.getAbsolutePath(), abiDir, fileMd5s)) {
                sendFailure("校验失败");
                return;
            }
            if (!SoPatchManager.installNativeLibraryAbiPath(this, abiDir)) {
                sendFailure("加载失败");
                return;
            }
            SoPatchManager.updateStepStatus(STEP_INSTALL_OK, true);
            sendFinish();
        } catch (Exception e) {
            Log.e(TAG, "patch failed", e);
            sendFailure("补丁信息有误");
        }
    }

    private void sendFailure(String msg) {
        Intent intent = new Intent(ACTION_ON_PROGRESS);
        intent.putExtra(EXTRA_KEY, EXTRA_FAILURE);
        intent.putExtra(EXTRA_FAILURE, msg);
        sendBroadcast(intent);
    }

    private void sendFinish() {
        Intent intent = new Intent(ACTION_ON_PROGRESS);
        intent.putExtra(EXTRA_KEY, EXTRA_FINISH);
        sendBroadcast(intent);
    }

    /**
     * 接收补丁进度广播, 转给 OnProgressListener.
     */
    public static class ProgressReceiver extends BroadcastReceiver {

        private OnProgressListener listener;

        public void setOnProgressListener(OnProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null || !ACTION_ON_PROGRESS.equals(intent.getAction())) {
                return;
            }
            String key = intent.getStringExtra(EXTRA_KEY);
            if (EXTRA_MAX.equals(key)) {
                listener.onMax(intent.getIntExtra(EXTRA_MAX, 0));
            } else if (EXTRA_PROGRESS.equals(key)) {
                listener.onProgress(intent.getIntExtra(EXTRA_PROGRESS, 0));
            } else if (EXTRA_FAILURE.equals(key)) {
                listener.onFailure(intent.getStringExtra(EXTRA_FAILURE));
            } else if (EXTRA_FINISH.equals(key)) {
                listener.onFinish();
            }
        }

        public interface OnProgressListener {
            void onMax(int length);

            void onProgress(int length);

            void onFailure(String failureMsg);

            void onFinish();
        }
    }
}
