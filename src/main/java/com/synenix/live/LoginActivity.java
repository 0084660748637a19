/*
 * Logs a user in with an account id and password, then fetches the app configuration before
 * opening the next screen. doLogin checks the two fields, posts them to the login endpoint and
 * passes the reply to handleLoginResponse, which picks a destination activity from data.result.
 * onLoginSuccess stores the user through AppUser, sets the pay session id and requests the
 * configuration. handleConfigResponse then parses it, finishes all activities and jumps to the
 * chosen destination. Saved credentials prefill the form, and a popup lists earlier accounts read
 * from the account_history setting.
 */
package com.synenix.live;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.PopupWindowCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.synenix.live.adatper.AccountHistoryAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{

    private ImageView backButton;
    private EditText accountEdit;
    private EditText passwordEdit;
    private View historyButton;
    private TextView loginButton;
    private TextView registerButton;
    private PopupWindow historyPopup;
    /**
     * When true, onLoginSuccess writes the password typed in the field into the user data before
     * it is saved. It is false only while the field still holds the stored password.
     */
    private boolean autoFillPassword;
    /**
     * This handler is created with the activity on the UI thread. It is used to run the final
     * navigation step there.
     */
    private Handler handler = new Handler();
    private View statusBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pageName = "登录页";
        initViews();
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews()
    {
        statusBarView = findViewById(R.id.status_bar_view);
        this.backButton = ((ImageView) findViewById(R.id.header_img_btn_back));
        this.accountEdit = ((EditText) findViewById(R.id.et_login_account));
        this.passwordEdit = ((EditText) findViewById(R.id.et_login_password));
        this.historyButton = findViewById(R.id.btn_recent_login_history);
        this.loginButton = ((TextView) findViewById(R.id.tv_login));
        this.registerButton = ((TextView) findViewById(R.id.tv_register));

        this.backButton.setOnClickListener(this);
        this.loginButton.setOnClickListener(this);
        this.registerButton.setOnClickListener(this);
        this.historyButton.setOnClickListener(this);

        // The flag defaults to true and is cleared only when a stored password is placed in the
        // field. A user with no saved password therefore always has the typed one stored.
        this.autoFillPassword = true;
        final int id = AppUser.getInstance().getUser().getId();
        final String password = AppUser.getInstance().getUser().getPassword();
        // An id of 0 or less means there is no remembered account, so the account field stays
        // empty.
        if (id > 0) {
            this.accountEdit.setText(id + "");
        }
        if (!TextUtils.isEmpty(password))
        {
            this.passwordEdit.setText(password);
            this.autoFillPassword = false;
        }
        this.passwordEdit.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                // Any edit that makes the text differ from the stored password switches back to
                // saving the typed password.
                if (!password.equals(s.toString())) {
                    LoginActivity.this.autoFillPassword = true;
                }
            }
        });
        this.passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Action id 6 is the IME "done" action, so pressing done on the keyboard submits
                // the form. Returning false lets the default editor handling continue.
                if (actionId == 6) {
                    LoginActivity.this.doLogin();
                }
                return false;
            }
        });
    }

    public int initStatusBarColor()
    {
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            LoginActivity.this.statusBarView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) LoginActivity.this.statusBarView.getLayoutParams()).height = statusBarHeight;
            LoginActivity.this.statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tv_login:
                doLogin();
                break;
            case R.id.tv_register:
                ApplicationUtil.jumpToActivity(this, RegisterActivity.class, null);
                break;
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.btn_recent_login_history:
                toggleHistoryPopup();
                break;
            default:

        }
    }

    private void toggleHistoryPopup()
    {
        // The popup is built lazily on first use, so the account history is read only once per
        // activity instance.
        if (this.historyPopup == null) {
            initHistoryPopup();
        }
        if (this.historyPopup.isShowing()) {
            this.historyPopup.dismiss();
        } else {
            View anchor = findViewById(R.id.ll_pop_win_anchor);
            // The popup drops below the anchor view, offset 1 dp down, with no horizontal offset.
            PopupWindowCompat.showAsDropDown(this.historyPopup, anchor, 0, ApplicationUtil.dip2px(1.0F), 0);
        }
    }

    private void initHistoryPopup()
    {
        SharedPreferences settings = AppUser.getInstance().getSettings();

        // A LinkedHashMap keeps the accounts in their stored order. If a uid appears twice, it
        // keeps its first position but takes the later password.
        final LinkedHashMap history = new LinkedHashMap();
        try
        {
            // The history is stored as a JSON array of {uid, password} objects. A missing setting
            // parses as an empty array.
            String json = settings.getString("account_history", "[]");
            JSONArray array = new JSONArray(json);
            int l = array.length();
            for (int i = 0; i < l; i++)
            {
                JSONObject account = array.getJSONObject(i);
                history.put(Integer.valueOf(account.getInt("uid")), account.getString("password"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        View contentView = getLayoutInflater().inflate(R.layout.login_history_popwin, null, false);
        ListView listView = (ListView) contentView.findViewById(R.id.lv_login_history);
        listView.setAdapter(new AccountHistoryAdapter(history.keySet()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row id is used directly as the uid. It fills the account field and is the
                // key used to look up the matching password.
                LoginActivity.this.accountEdit.setText(id + "");
                String password = (String) history.get(Integer.valueOf((int) id));
                LoginActivity.this.passwordEdit.setText(password);
                // The chosen password also goes into the in-memory user. setText has already set
                // autoFillPassword to true through the watcher.
                AppUser.getInstance().getUser().setPassword(password);
                LoginActivity.this.historyPopup.dismiss();
            }
        });
        // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so the popup spans the
        // anchor's width and fits its list.
        this.historyPopup = new PopupWindow(contentView, -1, -2);
        // A non-null background drawable, even with no bitmap, lets touches outside the popup
        // dismiss it. Focusable lets it take key events such as back.
        this.historyPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        this.historyPopup.setOutsideTouchable(true);
        this.historyPopup.setTouchable(true);
        this.historyPopup.setFocusable(true);
        this.historyPopup.setAnimationStyle(R.style.popwin_anim_style);
    }

    private void doLogin()
    {
        // A null Editable is treated as an empty string, so both checks below reject it.
        String uid = this.accountEdit.getText() == null ? "" : this.accountEdit.getText().toString();
        String password = this.passwordEdit.getText() == null ? "" : this.passwordEdit.getText().toString();
        if (TextUtils.isEmpty(uid))
        {
            ApplicationUtil.showToast(this, "账户不能为空");
            return;
        }
        if (TextUtils.isEmpty(password))
        {
            ApplicationUtil.showToast(this, "密码不能为空");
            return;
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", uid);
        params.put("password", password);
        // The network type and device model are sent along with the credentials.
        params.put("network_state", "" + AppUtil.getNetWorkType(this));
        params.put("phone_brand", "" + Build.MODEL);
        // The loading dialog stays up across the login request and the configuration request. It
        // is dismissed on each branch that shows a toast and just before navigating.
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/login.php", params, new AsyncHttpHelper.OnHttpListener()
        {
            public void onHttpListener(boolean isSuccess, Object object)
            {
                handleResponse(isSuccess, (JSONObject) object);
            }

            public void handleResponse(boolean isSuccess, JSONObject jsonObject)
            {
                AppLog.e("aaa", "doLogin.onHttpListener: " + jsonObject.toString());
                LoginActivity.this.handleLoginResponse(isSuccess, jsonObject);
            }
        });
    }

    private void handleLoginResponse(boolean isSuccess, JSONObject jsonObject)
    {
        if (!isSuccess)
        {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }
        // optInt gives 0 when "code" is absent, so only an explicit 200 continues.
        int code = jsonObject.optInt("code");
        if (code != 200)
        {
            ApplicationUtil.dismissLoadingDialog();
            // The server's desc is shown when present, otherwise a fixed message.
            ApplicationUtil.showToast(this, jsonObject.optString("desc", "服务器君开小差啦"));
            return;
        }
        try
        {
            JSONObject data = jsonObject.getJSONObject("data");
            int result = data.optInt("result");
            // A result of 1 goes to MainActivity, 4 to RegisterPerfectInformationActivity, and 5
            // to BindPhoneActivity with isBack2Nav set. Any other value shows the server's desc.
            switch (result)
            {
                case 1:
                    onLoginSuccess(data, MainActivity.class, null);
                    break;
                case 4:
                    // Forcing the flag to true makes the typed password always be written into the
                    // saved user on this path.
                    this.autoFillPassword = true;
                    onLoginSuccess(data, RegisterPerfectInformationActivity.class, null);
                    break;
                case 5:
                    this.autoFillPassword = true;
                    Bundle extras = new Bundle();
                    extras.putBoolean("isBack2Nav", true);
                    onLoginSuccess(data, BindPhoneActivity.class, extras);
                    break;
                // Results 2 and 3 share the default branch.
                case 2:
                case 3:
                default:
                    AppLog.e("****", "handleRegisterResponse.result: " + result);
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(this, jsonObject.getString("desc"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onLoginSuccess(JSONObject data, final Class<? extends Activity> activityClass, final Bundle extras)
    {
        try
        {
            // The typed password is added to the msg object before parseUser reads it, so the
            // saved user record carries it.
            if (this.autoFillPassword)
            {
                JSONObject userData = data.getJSONObject("msg");
                userData.put("password", this.passwordEdit.getText().toString());
                data.put("msg", userData);
            }
            // The user is parsed, then persisted, then marked as logged in. The pay session id
            // below reads from the user parsed here, so it must come after parseUser.
            AppUser.getInstance().parseUser(data);
            AppUser.getInstance().saveUser();
            AppUser.getInstance().setLogin(true);
            // 支付需要session_id
            PayConfig.setSESSION_ID(AppUser.getInstance().getUser().getSessionId());
            // The configuration request runs only after the user is stored. The destination chosen
            // earlier is carried into handleConfigResponse.
            AppAsyncHttpHelper.httpsGet("/app/misc/config.php", null, new AsyncHttpHelper.OnHttpListener()
            {
                public void onHttpListener(boolean isSuccess, Object object)
                {
                    handleResponse(isSuccess, (JSONObject) object);
                }

                public void handleResponse(boolean isSuccess, JSONObject jsonObject)
                {
                    LoginActivity.this.handleConfigResponse(isSuccess, jsonObject, activityClass, extras);
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void handleConfigResponse(final boolean isSuccess, JSONObject jsonObject, final Class<? extends Activity> activityClass, final Bundle extras)
    {
        if (!isSuccess)
        {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }
        int code = jsonObject.optInt("code");
        if (code != 200)
        {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "服务器君开小差啦");
            return;
        }
        try
        {
            JSONObject data = jsonObject.getJSONObject("data");
            LokApp.getInstance().getUserConfigManager().parseConfig(data);

            // The final step is posted to the UI handler so the dialog dismissal and activity
            // changes run on the main thread.
            this.handler.post(new Runnable()
            {
                public void run()
                {
                    ApplicationUtil.dismissLoadingDialog();
                    // All registered activities are finished before the jump, so the destination
                    // becomes the only screen left in the app's registry.
                    LokApp.getInstance().finishAllActivity();
                    ApplicationUtil.jumpToActivity(LoginActivity.this, activityClass, extras);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
