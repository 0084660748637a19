package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: the /app/index/ paths of the home screens (banner,
 * user_list).
 */
final class IndexApi {

    private final StubServer server;
    private final Store store;

    private IndexApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final IndexApi api = new IndexApi(server);
        routes.put("/app/index/banner.php", api::banner);
        routes.put("/app/index/user_list.php", api::userList);
    }

    /** The banners (those with a "sex" only to that sex), their links Base64-encoded as BannerManager decodes them. */
    private JsonObject banner(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            for (JsonElement element : store.banners) {
                JsonObject banner = element.getAsJsonObject();
                if (banner.has("sex") && (me == null || me.sex != banner.get("sex").getAsInt())) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("id", banner.get("id").getAsInt());
                item.addProperty("title", banner.get("title").getAsString());
                item.addProperty("img", req.url(banner.get("img").getAsString()));
                item.addProperty("link", Base64.getEncoder().encodeToString(
                        banner.get("link").getAsString().getBytes(StandardCharsets.UTF_8)));
                list.add(item);
            }
        }
        return Api.result(list.size() > 0 ? 1 : 0, list);
    }

    /**
     * People of the other sex, a page at a time. type 1 (recommended): anchors first, by their
     * call ranking; type 2 (same city): the caller's city first (list_type 0), then the rest
     * (list_type 1), nearest first. Women show only once verified.
     */
    private JsonObject userList(Req req) {
        final String type = req.param("type", "1");
        int page = Math.max(1, req.intParam("page", 1));
        int size = store.rule("page_size", 20);
        JsonArray list = new JsonArray();
        synchronized (store) {
            final User me = store.caller(req);
            int sex = me == null ? 1 : me.sex;
            double lat = req.doubleParam("latitude", me == null ? 0 : me.lat);
            double lng = req.doubleParam("longitude", me == null ? 0 : me.lng);
            List<User> people = new ArrayList<>();
            for (User user : store.users.values()) {
                if (user != me && user.sex != sex && (user.sex == 1 || user.is_identity == 1)) {
                    people.add(user);
                }
            }
            Collections.sort(people, new Comparator<User>() {
                @Override
                public int compare(User a, User b) {
                    if (type.equals("2")) {
                        int byCity = Integer.compare(listType(me, a), listType(me, b));
                        return byCity != 0 ? byCity
                                : Double.compare(distance(lat, lng, a), distance(lat, lng, b));
                    }
                    if (a.anchor != b.anchor) {
                        return a.anchor ? -1 : 1;
                    }
                    int byRank = Integer.compare(rank(a), rank(b));
                    return byRank != 0 ? byRank : Integer.compare(b.level, a.level);
                }
            });
            for (int i = (page - 1) * size; i < Math.min(people.size(), page * size); i++) {
                User user = people.get(i);
                list.add(item(req, user, type.equals("2") ? listType(me, user) : 0, distance(lat, lng, user)));
            }
        }
        return Api.result(1, list);
    }

    private static int rank(User user) {
        return user.pay_call_ranking > 0 ? user.pay_call_ranking : Integer.MAX_VALUE;
    }

    private static int listType(User me, User user) {
        return me != null && !me.city.isEmpty() && me.city.equals(user.city) ? 0 : 1;
    }

    /** Kilometres between a point and where the user was last seen; -1 when either is unknown. */
    static double distance(double lat, double lng, User user) {
        if ((lat == 0 && lng == 0) || (user.lat == 0 && user.lng == 0)) {
            return -1;
        }
        double dLat = Math.toRadians(user.lat - lat);
        double dLng = Math.toRadians(user.lng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(user.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** One person in the shape of the app's UserHome. */
    private JsonObject item(Req req, User user, int listType, double km) {
        JsonObject item = new JsonObject();
        item.addProperty("id", String.valueOf(user.id));
        item.addProperty("nickname", user.nickname);
        item.addProperty("head_image", req.url(user.head_image));
        item.addProperty("sex", user.sex);
        item.addProperty("age", String.valueOf(user.age()));
        item.addProperty("level", user.level);
        item.addProperty("noble", user.noble);
        item.addProperty("vip", String.valueOf(user.vip));
        item.addProperty("online", server.sockets.presence(user));
        item.addProperty("bust", user.bust);
        item.addProperty("height", user.height);
        item.addProperty("weight", user.weight);
        item.addProperty("city", user.city);
        item.addProperty("distant", km < 0 ? user.city : String.format(Locale.ROOT, "%.1fkm", km));
        item.addProperty("list_type", listType);
        item.addProperty("pay_call_ranking", user.pay_call_ranking);
        item.addProperty("video_price", user.video_price);
        item.addProperty("audio_price", user.audio_price);
        item.addProperty("connection_rate", user.connection_rate);
        item.addProperty("accept_video", user.accept_video ? "1" : "0");
        item.addProperty("accept_audio", user.accept_audio ? "1" : "0");
        item.addProperty("audio_greeting_url", req.url(user.voice));
        item.addProperty("audio_time", user.voice_seconds);
        return item;
    }
}
