/*
 * Lets a user sign in with a phone number and an SMS code. The number field is prefilled from the
 * "login_phone" setting, which savePhone writes after each successful login. The send-code button
 * posts to send_sms.php and, on success, starts a 120-second countdown on that button; the login
 * text posts the number and code to login.php. Both requests check the number with isPhoneValid,
 * show a loading dialog that their response handler dismisses first, and treat a response as good
 * only when the transport succeeded, "code" is 200 and data.result is an accepted value.
 */
package com.synenix.live;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.synenix.live.application.LokApp;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.TimerButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机验证码登录页
 */
public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private ImageView backButton;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TimerButton sendCodeButton;
    private TextView verifyTextView;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);

        pageName="手机登录";

        initViews();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        phoneEdit = (EditText) findViewById(R.id.edt_mobile_verify_num);
        codeEdit = (EditText) findViewById(R.id.edt_mobile_verify_code);
        sendCodeButton = (TimerButton) findViewById(R.id.btn_mobile_verify_begin);
        verifyTextView = (TextView) findViewById(R.id.tv_mobile_verify);

        backButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        verifyTextView.setOnClickListener(this);

        // A nonzero color tints the status bar directly; a zero color instead makes the bar
        // immersive and pads the layout with statusBarView.
        if (initStatusBarColor()!=0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        }else {
            setCustomStatusBar();
        }

        // The empty default leaves the field blank on first use.
        String phoneNumber=AppUser.getInstance().getSettings().getString("login_phone","");
        phoneEdit.setText(phoneNumber);
        // Puts the cursor after the prefilled digits so the user can edit from the end.
        phoneEdit.setSelection(phoneEdit.getText().length());
    }

    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar() {
        // Only runs above KitKat; on KitKat and older the status bar and layout are left as they
        // are.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            // The cast requires statusBarView's parent to be a LinearLayout, otherwise it throws
            // ClassCastException.
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)statusBarView.getLayoutParams();
            // Giving the spacer the status bar's height keeps the header below the bar once the
            // window is drawn behind it.
            params.height=statusBarHeight;
            statusBarView.requestLayout();

            StatusBarUtil.immersiveStatusBar(this,0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.header_img_btn_back:
                // Back opens NavActivity instead of finishing, the same as onBackPressed.
                ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
                break;

            case R.id.btn_mobile_verify_begin://获取验证码
                sendSmsCode();
                break;

            case R.id.tv_mobile_verify://登录按钮
                loginWithCode();
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void sendSmsCode() {
        if (isPhoneValid()){
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            params.put("phone", phoneEdit.getText().toString().trim());
            // The value "2" is also sent as type in loginWithCode's request.
            params.put("type", 2 + "");
            params.put("package",getPackageName());

            // The dialog stays up until onSendSmsResponse dismisses it, which it does before any
            // other step.
            ApplicationUtil.createLoadingDialog(this).show();
            AppAsyncHttpHelper.httpsPost("/app/user/send_sms.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean isOk, Object obj) {
                    // The cast is safe on failure because onSendSmsResponse returns on !isOk
                    // before it touches obj.
                    onSendSmsResult(isOk, (JSONObject) obj);
                }

                public void onSendSmsResult(boolean isOk, JSONObject obj) {
                    onSendSmsResponse(isOk, obj);
                }
            });
        }else{
            ApplicationUtil.showToast(this,"请输入正确的手机号码!");
        }
    }

    private void onSendSmsResponse(boolean isOk, JSONObject obj) {
        ApplicationUtil.dismissLoadingDialog();
        if (!isOk) {//网络错误
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }
        //服务器返回异常
        int code = obj.optInt("code", -1);
        // optInt defaults to -1, so a reply with no "code" is handled like any other non-200 reply
        // and shows "desc" or the fallback text.
        if (code != 200) {
            ApplicationUtil.showToast(this, obj.optString("desc", "服务器异常"));
            return;
        }

        // getJSONObject and getInt throw when "data" or "result" is missing; the exception is only
        // printed, and by then the dialog is already gone.
        try {
            JSONObject object=obj.getJSONObject("data");
            int result=object.getInt("result");
            if(result==1){//发送验证码成功
                ApplicationUtil.hideKeyboard(this,sendCodeButton.getWindowToken());

                // 120000 ms is 120 seconds; the duration must be set before startCountDown reads
                // it.
                sendCodeButton.setDuration(120000l);
                sendCodeButton.startCountDown();
            }else{//发送验证码失败
                // The error text comes from the top-level object, not from "data".
                ApplicationUtil.showToast(this,obj.optString("desc","服务器异常"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录
     */
    private void loginWithCode(){
        // The number is checked first, then the trimmed code must be non-empty; either failure
        // shows a toast and sends nothing.
        if (isPhoneValid()){
            final String phoneCode=codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phoneCode)){
                ApplicationUtil.showToast(this,"请输入验证码!");
                return;
            }

            ApplicationUtil.createLoadingDialog(this).show();
            AsyncHttpHelper.RequestParams requestParams = new AsyncHttpHelper.RequestParams();
            requestParams.put("version_code", "" + AppUtil.getVersionCode(this));
            requestParams.put("type", "2");
            requestParams.put("uid",  "" + AppUser.getInstance().getUser().getId());
            requestParams.put("phone", phoneEdit.getText().toString().trim());
            requestParams.put("phone_code", phoneCode);
            AppAsyncHttpHelper.httpsPost("/app/user/login.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean ok, Object obj) {
                    onLoginResult(ok, (JSONObject) obj);
                }

                public void onLoginResult(boolean ok, JSONObject obj) {
                    onLoginResponse(ok, obj);
                }
            });
        }else{
            ApplicationUtil.showToast(this,"请输入正确的手机号码!");
        }
    }

    private void onLoginResponse(boolean ok, JSONObject obj) {
        // Logs the whole raw reply, including null when the request failed.
        AppLog.e("aaa","PHONE_LOGIN:"+obj);

        ApplicationUtil.dismissLoadingDialog();
        if (!ok) {//网络错误
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }

        //服务器返回异常
        int code = obj.optInt("code", -1);
        if (code != 200) {
            ApplicationUtil.showToast(this, obj.optString("desc", "服务器异常"));
            return;
        }

        try {
            JSONObject data = obj.getJSONObject("data");
            // optInt returns 0 when "result" is missing, so such a reply ends up in the final else
            // branch.
            int result = data.optInt("result");
            // Results 1, 5 and 7 all count as a successful login; 7 only changes which screen
            // opens next.
            if (result == 1 || result == 5||result==7) {

                // The user must be parsed before PayConfig reads getSessionId from it a few lines
                // below.
                AppUser.getInstance().parseUser(data);
                AppUser.getInstance().saveUser();
                AppUser.getInstance().setLogin(true);
                // 支付需要session_id
                PayConfig.setSESSION_ID(AppUser.getInstance().getUser().getSessionId());
                // Saves the trimmed number so the next visit prefills it.
                savePhone(phoneEdit.getText().toString().trim());
                if(result==7){//跳转到女性验证界面
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isBack2Nav", true);
                    // isBack2Nav=true is passed only on this path, for result 7.
                    jump(FemaleVerifyActivity.class,bundle);
                }else{//跳转到首页
                    jump(MainActivity.class,null);
                }

            } else if (result == 6) {
                //跳到注册页面
                if (!TextUtils.isEmpty(phoneEdit.getText())) {
                    // Result 6 opens RegisterActivity with the trimmed number; if the field is
                    // empty nothing happens and the user only sees the dialog close.
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", phoneEdit.getText().toString().trim());
                    jump(RegisterActivity.class, bundle);
                }
            } else{
                AppLog.e("****", "handleRegisterResponse.result: " + result);
                // getString throws when "desc" is missing; the exception lands in the catch below
                // and no toast is shown.
                ApplicationUtil.showToast(this, obj.getString("desc"));
            }
        }catch (Exception e){
            // Catching Exception also covers failures inside parseUser and saveUser, which are
            // only printed.
            e.printStackTrace();
        }
    }



    /**
     * Dismisses any loading dialog, calls LokApp.finishAllActivity, then starts clz with bundle,
     * which may be null as for MainActivity.
     */
    public void jump(final Class<? extends Activity> clz, final Bundle bundle) {
        ApplicationUtil.dismissLoadingDialog();
        LokApp.getInstance().finishAllActivity();
        ApplicationUtil.jumpToActivity(this, clz, bundle);
    }

    /**
     * 检测手机号码是否合法
     */
    private boolean isPhoneValid() {
        String phone=phoneEdit.getText().toString().trim();

        // Accepts exactly eleven digits starting with 1 on the trimmed text: "12345678901"
        // matches, while "1234567890" (ten digits) or a number with a "+" prefix fails.
        Pattern pattern= Pattern.compile("^1\\d{10}$");
        Matcher matcher=pattern.matcher(phone);
        return matcher.matches();
    }

    @Override
    public void onBackPressed() {
        ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void savePhone(String phone){
        SharedPreferences.Editor editor=AppUser.getInstance().getSettings().edit();
        editor.putString("login_phone",phone);
        // commit writes synchronously, so the number is stored before jump starts the next screen.
        editor.commit();
    }
}
