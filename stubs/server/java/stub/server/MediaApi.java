package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's server: the paths of the discovery, videos, dates and album
 * jobs. Videos, dates and what the album knows of each photo are kept here, seeded from
 * stub-server/media.json; the files are in the store and the photos' paths in User.photos.
 */
final class MediaApi {

    /** Dates a page of date/index holds (the app offers "另外10条信息" per page). */
    private static final int DATE_PAGE_SIZE = 10;
    /** Invitees a date shows at most: the app's row has places for 13 heads. */
    private static final int INVITEES_SHOWN = 13;

    /** A short video; status 1 once reviewed, 0 while under review. */
    private static final class Video {
        final int id;
        final int uid;
        final String file;
        final String cover;
        int status;
        int likes;
        final Set<Integer> likers = new HashSet<>();

        Video(int id, int uid, String file, String cover) {
            this.id = id;
            this.uid = uid;
            this.file = file;
            this.cover = cover;
        }
    }

    /** A published date and the people who accepted it, in the order they did. */
    private static final class DateEntry {
        final int did;
        final int uid;
        final String title;
        final String date;
        final String place;
        final String content;
        final List<Invite> invites = new ArrayList<>();

        DateEntry(int did, int uid, String title, String date, String place, String content) {
            this.did = did;
            this.uid = uid;
            this.title = title;
            this.date = date;
            this.place = place;
            this.content = content;
        }

        Invite invite(int uid) {
            for (Invite invite : invites) {
                if (invite.uid == uid) {
                    return invite;
                }
            }
            return null;
        }
    }

    /** An acceptance of a date; one who sent the publisher a flower is shown first. */
    private static final class Invite {
        final int uid;
        boolean flower;

        Invite(int uid) {
            this.uid = uid;
        }
    }

    /** What the album knows of a photo beyond its path: status 1 under review, 2 refused, 3 passed. */
    private static final class Photo {
        final int id;
        final String status;
        final long ctime;

        Photo(int id, String status, long ctime) {
            this.id = id;
            this.status = status;
            this.ctime = ctime;
        }
    }

    private final StubServer server;
    private final Store store;
    private final List<Video> videos = new ArrayList<>();
    private final List<DateEntry> dates = new ArrayList<>();
    /** Stored path -> its album record; made on first sight for the photos a user already has. */
    private final Map<String, Photo> photos = new HashMap<>();
    /** Uid -> times the user opened the video player (mailbox/video_visit). */
    private final Map<Integer, Integer> videoVisits = new HashMap<>();
    private int lastId;

