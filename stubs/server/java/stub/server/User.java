package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's server: one person in the store, as seeded from
 * stub-server/seed.json or made by registration, and the profile shape ("msg") that the app's
 * AppUser.parseUser, MineFragment and the other my_info readers take.
 */
final class User {
    int id;
    String phone = "";
    String password = "";
    String session_id = "";
    String device_id = "";
    String weixin_id = "";
    String nickname = "";
    /** 1 man, 2 woman. */
    int sex = 1;
    String birthday = "";
    String province = "";
    String city = "";
    String height = "";
    String weight = "";
    String income = "";
    String marry = "";
    String job = "";
    String education = "";
    String constellation = "";
    String bust = "";
    String signature = "";
    String qq = "";
    String weixin = "";
    /** Path of the avatar in the file store, or "". */
    String head_image = "";
    /** 0 passed, 1 under review, 2 refused. */
    String head_image_status = "0";
    List<String> photos = new ArrayList<>();
    String voice = "";
    int voice_seconds;
    /** Takes paid calls. */
    boolean anchor;
    /** 1 when the identity (female verification) has passed. */
    int is_identity = -1;
    int video_price;
    int audio_price;
    boolean accept_video = true;
    boolean accept_audio = true;
    int connection_rate;
    int pay_call_ranking;
    int level;
    int integral;
    int vip;
    int noble;
    int noble_consume_type;
    String noble_over_time = "";
    int gift_count;
    /** 1 while a man has his free video call, given at registration when the call block's free_video_switch is on. */
    int free_video;
    String alipay_id = "";
    String is_disturb = "0";
    /** Profile filled in (RegisterPerfectInformationActivity done). */
    boolean perfect = true;
    /** "1" when a seeded person counts as free for calls though no app of theirs is connected. */
    String presence = "0";
    double lat;
    double lng;
    /** Seed colour of the generated pictures, as "#rrggbb". */
    String color = "#888888";
    long register_time;
    /** Ids of the people this user follows (user/follow), oldest first. */
    List<Integer> follows = new ArrayList<>();
    /** Answers of the registration questions (purpose, idea, hope, hope_place). */
    Map<String, String> answers = new LinkedHashMap<>();
    /** The female verification as sent (names as user_identity answers them, status 0 waiting, 2 refused); null: none. */
    JsonObject identity;
    /** Blocks of user/session this user gets instead of the session-wide ones (e.g. "trusteeship"); null: none. */
    JsonObject settings;

