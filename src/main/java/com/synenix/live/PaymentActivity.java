/*
 * Shows a call settlement summary built entirely from intent extras: name, call ID, duration, unit
 * price, call amount, gifts and balance. For a user whose sex code is 2, amounts are shown in yuan
 * by dividing by the configured ratio, with income labels. For anyone else, they are shown as raw
 * coin counts. The avatar is downloaded and blurred on an AsyncTask to fill the background. A
 * "desc" extra and an "is_free" flag can raise a low-balance dialog, a toast or a membership
 * prompt, and the commit button closes the screen.
 */
package com.synenix.live;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.fragment.BeComeNobleFragment;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.DialogFragmentHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.StatusBarUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PaymentActivity extends BaseActivity implements View.OnClickListener {

    private TextView nameView; // 昵称

    private TextView payTimeView; // 通话时长

    private TextView payPerView; // 单价

    private TextView payMoneyView; // 通话金额

    private TextView presentView; // 礼物

    private TextView callIdView; // 通话id

    /**
     * This and the next label are retitled to income wording only in the sex-code-2 branch.
     */
    private TextView totalRmbView;

    private TextView totalPresentView;

    private TextView balanceView; // 余额

    private ImageView bgView; // 背景

    private ImageView smallAvatarView; // 小头像

    private View statusBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_payment);

        bindViews();

        showCallInfo();
    }

    private void showCallInfo() {
        Intent intent = getIntent();
        String nickName = intent.getStringExtra("nickName"); // 昵称
        // Missing numeric extras default to 0, which shows 00:00 and zero amounts.
        int callId = intent.getIntExtra("callId", 0); // 通话ID
        String avatar = intent.getStringExtra("avatar"); // 小头像
        int totalTime = intent.getIntExtra("totalTime", 0); // 通话时长
        int priceS = intent.getIntExtra("priceS", 0); // 单价
        int amountS = intent.getIntExtra("amountS", 0); // 通话金额
        int accountS = intent.getIntExtra("accountS", 0); // 余额
        int presentS = intent.getIntExtra("presentS", 0); // 礼物
        String desc = intent.getStringExtra("desc"); // 提示语
        // The tip is shown before the views are filled. A non-empty desc opens either a dialog or
        // a toast.
        showDescTip(desc);

        // The background blur loads asynchronously. The small avatar below is loaded separately,
        // unblurred.
        new AvatarBlurTask().execute(new String[]{avatar});

        nameView.setText(nickName);
        callIdView.setText("通话ID:" + callId);
        payTimeView.setText(formatDuration(totalTime));
        // Sex code 2 takes the earner branch with currency and income labels. Any other value,
        // including 1, takes the coin branch.
        boolean isSelfSender = AppUser.getInstance().getUser().getSex() == 2 ? true : false;
        if (isSelfSender) { // 用户是主播
            ImageHelper.loadCircleImage(avatar, smallAvatarView, R.drawable.ic_head_male);
            payPerView.setText(toCurrency(priceS) + "元/分钟");
            payMoneyView.setText(toCurrency(amountS) + "元");
            presentView.setText(toCurrency(presentS) + "元");
            balanceView.setText(toCurrency(accountS) + "元");

            totalRmbView.setText("通话收入");
            totalPresentView.setText("礼物收入");
        } else {
            ImageHelper.loadCircleImage(avatar, smallAvatarView, R.drawable.ic_head_female);
            payPerView.setText(priceS + "金币");
            payMoneyView.setText(amountS + "金币");
            presentView.setText(presentS + "金币");
            balanceView.setText(accountS + "金币");
        }
        // A free call prompts either membership (when the call-force-VIP preference is 1) or a
        // top-up tip. That tip lacks the low-balance phrase, so showDescTip only toasts it.
        if (intent.getBooleanExtra("is_free", false)) {
            if (PreferenceHelper.getInstance().getCallForceVip() == 1) {
                DialogFragmentHelper.showDialogFragment(getSupportFragmentManager(), BeComeNobleFragment
                        .newInstance("现在领取贵族可以解锁更多权限哦~\n只有贵族用户才能解锁通话权限呢~", 2));
            } else {
                showDescTip("充值金币可以去撩小姐姐哦~\n现在充值还有超值优惠呢~");
            }
        }
    }

    private void bindViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        bgView = (ImageView) findViewById(R.id.iv_bg); // 背景
        smallAvatarView = (ImageView) findViewById(R.id.iv_small);
        nameView = (TextView) findViewById(R.id.tv_name);
        payTimeView = (TextView) findViewById(R.id.tv_pay_time);
        payPerView = (TextView) findViewById(R.id.tv_pay_per);
        payMoneyView = (TextView) findViewById(R.id.tv_pay_money);
        presentView = (TextView) findViewById(R.id.tv_pay_present);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        callIdView = (TextView) findViewById(R.id.tv_call_id);
        totalRmbView = (TextView) findViewById(R.id.tv_total_rmb);
        totalPresentView = (TextView) findViewById(R.id.tv_total_present);
        findViewById(R.id.tv_commit).setOnClickListener(this);
        // initStatusBarColor returns 0 here, so the custom status-bar path runs unless a subclass
        // overrides it.
        int color = initStatusBarColor();
        if (color != 0)
            StatusBarUtil.tintStatusBar(this, color);
        else
            setCustomStatusBar();
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    /**
     * Hook: a non-zero color tints the status bar instead of using the placeholder-view layout.
     */
    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Above KitKat, the placeholder view is shown and sized to the status bar height, then
        // immersiveStatusBar is applied with 0f so content can sit under the bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    /**
     * Seconds to mm:ss. For example, 125 gives min 2 and second 5, so "02:05". Minutes are not
     * capped, so 6000 s shows "100:00".
     */
    private String formatDuration(int value) {
        int min = value / 60;
        int second = value % 60;
        String minStr = min < 10 ? (0 + "" + min) : (min + ""); // 分钟
        String secondStr = second < 10 ? (0 + "" + second) : (second + ""); // 秒
        return minStr + ":" + secondStr;
    }

    private double toCurrency(int value) { // 转化成元
        // The cast makes the division floating-point, and the result is rounded half-up to 2
        // decimals. For example, 1234 with ratio 100 gives 12.34. Returning a double drops
        // trailing zeros, so 1230 prints as 12.3.
        BigDecimal bg = new BigDecimal((double) value / LokApp.getInstance().getUserConfigManager().getRatio()).setScale(2, RoundingMode.HALF_UP);
        return bg.doubleValue();
    }

    /**
     * Runs loadBlurredAvatar off the main thread and hands the bitmap to showBlurredAvatar on the
     * main thread.
     */
    private class AvatarBlurTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBlurredAvatar((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBlurredAvatar((Bitmap) o);
        }

        /**
         * Downloads the first URL, decodes it and blurs it with ApplicationUtil.rsBlur. Any
         * exception is logged and yields null, which showBlurredAvatar ignores, leaving the
         * default background.
         */
        protected Bitmap loadBlurredAvatar(String... avatar) {
            Bitmap originBitmap = null;
            Bitmap blurBitmap = null;
            URL url = null;
            HttpURLConnection connection = null;
            InputStream is = null;

            try {
                url = new URL(avatar[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                is = connection.getInputStream();
                originBitmap = BitmapFactory.decodeStream(is);
                is.close();
                blurBitmap = ApplicationUtil.rsBlur(PaymentActivity.this, originBitmap, 5, 2.0f);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close the stream and disconnect whether or not decoding succeeded.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return blurBitmap;
        }

        protected void showBlurredAvatar(Bitmap bitmap) {
            if (bitmap != null)
                bgView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_commit:
                // Commit closes the summary through the application's removeActivity.
                LokApp.getInstance().removeActivity(this);
                break;
        }
    }

    private void showDescTip(String desc) {
        if (!TextUtils.isEmpty(desc)) {
            // Only a desc containing the low-balance phrase, for a sex-code-1 user, gets the
            // recharge dialog. Every other non-empty desc becomes a toast.
            if (desc.contains("余额不足") && AppUser.getInstance().getUser().getSex() == 1) {
                final Dialog dialog = new Dialog(this, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_call_end_no_money);
                // Not cancelable by back or outside touch, so only the two buttons close it.
                dialog.setCancelable(false);
                dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.findViewById(R.id.tv_charge).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Bundle b = new Bundle();
                        // Opens MembershipActivity with INDEX 1 and order source 6, the same
                        // source code NotificationActivity passes on a low balance.
                        b.putInt("INDEX", 1);
                        b.putInt("order_from_type", 6);
                        ApplicationUtil.jumpToActivity(PaymentActivity.this, MembershipActivity.class, b);
                    }
                });
                dialog.show();
            } else {
                ApplicationUtil.showToast(this, desc);
            }
        }
    }

}
