package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in for the app's server: the paths of the mine tab jobs (profile editing,
 * follows, visitors, friend requirements, sign-in, anchor tasks), the newest app's file that
 * init/check_version's down_url names, and the level explanation page at the config's rank_url.
 * An anchor's online time for her tasks is counted each second her app is connected to the web
 * socket; a task done is told to her app over the web socket ("anchor_task").
 */
final class MineApi {

    /** The anchors' daily tasks: id, title, type (1 seconds online, 0 messages sent), goal, reward in yuan. */
    private static final String[][] TASKS = {
            {"1", "今日在线满30分钟", "1", "1800", "2"},
            {"2", "今日发送10条消息", "0", "10", "1"},
    };

    private static final String[] CONSTELLATIONS = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座"};
    /** The day of each month on which its second sign begins, e.g. 水瓶座 on 1-20. */
    private static final int[] SIGN_STARTS = {20, 19, 21, 20, 21, 21, 23, 23, 23, 24, 23, 22};

    private final StubServer server;
    private final Store store;

    private MineApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final MineApi api = new MineApi(server);
        routes.put("/app/user/edit_info.php", api::editInfo);
        routes.put("/app/user/followlist.php", api::followList);
        routes.put("/app/user/about_friend.php", api::aboutFriend);
        routes.put("/app/user/visitor_list.php", api::visitorList);
        routes.put("/app/user/head_image.php", api::headImage);
        routes.put("/app/user/sign_in.php", api::signIn);
        routes.put("/app/index/sign_in.php", api::fareSignIn);
        routes.put("/app/mailbox/anchor_task.php", api::anchorTask);
        routes.put("/app/mailbox/anchor_task_reward.php", api::anchorTaskReward);
        api.serveNewestApk();
        server.pages.put(URI.create(server.store.config.get("rank_url").getAsString()).getPath(), api::rankPage);
        // Seeded task progress counts as today's.
        String today = today();
        for (User user : server.store.users.values()) {
            if (user.task_online > 0 && user.task_day.isEmpty()) {
                user.task_day = today;
            }
        }
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "stub-server-tasks");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(api::countOnline, 1, 1, TimeUnit.SECONDS);
    }

    /** The file at init/check_version's down_url: a small stand-in for the newest app's package. */
    private void serveNewestApk() {
        String path = URI.create(store.version.get("down_url").getAsString()).getPath();
        byte[] apk = new byte[48 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31 + 7);
        }
        store.putFile(path, "application/vnd.android.package-archive", apk);
    }

    /** The level explanation at the config's rank_url, for ?sex= (1 wealth levels, 2 charm levels). */
    private Store.StoredFile rankPage(Req req) {
        StringBuilder body = new StringBuilder();
        synchronized (store) {
            JsonObject levels = store.levels.getAsJsonObject(req.intParam("sex", 1) == 2 ? "2" : "1");
            JsonArray exp = levels.getAsJsonArray("exp");
            body.append("<h3>").append(levels.get("title").getAsString()).append("</h3><table>");
            for (int i = 0; i < exp.size(); i++) {
                body.append("<tr><td>Lv.").append(i + 1).append("</td><td>").append(exp.get(i).getAsInt())
                        .append(levels.get("unit").getAsString()).append("</td></tr>");
            }
        }
        return Api.page("等级说明", body.append("</table>").toString());
    }

    private static String today() {
        return LocalDate.now(ZoneId.systemDefault()).toString();
    }

    // ---- profile

    /**
     * Changes the fields that the caller sends (PersonalActivity sends the whole profile,
     * SignatureActivity only the signature); answers the profile as AppUser.parseUser reads it.
     */
    private JsonObject editInfo(Req req) {
        String nickname = req.param("nickname");
        if (nickname != null && nickname.trim().isEmpty()) {
            return Api.fail(400, "昵称不能为空");
        }
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            if (nickname != null) {
                user.nickname = nickname.trim();
            }
            user.province = req.param("origin_province", user.province);
            user.city = req.param("origin_city", user.city);
            user.height = number(req.param("height"), user.height);
            user.weight = number(req.param("weight"), user.weight);
            user.income = option("income", req.param("income"), user.income);
            user.marry = option("marry", req.param("marry"), user.marry);
            user.education = option("education", req.param("education"), user.education);
            user.job = option("job", req.param("job"), user.job);
            user.bust = req.param("bust", user.bust);
            user.qq = req.param("qq", user.qq);
            user.weixin = req.param("weixin", user.weixin);
            user.qq_show = flag(req.param("qq_show"), user.qq_show);
            user.weixin_show = flag(req.param("weixin_show"), user.weixin_show);
            user.phone_show = flag(req.param("phone_show"), user.phone_show);
            user.signature = req.param("signature", user.signature);
            String birthday = req.param("birthday", "");
            if (birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
                user.birthday = birthday;
                user.constellation = constellation(birthday);
            }
            return Api.result(1, user.msg(req.host, true), "保存成功");
        }
    }

    /** The digits of a value such as "70kg" or "178"; the old value when there are none. */
    private static String number(String value, String old) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        return digits.isEmpty() ? old : digits;
    }

    /** A value of the config's list of this type; the old value for any other ("0": not known). */
    private String option(String type, String value, String old) {
        return value != null && !store.label(type, value).equals(value) ? value : old;
    }

    private static String flag(String value, String old) {
        return "0".equals(value) || "1".equals(value) || "2".equals(value) ? value : old;
    }

    private static String constellation(String birthday) {
        int month = Integer.parseInt(birthday.substring(5, 7));
        int day = Integer.parseInt(birthday.substring(8, 10));
        return CONSTELLATIONS[day >= SIGN_STARTS[month - 1] ? month % 12 : month - 1];
    }

    /** The caller's avatar and its review status, as AboutVisitorActivity shows it. */
    private JsonObject headImage(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("head_image_new", req.url(user.head_image));
            msg.addProperty("head_image_status", user.head_image_status);
            return Api.result(1, msg);
        }
    }

    // ---- follows, visitors, friend requirements

    /**
     * action myfans: the people who follow the caller; myidols: the people the caller follows;
     * newest first, a page of page_size. is_concern: 1 when the caller follows the person.
     */
    private JsonObject followList(Req req) {
        String action = req.param("action", "");
        if (!action.equals("myfans") && !action.equals("myidols")) {
            return Api.fail(400, "参数错误");
        }
        int size = store.rule("page_size", 20);
        int page = Math.max(1, req.intParam("page", 1));
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            List<User> people = new ArrayList<>();
            if (action.equals("myidols")) {
                for (int id : me.follows) {
                    people.add(store.users.get(id));
                }
            } else {
                for (User user : store.users.values()) {
                    if (user.follows.contains(me.id)) {
                        people.add(user);
                    }
                }
            }
            Collections.reverse(people);
            for (User user : people.subList(Math.min((page - 1) * size, people.size()), Math.min(page * size, people.size()))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", String.valueOf(user.id));
                item.addProperty("nickname", user.nickname);
                item.addProperty("age", String.valueOf(user.age()));
                item.addProperty("head_image", req.url(user.head_image));
                item.addProperty("head_image_status", user.head_image_status);
                item.addProperty("city", user.city);
                item.addProperty("photo_num", user.photos.size());
                item.addProperty("is_concern", me.follows.contains(user.id) ? 1 : 0);
                item.addProperty("sex", user.sex);
                list.add(item);
            }
        }
        return Api.result(1, list);
    }

    /**
     * The people who opened the caller's profile (index/user_info) in the last seven days, newest
     * first, a page of page_size; msg.total counts them all. visit_time: the newest visit.
     */
    private JsonObject visitorList(Req req) {
        int size = store.rule("page_size", 20);
        int page = Math.max(1, req.intParam("page", 1));
        long since = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            List<User> visitors = new ArrayList<>();
            long newest = 0;
            for (Map.Entry<Integer, Long> visit : me.visitors.entrySet()) {
                if (visit.getValue() >= since && store.users.containsKey(visit.getKey())) {
                    visitors.add(0, store.users.get(visit.getKey()));
                    newest = Math.max(newest, visit.getValue());
                }
            }
            JsonArray list = new JsonArray();
            for (User user : visitors.subList(Math.min((page - 1) * size, visitors.size()), Math.min(page * size, visitors.size()))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", String.valueOf(user.id));
                item.addProperty("sex", String.valueOf(user.sex));
                item.addProperty("head_image", req.url(user.head_image));
                list.add(item);
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("total", visitors.size());
            msg.add("data", list);
            JsonObject answer = Api.result(1, msg);
            answer.getAsJsonObject("data").addProperty("visit_time", newest / 1000);
            return answer;
        }
    }

    /**
     * action index: the caller's requirements of a friend; edit: new ones ("min|max" ranges,
     * "province|city", config values with "0" for any).
     */
    private JsonObject aboutFriend(Req req) {
        String action = req.param("action", "");
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            if (action.equals("edit")) {
                String age = req.param("want_age", me.want_age);
                String height = req.param("want_height", me.want_height);
                if (!age.matches("\\d*\\|\\d*") || !height.matches("\\d*\\|\\d*")) {
                    return Api.fail(400, "参数错误");
                }
                me.want_age = age;
                me.want_height = height;
                me.want_place = req.param("want_place", me.want_place);
                me.want_education = anyOrOption("education", req.param("want_education"), me.want_education);
                me.want_income = anyOrOption("income", req.param("want_income"), me.want_income);
                return Api.result(1, null, "保存成功");
            } else if (!action.equals("index")) {
                return Api.fail(400, "参数错误");
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("want_age", me.want_age);
            msg.addProperty("want_place", me.want_place);
            msg.addProperty("want_height", me.want_height);
            msg.addProperty("want_education", me.want_education);
            msg.addProperty("want_income", me.want_income);
            return Api.result(1, msg);
        }
    }

    private String anyOrOption(String type, String value, String old) {
        return "0".equals(value) ? value : option(type, value, old);
    }

    // ---- sign-in

    /**
     * Signs the caller in for today on the sign-in calendar; msg.month_list: one flag a day of
     * this month ("1" signed). result 2 when signed in today already.
     */
    private JsonObject signIn(Req req) {
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            boolean signed = me.sign_ins.contains(today.toString());
            if (!signed) {
                me.sign_ins.add(today.toString());
            }
            StringBuilder monthList = new StringBuilder();
            for (int day = 1; day <= today.lengthOfMonth(); day++) {
                monthList.append(day > 1 ? "," : "").append(me.sign_ins.contains(today.withDayOfMonth(day).toString()) ? 1 : 0);
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("month_list", monthList.toString());
            return Api.result(signed ? 2 : 1, msg, signed ? "今天已经签到过了" : "签到成功");
        }
    }

    /**
     * Today's check-in toward the phone-fare reward (the plan id from index/phone_fare): the days
     * in a row go up by one, or start again at one after a day missed. result 0 when checked in
     * today already.
     */
    private JsonObject fareSignIn(Req req) {
        if (req.param("id", "").trim().isEmpty()) {
            return Api.fail(400, "参数错误");
        }
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.fail(401, "请先登录");
            }
            JsonObject fare = me.noble == 0 ? null : me.phone_fare;
            if (fare == null || !fare.get("id").getAsString().equals(req.param("id"))) {
                return Api.fail(400, "活动不存在");
            }
            long last = fare.get("last_sign_time").getAsLong();
            LocalDate lastDay = last == 0 ? null
                    : java.time.Instant.ofEpochSecond(last).atZone(ZoneId.systemDefault()).toLocalDate();
            if (today.equals(lastDay)) {
                return Api.result(0, null, "今天已经签到过了");
            }
            int total = today.minusDays(1).equals(lastDay) ? fare.get("sign_in_total").getAsInt() + 1 : 1;
            fare.addProperty("sign_in_total", total);
            fare.addProperty("last_sign_time", System.currentTimeMillis() / 1000);
            fare.addProperty("is_sign_today", 1);
            JsonObject msg = new JsonObject();
            msg.addProperty("sign_in_total", total);
            return Api.result(1, msg, "签到成功");
        }
    }

    // ---- anchor tasks

    /** Starts the caller's tasks afresh on a new day. */
    private static void rollDay(User user) {
        String today = today();
        if (!today.equals(user.task_day)) {
            user.task_day = today;
            user.task_online = 0;
            user.tasks_done.clear();
            user.tasks_claimed.clear();
        }
    }

    private int progress(User user, String[] task) {
        if (task[2].equals("1")) {
            return user.task_online;
        }
        long dayStart = LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int sent = 0;
        for (Store.ChatMessage m : store.messages) {
            if (m.from == user.id && m.ctime >= dayStart) {
                sent++;
            }
        }
        return sent;
    }

    private static boolean takesTasks(User user) {
        return user.anchor && user.is_identity == 1;
    }

    /**
     * Each second: an anchor connected to the web socket is a second longer online; a task that
     * has just reached its goal is told to her app.
     */
    private void countOnline() {
        List<Object[]> done = new ArrayList<>();
        synchronized (store) {
            for (User user : store.users.values()) {
                if (!takesTasks(user)) {
                    continue;
                }
                rollDay(user);
                if (server.sockets.isConnected(user.id)) {
                    user.task_online++;
                }
                for (String[] task : TASKS) {
                    if (!user.tasks_done.contains(task[0]) && progress(user, task) >= Integer.parseInt(task[3])) {
                        user.tasks_done.add(task[0]);
                        JsonObject event = new JsonObject();
                        event.addProperty("task_id", task[0]);
                        event.addProperty("title", task[1]);
                        event.addProperty("money", task[4]);
                        done.add(new Object[] {user.id, event});
                    }
                }
            }
        }
        for (Object[] event : done) {
            server.sockets.push((Integer) event[0], "anchor_task", event[1]);
        }
    }

    /** The caller's tasks of today in data.list; status "0" under way, "1" reward to claim, "2" claimed. */
    private JsonObject anchorTask(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            if (takesTasks(me)) {
                rollDay(me);
                for (String[] task : TASKS) {
                    int goal = Integer.parseInt(task[3]);
                    int current = Math.min(progress(me, task), goal);
                    JsonObject item = new JsonObject();
                    item.addProperty("id", task[0]);
                    item.addProperty("title", task[1] + "，奖励" + task[4] + "元");
                    item.addProperty("type", Integer.parseInt(task[2]));
                    item.addProperty("status", me.tasks_claimed.contains(task[0]) ? "2" : current >= goal ? "1" : "0");
                    item.addProperty("current", current);
                    item.addProperty("complete", goal);
                    list.add(item);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("result", 1);
        data.add("list", list);
        return Api.ok(data);
    }

    /** The reward of a task done today: its yuan as coins (config ratio) to the caller; once. */
    private JsonObject anchorTaskReward(Req req) {
        String taskId = req.param("task_id", "");
        synchronized (store) {
            User me = store.caller(req);
            if (me == null) {
                return Api.result(2, null, "登录已失效");
            }
            for (String[] task : TASKS) {
                if (task[0].equals(taskId) && takesTasks(me)) {
                    rollDay(me);
                    if (me.tasks_claimed.contains(taskId)) {
                        return Api.result(0, null, "奖励已领取");
                    }
                    if (progress(me, task) < Integer.parseInt(task[3])) {
                        return Api.result(0, null, "任务还未完成");
                    }
                    me.tasks_claimed.add(taskId);
                    me.gift_count += Integer.parseInt(task[4]) * store.config.get("ratio").getAsInt();
                    JsonObject msg = new JsonObject();
                    msg.addProperty("gift_count", me.gift_count);
                    return Api.result(1, msg, "领取成功");
                }
            }
            return Api.fail(400, "任务不存在");
        }
    }
}
