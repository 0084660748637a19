/*
 * Downloads an update APK on an IntentService worker thread and reports progress through a
 * notification and broadcasts. startActionUpgrade passes the URL in an intent, and onHandleIntent
 * checks the action and runs the download synchronously. The download clears any earlier APK,
 * shows a progress notification, streams the body to disk, then posts either an install or a
 * failure notification. The file counts as complete only when its byte count equals Content-Length
 * and its package name and signatures match the installed app. ProgressReceiver turns the
 * broadcasts back into listener calls for any screen that registers it.
 */
package com.synenix.live.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.Constants;
import com.synenix.live.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpgradeIntentService extends IntentService {

    /**
     * Set by showDownloadNotification, and every later notification method relies on it, so that
     * call must come first.
     */
    private NotificationManager notificationManager;
    private Notification notification;
    private boolean downloadComplete;

    public UpgradeIntentService() {
        super("UpgradeIntentService");
    }

    /**
     * The action and extra key strings here must match the ones checked in onHandleIntent.
     */
    public static void startActionUpgrade(Context context, String downloadUrl) {
        Intent intent = new Intent(context, UpgradeIntentService.class);
        intent.setAction("com.info.liao.util.update.action.UPGRADE");
        intent.putExtra("com.info.liao.util.update.extra.PARAM", downloadUrl);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an intent with any other action, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.info.liao.util.update.action.UPGRADE".equals(action)) {
                final String param = intent.getStringExtra("com.info.liao.util.update.extra.PARAM");
                handleUpgrade(param);
            }
        }
    }

    private void handleUpgrade(String param) {
        startDownload(param);
        Log.d("UpgradeIntentService", "handleActionUpgrade: start download...");
    }

    public void startDownload(String downloadUrl) {
        // The file is cleared and the notification manager is set before any request is made, so
        // even an immediate failure can post its notification.
        prepareDownloadFile();
        showDownloadNotification();

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();

        // Asking for identity encoding keeps the body unencoded, so the number of bytes read can
        // be compared with Content-Length.
        Request request = new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept-Encoding", "identity")
                .url(downloadUrl)
                .build();

        Call call = client.newCall(request);
        // execute blocks until the response arrives, so the download runs on this service's
        // worker thread and finishes before onHandleIntent returns.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                e.printStackTrace();
                showFailureNotification();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A length of -1 means the server sent no Content-Length. Without it there is no
                // percentage and no size to check the file against, so the body is closed and the
                // download is reported as failed.
                if (response.body().contentLength() == -1L) {
                    response.body().close();
                    showFailureNotification();
                } else {
                    writeResponseToFile(response);
                }
            }
        };
        // Both outcomes go through the callback object directly on this thread, and an IOException
        // from execute is routed to onFailure.
        try {
            callback.onResponse(call, call.execute());
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    private void writeResponseToFile(Response response) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        // 储存下载文件的目录
        String fileName = AppUtil.getAppName(this) + ".apk";
        String savePath = Constants.LOCAL_ROOT + "download/";

        int total = 0;
        long contentLength = response.body().contentLength();
        // The maximum and the later progress broadcasts carry byte counts, not percentages, so a
        // listener sees contentLength and running totals.
        sendMaxBroadcast((int) contentLength);
        try {
            is = response.body().byteStream();
            File file = new File(savePath, fileName);
            fos = new FileOutputStream(file);
            int progress = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                total += len;
                // Multiplying by 100L does the math in long, so total * 100 cannot overflow int.
                int prog = (int) (total * 100L / contentLength);
                // 下载中，进度每增加约10%才更新一次
                if (progress != 0 && prog - 1 <= progress) {
                    continue;
                }
                progress += 10;
                updateProgressNotification(prog);
                sendProgressBroadcast(total);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs and posts the final notification, which reports
            // failure because total falls short.
        } finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This check runs after the streams are closed, so the file is complete on disk. A
            // short read, an empty body or a signature mismatch each lead to the failure
            // notification.
            downloadComplete = (total > 0) && (total == contentLength)
                    && matchesInstalledSignature(new File(savePath, fileName));
            if (downloadComplete) {// 下载完成，通知安装
                showInstallNotification();
            } else {
                showFailureNotification();
            }
            Log.d("UpgradeIntentService", "onResponse: 下载完成了？ " + downloadComplete);
        }
    }

    private boolean matchesInstalledSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // The archive is rejected if it cannot be parsed, carries no signatures, or names a
            // different package than this app.
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same signatures in the same order. A NameNotFoundException
            // for the app's own package counts as a mismatch.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showDownloadNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(this)
                .setTicker("版本更新下载")
                .setContentTitle(AppUtil.getAppName(this))
                .setContentText("正在下载中...")
                .setProgress(100, 0, false)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setOngoing(true)
                .build();
        // All notifications share id 0, so each one replaces the previous one instead of stacking.
        notificationManager.notify(0, notification);
    }

    private void updateProgressNotification(int progress) {
        notification = new NotificationCompat.Builder(this)
                .setContentTitle(AppUtil.getAppName(this))
                .setContentText("正在下载中...")
                .setProgress(100, progress, false)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setOngoing(true)
                .build();
        notificationManager.notify(0, notification);
    }

    private void showInstallNotification() {
        // 储存下载文件的目录
        String fileName = AppUtil.getAppName(this) + ".apk";
        String savePath = Constants.LOCAL_ROOT + "download/";
        File file = new File(savePath, fileName);

        // The intent opens the saved APK with the package-archive MIME type.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a notification rather
        // than from an activity context.
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with this intent's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A max and progress of zero remove the progress bar, and setting ongoing to false lets
        // the user dismiss the notification.
        notification = new NotificationCompat.Builder(this)
                .setContentTitle(AppUtil.getAppName(this))
                .setContentText("点击安装")
                .setProgress(0, 0, false)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .build();
        notificationManager.notify(0, notification);
        sendFinishBroadcast();
    }

    private void showFailureNotification() {
        notification = new NotificationCompat.Builder(this)
                .setContentTitle(AppUtil.getAppName(this))
                .setContentText("下载失败")
                .setProgress(0, 0, false)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setOngoing(false)
                .build();
        notificationManager.notify(0, notification);
        sendFailureBroadcast();
    }

    private void prepareDownloadFile() {
        // 储存下载文件的目录
        String fileName = AppUtil.getAppName(this) + ".apk";
        String savePath = Constants.LOCAL_ROOT + "download/";
        File dir = new File(savePath);
        // A missing directory is created; otherwise a leftover APK with the same name is deleted
        // before the new download.
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            File file = new File(savePath, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void sendMaxBroadcast(int max) {
        // All four broadcasts share one action. EXTRA_KEY names the extra that holds the value,
        // and ProgressReceiver uses it to choose the listener call.
        Intent intent = new Intent(ProgressReceiver.ACTION_ON_PROGRESS);
        intent.putExtra(ProgressReceiver.EXTRA_KEY, ProgressReceiver.EXTRA_MAX);
        intent.putExtra(ProgressReceiver.EXTRA_MAX, max);
        sendBroadcast(intent);
    }

    private void sendProgressBroadcast(int progress) {
        Intent intent = new Intent(ProgressReceiver.ACTION_ON_PROGRESS);
        intent.putExtra(ProgressReceiver.EXTRA_KEY, ProgressReceiver.EXTRA_PROGRESS);
        intent.putExtra(ProgressReceiver.EXTRA_PROGRESS, progress);
        sendBroadcast(intent);
    }

    private void sendFailureBroadcast() {
        Intent intent = new Intent(ProgressReceiver.ACTION_ON_PROGRESS);
        intent.putExtra(ProgressReceiver.EXTRA_KEY, ProgressReceiver.EXTRA_FAILURE);
        sendBroadcast(intent);
    }

    private void sendFinishBroadcast() {
        Intent intent = new Intent(ProgressReceiver.ACTION_ON_PROGRESS);
        intent.putExtra(ProgressReceiver.EXTRA_KEY, ProgressReceiver.EXTRA_FINISH);
        sendBroadcast(intent);
    }

    public static class ProgressReceiver extends BroadcastReceiver {

        public static final String ACTION_ON_PROGRESS = "action_on_progress";
        public static final String EXTRA_KEY = "extra_key";
        public static final String EXTRA_MAX = "extra_max";
        public static final String EXTRA_PROGRESS = "extra_progress";
        public static final String EXTRA_FAILURE = "extra_failure";
        public static final String EXTRA_FINISH = "extra_finish";

        private OnProgressListener listener;

        public void setOnProgressListener(OnProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a listener every broadcast is dropped, so setOnProgressListener must be
            // called before updates are wanted.
            if (intent == null || listener == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_ON_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (EXTRA_MAX.equals(key)) {
                    // A missing value falls back to 100 for the maximum and to 0 for progress.
                    int max = intent.getIntExtra(EXTRA_MAX, 100);
                    listener.onMax(max);
                } else if (EXTRA_PROGRESS.equals(key)) {
                    int progress = intent.getIntExtra(EXTRA_PROGRESS, 0);
                    listener.onProgress(progress);
                } else if (EXTRA_FAILURE.equals(key)) {
                    listener.onFailure();
                } else if (EXTRA_FINISH.equals(key)) {
                    listener.onFinish();
                }
            }
        }

        /**
         * onMax receives the total bytes and onProgress the bytes written so far; onFailure and
         * onFinish each end a download.
         */
        public interface OnProgressListener {
            void onMax(int max);
            void onProgress(int progress);
            void onFailure();
            void onFinish();
        }
    }
}
