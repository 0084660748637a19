package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the app server's web socket (wss://host:7272) as util/WebSocketUtil and
 * ChatManager use it: the app logs in with {"event":"login","uid","session_id"} (a stale session
 * gets {"event":"logout"}), the server sends {"event":"ping"} and the app answers "pong"; the
 * server pushes to connected people what others send them ("user_conn" with a list of messages),
 * and events such as "pay_success" and "update_session". The app's "set_message_status" and
 * "new_user_reject" are noted in the store.
 */
final class Sockets extends WebSocketServer {

    static final int PING_SECONDS = 25;

    /** What the server knows of one connection. */
    private static final class Conn {
        final String host;
        int uid;
        String session = "";

        Conn(String host) {
            this.host = host;
        }
    }

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "stub-server-ping");
            thread.setDaemon(true);
            return thread;
        }
    });

    Sockets(StubServer server, int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.store = server.store;
        setReuseAddr(true);
        setDaemon(true);
        setConnectionLostTimeout(3 * PING_SECONDS);
    }

    /** Waits until the port is bound; throws what kept it from binding. */
    void awaitStarted() throws Exception {
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw startError != null ? startError : new IllegalStateException("web socket did not start");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
        pinger.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                JsonObject ping = new JsonObject();
                ping.addProperty("event", "ping");
                for (WebSocket conn : getConnections()) {
                    Conn c = conn.getAttachment();
                    if (c != null && c.uid > 0 && conn.isOpen()) {
                        conn.send(ping.toString());
                    }
                }
            }
        }, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String host = handshake.getFieldValue("Host");
        int colon = host == null ? -1 : host.lastIndexOf(':');
        conn.setAttachment(new Conn(host == null || host.isEmpty() ? "localhost" : colon > 0 ? host.substring(0, colon) : host));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
            System.err.println("stub-server: web socket: " + ex);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Conn c = conn.getAttachment();
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return;
        }
        String event = message.has("event") ? message.get("event").getAsString() : "";
        if (event.equals("login")) {
            login(conn, c, message);
            return;
        }
        if (c.uid == 0) {
            return;
        }
        synchronized (store) {
            User user = store.user(c.uid);
            if (user == null || !user.session_id.equals(c.session)) {
                return;
            }
            if (event.equals("set_message_status")) {
                store.messageStatus.put(c.uid, message.has("status") ? message.get("status").getAsInt() : 0);
            } else if (event.equals("new_user_reject") && message.has("data")) {
                JsonObject data = message.getAsJsonObject("data");
                if (data.has("anchor_id")) {
                    store.rejectedAnchors.add(c.uid + ":" + data.get("anchor_id").getAsString());
                }
            }
        }
    }

    private void login(WebSocket conn, Conn c, JsonObject message) {
        List<Store.ChatMessage> pending = new ArrayList<>();
        synchronized (store) {
            int uid = message.has("uid") ? message.get("uid").getAsInt() : 0;
            String session = message.has("session_id") ? message.get("session_id").getAsString() : "";
            User user = store.user(uid);
            if (user == null || session.isEmpty() || !session.equals(user.session_id)) {
                c.uid = 0;
                JsonObject logout = new JsonObject();
                logout.addProperty("event", "logout");
                conn.send(logout.toString());
                return;
            }
            c.uid = uid;
            c.session = session;
            for (Store.ChatMessage m : store.messages) {
                if (m.to == uid && !m.delivered) {
                    pending.add(m);
                }
            }
            if (!pending.isEmpty()) {
                JsonArray list = new JsonArray();
                for (Store.ChatMessage m : pending) {
                    list.add(chatJson(m, c.host));
                    m.delivered = true;
                }
                conn.send(event("user_conn", list).toString());
            }
        }
    }

    /** Keeps a message from one person to another and pushes it to the receiver if connected. */
    boolean relay(Store.ChatMessage m) {
        synchronized (store) {
            store.messages.add(m);
            boolean sent = false;
            for (WebSocket conn : getConnections()) {
                Conn c = conn.getAttachment();
                if (c != null && c.uid == m.to && conn.isOpen()) {
                    JsonArray list = new JsonArray();
                    list.add(chatJson(m, c.host));
                    conn.send(event("user_conn", list).toString());
                    sent = true;
                }
            }
            m.delivered = sent;
            return sent;
        }
    }

    /** Sends an event ({"event":name,"msg":msg}) to every connection of the user; false if none. */
    boolean push(int uid, String name, Object msg) {
        boolean sent = false;
        for (WebSocket conn : getConnections()) {
            Conn c = conn.getAttachment();
            if (c != null && c.uid == uid && conn.isOpen()) {
                conn.send(event(name, msg).toString());
                sent = true;
            }
        }
        return sent;
    }

    /** Tells connections still on an older session of the user that they are logged out. */
    void endStaleSessions(User user) {
        for (WebSocket conn : getConnections()) {
            Conn c = conn.getAttachment();
            if (c != null && c.uid == user.id && !c.session.equals(user.session_id) && conn.isOpen()) {
                c.uid = 0;
                conn.send(event("logout", null).toString());
            }
        }
    }

    boolean isConnected(int uid) {
        for (WebSocket conn : getConnections()) {
            Conn c = conn.getAttachment();
            if (c != null && c.uid == uid && conn.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /** "1" free for calls (connected, or a seeded person marked so), "0" can take messages. */
    String presence(User user) {
        return isConnected(user.id) ? "1" : user.presence;
    }

    private JsonObject chatJson(Store.ChatMessage m, String host) {
        User sender = store.user(m.from);
        JsonObject msg = new JsonObject();
        msg.addProperty("uid", m.from);
        msg.addProperty("content", m.content);
        msg.addProperty("content_type", m.contentType);
        msg.addProperty("chat_type", m.chatType);
        msg.addProperty("ctime", m.ctime);
        msg.addProperty("audio_time", m.audioTime);
        msg.addProperty("gid", 0);
        msg.addProperty("charge_photo", 0);
        msg.add("user_info", sender == null ? new JsonObject() : sender.info(host));
        return msg;
    }

    private static JsonObject event(String name, Object msg) {
        JsonObject event = new JsonObject();
        event.addProperty("event", name);
        if (msg instanceof JsonArray) {
            event.add("msg", (JsonArray) msg);
        } else if (msg instanceof JsonObject) {
            event.add("msg", (JsonObject) msg);
        }
        return event;
    }

    void shutdown() throws InterruptedException {
        pinger.shutdownNow();
        stop(1000);
    }
}
