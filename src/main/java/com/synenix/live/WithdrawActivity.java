/*
 * Shows the signed-in user's withdrawable balance, a tax note and the Alipay account, and sends a
 * withdrawal request for the amount typed in. On create, initViews wires the widgets and status
 * bar, then initData loads the user and calls checkGold, which fetches the balance from the
 * server. A tap on the withdraw button runs submitWithdraw, and handleWithdrawResult checks its
 * response. After a confirmed withdrawal, a message to the weakly held handler runs initData
 * again, which clears the input and reloads the balance. The header's confirm text opens
 * WithdrawNotesActivity.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;
import com.synenix.live.bean.WithdrawBean;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message code that ActivityHandler acts on. handleWithdrawResult sends it only after a
     * confirmed withdrawal.
     */
    private static final int HTTP_SUCCESS = 16;

    private ImageView backButton;
    private TextView titleView;
    private TextView balanceView;
    private EditText moneyInput;
    private TextView withdrawButton;
    private PullToRefreshListView recordList;
    private TextView accountView;
    private TextView taxView;
    private TextView confirmView;
    private View statusBarView;

    private User user;
    private List<WithdrawBean> withdrawList = new ArrayList<>();
    /**
     * Created while the activity is built on the main thread, so its messages are handled on the
     * main thread.
     */
    private ActivityHandler handler = new ActivityHandler(this);
    private int pageIndex = 1;

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a closed
     * activity in memory. Messages that arrive after the activity is gone or finishing are
     * dropped.
     */
    static class ActivityHandler extends Handler {
        WeakReference<WithdrawActivity> activityRef;

        ActivityHandler(WithdrawActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WithdrawActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && msg.what == HTTP_SUCCESS) {
                // Reloads the balance and clears the amount field after a withdrawal, then
                // dismisses any loading dialog still shown.
                activity.initData();
                ApplicationUtil.dismissLoadingDialog();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        initViews();
        initData();
    }

    private void initViews() {

        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        confirmView =(TextView) findViewById(R.id.header_tv_confirm);
        confirmView.setText("提现记录");
        confirmView.setVisibility(View.VISIBLE);
        titleView.setText("提现");
        balanceView = (TextView) findViewById(R.id.tv_withdraw_balance);
        moneyInput = (EditText) findViewById(R.id.et_withdraw_money);
        withdrawButton = (TextView) findViewById(R.id.tv_withdraw_money);
        recordList = (PullToRefreshListView) findViewById(R.id.lv_account_account);
        accountView = (TextView) findViewById(R.id.tv_withdraw_user_account);
        taxView = (TextView) findViewById(R.id.tv_deduct_taxes);
        // Turns the configured tax fraction into a whole percent by truncating, so 0.25 shows 25
        // and 0.125 shows 12.
        int tax = (int) (LokApp.getInstance().getUserConfigManager().getTax() * 100.0);
        taxView.setText("提现将扣除" + tax + "%的税点");
        confirmView.setOnClickListener(this);
        withdrawButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // A value of 0 means no tint is chosen, so the transparent bar with a sized placeholder
        // view is used instead.
        if (initStatusBarColor() != 0){
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        }else{
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }
    public int initStatusBarColor(){//子类如果想要改变状态栏颜色，重写此方法。
        return 0;
    }
    /**
     * Runs only above KitKat. It sizes the placeholder view to the status bar height and makes the
     * bar transparent. The cast requires the placeholder's parent to be a LinearLayout.
     */
    public void setCustomStatusBar(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            ((android.widget.LinearLayout.LayoutParams) statusBarView.getLayoutParams()).height = statusHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this,0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.tv_withdraw_money:
                submitWithdraw();
                break;
            case R.id.header_tv_confirm:
                ApplicationUtil.jumpToActivity(WithdrawActivity.this,WithdrawNotesActivity.class,null);
                break;
        }
    }

    private void initData() {
        // user must be assigned before checkGold, because checkGold's callback reads the balance
        // from this field.
        user = AppUser.getInstance().getUser();
        checkGold();

        String alipayAccount = "支付宝账户：" + user.getAliPayId();
        moneyInput.setText("");
        accountView.setText(alipayAccount);
    }

    /**
     * Shows a success toast only when the request succeeded, code is 200, data.result is 1 and
     * anchorInfo is present. In that case anchorInfo.account becomes the new gift count, and the
     * refresh message is queued. An empty desc is replaced with a generic network message before
     * any non-200 code shows it.
     */
    private void handleWithdrawResult(boolean success, JSONObject response) {
        String desc = response.optString("desc");
        ApplicationUtil.createLoadingDialog(this);
        desc = TextUtils.isEmpty(desc) ? "网络器君开小差啦" : desc;
        if (!success) {
            ApplicationUtil.showToast(this,"网络连接不可用");
        } else {
            if (response.optInt("code") == 200) {
                JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    ApplicationUtil.showToast(this, "请求提现记录失败，请稍后再试");
                } else {
                    if (data.optInt("result") != 1) {
                        ApplicationUtil.showToast(this, "请先登录");
                    } else {
                        JSONObject info = data.optJSONObject("anchorInfo");
                        if (info != null) {
                            int account = info.optInt("account");
                            AppUser.getInstance().getUser().setGiftCount(account);
                            ApplicationUtil.showToast(this, "提现成功，请注意查收");
                            // The handler then runs initData, which fetches the balance again so
                            // the screen matches the server.
                            handler.sendEmptyMessage(HTTP_SUCCESS);
                        }
                    }
                }
            } else {
                ApplicationUtil.showToast(this,desc);
            }
        }
    }

    private void submitWithdraw() {
        ApplicationUtil.hideKeyboard(this, withdrawButton.getWindowToken());

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // The request sends the uid and session_id of the current user, with the amount already
        // converted by getWithdrawAmount.
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        params.put("session_id", AppUser.getInstance().getUser().getSessionId());
        params.put("amount", getWithdrawAmount());

        AppAsyncHttpHelper.httpsPost("/app/paycall/cash_draw.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object response) {
                handleSubmitResult(success, (JSONObject) response);
            }

            public void handleSubmitResult(boolean success, JSONObject response) {
                handleWithdrawResult(success, response);
            }
        });
    }

    /**
     * The loading dialog opened here is dismissed when the response arrives. On code 200, a
     * data.result of 2 opens the account dialog. Any other result reads msg.gift_count into the
     * user's gift count.
     */
    public void checkGold() {
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object response) {
                handleGoldResult(success, (JSONObject) response);
            }

            public void handleGoldResult(boolean success, JSONObject response) {
                ApplicationUtil.dismissLoadingDialog();
                if (!success) {
                    ApplicationUtil.showToast(WithdrawActivity.this,"网络异常");
                } else {
                    if (response.optInt("code") == 200) {
                        JSONObject data = response.optJSONObject("data");
                        if (data.optInt("result") == 2) {
                            LokApp.getInstance().showAccountDialog();
                        } else {
                            JSONObject msg = data.optJSONObject("msg");
                            // Integer.parseInt throws NumberFormatException if gift_count is
                            // missing or not a whole number.
                            int giftCount = Integer.parseInt(msg.optString("gift_count"));
                            AppUser.getInstance().getUser().setGiftCount(giftCount);
                            // The balance text comes from getGiftShow on the user cached in
                            // initData.
                            double giftMoney = user.getGiftShow();
                            balanceView.setText(giftMoney + "元");
                        }
                    }else{
                        ApplicationUtil.showToast(WithdrawActivity.this,response.optString("desc","服务器异常"));
                    }
                }
            }
        });
    }

    /**
     * Multiplies the typed whole number by the configured ratio. For example, input 100 with ratio
     * 10 sends 1000. An empty field sends "0". Text that is not a whole number makes parseInt
     * throw.
     */
    private String getWithdrawAmount() {
        return !TextUtils.isEmpty(moneyInput.getText().toString())
                ? String.valueOf(Integer.parseInt(moneyInput.getText().toString())
                * LokApp.getInstance().getUserConfigManager().getRatio())
                : "0";
    }
}
