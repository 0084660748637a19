/*
 * Drives the download of an app update: show opens the dialog and starts the download by
 * registering a receiver for the "action_on_progress" broadcast and starting UpgradeIntentService
 * with the URL. The receiver's total and progress values are divided by 1024 before they reach the
 * bar and the length text. On failure or finish the receiver is unregistered and the dialog
 * switches to retry or install buttons; the cancel button appears only when cancelVisible was 0.
 * If the dialog is detached while a download is still pending, the receiver is unregistered there.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.Constants;
import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.UpgradeIntentService;

import java.io.File;

/**
 * 更新软件进度指示
 */
public class UpgradeProgress extends Dialog {
    private ProgressBar progressBar;
    private TextView lengthText;
    private TextView statusText;
    private TextView cancelButton;
    private TextView installButton;
    private UpgradeIntentService.ProgressReceiver progressReceiver;
    private String downloadUrl;
    /**
     * Only 0 makes the cancel button appear after a failure or a finished download.
     */
    private int showCancel;
    /**
     * Download size after the division by 1024; it stays 0 until onMax arrives.
     */
    private int maxProgress;

    public UpgradeProgress(Context context, String downloadUrl, int cancelVisible) {
        super(context);
        this.downloadUrl = downloadUrl;
        this.showCancel = cancelVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_upgrade);
        initViews();
        adjustWidth();
    }

    private void initViews() {
        // The back key cannot close the dialog; after a failure or finish, only the cancel button
        // dismisses it.
        setCancelable(false);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        lengthText = (TextView) findViewById(R.id.tv_length);
        statusText = (TextView) findViewById(R.id.tv_status);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        installButton = (TextView) findViewById(R.id.tv_install);
        progressBar.setProgress(0);
        // Before onMax this shows 0 of 0.
        lengthText.setText(getContext().getString(R.string.txt_upgrade_length, 0, maxProgress));
    }

    private void adjustWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        double widthRadio = 0.8;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        params.width = (int) (dm.widthPixels * widthRadio);
        window.setAttributes(params);
    }

    private void setMaxProgress(int max) {
        this.maxProgress = max;
        // progressBar is set in onCreate, so onMax must not arrive before the dialog has been
        // created.
        progressBar.setMax(this.maxProgress);
    }

    private void setProgressValue(int progress) {
        progressBar.setProgress(progress);
        lengthText.setText(getContext().getString(R.string.txt_upgrade_length, progress,
                maxProgress));
    }

    @Override
    public void show() {
        super.show();
        // Starting after super.show means onCreate has run and the views the callbacks update
        // already exist.
        startDownload();
    }

    private void startDownload() {
        // A new receiver is made on each call; the retry button calls this again only after the
        // previous receiver was unregistered in onFailure.
        progressReceiver = new UpgradeIntentService.ProgressReceiver();
        IntentFilter filter = new IntentFilter("action_on_progress");
        getContext().registerReceiver(progressReceiver, filter);
        progressReceiver.setOnProgressListener(new UpgradeIntentService.ProgressReceiver.OnProgressListener() {
            @Override
            public void onMax(int max) {
                Log.d("UpgradeProgress", "onMax: " + max);
                // Integer division: a total of 5300000 gives a max of 5175.
                setMaxProgress(max / 1024);
            }

            @Override
            public void onProgress(int progress) {
                Log.d("UpgradeProgress", "onProgress: " + progress);
                setProgressValue(progress / 1024);
            }

            @Override
            public void onFailure() {
                // Unregistering before clearing the field keeps onDetachedFromWindow from
                // unregistering the same receiver again.
                getContext().unregisterReceiver(progressReceiver);
                progressReceiver = null;
                showFailure();
            }

            @Override
            public void onFinish() {
                Log.d("UpgradeProgress", "onFinish: unregisterReceiver");
                getContext().unregisterReceiver(progressReceiver);
                progressReceiver = null;
                showFinish();
            }
        });
        UpgradeIntentService.startActionUpgrade(getContext(), downloadUrl);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Non-null only while a download is still running, since onFailure and onFinish clear the
        // field.
        if (progressReceiver != null) {
            getContext().unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
    }

    /**
     * 下载失败状态
     */
    private void showFailure() {
        statusText.setText("下载失败");
        if (showCancel == 0) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        // The listener is set even when the button stays hidden; it only dismisses.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        installButton.setVisibility(View.VISIBLE);
        installButton.setText("重新下载");
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts a new receiver and service run and hides both buttons until the
                // next outcome; the bar keeps its last value.
                startDownload();
                statusText.setText("正在下载");
                cancelButton.setVisibility(View.GONE);
                installButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 下载完成状态
     */
    private void showFinish() {
        statusText.setText("下载完成");
        // Fills the bar and sets the text to max of max whatever the last progress value was.
        progressBar.setProgress(maxProgress);
        lengthText.setText(getContext().getString(R.string.txt_upgrade_length, maxProgress,
                maxProgress));
        if (showCancel == 0) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        installButton.setVisibility(View.VISIBLE);
        installButton.setText("立即安装");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the path from LOCAL_ROOT plus "download/" and the app name with ".apk",
                // then hands that file to ApplicationUtil for installation.
                String apkName = AppUtil.getAppName(getContext()) + ".apk";
                String dir = Constants.LOCAL_ROOT + "download/";
                File file = new File(dir, apkName);
                ApplicationUtil.installOrUpdateApk(getContext(), file);
            }
        });
    }
}