    private MediaApi(StubServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        JsonObject seed;
        try (InputStream in = MediaApi.class.getResourceAsStream("/stub-server/media.json")) {
            seed = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (seed.has("videos")) {
            for (JsonElement element : seed.getAsJsonArray("videos")) {
                JsonObject json = element.getAsJsonObject();
                User owner = store.user(json.get("uid").getAsInt());
                int id = ++lastId;
                String file = "/files/seed/video_" + id + ".mp4";
                String cover = "/files/seed/video_" + id + ".png";
                store.putFile(file, "video/mp4", clip());
                store.putFile(cover, "image/png", Images.photo(Images.rgb(owner.color), id));
                Video video = new Video(id, owner.id, file, cover);
                video.status = 1;
                video.likes = json.get("likes").getAsInt();
                videos.add(video);
            }
        }
        if (seed.has("dates")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            for (JsonElement element : seed.getAsJsonArray("dates")) {
                JsonObject json = element.getAsJsonObject();
                long day = System.currentTimeMillis() + json.get("days").getAsLong() * 24 * 3600 * 1000;
                dates.add(new DateEntry(++lastId, json.get("uid").getAsInt(), json.get("title").getAsString(),
                        format.format(new java.util.Date(day)), json.get("place").getAsString(),
                        json.get("content").getAsString()));
            }
        }
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) throws IOException {
        final MediaApi api = new MediaApi(server);
        routes.put("/app/paycall/index.php", api::paycallIndex);
        routes.put("/app/mailbox/video_list.php", api::videoList);
        routes.put("/app/mailbox/dian_zan.php", api::dianZan);
        routes.put("/app/mailbox/video_visit.php", api::videoVisit);
        routes.put("/app/mailbox/video_upload.php", api::videoUpload);
        routes.put("/app/date/start.php", api::dateStart);
        routes.put("/app/date/index.php", api::dateIndex);
        routes.put("/app/date/invite.php", api::dateInvite);
        routes.put("/app/user/send_gift.php", api::sendGift);
        routes.put("/app/date/my.php", api::dateMy);
        routes.put("/app/date/cancel.php", api::dateCancel);
        routes.put("/app/date/my_date.php", api::myDate);
        routes.put("/app/user/photos.php", api::photos);
    }

    /**
     * The seeded clips: an MP4 of its file-type box alone. The stand-in has no video encoder, so
     * these hold no frames.
     */
    private static byte[] clip() {
        byte[] box = new byte[24];
        box[3] = 24;
        System.arraycopy("ftypisom".getBytes(StandardCharsets.US_ASCII), 0, box, 4, 8);
        System.arraycopy("isommp41".getBytes(StandardCharsets.US_ASCII), 0, box, 16, 8);
        box[15] = 2;
        return box;
    }

    /** The stored path of an address this server handed out ("http://host/files/..."), if it holds it. */
    private String stored(String url) {
        int at = url == null ? -1 : url.indexOf("/files/");
        String path = at < 0 ? null : url.substring(at);
        return path != null && store.file(path) != null ? path : null;
    }

    // ---- discovery

    /**
     * The people who take paid calls, of the other sex, by their ranking, a page's worth (page
     * counts from 1); status 1 when they are free now.
     */
    private JsonObject paycallIndex(Req req) {
        int size = store.rule("page_size", 20);
        int page = Math.max(1, req.intParam("page", 1));
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            List<User> anchors = new ArrayList<>();
            for (User user : store.users.values()) {
                if (user.anchor && user.is_identity == 1 && user.sex != me.sex) {
                    anchors.add(user);
                }
            }
            Collections.sort(anchors, new Comparator<User>() {
                @Override
                public int compare(User a, User b) {
                    return Integer.compare(a.pay_call_ranking, b.pay_call_ranking);
                }
            });
            for (int i = (page - 1) * size; i < Math.min(page * size, anchors.size()); i++) {
                User user = anchors.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("uid", String.valueOf(user.id));
                item.addProperty("status", "1".equals(server.sockets.presence(user)) ? 1 : 0);
                item.addProperty("video_price", user.video_price);
                item.addProperty("audio_price", user.audio_price);
                item.addProperty("nickname", user.nickname);
                item.addProperty("head_image", req.url(user.head_image));
                item.addProperty("sex", user.sex);
                item.addProperty("accept_audio", user.accept_audio ? 1 : 0);
                item.addProperty("accept_video", user.accept_video ? 1 : 0);
                item.addProperty("level", user.level);
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return Api.ok(data);
    }

    // ---- videos

    /** The videos of user_id, newest first; others see only reviewed ones. */
    private JsonObject videoList(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            int uid = req.intParam("user_id", 0);
            for (int i = videos.size() - 1; i >= 0; i--) {
                Video video = videos.get(i);
                if (video.uid == uid && (video.status == 1 || uid == me.id)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", video.id);
                    item.addProperty("android_url", req.url(video.file));
                    item.addProperty("first_photo", req.url(video.cover));
                    item.addProperty("click", video.likes);
                    item.addProperty("is_click", video.likers.contains(me.id) ? 1 : 0);
                    item.addProperty("status", video.status);
                    list.add(item);
                }
            }
        }
        return Api.result(1, list);
    }

    /** type 1 likes video id, 0 takes the like back; result 1 when that changed anything. */
    private JsonObject dianZan(Req req) {
        int type = req.intParam("type", -1);
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            Video video = null;
            for (Video v : videos) {
                if (v.id == req.intParam("id", 0)) {
                    video = v;
                }
            }
            if (video == null || (type != 0 && type != 1)) {
                return Api.fail(400, "视频不存在");
            }
            if (type == 1 ? video.likers.add(me.id) : video.likers.remove(me.id)) {
                video.likes += type == 1 ? 1 : -1;
                return Api.result(1, null);
            }
            return Api.result(0, null, type == 1 ? "已经赞过了" : "还没有赞过");
        }
    }

