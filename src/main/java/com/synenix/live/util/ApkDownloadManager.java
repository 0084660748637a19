package com.synenix.live.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.synenix.live.UserConfigManager;
import com.synenix.live.application.LokApp;

/**
 * 安装包下载, 交给系统 DownloadManager, 进度和完成都显示在通知栏.
 */
public class ApkDownloadManager {

    private static final String PROMOTION_APK_NAME = "promotion.apk";

    private ApkDownloadManager() {
    }

    /**
     * 开通会员后的推广应用下载: downloads the apk at the user config's "promotion_apk_url" into the
     * public Download directory. Nothing happens when no address is configured.
     */
    public static void startAppPromotion(Context context) {
        UserConfigManager configManager = LokApp.getInstance().getUserConfigManager();
        String url = configManager == null ? null : configManager.getPromotionApkUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, PROMOTION_APK_NAME);
        downloadManager.enqueue(request);
    }
}
