/*
 * Checks the session two seconds after the splash screen appears. It first marks the user as
 * logged out, then requests session.php with the uid, the network type and the device model. A
 * failed request is retried twice on the same server through ServerUrlManager's counter, then on
 * another server URL, and finally after fetching a remote server. A 200 reply applies info_config
 * and then either logs the user in and opens MainActivity or opens NavActivity.
 */
package com.synenix.live;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ServerUrlManager;
import com.synenix.live.util.StatusBarUtil;

import org.json.JSONObject;

/**
 * 闪屏页
 */

public class SplashActivity extends BaseActivity {

    private View statusBarView;

    /**
     * Posts the delayed session request; its pending callbacks are cleared in onDestroy.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pageName = "闪屏页";
        // The user stays logged out until a session reply with result 1 sets the flag again in
        // loginAndJump.
        AppUser.getInstance().setLogin(false);//修改登陆状态
        scheduleSessionCheck();
        statusBarView = findViewById(R.id.status_bar_view);
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            // 自定义颜色
            setCustomStatusBar();
        }
    }

    @Override
    public int initStatusBarColor() {

        return getResources().getColor(R.color.transparent);
    }

    @Override
    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int bar_height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = bar_height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing pending callbacks stops the delayed request from firing after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //延迟两秒发送一次请求
    private void scheduleSessionCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestSession();
            }
        }, 2000);
    }

    private void requestSession() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // Each value is turned into a string by concatenating it with an empty string.
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("network_state", "" + AppUtil.getNetWorkType(this));
        params.put("phone_brand", "" + android.os.Build.MODEL);
        AppLog.e("aaa", "session.params: " + params.toString());
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object jsonObject) {
                AppLog.e("aaa", "session.onHttpListener: " + jsonObject);
                forwardSessionResult(success, (JSONObject) jsonObject);
            }

            public void forwardSessionResult(boolean success, JSONObject jsonObject) {
                handleSessionResult(success, jsonObject);
            }
        });
    }

    private void handleSessionResult(boolean success, JSONObject jsonObject) {
        AppLog.e("aaa", "SESSION:" + jsonObject);
        if (!success) {
            int time = ServerUrlManager.getInstance().getConnectTime();
            // If the counter starts at 0, the first failure retries and sets it to 1, the second
            // retries and sets it to 2, and the third switches servers; the counter is not reset
            // here.
            if (time < 2) {
                requestSession();
                ServerUrlManager.getInstance().setConnectTime(++time);
            } else {
                // When changeServerUrl returns false, a remote server is fetched; if that fetch
                // fails, nothing more happens and the splash stays on screen.
                if (ServerUrlManager.getInstance().changeServerUrl()) {
                    requestSession();
                } else {
                    ServerUrlManager.getInstance().getRemoteServer(new ServerUrlManager.IGetRemoteServer() {
                        @Override
                        public void onCallBack(boolean success) {
                            if (success) {
                                ServerUrlManager.getInstance().changeServerUrl();
                                requestSession();
                            }
                        }
                    });
                }
            }
        } else {
            // optInt gives 0 when code is absent, so such a reply is treated as non-200 and only a
            // toast appears.
            int code = jsonObject.optInt("code");
            if (code != 200) {
                //服务器友好提示
                ApplicationUtil.showToast(this, jsonObject.optString("desc", "服务器君开小差啦"));
            } else {
                try {
                    // A missing data, login or info_config object throws and is caught below,
                    // which leaves the user on the splash.
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONObject loginJson = data.getJSONObject("login");
                    JSONObject config = data.getJSONObject("info_config");
                    // The config is parsed before the login result is checked, so it is applied
                    // whichever screen opens next.
                    LokApp.getInstance().getUserConfigManager().parseConfig(config);
                    int result = loginJson.optInt("result");
                    AppLog.e("aaa", "SESSION --- result:" + result);
                    // Result 0 and any value other than 1 both lead to NavActivity.
                    if (result == 0) {//未注册
                        jumpToNav();
                    } else if (result == 1) {//已登录
                        Bundle bundle = new Bundle();
                        //从其他页面跳转过来，带的有跳转的参数，则带再次转过去
                        if (getIntent().hasExtra("bundleFromMembershipActivity")) {
                            bundle.putParcelable("bundleFromMembershipActivity", (Bundle) getIntent().getParcelableExtra("bundleFromMembershipActivity"));
                        }
                        loginAndJump(loginJson, MainActivity.class, bundle);
                    } else {//未注册，同未登录
                        jumpToNav();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void jumpToNav() {
        ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
        // Zero for both animations turns off the transition.
        overridePendingTransition(0, 0);
    }

    private void loginAndJump(JSONObject loginJson, Class<? extends Activity> clazz, Bundle bundle) {
        // The user is parsed and saved before the login flag is set; then the splash is removed
        // from LokApp's tracking and MainActivity opens.
        AppUser.getInstance().parseUser(loginJson);
        AppUser.getInstance().saveUser();
        AppUser.getInstance().setLogin(true);
        LokApp.getInstance().removeActivity(this);
        ApplicationUtil.jumpToActivity(this, clazz, bundle);
    }
}
