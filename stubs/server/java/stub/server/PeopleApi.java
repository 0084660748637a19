package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the home and people jobs (nearby, areas,
 * search, hello, follow, details, report). Districts come from stub-server/areas.json; reports
 * are kept here.
 */
final class PeopleApi {

    /** Said for the sender when a greeting comes without words of its own. */
    private static final String[] GREETINGS = {"你好，很高兴认识你", "嗨，在吗？", "你好呀，可以认识一下吗？"};

    private final StubServer server;
    private final Store store;
    private final JsonObject areas;
    /** Each report: reporter, user_id, user_reason, extend, screenshot (stored path). */
    private final List<JsonObject> reports = new ArrayList<>();

    private PeopleApi(StubServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        try (InputStream in = PeopleApi.class.getResourceAsStream("/stub-server/areas.json")) {
            areas = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) throws IOException {
        final PeopleApi api = new PeopleApi(server);
        routes.put("/app/index/nearby.php", api::nearby);
        routes.put("/app/misc/address_list.php", api::addressList);
        routes.put("/app/index/user_search.php", api::userSearch);
        routes.put("/app/mailbox/say_hello.php", api::sayHello);
        routes.put("/app/user/follow.php", api::follow);
        routes.put("/app/index/user_info.php", api::userInfo);
        routes.put("/app/report/tipoff2.php", api::tipoff);
    }

    /**
     * People of the other sex (women once verified), nearest first, a page's worth; the page the
     * app asks for (a random one) turns the list round by that many people, so each ask starts
     * elsewhere. can_say_hi is 0 once the caller has greeted or written to the person.
     */
    private JsonObject nearby(Req req) {
        int size = store.rule("page_size", 20);
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            final double lat = req.doubleParam("latitude", me.lat);
            final double lng = req.doubleParam("longitude", me.lng);
            List<User> people = new ArrayList<>();
            for (User user : store.users.values()) {
                if (user != me && user.sex != me.sex && (user.sex == 1 || user.is_identity == 1)) {
                    people.add(user);
                }
            }
            Collections.sort(people, new Comparator<User>() {
                @Override
                public int compare(User a, User b) {
                    return Double.compare(far(IndexApi.distance(lat, lng, a)), far(IndexApi.distance(lat, lng, b)));
                }
            });
            if (!people.isEmpty()) {
                Collections.rotate(people, -(Math.max(0, req.intParam("page", 0)) % people.size()));
            }
            for (User user : people.subList(0, Math.min(size, people.size()))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", String.valueOf(user.id));
                item.addProperty("nickname", user.nickname);
                item.addProperty("head_image", req.url(user.head_image));
                item.addProperty("sex", user.sex);
                item.addProperty("age", String.valueOf(user.age()));
                item.addProperty("height", user.height);
                item.addProperty("bust", user.bust);
                item.addProperty("income", store.label("income", user.income));
                double km = IndexApi.distance(lat, lng, user);
                item.addProperty("distance", km < 0 ? user.city : String.format(Locale.ROOT, "%.1fkm", km));
                item.addProperty("can_say_hi", hasWritten(me, user) ? 0 : 1);
                list.add(item);
            }
        }
        return Api.result(1, list);
    }

    private static double far(double km) {
        return km < 0 ? Double.MAX_VALUE : km;
    }

    private boolean hasWritten(User from, User to) {
        for (Store.ChatMessage m : store.messages) {
            if (m.from == from.id && m.to == to.id) {
                return true;
            }
        }
        return false;
    }

    /** The districts of a city ("广州市"), as a plain array in data; none for a city not known. */
    private JsonObject addressList(Req req) {
        JsonElement districts = areas.get(req.param("city", "").trim());
        return Api.ok(districts != null && districts.isJsonArray() ? districts.deepCopy() : new JsonArray());
    }

    /**
     * One person by id, else by nickname (whole name first, then part of it); code 500 when none.
     * is_concern: 1 followed, 0 not, 2 the caller themself.
     */
    private JsonObject userSearch(Req req) {
        String keyword = req.param("keyword", "").trim();
        if (keyword.isEmpty()) {
            return Api.fail(400, "搜索内容不能为空");
        }
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            User found = null;
            try {
                found = store.users.get(Integer.parseInt(keyword));
            } catch (NumberFormatException e) {
                found = null;
            }
            for (User user : store.users.values()) {
                if (found == null && user.nickname.equals(keyword)) {
                    found = user;
                }
            }
            for (User user : store.users.values()) {
                if (found == null && user.nickname.contains(keyword)) {
                    found = user;
                }
            }
            if (found == null) {
                return Api.fail(500, "没有找到该用户");
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("id", String.valueOf(found.id));
            msg.addProperty("nickname", found.nickname);
            msg.addProperty("head_image", req.url(found.head_image));
            msg.addProperty("sex", found.sex);
            msg.addProperty("age", String.valueOf(found.age()));
            msg.addProperty("height", found.height);
            msg.addProperty("is_concern", concern(me, found));
            return Api.result(1, msg);
        }
    }

    private static int concern(User me, User user) {
        return me == user ? 2 : me.follows.contains(user.id) ? 1 : 0;
    }

