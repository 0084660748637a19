package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's server: the paths of the calls, matching and rankings jobs.
 * A call is between a man, who pays the callee's price for each begun minute out of his coins
 * (gift_count), and a woman, who earns that less the tax (config "tax"); ITelnetEngine places,
 * answers, keeps alive and hangs up calls here, and the other side hears of a call, a refusal or
 * a gift as a "user_conn" message on the web socket (chat_type 7 call, 8 anchor's mass call,
 * 9 call ended before it began, 11 gift, 40 mass call over).
 */
final class CallApi {

    private static final int RINGING = 0;
    private static final int TALKING = 1;
    private static final int ENDED = 2;
    private static final int REFUSED = 3;
    private static final int CANCELLED = 4;
    /** The apps give up ringing after a minute. */
    private static final long RING_MS = 60000;

    /** One call; the payer is the man, the earner the woman, whoever placed it. */
    private static final class Call {
        final int id;
        final int caller;
        final int callee;
        /** 1 video, 2 voice. */
        final int type;
        final int payer;
        final int earner;
        /** Coins a minute. */
        final int price;
        final long created = System.currentTimeMillis();
        final String channelKey;
        final List<String> screens = new ArrayList<>();
        int state = RINGING;
        long start;
        long end;
        int minutes;
        int fare;
        int earned;
        int giftFare;
        int giftProfit;
        /** The payer could not pay the whole of the last minute begun. */
        boolean broke;
        String endDesc = "";

        Call(int id, int caller, int callee, int type, int payer, int earner, int price, String channelKey) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.type = type;
            this.payer = payer;
            this.earner = earner;
            this.price = price;
            this.channelKey = channelKey;
        }

        int other(int uid) {
            return uid == caller ? callee : caller;
        }

