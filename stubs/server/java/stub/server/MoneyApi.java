package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the app's server: the paths of the membership, noble, income and
 * rewards jobs (the pay ways and recharge news; income, withdrawals and the Alipay account with
 * its picture captcha; invites; thanks plans; the noble phone-fare sign-in and the monthly
 * sign-in phone bill). Orders and their cashier page are {@link Billing}'s.
 */
final class MoneyApi {

    private final Store store;

    private MoneyApi(StubServer server) {
        this.store = server.store;
    }

    static void register(StubServer server, Map<String, Api.Handler> routes) {
        final MoneyApi api = new MoneyApi(server);
        routes.put("/app/index/recharge_list.php", api::rechargeList);
        routes.put("/app/pay/pay_switch.php", api::paySwitch);
        routes.put("/app/paycall/income_expense.php", api::incomes);
        routes.put("/app/paycall/cash_draw.php", api::cashDraw);
        routes.put("/app/paycall/cash_record.php", api::cashRecord);
        routes.put("/app/paycall/bind_alipay.php", api::bindAlipay);
        server.pages.put("/app/paycall/captch_code.php", api::captcha);
        // A code texted for the withdrawal account (type 5) asks first for the picture captcha.
        final Api.Handler sendSms = routes.get("/app/user/send_sms.php");
        routes.put("/app/user/send_sms.php", req -> "5".equals(req.param("type")) && !api.captchaOk(req)
                ? Api.result(2, null, "图片验证码错误") : sendSms.handle(req));
        routes.put("/app/paycall/invite_list.php", api::inviteList);
        routes.put("/app/earn/plan_list.php", api::planList);
        routes.put("/app/earn/sender_list.php", api::senderList);
        routes.put("/app/earn/plan.php", api::plan);
        routes.put("/app/earn/add_plan.php", api::addPlan);
        routes.put("/app/earn/edit_plan.php", api::editPlan);
        routes.put("/app/earn/delete_plan.php", api::deletePlan);
        routes.put("/app/index/phone_fare.php", api::phoneFare);
        routes.put("/app/index/phone_fare_reward.php", api::phoneFareReward);
        routes.put("/app/user/sign_in_list.php", api::signInList);
        routes.put("/app/user/phonebill_apply.php", api::phonebillApply);
    }

    // ---- paying

