/*
 * Shows a screenshot whose file path arrives in the launching intent, lets the user pick one of
 * five reason labels and add free text, then uploads the reason, text and screenshot file for the
 * given user id. The currently chosen label is held in selectedLabel, and submitting needs one to
 * be chosen. A non-cancelable loading dialog covers the upload and is closed either by the
 * response handler or when the file cannot be attached. When the server reports success, the user
 * id is passed to insertWhiteList and the activity finishes with FLAG true; back and cancel finish
 * with FLAG false.
 */
package com.synenix.live;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.CircleLoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity implements View.OnClickListener {

    private ImageView shotView;
    private TextView pornLabel,
            disgustLabel,
            nakedLabel,
            politicsLabel,
            otherLabel,
            selectedLabel;
    private EditText reasonInput;
    private CircleLoadingDialog loadingDialog;
    private String shotPath, userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags keep the display on and let the screen appear over the lock screen while the
        // report is being filled in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_report);
        ((TextView) findViewById(R.id.header_tv_title)).setText("举报");
        shotView = (ImageView) findViewById(R.id.iv_shot);
        pornLabel = (TextView) findViewById(R.id.tv_porn);
        disgustLabel = (TextView) findViewById(R.id.tv_disgust);
        nakedLabel = (TextView) findViewById(R.id.tv_naked);
        politicsLabel = (TextView) findViewById(R.id.tv_polity);
        otherLabel = (TextView) findViewById(R.id.tv_other);
        reasonInput = (EditText) findViewById(R.id.et_reason);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        pornLabel.setOnClickListener(this);
        disgustLabel.setOnClickListener(this);
        nakedLabel.setOnClickListener(this);
        politicsLabel.setOnClickListener(this);
        otherLabel.setOnClickListener(this);
        // Both extras are read once here and reused by submitReport, so a later upload sends this
        // same file path and user id.
        shotPath = getIntent().getStringExtra("SHOT");
        userId = getIntent().getStringExtra("USER_ID");
        Bitmap bitmap = BitmapFactory.decodeFile(shotPath);
        shotView.setImageBitmap(bitmap);
    }

    /**
     * Keeps a single selection: the previous label is cleared before the new one is marked, and
     * tapping the already chosen label just leaves it selected.
     */
    private void selectReason(TextView label) {
        if (selectedLabel != null) selectedLabel.setSelected(false);
        label.setSelected(true);
        selectedLabel = label;
    }

    private void submitReport() {
        // With no reason chosen only a prompt toast appears and no request is made.
        if (selectedLabel == null) {
            ApplicationUtil.showToast(this, "请选择您的举报原因");
        } else {
            try {
                loadingDialog = new CircleLoadingDialog(this);
                // The dialog cannot be dismissed by the user, so it stays up until
                // handleReportResponse or the catch block below dismisses it.
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                params.put("user_id", userId);
                // The reason sent is the label's visible text, not an id, so changing a label's
                // text changes what the server receives.
                params.put("user_reason", selectedLabel.getText().toString());
                params.put("extend", reasonInput.getText().toString());
                // Attaching the file can throw FileNotFoundException, which is handled in the
                // catch block below.
                params.put("screenshot", new File(shotPath));
                AppAsyncHttpHelper.httpsPost("/app/report/tipoff2.php", params, new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean isSuccess, Object data) {
                        // The callback data is cast to JSONObject before it is handed to the
                        // response handler.
                        onReportResponse(isSuccess, (JSONObject) data);
                    }

                    public void onReportResponse(boolean isSuccess, JSONObject data) {
                        handleReportResponse(isSuccess, data);
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                ApplicationUtil.showToast(this, "上传图片异常，请重新截取图片");
            }
        }
    }

    private void handleReportResponse(boolean isSuccess, JSONObject data) {
        // The dialog is dismissed first, whatever the outcome.
        loadingDialog.dismiss();
        if (!isSuccess) {
            ApplicationUtil.showToast(this, "网络连接不可用");
        } else {
            // Success needs both code 200 and data.result equal to 1; any other reply only shows
            // the toast and leaves the screen open for another try.
            if (data.optInt("code") == 200) {
                JSONObject dJson = data.optJSONObject("data");
                if (dJson != null && dJson.optInt("result") == 1) {
                    // Kept so that UserDetailsActivity refuses a second report of this user.
                    DaoUtils.getChatTargetManager().insertWhiteList(Integer.parseInt(userId));
                    finishWithResult(true);
                }
            }
            // The server's desc text is shown on every successful HTTP reply, including after
            // finishWithResult has already been called.
            ApplicationUtil.showToast(this, data.optString("desc"));
        }
    }

    private void finishWithResult(boolean result) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("FLAG", result);
        resultIntent.putExtras(bundle);
        // Callers tell a submitted report (FLAG true) from a cancelled one (FLAG false) through
        // result code 49 and the FLAG extra.
        setResult(49, resultIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // All five reason labels share one branch, because selectReason only needs the clicked
        // view.
        switch (v.getId()) {
            case R.id.tv_porn:
            case R.id.tv_disgust:
            case R.id.tv_naked:
            case R.id.tv_polity:
            case R.id.tv_other:
                selectReason((TextView) v);
                break;
            case R.id.header_img_btn_back:
            case R.id.tv_cancel:
                finishWithResult(false);
                break;
            case R.id.tv_submit:
                submitReport();
                break;
        }
    }
}
