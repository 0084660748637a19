/*
 * Lets the signed-in user bind an Alipay account. The user types the picture captcha to request an
 * SMS code to the stored phone, which starts a 120-second countdown on the send button. Then the
 * user enters the account, accepted as a mobile number or an email, and the SMS code, confirms in
 * a dialog, and bind_alipay.php is posted. Each request shows a loading dialog that its result
 * handler dismisses; a successful bind stores the account on the current user and offers to go to
 * withdrawal. The captcha image URL carries uid and session_id and reloads on tap.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.InputCheckUtil;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.ThemeDialog;
import com.synenix.live.widget.TimerButton;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAliActivity extends BaseActivity implements View.OnClickListener {
    private EditText accountInput;
    private TextView bindButton;
    private EditText captchaInput;
    private EditText smsCodeInput;
    private ImageView captchaImage;
    private TimerButton sendButton;
    private TextView phoneHint;
    private TextView titleText;
    private View statusBarView;
    private ImageView backButton;
    /**
     * These three fields hold the latest inputs read in onClick; the request builders read them
     * rather than the views.
     */
    private String alipayId = "";
    private String authCode = "";
    private String captchaCode = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_ali);
        initViews();
        int initStatusBarColor = initStatusBarColor();
        if (initStatusBarColor != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor);
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        accountInput = (EditText) findViewById(R.id.et_bind_ali_account);
        bindButton = (TextView) findViewById(R.id.tv_bind_ali_bind);
        captchaInput = (EditText) findViewById(R.id.et_bind_ali_code);
        smsCodeInput = (EditText) findViewById(R.id.et_bind_ali_code_get);
        captchaImage = (ImageView) findViewById(R.id.imgv_bind_ali_code);
        sendButton = (TimerButton) findViewById(R.id.btn_bind_ali_send);
        phoneHint = (TextView) findViewById(R.id.tv_bind_ali_user_phone);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        titleText.setText("绑定支付宝");
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        backButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Countdown length in milliseconds, 120 seconds.
        sendButton.setDuration(120 * 1000L);
        sendButton.setTextAfter("(秒)");
        sendButton.setTextBefore("发送");
        String phone = AppUser.getInstance().getUser().getPhone();
        if (TextUtils.isEmpty(phone)) {
            phoneHint.setText("您还未绑定手机信息，请前往资料页绑定");
        } else {
            // Masks the middle: keeps the first 3 characters and everything from index 7, so an
            // 11-digit number shows its first three and last four digits around ****. The phone
            // must have at least 7 characters for these substrings.
            String phoneFront = phone.substring(0, 3);
            String phoneLast = phone.substring(7, phone.length());
            String hintPhone = phoneFront + "****" + phoneLast;
            phoneHint.setText("将向你的手机：" + hintPhone + "发送验证码");
        }
        ImageHelper.loadCodeImage(buildCaptchaUrl(), captchaImage, 0);
        captchaImage.setOnClickListener(this);
    }

    /**
     * 修改状态栏为全透明
     */
    public int initStatusBarColor() {
        // Returning 0 makes onCreate take the setCustomStatusBar branch instead of tinting.
        return 0;
    }

    public void setCustomStatusBar() {
        // From API 20 the header's placeholder view is given the status bar height so the layout
        // clears the bar; older versions leave it untouched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = statusHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bind_ali_send:
                // The captcha text must be non-empty before an SMS is requested; it travels with
                // the request as captch_code.
                captchaCode = captchaInput.getText().toString();
                if (!TextUtils.isEmpty(captchaCode)) {
                    sendSmsCode();
                } else {
                    Toast.makeText(BindAliActivity.this, "请输入图片中的验证码", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.header_img_btn_back:
                // Back goes through LokApp's activity list rather than finish(), as
                // BaseActivity.onBackPressed does.
                LokApp.getInstance().removeActivity(BindAliActivity.this);
                break;
            case R.id.imgv_bind_ali_code:
                ImageHelper.loadCodeImage(buildCaptchaUrl(), captchaImage, 0);
                break;
            case R.id.tv_bind_ali_bind:
                alipayId = accountInput.getText().toString();
                authCode = smsCodeInput.getText().toString();
                // The account passes if it matches either the mobile or the email pattern; only
                // then is the SMS code checked for emptiness and the confirm dialog shown.
                if (!InputCheckUtil.regexMobileNum(alipayId) && !InputCheckUtil.regexEmail(alipayId)) {
                    Toast.makeText(BindAliActivity.this, "请输入正确格式的账号", Toast.LENGTH_LONG).show();
                } else if (!TextUtils.isEmpty(authCode)) {
                    showBindConfirmDialog();
                } else {
                    Toast.makeText(BindAliActivity.this, "请输入短信验证码", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void bindAlipay() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("session_id", AppUser.getInstance().getUser().getSessionId());
        params.put("alipay_id", alipayId);
        params.put("auth_code", authCode);
        AppLog.i("bindAli", "alipay_id=" + alipayId);
        ApplicationUtil.createLoadingDialog(BindAliActivity.this).show();
        // The response is passed with its success flag to onBindResult, which also dismisses the
        // loading dialog shown just above.
        AppAsyncHttpHelper.httpsPost("/app/paycall/bind_alipay.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean success, Object data) {
                handleResponse(success, (JSONObject) data);
            }

            public void handleResponse(boolean success, JSONObject data) {
                AppLog.i("bindAli", data.toString());
                onBindResult(success, data);
            }
        });
    }

    private void showBindConfirmDialog() {
        new ThemeDialog(BindAliActivity.this).setTitle("敬告").setMessageTips(Html.fromHtml(getString(R.string.text_bind_ali_dialog_tips) + alipayId)).setItems(new String[]{"返回", "确认"}).setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(int which) {
                // Only index 1, the confirm button, posts the bind; any other index does nothing
                // here.
                if (which == 1) {
                    bindAlipay();
                }
            }
        }).show();
    }

    private String buildCaptchaUrl() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("session_id", AppUser.getInstance().getUser().getSessionId());
        // Parameters go into the query string of an https URL on the shared server host; only the
        // base part is logged.
        String paramStr = AsyncHttpHelper.getParamFormatString(params);
        String baseUrl = "https://" + com.cj.lib.app.Constants.SERVER_URL + "/app/paycall/captch_code.php";
        String url = baseUrl + "?" + paramStr;
        AppLog.e("BindAliActivityCaptchaCodeUrl------------->", baseUrl);
        return url;
    }

    private void sendSmsCode() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("app_name", LokApp.getInstance().getAppNameDesc());
        // The code is sent to the phone stored on the user, not to anything typed on this screen.
        params.put("phone", AppUser.getInstance().getUser().getPhone());
        params.put("type", "5");
        params.put("captch_code", captchaCode);
        AppLog.i("c", params.toString());
        ApplicationUtil.createLoadingDialog(BindAliActivity.this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/send_sms.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean success, Object data) {
                handleResponse(success, (JSONObject) data);
            }

            public void handleResponse(boolean success, JSONObject data) {
                AppLog.i("requestVerifyCode", data.toString());
                onSendSmsResult(success, data);
            }
        });
    }

    private void onSendSmsResult(boolean success, JSONObject data) {
        ApplicationUtil.dismissLoadingDialog();
        if (!success) {
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }
        // A missing code reads as -1 and so fails; any code other than 200 shows the server's desc
        // or a default text.
        int code = data.optInt("code", -1);
        if (code != 200) {
            String desc = data.optString("desc", "服务器异常");
            ApplicationUtil.showToast(BindAliActivity.this, desc);
            return;
        }
        try {
            // Only data.result == 1 hides the keyboard and starts the countdown; a missing data
            // object or result ends in the JSONException catch with no message, the loading dialog
            // already dismissed.
            int result = data.getJSONObject("data").getInt("result");
            if (result == 1) {
                ApplicationUtil.hideKeyboard(this, sendButton.getWindowToken());
                sendButton.startCountDown();
            } else {
                String desc = data.optString("desc", "服务器异常");
                ApplicationUtil.showToast(BindAliActivity.this, desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBindResult(boolean success, JSONObject data) {
        ApplicationUtil.dismissLoadingDialog();
        if (!success) {
            String errorDesc = "网络错误，请检查网络";
            ApplicationUtil.showToast(BindAliActivity.this, errorDesc, 0);
            return;
        }
        // desc is read once and reused as the message for every failure path and for the success
        // dialog; an empty value is replaced by a generic text.
        String desc = data.optString("desc");
        if (TextUtils.isEmpty(desc)) {
            desc = "请求失败，请稍后再试";
        }
        // optInt defaults to 0 here, so a missing code counts as a failure like any non-200 value.
        int code = data.optInt("code");
        if (code != 200) {
            ApplicationUtil.showToast(BindAliActivity.this, desc, 0);
            return;
        }
        JSONObject result = data.optJSONObject("data");
        if (result == null) {
            ApplicationUtil.showToast(BindAliActivity.this, desc, 0);
            return;
        }
        // result 1 saves the account on the current AppUser and shows the withdraw dialog; result
        // 2 opens LokApp's account dialog; any other value is ignored.
        int code2 = result.optInt("result");
        if (code2 == 1) {
            AppUser.getInstance().getUser().setAliPayId(alipayId);
            showWithdrawDialog(desc);
        } else if (code2 == 2) {
            LokApp.getInstance().showAccountDialog();
        }
    }

    private void showWithdrawDialog(String desc) {
        new ThemeDialog(this).setMessageTips(desc).setItems(new String[]{"先等等", "马上提现"}).setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(int which) {
                if (which == 1) {
                    // Choosing withdrawal opens WithdrawActivity and removes this screen through
                    // LokApp; choosing to wait simply finishes it.
                    ApplicationUtil.jumpToActivity(BindAliActivity.this, WithdrawActivity.class, null);
                    LokApp.getInstance().removeActivity(BindAliActivity.this);
                } else {
                    BindAliActivity.this.finish();
                }
            }
        }).show();
    }
}
