/*
 * Shows a recharge dialog with a grid of gold packages from the user config, a row of payment
 * methods fetched from the server, and the user's gold balance. onCreate loads the packages,
 * preselects the first one, flags the chat manager as charging and starts the payment-method
 * request. Both selections are kept as indexes into consumeList and payWayList. The recharge
 * button hands both picks to PayUtil and dismisses the dialog, while cancelling clears the
 * charging flag and lets the chat manager handle the last missed call. Balance refreshes arrive
 * through the VIP check callback and through GoldEvent posts on EventBus, which is registered in
 * onCreate and unregistered in onStop.
 */
package com.synenix.live.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.AppUser;
import com.synenix.live.IMoneyChanged;
import com.synenix.live.R;
import com.synenix.live.VipCheckManager;
import com.synenix.live.adatper.RechargePriceAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Consume;
import com.synenix.live.bean.PayWayBean;
import com.synenix.live.bean.User;
import com.synenix.live.bean.events.GoldEvent;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.PayUtil;
import com.synenix.live.util.UserScriptManager;
import com.qiniu.android.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeDialog extends Dialog implements View.OnClickListener, IMoneyChanged,
        VipCheckManager.OnVipListener {
    private List<Consume> consumeList;
    private List<PayWayBean> payWayList;
    private GridView priceGrid;
    private TextView balanceView;
    private LinearLayout payWayLayout;

    private RechargePriceAdapter priceAdapter;
    private int roomId;
    private Context context;
    private int chatType;
    private User user = AppUser.getInstance().getUser();
    /**
     * -1 means nothing chosen, and onClick will not start a payment until both indexes are set.
     * selectedPayWay becomes 0 only after the pay-method request succeeds with a non-empty list.
     */
    private int selectedPayWay = -1;
    private int selectedConsume = -1;
    private VipCheckManager vipCheckManager;

    public RechargeDialog(@NonNull Context context, int roomId, int chatType) {
        super(context);
        this.context = context;
        this.roomId = roomId;
        this.chatType = chatType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideSystemUI();
        setContentView(R.layout.dialog_recharge);
        initWidget();
        // This must follow initWidget, because initPriceDatas sets the adapter on priceGrid.
        getChargeData();
        setCharging();
        updateBalance();
        initListener();
        requestPayWay();

        // The cast requires the dialog to be built with an Activity context. The manager's check
        // runs in onStart, and the manager is destroyed in onStop.
        vipCheckManager = new VipCheckManager((Activity) context, this);
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (vipCheckManager != null) {
            vipCheckManager.checkUserGoldAndInfo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (vipCheckManager != null) {
            vipCheckManager.destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    // Marks the dialog window as secure (no screenshots or screen recording)
    private void hideSystemUI() {
        if (context instanceof Activity) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void initWidget() {
        // An empty BitmapDrawable gives the window a background that draws nothing, so only the
        // layout's own drawing shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        priceGrid = (GridView) findViewById(R.id.gv_recharge_price);
        payWayLayout = (LinearLayout) findViewById(R.id.ll_recharge_way);
        balanceView = (TextView) findViewById(R.id.tv_gold);
    }

    private void initListener() {
        findViewById(R.id.btn_recharge).setOnClickListener(this);
        findViewById(R.id.iv_cancel).setOnClickListener(this);
        priceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The check flags are updated first and the adapter is refreshed afterwards, so
                // the grid shows the new choice.
                handleSelectPrice(position);
                initPriceDatas();
                selectedConsume = position;
            }
        });
    }

    private void handleSelectPrice(int position) {
        if (consumeList != null) {
            for (int i = 0; i < consumeList.size(); i++) {
                // Exactly one item ends up checked, the tapped one.
                consumeList.get(i).setCheck(i == position);
            }
        }
    }

    private void initPriceDatas() {
        if (priceAdapter == null) {
            // The adapter is created on the first call. Later calls only refresh it after the
            // flags in consumeList change in place.
            priceAdapter = new RechargePriceAdapter(getContext(), consumeList);
            priceGrid.setAdapter(priceAdapter);
        } else {
            priceAdapter.notifyDataSetChanged();
        }
    }

    private void getChargeData() {
        consumeList = LokApp.getInstance().getUserConfigManager().getGoldConsumeArray();

        // With a null or empty list, no adapter is set and selectedConsume stays -1, so the
        // recharge button does nothing.
        if (consumeList != null && consumeList.size() > 0) {
            selectedConsume = 0;
            consumeList.get(selectedConsume).setCheck(true);
            initPriceDatas();
        }
    }

    // 开始充值
    private void setCharging() {
        if (LokApp.getInstance().getMainActivity() != null && LokApp.getInstance().getMainActivity().getChatManager() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(true);
        }
    }

    // 取消充值
    private void clearCharging() {
        if (LokApp.getInstance().getMainActivity() != null && LokApp.getInstance().getMainActivity().getChatManager() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(false);
            LokApp.getInstance().getMainActivity().getChatManager().handleLastMissCall();
        }
    }

    private void updateBalance() {
        int coins = user.getGiftCount();
        balanceView.setText("金币余额：" + coins);
        if (coins > 0) {
            // A positive balance sets UserScriptManager to stopped; a zero balance leaves it as it
            // was.
            UserScriptManager.getInstance().setStop(true);
        }
    }

    private void requestPayWay() {
        AppAsyncHttpHelper.httpsGet("/app/pay/pay_switch.php", new AsyncHttpHelper.RequestParams(), new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object object) {
                handleSwitchResponse(isSuccess, (JSONObject) object);
            }

            public void handleSwitchResponse(boolean isSuccess, JSONObject json) {
                // The loading dialog is dismissed for success and failure alike.
                ApplicationUtil.dismissLoadingDialog();
                Log.e("aaa", "PAY_SWITCH--->" + json);
                if (isSuccess && json != null) {
                    try {
                        int code = json.getInt("code");
                        // Only code 200 fills payWayList. Any other code or a JSON error leaves
                        // the pay-method row empty and selectedPayWay at -1.
                        if (200 == code) {
                            JSONObject data = json.getJSONObject("data");
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<PayWayBean>>() {
                            }.getType();
                            // getString yields the pay_menu value as JSON text, which Gson turns
                            // into a list of PayWayBean.
                            payWayList = gson.fromJson(data.getString("pay_menu"), type);
                            showPayWays(payWayList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showPayWays(List<PayWayBean> payWays) {
        if (payWays == null || payWays.size() == 0) {
            return;
        }
        // The first method is flagged in its bean before any view is created from the beans.
        payWays.get(0).setSelect(true);
        selectedPayWay = 0;
        for (PayWayBean payWay : payWays) {
            if (context == null) {
                return;
            }
            PayWayView payWayView = new PayWayView(context, payWay, true);
            payWayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks every child so that exactly one view is selected. The child index is
                    // used as the payWayList index, which matches as long as the layout holds only
                    // the views added here, in list order.
                    for (int i = 0; i < payWayLayout.getChildCount(); i++) {
                        PayWayView payWayView = (PayWayView) payWayLayout.getChildAt(i);
                        payWayView.setSelect(payWayView == v);
                        if (payWayView == v) {
                            selectedPayWay = i;
                        }
                    }
                }
            });
            payWayLayout.addView(payWayView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recharge:
                if (selectedPayWay < 0 || selectedConsume < 0) {
                    return;
                }
                // do recharge
                PayWayBean payWayBean = payWayList.get(selectedPayWay);
                Consume consume = consumeList.get(selectedConsume);
                PayUtil.getPayUrl(context, consume.getConsume_type(), payWayBean.getPay_type(), roomId, chatType, true);
                // The payment path uses dismiss, which leaves the charging flag set. The close
                // icon and the back key both go through cancel, which clears it.
                dismiss();
                break;
            case R.id.iv_cancel:
                cancel();
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void cancel() {
        super.cancel();
        clearCharging();
    }

    @Override
    public void onMoneyChanged(boolean isSuccess, String updatedBalance) {

    }

    @Override
    public void onVip() {
        // Called when the VIP check finishes; redraws the balance from the user object taken at
        // construction.
        updateBalance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateGold(GoldEvent event) {
        if (!StringUtils.isNullOrEmpty(event.getGiftCount())) {
            try {
                int gift = Integer.parseInt(event.getGiftCount());
                AppUser.getInstance().updateGold(gift);
                updateBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
