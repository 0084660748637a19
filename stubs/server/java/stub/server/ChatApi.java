package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's server: the paths of the chat and messages jobs (sending, greetings, scripts, the robot album).
 * <p>
 * A message goes into the mailbox (mailbox/send_message); a man who is neither VIP nor noble pays
 * {@link #MESSAGE_PRICE} gold for it when the app says messages cost (single_message_cost_type 1).
 * The receiver gets it over the web socket: at once when the sender is VIP, else through the IM
 * copy (im/send) that the app sends for everyone else, or at the receiver's next log-in.
 */
final class ChatApi {

    static final int MESSAGE_PRICE = 10;
    /** How many people one-key hello offers. */
    private static final int GREET_COUNT = 4;

    private final StubServer server;
    private final Store store;
    private int lastMessageId;
    /** Man -> anchors whose script he got. */
    private final Map<Integer, Set<Integer>> scripted = new HashMap<>();

    private ChatApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final ChatApi api = new ChatApi(server);
        routes.put("/app/mailbox/send_message.php", api::sendMessage);
        routes.put("/app/im/send.php", api::imSend);
        routes.put("/app/index/greet_list.php", api::greetList);
        routes.put("/app/user/script.php", api::script);
        routes.put("/app/mailbox/user_auto_reply_content.php", api::autoReply);
        routes.put("/app/index/photo_view.php", api::photoView);
    }

    /** type is the chat type (1 chat, 4 in a call); result 3 when the gold does not cover it. */
    private JsonObject sendMessage(Req req) {
        String content = req.param("content", "");
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            User to = store.user(req.intParam("user_id", 0));
            if (to == null || to == me) {
                return Api.fail(404, "用户不存在");
            }
            if (content.trim().isEmpty()) {
                return Api.fail(400, "请输入内容");
            }
            if (me.sex == 1 && me.vip == 0 && me.noble == 0 && req.intParam("single_message_cost_type", 0) == 1) {
                if (me.gift_count < MESSAGE_PRICE) {
                    return Api.result(3, null, "金币不足，请充值");
                }
                me.gift_count -= MESSAGE_PRICE;
            }
            Store.ChatMessage m = new Store.ChatMessage(me.id, to.id, content,
                    req.intParam("content_type", 1), req.intParam("type", 1));
            m.audioTime = req.intParam("audio_time", 0);
            if (me.vip != 0) {
                server.sockets.relay(m);
            } else {
                store.messages.add(m);
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("id", ++lastMessageId);
            msg.addProperty("uid", me.id);
            msg.addProperty("user_id", to.id);
            msg.addProperty("content", m.content);
            msg.addProperty("content_type", m.contentType);
            msg.addProperty("audio_time", m.audioTime);
            msg.addProperty("ctime", m.ctime);
            return Api.result(1, msg);
        }
    }

    /** The IM copy: pushes the caller's newest undelivered message of this content to user_id. */
    private JsonObject imSend(Req req) {
        String content = req.param("content", "");
        int to = req.intParam("user_id", 0);
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Store.ChatMessage m = store.messages.get(i);
                if (m.from == me.id && m.to == to && !m.delivered && m.content.equals(content)) {
                    store.messages.remove(i);
                    return Api.result(server.sockets.relay(m) ? 1 : 0, null);
                }
            }
            return Api.result(0, null);
        }
    }

    /** Up to four people of the other sex the caller has no chat with, for one-key hello. */
    private JsonObject greetList(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            for (User user : store.users.values()) {
                if (list.size() < GREET_COUNT && user.sex != me.sex && (user.sex == 1 || user.is_identity == 1)
                        && !chatted(me.id, user.id)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", user.id);
                    item.addProperty("nickname", user.nickname);
                    item.addProperty("head_image", req.url(user.head_image));
                    list.add(item);
                }
            }
        }
        return Api.result(list.size() > 0 ? 1 : 0, list);
    }

    /**
     * The next anchor's script for a man who is neither VIP nor noble, while fewer than the
     * session's read_max_num chats are unread (read_num): her signature, a photo, her voice
     * greeting and a question to answer. Each anchor scripts a man once, and only without a chat.
     */
    private JsonObject script(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            int readMax = store.sessionSettings.getAsJsonObject("script").get("read_max_num").getAsInt();
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            if (me.sex != 1 || me.vip != 0 || me.noble != 0 || req.intParam("read_num", 0) >= readMax) {
                return Api.result(0, list);
            }
            Set<Integer> done = scripted.computeIfAbsent(me.id, k -> new HashSet<>());
            for (User anchor : store.users.values()) {
                if (anchor.sex == 2 && anchor.anchor && anchor.is_identity == 1 && !done.contains(anchor.id)
                        && !chatted(me.id, anchor.id)) {
                    done.add(anchor.id);
                    list.add(script(req, anchor));
                    break;
                }
            }
        }
        return Api.result(list.size() > 0 ? 1 : 0, list);
    }

    private JsonObject script(Req req, User anchor) {
        JsonArray messages = new JsonArray();
        int id = anchor.id * 100;
        // type 0 text, 1 picture, 2 voice, 3 question; timer: seconds before it shows
        messages.add(scriptMessage(++id, 0, anchor.signature, 0, ""));
        if (!anchor.photos.isEmpty()) {
            messages.add(scriptMessage(++id, 1, req.url(anchor.photos.get(0)), 0, ""));
        }
        if (!anchor.voice.isEmpty()) {
            JsonObject voice = scriptMessage(++id, 2, req.url(anchor.voice), 0, "");
            voice.addProperty("audio_time", anchor.voice_seconds);
            messages.add(voice);
        }
        JsonObject question = scriptMessage(++id, 3, "在吗？想认识一下你", 1, "在的");
        question.addProperty("answer_two", "你好呀");
        messages.add(question);
        JsonObject user = new JsonObject();
        user.addProperty("uid", anchor.id);
        user.addProperty("nickname", anchor.nickname);
        user.addProperty("head_image", req.url(anchor.head_image));
        user.addProperty("level", anchor.level);
        user.addProperty("timer", 1);
        user.add("message", messages);
        return user;
    }

    private static JsonObject scriptMessage(int id, int type, String content, int endPoint, String answer) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("type", type);
        m.addProperty("content", content);
        m.addProperty("end_point", endPoint);
        m.addProperty("answer_one", answer);
        m.addProperty("timer", 0);
        return m;
    }

    /**
     * The anchor (user_id) the caller showed interest in answers him: her voice greeting, else her
     * signature. The reply is kept as a delivered message from her.
     */
    private JsonObject autoReply(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            User anchor = store.user(req.intParam("user_id", 0));
            if (anchor == null || anchor.sex == me.sex || !anchor.anchor) {
                return Api.result(0, list);
            }
            boolean voice = !anchor.voice.isEmpty();
            Store.ChatMessage m = new Store.ChatMessage(anchor.id, me.id,
                    voice ? req.url(anchor.voice) : anchor.signature, voice ? 2 : 1, 1);
            m.audioTime = voice ? anchor.voice_seconds : 0;
            m.delivered = true;
            store.messages.add(m);
            JsonObject item = new JsonObject();
            item.addProperty("id", anchor.id);
            item.addProperty("nickname", anchor.nickname);
            item.addProperty("head_image", req.url(anchor.head_image));
            item.addProperty("level", anchor.level);
            item.addProperty("message", m.content);
            item.addProperty("content_type", m.contentType);
            item.addProperty("audio_time", m.audioTime);
            item.addProperty("time", m.ctime);
            list.add(item);
        }
        return Api.result(1, list);
    }

    /** The photos of user_id, as RobotAlbumActivity shows them. */
    private JsonObject photoView(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User owner = store.user(req.intParam("user_id", 0));
            if (owner == null) {
                return Api.fail(404, "用户不存在");
            }
            for (int i = 0; i < owner.photos.size(); i++) {
                JsonObject photo = new JsonObject();
                String url = req.url(owner.photos.get(i));
                photo.addProperty("id", String.valueOf(i + 1));
                photo.addProperty("uid", String.valueOf(owner.id));
                photo.addProperty("path", url);
                photo.addProperty("thumb", url);
                photo.addProperty("visible", 1);
                list.add(photo);
            }
        }
        return Api.result(list.size() > 0 ? 1 : 0, list);
    }

    /** Whether the two have written to each other. */
    private boolean chatted(int a, int b) {
        for (Store.ChatMessage m : store.messages) {
            if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) {
                return true;
            }
        }
        return false;
    }
}
