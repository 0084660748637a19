package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Stands in for the payment service behind the app's purchases (coins and noble rank). PayUtil
 * opens /app/pay/pay.php (consume_type, pay_type, order_from_type, order_robot_id and the
 * caller's session) in PayActivity: that makes an order for an item of the config's gold_consume
 * or vip_consume and answers its cashier page, which stays unpaid. Nothing the app can send pays
 * it; only a test, through {@link StubServer#markOrderPaid}, may mark it paid, which credits the
 * buyer as the real payment callback would and pushes "pay_success".
 */
final class Billing {

    private final StubServer server;
    private final Store store;

    private Billing(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static Billing register(StubServer server, Map<String, Api.Page> pages) {
        final Billing billing = new Billing(server);
        pages.put("/app/pay/pay.php", billing::pay);
        return billing;
    }

    /** The item of the config's gold_consume or vip_consume with this consume_type, or null. */
    static JsonObject consume(Store store, String consumeType) {
        for (String list : new String[]{"gold_consume", "vip_consume"}) {
            for (JsonElement item : store.config.getAsJsonArray(list)) {
                if (item.getAsJsonObject().get("consume_type").getAsString().equals(consumeType)) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A new order and its cashier page; there is no way to pay there. */
    private Store.StoredFile pay(Req req) {
        String body;
        synchronized (store) {
            User user = store.caller(req);
            String type = req.param("consume_type", "");
            JsonObject consume = consume(store, type);
            if (user == null) {
                body = "<h3>登录已失效</h3>";
            } else if (consume == null) {
                body = "<h3>商品不存在</h3>";
            } else {
                int coins = consume.get("goods_count").getAsInt() + consume.get("send_good").getAsInt();
                Store.Order order = new Store.Order(store.token(10), user.id, type, req.intParam("pay_type", 0), coins);
                store.orders.put(order.id, order);
                body = "<h3>" + consume.get("title").getAsString() + "</h3><p>订单号 " + order.id + "</p>"
                        + "<p>金额 ¥" + consume.get("discount_price").getAsString() + "</p><p>待支付</p>";
            }
        }
        return Api.page("收银台", body);
    }

    /**
     * Credits a paid order to its buyer (coins; noble rank for vip_consume) and tells the buyer's
     * app when it is connected. For tests only.
     */
    boolean markPaid(String orderId, boolean appConnected) {
        int uid;
        int coins;
        synchronized (store) {
            Store.Order order = store.orders.get(orderId);
            User user = order == null ? null : store.user(order.uid);
            if (user == null || order.paid) {
                return false;
            }
            order.paid = true;
            user.gift_count += order.coins;
            user.paid_in += order.coins;
            user.free_video = 0;
            JsonObject consume = consume(store, order.product);
            if (consume != null && consume.has("noble_days")) {
                long days = consume.get("noble_days").getAsLong();
                user.vip = 1;
                user.noble = 1;
                user.noble_consume_type = Integer.parseInt(order.product);
                user.noble_over_time = days == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(
                        new Date(System.currentTimeMillis() + days * 24 * 3600 * 1000));
            }
            uid = user.id;
            coins = user.gift_count;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("gift_count", String.valueOf(coins));
        msg.addProperty("order_id", orderId);
        if (appConnected) {
            server.sockets.push(uid, "pay_success", msg);
        }
        return true;
    }

    /** The newest order of a user, or null. For tests. */
    String lastOrder(int uid) {
        synchronized (store) {
            String last = null;
            for (Store.Order order : store.orders.values()) {
                if (order.uid == uid) {
                    last = order.id;
                }
            }
            return last;
        }
    }
}
