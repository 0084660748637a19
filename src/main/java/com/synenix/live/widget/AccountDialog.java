/*
 * Shows a non-cancelable dialog with two actions, exit and log in again. Each action dismisses the
 * dialog, shows a loading dialog and posts to the server through AppAsyncHttpHelper, and the
 * callback hides the loading dialog. A successful logout opens NavActivity with the isLogout flag.
 * A successful re-login parses and saves the user, sets the pay session id and returns to
 * MainActivity. Both actions fill one shared RequestParams instance.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.AppUser;
import com.synenix.live.MainActivity;
import com.synenix.live.NavActivity;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

import org.json.JSONObject;

public class AccountDialog extends Dialog {

    /**
     * Used after the dialog is dismissed, by the HTTP callbacks, to show toasts and start
     * activities.
     */
    private Context context;
    private TextView exitView;
    private TextView loginAgainView;
    /**
     * Shared by both buttons and never cleared, so entries put by one action stay in it if the
     * other action runs later on the same dialog instance.
     */
    private AsyncHttpHelper.RequestParams requestParams = new AsyncHttpHelper.RequestParams();


    public AccountDialog(Context context) {
        super(context);
        this.context = context;
    }

    public AccountDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_account);
        initViews();
    }

    private void initViews() {
        // Neither the back key nor an outside touch closes the dialog, so only the two buttons
        // can.
        setCancelable(false);
        // A BitmapDrawable with no bitmap draws nothing, so the window shows only the layout's own
        // background.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        exitView = (TextView) findViewById(R.id.tv_exit);
        loginAgainView = (TextView) findViewById(R.id.tv_login_again);
        exitView.setOnClickListener(clickListener);
        loginAgainView.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the request starts; the callbacks afterwards rely
            // only on context and never on the dialog.
            dismiss();
            switch (v.getId()) {
                case R.id.tv_exit:
                    // 退出登录
                    requestParams.put("uid", AppUser.getInstance().getUser().getId() + "");
                    ApplicationUtil.createLoadingDialog(context).show();
                    AppAsyncHttpHelper.httpsPost("/app/user/logout.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
                        @Override
                        public void onHttpListener(boolean isSuccess, Object response) {
                            // The response is cast only on success; on failure null is passed, and
                            // the handler returns before reading it.
                            handleLogoutResponse(isSuccess, isSuccess ? (JSONObject) response : null);
                        }

                        public void handleLogoutResponse(boolean isSuccess, JSONObject response) {
                            ApplicationUtil.dismissLoadingDialog();
                            if (!isSuccess) {
                                return;
                            }
                            int code = response.optInt("code");
                            if (code == 200) {
                                // The activity stack is cleared unless the dialog sits on
                                // MainActivity; in either case the app then moves to NavActivity
                                // with the isLogout flag.
                                if (!(context instanceof MainActivity)) {
                                    LokApp.getInstance().finishAllActivity();
                                }
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isLogout", true);
                                ApplicationUtil.jumpToActivity(context, NavActivity.class, bundle);
                            }

                        }
                    });
                    // Notifications are cancelled as soon as the request is sent, without waiting
                    // for its result.
                    LokApp.getInstance().cancelAllNotification();
                    break;
                case R.id.tv_login_again:
                    // 重新登录
                    final int uid = AppUser.getInstance().getUser().getId();
                    // Captured as final so the login callback can write it back into the returned
                    // user data.
                    final String password = AppUser.getInstance().getUser().getPassword();
                    requestParams.put("uid", uid + "");
                    requestParams.put("password", password);
                    requestParams.put("network_state", AppUtil.getNetWorkType(context) + "");
                    requestParams.put("phone_brand", Build.MODEL + "");
                    ApplicationUtil.createLoadingDialog(context).show();
                    AppAsyncHttpHelper.httpsPost("/app/user/login.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
                        @Override
                        public void onHttpListener(boolean isSuccess, Object response) {
                            // The cast happens even on failure, but the handler reads the response
                            // only when isSuccess is true.
                            handleLoginResponse(isSuccess, (JSONObject) response);
                        }

                        public void handleLoginResponse(boolean isSuccess, JSONObject response) {
                            if (!isSuccess) {
                                ApplicationUtil.dismissLoadingDialog();
                                ApplicationUtil.showToast(context, "网络异常");
                            } else {
                                int code = response.optInt("code");
                                // A non-200 code shows the server's desc text, or a default
                                // message when desc is absent, and stops.
                                if (code != 200) {
                                    ApplicationUtil.dismissLoadingDialog();
                                    String error = response.optString("desc", "服务器君开小差啦");
                                    ApplicationUtil.showToast(context, error);
                                    return;
                                }
                                try {
                                    ApplicationUtil.dismissLoadingDialog();
                                    JSONObject data = response.getJSONObject("data");
                                    int result = data.optInt("result");
                                    // Any result other than 1 only hides the loading dialog; the
                                    // user stays where they are.
                                    if (result == 1) {
                                        JSONObject msg = data.getJSONObject("msg");
                                        // The stored password is put into msg before parseUser
                                        // reads data, so the user parsed and saved from this
                                        // response carries it.
                                        msg.put("password", password);
                                        data.put("msg", msg);
                                        AppUser.getInstance().parseUser(data);
                                        AppUser.getInstance().saveUser();
                                        AppUser.getInstance().setLogin(true);
                                        // 支付需要session_id
                                        PayConfig.setSESSION_ID(AppUser.getInstance().getUser().getSessionId());
                                        // Already on MainActivity, the dialog only switches to the
                                        // first tab; anywhere else it starts MainActivity with the
                                        // isReLogin flag.
                                        if (context instanceof MainActivity) {
                                            ((MainActivity)context).setFragmentSelection(0);
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putBoolean("isReLogin", true);
                                            ApplicationUtil.jumpToActivity(context, MainActivity.class, bundle);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    break;
            }
        }
    };
}
