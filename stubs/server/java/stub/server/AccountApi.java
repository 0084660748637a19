package stub.server;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: the paths of the account jobs (profile completion,
 * phone binding, verification, settings, log-out), and the plain web pages that the app's
 * WebViews open (user agreement, disclaimer, customer service).
 */
final class AccountApi {

    private final Store store;
    /** user/register, which the women's registration with verification runs first. */
    private final Api.Handler register;

    private AccountApi(StubServer server, Api.Handler register) {
        this.store = server.store;
        this.register = register;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final AccountApi api = new AccountApi(server, routes.get("/app/user/register.php"));
        routes.put("/app/user/perfectInfo.php", api::perfectInfo);
        routes.put("/app/user/upload.php", api::upload);
        routes.put("/app/user/question.php", api::question);
        routes.put("/app/user/phone_verify.php", api::phoneVerify);
        routes.put("/app/paycall/user_identity.php", api::identity);
        routes.put("/app/paycall/user_identity_auth.php", api::identityAuth);
        routes.put("/app/paycall/user_register_identity.php", api::registerIdentity);
        routes.put("/app/user/disturb.php", api::disturb);
        routes.put("/app/user/logout.php", api::logout);
        api.page("/index/about/common", "用户协议", "欢迎使用本应用。注册即表示您同意遵守本协议，文明交友，不发布违法信息。");
        api.page("/public/html/disclaimer.html", "免责声明", "用户发布的内容仅代表其本人观点，与本平台无关。");
        api.page("/public/html/service.html", "在线客服", "您好，请描述您遇到的问题，客服将尽快回复。");
    }

    /** A plain HTML page served over http on every host name (the query is ignored). */
    private void page(String path, String title, String text) {
        Store.StoredFile page = Api.page(title, "<h1>" + title + "</h1><p>" + text + "</p>");
        store.putFile(path, page.contentType, page.data);
    }