    /** Notes that the caller opened the video player. */
    private JsonObject videoVisit(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            Integer visits = videoVisits.get(me.id);
            videoVisits.put(me.id, visits == null ? 1 : visits + 1);
            return Api.result(1, null);
        }
    }

    /**
     * A video the caller uploaded to the cloud (video_url), kept for review with a cover in the
     * caller's colour.
     */
    private JsonObject videoUpload(Req req) throws IOException {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            String file = stored(req.param("video_url"));
            if (file == null) {
                return Api.fail(400, "视频不存在，请重新上传");
            }
            int id = ++lastId;
            String cover = "/files/video/cover_" + id + ".png";
            store.putFile(cover, "image/png", Images.photo(Images.rgb(me.color), id));
            videos.add(new Video(id, me.id, file, cover));
            JsonObject msg = new JsonObject();
            msg.addProperty("id", id);
            return Api.result(1, msg, "上传成功，审核通过后展示");
        }
    }

    // ---- dates

    private DateEntry dateOf(int uid) {
        for (DateEntry date : dates) {
            if (date.uid == uid) {
                return date;
            }
        }
        return null;
    }

    /** A new date of the caller; members only, one at a time. */
    private JsonObject dateStart(Req req) {
        String title = req.param("title", "").trim();
        String date = req.param("date", "").trim();
        String place = req.param("place", "").trim();
        String content = req.param("content", "").trim();
        if (title.isEmpty() || date.isEmpty() || place.isEmpty() || content.isEmpty()) {
            return Api.fail(400, "约会信息不完整");
        }
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            if (me.vip == 0) {
                return Api.fail(400, "只有会员才可以发起约会");
            }
            if (dateOf(me.id) != null) {
                return Api.fail(400, "您已经有一个进行中的约会了");
            }
            DateEntry entry = new DateEntry(++lastId, me.id, title, date, place, content);
            dates.add(entry);
            JsonObject msg = new JsonObject();
            msg.addProperty("did", String.valueOf(entry.did));
            return Api.result(1, msg);
        }
    }

    /** A date as DatingUser reads it; show_invite 1 when the caller may still accept it. */
    private JsonObject dating(Req req, DateEntry entry, User me) {
        User owner = store.user(entry.uid);
        JsonObject item = new JsonObject();
        item.addProperty("id", String.valueOf(owner.id));
        item.addProperty("did", String.valueOf(entry.did));
        item.addProperty("nickname", owner.nickname);
        item.addProperty("head_image", req.url(owner.head_image));
        item.addProperty("sex", String.valueOf(owner.sex));
        item.addProperty("age", String.valueOf(owner.age()));
        item.addProperty("title", entry.title);
        item.addProperty("content", entry.content);
        item.addProperty("date", entry.date);
        item.addProperty("place", entry.place);
        item.addProperty("show_invite", owner != me && entry.invite(me.id) == null ? 1 : 0);
        List<Invite> order = new ArrayList<>();
        for (Invite invite : entry.invites) {
            if (invite.flower) {
                order.add(invite);
            }
        }
        for (Invite invite : entry.invites) {
            if (!invite.flower) {
                order.add(invite);
            }
        }
        JsonArray invitees = new JsonArray();
        for (Invite invite : order.subList(0, Math.min(INVITEES_SHOWN, order.size()))) {
            JsonObject head = new JsonObject();
            head.addProperty("head_image", req.url(store.user(invite.uid).head_image));
            invitees.add(head);
        }
        item.add("invitee", invitees);
        return item;
    }

    /** The others' dates, newest first, a page of them, and the caller's own ("my_date", {} if none). */
    private JsonObject dateIndex(Req req) {
        int page = Math.max(1, req.intParam("page", 1));
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            List<DateEntry> others = new ArrayList<>();
            for (int i = dates.size() - 1; i >= 0; i--) {
                if (dates.get(i).uid != me.id) {
                    others.add(dates.get(i));
                }
            }
            JsonArray all = new JsonArray();
            for (int i = (page - 1) * DATE_PAGE_SIZE; i < Math.min(page * DATE_PAGE_SIZE, others.size()); i++) {
                all.add(dating(req, others.get(i), me));
            }
            DateEntry mine = dateOf(me.id);
            JsonObject msg = new JsonObject();
            msg.add("all_date", all);
            msg.addProperty("total_page", Math.max(1, (others.size() + DATE_PAGE_SIZE - 1) / DATE_PAGE_SIZE));
            msg.add("my_date", mine == null ? new JsonObject() : dating(req, mine, me));
            return Api.result(1, msg);
        }
    }

    /** The caller accepts the date of user_id (did, when given, names it); members only. */
    private JsonObject dateInvite(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            DateEntry entry = dateOf(req.intParam("user_id", 0));
            int did = req.intParam("did", 0);
            if (entry == null || (did != 0 && entry.did != did)) {
                return Api.fail(400, "该约会已取消");
            }
            if (entry.uid == me.id) {
                return Api.fail(400, "不能应邀自己的约会");
            }
            if (me.vip == 0) {
                return Api.fail(400, "只有会员才可以应邀哦");
            }
            if (entry.invite(me.id) != null) {
                return Api.fail(400, "您已经应邀过了");
            }
            entry.invites.add(new Invite(me.id));
            return Api.result(1, null);
        }
    }

    /**
     * One rose (type 2: to see another page of dates) or one flower (type 3: to the publisher
     * receive_uid of a date the caller accepted, who then lists the caller first), each at the
     * price of rule rose_price in coins; result 3 when the caller has too few.
     */
    private JsonObject sendGift(Req req) {
        int type = req.intParam("type", 0);
        int price = store.rule("rose_price", 10);
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            Invite invite = null;
            User receiver = null;
            if (type == 3) {
                receiver = store.user(req.intParam("receive_uid", 0));
                DateEntry entry = receiver == null ? null : dateOf(receiver.id);
                invite = entry == null ? null : entry.invite(me.id);
                if (invite == null) {
                    return Api.fail(400, "您还没有应邀对方的约会");
                }
                if (invite.flower) {
                    return Api.fail(400, "该对象已经送过鲜花了");
                }
            } else if (type != 2) {
                return Api.fail(400, "参数错误");
            }
            if (me.gift_count < price) {
                return Api.result(3, null, "鲜花数量不足");
            }
            me.gift_count -= price;
            if (invite != null) {
                invite.flower = true;
                receiver.gift_count += price;
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("user_gift_count", me.gift_count);
            return Api.result(1, msg);
        }
    }

    /** The caller's own date; code 404 when there is none. */
    private JsonObject dateMy(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            DateEntry mine = dateOf(me.id);
            if (mine == null) {
                return Api.fail(404, "您还没有发起约会");
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("did", String.valueOf(mine.did));
            msg.addProperty("title", mine.title);
            msg.addProperty("content", mine.content);
            msg.addProperty("place", mine.place);
            msg.addProperty("date", mine.date);
            return Api.result(1, msg);
        }
    }

    /** Takes back the caller's date did. */
    private JsonObject dateCancel(Req req) {
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            DateEntry mine = dateOf(me.id);
            if (mine == null || mine.did != req.intParam("did", 0)) {
                return Api.fail(400, "约会不存在");
            }
            dates.remove(mine);
            return Api.result(1, null, "约会已取消");
        }
    }

    /**
     * The dates the caller accepted, latest first, as their publishers (page counts from 1);
     * send_gift "1" once the caller sent that publisher a flower.
     */
    private JsonObject myDate(Req req) {
        int page = Math.max(1, req.intParam("page", 1));
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            List<DateEntry> accepted = new ArrayList<>();
            for (int i = dates.size() - 1; i >= 0; i--) {
                if (dates.get(i).invite(me.id) != null) {
                    accepted.add(dates.get(i));
                }
            }
            for (int i = (page - 1) * DATE_PAGE_SIZE; i < Math.min(page * DATE_PAGE_SIZE, accepted.size()); i++) {
                DateEntry entry = accepted.get(i);
                User owner = store.user(entry.uid);
                JsonObject item = new JsonObject();
                item.addProperty("id", String.valueOf(owner.id));
                item.addProperty("nickname", owner.nickname);
                item.addProperty("head_image", req.url(owner.head_image));
                item.addProperty("age", String.valueOf(owner.age()));
                item.addProperty("sex", String.valueOf(owner.sex));
                item.addProperty("send_gift", entry.invite(me.id).flower ? "1" : "0");
                list.add(item);
            }
        }
        JsonObject msg = new JsonObject();
        msg.add("data", list);
        return Api.result(1, msg);
    }

    // ---- album

    private Photo photo(String path, User owner) {
        Photo photo = photos.get(path);
        if (photo == null) {
            photo = new Photo(++lastId, "3", owner.register_time / 1000);
            photos.put(path, photo);
        }
        return photo;
    }

    /**
     * The caller's album: action view lists it (with limit_count, rule photo_limit), insert adds
     * an uploaded picture (image_url) for review, delete takes out photo id.
     */
    private JsonObject photos(Req req) {
        String action = req.param("action", "");
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            if (action.equals("view")) {
                JsonArray list = new JsonArray();
                for (int i = me.photos.size() - 1; i >= 0; i--) {
                    String path = me.photos.get(i);
                    list.add(photoJson(req, path, photo(path, me)));
                }
                JsonObject data = new JsonObject();
                data.addProperty("result", 1);
                data.add("msg", list);
                data.addProperty("limit_count", store.rule("photo_limit", 8));
                return Api.ok(data);
            } else if (action.equals("insert")) {
                String path = stored(req.param("image_url"));
                if (path == null) {
                    return Api.fail(400, "图片不存在，请重新上传");
                }
                if (me.photos.size() >= store.rule("photo_limit", 8)) {
                    return Api.fail(400, "您上传的图片数量已到上限");
                }
                if (!me.photos.contains(path)) {
                    me.photos.add(path);
                    photos.put(path, new Photo(++lastId, "1", System.currentTimeMillis() / 1000));
                }
                return Api.result(1, photoJson(req, path, photos.get(path)));
            } else if (action.equals("delete")) {
                for (String path : me.photos) {
                    if (String.valueOf(photo(path, me).id).equals(req.param("id"))) {
                        me.photos.remove(path);
                        photos.remove(path);
                        return Api.result(1, null, "删除成功");
                    }
                }
                return Api.fail(400, "照片不存在");
            }
            return Api.fail(400, "参数错误");
        }
    }

    private static JsonObject photoJson(Req req, String path, Photo photo) {
        JsonObject item = new JsonObject();
        item.addProperty("id", String.valueOf(photo.id));
        item.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        item.addProperty("path", req.url(path));
        item.addProperty("thumb", req.url(path));
        item.addProperty("ctime", String.valueOf(photo.ctime));
        item.addProperty("hits", "0");
        item.addProperty("status", photo.status);
        return item;
    }
}
