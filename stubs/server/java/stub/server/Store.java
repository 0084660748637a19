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
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's server: its database, in memory, seeded from
 * stub-server/seed.json (people, banners, nicknames, the app's settings and newest version) with
 * pictures made at start. Every handler reads and writes here, holding this object's lock.
 */
final class Store {

    /** A file kept for download over http ("/files/..."). */
    static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** A code "sent" by text message. */
    static final class SmsCode {
        final String code;
        final long time;

        SmsCode(String code, long time) {
            this.code = code;
            this.time = time;
        }
    }

    /** A chat message between two people; delivered once pushed over the web socket. */
    static final class ChatMessage {
        final int from;
        final int to;
        final String content;
        final int contentType;
        final int chatType;
        final long ctime;
        boolean delivered;
        /** Seconds of a voice message. */
        int audioTime;

        ChatMessage(int from, int to, String content, int contentType, int chatType) {
            this.from = from;
            this.to = to;
            this.content = content;
            this.contentType = contentType;
            this.chatType = chatType;
            this.ctime = System.currentTimeMillis() / 1000;
        }
    }

    /** A pay order for a consume_type of the config; stays unpaid unless a test marks it paid. */
    static final class Order {
        final String id;
        final int uid;
        final String product;
        final int payType;
        final int coins;
        final long time;
        boolean paid;

        Order(String id, int uid, String product, int payType, int coins) {
            this.id = id;
            this.uid = uid;
            this.product = product;
            this.payType = payType;
            this.coins = coins;
            this.time = System.currentTimeMillis();
        }
    }

    final SecureRandom random = new SecureRandom();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, SmsCode> smsCodes = new HashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final List<ChatMessage> messages = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    /** Push token -> last run state the app reported (0 foreground, 1 background). */
    final Map<String, Integer> runStates = new HashMap<>();
    /** Uid -> message status the app reported over the web socket. */
    final Map<Integer, Integer> messageStatus = new HashMap<>();
    /** "uid:anchorId" of the new people's rejections reported over the web socket. */
    final Set<String> rejectedAnchors = new HashSet<>();

    /** The app's settings (info_config, misc/config). */
    JsonObject config;
    /** The other blocks of user/session: script, firstGift, share, call ... */
    JsonObject sessionSettings;
    /** The newest app version (init/check_version). */
    JsonObject version;
    /** The ways to pay (pay/pay_switch's pay_menu). */
    JsonArray payMenu;
    /** The server's own rules: time limits, page size ... */
    JsonObject rules;
    /** The registration questions that profile completion hands on (purpose, idea, hope, hope_place). */
    JsonObject questions;
    /** The levels by sex ("1" wealth, "2" charm): title, unit and the experience each level needs. */
    JsonObject levels;
    JsonArray banners;
    final List<String> nicknames = new ArrayList<>();

    static Store load() throws IOException {
        Store store = new Store();
        JsonObject seed;
        try (InputStream in = openSeed()) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        store.config = seed.getAsJsonObject("config");
        store.sessionSettings = seed.getAsJsonObject("session");
        store.version = seed.getAsJsonObject("version");
        store.payMenu = seed.getAsJsonArray("pay_menu");
        store.rules = seed.getAsJsonObject("rules");
        store.questions = seed.getAsJsonObject("questions");
        store.levels = seed.getAsJsonObject("levels");
        store.banners = seed.getAsJsonArray("banners");
        for (JsonElement name : seed.getAsJsonArray("nicknames")) {
            store.nicknames.add(name.getAsString());
        }
        long now = System.currentTimeMillis();
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject json = element.getAsJsonObject();
            User user = Api.GSON.fromJson(json, User.class);
            user.register_time = now - 30L * 24 * 3600 * 1000;
            int rgb = Images.rgb(user.color);
            user.head_image = "/files/seed/avatar_" + user.id + ".png";
            store.files.put(user.head_image, new StoredFile("image/png", Images.avatar(rgb, user.sex)));
            int photoCount = json.has("photo_count") ? json.get("photo_count").getAsInt() : 0;
            for (int i = 1; i <= photoCount; i++) {
                String path = "/files/seed/photo_" + user.id + "_" + i + ".png";
                store.files.put(path, new StoredFile("image/png", Images.photo(rgb, i)));
                user.photos.add(path);
            }
            if (user.voice_seconds > 0) {
                user.voice = "/files/seed/voice_" + user.id + ".amr";
                store.files.put(user.voice, new StoredFile("audio/amr", Images.silentAmr(user.voice_seconds)));
            }
            if (!user.session_id.isEmpty()) {
                store.sessions.put(user.session_id, user.id);
            }
            store.users.put(user.id, user);
        }
        for (JsonElement element : store.banners) {
            JsonObject banner = element.getAsJsonObject();
            String path = "/files/seed/banner_" + banner.get("id").getAsInt() + ".png";
            store.files.put(path, new StoredFile("image/png",
                    Images.banner(Images.rgb(banner.get("color").getAsString()))));
            banner.addProperty("img", path);
        }
        return store;
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/stub-server/seed.json");
        if (in != null) {
            return in;
        }
        return new FileInputStream(new File(Certs.baseDir(), "stubs/server/resources/stub-server/seed.json"));
    }

    int rule(String name, int fallback) {
        JsonElement value = rules == null ? null : rules.get(name);
        return value == null ? fallback : value.getAsInt();
    }

    // ---- people and sessions

    synchronized User user(int id) {
        return users.get(id);
    }

    synchronized User userByPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    /** The label the app shows for a profile option's value (config.config: label -> value). */
    synchronized String label(String type, String value) {
        JsonObject options = config.getAsJsonObject("config").getAsJsonObject(type);
        if (options != null) {
            for (Map.Entry<String, JsonElement> option : options.entrySet()) {
                if (option.getValue().getAsString().equals(value)) {
                    return option.getKey();
                }
            }
        }
        return value;
    }

    synchronized User userByDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (deviceId.equals(user.device_id)) {
                return user;
            }
        }
        return null;
    }

    synchronized User userByWeixin(String weixinId) {
        if (weixinId == null || weixinId.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (weixinId.equals(user.weixin_id)) {
                return user;
            }
        }
        return null;
    }

    synchronized User userBySession(String sessionId) {
        Integer id = sessionId == null ? null : sessions.get(sessionId);
        return id == null ? null : users.get(id);
    }

    /**
     * The person a request comes from: the session it carries (form, header or cookie), else,
     * when it carries no session at all, the uid it names while that user has a session.
     */
    synchronized User caller(Req req) {
        String session = req.anyOf("session_id", "sessionId", "session", "PHPSESSID");
        if (session != null) {
            return userBySession(session);
        }
        int uid = req.intParam("uid", 0);
        if (uid == 0) {
            String header = req.anyOf("uid");
            try {
                uid = header == null ? 0 : Integer.parseInt(header.trim());
            } catch (NumberFormatException e) {
                uid = 0;
            }
        }
        if (uid == 0) {
            // A device that a user logged in on, and did not log out of, stands for that user.
            User user = userByDevice(req.anyOf("device_id", "deviceId", "deviceid", "imei", "device", "android_id"));
            return user != null && !user.session_id.isEmpty() ? user : null;
        }
        // A user who logged out has no session: the uid alone no longer stands for them.
        User user = users.get(uid);
        return user != null && !user.session_id.isEmpty() ? user : null;
    }

    /** Starts a new session for the user; the one before ends. */
    synchronized String newSession(User user) {
        if (!user.session_id.isEmpty()) {
            sessions.remove(user.session_id);
        }
        user.session_id = token(16);
        sessions.put(user.session_id, user.id);
        return user.session_id;
    }

    /** The user's session, started if there is none. */
    synchronized String session(User user) {
        return user.session_id.isEmpty() ? newSession(user) : user.session_id;
    }

    synchronized User newUser() {
        int id = 10001;
        for (int existing : users.keySet()) {
            id = Math.max(id, existing + 1);
        }
        User user = new User();
        user.id = id;
        user.register_time = System.currentTimeMillis();
        users.put(id, user);
        return user;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    // ---- files

    synchronized void putFile(String path, String contentType, byte[] data) {
        files.put(path, new StoredFile(contentType, data));
    }

    synchronized StoredFile file(String path) {
        return files.get(path);
    }
}