    /**
     * The profile from RegisterPerfectInformationActivity: the values of the config's lists. A user
     * who has not answered the registration questions gets them.
     */
    private JsonObject perfectInfo(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            user.job = req.param("job", user.job);
            user.education = req.param("education", user.education);
            user.income = req.param("income", user.income);
            user.height = req.param("height", user.height);
            user.marry = req.param("marry", user.marry);
            user.perfect = true;
            JsonObject result = Api.result(1, user.msg(req.host, true));
            if (user.answers.isEmpty()) {
                result.getAsJsonObject("data").add("questions", store.questions);
            }
            return result;
        }
    }

    /** A new avatar, uploaded to the cloud before: under review until someone passes it. */
    private JsonObject upload(Req req) {
        String url = req.param("image_url", "").trim();
        if (url.isEmpty()) {
            return Api.result(2, null, "请先上传图片");
        }
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            user.head_image = filePath(url);
            user.head_image_status = "1";
            return Api.result(1, user.msg(req.host, true));
        }
    }

    /** The answers of RegisterRichInformationActivity; 5 when a phone must be bound first. */
    private JsonObject question(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            for (String key : new String[] {"purpose", "idea", "hope", "hope_place"}) {
                user.answers.put(key, req.param(key, ""));
            }
            if (user.phone.isEmpty() && store.rule("bind_phone_required", 0) == 1) {
                return Api.result(5, null, "请先绑定手机号");
            }
            return Api.result(1, null);
        }
    }

    /** Binds a phone (with the code texted as type 1) or, with type 2, a WeChat id. */
    private JsonObject phoneVerify(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            if ("2".equals(req.param("type"))) {
                String weixinId = req.param("weixin_id", "").trim();
                User owner = store.userByWeixin(weixinId);
                if (weixinId.isEmpty() || owner != null && owner != user) {
                    return Api.fail(400, "该微信已被绑定");
                }
                user.weixin_id = weixinId;
                return Api.result(1, user.msg(req.host, true));
            }
            String phone = req.param("phone", "").trim();
            Store.SmsCode sent = store.smsCodes.get(phone + "|1");
            if (sent == null || !sent.code.equals(req.param("authcode", "").trim())
                    || System.currentTimeMillis() - sent.time > store.rule("sms_code_seconds", 600) * 1000L) {
                return Api.result(2, null, "验证码错误");
            }
            User owner = store.userByPhone(phone);
            if (owner != null && owner != user) {
                return Api.result(2, null, "该手机号已被绑定");
            }
            store.smsCodes.remove(phone + "|1");
            user.phone = phone;
            return Api.result(1, user.msg(req.host, true));
        }
    }

    /** The caller's verification as sent, with its review status; result 4 when none was sent. */
    private JsonObject identity(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            if (user.identity == null) {
                return Api.result(4, null);
            }
            JsonObject msg = user.identity.deepCopy();
            for (String key : new String[] {"ID_photo_1", "ID_photo_2", "ID_photo_3", "video_url"}) {
                msg.addProperty(key, req.url(msg.get(key).getAsString()));
            }
            msg.addProperty("status", user.is_identity == 1 ? 1 : msg.get("status").getAsInt());
            return Api.result(1, msg);
        }
    }

    /** A verification from an existing account: waits for review (status 0). */
    private JsonObject identityAuth(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            return keepIdentity(user, req);
        }
    }

    /** A woman's registration together with her verification, as user/register takes it. */
    private JsonObject registerIdentity(Req req) throws Exception {
        if (!"2".equals(req.param("sex")) || !complete(req)) {
            return Api.fail(400, "请完整填写认证资料");
        }
        synchronized (store) {
            JsonObject answer = register.handle(req);
            if (answer.get("code").getAsInt() == 200) {
                int id = answer.getAsJsonObject("data").getAsJsonObject("msg").get("id").getAsInt();
                keepIdentity(store.user(id), req);
            }
            return answer;
        }
    }

    private static boolean complete(Req req) {
        for (String key : new String[] {"real_name", "ID_number", "alipay_id", "image_url_1", "image_url_2",
                "image_url_3", "video_url"}) {
            if (req.param(key, "").trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private JsonObject keepIdentity(User user, Req req) {
        if (!complete(req)) {
            return Api.fail(400, "请完整填写认证资料");
        }
        JsonObject identity = new JsonObject();
        identity.addProperty("real_name", req.param("real_name").trim());
        identity.addProperty("ID_number", req.param("ID_number").trim());
        identity.addProperty("alipay_id", req.param("alipay_id").trim());
        for (int i = 1; i <= 3; i++) {
            identity.addProperty("ID_photo_" + i, filePath(req.param("image_url_" + i)));
        }
        identity.addProperty("video_url", filePath(req.param("video_url")));
        identity.addProperty("status", 0);
        user.identity = identity;
        user.alipay_id = req.param("alipay_id").trim();
        return Api.result(1, null);
    }

    /** "/files/..." for an address of a file this server keeps, else the address. */
    private static String filePath(String url) {
        int files = url.indexOf("/files/");
        return files >= 0 ? url.substring(files) : url;
    }

    /** Do-not-disturb: only a noble may turn it on. */
    private JsonObject disturb(Req req) {
        int type = req.intParam("type", -1);
        if (type != 0 && type != 1) {
            return Api.fail(400, "参数错误");
        }
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.fail(401, "登录已失效");
            }
            if (type == 1 && user.noble == 0) {
                return Api.fail(403, "开通贵族才能开启免打扰");
            }
            user.is_disturb = String.valueOf(type);
            return Api.result(1, user.msg(req.host, true));
        }
    }

    /** Ends the caller's session; the device no longer stands for the user. Already ended: no change. */
    private JsonObject logout(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user != null) {
                store.sessions.remove(user.session_id);
                user.session_id = "";
            }
            return Api.result(1, null);
        }
    }
}
