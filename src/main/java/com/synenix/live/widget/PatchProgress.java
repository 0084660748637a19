/*
 * Shows a dialog that cannot be cancelled while it starts a patch download through SoPatchService
 * and follows its progress through broadcasts with the action "so_action_on_progress". show()
 * registers a ProgressReceiver and then starts the patch. The receiver's listener converts byte
 * counts into kilobytes for the bar and for the "current of max" label. On finish or failure the
 * receiver is unregistered and the field is nulled, and onStop does the same if the field is still
 * set. After a failure, the action text offers a full-version download through UpgradeUtil, and a
 * loading dialog is shown on the owning activity while it runs.
 */
package com.synenix.live.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.SoPatchService;
import com.synenix.live.util.UpgradeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchProgress extends Dialog {

    /**
     * The owner activity is kept apart from getContext() so the loading dialog can be shown on it
     * and its finishing state can be checked.
     */
    private Activity activity;
    private TextView statusText;
    private TextView actionText;
    private ProgressBar progressBar;
    private TextView lengthText;
    private TextView cancelActionText;

    private SoPatchService.ProgressReceiver progressReceiver;
    /**
     * At most one loading dialog exists at a time, because showLoading dismisses any earlier one
     * before creating a new one.
     */
    private CircleLoadingDialog loadingDialog;

    /**
     * The bar maximum is in kilobytes. It stays at 100 unless the saved settings or an onMax
     * broadcast supply a size.
     */
    private int maxProgress = 100;

    public PatchProgress(Activity context) {
        super(context);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_patch);

        initViews();
        adjustWindowWidth();
    }

    private void initViews() {
        // The dialog is not cancelable, so Back cannot close it while the patch runs. Only the
        // action texts call dismiss().
        setCancelable(false);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        lengthText = (TextView) findViewById(R.id.tv_length);
        statusText = (TextView) findViewById(R.id.tv_status);
        actionText = (TextView) findViewById(R.id.tv_action);
        cancelActionText = (TextView) findViewById(R.id.tv_action_cancel);

        progressBar.setProgress(0);

        // "empty" is the fallback when no patch info was saved, and it skips parsing so the
        // maximum keeps its default.
        String json = AppUser.getInstance().getSettings().getString("so_patch_json", "empty");
        if (!"empty".equals(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                long length = jsonObject.getLong("so_patch_so_zip_length");
                // This converts bytes to kilobytes with truncation: a length of 2,097,152 gives a
                // maximum of 2048. A missing key or bad JSON is only printed, and the old maximum
                // stays.
                setMaxProgress((int) (length / 1024));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        lengthText.setText(getContext().getString(R.string.txt_upgrade_length, 0, maxProgress));
    }

    private void adjustWindowWidth() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is 80% of the screen width in pixels; for example, a 1080 px screen gives 864.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(lp);
    }

    private void setMaxProgress(int progress) {
        this.maxProgress = progress;
        progressBar.setMax(maxProgress);
    }

    /**
     * current is in kilobytes, the same unit as maxProgress.
     */
    private void updateProgress(int current) {
        progressBar.setProgress(current);
        lengthText.setText(getContext().getString(R.string.txt_upgrade_length, current, maxProgress));
    }

    @Override
    public void show() {
        super.show();

        // Each call to show() registers a new receiver and starts a new patch run.
        startPatch();
    }

    private void startPatch() {
        progressReceiver = new SoPatchService.ProgressReceiver();
        IntentFilter filter = new IntentFilter("so_action_on_progress");
        getContext().registerReceiver(progressReceiver, filter);
        progressReceiver.setOnProgressListener(new SoPatchService.ProgressReceiver.OnProgressListener() {
            @Override
            public void onMax(int length) {
                Log.d("PatchProgress", "onMax: " + length);
                // Broadcast lengths are in bytes, so dividing by 1024 keeps the bar in kilobytes;
                // for example, 5,120 bytes become 5.
                int progress = length / 1024;
                setMaxProgress(progress);
            }

            @Override
            public void onProgress(int length) {
                Log.d("PatchProgress", "onProgress: " + length);
                int progress = length / 1024;
                updateProgress(progress);
            }

            @Override
            public void onFailure(String failureMsg) {
                // The receiver is unregistered once and the field is cleared, so onStop does not
                // unregister it a second time, which would throw.
                if (progressReceiver != null) {
                    getContext().unregisterReceiver(progressReceiver);
                    progressReceiver = null;
                }
                showPatchFailure(failureMsg);
            }

            @Override
            public void onFinish() {
                Log.d("PatchProgress", "onFinish: unregisterReceiver");
                if (progressReceiver != null) {
                    getContext().unregisterReceiver(progressReceiver);
                    progressReceiver = null;
                }
                showPatchSuccess();
            }
        });
        // The receiver is registered and its listener is set before the service starts, so every
        // broadcast from this run finds a listener.
        SoPatchService.startPatchByUser(getContext());
    }

    private void showPatchFailure(String msg) {
        statusText.setText("视频组件升级失败: " + msg);
        // The action text doubles as a retry button. This click listener stays in place after a
        // failed full download, so tapping it again runs downloadFullVersion again.
        actionText.setVisibility(View.VISIBLE);
        actionText.setText("去下载完整版");
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusText.setText("正在下载完整版");
                actionText.setText("正在下载...");
                downloadFullVersion();
            }
        });
    }

    private void showLoading() {
        // A dialog cannot be shown on a finishing activity, so nothing is shown then.
        if (isActivityAlive()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            loadingDialog = new CircleLoadingDialog(activity);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        if (isActivityAlive() && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    private void downloadFullVersion() {
        showLoading();
        // On success, both the loading dialog and this dialog close. On failure, this dialog stays
        // open and a cancel option appears that only dismisses it.
        UpgradeUtil.checkAppUpgrade(activity, new UpgradeUtil.OnUpgradeListener() {
            @Override
            public void onFailure() {
                dismissLoading();
                statusText.setText("下载完整版失败");
                actionText.setText("重新下载");
                //免升级
                cancelActionText.setVisibility(View.VISIBLE);
                cancelActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            @Override
            public void onSuccess() {
                dismissLoading();
                dismiss();
            }
        }, true);
    }

    private void showPatchSuccess() {
        statusText.setText("视频组件升级完成,快去视频吧");
        // The bar is filled to the maximum whatever progress was last reported.
        progressBar.setProgress(maxProgress);
        lengthText.setText(getContext().getString(R.string.txt_upgrade_length, maxProgress, maxProgress));
        actionText.setVisibility(View.VISIBLE);
        actionText.setText("完成");
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ApplicationUtil.showCenterToast(getContext(), "视频组件升级完成,快去视频吧!!");
            }
        });
    }

    @Override
    protected void onStop() {
        // This releases the receiver if the dialog stops before a finish or failure broadcast
        // arrives.
        if (progressReceiver != null) {
            getContext().unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        super.onStop();
    }
}
