package stub.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Stands in for the payment service behind the app's purchases (coins, membership, noble rank):
 * an order is made for a product of the store, shown on a cashier page, and stays unpaid. Nothing
 * the app can send pays it; only a test, through {@link StubServer#markOrderPaid}, may mark it
 * paid, which credits the buyer as the real payment callback would and pushes "pay_success".
 * <ul>
 * <li>/app/pay/order.php (consume_type, pay_type; the caller's session): makes an order.</li>
 * <li>/pay/ORDER_ID: the cashier page of an order.</li>
 * </ul>
 */
final class Billing {

    private final StubServer server;
    private final Store store;

    private Billing(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static Billing register(StubServer server, Map<String, Api.Handler> routes) {
        final Billing billing = new Billing(server);
        routes.put("/app/pay/order.php", billing::order);
        return billing;
    }

    private JsonObject order(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            String product = req.param("consume_type", "");
            if (!store.products.has(product)) {
                return Api.fail(400, "商品不存在");
            }
            JsonObject p = store.products.getAsJsonObject(product);
            Store.Order order = new Store.Order(store.token(10), user.id, product,
                    req.intParam("pay_type", 0), p.get("coins").getAsInt());
            store.orders.put(order.id, order);
            JsonObject msg = new JsonObject();
            msg.addProperty("order_id", order.id);
            msg.addProperty("consume_type", product);
            msg.addProperty("name", p.get("name").getAsString());
            msg.addProperty("price", p.get("price").getAsInt());
            msg.addProperty("status", 0);
            msg.addProperty("pay_url", "https://" + req.host + "/pay/" + order.id);
            return Api.result(1, msg);
        }
    }

    /** The cashier page: the order and its state; there is no way to pay here. */
    byte[] page(String orderId) {
        synchronized (store) {
            Store.Order order = store.orders.get(orderId);
            if (order == null) {
                return null;
            }
            JsonObject p = store.products.getAsJsonObject(order.product);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>收银台</title></head><body>"
                    + "<h3>" + p.get("name").getAsString() + "</h3><p>订单号 " + order.id + "</p>"
                    + "<p>金额 ¥" + p.get("price").getAsInt() + "</p>"
                    + "<p>" + (order.paid ? "已支付" : "待支付") + "</p></body></html>";
            return html.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Credits a paid order to its buyer and tells the buyer's app. For tests only. */
    boolean markPaid(String orderId) {
        int uid;
        int coins;
        synchronized (store) {
            Store.Order order = store.orders.get(orderId);
            if (order == null || order.paid) {
                return false;
            }
            order.paid = true;
            User user = store.user(order.uid);
            if (user == null) {
                return false;
            }
            user.gift_count += order.coins;
            JsonObject p = store.products.getAsJsonObject(order.product);
            if (p.has("noble_days")) {
                user.noble = 1;
                user.noble_consume_type = Integer.parseInt(order.product);
                user.noble_over_time = new SimpleDateFormat("yyyy-MM-dd").format(
                        new Date(System.currentTimeMillis() + p.get("noble_days").getAsLong() * 24 * 3600 * 1000));
            }
            uid = user.id;
            coins = user.gift_count;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("gift_count", String.valueOf(coins));
        msg.addProperty("order_id", orderId);
        server.sockets.push(uid, "pay_success", msg);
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