    int age() {
        if (birthday == null || birthday.length() < 4) {
            return 0;
        }
        try {
            Calendar now = Calendar.getInstance();
            int year = Integer.parseInt(birthday.substring(0, 4));
            int age = now.get(Calendar.YEAR) - year;
            if (birthday.length() >= 10) {
                int month = Integer.parseInt(birthday.substring(5, 7));
                int day = Integer.parseInt(birthday.substring(8, 10));
                int today = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
                if (today < month * 100 + day) {
                    age--;
                }
            }
            return Math.max(age, 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean isNew() {
        return System.currentTimeMillis() - register_time < 24L * 3600 * 1000;
    }

    /** The profile as the app parses it; {@code own} adds what only its owner sees. */
    JsonObject msg(String host, boolean own) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("username", String.valueOf(id));
        if (own) {
            m.addProperty("password", password);
            m.addProperty("session_id", session_id);
            m.addProperty("phone", phone);
            m.addProperty("alipay_id", alipay_id);
            m.addProperty("weixinId", weixin_id);
        }
        m.addProperty("nickname", nickname);
        m.addProperty("qq", qq);
        m.addProperty("sex", sex);
        m.addProperty("head_image", Req.url(host, head_image));
        m.addProperty("head_image_new", Req.url(host, head_image));
        m.addProperty("head_image_status", head_image_status);
        m.addProperty("vip", String.valueOf(vip));
        m.addProperty("age", String.valueOf(age()));
        m.addProperty("signature", signature);
        m.addProperty("is_binding", phone.isEmpty() ? "0" : "1");
        m.addProperty("height", height);
        m.addProperty("income", income);
        m.addProperty("marry", marry);
        m.addProperty("origin_province", province);
        m.addProperty("origin_city", city);
        JsonObject ext = new JsonObject();
        ext.addProperty("job", job);
        ext.addProperty("education", education);
        ext.addProperty("birthday", birthday);
        ext.addProperty("weight", weight);
        ext.addProperty("constellation", constellation);
        ext.addProperty("bust", bust);
        m.add("ext", ext);
        m.addProperty("qq_show", qq_show);
        m.addProperty("weixin", weixin);
        m.addProperty("weixin_show", weixin_show);
        m.addProperty("phone_show", phone_show);
        m.addProperty("gift_count", String.valueOf(gift_count));
        m.addProperty("vip_buy_type", 0);
        m.addProperty("vip_buy_time", 0);
        m.addProperty("is_identity", is_identity);
        m.addProperty("video_price", video_price);
        m.addProperty("audio_price", audio_price);
        m.addProperty("chat_key", 0);
        m.addProperty("once_buy_gold", 0);
        m.addProperty("already_buy_gold", 0);
        m.addProperty("level", level);
        m.addProperty("integral", integral);
        m.addProperty("is_disturb", is_disturb);
        m.addProperty("noble", noble);
        m.addProperty("noble_consume_type", noble_consume_type);
        m.addProperty("noble_over_time", noble_over_time);
        m.addProperty("register_call_force_vip", 0);
        m.addProperty("get_free_video", free_video);
        m.addProperty("isNewUser", isNew() ? 1 : 0);
        return m;
    }

    /** The sender as ChatManager reads it from a relayed message's "user_info". */
    JsonObject info(String host) {
        JsonObject ui = new JsonObject();
        ui.addProperty("id", id);
        ui.addProperty("nickname", nickname);
        ui.addProperty("head_image", Req.url(host, head_image));
        ui.addProperty("sex", sex);
        ui.addProperty("age", String.valueOf(age()));
        ui.addProperty("city", city);
        ui.addProperty("height", height);
        ui.addProperty("user_type", 2);
        ui.addProperty("vip", String.valueOf(vip));
        ui.addProperty("level", String.valueOf(level));
        ui.addProperty("noble", noble);
        ui.addProperty("enable_call", anchor ? 1 : 0);
        ui.addProperty("video_price", video_price);
        ui.addProperty("audio_price", audio_price);
        ui.addProperty("video_url", "");
        return ui;
    }

    /** Review of the recorded audio greeting: "" none sent, "0" under review, "1" passed, "2" refused. */
    String audio_greeting_status = "";

    /** Contact privacy of user/edit_info: "0" public, "1" secret. */
    String qq_show = "0";
    String weixin_show = "0";
    String phone_show = "0";
    /** Requirements of a friend (user/about_friend): "min|max" ranges, "province|city", config values ("0" any). */
    String want_age = "|";
    String want_place = "|";
    String want_height = "|";
    String want_education = "0";
    String want_income = "0";
    /** Who opened this user's profile (index/user_info): visitor id -> time of the last visit, newest last. */
    Map<Integer, Long> visitors = new LinkedHashMap<>();
    /** An anchor's tasks (mailbox/anchor_task): their day (yyyy-MM-dd), seconds online that day, ids done and claimed. */
    String task_day = "";
    int task_online;
    List<String> tasks_done = new ArrayList<>();
    List<String> tasks_claimed = new ArrayList<>();
    /** Id of the user who invited this one (paycall/invite_list), 0: none. */
    int inviter;
    /** Coins this user bought through paid orders. */
    int paid_in;
    /** The income list (paycall/income_expense), oldest first: id, type (1 in, 2 out), sub_type, amount, account, ctime. */
    List<JsonObject> incomes = new ArrayList<>();
    /** Withdrawals (paycall/cash_draw), oldest first: id, amount (yuan), status (1 applied), cdate, ctime. */
    List<JsonObject> withdrawals = new ArrayList<>();
    /** The code of the last picture captcha served to this user (paycall/captch_code). */
    String captcha = "";
    /** Thanks plans (earn/...), oldest first: id, status (0 under review, 1 passed, 2 refused), content, photos, gid, img, num, reason, profit, suc_rate. */
    List<JsonObject> plans = new ArrayList<>();
    /** Ids of the people who sent this user gifts, first sender first. */
    List<Integer> gift_senders = new ArrayList<>();
    /**
     * The noble phone-fare sign-in (index/phone_fare, checked in on by index/sign_in) as
     * FareModel reads it; null: none.
     */
    JsonObject phone_fare;
    /**
     * Days signed in on the sign-in calendar (user/sign_in, user/sign_in_list): "yyyy-MM-dd", or
     * "-M/D" for day D of the month M months back.
     */
    List<String> sign_ins = new ArrayList<>();
    /** Months ("yyyy-MM") whose sign-in phone bill was applied for (user/phonebill_apply). */
    List<String> phonebills = new ArrayList<>();
}
