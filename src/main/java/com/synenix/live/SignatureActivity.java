/*
 * Edits the user's signature. The incoming "signature" extra fills the input, and a text watcher
 * keeps a remaining-character counter up to date. The save button posts the uid and the text to
 * edit_info.php. On a 200 reply the returned user data is parsed and saved on a background
 * executor, and the activity then reports result code 33 with the new text. The back button and
 * system back report result code 32 with an empty string.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;

    private TextView saveButton, charCountView;
    private EditText signatureInput;
    private ImageView clearButton;

    /**
     * Used only to compute the remaining-character counter.
     */
    private final int maxLength = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        pageName = "签名页";
        initViews();
        // Tinting is used only when the resource color is nonzero; otherwise setCustomStatusBar
        // sizes a placeholder view.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            // 自定义颜色
            setCustomStatusBar();
        }
        // Dark status bar mode is applied on both branches.
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews() {
        // Defaults to an empty string so the input and the counter have a value when no extras
        // arrive.
        String signature = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            signature = bundle.getString("signature");
        }

        statusBarView = findViewById(R.id.status_bar_view);
        saveButton = (TextView) findViewById(R.id.tv_top_right);

        signatureInput = (EditText) findViewById(R.id.editTxt_sign_content);
        charCountView = (TextView) findViewById(R.id.tv_sign_content_num);
        clearButton = (ImageView) findViewById(R.id.img_sign_content_del);

        signatureInput.setText(signature);
        signatureInput.requestFocus();
        // The counter shows 50 minus the length, so a 12-character signature shows 38; the watcher
        // below keeps it current on every edit.
        charCountView.setText(String.valueOf(maxLength - signature.length()));

        clearButton.setOnClickListener(this);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        signatureInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                charCountView.setText(String.valueOf(maxLength - s.length()));
            }
        });
    }

    @Override
    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    @Override
    public void setCustomStatusBar() {
        // Only above KITKAT. The placeholder's parent must be a LinearLayout for this cast, and
        // the placeholder's height is set to the status bar height so the content begins below the
        // bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int bar_height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = bar_height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0);
        }
    }

    /**
     * The result code travels with the signature extra; closing is left to LokApp.removeActivity
     * rather than a direct finish().
     */
    private void finishWithResult(String signature, int code){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("signature", signature);
        intent.putExtras(bundle);
        setResult(code, intent);
        LokApp.getInstance().removeActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                // Code 32 with an empty string means the user left without saving.
                finishWithResult("", 32);
                break;
            case R.id.tv_top_right:
                submitSignature();
                break;
            case R.id.img_sign_content_del:
                // Clearing the text fires the watcher, which resets the counter to 50.
                signatureInput.setText("");
                break;
        }

    }
    private void submitSignature() {
        ApplicationUtil.createLoadingDialog(SignatureActivity.this).show();
        //请求参数
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // The uid comes from the current AppUser.
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));//用户uid
        params.put("signature", signatureInput.getText().toString());
        AppAsyncHttpHelper.httpsPost("/app/user/edit_info.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean success, Object jsonObject) {
                forwardEditResult(success, (JSONObject) jsonObject);
            }

            public void forwardEditResult(boolean success, JSONObject jsonObject) {
                handleEditResult(success, jsonObject);
            }


        });

    }

    private void handleEditResult(boolean success, JSONObject jsonObject) {
        // The reply is logged before the loading dialog is dismissed.
        AppLog.e("aaa", "EDIT_INFO:" + jsonObject);
        ApplicationUtil.dismissLoadingDialog();
        if (!success) {
            ApplicationUtil.showToast(SignatureActivity.this, "网络异常");
        } else {
            // optInt returns 0 when code is absent, so a reply without a code takes the error
            // path, which falls back to a fixed message when desc is missing.
            int code = jsonObject.optInt("code");
            if (code != 200) {
                ApplicationUtil.showToast(SignatureActivity.this, jsonObject.optString("desc", "网络异常"));
            } else {

                try {
                    final JSONObject data = jsonObject.getJSONObject("data");
                    //更新数据
                    ApplicationUtil.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppUser.getInstance().parseUser(data);
                            AppUser.getInstance().saveUser();
                            finishWithResult(signatureInput.getText().toString(), 33);

                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back reports 32 through finishWithResult instead of the default
        // close.
        finishWithResult("", 32);
    }
}