    /**
     * A greeting from the caller to each id of uid_list (comma separated), kept and relayed over
     * the web socket as a text message; the words are the app's, or one of GREETINGS.
     */
    private JsonObject sayHello(Req req) {
        String content = req.param("content", "").trim();
        if (content.isEmpty()) {
            content = GREETINGS[store.random.nextInt(GREETINGS.length)];
        }
        List<Store.ChatMessage> greetings = new ArrayList<>();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            for (String id : req.param("uid_list", "").split(",")) {
                User to;
                try {
                    to = store.users.get(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    to = null;
                }
                if (to != null && to != me) {
                    greetings.add(new Store.ChatMessage(me.id, to.id, content, 1, 0));
                }
            }
        }
        if (greetings.isEmpty()) {
            return Api.fail(400, "打招呼失败，对方不存在");
        }
        for (Store.ChatMessage greeting : greetings) {
            server.sockets.relay(greeting);
        }
        JsonObject data = new JsonObject();
        data.addProperty("result", 1);
        data.addProperty("msg", "招呼已送达");
        data.addProperty("content", content);
        return Api.ok(data);
    }

    /** action concern follows user_id, cancel stops following; result 1 when done. */
    private JsonObject follow(Req req) {
        String action = req.param("action", "");
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            User user = store.users.get(req.intParam("user_id", 0));
            if (user == null) {
                return Api.fail(400, "用户不存在");
            }
            if (user == me) {
                return Api.fail(400, "无法关注自己");
            }
            if (action.equals("concern")) {
                if (!me.follows.contains(user.id)) {
                    me.follows.add(user.id);
                }
                return Api.result(1, null, "关注成功");
            } else if (action.equals("cancel")) {
                me.follows.remove(Integer.valueOf(user.id));
                return Api.result(1, null, "取消关注");
            }
            return Api.fail(400, "参数错误");
        }
    }

    /**
     * A person's profile as UserDetailsActivity and UserDetailsFragment read it ("msg", sex as
     * 女/男), with their photos ("photos").
     */
    private JsonObject userInfo(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            User user = store.users.get(req.intParam("user_id", 0));
            if (user == null) {
                return Api.fail(400, "用户不存在");
            }
            if (user != me) {
                // A visit, for the person's visitor list (user/visitor_list).
                user.visitors.remove(me.id);
                user.visitors.put(me.id, System.currentTimeMillis());
            }
            int fans = 0;
            for (User other : store.users.values()) {
                if (other.follows.contains(user.id)) {
                    fans++;
                }
            }
            JsonObject msg = user.msg(req.host, false);
            msg.addProperty("id", String.valueOf(user.id));
            msg.addProperty("sex", user.sex == 2 ? "女" : "男");
            msg.addProperty("weight", user.weight);
            msg.addProperty("bust", user.bust);
            msg.addProperty("constellation", user.constellation);
            msg.addProperty("place", user.city);
            msg.addProperty("origin_place", user.province.equals(user.city) ? user.city : user.province + user.city);
            msg.addProperty("is_concern", concern(me, user));
            msg.addProperty("status", "1".equals(server.sockets.presence(user)) ? 1 : -1);
            msg.addProperty("enable_call", user.anchor ? 1 : 0);
            msg.addProperty("user_type", 2);
            msg.addProperty("connection_rate", user.connection_rate + "%");
            msg.addProperty("connection_num", "0");
            msg.addProperty("connection_time", "0");
            msg.addProperty("fans", fans);
            msg.addProperty("video_num", 0);
            JsonArray photos = new JsonArray();
            for (int i = 0; i < user.photos.size(); i++) {
                JsonObject photo = new JsonObject();
                photo.addProperty("id", String.valueOf(i + 1));
                photo.addProperty("path", req.url(user.photos.get(i)));
                photo.addProperty("thumb", req.url(user.photos.get(i)));
                photo.addProperty("uid", String.valueOf(user.id));
                photo.addProperty("visible", 1);
                photos.add(photo);
            }
            JsonObject data = new JsonObject();
            data.addProperty("result", 1);
            data.add("msg", msg);
            data.add("photos", photos);
            return Api.ok(data);
        }
    }

    /** A report of user_id, for the reason chosen, with the screenshot kept among the files. */
    private JsonObject tipoff(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            String reason = req.param("user_reason", "").trim();
            if (store.users.get(req.intParam("user_id", 0)) == null || reason.isEmpty()) {
                return Api.fail(400, "举报信息不完整");
            }
            Req.Part shot = req.files.get("screenshot");
            String path = "";
            if (shot != null) {
                path = "/files/report/" + store.token(8) + ".jpg";
                store.putFile(path, shot.contentType == null ? "image/jpeg" : shot.contentType, shot.data);
            }
            JsonObject report = new JsonObject();
            report.addProperty("reporter", me.id);
            report.addProperty("user_id", req.intParam("user_id", 0));
            report.addProperty("user_reason", reason);
            report.addProperty("extend", req.param("extend", ""));
            report.addProperty("screenshot", path);
            reports.add(report);
            return Api.result(1, null, "举报成功，我们会尽快处理");
        }
    }
}
