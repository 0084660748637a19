package com.synenix.live.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.synenix.live.AppUser;
import com.synenix.live.PayActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;
import com.synenix.live.config.PayConfig;

/**
 * 支付: 生成下单页地址并在 PayActivity 中打开. The order page on the server takes the user to
 * WeChat or Alipay; the app learns of the payment only from the server (the "pay_success" web
 * socket event and the VIP/coin checks), never from this class.
 */
public class PayUtil {

    /** 服务器的下单页 */
    private static final String PAY_PATH = "/app/pay/pay.php";

    private PayUtil() {
    }

    /**
     * 以当前登录用户填写 PayConfig; MainActivity 创建时调用.
     */
    public static void init() {
        User user = AppUser.getInstance().getUser();
        PayConfig.setAPP_CONTEXT(LokApp.getInstance());
        PayConfig.setUID(user.getId());
        PayConfig.setSESSION_ID(user.getSessionId());
        PayConfig.setAPP_CHANNEL(ChannelUtil.getInstance().getChannel());
        PayConfig.setAPP_IMEI(Properties.IMEI, user.getPhone());
    }

    /**
     * Opens the order page for one purchase in PayActivity.
     *
     * @param consumeType   商品 (Consume.consume_type)
     * @param payType       支付方式 (PayWayBean.pay_type: 1 支付宝, 2 微信)
     * @param orderFromType 下单来源页面
     * @param orderRobotId  来源对象的 id, 没有时为 0
     * @param isDialog      从充值弹框发起; PayActivity 关闭时会恢复聊天的来电处理
     */
    public static void getPayUrl(Context context, int consumeType, int payType, int orderFromType,
                                 int orderRobotId, boolean isDialog) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("consume_type", String.valueOf(consumeType));
        params.put("pay_type", String.valueOf(payType));
        params.put("order_from_type", String.valueOf(orderFromType));
        params.put("order_robot_id", String.valueOf(orderRobotId));
        String host = AsyncHttpHelper.getInstance().getServerUrl();
        String url = AsyncHttpHelper.makeHttpsAbsoluteUrl(host, PAY_PATH) + "?"
                + AsyncHttpHelper.getParamFormatString(AppAsyncHttpHelper.FormatRequestParams(params));

        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("url", url);
        // WeChat's H5 pay only accepts pages opened from the merchant's own domain.
        intent.putExtra("referer", AsyncHttpHelper.HTTPS_SCHEME + host);
        intent.putExtra("is_dialog", isDialog);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
