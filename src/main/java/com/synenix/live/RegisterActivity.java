/*
 * Runs the sign-up screen: the user picks a gender, and a tap on the register button either
 * creates the account or hands off to a female verification screen. A plain sign-up first fetches
 * a suggested nickname. A WeChat sign-up arrives with a nickname, an avatar URL and an openId in
 * the intent; it downloads that avatar, re-uploads it through QiNiuManager and uses the returned
 * URL. Male accounts fetch a server timestamp, post the registration, store the returned id,
 * password and session id, then request a session whose login data fills AppUser before
 * MainActivity opens. The instance fields carry state between these asynchronous callbacks, and
 * most failure branches dismiss the loading dialog and show a toast.
 */
package com.synenix.live;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.fm.openinstall.OpenInstall;
import com.synenix.live.application.LokApp;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ChannelUtil;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.WebSocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView girlHeadImage;
    private ImageView boyHeadImage;

    private LinearLayout maleLayout;
    private LinearLayout femaleLayout;

    private TextView registerButton;
    private TextView protocolText;
    private TextView girlText1;
    private TextView girlText2;
    private TextView boyText1;
    private TextView boyText2;

    /**
     * Sent as the registration nickname. It is set from the intent for a WeChat sign-up or by the
     * nickname fetch, and stays null if neither supplies one.
     */
    private String nickname;
    /**
     * Sent unchanged as the birthday parameter, since nothing in this class reassigns it.
     */
    private String birthday = "1991-01-01";
    /**
     * 1 selects male and 2 selects female. It starts at 1, so tapping register without touching
     * either layout follows the male path through the timestamp and registration requests.
     */
    private int gender = 1;

    // 是否是微信登录进来的注册
    private boolean isWeixinLogin = false;
    /**
     * For a WeChat sign-up this first holds the avatar URL from the intent. It is then overwritten
     * with the URL returned by the upload, which is what register and the female hand-off send.
     */
    private String headUrl;
    /**
     * Filled only for a WeChat sign-up. Register adds it as weixin_id only in that case, while the
     * female hand-off always puts it, possibly as null.
     */
    private String openId;
    /**
     * Read from the intent for both kinds of sign-up. After a successful registration a non-empty
     * value is also stored as login_phone.
     */
    private String phone;
    /**
     * Placeholder view that setCustomStatusBar sizes to the status bar height.
     */
    private View statusBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        pageName = "注册页";

        // initViews must run first, because every listener and the status bar code use the views
        // it finds. readIntentExtras must run before the check below, which reads isWeixinLogin.
        initViews();
        readIntentExtras();

        // 当且仅当不是微信登录
        if (!isWeixinLogin) {
            // The request is asynchronous, so nickname stays null until it answers; a register tap
            // before then sends null.
            fetchNickname();
        }
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        maleLayout = (LinearLayout) findViewById(R.id.ll_register_male);
        femaleLayout = (LinearLayout) findViewById(R.id.ll_register_female);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        registerButton = (TextView) findViewById(R.id.tv_register);
        protocolText = (TextView) findViewById(R.id.tv_register_protocol);
        girlText1 = (TextView) findViewById(R.id.tv_girl1);
        girlText2 = (TextView) findViewById(R.id.tv_girl2);
        boyText1 = (TextView) findViewById(R.id.tv_boy1);
        boyText2 = (TextView) findViewById(R.id.tv_boy2);
        girlHeadImage = (ImageView) findViewById(R.id.iv_head_girl);
        boyHeadImage = (ImageView) findViewById(R.id.iv_head_boy);

        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        //状态栏颜色修改
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(RegisterActivity.this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(RegisterActivity.this);

    }

    private void readIntentExtras() {
        // Defaults to false when the extra is absent, which gives the plain phone sign-up path.
        isWeixinLogin = getIntent().getBooleanExtra("isWX", false);
        if (isWeixinLogin) {
            headUrl = getIntent().getStringExtra("headUrl");
            openId = getIntent().getStringExtra("openId");
            nickname = getIntent().getStringExtra("nickname");
        }
        // Read for either kind of sign-up, so both paths can send a phone.
        phone = getIntent().getStringExtra("phone");
    }

    /**
     * Returning 0 means no fixed status bar color, which sends initViews to setCustomStatusBar.
     */
    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Runs only above KitKat (API 19). On KitKat and below, the placeholder keeps its
        // layout-defined visibility and size.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(RegisterActivity.this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            // The cast above requires the placeholder to sit in a LinearLayout. Its height now
            // matches the system status bar, so the content starts below the bar.
            layoutParams.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(RegisterActivity.this, 0.0F);
        }
    }

    @Override
    public void onClick(View v) {
        // Gender taps only change state and visuals; network work starts only from the register
        // button.
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                onBackPressed();
                break;

            case R.id.ll_register_female:
                // The two gender cases mirror each other. Each one sets gender, highlights its own
                // layout, restores the other layout to bg_register_normal, and swaps the head
                // icons and text colors, so repeated taps leave the same state.
                gender = 2;
                femaleLayout.setBackgroundResource(R.drawable.bf_girl);
                maleLayout.setBackgroundResource(R.drawable.bg_register_normal);
                boyHeadImage.setImageResource(R.drawable.ico_nan);
                girlHeadImage.setImageResource(R.drawable.ic_register_female);
                girlText1.setTextColor(getResources().getColor(R.color.text_20));
                girlText2.setTextColor(getResources().getColor(R.color.text_20));
                boyText1.setTextColor(getResources().getColor(R.color.white));
                boyText2.setTextColor(getResources().getColor(R.color.white));
                break;

            case R.id.ll_register_male:
                gender = 1;
                maleLayout.setBackgroundResource(R.drawable.bf_boy);
                femaleLayout.setBackgroundResource(R.drawable.bg_register_normal);
                boyHeadImage.setImageResource(R.drawable.ic_register_male);
                girlHeadImage.setImageResource(R.drawable.ico_nv);
                girlText1.setTextColor(getResources().getColor(R.color.white));
                girlText2.setTextColor(getResources().getColor(R.color.white));
                boyText1.setTextColor(getResources().getColor(R.color.text_20));
                boyText2.setTextColor(getResources().getColor(R.color.text_20));
                break;

            case R.id.tv_register:
                // The dialog is shown before either path, so it covers the whole asynchronous
                // chain that follows.
                ApplicationUtil.createLoadingDialog(this).show();

                if (isWeixinLogin) {
                    // headUrl still holds the intent value here. The task downloads it off the
                    // main thread and continues in onHeadDownloaded.
                    new HeadDownloadTask().execute(headUrl);
                } else {
                    goToNextStep();
                }
                break;

            case R.id.tv_register_protocol:
                ApplicationUtil.jumpToActivity(this, ProtocolActivity.class, null);
                break;
        }
    }

    /**
     * 处理之后操作
     */
    private void goToNextStep() {
        // Only gender 1 registers from this class. Any other value goes to FemaleVerifyActivity
        // with the collected fields, and no registration request is sent from here for that path.
        if (gender == 1) {
            AppAsyncHttpHelper.httpsGet("/app/user/timestamp.php", null, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean success, Object object) {
                    handleTimestampResponse(success, (JSONObject) object);
                }

                public void handleTimestampResponse(boolean success, JSONObject response) {
                    if (!success) {
                        ApplicationUtil.dismissLoadingDialog();
                        ApplicationUtil.showToast(RegisterActivity.this, "网络异常");
                    } else {
                        // optInt yields 0 for a missing code, so a response without one counts as
                        // a server error.
                        int code = response.optInt("code");
                        if (code != 200) {
                            ApplicationUtil.dismissLoadingDialog();
                            // Uses the server's desc text when present and falls back to a generic
                            // message otherwise.
                            ApplicationUtil.showToast(RegisterActivity.this, response.optString("desc", "服务器异常"));
                        } else {
                            JSONObject data = response.optJSONObject("data");
                            // The timestamp comes from the server, not the device clock, and is
                            // passed to register, which signs it and sends it back.
                            long timestamp = data.optLong("timestamp");
                            register(timestamp);
                        }
                    }
                }
            });
        } else {
            Bundle params = new Bundle();
            params.putBoolean("is_register", true);
            params.putString("nickname", nickname);
            params.putString("head_img", headUrl);
            params.putString("weixin_id", openId);
            params.putInt("gender", gender);
            params.putString("phone", phone);
            params.putBoolean("isBack2Nav", true);
            ApplicationUtil.jumpToActivity(this, FemaleVerifyActivity.class, params);

            LokApp.getInstance().removeActivity(this);
        }
    }

    /**
     * 注册
     */
    private void register(long timestamp) {
        // The signature is computed from the same timestamp that is sent below, so the two values
        // must travel together.
        String signature = ApplicationUtil.getRegisterSignature(timestamp);
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("nickname", nickname);
        params.put("birthday", birthday);
        // sex is sent as a string. Only "1" reaches this method, because goToNextStep calls
        // register only for gender 1.
        params.put("sex", gender + "");
        params.put("head_img", headUrl);
        params.put("phone", phone);
        params.put("timestamp", timestamp + "");
        params.put("signature", signature);
        params.put("inviteUid", ChannelUtil.getInstance().getInviteUid());
        // Only WeChat sign-ups add weixin_id. Both kinds send phone and head_img, and head_img
        // stays null for a phone sign-up.
        if (isWeixinLogin) {
            params.put("weixin_id", openId);
        }

        AppLog.e("aaa", "REGISTER -->params:" + params);
        AppAsyncHttpHelper.httpsPost("/app/user/register.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                handleRegisterCallback(success, (JSONObject) object);
            }

            // Thin wrapper that only forwards the result to the activity's handler.
            public void handleRegisterCallback(boolean success, JSONObject response) {
                handleRegisterResponse(success, response);
            }
        });
    }

    /**
     * 注册返回
     */
    private void handleRegisterResponse(boolean success, JSONObject data) {

        // 返回数据包含密码和session_id，只记录返回码
        AppLog.e("aaa", "REGISTER:" + (data != null ? data.optInt("code") : null));

        if (!success) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络连接不可用");
        } else {
            int code = data.optInt("code");
            if (code != 200) {
                ApplicationUtil.dismissLoadingDialog();
                ApplicationUtil.showToast(this, data.optString("desc", "服务器异常"));
            } else {
                try {
                    // getJSONObject throws when "data" or "msg" is missing; the catch below
                    // dismisses the dialog and shows a message.
                    JSONObject response = data.getJSONObject("data");
                    JSONObject msg = response.getJSONObject("msg");

                    // optInt gives 0 when result is absent, which falls into the failure branch.
                    int result = response.optInt("result");

                    // 注册成功
                    if (result == 1) {
                        // Only result 1 counts as success; any other value is logged and reported.
                        onRegisterSuccess(msg);
                    } else {
                        AppLog.e("****", "handleRegisterResponse.result" + result);
                        ApplicationUtil.dismissLoadingDialog();
                        ApplicationUtil.showToast(this, "服务器异常");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(this, "服务器异常");
                }
            }
        }
    }

    private void onRegisterSuccess(final JSONObject msg) {
        // 上报(openinstall)
        OpenInstall.reportRegister();

        // Storing the user fields and starting the session request run on the shared executor
        // rather than on the calling thread.
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getInt and getString throw when a key is missing. That skips the rest of
                    // this block, including requestSession.
                    int userId = msg.getInt("id");
                    String password = msg.getString("password");
                    String sessionId = msg.getString("session_id");

                    AppUser.getInstance().getUser().setId(userId);
                    AppUser.getInstance().getUser().setSessionId(sessionId);
                    AppUser.getInstance().getUser().setPassword(password);
                    // The sex stored here comes from the current selection, which is 1 on this
                    // path.
                    AppUser.getInstance().getUser().setSex(gender);

                    // saveUser runs before the session request, so it happens even when that
                    // request fails.
                    AppUser.getInstance().saveUser();

                    // 支付需要session_id
                    PayConfig.setSESSION_ID(sessionId);

                    // A null or empty phone is skipped, so login_phone is written only when a
                    // number was supplied.
                    if (!TextUtils.isEmpty(phone)) {
                        saveLoginPhone(phone);
                    }

                    // Passes the id just returned by the server, so the session request targets
                    // the new account.
                    requestSession(userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取session
     */
    private void requestSession(int uid) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // uid is sent together with the device's network type and model name.
        params.put("uid", uid + "");
        params.put("network_state", "" + AppUtil.getNetWorkType(this));
        params.put("phone_brand", "" + android.os.Build.MODEL);

        AppLog.e("aaa", "session.params: " + params.toString());
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                handleSessionCallback(success, (JSONObject) object);
            }

            public void handleSessionCallback(boolean success, JSONObject response) {
                AppLog.e("aaa", "session.onHttpListener: " + response);
                handleSessionResponse(success, response);
            }
        });
    }

    /**
     * 获取session返回
     */
    private void handleSessionResponse(boolean success, JSONObject response) {

        AppLog.e("aaa", "SESSION:" + response);

        if (!success) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络连接不可用");
        } else {
            // Applies the same code-200 rule as the other responses, with its own fallback text.
            int code = response.optInt("code");
            if (code != 200) {
                ApplicationUtil.dismissLoadingDialog();
                ApplicationUtil.showToast(this, response.optString("desc", "服务器君开小差啦"));
            } else {
                try {

                    final JSONObject data = response.getJSONObject("data");
                    // Both getJSONObject calls throw on a missing key and land in the catch below.
                    final JSONObject login = data.getJSONObject("login");

                    // result is only logged; the code below proceeds whatever its value.
                    int result = login.optInt("result");

                    AppLog.e("aaa", "register --- SESSION --- result:" + result);

                    ApplicationUtil.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The login object replaces the stored user fields, which are then
                            // saved, and the user is marked logged in before the WebSocket login
                            // starts.
                            AppUser.getInstance().parseUser(login);
                            AppUser.getInstance().saveUser();
                            AppUser.getInstance().setLogin(true);

                            WebSocketUtil.getInstance().login();

                            // All three conditions must hold: a call object is present, its
                            // free_video_switch is 1 (an absent switch counts as 0), and the
                            // user's getGetFreeVideo is 1. The flag is then written per user; for
                            // example, id 1024 gives the key 1024_IS_GUIDE_FREE_CALL.
                            if (data.optJSONObject("call") != null && data.optJSONObject("call").optInt("free_video_switch", 0) == 1 && AppUser.getInstance().getUser().getGetFreeVideo() == 1) {
                                SharedPreferences.Editor editor = AppUser.getInstance().getSettings().edit();
                                editor.putBoolean(AppUser.getInstance().getUser().getId() + "_IS_GUIDE_FREE_CALL", true);
                                editor.commit();
                            }

                            // Opens the main screen and removes this one, which ends the sign-up
                            // flow.
                            ApplicationUtil.jumpToActivity(RegisterActivity.this, MainActivity.class, null);
                            LokApp.getInstance().removeActivity(RegisterActivity.this);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads the WeChat avatar bytes on a background thread and returns them to the main thread
     * through onPostExecute.
     */
    private class HeadDownloadTask extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... params) {
            byte[] result = null;
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                // Any failure here is caught and leaves result null. That includes a bad or null
                // URL, a timeout, or an HTTP error status that makes getInputStream throw.
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Only the connect phase is limited, to 4000 ms; no read timeout is set here.
                connection.setConnectTimeout(4000);
                inputStream = connection.getInputStream();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int len = 0;

                // Each read copies at most 2048 bytes, until read returns -1 at the end of the
                // stream. A 5000-byte image therefore needs at least three reads.
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                inputStream.close();
                result = outStream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The close is repeated in finally so the stream is released on the exception path
                // too; errors from closing are ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            // Runs on the main thread, so onHeadDownloaded can touch the dialog and the toast
            // directly.
            onHeadDownloaded(bytes);
        }
    }

    private void onHeadDownloaded(byte[] bytes) {
        // A null result means the download failed, so the flow stops here and the dialog is
        // dismissed.
        if (bytes == null) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }
        // Any non-null bytes, even an empty array, go on to the upload.
        uploadHeadImage(bytes);
    }

    /**
     * 获取默认昵称
     */
    @SuppressLint("SetTextI18n")
    private void fetchNickname() {
        // Only fills nickname, and every check below must pass before it is written; otherwise the
        // field keeps its previous value.
        AppAsyncHttpHelper.httpsGet("/app/user/nickname.php", new AsyncHttpHelper.RequestParams(), new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                handleNicknameCallback(success, (JSONObject) object);
            }

            @SuppressLint("SetTextI18n")
            public void handleNicknameCallback(boolean success, JSONObject response) {
                if (success) {
                    if (response != null) {
                        int code = response.optInt("code");
                        if (code == 200) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                int result = data.optInt("result");
                                if (result == 1) {
                                    JSONObject msg = data.optJSONObject("msg");
                                    if (msg != null) {
                                        nickname = msg.optString("nickname");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void uploadHeadImage(final byte[] headImageBytes) {
        // The token is fetched first, and the upload starts only inside its success callback, with
        // the bytes sent under the name headImg.
        QiNiuManager.getInstance().token(RegisterActivity.this, new QiNiuManager.TokenCallBack() {
            @Override
            public void tokenSuccess(String token) {
                QiNiuManager.getInstance().uploadHead(token, "headImg", headImageBytes, new QiNiuManager.UploadCallBack() {
                    @Override
                    public void uploadSuccess(String backHeadUrl) {
                        // The uploaded URL replaces the intent's avatar URL before goToNextStep
                        // runs, so registration and the female hand-off both send the uploaded
                        // image.
                        headUrl = backHeadUrl;
                        goToNextStep();
                    }

                    @Override
                    public void uploadFail(int errorCode, String errorMessage) {
                        AppLog.e("aaa", "errorCode:"+errorCode+",errorMessage:"+errorMessage);
                        // An upload failure ends the flow with the same message as a failed
                        // download.
                        ApplicationUtil.dismissLoadingDialog();
                        ApplicationUtil.showToast(RegisterActivity.this, "网络异常");
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back, whether from the system or from the header button, opens NavActivity and removes
        // this screen instead of the default finish.
        ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
        LokApp.getInstance().removeActivity(this);
    }

    /**
     * 成功登录后将手机号码保存
     */
    private void saveLoginPhone(String phone) {
        // commit writes synchronously. This method is called only from the executor thread in
        // onRegisterSuccess.
        SharedPreferences.Editor editor = AppUser.getInstance().getSettings().edit();
        editor.putString("login_phone", phone);
        editor.commit();
    }

}
