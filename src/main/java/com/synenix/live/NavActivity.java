/*
 * Runs the start screen, which offers WeChat login, one-tap login, phone login, account login and
 * a user agreement link. onCreate builds the views, registers the WeChat API, clears the
 * first-chat gift list and starts the register service. One-tap login posts type 1 to
 * /app/user/login.php and routes the user by the returned result code through jump. WeChat login
 * sends an auth request. When the activity resumes with Constants.wxUserInfo filled, wxLogin posts
 * type 3 with the openid and routes by the same codes. Constants.wxUserInfo is the state shared
 * with the WeChat flow, and it is cleared both in wxLogin and in onDestroy.
 */
package com.synenix.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.synenix.live.application.LokApp;
import com.synenix.live.register.pro.AppRegister;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ChannelUtil;
import com.synenix.live.util.FirstChatGiftManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.UserBehaviorScriptManager;
import com.synenix.live.util.UserScriptManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Description: 开始导航页
 */

public class NavActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A spacer that setCustomStatusBar makes visible and sizes to the status bar height, so the
     * content starts below the status bar when the layout extends under it.
     */
    private View statusBarView;
    private ImageView bgImage;
    private TextView welcomeText;

    private ImageView wechatLoginView;
    private ImageView fastLoginView;
    private ImageView phoneLoginView;
    private TextView protocolText;

    /**
     * Created and registered in onCreate; only the WeChat button uses it, to send the auth
     * request.
     */
    private IWXAPI wxApi;
    /**
     * Decoded in initViews and kept in a field so onDestroy can recycle it.
     */
    private Bitmap bgBitmap;
    /**
     * Its pending callbacks and messages are removed in onDestroy.
     */
    private Handler handler = new Handler();
    private boolean isLogout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initViews, because every findViewById there needs this
        // layout.
        setContentView(R.layout.activity_nav);
        // pageName is not declared here, so it is an inherited field; it is set right after the
        // layout.
        pageName = "导航页";

        initViews();
        ChannelUtil.getInstance().initOpenInstallChannel();

        // Defaults to false when the launching intent has no "isLogout" extra.
        isLogout = getIntent().getBooleanExtra("isLogout", false);
        // The third argument asks the WeChat SDK to check the app signature.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        // Registration has to happen here, before any click can reach wxApi.sendReq.
        wxApi.registerApp("YOUR_WX_APP_ID");

        FirstChatGiftManager.getInstance().clearList();
        // Passes the LokApp instance, not this activity, to start the register service.
        AppRegister.startRegisterService(LokApp.getInstance());
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        bgImage = (ImageView) findViewById(R.id.iv_bg);
        wechatLoginView = (ImageView) findViewById(R.id.iv_wechat_login);
        fastLoginView = (ImageView) findViewById(R.id.iv_fast_login);
        phoneLoginView = (ImageView) findViewById(R.id.iv_phone_login);
        welcomeText = (TextView) findViewById(R.id.tv_welcome);
        protocolText = (TextView) findViewById(R.id.tv_protocol);

        wechatLoginView.setOnClickListener(this);
        fastLoginView.setOnClickListener(this);
        phoneLoginView.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        // The welcome text is the same view as welcomeText, and it doubles as the account-login
        // entry (the tv_welcome case in onClick).
        findViewById(R.id.tv_welcome).setOnClickListener(this);

        welcomeText.setText("欢迎来到" + getResources().getString(R.string.app_name));
        // The bitmap is read through AppUtil and also kept in bgBitmap, because onDestroy recycles
        // it.
        bgBitmap = AppUtil.readBitMap(this, R.drawable.bg_nav);
        bgImage.setImageBitmap(bgBitmap);
        // initStatusBarColor is evaluated twice. A non-zero colour tints the status bar; a zero
        // value makes the layout extend under the status bar through setCustomStatusBar.
        if (initStatusBarColor() != 0) {//顶部状态栏按颜色设置实现
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {//顶部状态栏顶部布局延伸至状态栏实现
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    /**
     * Returns the colour of R.color.transparent; initViews treats zero as "no tint".
     */
    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar() {
        // Only runs on API levels above 19; on older devices the spacer keeps its layout state.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            // The cast needs the spacer's parent in activity_nav to be a LinearLayout; any other
            // parent throws ClassCastException here.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            lp.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click clears the login flag and the script state before the switch runs. That
        // includes the protocol link and the welcome text.
        AppUser.getInstance().setLogin(false);
        UserScriptManager.getInstance().setHasInit(false);
        UserBehaviorScriptManager.getInstance().clearDataBeforeLogin();
        switch (v.getId()) {
            case R.id.iv_wechat_login://微信登录
                // When WeChat is missing, the user only gets a toast and no request is sent.
                if (ApplicationUtil.isWxInstall(this)) {
                    // This dialog is not dismissed in onClick. It stays up until a later
                    // dismissLoadingDialog call.
                    ApplicationUtil.createLoadingDialog(this).show();
                    SendAuth.Req wxReq = new SendAuth.Req();
                    // The snsapi_userinfo scope requests the user's profile, and WeChat returns
                    // the state string unchanged with its response.
                    wxReq.scope = "snsapi_userinfo";
                    wxReq.state = "wechat_sdk_微信登录";
                    wxApi.sendReq(wxReq);
                } else {
                    ApplicationUtil.showToast(this, "您还未安装微信哦");
                }
                break;
            case R.id.iv_fast_login://快捷登陆
                fastLogin();
                break;
            case R.id.iv_phone_login://手机号登录
                ApplicationUtil.jumpToActivity(this, PhoneLoginActivity.class, null);
                // Phone login removes this screen after starting the next one. The agreement and
                // account-login cases do not, so Back returns here from those.
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.tv_protocol://用户协议
                ApplicationUtil.jumpToActivity(this, ProtocolActivity.class, null);
                break;
            case R.id.tv_welcome://账号登录
                ApplicationUtil.jumpToActivity(this, LoginActivity.class, null);
                break;
            default:
                break;
        }
    }

    /**
     * description: 一键登录
     */
    private void fastLogin() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // The version code is turned into a string by appending "".
        params.put("version_code", AppUtil.getVersionCode(this) + "");
        // Type "1" marks one-tap login on the shared endpoint; wxLogin sends "3".
        params.put("type", "1");
        params.put("package", getPackageName());
        AppLog.e("aaa", "fastLogin:" + params);
        // The dialog shown here is dismissed when any response arrives.
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/login.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                // The cast relies on the helper delivering a JSONObject for this request.
                onFastLoginResult(isSuccess, (JSONObject) result);
            }

            public void onFastLoginResult(boolean isSuccess, JSONObject response) {
                Log.e("aaa", "fastLogin:" + response);
                ApplicationUtil.dismissLoadingDialog();
                // Both the transport success flag and code 200 are required. Any other response,
                // for example code 500, only dismisses the dialog and leaves the user on this
                // screen with no message.
                if (isSuccess && response.optInt("code") == 200) {
                    JSONObject data = response.optJSONObject("data");
                    // optInt gives 0 when "result" is missing, and 0 matches none of the branches
                    // below.
                    int result = data.optInt("result");
                    //1:注册或登录成功, 5:未绑定手机号, 6:未注册, 7:女性未审核通过
                    if (result == 1 || result == 5 || result == 7) {
                        AppUser.getInstance().parseUser(data);
                        AppUser.getInstance().saveUser();
                        AppUser.getInstance().setLogin(true);
                        if (result == 1) {
                            jump(MainActivity.class, null);
                        } else if (result == 5) {
                            Bundle mBundle = new Bundle();
                            // Both flags are passed to BindPhoneActivity as extras.
                            mBundle.putBoolean("isBack2Nav", true);
                            mBundle.putBoolean("is_register", true);
                            jump(BindPhoneActivity.class, mBundle);
                        } else if (result == 7) {
                            Bundle mBundle = new Bundle();
                            mBundle.putBoolean("isBack2Nav", true);
                            jump(FemaleVerifyActivity.class, mBundle);
                        }
                    } else if (result == 6) {
                        Bundle mBundle = new Bundle();
                        // "isFast" tells RegisterActivity the user came from one-tap login;
                        // wxLogin sends "isWX" together with the profile fields instead.
                        mBundle.putBoolean("isFast", true);
                        jump(RegisterActivity.class, mBundle);
                    }
                }
            }
        });
    }

    /**
     * description: 跳转activity
     */
    public void jump(Class<? extends Activity> clsActivity, Bundle mBundle) {
        // The order is: dismiss the dialog, call finishAllActivity, then start the target with
        // this activity as the context.
        ApplicationUtil.dismissLoadingDialog();
        LokApp.getInstance().finishAllActivity();
        ApplicationUtil.jumpToActivity(this, clsActivity, mBundle);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not run the default finish; it calls
        // LokApp.finishAllActivity instead.
        LokApp.getInstance().finishAllActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // wxLogin runs on resume while Constants.wxUserInfo is non-null, which is how the WeChat
        // result is picked up after returning from WeChat; wxLogin clears it when it sends.
        if (Constants.wxUserInfo != null) {
            // This dialog is dismissed in onWxLoginResult once the server answers.
            ApplicationUtil.createLoadingDialog(this).show();
            wxLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Clearing the static here stops a later NavActivity from picking up a WeChat result that
        // belongs to this instance.
        Constants.wxUserInfo = null;
        // Recycling frees the bitmap's pixels. After this, bgImage must not draw it again.
        bgBitmap.recycle();
        bgBitmap = null;
    }

    private void wxLogin() {
        // openId, avatar and nickname are captured as final so the callback can still send them to
        // RegisterActivity.
        final String openId = Constants.wxUserInfo.getOpenid();
        final String headUrl = Constants.wxUserInfo.getHeadimgurl();
        final String nickname = Constants.wxUserInfo.getNickname();
        // The static is cleared before the request goes out, so another onResume while the request
        // is pending does not send a second login.
        Constants.wxUserInfo = null;
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("version_code", AppUtil.getVersionCode(this) + "");
        params.put("type", "3");
        // The openid is the only WeChat value the server receives. The avatar and nickname are
        // used only for registration on code 6.
        params.put("weixin_id", openId);
        params.put("package", getPackageName());
        AppLog.e("aaa", "WXLogin:" + params);
        AppAsyncHttpHelper.httpsPost("/app/user/login.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onWxLoginResult(isSuccess, (JSONObject) result);
            }

            public void onWxLoginResult(boolean isSuccess, JSONObject response) {
                Log.e("aaa", "WXLogin:" + response);
                // As in fastLogin, the dialog is dismissed on every response, including failures
                // and unknown result codes.
                ApplicationUtil.dismissLoadingDialog();
                if (isSuccess && response.optInt("code") == 200) {
                    JSONObject data = response.optJSONObject("data");
                    int result = data.optInt("result");
                    //1:注册或登录成功, 5:未绑定手机号, 6:未注册, 7:女性未审核通过
                    if (result == 1 || result == 5 || result == 7) {
                        AppUser.getInstance().parseUser(data);
                        AppUser.getInstance().saveUser();
                        AppUser.getInstance().setLogin(true);
                        if (result == 1) {
                            // Unlike fastLogin, WeChat login does not use jump. It starts the
                            // target and removes only this activity, so other activities stay
                            // open.
                            ApplicationUtil.jumpToActivity(NavActivity.this, MainActivity.class, null);
                            LokApp.getInstance().removeActivity(NavActivity.this);
                        } else if (result == 5) {
                            Bundle mBundle = new Bundle();
                            mBundle.putBoolean("isBack2Nav", true);
                            mBundle.putBoolean("is_register", true);
                            ApplicationUtil.jumpToActivity(NavActivity.this, BindPhoneActivity.class, mBundle);
                            LokApp.getInstance().removeActivity(NavActivity.this);
                        } else if (result == 7) {
                            Bundle mBundle = new Bundle();
                            mBundle.putBoolean("isBack2Nav", true);
                            ApplicationUtil.jumpToActivity(NavActivity.this, FemaleVerifyActivity.class, mBundle);
                            LokApp.getInstance().removeActivity(NavActivity.this);
                        }
                    } else if (result == 6) {
                        Bundle mBundle = new Bundle();
                        // RegisterActivity gets "isWX" plus the openid, avatar URL and nickname,
                        // so the WeChat profile can be carried into sign-up.
                        mBundle.putBoolean("isWX", true);
                        mBundle.putString("openId", openId);
                        mBundle.putString("headUrl", headUrl);
                        mBundle.putString("nickname", nickname);
                        ApplicationUtil.jumpToActivity(NavActivity.this, RegisterActivity.class, mBundle);
                        LokApp.getInstance().removeActivity(NavActivity.this);
                    }
                }
            }
        });
    }
}
