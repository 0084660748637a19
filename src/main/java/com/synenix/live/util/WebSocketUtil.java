/*
 * Keeps one WebSocket open to the app server on port 7272 for a logged-in user. It logs in over
 * the socket, answers heartbeats and turns server events into local updates. connect builds the
 * socket, and its listener logs in once connected, dispatches text frames by their "event" field,
 * and schedules a reconnect five seconds after an unplanned close. closedByUser, set only by
 * stopConnect, is what tells a deliberate close apart from one that should be retried. The
 * "pay_success" and "update_session" events call requestSession, and handleSessionResult unpacks
 * that HTTP reply into the stored user, PreferenceHelper and several managers. The send methods
 * write JSON frames carrying the current user's id to the shared socket.
 */
package com.synenix.live.util;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.synenix.live.AppUser;
import com.synenix.live.NobleActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;
import com.synenix.live.bean.events.GoldEvent;
import com.synenix.live.bean.events.TaskEvent;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketUtil {
    /** Wait before a socket that closed on its own is opened again. */
    private static final long RECONNECT_DELAY_MILLIS = 5000;
    /**
     * Replaced on each fresh connect; the listener compares against it, so a close of an older
     * socket does not schedule a reconnect.
     */
    private WebSocket socket;
    /**
     * True from a stopConnect that actually disconnected until the next connect call, which clears
     * it.
     */
    private boolean closedByUser;

    private static class InstanceHolder {
        static WebSocketUtil instance = new WebSocketUtil();
    }

    public static WebSocketUtil getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Does nothing for a logged-out user. With skipLogin true, onConnected does not send the login
     * frame. If the socket is already open, login runs at once whatever skipLogin says.
     */
    public void connect(final boolean skipLogin) {
        if (!AppUser.getInstance().isLogin()) {
            return;
        }
        // Cleared before anything else, so a connection opened after stopConnect is retried again
        // if it later drops.
        closedByUser = false;
        if (socket != null && socket.isOpen()) {
            login();
        } else {
            WebSocketFactory factory = new WebSocketFactory();
            try {
                // The second argument is the connection timeout in milliseconds; connection errors
                // later in connectAsynchronously reach the listener, not this catch.
                socket = factory.createSocket("wss://" + AsyncHttpHelper.getInstance().getServerUrl() + ":7272", 5000);
                socket.setFrameQueueSize(5);
                socket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        super.onConnected(websocket, headers);
                        if (!skipLogin) {
                            login();
                        }
                    }

                    @Override
                    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                        super.onStateChanged(websocket, newState);
                        // A reconnect needs all three conditions: the socket is closed, the close
                        // was not requested, and this is still the current socket. connect(false)
                        // runs on the main looper after the delay and returns early if the user
                        // has logged out by then.
                        if (newState == WebSocketState.CLOSED && !closedByUser && websocket == socket) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connect(false);
                                }
                            }, RECONNECT_DELAY_MILLIS);
                        }
                        Log.i("webSocket", "onStateChanged" + newState);
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        super.onTextMessage(websocket, text);
                        // Each frame must be a JSON object with an "event" string; getString
                        // throws when it is missing, and the exception leaves this listener
                        // method.
                        JSONObject jsonObject = new JSONObject(text);
                        AppLog.e("aaa", "webSocket:" + jsonObject);
                        if ("ping".equals(jsonObject.getString("event"))) {
                            // A pong is sent only while the socket is still open, since sendPong
                            // itself does not check.
                            if (socket != null && socket.isOpen()) {
                                sendPong();
                            }
                        } else if ("user_conn".equals(jsonObject.getString("event"))) {
                            // Chat frames are handed on only while the main activity exists;
                            // otherwise they are dropped.
                            if (LokApp.getInstance().getMainActivity() != null) {
                                LokApp.getInstance().getMainActivity().getChatManager().handleImUserChatResponse(jsonObject);
                            }
                        } else if ("logout".equals(jsonObject.getString("event"))) {
                            // stopConnect sets closedByUser, so the close that follows a server
                            // logout is not retried.
                            LokApp.getInstance().showAccountDialog();
                            //不允许再请求重连
                            stopConnect();
                        } else if ("pay_success".equals(jsonObject.getString("event"))) {
                            // A payment clears the cached user's free-video flag.
                            if (AppUser.getInstance().getUser().getGetFreeVideo() == 1) {
                                AppUser.getInstance().getUser().setGetFreeVideo(0);
                            }
                            // gift_count is posted as a string in GoldEvent first and then parsed.
                            // A non-numeric value leaves the stored count unchanged while the
                            // event has still gone out.
                            JSONObject msg = jsonObject.optJSONObject("msg");
                            // M币更新事件
                            EventBus.getDefault().post(new GoldEvent(msg.getString("gift_count")));
                            // 更新本地数据记录
                            try {
                                int gold = Integer.parseInt(msg.getString("gift_count"));
                                AppUser.getInstance().getUser().setGiftCount(gold);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            requestSession();
                            // 刷新贵族界面
                            for (Activity activity : LokApp.getInstance().getActivityStack()) {
                                if (activity instanceof NobleActivity && !activity.isFinishing()) {
                                    ((NobleActivity) activity).initData(true);
                                }
                            }
                        } else if ("anchor_task".equals(jsonObject.getString("event"))) {
                            TaskManager.getInstance().refreshData();
                            Gson gson = new Gson();
                            // The "msg" string is parsed by Gson into a TaskEvent, and the same
                            // object is posted on the bus and passed to the award dialog.
                            TaskEvent taskEvent = gson.fromJson(jsonObject.optString("msg"), TaskEvent.class);
                            EventBus.getDefault().post(taskEvent);
                            //显示奖励弹窗
                            TaskManager.getInstance().showAwardDialog(taskEvent);
                        } else if ("assistant".equals(jsonObject.getString("event"))) {
                            if (LokApp.getInstance().getMainActivity() != null) {
                                LokApp.getInstance().getMainActivity().getChatManager().handleAssistantMessage(jsonObject);
                            }
                        } else if ("update_session".equals(jsonObject.getString("event"))) {
                            requestSession();
                        }
                    }
                });
                socket.connectAsynchronously();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the user id, network type and device model as strings; handleSessionResult applies the
     * reply.
     */
    private void requestSession() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        params.put("network_state", AppUtil.getNetWorkType(LokApp.getInstance().getApplicationContext()) + "");
        params.put("phone_brand", Build.MODEL + "");
        AppLog.e("aaa", "session.params: " + params.toString());
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object data) {
                handleResult(success, (JSONObject) data);
            }

            public void handleResult(boolean success, JSONObject resultObj) {
                AppLog.e("aaa", "session.onHttpListener: " + success);
                handleSessionResult(success, resultObj);
            }
        });
    }

    /**
     * Applies the reply only when the request succeeded and code is 200. Everything sits in one
     * try, so a missing "data", "login", "script" or login "msg" object stops all later steps. The
     * optional sections (firstGift, share, extension, call and the others) are skipped when
     * absent.
     */
    private void handleSessionResult(boolean success, JSONObject resultObj) {
        AppLog.e("aaa", "SESSION:" + success);
        if (success) {
            int code = resultObj.optInt("code");
            if (code == 200) {
                try {
                    final JSONObject data = resultObj.getJSONObject("data");
                    JSONObject login = data.getJSONObject("login");
                    JSONObject script = data.getJSONObject("script");
                    // 用户引导定时回复分钟设置
                    final int timerMin = script.optInt("timer_min");
                    final int timerMax = script.optInt("timer_max");
                    final int time_read_max_num = script.optInt("read_max_num");
                    // The parsed login data replaces the cached user and is persisted before the
                    // UI refresh reads it.
                    AppUser.getInstance().parseUser(login);
                    AppUser.getInstance().saveUser();

                    if (LokApp.getInstance().getMainActivity() != null) {
                        LokApp.getInstance().getMainActivity().refreshRechargeBtn();
                    }

                    JSONObject msg = login.getJSONObject("msg");
                    // sex defaults to 1 when the field is absent.
                    int sex = msg.optInt("sex", 1);
                    PreferenceHelper.getInstance().saveSessionId(msg.optString("session_id"));

                    boolean isNewUser = msg.optInt("isNewUser", 0) == 1;

                    // 新手见面礼
                    JSONObject firstGift = data.optJSONObject("firstGift");
                    if (firstGift != null) {
                        int active = firstGift.optInt("active", 0);
                        FirstChatGiftManager.getInstance().setActive(active == 1);
                        FirstChatGiftManager.getInstance().saveGiftJson(firstGift.optString("firstGift"));
                        FirstChatGiftManager.getInstance().saveSendUserJson(firstGift.optString("sendToUsers"));
                        FirstChatGiftManager.getInstance().setFareNum(firstGift.optInt("fare_num"));
                        FirstChatGiftManager.getInstance().setTotalNum(firstGift.optInt("total_num"));
                        FirstChatGiftManager.getInstance().setForceVip(firstGift.optInt("force_vip") == 1);
                    }

                    // The timed reply scripts are set up only for sex 1, and only while
                    // UserScriptManager has not been initialised, so later session refreshes do
                    // not reset them.
                    if (sex == 1 && !UserScriptManager.getInstance().isHasInit()) {
                        UserScriptManager.getInstance().setTimeMin(timerMin);
                        UserScriptManager.getInstance().setTimeMax(timerMax);
                        AppLog.e("aaa", "readMaxNum:" + time_read_max_num);
                        UserScriptManager.getInstance().setReadMaxNum(time_read_max_num);
                        UserScriptManager.getInstance().setStop(false);
                        UserScriptManager.getInstance().initData(isNewUser);
                    }

                    JSONObject share = data.optJSONObject("share");
                    if (share != null) {
                        PreferenceHelper.getInstance().saveShareDesc(share.optString("share_desc"));
                        PreferenceHelper.getInstance().saveShareTitle(share.optString("share_title"));
                        PreferenceHelper.getInstance().saveShareUrl(share.optString("share_url"));
                        PreferenceHelper.getInstance().saveSharePhoto(share.optString("share_photo"));
                    }

                    JSONObject extension = data.optJSONObject("extension");
                    if (extension != null) {
                        double maleRatio = extension.optDouble("extension_division_man");
                        // The ratio becomes a truncated whole percent: 0.25 gives 25 and 0.999
                        // gives 99. A missing key makes optDouble return NaN, which casts to 0.
                        PreferenceHelper.getInstance().saveExtensionDivisionMan((int) (maleRatio * 100));
                        double femaleRatio = extension.optDouble("extension_division_woman");
                        PreferenceHelper.getInstance().saveExtensionDivisionWoman((int) (femaleRatio * 100));
                    }

                    JSONObject call = data.optJSONObject("call");
                    if (call != null) {
                        PreferenceHelper.getInstance().saveCallForceVip(call.optInt("call_force_vip"));
                        PreferenceHelper.getInstance().saveFreeVideoSwitch(call.optInt("free_video_switch"));
                        PreferenceHelper.getInstance().saveCallMassClientTimer(call.optInt("call_mass_client_timer"));
                        PreferenceHelper.getInstance().saveCallMassClientNum(call.optInt("call_mass_client_num"));
                        PreferenceHelper.getInstance().saveClickNumCancel(call.optInt("click_num_cancel"));
                    }

                    JSONObject deleteScript = data.optJSONObject("delete_script");
                    if (deleteScript != null) {
                        PreferenceHelper.getInstance().saveDeleteScriptSwitch(deleteScript.optInt("delete_script_switch"));
                        PreferenceHelper.getInstance().saveDeleteScriptTime(deleteScript.optInt("delete_script_timer_hour"));
                    }

                    JSONObject noble = data.optJSONObject("noble");
                    if (noble != null) {
                        PreferenceHelper.getInstance().savePhoneFareSwitch(noble.optInt("phone_fare_switch"));
                        PreferenceHelper.getInstance().saveVipSendGold(noble.optInt("vip_send_gold"));
                        PreferenceHelper.getInstance().saveVipSendPhoneFare(noble.optInt("vip_send_phone_fare"));
                        PreferenceHelper.getInstance().saveFareBanner(noble.optString("noble_banner_fare_url"));
                        PreferenceHelper.getInstance().saveGoldBanner(noble.optString("noble_banner_gold_url"));
                    }

                    JSONObject other = data.optJSONObject("other");
                    if (other != null) {
                        PreferenceHelper.getInstance().saveRechargeListSwitch(other.optInt("recharge_list_switch"));
                    }


                    JSONObject trusteeship = data.optJSONObject("trusteeship");
                    if (trusteeship != null) {
                        PreferenceHelper.getInstance().saveBehaviorTrusteeshipMax(trusteeship.optInt("behavior_trusteeship_timer_max"));
                        PreferenceHelper.getInstance().saveBehaviorTrusteeshipMin(trusteeship.optInt("behavior_trusteeship_timer_min"));
                        PreferenceHelper.getInstance().saveBehaviorTrusteeshipSwitch(trusteeship.optInt("behavior_trusteeship_switch"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If there is no open socket or no user, it calls connect(false) instead, which logs in from
     * onConnected once the new socket opens.
     */
    public void login() {
        User user = AppUser.getInstance().getUser();
        if (socket == null || !socket.isOpen() || user == null) {
            connect(false);
            return;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "login");
        jsonObject.addProperty("uid", user.getId());
        jsonObject.addProperty("session_id", user.getSessionId());
        socket.sendText(jsonObject.toString());
        Log.i("webSocket", "login uid " + user.getId());
    }

    /**
     * 断开连接
     */
    public void stopConnect() {
        // A socket that is not open is left alone, and closedByUser is not set.
        if (socket != null && socket.isOpen()) {
            closedByUser = true;
            socket.disconnect();
            Log.i("webSocket", "disconnect");
        }
    }

    /**
     * 回复服务器心跳
     */
    public void sendPong() {
        User user = AppUser.getInstance().getUser();
        if (user == null) return;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("event", "pong");
        jsonObject.addProperty("uid", user.getId());
        // Writes to the socket without checking it; the ping handler checks that it is open before
        // calling.
        socket.sendText(jsonObject.toString());
    }

    /**
     * Tells the server the new user turned down the given anchor, with anchor_id nested under
     * "data".
     */
    public void sendReject(String anchorId) {
        User user = AppUser.getInstance().getUser();
        if (user != null) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("event", "new_user_reject");
            jsonObject.addProperty("uid", user.getId());
            jsonObject.addProperty("session_id", user.getSessionId());
            // data
            JsonObject data = new JsonObject();
            data.addProperty("anchor_id", anchorId);
            jsonObject.add("data", data);
            socket.sendText(jsonObject.toString());
            Log.i("webSocket", "sendReject " + anchorId);
        }
    }

    public void sendUnReadMax(int status) {
        User user = AppUser.getInstance().getUser();
        if (user != null) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("event", "set_message_status");
            jsonObject.addProperty("uid", user.getId());
            jsonObject.addProperty("status", status);
            jsonObject.addProperty("session_id", user.getSessionId());
            AppLog.e("aaa", "sendUnReadMax:" + status);
            // status is sent as given, alongside the user id and session id.
            socket.sendText(jsonObject.toString());
        }

    }

    /**
     * stopConnect flags the current close as deliberate, so its state change does not also
     * schedule a reconnect. connect then clears the flag and builds a new socket unless the old
     * one still reports open.
     */
    public void restartWebSocket() {
        stopConnect();
        connect(false);
    }

}
