/*
 * Lists payment methods fetched from the server when the dialog is created, and starts a payment
 * for the one the user taps. onCreate requests /app/pay/pay_switch.php and parses data.pay_menu
 * with Gson into PayWayBean items. It then adds one PayWayView per item to the container, with a
 * 1dp divider between rows. A tap asks PayUtil for a pay URL, using pay type 1 or 2 chosen by the
 * row's label, and then dismisses the dialog. While the dialog is open, the main activity's chat
 * manager is flagged as charging. cancel() clears that flag and lets the manager handle the last
 * missed call.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.PayWayBean;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.PayUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayWayDialog extends Dialog {
    private LinearLayout container;
    private List<PayWayBean> payWays;
    private Context context;
    /**
     * quantity, productId and sourceType are passed unchanged to PayUtil.getPayUrl.
     */
    private int quantity;
    private int productId;
    private int sourceType;
    private boolean autoPay;

    private OnActionClickListener actionListener;

    public PayWayDialog(Context context,int productId, int quantity, int sourceType, boolean autoPay) {
        super(context);
        this.context=context;
        this.quantity=quantity;
        this.productId=productId;
        this.sourceType=sourceType;
        this.autoPay=autoPay;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pay_way);
        initViews();
        loadPayMenu();
        markCharging();
    }

    private void initViews(){
        // A BitmapDrawable with no bitmap draws nothing, so the window background is transparent
        // and only the layout shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setCancelable(true);

        container = (LinearLayout) findViewById(R.id.ll_recharge_way);
    }

    private void loadPayMenu() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();

        // The params are empty, so the request carries no arguments.
        AppAsyncHttpHelper.httpsGet("/app/pay/pay_switch.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object result) {
                handleResponse(success, (JSONObject) result);
            }

            public void handleResponse(boolean success, JSONObject result) {
                // The app-wide loading dialog is closed on every response, whether it succeeded or
                // not.
                ApplicationUtil.dismissLoadingDialog();
                Log.e("aaa", "PAY_SWITCH--->" + result);
                try {
                    if (success && result != null) {
                        // A failed request or any code other than 200 leaves the container empty.
                        // A JSONException is only printed.
                        if (200 == result.getInt("code")) {
                            JSONObject jsonObject_data = result.getJSONObject("data");
                            // A TypeToken is needed because List<PayWayBean> loses its element
                            // type at runtime. The parsed list is also kept in the field.
                            payWays = new Gson().fromJson(jsonObject_data.getString("pay_menu"), new TypeToken<List<PayWayBean>>() {
                            }.getType());
                            renderPayWays(payWays);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void renderPayWays(List<PayWayBean> payWays) {

        if (payWays == null || payWays.size() == 0){
            return;
        }

        for (int i = 0; i < payWays.size(); i++) {

            // Rows stop being added if no context is held.
            if (context == null){
                break;
            }

            // A divider goes before every row except the first, so n rows get n-1 dividers.
            if (i != 0){
                View mLine = new View(context);
                mLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApplicationUtil.dip2px(1)));
                mLine.setBackgroundColor(context.getResources().getColor(R.color.bg_color));
                container.addView(mLine);
            }

            final PayWayBean payWay = payWays.get(i);

            final PayWayView payWayView = new PayWayView(context, payWay, false, true);
            payWayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pay type comes from the row's displayed label. A label that matches
                    // neither name starts no payment, but the dialog is still dismissed.
                    if ("支付宝".equals(payWayView.getPayName())){
                        PayUtil.getPayUrl(context, productId, 1, quantity, sourceType, true);
                    }else if ("微信支付".equals(payWayView.getPayName())){
                        PayUtil.getPayUrl(context, productId, 2, quantity, sourceType, true);
                    }

                    // dismiss() does not go through cancel(), so after a tap the charging flag
                    // stays set.
                    dismiss();
                }
            });
            container.addView(payWayView);
        }
    }

    public interface OnActionClickListener{
        void onActionClick(int viewId);
    }

    public PayWayDialog setOnActionClickListener(OnActionClickListener onActionClickListener){
        this.actionListener=onActionClickListener;
        return this;
    }

    @Override
    public void cancel() {
        super.cancel();
        clearCharging();
    }

    private void markCharging(){
        // Either the main activity or its chat manager may be absent, and then no flag is set.
        if (LokApp.getInstance().getMainActivity() != null
                && LokApp.getInstance().getMainActivity().getChatManager() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(true);
        }
    }

    private void clearCharging(){
        if (LokApp.getInstance().getMainActivity() != null
                && LokApp.getInstance().getMainActivity().getChatManager() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(false);
            LokApp.getInstance().getMainActivity().getChatManager().handleLastMissCall();
        }
    }
}
