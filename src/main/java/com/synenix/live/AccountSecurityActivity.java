/*
 * Shows the account-security page with the current user's phone and WeChat binding state and lets
 * the user bind either one. onResume redraws both rows from AppUser each time the page returns to
 * the foreground. Tapping the unbound WeChat row starts a WeChat authorization request through the
 * SDK. When the page resumes with a user info object in Constants.wxUserInfo, bindWechatAccount
 * posts its openid to the server and, on success, stores it on the local user.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 账号安全
 */

public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {


    private ImageView backButton;
    private TextView titleText;
    private RelativeLayout phoneLayout;
    private TextView phoneStatusText;
    private TextView wechatStatusText;
    private TextView phoneText;
    private TextView wechatText;
    private RelativeLayout wechatLayout;
    private View statusBarView;

    // 微信SDK
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        super.pageName = "账号安全";

        initViews();
        // The WeChat API is created and registered with the app ID in onCreate, so it is ready
        // before the WeChat row can be tapped.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void initViews(){
        statusBarView = this.findViewById(R.id.status_bar_view);
        backButton = (ImageView)findViewById(R.id.header_img_btn_back);
        phoneLayout = (RelativeLayout) this.findViewById(R.id.rl_phone);
        wechatLayout = (RelativeLayout) this.findViewById(R.id.rl_wechat);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        phoneStatusText = (TextView) findViewById(R.id.tv_phone_status);
        wechatStatusText = (TextView) findViewById(R.id.tv_wechat_status);
        phoneText = (TextView) findViewById(R.id.tv_phone_txt);
        wechatText = (TextView) findViewById(R.id.tv_wechat_txt);

        titleText.setText("账号安全");
        backButton.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);

        // initStatusBarColor returns 0, so the custom status bar path runs; a subclass could
        // return a color to get a tinted bar instead.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Phone binding is read from getIsBinding: the string "0" means unbound, and any other
        // value, including null, shows the stored number.
        if ("0".equals(AppUser.getInstance().getUser().getIsBinding())) {
            phoneStatusText.setText("立即绑定");
            phoneStatusText.setTextColor(getResources().getColor(R.color.red_f8));
            phoneText.setText("还未绑定手机号哦～");
            phoneText.setTextColor(getResources().getColor(R.color.text_bc));
        } else {
            phoneStatusText.setText("修改绑定");
            phoneStatusText.setTextColor(getResources().getColor(R.color.text_blue));
            phoneText.setText(AppUser.getInstance().getUser().getPhone());
            phoneText.setTextColor(getResources().getColor(R.color.text_70));
        }

        // WeChat counts as unbound only when the ID is the empty string, so a null ID shows the
        // bound state.
        if ("".equals(AppUser.getInstance().getUser().getmWeixinId())) {
            wechatStatusText.setText("立即绑定");
            wechatStatusText.setTextColor(getResources().getColor(R.color.red_f8));
            wechatText.setText("还未绑定微信号哦～");
            wechatText.setTextColor(getResources().getColor(R.color.text_bc));
        } else {
            wechatStatusText.setText("已绑定");
            wechatStatusText.setTextColor(getResources().getColor(R.color.text_70));
            wechatText.setText("");
        }
        // A non-null Constants.wxUserInfo sends the bind request on resume; this class clears it
        // when the request is sent and in onDestroy.
        if (Constants.wxUserInfo != null)
            bindWechatAccount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除微信绑定用户
        Constants.wxUserInfo = null;
    }

    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // 仅Android 4.4以上版本支持状态栏变色
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;

            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.rl_phone:
                ApplicationUtil.jumpToActivity(this, BindPhoneActivity.class, null);
                break;
            case R.id.rl_wechat:
                // Only an unbound account starts authorization, and a bound one ignores the tap.
                // If WeChat is not installed, a toast is shown instead of the request.
                if ("".equals(AppUser.getInstance().getUser().getmWeixinId())) {
                    if (ApplicationUtil.isWxInstall(this)) {
                        SendAuth.Req req = new SendAuth.Req();
                        // The snsapi_userinfo scope asks WeChat for the user's profile, and state
                        // is sent with the request and returned with the response.
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_微信登录";
                        wxApi.sendReq(req);
                    } else {
                        ApplicationUtil.showToast(this, "您还未安装微信哦");
                    }
                }
                break;
        }
    }

    private void bindWechatAccount() {
        // A loading dialog is shown before the request and dismissed in the callback on both
        // success and failure.
        ApplicationUtil.createLoadingDialog(this).show();

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        // The request carries type "2" together with the openid under weixin_id for this uid.
        params.put("type", "2");
        // The openid is copied into a final local and the shared wxUserInfo is cleared before the
        // request, so a later onResume cannot send the same bind twice.
        final String openid = Constants.wxUserInfo.getOpenid();
        params.put("weixin_id", openid);
        Constants.wxUserInfo = null;

        AppAsyncHttpHelper.httpsPost("/app/user/phone_verify.php",
                params,
                new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean isSuccess, Object json) {
                        handleResponse(isSuccess, (JSONObject) json);
                    }

                    public void handleResponse(boolean isSuccess, JSONObject json) {
                        AppLog.e("aaa", "bindWX:" + json);
                        ApplicationUtil.dismissLoadingDialog();

                        // A transport failure shows a network-error toast. A reply whose code is
                        // not 200 shows the server's desc or a default server-error message, and a
                        // missing code reads as -1.
                        if (!isSuccess) {
                            ApplicationUtil.showToast(AccountSecurityActivity.this, "网络异常");
                            return;
                        }

                        int result = json.optInt("code", -1);
                        if (result != 200) {
                            String desc = json.optString("desc", "服务器异常");
                            ApplicationUtil.showToast(AccountSecurityActivity.this, desc);
                        } else {

                            // The openid is stored on the local user only after a 200 reply. The
                            // rows are not redrawn here, so the WeChat row shows as bound on the
                            // next onResume.
                            AppUser.getInstance().getUser().setmWeixinId(openid);
                            ApplicationUtil.showToast(AccountSecurityActivity.this, "绑定成功");
                        }
                    }
                });
    }
}