        int seconds() {
            return start == 0 ? 0 : (int) (((end == 0 ? System.currentTimeMillis() : end) - start) / 1000);
        }
    }

    /** A gift sent, in a call or a chat. */
    private static final class Gift {
        final int from;
        final int to;
        final JsonObject kind;
        final int num;
        final int cost;
        final int profit;
        final int callId;
        final long time = System.currentTimeMillis();

        Gift(int from, int to, JsonObject kind, int num, int cost, int profit, int callId) {
            this.from = from;
            this.to = to;
            this.kind = kind;
            this.num = num;
            this.cost = cost;
            this.profit = profit;
            this.callId = callId;
        }
    }

    /** An anchor's call to every free man, from call_mass until call_mass_reject. */
    private static final class Mass {
        final int id;
        final int type;
        final Set<Integer> rung = new HashSet<>();

        Mass(int id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    private final StubServer server;
    private final Store store;
    /** The gifts that can be sent (seed.json "gifts"), by id; "img" is the picture's path. */
    private final Map<Integer, JsonObject> giftKinds = new LinkedHashMap<>();
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final List<Gift> gifts = new ArrayList<>();
    private final Map<Integer, Mass> masses = new HashMap<>();
    /** "uid:type" -> when the anchor last started a mass call of that type. */
    private final Map<String, Long> lastMass = new HashMap<>();
    private int nextId = 1;

    private CallApi(StubServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        JsonObject seed;
        try (InputStream in = openSeed()) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement element : seed.getAsJsonArray("gifts")) {
            JsonObject gift = element.getAsJsonObject();
            int id = gift.get("id").getAsInt();
            String path = "/files/seed/gift_" + id + ".png";
            store.putFile(path, "image/png", Images.photo(Images.rgb(gift.get("color").getAsString()), id));
            gift.addProperty("img", path);
            giftKinds.put(id, gift);
        }
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = CallApi.class.getResourceAsStream("/stub-server/seed.json");
        return in != null ? in
                : new FileInputStream(new File(Certs.baseDir(), "stubs/server/resources/stub-server/seed.json"));
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final CallApi api;
        try {
            api = new CallApi(server);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        routes.put("/app/paycall/call.php", api::call);
        routes.put("/app/paycall/start.php", api::start);
        routes.put("/app/paycall/answer.php", api::answer);
        routes.put("/app/paycall/launch_alive.php", api::alive);
        routes.put("/app/paycall/answer_alive.php", api::alive);
        routes.put("/app/paycall/hang_up.php", api::hangUp);
        routes.put("/app/paycall/refuse.php", api::refuse);
        routes.put("/app/paycall/gift_list.php", api::giftList);
        routes.put("/app/paycall/send_gift.php", api::sendGift);
        routes.put("/app/paycall/send_gift_scroll.php", api::giftScroll);
        routes.put("/app/paycall/gift_rank.php", api::giftRank);
        routes.put("/app/paycall/call_mass.php", api::callMass);
        routes.put("/app/user/call_mass_reject.php", api::callMassReject);
        routes.put("/app/paycall/anchor_tips.php", api::anchorTips);
        routes.put("/app/paycall/upload_screen.php", api::uploadScreen);
        routes.put("/app/paycall/accept_switch.php", api::acceptSwitch);
        routes.put("/app/paycall/earning.php", api::earning);
        routes.put("/app/paycall/price_switch.php", api::priceSwitch);
        routes.put("/app/paycall/upload_audio_greeting.php", api::uploadAudioGreeting);
        routes.put("/app/paycall/free.php", api::free);
        routes.put("/app/paycall/match.php", api::match);
        routes.put("/app/paycall/call_list.php", api::callList);
        routes.put("/app/index/ranking.php", api::ranking);
    }

    private static JsonObject loggedOut() {
        return Api.fail(401, "登录已失效");
    }

    // ---- calls

    /**
     * Places a call (user_id, type, is_call_mass). result 1 with call_id and channelKey; 0 the
     * callee cannot take it now (busy, away or not taking this type); 2 no such person; 3 the
     * calling man has not coins for half a minute (a man called checks his own when he answers).
     */
    private JsonObject call(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            User to = store.user(req.intParam("user_id", 0));
            if (to == null || to == me || to.sex == me.sex) {
                return Api.result(2, null, "对方不存在");
            }
            int type = req.intParam("type", 1) == 2 ? 2 : 1;
            User man = me.sex == 1 ? me : to;
            User woman = me.sex == 1 ? to : me;
            if (busy(to.id) || !available(to) || !(type == 1 ? to.accept_video : to.accept_audio)
                    || (to.sex == 2 && to.is_identity != 1)) {
                return Api.result(0, null, "对方正忙，请稍后再拨");
            }
            int price = type == 1 ? woman.video_price : woman.audio_price;
            if (man == me && man.gift_count * 2 < price) {
                return Api.result(3, null, "余额不足，请先充值");
            }
            Call c = new Call(nextId++, me.id, to.id, type, man.id, woman.id, price, store.token(16));
            calls.put(c.id, c);
            pushCall(req, me, to.id, 7, type == 1 ? 4 : 5, type == 1 ? "视频通话" : "语音通话", callData(c, woman, me));
            JsonObject msg = new JsonObject();
            msg.addProperty("call_id", c.id);
            msg.addProperty("channelKey", c.channelKey);
            return Api.result(1, msg);
        }
    }

    /** The state of a call as its caller asks after 30 s: result 1 talking, 0 not (yet). */
    private JsonObject start(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            Call c = calls.get(req.intParam("call_id", 0));
            if (c == null || (me.id != c.caller && me.id != c.callee)) {
                return Api.result(-1, null, "通话不存在");
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("call_id", c.id);
            msg.addProperty("state", c.state);
            return Api.result(c.state == TALKING ? 1 : 0, msg);
        }
    }

    /** The callee takes a ringing call: result 1 with the channelKey; the first minute is paid. */
    private JsonObject answer(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            Call c = calls.get(req.intParam("call_id", 0));
            if (c == null || c.callee != me.id) {
                return Api.result(-1, null, "通话不存在");
            }
            if (c.state != RINGING || expired(c)) {
                return Api.result(0, null, "对方已挂断");
            }
            c.state = TALKING;
            c.start = System.currentTimeMillis();
            bill(c);
            JsonObject msg = new JsonObject();
            msg.addProperty("call_id", c.id);
            msg.addProperty("channelKey", c.channelKey);
            return Api.result(1, msg);
        }
    }

    /**
     * Both sides' keep-alive (launch_alive, answer_alive): each begun minute is paid as it
     * begins. result 0 talk on (with the screenshot interval for the earner), 1 the call is over
     * (msg is this side's bill), -1 no such call.
     */
    private JsonObject alive(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            Call c = calls.get(req.intParam("call_id", 0));
            if (c == null || (me.id != c.caller && me.id != c.callee) || c.state == REFUSED || c.state == CANCELLED) {
                return Api.result(-1, null, "通话已结束");
            }
            if (c.state == TALKING) {
                bill(c);
            }
            if (c.state == ENDED) {
                return Api.result(1, bill(c, me), c.endDesc);
            }
            JsonObject answer = Api.result(0, null);
            answer.getAsJsonObject("data").addProperty("screenshot_interval",
                    me.id == c.earner ? store.rule("screenshot_seconds", 10) : 0);
            return answer;
        }
    }

    /**
     * Hangs up: a call still ringing is called off (the callee is told, result -1); a call in
     * progress ends, result 1 with this side's bill; the other side learns it on its next
     * keep-alive.
     */
    private JsonObject hangUp(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            Call c = calls.get(req.intParam("call_id", 0));
            if (c == null || (me.id != c.caller && me.id != c.callee)) {
                return Api.result(-1, null, "通话不存在");
            }
            if (c.state == RINGING) {
                c.state = me.id == c.caller ? CANCELLED : REFUSED;
                c.end = System.currentTimeMillis();
                pushEnd(req, me, c, me.id == c.caller ? "对方已取消通话" : "对方拒绝了你的通话");
                return Api.result(-1, null, "");
            }
            if (c.state == TALKING) {
                bill(c);
                if (c.state == TALKING) {
                    end(c, "对方已挂断");
                }
            }
            if (c.state == ENDED) {
                return Api.result(1, bill(c, me));
            }
            return Api.result(-1, null, "");
        }
    }

    /** The callee turns a ringing call down (overtime 1: it rang out); the caller is told. */
    private JsonObject refuse(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            Call c = calls.get(req.intParam("call_id", 0));
            if (c == null || c.callee != me.id || c.state != RINGING) {
                return Api.result(0, null, "通话已结束");
            }
            c.state = REFUSED;
            c.end = System.currentTimeMillis();
            pushEnd(req, me, c, req.intParam("overtime", 0) == 1 ? "对方无应答" : "对方拒绝了你的通话");
            return Api.result(1, null);
        }
    }

    /** Pays each minute begun by now; a payer who cannot pay a new minute ends the call. */
    private void bill(Call c) {
        int due = (int) ((System.currentTimeMillis() - c.start) / 60000) + 1;
        while (c.state == TALKING && c.minutes < due) {
            if (c.broke) {
                end(c, "余额不足，通话已结束");
                return;
            }
            User payer = store.user(c.payer);
            int pay = Math.min(c.price, payer.gift_count);
            payer.gift_count -= pay;
            c.fare += pay;
            int gain = profit(pay);
            store.user(c.earner).gift_count += gain;
            c.earned += gain;
            c.minutes++;
            c.broke = pay < c.price;
        }
    }

    private static void end(Call c, String desc) {
        c.state = ENDED;
        c.end = System.currentTimeMillis();
        c.endDesc = desc;
    }

    /** The bill as PaymentActivity shows it: coins for the man; the woman's earnings, in coins. */
    private JsonObject bill(Call c, User me) {
        boolean payer = me.id == c.payer;
        JsonObject msg = new JsonObject();
        msg.addProperty("call_id", c.id);
        msg.addProperty("total_time", c.seconds());
        msg.addProperty("price", payer ? c.price : profit(c.price));
        msg.addProperty("amount", payer ? c.fare : c.earned);
        msg.addProperty("account", me.gift_count);
        msg.addProperty("gift_amount", payer ? c.giftFare : c.giftProfit);
        return msg;
    }

    private int profit(int coins) {
        double tax = store.config.has("tax") ? store.config.get("tax").getAsDouble() : 0;
        return (int) Math.round(coins * (1 - tax));
    }

    private boolean expired(Call c) {
        return c.state == RINGING && System.currentTimeMillis() - c.created > RING_MS;
    }

    /** In a call, or rung less than a minute ago. */
    private boolean busy(int uid) {
        for (Call c : calls.values()) {
            if ((c.caller == uid || c.callee == uid) && (c.state == TALKING || (c.state == RINGING && !expired(c)))) {
                return true;
            }
        }
        return false;
    }

    /** Has the app open, or is a seeded person counted as there. */
    private boolean available(User user) {
        return "1".equals(server.sockets.presence(user));
    }

    private static JsonObject callData(Call c, User woman, User from) {
        JsonObject data = new JsonObject();
        data.addProperty("call_id", c.id);
        data.addProperty("video_price", woman.video_price);
        data.addProperty("audio_price", woman.audio_price);
        data.addProperty("level", from.level);
        return data;
    }

    /** Tells the other side that a call that never began is over (chat_type 9). */
    private void pushEnd(Req req, User me, Call c, String content) {
        JsonObject data = new JsonObject();
        data.addProperty("call_id", c.id);
        pushCall(req, me, c.other(me.id), 9, 1, content, data);
    }

    /** Sends one message of a call, gift or mass call over the web socket, as ChatManager reads it. */
    private void pushCall(Req req, User from, int to, int chatType, int contentType, String content, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("uid", from.id);
        m.addProperty("content", content);
        m.addProperty("content_type", contentType);
        m.addProperty("chat_type", chatType);
        m.addProperty("ctime", System.currentTimeMillis() / 1000);
        m.addProperty("audio_time", 0);
        m.addProperty("gid", 0);
        m.addProperty("charge_photo", 0);
        m.add("user_info", from.info(req.host));
        m.add(chatType == 11 ? "gift_data" : "call_data", data);
        JsonArray list = new JsonArray();
        list.add(m);
        server.sockets.push(to, "user_conn", list);
    }

    // ---- gifts

    private JsonObject giftList(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject kind : giftKinds.values()) {
            list.add(giftJson(req, kind));
        }
        return Api.result(1, list);
    }

    private static JsonObject giftJson(Req req, JsonObject kind) {
        JsonObject gift = new JsonObject();
        gift.addProperty("id", kind.get("id").getAsInt());
        gift.addProperty("name", kind.get("name").getAsString());
        gift.addProperty("price", kind.get("price").getAsInt());
        gift.addProperty("img", req.url(kind.get("img").getAsString()));
        gift.addProperty("effect_url", "");
        return gift;
    }

    /**
     * Sends num of gift gid to user_id (in call call_id, if any) out of the sender's coins; the
     * receiver earns its price less the tax. result 1 with the sender's new gift_count, 3 not
     * enough coins.
     */
    private JsonObject sendGift(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            User to = store.user(req.intParam("user_id", 0));
            JsonObject kind = giftKinds.get(req.intParam("gid", 0));
            int num = Math.max(1, req.intParam("num", 1));
            if (to == null || to == me || kind == null) {
                return Api.result(0, null, "礼物赠送失败");
            }
            int cost = kind.get("price").getAsInt() * num;
            if (me.gift_count < cost) {
                return Api.result(3, null, "余额不足，请先充值");
            }
            me.gift_count -= cost;
            int profit = profit(cost);
            to.gift_count += profit;
            Call c = calls.get(req.intParam("call_id", 0));
            int callId = c != null && c.payer == me.id && c.earner == to.id ? c.id : 0;
            if (callId > 0) {
                c.giftFare += cost;
                c.giftProfit += profit;
            }
            gifts.add(new Gift(me.id, to.id, kind, num, cost, profit, callId));
            JsonObject data = giftJson(req, kind);
            data.addProperty("gid", kind.get("id").getAsInt());
            data.addProperty("num", num);
            data.addProperty("unit_profit", profit(kind.get("price").getAsInt()));
            data.addProperty("call_id", callId);
            pushCall(req, me, to.id, 11, 6, kind.get("name").getAsString(), data);
            JsonObject msg = new JsonObject();
            msg.addProperty("gift_count", me.gift_count);
            return Api.result(1, msg);
        }
    }

    /** The newest gifts sent, for the scrolling banner of the call screens. */
    private JsonObject giftScroll(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (int i = gifts.size() - 1; i >= 0 && list.size() < 20; i--) {
                Gift g = gifts.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("send_nick", store.user(g.from).nickname);
                item.addProperty("get_nick", store.user(g.to).nickname);
                item.addProperty("gift_name", g.kind.get("name").getAsString());
                item.addProperty("gift_num", String.valueOf(g.num));
                list.add(item);
            }
        }
        JsonObject answer = Api.result(list.size() > 0 ? 1 : 0, null);
        answer.getAsJsonObject("data").add("list", list);
        return answer;
    }

    /** Who gave user_id the most, in coins, today, this week, this month and ever. */
    private JsonObject giftRank(Req req) {
        int uid = req.intParam("user_id", 0);
        JsonObject data = new JsonObject();
        String[] keys = {"day_rank", "week_rank", "month_rank", "all_rank"};
        synchronized (store) {
            for (int p = 0; p < keys.length; p++) {
                Map<Integer, Double> scores = new HashMap<>();
                for (Gift g : gifts) {
                    if (g.to == uid && g.time >= since(p)) {
                        add(scores, g.from, g.cost);
                    }
                }
                data.add(keys[p], rankList(req, scores, false));
            }
        }
        return Api.ok(data);
    }

    // ---- the anchor's side

    /**
     * An anchor rings every free man at once (type 1 video, 2 voice); is_vip 1 is the screen's
     * repeat every 10 s, which rings those not rung yet. result 1 with the price she earns a
     * minute, in yuan, and how many were rung; 0 not allowed yet.
     */
    private JsonObject callMass(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            int type = req.intParam("type", 1) == 2 ? 2 : 1;
            if (me.sex != 2 || me.is_identity != 1) {
                return Api.result(0, null, "认证通过后才能发起");
            }
            Mass mass = masses.get(me.id);
            if (!"1".equals(req.param("is_vip")) || mass == null || mass.type != type) {
                long next = nextMass(me, type);
                if (next > System.currentTimeMillis()) {
                    return Api.result(0, null, "倒计时完毕后才能再次发起");
                }
                lastMass.put(me.id + ":" + type, System.currentTimeMillis());
                mass = new Mass(nextId++, type);
                masses.put(me.id, mass);
            }
            JsonObject data = new JsonObject();
            data.addProperty("call_id", mass.id);
            data.addProperty("video_price", me.video_price);
            data.addProperty("audio_price", me.audio_price);
            data.addProperty("level", me.level);
            for (User man : store.users.values()) {
                if (man.sex == 1 && !mass.rung.contains(man.id) && server.sockets.isConnected(man.id)
                        && !busy(man.id) && !store.rejectedAnchors.contains(man.id + ":" + me.id)) {
                    mass.rung.add(man.id);
                    pushCall(req, me, man.id, 8, type == 1 ? 4 : 5, type == 1 ? "视频通话" : "语音通话", data);
                }
            }
            JsonObject msg = new JsonObject();
            int ratio = store.config.get("ratio").getAsInt();
            msg.addProperty("price", new BigDecimal(profit(type == 1 ? me.video_price : me.audio_price))
                    .divide(new BigDecimal(ratio)).stripTrailingZeros().toPlainString());
            msg.addProperty("receive_num", mass.rung.size());
            return Api.result(1, msg);
        }
    }

    /** The anchor ends her mass call (the men still ringing are told, chat_type 40); a man's is noted. */
    private JsonObject callMassReject(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            Mass mass = masses.remove(me.id);
            if (mass != null) {
                JsonObject data = new JsonObject();
                data.addProperty("call_id", mass.id);
                for (int man : mass.rung) {
                    pushCall(req, me, man, 40, mass.type == 1 ? 4 : 5, "", data);
                }
            }
            return Api.result(1, null);
        }
    }

    private long nextMass(User anchor, int type) {
        Long last = lastMass.get(anchor.id + ":" + type);
        return last == null ? 0 : last + store.rule("call_mass_seconds", 120) * 1000L;
    }

    /** Whether the anchor should be reminded to keep the man: his coins last under 3 more minutes. */
    private JsonObject anchorTips(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            Call c = calls.get(req.intParam("call_id", 0));
            if (me == null || c == null || c.earner != me.id) {
                return Api.result(0, null, "通话不存在");
            }
            User man = store.user(c.payer);
            JsonObject msg = new JsonObject();
            boolean low = man.gift_count < c.price * 3;
            msg.addProperty("switch", low ? 1 : 0);
            msg.addProperty("content", low ? "对方余额不多了，可以提醒他充值哦" : "");
            return Api.result(1, msg);
        }
    }

    /** A screenshot of a call (image_url, uploaded to the file store first), kept for review. */
    private JsonObject uploadScreen(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            Call c = calls.get(req.intParam("call_id", 0));
            if (me == null || c == null || (me.id != c.caller && me.id != c.callee)) {
                return Api.result(0, null, "通话不存在");
            }
            c.screens.add(req.param("image_url", ""));
            return Api.result(1, null);
        }
    }

    // ---- earning settings

    /** Takes calls of a type (1 video, 2 voice) or not (status 1 / 0). */
    private JsonObject acceptSwitch(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            boolean on = req.intParam("status", 1) == 1;
            if (req.intParam("type", 1) == 2) {
                me.accept_audio = on;
            } else {
                me.accept_video = on;
            }
            return Api.result(1, null);
        }
    }

    /** What the earn-money tab shows: prices, earnings a minute, switches, mass-call countdowns. */
    private JsonObject earning(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("again_call_video_time", nextMass(me, 1) / 1000);
            msg.addProperty("again_call_audio_time", nextMass(me, 2) / 1000);
            msg.addProperty("accept_video", me.accept_video ? 1 : 0);
            msg.addProperty("accept_audio", me.accept_audio ? 1 : 0);
            msg.addProperty("is_identity", me.is_identity);
            msg.addProperty("call_video_profit", String.valueOf(profit(me.video_price)));
            msg.addProperty("call_audio_profit", String.valueOf(profit(me.audio_price)));
            msg.addProperty("video_limit_upper", store.rule("video_price_upper", 200));
            msg.addProperty("voice_limit_upper", store.rule("audio_price_upper", 100));
            msg.addProperty("video_price", me.video_price);
            msg.addProperty("audio_price", me.audio_price);
            msg.addProperty("audio_greeting_status",
                    me.audio_greeting_status.isEmpty() && !me.voice.isEmpty() ? "1" : me.audio_greeting_status);
            msg.addProperty("audio_greeting_url", req.url(me.voice));
            msg.addProperty("anchor_task", me.anchor && me.is_identity == 1 ? 1 : 0);
            JsonObject answer = Api.result(1, msg);
            answer.getAsJsonObject("data").addProperty("now_time", System.currentTimeMillis() / 1000);
            return answer;
        }
    }

    /** New prices a minute; each must be a whole number from 1 to its upper limit. */
    private JsonObject priceSwitch(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            int video = req.intParam("video_price", -1);
            int audio = req.intParam("audio_price", -1);
            int videoUpper = store.rule("video_price_upper", 200);
            int audioUpper = store.rule("audio_price_upper", 100);
            if (video < 1 || video > videoUpper) {
                return Api.fail(400, "视频收费需在1到" + videoUpper + "金币之间");
            }
            if (audio < 1 || audio > audioUpper) {
                return Api.fail(400, "语音收费需在1到" + audioUpper + "金币之间");
            }
            me.video_price = video;
            me.audio_price = audio;
            return Api.result(1, null);
        }
    }

    /** The recorded greeting (audio_url, uploaded to the file store, audio_len seconds), sent for review. */
    private JsonObject uploadAudioGreeting(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            String url = req.param("audio_url", "");
            if (url.isEmpty()) {
                return Api.result(0, null, "请先录音");
            }
            me.voice = url;
            me.voice_seconds = req.intParam("audio_len", 0);
            me.audio_greeting_status = "0";
            return Api.result(1, null);
        }
    }

    // ---- matching

    /** Anchors free now to take a call of this type, the most often answering first. */
    private List<User> freeAnchors(User me, int type) {
        List<User> list = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u != me && u.sex == 2 && u.anchor && u.is_identity == 1 && available(u) && !busy(u.id)
                    && (type == 2 ? u.accept_audio : u.accept_video)) {
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return Integer.compare(b.connection_rate, a.connection_rate);
            }
        });
        return list;
    }

    /** An anchor free for a video call: data.total how many, data.list the first. */
    private JsonObject free(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            List<User> list = freeAnchors(me, 1);
            JsonObject data = new JsonObject();
            data.addProperty("total", list.size());
            if (!list.isEmpty()) {
                User u = list.get(0);
                JsonObject join = new JsonObject();
                join.addProperty("uid", String.valueOf(u.id));
                join.addProperty("head_image", req.url(u.head_image));
                join.addProperty("nickname", u.nickname);
                join.addProperty("video_price", String.valueOf(u.video_price));
                join.addProperty("audio_price", String.valueOf(u.audio_price));
                data.add("list", join);
            }
            return Api.ok(data);
        }
    }

    /**
     * A random match for a call of this type: result 1 with the anchor, 0 none free, 3 none the
     * caller has the coins for (half a minute).
     */
    private JsonObject match(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            int type = req.intParam("type", 1) == 2 ? 2 : 1;
            List<User> list = freeAnchors(me, type);
            if (list.isEmpty()) {
                return Api.result(0, null, "暂时没有空闲的主播");
            }
            for (User u : list) {
                int price = type == 2 ? u.audio_price : u.video_price;
                if (me.gift_count * 2 >= price) {
                    JsonObject msg = new JsonObject();
                    msg.addProperty("user_id", String.valueOf(u.id));
                    msg.addProperty("nickname", u.nickname);
                    msg.addProperty("sex", String.valueOf(u.sex));
                    msg.addProperty("head_image", req.url(u.head_image));
                    msg.addProperty("video_price", String.valueOf(u.video_price));
                    msg.addProperty("audio_price", String.valueOf(u.audio_price));
                    msg.addProperty("is_call_mass", 0);
                    msg.addProperty("type", type);
                    return Api.result(1, msg);
                }
            }
            return Api.result(3, null, "余额不足，请先充值");
        }
    }

    // ---- call log and rankings

    /** The caller's calls that are over (or rang out), newest first, a page at a time. */
    private JsonObject callList(Req req) {
        int page = Math.max(1, req.intParam("page", 1));
        int size = store.rule("page_size", 20);
        JsonArray records = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return loggedOut();
            }
            List<Call> mine = new ArrayList<>();
            for (Call c : calls.values()) {
                if ((c.caller == me.id || c.callee == me.id) && c.state != TALKING && (c.state != RINGING || expired(c))) {
                    mine.add(0, c);
                }
            }
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
                Call c = mine.get(i);
                User other = store.user(c.other(me.id));
                JsonObject r = new JsonObject();
                r.addProperty("id", c.id);
                r.addProperty("type", c.type);
                r.addProperty("start_time", (c.start > 0 ? c.start : c.created) / 1000);
                r.addProperty("duration", c.seconds());
                r.addProperty("profit", me.id == c.earner ? c.earned : 0);
                r.addProperty("fare", me.id == c.payer ? c.fare : 0);
                r.addProperty("user_id", other.id);
                r.addProperty("user_name", other.nickname);
                records.add(r);
            }
        }
        JsonObject data = new JsonObject();
        data.add("records", records);
        return Api.ok(data);
    }

    /**
     * The rankings of sub_type 1 (men by coins spent), 2 (women by coins earned), 3 (women by
     * gifts and calls received) and 6 (hours in calls), today, this week, this month and ever.
     */
    private JsonObject ranking(Req req) {
        int type = req.intParam("sub_type", 2);
        String[] keys = {"day_rank", "week_rank", "month_rank", "all_rank"};
        JsonObject answer = Api.result(1, null);
        JsonObject data = answer.getAsJsonObject("data");
        synchronized (store) {
            for (int p = 0; p < keys.length; p++) {
                long since = since(p);
                Map<Integer, Double> scores = new HashMap<>();
                for (Call c : calls.values()) {
                    if (c.start == 0 || c.start < since) {
                        continue;
                    }
                    if (type == 1) {
                        add(scores, c.payer, c.fare);
                    } else if (type == 2) {
                        add(scores, c.earner, c.earned);
                    } else if (type == 3) {
                        add(scores, c.earner, 1);
                    } else if (type == 6) {
                        add(scores, c.earner, c.seconds() / 3600.0);
                    }
                }
                for (Gift g : gifts) {
                    if (g.time < since) {
                        continue;
                    }
                    if (type == 1) {
                        add(scores, g.from, g.cost);
                    } else if (type == 2) {
                        add(scores, g.to, g.profit);
                    } else if (type == 3) {
                        add(scores, g.to, g.num);
                    }
                }
                data.add(keys[p], rankList(req, scores, type == 6));
            }
        }
        return answer;
    }

    /** Start of today (0), this week (1), this month (2), or of time (3). */
    private static long since(int period) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (period == 1) {
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        } else if (period == 2) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (period == 3) {
            return 0;
        }
        return cal.getTimeInMillis();
    }

    private static void add(Map<Integer, Double> scores, int uid, double value) {
        Double old = scores.get(uid);
        scores.put(uid, (old == null ? 0 : old) + value);
    }

    /** The best 20, highest score first, as RankItemAdapter and RankDialog read them. */
    private JsonArray rankList(Req req, final Map<Integer, Double> scores, boolean hours) {
        List<Integer> ids = new ArrayList<>(scores.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(scores.get(b), scores.get(a));
            }
        });
        JsonArray list = new JsonArray();
        for (int id : ids) {
            User u = store.user(id);
            if (u == null || scores.get(id) <= 0 || list.size() >= 20) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("user_id", String.valueOf(u.id));
            item.addProperty("nickname", u.nickname);
            item.addProperty("head_image", req.url(u.head_image));
            item.addProperty("sex", String.valueOf(u.sex));
            double score = scores.get(id);
            item.addProperty("score", hours ? String.format(Locale.ROOT, "%.1f", score)
                    : String.valueOf((long) score));
            list.add(item);
        }
        return list;
    }
}
