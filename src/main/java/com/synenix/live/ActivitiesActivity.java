/*
 * Shows a secured WebView page loaded from the configured activity URL, and when the launching
 * intent asks for a check, turns the first back action into a sign-in flow. A back action, from
 * the header button or the system key, calls requestSignInList while the static isNeedCheck flag
 * is set. Its response is cached in signInCalendar and handed to SignInDialog, and
 * showSignInDialog clears the flag, so the next back closes the screen. Claiming the dialog's
 * reward either sends the user to bind a phone or posts a phone-bill request, then shows a
 * confirmation dialog after a 2-second delay.
 */
package com.synenix.live;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.AsyncHttpHelper.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleView;
    private WebView webView;
    private JSONObject signInCalendar;
    /**
     * Static, so the value is shared by every instance and outlives this one; onCreate overwrites
     * it from the "is_need_check" extra, defaulting to false.
     */
    private static boolean isNeedCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNeedCheck = getIntent().getBooleanExtra("is_need_check", false);
        AppLog.i("ActivitiesActivity", "isNeedCheck-------------->" + isNeedCheck);
        // Set before the content is inflated; FLAG_SECURE keeps the window's content out of
        // screenshots and non-secure displays.
        setSecureWindow();
        setContentView(R.layout.activity_activities);
        pageName = "活动相关";
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        titleView.setText("活动相关");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //需要检查签到时先拉取签到日历
                if (isNeedCheck) {
                    // While the flag is set, the back button does not close the screen; the
                    // sign-in request runs instead, and the dialog it opens clears the flag.
                    requestSignInList();
                } else {
                    LokApp.getInstance().removeActivity(ActivitiesActivity.this);
                }
            }
        });

        loadActivityPage();
    }

    private void setSecureWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * 加载活动页面
     */
    private void loadActivityPage() {
        webView = (WebView) findViewById(R.id.wb_about_activities);
        webView.getSettings().setJavaScriptEnabled(true);
        String url = LokApp.getInstance().getUserConfigManager().getActivityUrl();
        // An empty or null configured URL leaves the WebView blank.
        if (!TextUtils.isEmpty(url)) {
            // The common request parameters, built from null extras, are formatted as a query
            // string and appended after "?".
            url = url + "?" + AsyncHttpHelper.getParamFormatString(AppAsyncHttpHelper.FormatRequestParams(null));
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the base teardown so its resources are released together
        // with the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Same rule as the header back button: while the flag is set, the system back key is
        // consumed by the sign-in fetch.
        if (isNeedCheck) {
            requestSignInList();
        } else {
            super.onBackPressed();
        }
    }

    private void requestSignInList() {
        RequestParams requestParams = null;
        // No request parameters are passed; the JSON reply is cast and routed to
        // handleSignInListResponse.
        AppAsyncHttpHelper.httpsGet("/app/user/sign_in_list.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                handleSignInListResponse(isSuccess, (JSONObject) result);
            }

            void handleSignInListResponse(boolean isSuccess, JSONObject result) {
                // Any loading dialog is dismissed first, so it closes whatever the outcome.
                ApplicationUtil.dismissLoadingDialog();
                try {
                    if (isSuccess) {
                        int code = result.getInt("code");
                        if (code == 200) {
                            JSONObject dataObj = result.getJSONObject("data");
                            if (dataObj != null) {
                                // Only the "msg" object under "data" is kept; it becomes the
                                // dialog's calendar and the cache that refreshCache later updates.
                                signInCalendar = dataObj.getJSONObject("msg");
                                showSignInDialog();
                            } else {
                                ApplicationUtil.showToast(ActivitiesActivity.this, "获取签到日历失败");
                            }
                        } else {
                            // Non-200 codes and transport failures both show the reply's "desc"
                            // text; a JSONException from a missing field is only logged, leaving
                            // the screen unchanged.
                            ApplicationUtil.showToast(ActivitiesActivity.this, result.getString("desc"));
                        }
                    } else {
                        ApplicationUtil.showToast(ActivitiesActivity.this, result.getString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showSignInDialog() {
        // Cleared before showing, so one successful fetch per launch is enough and later back
        // presses close the screen normally.
        isNeedCheck = false;
        SignInDialog signInDialog = new SignInDialog();
        Bundle data = new Bundle();
        // The calendar crosses into the dialog as a JSON string under "calendar_list_msg".
        data.putString("calendar_list_msg", signInCalendar.toString());
        signInDialog.setArguments(data);
        signInDialog.setListener(new SignInDialog.PriorityListener() {
            @Override
            public void refreshCache(String monthList) {
                try {
                    // Only a non-empty month list replaces "month_list", so the cached calendar
                    // keeps the latest months the dialog reported.
                    if (signInCalendar != null && monthList != null && !"".equals(monthList)) {
                        signInCalendar.put("month_list", monthList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void takeReward() {
                // The reward path from the dialog always asks for the tip text in the success
                // dialog.
                handleBindingAndReward(true);
            }
        });
        signInDialog.show(getSupportFragmentManager(), "SIGN");
    }

    private void handleBindingAndReward(final boolean showTip) {
        String isBinding = AppUser.getInstance().getUser().getIsBinding();
        // Only the value "1" counts as bound; any other value routes to the binding prompt, and no
        // bill request is sent.
        if (!isBinding.equals("1")) {
            showBindPhoneDialog();
        } else {
            applyPhoneBill(showTip);
        }
    }

    private void showBindPhoneDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_input_phone_number2);
        View sub_msg = dialog.findViewById(R.id.tv_single_msg_bottom);
        ((TextView) sub_msg).setText("需要先绑定手机号，话费才能返还到此号码");
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm opens BindPhoneActivity; the reward is not retried here, so the user has
                // to claim again after binding.
                ApplicationUtil.jumpToActivity(ActivitiesActivity.this, BindPhoneActivity.class, null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void applyPhoneBill(final boolean showTip) {
        // The loading dialog stays up through the 2-second delay on success and is dismissed on
        // every branch of the response.
        ApplicationUtil.createLoadingDialog(this).show();
        RequestParams requestParams = new RequestParams();
        requestParams.put("phone", AppUser.getInstance().getUser().getPhone());
        AppAsyncHttpHelper.httpsPost("/app/user/phonebill_apply.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                handlePhoneBillResponse(isSuccess, (JSONObject) result);
            }

            void handlePhoneBillResponse(boolean isSuccess, JSONObject result) {
                if (isSuccess) {
                    int code = result.optInt("code");
                    if (code == 200) {
                        // The delay keeps the loading dialog visible for 2000 ms; the isFinishing
                        // check skips the dialog if the screen closed meanwhile.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationUtil.dismissLoadingDialog();
                                if (!isFinishing()) {
                                    showApplySuccessDialog(showTip);
                                }
                            }
                        }, 2000);
                    } else {
                        ApplicationUtil.dismissLoadingDialog();
                        // When "desc" is absent, the fallback message has the numeric code
                        // appended.
                        ApplicationUtil.showToast(ActivitiesActivity.this, result.optString("desc", "未知异常错误" + code));
                    }
                } else {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(ActivitiesActivity.this, "网络连接不可用");
                }
            }
        });
    }

    private void showApplySuccessDialog(boolean showTip) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_input_phone_number2);
        // Without showTip, the layout's default text remains in the dialog.
        if (showTip) {
            View sub_msg = dialog.findViewById(R.id.tv_single_msg_bottom);
            ((TextView) sub_msg).setText(getRewardTipText());
        }
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private String getRewardTipText() {
        // The extra sentence pointing to the activity rules is appended when the config manager is
        // missing or isActivityTips() is false; otherwise only the base sentence is shown.
        return LokApp.getInstance().getUserConfigManager() == null || !LokApp.getInstance().getUserConfigManager().isActivityTips() ? "您的请求已接受，话费将在1~2个工作日内到账，请注意查收！"
                + "详细活动规则请查看“活动相关”" : "您的请求已接受，话费将在1~2个工作日内到账，请注意查收！";
    }

}
