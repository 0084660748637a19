package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's server: the /app/user/ paths of account creation, log-in and
 * the own profile (session, login, register, nickname, send_sms, timestamp, my_info).
 */
final class UserApi {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private final StubServer server;
    private final Store store;

    private UserApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final UserApi api = new UserApi(server);
        routes.put("/app/user/session.php", api::session);
        routes.put("/app/user/login.php", api::login);
        routes.put("/app/user/register.php", api::register);
        routes.put("/app/user/nickname.php", api::nickname);
        routes.put("/app/user/send_sms.php", api::sendSms);
        routes.put("/app/user/timestamp.php", api::timestamp);
        routes.put("/app/user/my_info.php", api::myInfo);
    }

    /** The caller's log-in state, the app's settings and the session-wide switches (his own where he has them). */
    private JsonObject session(Req req) {
        JsonObject data = new JsonObject();
        JsonObject login = new JsonObject();
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                login.addProperty("result", 0);
                login.add("msg", new JsonObject());
            } else {
                store.session(user);
                login.addProperty("result", 1);
                login.add("msg", user.msg(req.host, true));
            }
            data.add("login", login);
            data.add("info_config", store.config.deepCopy());
            JsonObject mine = user == null || user.settings == null ? new JsonObject() : user.settings;
            for (Map.Entry<String, JsonElement> block : store.sessionSettings.entrySet()) {
                data.add(block.getKey(), (mine.has(block.getKey()) ? mine.get(block.getKey()) : block.getValue()).deepCopy());
            }
        }
        return Api.ok(data);
    }

    /**
     * type 1: this device's account; 2: phone and text-message code; 3: WeChat id; none: uid (or
     * phone) and password. result 1 logged in, 2 no such account, 3 wrong password or code,
     * 4 profile not filled in, 5 no phone bound, 6 not registered, 7 woman not yet verified.
     */
    private JsonObject login(Req req) {
        String type = req.param("type", "");
        User user;
        synchronized (store) {
            if (type.equals("1")) {
                user = store.userByDevice(deviceId(req));
                if (user == null) {
                    return Api.result(6, null, "未注册");
                }
            } else if (type.equals("2")) {
                String phone = req.param("phone", "").trim();
                if (!takeSmsCode(phone, "2", req.param("phone_code", "").trim())) {
                    return Api.result(3, null, "验证码错误");
                }
                user = store.userByPhone(phone);
                if (user == null) {
                    return Api.result(6, null, "未注册");
                }
            } else if (type.equals("3")) {
                user = store.userByWeixin(req.param("weixin_id"));
                if (user == null) {
                    return Api.result(6, null, "未注册");
                }
            } else {
                String account = req.param("uid", "").trim();
                user = store.userByPhone(account);
                if (user == null) {
                    try {
                        user = store.user(Integer.parseInt(account));
                    } catch (NumberFormatException e) {
                        user = null;
                    }
                }
                if (user == null) {
                    return Api.result(2, null, "账号不存在");
                }
                if (!user.password.equals(req.param("password"))) {
                    return Api.result(3, null, "密码错误");
                }
            }
            String deviceId = deviceId(req);
            if (deviceId != null && user.device_id.isEmpty()) {
                user.device_id = deviceId;
            }
            store.newSession(user);
            int result = 1;
            String desc = "";
            if (user.sex == 2 && user.is_identity != 1) {
                result = 7;
                desc = "请先完成女性认证";
            } else if (user.phone.isEmpty() && store.rule("bind_phone_required", 0) == 1) {
                result = 5;
                desc = "请先绑定手机号";
            } else if (type.isEmpty() && !user.perfect) {
                result = 4;
                desc = "请先完善资料";
            }
            JsonObject answer = Api.result(result, user.msg(req.host, true), desc);
            server.sockets.endStaleSessions(user);
            return answer;
        }
    }

    /** A new account from the register screen: the server's timestamp comes back signed. */
    private JsonObject register(Req req) {
        long timestamp;
        try {
            timestamp = Long.parseLong(req.param("timestamp", "").trim());
        } catch (NumberFormatException e) {
            return Api.fail(400, "请求无效");
        }
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - timestamp) > store.rule("register_timestamp_seconds", 600)) {
            return Api.fail(400, "请求已过期，请重试");
        }
        if (req.param("signature", "").isEmpty()) {
            return Api.fail(400, "签名错误");
        }
        String nickname = req.param("nickname", "").trim();
        if (nickname.isEmpty()) {
            return Api.fail(400, "请填写昵称");
        }
        int sex = req.intParam("sex", 0);
        if (sex != 1 && sex != 2) {
            return Api.fail(400, "请选择性别");
        }
        String phone = req.param("phone", "").trim();
        String weixinId = req.param("weixin_id", "").trim();
        synchronized (store) {
            if (!phone.isEmpty() && store.userByPhone(phone) != null) {
                return Api.fail(400, "该手机号已注册");
            }
            if (!weixinId.isEmpty() && store.userByWeixin(weixinId) != null) {
                return Api.fail(400, "该微信已注册");
            }
            User user = store.newUser();
            user.nickname = nickname;
            user.sex = sex;
            user.birthday = req.param("birthday", "");
            user.phone = phone;
            user.weixin_id = weixinId;
            user.head_image = req.param("head_img", "");
            user.head_image_status = user.head_image.isEmpty() ? "0" : "1";
            String deviceId = deviceId(req);
            user.device_id = deviceId == null ? "" : deviceId;
            user.password = store.digits(6);
            user.perfect = false;
            user.is_identity = sex == 2 ? 0 : -1;
            user.free_video = sex == 1 ? store.sessionSettings.getAsJsonObject("call").get("free_video_switch").getAsInt() : 0;
            user.color = String.format("#%06x", store.random.nextInt(0xffffff));
            store.newSession(user);
            return Api.result(1, user.msg(req.host, true));
        }
    }

    /** A free nickname from the list. */
    private JsonObject nickname(Req req) {
        List<String> free = new ArrayList<>();
        synchronized (store) {
            for (String name : store.nicknames) {
                boolean taken = false;
                for (User user : store.users.values()) {
                    taken |= name.equals(user.nickname);
                }
                if (!taken) {
                    free.add(name);
                }
            }
            if (free.isEmpty()) {
                free.add(store.nicknames.get(store.random.nextInt(store.nicknames.size())) + store.digits(3));
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("nickname", free.get(store.random.nextInt(free.size())));
            return Api.result(1, msg);
        }
    }

    /**
     * "Sends" a code by text message (type 1 bind phone, 2 log in, 5 withdrawal account): kept for
     * the check, printed, and readable by tests through {@link StubServer#smsCode}.
     */
    private JsonObject sendSms(Req req) {
        String phone = req.param("phone", "").trim();
        String type = req.param("type", "");
        if (!PHONE.matcher(phone).matches()) {
            return Api.result(2, null, "手机号码格式不正确");
        }
        synchronized (store) {
            if (type.equals("1")) {
                User owner = store.userByPhone(phone);
                User caller = store.caller(req);
                if (owner != null && owner != caller) {
                    return Api.result(2, null, "该手机号已被绑定");
                }
            }
            String code = store.digits(6);
            store.smsCodes.put(phone + "|" + type, new Store.SmsCode(code, System.currentTimeMillis()));
            System.out.println("stub-server: text message to " + phone + ": 验证码 " + code);
            return Api.result(1, null);
        }
    }

    private boolean takeSmsCode(String phone, String type, String code) {
        Store.SmsCode sent = store.smsCodes.get(phone + "|" + type);
        if (sent == null || code.isEmpty() || !sent.code.equals(code)
                || System.currentTimeMillis() - sent.time > store.rule("sms_code_seconds", 600) * 1000L) {
            return false;
        }
        store.smsCodes.remove(phone + "|" + type);
        return true;
    }

    private JsonObject timestamp(Req req) {
        JsonObject data = new JsonObject();
        data.addProperty("timestamp", System.currentTimeMillis() / 1000);
        return Api.ok(data);
    }

    /** The caller's own profile; result 2 when the caller's session is not valid. */
    private JsonObject myInfo(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            return Api.result(1, user.msg(req.host, true));
        }
    }

    /** The device id the app sends with its requests, under whichever name it uses. */
    static String deviceId(Req req) {
        return req.anyOf("device_id", "deviceId", "deviceid", "imei", "device", "android_id");
    }
}
