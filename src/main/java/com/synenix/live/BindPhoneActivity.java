/*
 * Lets the user bind or change the account's phone number in two steps: a text code is requested
 * for the typed number, then the number and code are posted for verification. Both requests first
 * pass the same eleven-digit check, show a loading dialog, and post with the current user id; each
 * response handler closes the dialog. The backToNav flag, read from the launching intent, sets the
 * title and button text. It also decides whether a successful bind restarts at MainActivity and
 * where the back action goes.
 */
package com.synenix.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.synenix.live.widget.TimerButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView verifyButton;
    private TextView initTitle;
    private EditText phoneInput;
    /**
     * Holds the verification code the user types, not a phone number; verifyAndBind reads it as
     * the code.
     */
    private EditText bindPhone;
    private TimerButton sendCodeButton;
    private View statusBarView;
    /**
     * Set once in setupTitle from the "isBack2Nav" extra, defaulting to false; exitPage and
     * handleBindResponse branch on it.
     */
    private boolean backToNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        pageName = "绑定手机";
        // Views must be looked up first, because setupTitle writes into initTitle and verifyButton
        // and those fields are null until initViews runs.
        initViews();
        setupTitle();

    }


    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        initTitle = (TextView) findViewById(R.id.header_tv_title);
        phoneInput = (EditText) findViewById(R.id.edt_mobile_verify_num);
        bindPhone = (EditText) findViewById(R.id.edt_mobile_verify_code);
        sendCodeButton = (TimerButton) findViewById(R.id.btn_mobile_verify_begin);
        verifyButton = (TextView) findViewById(R.id.tv_mobile_verify);

        backButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        // A non-zero value from the transparent color resource tints the system bar; zero falls
        // back to showing the in-layout status bar view.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this,initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }



    private void setupTitle() {
        Intent mIntent = getIntent();
        backToNav = mIntent.getBooleanExtra("isBack2Nav", false);
        // A first-time bind (the extra is set, or the user's isBinding is "0") shows the bind
        // title and a login button. Every other case shows the change-phone title and keeps the
        // layout's button text.
        if (backToNav || "0".equals(AppUser.getInstance().getUser().getIsBinding())) {
            initTitle.setText("绑定手机");
            verifyButton.setText("登录");
        } else {
            initTitle.setText("更换手机");
        }
    }

    public int initStatusBarColor() {/*初始化状态栏颜色*/
        return getResources().getColor(R.color.transparent);
    }

    /**
     * Above KitKat, sizes the placeholder view to the system status bar height so content starts
     * below a fully transparent immersive bar; older levels leave the view as laid out.
     */
    public void setCustomStatusBar() {
        /*显示自定义的StatusBar*/
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            final LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    // 发送验证码短信
    private void sendSmsCode() {
        // An invalid number only shows a toast; no request is sent and no dialog appears.
        if (isPhoneValid()) {
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            params.put("phone", phoneInput.getText().toString().trim());
            params.put("type", "1");
            // Dismissed first thing in handleSendSmsResponse, whatever the outcome.
            ApplicationUtil.createLoadingDialog(this).show();
            AppAsyncHttpHelper.httpsPost("/app/user/send_sms.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean success, Object data) {
                    sendSmsCallback(success, (JSONObject) data);
                }

                public void sendSmsCallback(boolean success, JSONObject object) {
                    handleSendSmsResponse(success, object);
                }
            });

        } else {
            ApplicationUtil.showToast(this, "请输入正确的手机号码!");
        }
    }


    /**
     * The countdown starts only on transport success, a top-level code of 200 (a missing code
     * reads as -1) and data.result equal to 1. A server failure shows the top-level desc. A
     * missing data object or result field ends in a printed stack trace with no toast.
     */
    private void handleSendSmsResponse(boolean success, JSONObject object) {
        ApplicationUtil.dismissLoadingDialog();
        if (!success) {
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }
        int code = object.optInt("code", -1);
        if (code != 200) {
            ApplicationUtil.showToast(this, object.optString("desc", "服务器异常"));
            return;
        }
        try {
            JSONObject data_obj = object.getJSONObject("data");
            if (data_obj.getInt("result") == 1) {
                ApplicationUtil.hideKeyboard(this, sendCodeButton.getWindowToken());
                sendCodeButton.startCountDown();
            } else {
                ApplicationUtil.showToast(this, object.optString("desc", "服务器异常"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 绑定手机
    private void verifyAndBind() {
        if (isPhoneValid()) {
            String verifyCode = bindPhone.getText().toString().trim();
            if (TextUtils.isEmpty(verifyCode)) {
                ApplicationUtil.showToast(this, "请输入验证码!");
                return;
            }
            ApplicationUtil.createLoadingDialog(this).show();
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            params.put("phone", phoneInput.getText().toString().trim());
            params.put("authcode", verifyCode);
            AppAsyncHttpHelper.httpsPost("/app/user/phone_verify.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean success, Object data) {
                    bindPhoneCallback(success, (JSONObject) data);
                }

                public void bindPhoneCallback(boolean success, JSONObject object) {
                    handleBindResponse(success, object);
                }
            });
        } else {
            ApplicationUtil.showToast(this, "请输入正确的手机号码!");
        }
    }


    /**
     * Runs the same checks as the text-code handler, except a missing result reads as -1 and fails
     * with the verification-failed text when desc is absent. On success the returned data replaces
     * the stored user, which is then saved. With backToNav every open activity is finished and
     * MainActivity started; otherwise the page stays open.
     */
    private void handleBindResponse(boolean success, JSONObject object) {
        AppLog.e("aaa","bindPhone:"+object);
        ApplicationUtil.dismissLoadingDialog();
        if (!success) {
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }
        int code = object.optInt("code", -1);
        if (code != 200) {
            ApplicationUtil.showToast(this, object.optString("desc", "服务器异常"));
            return;
        }
        try {
            JSONObject data_obj = object.getJSONObject("data");
            int result = data_obj.optInt("result", -1);
            if (result != 1) {
                ApplicationUtil.showToast(this, object.optString("desc", "验证失败"));
                return;
            }
            AppUser.getInstance().parseUser(data_obj);
            AppUser.getInstance().saveUser();
            ApplicationUtil.showToast(this, "绑定成功");
            if (backToNav) {
                LokApp.getInstance().finishAllActivity();
                ApplicationUtil.jumpToActivity(this, MainActivity.class, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 判断手机号码有效性
    private boolean isPhoneValid() {
        // Trims the input and needs exactly eleven digits starting with 1: "13812345678" passes,
        // while "1381234567" (ten digits) and "+8613812345678" fail.
        String phone = phoneInput.getText().toString().trim();
        String s = "^1\\d{10}$";
        Pattern p = Pattern.compile(s);
        Matcher m = p.matcher(phone);
        return m.matches();
    }


    /**
     * Shared by the header back button and the system back key. Outside the nav flow it always
     * returns RESULT_OK with "mobile_verify" set to true, whether or not a bind succeeded on this
     * visit.
     */
    private void exitPage() {
        if (backToNav) {
            ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
        } else {
            Intent i = new Intent();
            i.putExtra("mobile_verify", true);
            setResult(Activity.RESULT_OK, i);
        }
        LokApp.getInstance().removeActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mobile_verify_begin:
                sendSmsCode();
                break;
            case R.id.header_img_btn_back:
                exitPage();
                break;
            case R.id.tv_mobile_verify:
                verifyAndBind();
                break;
            default:
                break;
        }
    }

    /**
     * Does not call super, so exitPage fully replaces the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        exitPage();
    }

}