    /** The newest paid orders, as "nickname充值N元". */
    private JsonObject rechargeList(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            List<Store.Order> orders = new ArrayList<>(store.orders.values());
            Collections.reverse(orders);
            for (Store.Order order : orders) {
                JsonObject consume = Billing.consume(store, order.product);
                if (order.paid && consume != null && list.size() < 10) {
                    list.add(store.user(order.uid).nickname + "充值" + consume.get("discount_price").getAsString() + "元");
                }
            }
        }
        return Api.result(1, list);
    }

    private JsonObject paySwitch(Req req) {
        JsonObject data = new JsonObject();
        synchronized (store) {
            data.add("pay_menu", store.payMenu.deepCopy());
        }
        return Api.ok(data);
    }

    // ---- income and withdrawals

    private JsonObject incomes(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            return user == null ? Api.result(2, null, "登录已失效") : Api.result(1, page(req, user.incomes));
        }
    }

    private JsonObject cashRecord(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            return user == null ? Api.result(2, null, "登录已失效") : Api.result(1, page(req, user.withdrawals));
        }
    }

    /** Withdraws "amount" coins from the earnings to the bound Alipay account. */
    private JsonObject cashDraw(Req req) {
        int amount = req.intParam("amount", 0);
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            } else if (user.alipay_id.isEmpty()) {
                return Api.fail(400, "请先绑定支付宝");
            } else if (amount <= 0) {
                return Api.fail(400, "请输入提现金额");
            } else if (amount > user.gift_count) {
                return Api.fail(400, "余额不足");
            }
            user.gift_count -= amount;
            long now = System.currentTimeMillis();
            JsonObject withdrawal = new JsonObject();
            withdrawal.addProperty("id", String.valueOf(user.withdrawals.size() + 1));
            withdrawal.addProperty("amount", String.valueOf(amount / store.config.get("ratio").getAsInt()));
            withdrawal.addProperty("status", "1");
            withdrawal.addProperty("cdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now)));
            withdrawal.addProperty("ctime", String.valueOf(now / 1000));
            user.withdrawals.add(withdrawal);
            JsonObject income = new JsonObject();
            income.addProperty("id", String.valueOf(user.incomes.size() + 1));
            income.addProperty("type", "2");
            income.addProperty("sub_type", "提现");
            income.addProperty("amount", String.valueOf(amount));
            income.addProperty("account", String.valueOf(user.gift_count));
            income.addProperty("ctime", String.valueOf(now / 1000));
            user.incomes.add(income);
            JsonObject data = new JsonObject();
            data.addProperty("result", 1);
            JsonObject anchorInfo = new JsonObject();
            anchorInfo.addProperty("account", user.gift_count);
            data.add("anchorInfo", anchorInfo);
            JsonObject answer = Api.ok(data);
            answer.addProperty("desc", "提现申请已提交");
            return answer;
        }
    }

    /** Binds the Alipay account once, with the code texted as type 5. */
    private JsonObject bindAlipay(Req req) {
        String alipayId = req.param("alipay_id", "").trim();
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            Store.SmsCode sent = store.smsCodes.get(user.phone + "|5");
            if (sent == null || !sent.code.equals(req.param("auth_code", "").trim())
                    || System.currentTimeMillis() - sent.time > store.rule("sms_code_seconds", 600) * 1000L) {
                return Api.fail(400, "验证码错误");
            } else if (!user.alipay_id.isEmpty()) {
                return Api.fail(400, "已绑定支付宝账号，不可修改");
            } else if (alipayId.isEmpty()) {
                return Api.fail(400, "请输入支付宝账号");
            }
            store.smsCodes.remove(user.phone + "|5");
            user.alipay_id = alipayId;
            return Api.result(1, null, "绑定成功");
        }
    }

    /** A picture of four digits; the caller's next type-5 text message needs them. */
    private Store.StoredFile captcha(Req req) throws Exception {
        String code = store.digits(4);
        synchronized (store) {
            User user = store.caller(req);
            if (user != null) {
                user.captcha = code;
            }
        }
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xf0f0f0));
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x333333));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
        g.drawString(code, 22, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Store.StoredFile("image/png", out.toByteArray());
    }

    private boolean captchaOk(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            return user != null && !user.captcha.isEmpty() && user.captcha.equals(req.param("captch_code", "").trim());
        }
    }

    // ---- invites

    /** The people the caller invited, each with what they paid in and the caller's share of it. */
    private JsonObject inviteList(Req req) {
        JsonArray list = new JsonArray();
        int total = 0;
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            double share = store.sessionSettings.getAsJsonObject("extension")
                    .get(user.sex == 1 ? "extension_division_man" : "extension_division_woman").getAsDouble();
            for (User invitee : store.users.values()) {
                if (invitee.inviter == user.id) {
                    int extend = (int) (invitee.paid_in * share);
                    JsonObject item = new JsonObject();
                    item.addProperty("nickname", invitee.nickname);
                    item.addProperty("head_image", req.url(invitee.head_image));
                    item.addProperty("total_extend", String.valueOf(extend));
                    item.addProperty("total_amount", String.valueOf(invitee.paid_in));
                    list.add(item);
                    total += extend;
                }
            }
        }
        JsonObject answer = Api.result(1, list);
        answer.getAsJsonObject("data").addProperty("total", total);
        return answer;
    }

    // ---- thanks plans

    private JsonObject planList(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            for (JsonObject plan : user.plans) {
                list.add(plan(req, plan));
            }
        }
        return Api.result(1, list);
    }

    /** The people who sent the caller gifts, newest first. */
    private JsonObject senderList(Req req) {
        JsonArray list = new JsonArray();
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            List<JsonObject> senders = new ArrayList<>();
            for (int id : user.gift_senders) {
                User sender = store.user(id);
                JsonObject item = new JsonObject();
                item.addProperty("uid", String.valueOf(id));
                item.addProperty("nickname", sender.nickname);
                item.addProperty("head_image", req.url(sender.head_image));
                item.addProperty("vip", String.valueOf(sender.vip));
                senders.add(item);
            }
            list = page(req, senders);
        }
        return Api.result(1, list);
    }

    private JsonObject plan(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            JsonObject plan = user == null ? null : findPlan(user, req.param("pid", ""));
            return plan == null ? Api.result(0, null, "方案不存在") : Api.result(1, plan(req, plan));
        }
    }

    /** A new plan (content, gid, num, photo_0 ...), under review. */
    private JsonObject addPlan(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            } else if (user.plans.size() >= 3) {
                return Api.result(0, null, "方案最多只能添加三个");
            }
            JsonObject plan = new JsonObject();
            plan.addProperty("id", store.token(4));
            plan.addProperty("profit", "0.00");
            plan.addProperty("suc_rate", "0.00%");
            String error = fillPlan(req, user, plan, new JsonArray());
            if (error != null) {
                return Api.result(0, null, error);
            }
            user.plans.add(plan);
            return Api.result(1, null, "提交成功");
        }
    }

    /** A refused plan sent again: kept photos by address in photo_uri, new ones as files. */
    private JsonObject editPlan(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            JsonObject plan = user == null ? null : findPlan(user, req.param("pid", ""));
            if (plan == null) {
                return Api.result(0, null, "方案不存在");
            } else if (plan.get("status").getAsInt() != 2) {
                return Api.result(0, null, "方案不可修改");
            }
            JsonArray kept = new JsonArray();
            for (String url : req.param("photo_uri", "").split(",")) {
                if (!url.isEmpty()) {
                    kept.add(url.replaceFirst("^https?://[^/]+", ""));
                }
            }
            JsonObject edited = plan.deepCopy();
            String error = fillPlan(req, user, edited, kept);
            if (error != null) {
                return Api.result(0, null, error);
            }
            user.plans.set(user.plans.indexOf(plan), edited);
            return Api.result(1, null, "已重新提交");
        }
    }

    private JsonObject deletePlan(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            JsonObject plan = user == null ? null : findPlan(user, req.param("pid", ""));
            if (plan == null) {
                return Api.result(0, null, "方案不存在");
            } else if (plan.get("status").getAsInt() == 0) {
                return Api.result(0, null, "方案审核中，不可删除");
            }
            user.plans.remove(plan);
            return Api.result(1, null, "删除成功");
        }
    }

    /** Sets a plan's content, gift and photos from the form and puts it under review; an error text or null. */
    private String fillPlan(Req req, User user, JsonObject plan, JsonArray photos) {
        String content = req.param("content", "").trim();
        int gid = req.intParam("gid", 0);
        for (int i = 0; i < 5; i++) {
            Req.Part part = req.files.get("photo_" + i);
            if (part != null) {
                String path = "/files/plans/" + user.id + "_" + store.token(6) + ".jpg";
                store.putFile(path, part.contentType == null ? "image/jpeg" : part.contentType, part.data);
                photos.add(path);
            }
        }
        if (photos.size() == 0) {
            return "至少需要添加一张相片";
        } else if (content.isEmpty()) {
            return "请添加消息内容";
        } else if (gid <= 0) {
            return "请选择礼物";
        }
        if (!plan.has("gid") || plan.get("gid").getAsInt() != gid) {
            plan.addProperty("img", "");
        }
        plan.addProperty("status", 0);
        plan.addProperty("content", content);
        plan.add("photos", photos);
        plan.addProperty("gid", gid);
        plan.addProperty("num", Math.max(1, req.intParam("num", 1)));
        plan.addProperty("reason", "");
        return null;
    }

    private static JsonObject findPlan(User user, String id) {
        for (JsonObject plan : user.plans) {
            if (plan.get("id").getAsString().equals(id)) {
                return plan;
            }
        }
        return null;
    }

    /** A plan as the app reads it: its photos and gift picture as addresses. */
    private static JsonObject plan(Req req, JsonObject plan) {
        JsonObject copy = plan.deepCopy();
        JsonArray photos = new JsonArray();
        for (JsonElement photo : plan.getAsJsonArray("photos")) {
            photos.add(req.url(photo.getAsString()));
        }
        copy.add("photos", photos);
        copy.addProperty("img", req.url(plan.get("img").getAsString()));
        return copy;
    }

    // ---- rewards

    /** The noble's phone-fare sign-in; result 0 when the caller has none (or is no noble). */
    private JsonObject phoneFare(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            return user.noble == 0 || user.phone_fare == null ? Api.result(0, null) : Api.result(1, user.phone_fare.deepCopy());
        }
    }

    /** Claims the phone fare once the sign-in streak is complete. */
    private JsonObject phoneFareReward(Req req) {
        String phone = req.param("phone", "").trim();
        synchronized (store) {
            User user = store.caller(req);
            JsonObject fare = user == null || user.noble == 0 ? null : user.phone_fare;
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            } else if (fare == null || !fare.get("id").getAsString().equals(req.param("id"))) {
                return Api.fail(400, "活动不存在");
            } else if ("3".equals(fare.get("status").getAsString())) {
                return Api.fail(400, "话费已领取");
            } else if (fare.get("sign_in_total").getAsInt() < fare.get("sign_in").getAsInt()) {
                return Api.fail(400, "连续签到天数不足");
            } else if (!phone.matches("1\\d{10}")) {
                return Api.fail(400, "手机号码格式不正确");
            }
            fare.addProperty("status", "3");
            fare.addProperty("phone", phone);
            return Api.result(1, null, "领取成功，话费将在1~2个工作日内到账");
        }
    }

    /** This month's and last month's sign-ins, one flag a day, and whether last month met the target. */
    private JsonObject signInList(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            }
            Calendar month = monthStart(0);
            Calendar last = monthStart(-1);
            int lastDays = signed(user, last).size();
            JsonObject msg = new JsonObject();
            msg.addProperty("stime", month.getTimeInMillis() / 1000);
            msg.addProperty("month_list", flags(user, month));
            msg.addProperty("today", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            msg.addProperty("lastMonth_stime", last.getTimeInMillis() / 1000);
            msg.addProperty("lastMonth_list", flags(user, last));
            msg.addProperty("lastMonth_signin_days", lastDays);
            msg.addProperty("status", lastDays >= store.rule("sign_in_month_target", 20) ? 1 : 0);
            return Api.result(1, msg);
        }
    }

    /** Applies for last month's sign-in phone bill, once, to the caller's bound phone. */
    private JsonObject phonebillApply(Req req) {
        synchronized (store) {
            User user = store.caller(req);
            Calendar last = monthStart(-1);
            String lastMonth = new SimpleDateFormat("yyyy-MM").format(last.getTime());
            if (user == null) {
                return Api.result(2, null, "登录已失效");
            } else if (user.phone.isEmpty() || !user.phone.equals(req.param("phone"))) {
                return Api.fail(400, "请先绑定手机号");
            } else if (signed(user, last).size() < store.rule("sign_in_month_target", 20)) {
                return Api.fail(400, "上月签到未达标");
            } else if (user.phonebills.contains(lastMonth)) {
                return Api.fail(400, "上月话费已申请");
            }
            user.phonebills.add(lastMonth);
            return Api.result(1, null, "申请成功");
        }
    }

    private static Calendar monthStart(int monthsBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, monthsBack);
        return c;
    }

    /** The days of the month starting at monthStart that the user signed in on. */
    private static List<Integer> signed(User user, Calendar monthStart) {
        String month = new SimpleDateFormat("yyyy-MM-").format(monthStart.getTime());
        List<Integer> days = new ArrayList<>();
        for (String day : user.sign_ins) {
            if (day.startsWith("-")) {
                String[] backAndDay = day.substring(1).split("/");
                day = new SimpleDateFormat("yyyy-MM-").format(monthStart(-Integer.parseInt(backAndDay[0])).getTime())
                        + String.format("%02d", Integer.parseInt(backAndDay[1]));
            }
            if (day.startsWith(month)) {
                days.add(Integer.parseInt(day.substring(8, 10)));
            }
        }
        return days;
    }

    private static String flags(User user, Calendar monthStart) {
        List<Integer> days = signed(user, monthStart);
        StringBuilder sb = new StringBuilder();
        for (int d = 1; d <= monthStart.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            sb.append(d == 1 ? "" : ",").append(days.contains(d) ? "1" : "0");
        }
        return sb.toString();
    }

    /** One page ("page" from 1) of a list kept oldest first, newest first. */
    private JsonArray page(Req req, List<JsonObject> oldestFirst) {
        List<JsonObject> newest = new ArrayList<>(oldestFirst);
        Collections.reverse(newest);
        int size = store.rule("page_size", 20);
        int from = (Math.max(1, req.intParam("page", 1)) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(newest.size(), from + size); i++) {
            list.add(newest.get(i).deepCopy());
        }
        return list;
    }
}
