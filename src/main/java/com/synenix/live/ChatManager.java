package com.synenix.live;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.OnlineUser;
import com.synenix.live.config.PayConfig;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.TimeUtil;
import com.synenix.live.util.UserScriptManager;
import com.synenix.live.util.UserSettingManager;
import com.synenix.live.util.WebSocketUtil;
import com.synenix.live.widget.OnekeySayHelloDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager implements View.OnClickListener, OnekeySayHelloDialog.OnOnekeySayHelloListener {
    public static final int FLAG_NOTIFY_IN_APP = 5;
    private MainActivity mainActivity;
    // chat targets keyed by target id, in insertion order
    private LinkedHashMap<Integer, ChatUser> chatTargets = new LinkedHashMap();
    private TextView unreadNumView;
    private View newsDotView;
    private View deleteBtn;
    private View ignoreAllBtn;
    private View mainMessageView;
    private Looper chatLooper;
    private Handler chatThreadHandler;
    private int totalUnreadNum;
    private boolean isOnlineNotifing2chat;
    private boolean isOnlineNotifingClosed;
    private boolean isVipVoicing;
    private boolean isChatting;
    private boolean isCharging;
    private boolean isOnlineNotifing;
    private JSONObject lastCallerInfo;
    private ChatMessage lastCallMessage;
    private JSONObject lastCallInfo;
    private ArrayList<ChatUser> unreadList = new ArrayList();
    private ArrayList<ChatUser> readList = new ArrayList();
    private Handler handler = new ChatHandler(this);
    private boolean skipHello = true;
    private static Set<Integer> notifiedHelloIds = new HashSet<>();
    private Set<Integer> notifyIds = new HashSet<>();
    private RateLimiter throttle = new RateLimiter(5, 1000);
    private LinkedHashMap<Integer, Runnable> pendingRunnables = new LinkedHashMap<>();
    private ChatUser matchmaker;
    private ChatUser assistant;
    private ChatUser secretary;
    private ChatUser customerService;
    boolean hasRedEnvelope = false;
    private boolean customerOnline;
    private int callMassCount;
    private int callMassTicks = 0;
    private boolean firstMassCall;
    private final int typeOne2One = 1;
    private final int typeOne2Many = 2;
    private int lastCallType = -1;
    private boolean lastIsGroup = false;

    private static class ChatHandler extends Handler {
        private WeakReference<ChatManager> managerRef;

        public ChatHandler(ChatManager manager) {
            super();
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatManager manager = managerRef.get();
            if (manager != null) {
                switch (msg.what) {
                    case 1:
                        manager.sendHello((List<Integer>) msg.obj);
                        return;
                    case 2:
                        manager.updateTarget(msg.arg1, msg.arg2, (JSONObject) msg.obj);
                        return;
                    case 3:
                        manager.onLoadChatTargets(msg.obj);
                        manager.backToMail(manager.mainActivity.getIntent());
                        manager.showOnekeySayHello();
                        return;
                    case 4:
                        return;
                    case FLAG_NOTIFY_IN_APP:

                        String chatTargetJson = (String) msg.obj;

                        ChatUser chatUser = new Gson().fromJson(chatTargetJson, ChatUser.class);
                        manager.headsUpNotify(chatUser, false);
                        return;
                    case 6:
                        if (PreferenceHelper.getInstance().getCallMassClientTimer() > 0) {
                            manager.callMassTicks++;
                            if (manager.callMassTicks % PreferenceHelper.getInstance().getCallMassClientTimer() == 0) {
                                manager.callMassCount = 0;
                            }
                            sendEmptyMessageDelayed(6, 1000);
                        }
                        break;
                }
                AppLog.d("***", "handleMessage.what: " + msg.what);
            }
        }
    }

    public void setIsOnlineNotifing2chat(boolean isOnlineNotifing2chat) {
        this.isOnlineNotifing2chat = isOnlineNotifing2chat;
    }

    public void setIsOnlineNotifingClosed(boolean isOnlineNotifingClosed) {
        this.isOnlineNotifingClosed = isOnlineNotifingClosed;
    }

    public void setIsVipVoicing(boolean isVipVoicing) {
        this.isVipVoicing = isVipVoicing;
    }

    public void setIsChatting(boolean isChatting) {
        this.isChatting = isChatting;
    }

    public void setIsCharging(boolean isCharging) {
        this.isCharging = isCharging;
    }

    public void setIsOnlineNotifing(boolean isOnlineNotifing) {
        this.isOnlineNotifing = isOnlineNotifing;
    }

    public boolean isCustomerOnline() {
        return customerOnline;
    }

    public void addNotifyId(int notifyId) {
        if (notifyIds != null) {
            notifyIds.add(notifyId);
        }
    }

    public ChatManager(MainActivity activity) {
        mainActivity = activity;
        bindViews();
        startChatThread();
        updateTotalUnreadNumTo(0);
        startLongHttpUserConnect(false);
        callMassCount = 0;
        firstMassCall = true;
    }

    public void startLongHttpUserConnect(boolean start) {
    }

    public boolean handleImUserChatResponse(JSONObject response) {
        if (response == null) {
            return false;
        }
        try {
            JSONArray messages = response.getJSONArray("msg");
            int size = messages.length();
            for (int i = 0; i < size; i++) {
                // convert the data format of data from user chat server to match with server side
                JSONObject result = new JSONObject();
                result.put("code", 200);
                JSONObject data = new JSONObject();
                data.put("result", 1);
                JSONObject msg = messages.getJSONObject(i);
                data.put("msg", msg);
                result.put("data", data);
                if (msg.optInt("is_hello") == 1) {
                    int gid = msg.getJSONObject("user_info").getInt("id");
                    if (gid == AppUser.getInstance().getUser().getId()) {
                        continue;
                    }
                    AppUser.getInstance().setLastSayHelloTargetId(gid);
                    if (skipHello || notifiedHelloIds.contains(gid)) {
                        continue;
                    }
                    notifiedHelloIds.add(gid);
                }
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(2, 0, 8, result));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void bindViews() {
        if (mainActivity != null) {
            unreadNumView = (TextView) mainActivity.findViewById(R.id.tv_total_unread_num);
            newsDotView = mainActivity.findViewById(R.id.v_news_dot);
            deleteBtn = mainActivity.findViewById(R.id.btn_mail_delete);
            ignoreAllBtn = mainActivity.findViewById(R.id.btn_mail_all_ignore);
            mainMessageView = mainActivity.findViewById(R.id.main_message);
            deleteBtn.setOnClickListener(this);
            ignoreAllBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mail_all_ignore:
                showIgnoreDialog();
                break;
            case R.id.btn_mail_delete:
                if (deleteBtn.isEnabled()) {
                    mainActivity.getMailFragment().removeMails();
                }
                break;
        }
    }

    public void start() {
        loadAndPostChatTargets();
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        handler = null;
        chatThreadHandler.removeCallbacksAndMessages(null);
        chatThreadHandler = null;
        chatLooper.quit();
    }

    public void updateTotalUnreadNumTo(int num) {
        totalUnreadNum = (num < 0) ? 0 : num;
        if (totalUnreadNum > 0) {
            unreadNumView.setVisibility(View.VISIBLE);
            unreadNumView.setText(getUnreadText(totalUnreadNum));
        } else {
            unreadNumView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @param num unreadNum
     */
    public void updateTotalUnreadNumBy(int num) {
        totalUnreadNum = (totalUnreadNum + num < 0) ? 0 : totalUnreadNum + num;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (totalUnreadNum > 0) {
                    unreadNumView.setVisibility(View.VISIBLE);
                    unreadNumView.setText(getUnreadText(totalUnreadNum));
                } else {
                    unreadNumView.setVisibility(View.INVISIBLE);
                }
            }
        });
        if (countUnreadTargets() >= UserScriptManager.getInstance().getReadMaxNum()) {
            SharedPreferences preferences = AppUser.getInstance().getSettings();
            String key = AppUser.getInstance().getUser().getId() + "message_max_status";
            if (preferences.getInt(key, -1) != 1) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt(key, 1);
                edit.commit();
                WebSocketUtil.getInstance().sendUnReadMax(1);

            }

        }
    }

    private int countUnreadTargets() {
        int unreadCount = 0;
        List<ChatUser> users = getUnreadList();
        if (users != null && users.size() > 0) {
            for (ChatUser user : users) {
                if (user.mId != ChatUser.ASISTAN_ID) {
                    if (user.mUnreadNum > 0) {
                        unreadCount++;
                    }
                }
            }
        }
        AppLog.e("aaa", "count:" + unreadCount);
        return unreadCount;
    }

    private void reloadChatTargets() {
        chatTargets = DaoUtils.getChatTargetManager().loadChatTargets(AppUser.getInstance().getUser()
                .getId());
        unreadList.clear();
        readList.clear();
        LinkedList<ChatUser> tempReadList = new LinkedList();
        LinkedList<ChatUser> tempSpecialList = new LinkedList();
        for (ChatUser target : chatTargets.values()) {
            if (target.isFromFemaleSpecial() && target.mUnreadNum > 0)
                tempSpecialList.addFirst(target);
            else {
                tempReadList.addFirst(target);
            }
        }
        tempSpecialList.addAll(tempReadList);
        unreadList.addAll(tempSpecialList);
        updateTotalUnreadNumTo(sumUnreadNum());
        if ((mainActivity.getMailFragment() != null) && (mainActivity.getMailFragment().isVisible()))
            mainActivity.getMailFragment().notifyMailList();
    }

    @SuppressWarnings("unchecked")
    private void onLoadChatTargets(Object obj) {
        LinkedHashMap<Integer, ChatUser> tempChatTargets = (LinkedHashMap) obj;
        if (chatTargets.size() != tempChatTargets.size()) {
            AppLog.e("***", "onLoadChatTargets mChatTargets.size(): " + chatTargets.size() + ", chatTargets" +
                    ".size(): " + tempChatTargets.size());
        }
        chatTargets = tempChatTargets;
        matchmaker = chatTargets.remove(Integer.valueOf(ChatUser.MATCHMAKER_ID));
        if (matchmaker != null) {
            Log.d("*--**", "onLoadChatTargets: mMatchmaker:, " + matchmaker.mMsgList.toString());
        }
        unreadList.clear();
        readList.clear();
        LinkedList<ChatUser> tempReadList = new LinkedList();
        LinkedList<ChatUser> tempSpecialList = new LinkedList();
        for (ChatUser target : chatTargets.values()) {
            if (target.isFromFemaleSpecial() && target.mUnreadNum > 0)
                tempSpecialList.addFirst(target);
            else {
                tempReadList.addFirst(target);
            }
        }
        tempSpecialList.addAll(tempReadList);
        unreadList.addAll(tempSpecialList);
        updateTotalUnreadNumTo(sumUnreadNum());
        if ((mainActivity.getMailFragment() != null) && (mainActivity.getMailFragment().isVisible()))
            mainActivity.getMailFragment().notifyMailList();
    }

    private int sumUnreadNum() {
        int num = 0;
        for (ChatUser target : chatTargets.values()) {
            num += target.mUnreadNum;
        }
        return num;
    }

    private void updateTarget(int from, int type, JSONObject obj) {
        AppLog.e("aaa", "updateTarget:" + obj);
        if (type != 8) {
            chatThreadHandler.removeCallbacksAndMessages(null);
        } else {
            try {
                AppLog.d("***", "updateTarget.obj: " + obj.toString());
                JSONObject data = obj.getJSONObject("data");
                int result = data.getInt("result");
                if (result != 1) {
                    AppLog.d("***", "updateTarget.result: " + result);
                    if (result == 3) {
                        JSONObject safeJson = data.getJSONObject("cleaning");
                        if (safeJson != null && safeJson.length() > 0) {
                            int clean = safeJson.optInt("clean_status", 0);
                            int ver = safeJson.optInt("clean_ver", 0);
                            if (clean == 1 && ver > AppUser.getInstance().getSettings().getInt("safe_clean",
                                    0)) {
                                Log.d("-*-*", "updateTarget: get an order and start cleaning...");
                                DaoUtils.getChatTargetManager().deleteAllSafe();
                                AppUser.getInstance().getSettings().edit()
                                        .putInt("safe_clean", ver)
                                        .apply();
                                LokApp.getInstance().finishAllActivity();
                            }
                        }
                    }
                    return;
                }
                JSONObject msg = data.getJSONObject("msg");
                JSONObject ui = msg.getJSONObject("user_info");
                int targetId = ui.getInt("id");
                int uid = msg.getInt("uid");
                boolean enableCall = ui.getInt("enable_call") == 1;
                int videoPrice = ui.getInt("video_price");
                int audioPrice = ui.getInt("audio_price");
                int chatType = msg.optInt("chat_type");
                if (targetId == ChatUser.MATCHMAKER_ID) {
                    handleMatchmakerMessage(msg);
                    return;
                }
                String whiteList = DaoUtils.getChatTargetManager().loadWhiteList();
                if (whiteList != null && ("," + whiteList + ",").contains("," + targetId + ",")) {
                    return;
                }
                final Runnable runnable = pendingRunnables.get(targetId);
                if (runnable != null) {
                    handler.removeCallbacks(pendingRunnables.get(targetId));
                    pendingRunnables.remove(targetId);
                }
                final ChatMessage chatMessage = new ChatMessage(targetId);
                chatMessage.chatType = chatType;
                boolean msgNeedInsert = true;
                if (type == 8) {
                    chatMessage.mContent = msg.getString("content");
                    chatMessage.mContentType = msg.optInt("content_type", 1);
                    long time = msg.getLong("ctime");
                    chatMessage.mTime = time * 1000;
                    chatMessage.mVoiceTime = msg.optInt("audio_time");
                    chatMessage.mGroupId = msg.optInt("gid");
                    chatMessage.mPhotoType = msg.optInt("charge_photo");
                    chatMessage.mIsMine = AppUser.getInstance().getUser().getId() == uid;

                    if (chatMessage.mContentType == 1
                            || chatMessage.mContentType == 2
                            || chatMessage.mContentType == 3) {
                        hasRedEnvelope = msg.optInt("redpacket") == 1;
                    }

                    final JSONObject callData = msg.optJSONObject("call_data");
                    Log.d("***.", "updateTarget: chat_type=" + chatType);
                    if (chatType == 11) {
                        JSONObject giftMsg = msg.optJSONObject("gift_data");
                        if (giftMsg != null) {
                            if (sendPresentBroadcast(giftMsg, uid)) {
                                return;
                            }
                            int num = giftMsg.optInt("num");
                            int profit = giftMsg.optInt("unit_profit");
                            chatMessage.mContentType = 6;
                            String gift = giftMsg.optString("name") + "x"
                                    + num + "<nu>" + giftMsg.getString("img");
                            chatMessage.mContent = gift;
                            //更新收益
                            int giftCount = AppUser.getInstance().getUser().getGiftCount();
                            giftCount += num * profit;
                            AppUser.getInstance().getUser().setGiftCount(giftCount);

                        }
                    }

                    if (chatType == 9) { // cancel call
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finishCallActivities(chatMessage.mContentType, callData, ui);
                            }
                        }, 3000);
                    } else if (chatType == 40) {
                        lastIsGroup = false;
                        msgNeedInsert = false;
                        rejectCallMass();
                        finishCallActivities(chatMessage.mContentType, callData, ui);
                    } else if (chatType == 7 || chatType == 10) { // one to one call
                        if (sendSingleCall(ui, chatMessage, callData)) {
                            return;
                        }
                    } else if (chatType == 8) { // one to many call
                        msgNeedInsert = false;
                        if (PreferenceHelper.getInstance().getCallMassClientNum() > 0) {
                            if (firstMassCall) {
                                firstMassCall = false;
                                handler.removeMessages(6);
                                handler.sendEmptyMessage(6);
                            }
                            callMassCount++;
                            if (callMassCount <= PreferenceHelper.getInstance().getCallMassClientNum()) {
                                sendGroupCall(ui, chatMessage, callData);
                            }
                        } else {
                            sendGroupCall(ui, chatMessage, callData);
                        }

                    } else if (chatType == 21 || chatType == 22 || chatType == 24) { // online
                        // notification
                        try {
                            OnlineUser user = new OnlineUser();
                            user.setNickname(ui.optString("nickname"));
                            user.setHead_image(ui.optString("head_image"));
                            user.setId(ui.optString("id"));
                            user.setVip(Integer.parseInt(ui.optString("vip")));
                            user.setLevel(Integer.parseInt(ui.optString("level")));
                            user.setCity(ui.optString("city"));
                            user.setHeight(ui.optString("height"));
                            user.setAge(ui.optString("age"));
                            int random = new Random().nextInt(15) + 80;
                            user.setMatch_rate(random + "%");
                            mainActivity.showOnlineNotification(user);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (chatMessage.isRequestPresent()) {
                        JSONObject sysDemand = msg.optJSONObject("demand_gift");
                        chatMessage.mContent = buildGiftJson(sysDemand.optString("content"), sysDemand.optInt
                                ("gid"), sysDemand.optInt("g_num"), sysDemand.optString("g_img"), sysDemand.optString
                                ("g_name"), sysDemand.optInt("g_price"));
                        chatMessage.mIsMine = false;
                    }
                } else if (type == 10) {
                    chatMessage.mContent = msg.toString();
                    chatMessage.mContentType = 10;
                    chatMessage.mTime = System.currentTimeMillis();
                    AppUser.getInstance().setPhotoUserId("" + targetId);
                    AppUser.getInstance().addPhotoNum();
                } else {
                    chatMessage.mContent = msg.getString("message");
                    chatMessage.mContentType = msg.getInt("content_type");
                    chatMessage.mVoiceTime = msg.getInt("audio_time");
                    chatMessage.mSpeakerId = msg.getInt("sid");
                    chatMessage.mContactType = msg.getInt("contact_type");
                    chatMessage.mGroupId = msg.getInt("gid");
                    chatMessage.mGroupNextStep = msg.getInt("g_type");
                    chatMessage.mGroupNextStepInterval = msg.getInt("g_interval");
                    chatMessage.mTime = System.currentTimeMillis();
                    if (chatMessage.isSysRequestPresent()) {
                        JSONObject sysDemand = msg.optJSONObject("sys_demand_gift_2");
                        chatMessage.mContent = buildGiftJson(sysDemand.optString("content"), sysDemand.optInt
                                ("gid"), sysDemand.optInt("g_num"), sysDemand.optString("g_img"), sysDemand.optString
                                ("g_name"), sysDemand.optInt("g_price"));
                    }
                }
                chatMessage.mSortType = msg.optInt("sort_type", 0);

                // current operate target
                ChatUser currTarget = chatTargets.remove(targetId);
                boolean isNewbee = false;

                if (currTarget == null) {
                    Random r = new Random();
                    currTarget = new ChatUser();
                    currTarget.mId = targetId;
                    currTarget.mDistance = (r.nextInt(100) + 1) * 100;
                    currTarget.mNickname = ui.getString("nickname");
                    currTarget.mUserType = ui.getInt("user_type");
                    currTarget.mIsVip = ui.getInt("vip") == 1;
                    currTarget.mHeadImageUrl = ui.getString("head_image");
                    if (type == 8) {
                        currTarget.mTotalStep = 1;
                    }
                    if (from == 1) {
                        ChatMessage greeting = new ChatMessage(currTarget.mId);
                        greeting.mContent = "你好，对你的眼缘不错！";
                        greeting.mTime = (System.currentTimeMillis() - (30 + r.nextInt(15)));
                        greeting.mIsMine = true;
                        currTarget.mMsgList.add(greeting);
                    }
                    isNewbee = true;
                    AppLog.d("***", "updateTarget.new ChatUser.mId: " + currTarget.mId);
                } else if (currTarget.mMsgList.size() <= 0) {
                    return;
                }

                currTarget.mNickname = ui.optString("nickname");
                currTarget.mHeadImageUrl = ui.optString("head_image");
                currTarget.mNoble = ui.optInt("noble");
                currTarget.mEnable = enableCall;
                currTarget.mVideoPrice = videoPrice;
                currTarget.mAudioPrice = audioPrice;
                currTarget.mLevel = ui.optInt("level");
                currTarget.mHeadImageUrl = ui.optString("head_image");
                currTarget.mIsVip = ui.getInt("vip") == 1;
                if (currTarget.mIsVip && AppUser.getInstance().getUser().getSex() == 2) {
                    currTarget.mHaveRedEnvelope = hasRedEnvelope;
                }

                if (chatMessage.isVoice()) {
                    if (currTarget.mSpeakerId == -1) {
                        currTarget.mSpeakerId = chatMessage.mSpeakerId;
                    }
                }
                if (msgNeedInsert) {
                    if (LokApp.getInstance().getVideoChatActivity() != null && LokApp.getInstance().getVideoChatActivity().isCurrTarget(targetId) && chatType == 4) {
                        LokApp.getInstance().getVideoChatActivity().addMessageToLogger(chatMessage.mContent);
                    } else if (LokApp.getInstance().getVideoCallActivity() != null && LokApp.getInstance().getVideoCallActivity().isCurrTarget(targetId) && chatType == 4) {
                        LokApp.getInstance().getVideoCallActivity().addMessageToLogger(chatMessage.mContent);
                    } else {
                        currTarget.mMsgList.add(chatMessage);
                        if ((LokApp.getInstance().getChatActivity() != null) && (LokApp.getInstance().getChatActivity().isCurrTarget(targetId))) {
                            LokApp.getInstance().getChatActivity().addMessage(chatMessage);
                        } else {
                            if (!chatMessage.mIsMine) {
                                ++currTarget.mUnreadNum;
                                updateTotalUnreadNumBy(1);
                                headsUpNotify(currTarget, from == 8);
                            }
                        }
                        int chat_type = msg.optInt("type");

                        AppLog.d("***", "updateTarget.new newMsg.mContent: " + chatMessage.mContent);
                        chatTargets.put(targetId, currTarget);
                        unreadList.remove(currTarget);
                        addToUnreadHead(currTarget, chat_type);
                        if ((mainActivity.getMailFragment() != null) && (mainActivity.getMailFragment()
                                .isVisible())) {
                            mainActivity.getMailFragment().notifyMailList();
                        }
                        currTarget.mTotalStep--;
                        if (isNewbee) {
                            asyncSaveTargetAllMessage(currTarget);
                        } else {
                            asyncSaveTargetLastMessage(currTarget);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean sendPresentBroadcast(JSONObject giftMsg, int uid) {
        //发送广播 //判断是否是礼物
        if (giftMsg != null) {
            Bundle bud = new Bundle();
            bud.putString("PRESENT_MSG", giftMsg.toString());
            bud.putInt("UID", uid);
            Intent filter = new Intent("com.info.liao.present");
            filter.putExtras(bud);
            filter.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            mainActivity.sendBroadcast(filter);
            return giftMsg.optInt("call_id") > 0;
        }
        return false;

    }

    private boolean isVideoCallActive() {
        List<Activity> activityStack = LokApp.getInstance().getActivityStack();
        for (Activity activity : activityStack) {
            if (activity instanceof VideoCallActivity) {
                if (!activity.isFinishing()) {
                    return true;
                }
            }
            if (activity instanceof AudioCallActivity) {
                if (!activity.isFinishing()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canShowNotification() {
        List<Activity> activityStack = LokApp.getInstance().getActivityStack();
        for (Activity activity : activityStack) {
            //已经在聊天了
            if (activity instanceof VideoChatViewActivity) {
                if (!activity.isFinishing()) {
                    return false;
                }
            }
            if (activity instanceof AudioChatViewActivity) {
                if (!activity.isFinishing()) {
                    return false;
                }
            }
            if (activity instanceof VideoCallActivity) {
                if (!activity.isFinishing()) {
                    return false;
                }
            }
            if (activity instanceof AudioCallActivity) {
                if (!activity.isFinishing()) {
                    return false;
                }
            }
            if (activity instanceof RingRingActivity) {
                if (!activity.isFinishing()) {
                    return false;
                }
            }
            if (activity instanceof NotificationActivity) {
                if (!activity.isFinishing()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void sendCallBroadcast(JSONObject ui, ChatMessage chatMessage, JSONObject callData) {
        if (callData != null) {
            int callType = chatMessage.mContentType == 4 ? typeOne2One : typeOne2Many;
            AVideo avideo = new AVideo();
            avideo.setName(ui.optString("nickname"));
            avideo.setSex(ui.optInt("sex"));
            avideo.setId(ui.optString("id"));
            avideo.setAvatar(ui.optString("head_image"));
            avideo.setAudioPrice(callData.optInt("audio_price"));
            avideo.setVideoPrice(callData.optInt("video_price"));
            avideo.setLevel(callData.optInt("level"));
            Call call = new Call();
            call.setAVideo(avideo);
            call.setCallId(callData.optInt("call_id"));
            call.setReceiver(true);
            call.setType(callType);
            Bundle bud = new Bundle();
            bud.putSerializable("CALL", call);
            Intent filter = new Intent("com.info.liao.call");
            filter.putExtras(bud);
            filter.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            mainActivity.sendBroadcast(filter);
        }
    }

    private void sendGroupCall(final JSONObject ui, ChatMessage chatMessage, JSONObject callData) {
        long now = System.currentTimeMillis();
        long dis = now - chatMessage.mTime;
        Log.e("***", ui.optString("nickname") + "群发," + "now: " + now + ", msgTime: " + chatMessage
                .mTime + ", diff: " + dis);
        if (mainActivity != null && callData != null && dis < 60 * 1000 && canShowNotification() && isBackgroundNotifyEnabled()) {
            if (isCharging) {
                lastIsGroup = true;
                setPendingCall(ui, chatMessage, callData, typeOne2Many);
                return;
            }
            int callType = chatMessage.mContentType == 4 ? typeOne2One : typeOne2Many;
            AVideo avideo = new AVideo();
            avideo.setName(ui.optString("nickname"));
            avideo.setSex(ui.optInt("sex"));
            avideo.setId(ui.optString("id"));
            avideo.setAvatar(ui.optString("head_image"));
            avideo.setVideoUrl(ui.optString("video_url"));
            avideo.setAudioPrice(callData.optInt("audio_price"));
            avideo.setVideoPrice(callData.optInt("video_price"));
            avideo.setLevel(callData.optInt("level"));
            Call call = new Call();
            call.setAVideo(avideo);
            call.setCallId(callData.optInt("call_id"));
            call.setReceiver(false);
            call.setType(callType);
            call.setCallMass(1);
            call.setFromGroup(true);
            RingRingActivity.startActivity(mainActivity, call);
        }
    }

    private boolean isBackgroundNotifyEnabled() {
        return LokApp.getInstance().getUserConfigManager().isBackgroundNotificationEnable()
                || LokApp.getInstance().isForeground();
    }

    private boolean sendSingleCall(JSONObject ui, ChatMessage chatMessage, JSONObject callData) {
        long now = System.currentTimeMillis();
        long dis = now - chatMessage.mTime;
        Log.e("***", ui.optString("nickname") + "单拨,"
                + "now: " + now + ", msgTime: " + chatMessage.mTime + ", diff: " + dis);
        if ((callData == null) || (dis >= 60 * 1000)) {
            return true;
        }
        if (AppUser.getInstance().getUser().getSex() == 2 && isVideoCallActive()) {
            sendCallBroadcast(ui, chatMessage, callData);
        } else if (canShowNotification()) {
            if (isCharging) {
                setPendingCall(ui, chatMessage, callData, typeOne2One);
                return true;
            }
            int callType = chatMessage.mContentType == 4 ? typeOne2One : typeOne2Many;
            AVideo avideo = new AVideo();
            avideo.setName(ui.optString("nickname"));
            avideo.setSex(ui.optInt("sex"));
            avideo.setId(ui.optString("id"));
            avideo.setAvatar(ui.optString("head_image"));
            avideo.setVideoUrl(ui.optString("video_url"));
            avideo.setAudioPrice(callData.optInt("audio_price"));
            avideo.setVideoPrice(callData.optInt("video_price"));
            avideo.setLevel(callData.optInt("level"));
            Call call = new Call();
            call.setAVideo(avideo);
            call.setCallId(callData.optInt("call_id"));
            call.setReceiver(true);
            call.setType(callType);
            call.setCallMass(0);
            call.setNoble(ui.optInt("noble"));
            RingRingActivity.startActivity(mainActivity, call);
        }
        return true;
    }

    private void finishCallActivities(int type, JSONObject callData, JSONObject ui) {
        List<Activity> activityStack = LokApp.getInstance().getActivityStack();
        for (Activity activity : activityStack) {
            if (activity instanceof RingRingActivity) {
                if (callData != null) {
                    if (!activity.isFinishing() && (((RingRingActivity) activity).getCallId() == callData.optInt("call_id"))) {
                        activity.finish();
                    }
                } else {
                    if (!activity.isFinishing() && ((RingRingActivity) activity).getTargetId().equals(ui.optString("id"))) {
                        activity.finish();
                    }
                }
            }
            if (activity instanceof VideoChatViewActivity) {
                if ((callData != null) && !activity.isFinishing() && ((VideoChatViewActivity) activity).getCallId
                        () == callData.optInt("call_id")) {
                    activity.finish();
                }

            }
            if (activity instanceof AudioChatViewActivity) {
                if ((callData != null) && !activity.isFinishing() && ((AudioChatViewActivity) activity).getCallId
                        () == callData.optInt("call_id")) {
                    activity.finish();
                }
            }
            if (activity instanceof NotificationActivity) {

                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    private void handleMatchmakerMessage(JSONObject matchmakerJson) {
        try {
            ChatUser chatTarget = getMatchmaker();
            ChatMessage greeting = new ChatMessage(chatTarget.mId);
            greeting.mContent = matchmakerJson.getString("content");
            greeting.mContentType = matchmakerJson.getInt("content_type");
            long time = matchmakerJson.getLong("ctime");
            greeting.mTime = time * 1000;
            if ((LokApp.getInstance().getChatActivity() != null) && (LokApp.getInstance().getChatActivity().isCurrTarget(chatTarget.mId))) {
                LokApp.getInstance().getChatActivity().addMessage(greeting);
            } else {

                chatTarget.mMsgList.add(greeting);
                ++chatTarget.mUnreadNum;
                if (LokApp.getInstance().getMainActivity().getMailFragment() != null) {
                    LokApp.getInstance().getMainActivity().getMailFragment()
                            .refreshMatchMakerMsgNum(chatTarget.mUnreadNum);
                }
                headsUpNotify(chatTarget, false);
            }
            asyncSaveTargetLastMessage(chatTarget);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addToUnreadHead(ChatUser user, int type) {
        unreadList.add(0, user);
    }

    private int countFemaleSpecial(ArrayList<ChatUser> unreadList) {
        int position = 0;
        for (ChatUser specialUser : unreadList) {
            if (specialUser.isFromFemaleSpecial() && specialUser.mUnreadNum > 0) {
                position = position + 1;
            } else {
                break;
            }
        }
        return position;

    }

    public void backToMail(Intent intent) {
        if (intent != null && intent.getBooleanExtra("fromNotification", false)) {
            int targetId = intent.getIntExtra("chatTargetId", 0);
            if (targetId == ChatUser.MATCHMAKER_ID && matchmaker != null) {
                readThisMail(matchmaker);
            }
            final ChatUser chatTarget = chatTargets.get(targetId);
            if (chatTarget != null) {
                mainActivity.setFragmentSelection(2);
                hideMainMessageTip();
                updateTotalUnreadNumBy(-chatTarget.mUnreadNum);
                readThisMail(chatTarget);
                if (mainActivity.getMailFragment() != null) {
                    mainActivity.getMailFragment().asyncLoadTargetAllMessages(AppUser.getInstance()
                            .getUser().getId(), chatTarget);
                }
            }
        }
    }

    public void readThisMail(ChatUser currTarget) {
        currTarget.mUnreadNum = 0;
        int userId = AppUser.getInstance().getUser().getId();
        DaoUtils.getChatTargetManager().resetUnreadNum(userId, currTarget);
    }

    public void headsUpNotify(ChatUser currTarget, boolean greet) {
        AppLog.e("aaa", "headsUpNotify");
        if (canShowNotification() && !mainActivity.isStop() && UserSettingManager.getSetting("new_message")) {
            showHeadsUpView(currTarget, greet);
        }
    }

    private void showHeadsUpView(final ChatUser currTarget, boolean greet) {
        int msgSize = currTarget.mMsgList.size();
        ChatMessage lastMsg = msgSize > 0 ? currTarget.mMsgList.get(msgSize - 1) : null;
        String showMsg = (lastMsg == null) ? "" : (lastMsg.isVoice()) ? "[语音消息]" : lastMsg.isPicture() ?
                "[图片消息]" : lastMsg.isPresent() ? "[礼物消息]" : lastMsg.isRequestPresent() || lastMsg
                .isSysRequestPresent() ? "[悄悄话]" : lastMsg.isPhoto() ? "[私密消息]" : lastMsg.mContent;
        if (mainActivity.getMailFragment() == null || !mainActivity.getMailFragment().isVisible()) {
            mainMessageView.setVisibility(View.VISIBLE);
            mainMessageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideMainMessageTip();
                    updateTotalUnreadNumBy(-currTarget.mUnreadNum);
                    readThisMail(currTarget);
                    Bundle bundle = new Bundle();
                    bundle.putString("jsonChatTarget", new Gson().toJson(currTarget));
                    bundle.putBoolean("back2Mail", true);
                    Intent intent = new Intent(mainActivity, ChatActivity.class);
                    intent.putExtras(bundle);
                    mainActivity.startActivityForResult(intent, 1);
                    reloadChatTargets();
                }
            });
            ImageView icon = (ImageView) mainMessageView.findViewById(R.id.message_icon_left);
            TextView title = (TextView) mainMessageView.findViewById(R.id.message_title);
            TextView content = (TextView) mainMessageView.findViewById(R.id.message_content);
            title.setText(currTarget.mNickname);
            content.setText(showMsg);
            if (currTarget.mId == ChatUser.MATCHMAKER_ID) {
                ImageHelper.loadImage("", icon, R.drawable.img_matchmaker_head);
            } else {
                ImageHelper.loadRoundImage(currTarget.mHeadImageUrl, icon, 8, R.drawable.ic_launcher);
            }
            mainMessageView.postDelayed(new Runnable() {
                public void run() {
                    mainMessageView.setVisibility(View.INVISIBLE);
                }
            }, 3 * 1000);
        }
    }

    public void asyncSaveTargetLastMessage(final ChatUser targetUser) {
        int userId = AppUser.getInstance().getUser().getId();
        DaoUtils.getChatTargetManager().saveTargetLastMessage(userId, targetUser);
    }

    public void asyncSaveTargetAllMessage(final ChatUser targetUser) {
        int userId = AppUser.getInstance().getUser().getId();
        DaoUtils.getChatTargetManager().saveTargetAllMessages(userId, targetUser);
    }

    /**
     * 加载聊天目标及其对话数据，交给主线程处理
     */
    private void loadAndPostChatTargets() {
        final int chatUserId = AppUser.getInstance().getUser().getId();
        AppUser.getInstance().getUser().isVip();
        LinkedHashMap<Integer, ChatUser> tempChatTargets = DaoUtils.getChatTargetManager()
                .loadChatTargets(chatUserId);
        LinkedHashMap<Integer, ChatUser> chatTargets = checkScripMessage(tempChatTargets);
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(3, chatTargets));
        }
    }


    private void showIgnoreDialog() {
        final Dialog dialog = new Dialog(mainActivity, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_ignore_mail);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                markAllRead();
                updateTotalUnreadNumTo(0);
                mainActivity.getMailFragment().closeEditMode();
                ApplicationUtil.showToast(mainActivity, R.string.ignore_success);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void ignoreUnread(Context context) {
        if (totalUnreadNum > 0) {
            markAllRead();
            updateTotalUnreadNumTo(0);
            ApplicationUtil.showToast(context, R.string.ignore_success);
            mainActivity.getMailFragment().notifyMailList();
        } else {
            ApplicationUtil.showToast(context, R.string.ignore_success);
        }
    }

    private void markAllRead() {
        unreadList.clear();
        readList.clear();
        LinkedList<ChatUser> tempReadList = new LinkedList();
        NotificationManager nm = (NotificationManager) mainActivity.getSystemService(Context
                .NOTIFICATION_SERVICE);
        for (ChatUser target : chatTargets.values()) {
            target.mUnreadNum = 0;
            tempReadList.addFirst(target);
            nm.cancel(target.mId);
        }
        unreadList.addAll(tempReadList);

        resetAllUnreadInDb();
    }

    private void resetAllUnreadInDb() {
        final int userId = AppUser.getInstance().getUser().getId();
        DaoUtils.getChatTargetManager().resetAllUnreadNum(userId);
    }

    public void hideMainMessageTip() {
        if (mainMessageView.getVisibility() == View.VISIBLE) {
            mainMessageView.setVisibility(View.INVISIBLE);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    private void startChatThread() {
        HandlerThread thread = new HandlerThread("ChatThread");
        thread.start();
        chatLooper = thread.getLooper();
        chatThreadHandler = new Handler(chatLooper);
    }

    private class RateLimiter {
        private int maxCount;
        private long windowMillis;
        public RateLimiter(int maxCount, long windowMillis) {
            this.maxCount = maxCount;
            this.windowMillis = windowMillis;
        }
    }

    public LinkedHashMap<Integer, ChatUser> getChatTargets() {
        return chatTargets;
    }

    public ArrayList<ChatUser> getUnreadList() {
        return unreadList;
    }

    public ArrayList<ChatUser> getRedEnvelopeList() {
        ArrayList<ChatUser> redUsers = new ArrayList<>();
        int size = unreadList.size();
        for (int i = 0; i < size; i++) {
            ChatUser chatUser = unreadList.get(i);
            if (chatUser.mHaveRedEnvelope && !chatUser.mIsOpenRedEnvelope) {
                redUsers.add(chatUser);
            }
        }
        return redUsers;
    }

    public ArrayList<ChatUser> getReadList() {
        return readList;
    }

    public void asyncUpdateTargetChatStatus(ChatUser chatTarget) {
        int userId = AppUser.getInstance().getUser().getId();
        try {
            DaoUtils.getChatTargetManager().updateChatTarget(userId, chatTarget);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void asyncUpdateTargetChatAvatarAndLevel(ChatUser chatTarget) {
        int userId = AppUser.getInstance().getUser().getId();
        DaoUtils.getChatTargetManager().updateChatTarget(userId, chatTarget);
    }

    public void showMailEditBtn(boolean show) {
        if (show) {
            mainActivity.findViewById(R.id.layout_mail_bottom).setVisibility(
                    View.VISIBLE);
            mainActivity.findViewById(R.id.host_tab).setVisibility(View.INVISIBLE);
        } else {
            mainActivity.findViewById(R.id.btn_mail_delete).setEnabled(false);
            mainActivity.findViewById(R.id.layout_mail_bottom).setVisibility(
                    View.INVISIBLE);
            mainActivity.findViewById(R.id.host_tab).setVisibility(View.VISIBLE);
        }
    }

    public void setMailDeleteBtnEnable(boolean enable) {
        deleteBtn.setEnabled(enable);
    }

    public ChatUser getMatchmaker() {
        if (matchmaker == null) {
            matchmaker = new ChatUser();
            matchmaker.mId = ChatUser.MATCHMAKER_ID;
            matchmaker.mNickname = "客服";
            matchmaker.mUnreadNum = 0;
        }
        return matchmaker;
    }

    public ChatUser getAsistant() {
        if (assistant == null) {
            assistant = new ChatUser();
            assistant.mId = ChatUser.ASISTAN_ID;
            assistant.mNickname = mainActivity.getString(R.string.app_name) + "小助手";
            assistant.mUnreadNum = 0;
        }
        return assistant;
    }


    public ChatUser getSecretary() {
        if (secretary == null) {
            secretary = new ChatUser();
            secretary.mId = ChatUser.SECRETARY_ID;
            secretary.mNickname = "同城小秘书";
        }
        return secretary;
    }


    public ChatUser getCustomerService() {
        if (customerService == null) {
            customerService = new ChatUser();
            customerService.mId = ChatUser.CUSTOMER_SERVICE_ID;
            customerService.mNickname = "充值客服";
        }
        return customerService;

    }

    public void refreshMailList() {
        mainActivity.getMailFragment().notifyMailList();
    }

    public ChatUser getChatTarget(int targetId) {
        return chatTargets.get(targetId);
    }

    public void sayHelloTo(int gid) {
        List<Integer> targetIds = new ArrayList<>();
        targetIds.add(gid);
        sayHelloTo(targetIds);
    }

    @Override
    public void onekeySayHello(List<Integer> selectedIds) {
        if (selectedIds != null) {
            sayHelloTo(selectedIds);
        }
    }

    /**
     * Once a day the people to greet are offered; the ones taken come back to onekeySayHello.
     */
    private void showOnekeySayHello() {
        if (!mainActivity.isStop() && AppUser.getInstance().canOneKeySayHello()) {
            AppUser.getInstance().setOneKeySayHelloDate();
            new OnekeySayHelloDialog().setOnekeySayHelloListener(this)
                    .show(mainActivity.getSupportFragmentManager(), "onekeySayHello");
        }
    }

    private void sendHello(List<Integer> ids) {
        StringBuilder uidList = new StringBuilder();
        for (int id : ids) {
            uidList.append(uidList.length() > 0 ? "," : "").append(id);
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("session_id", PayConfig.getSESSION_ID());
        params.put("uid_list", uidList.toString());
        params.put("content", "");
        AppAsyncHttpHelper.httpsGet("/app/mailbox/say_hello.php", params, new AsyncHttpHelper.OnHttpListener() {
            public void onHttpListener(boolean isSuccess, Object data) {
                JSONObject response = (JSONObject) data;
                if (!isSuccess || response == null) {
                    ApplicationUtil.showToast(mainActivity, "网络异常");
                } else if (response.optInt("code") != 200 || response.optJSONObject("data") == null) {
                    ApplicationUtil.showToast(mainActivity, response.optString("desc", "服务器异常"));
                } else {
                    ApplicationUtil.showToast(mainActivity, response.optJSONObject("data").optString("msg"));
                }
            }
        });
    }

    public void sayHelloTo(List<Integer> selectedIds) {
        if (!ApplicationUtil.checkNetwork(LokApp.getInstance())) {
            ApplicationUtil.showToast(LokApp.getInstance(), "请检查网络!");
        } else {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1, selectedIds));
            }
        }
    }

    public void cancelAllNotification() {
        NotificationManager nm = (NotificationManager) mainActivity.getSystemService(Context
                .NOTIFICATION_SERVICE);
        for (int notifyId : notifyIds) {
            nm.cancel(notifyId);
        }
        notifyIds.clear();
    }

    public void upsertChatTarget(ChatUser chatTarget) {
        if (chatTarget != null) {
            unreadList.remove(chatTarget);
            chatTargets.put(chatTarget.mId, chatTarget.copy());
            if (unreadList.size() > 0) {
                ChatUser chatUser = unreadList.get(0);
                if (chatUser.isFromFemaleSpecial() && chatUser.mUnreadNum > 0) {
                    int specialCount = countFemaleSpecial(unreadList);
                    unreadList.add(specialCount, chatTarget);
                } else {
                    unreadList.add(0, chatTarget);
                }
            } else {
                unreadList.add(0, chatTarget);
            }
        }
    }

    public void saveDeletedIdInPreference(ChatUser target) {
        if (target != null) {
            if (target.mSpeakerId != -1) {
                HashSet<Integer> speakerIds = new HashSet<>();
                speakerIds.add(target.mSpeakerId);
                saveDeletedSpeakerIdsInPreference(speakerIds);
            }
            if (target.hasGroupMsg()) {
                HashSet<Integer> groupIds = new HashSet<>();
                groupIds.add(target.getMsgGroupId());
                saveDeletedGroupIdsInPreference(groupIds);
            }
        }
    }

    public void saveDeletedSpeakerIdsInPreference(HashSet<Integer> inSpeakerIds) {
        saveIdsInPreferenceByKey("existSpeakerIds", inSpeakerIds);
    }

    public void saveDeletedGroupIdsInPreference(HashSet<Integer> inGroupIds) {
        saveIdsInPreferenceByKey("existGroupIds", inGroupIds);
    }

    public void saveIdsInPreferenceByKey(String key, HashSet<Integer> curSaveIds) {
        if (curSaveIds.size() != 0) {
            SharedPreferences preference = AppUser.getInstance().getSettings();
            String savedIdsString = preference.getString(key, "empty");
            SharedPreferences.Editor edit = preference.edit();
            try {
                JSONArray jsonMergeIds;
                JSONArray jsonCurSaveIds = new JSONArray(curSaveIds);
                if (!savedIdsString.equals("empty")) {
                    jsonMergeIds = new JSONArray(savedIdsString);
                    for (int i = 0; i < jsonCurSaveIds.length(); i++) {
                        jsonMergeIds.put(jsonCurSaveIds.getInt(i));
                    }
                } else {
                    jsonMergeIds = jsonCurSaveIds;
                }
                edit.putString(key, jsonMergeIds.toString());
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void insertVideoTalkRecordMessage(ChatUser chatTarget, String recordInfo) {
        if (chatTarget != null) {
            ChatMessage newMsg = new ChatMessage(chatTarget.mId);
            newMsg.mContent = recordInfo;
            newMsg.mContentType = 4;
            newMsg.mTime = System.currentTimeMillis();
            chatTarget.mMsgList.add(newMsg);

            ChatUser currTarget = chatTargets.get(chatTarget.mId);
            if (currTarget != null) {
                currTarget.mMsgList.add(newMsg);
                chatTarget.mKeepLevel = currTarget.mKeepLevel;
            }
            upsertChatTarget(chatTarget);

            if ((mainActivity.getMailFragment() != null) && (mainActivity.getMailFragment().isVisible()))
                mainActivity.getMailFragment().notifyMailList();

            asyncSaveTargetLastMessage(chatTarget);
        }
    }

    public static void asyncUpdateMessageStatus(ChatMessage chatMessage) {
        DaoUtils.getChatMessageManager().updateObject(chatMessage);
    }

    public static void asyncSaveAVideoLog(int chatType, ChatUser targetUser, String contactInfo,
                                          boolean
                                                  inbound, int durationInSeconds) {
        DaoUtils.getChatTargetManager().saveAVideoLog(chatType, targetUser, contactInfo, inbound,
                durationInSeconds);
    }

    public static void asyncUpdatePresentMegStatus(ChatMessage present) {
        DaoUtils.getChatMessageManager().updateObject(present);
    }

    private String buildGiftJson(String content, int gid, int num, String url, String name, int price) {
        return "{\"tip\":\"" + content + "\"," + "\"count\":" + num + "," + "\"id\":"
                + gid + ","
                + "\"hits\":"
                + 1 + ","
                + "\"img\":\""
                + url
                + "\","
                + "\"price\":"
                + price + ","
                + "\"name\":\""
                + name
                + "\"}";
    }

    public static String getUnreadText(int num) {
        return (num > 99) ? "···" : num + "";
    }

    public void handleAssistantMessage(JSONObject msg) {
        try {
            JSONArray jsonArray = msg.optJSONArray("msg");
            for (int i = 0; i < jsonArray.length(); i++) {
                handleAssistantMessageItem(jsonArray.getJSONObject(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleAssistantMessageItem(JSONObject msg) {
        try {
            ChatUser chatTarget = LokApp.getInstance().getMainActivity().getChatManager().getChatTarget
                    (ChatUser.ASISTAN_ID);
            final ChatMessage greeting = new ChatMessage(ChatUser.ASISTAN_ID);
            if (msg.optInt("content_type") == 1) {
                AppUser.getInstance().getUser().setIdentity(1);
            }
            greeting.mContent = msg.getString("content");
            greeting.mContentType = 1;
            long time = msg.getLong("ctime");
            greeting.mTime = time * 1000;
            if (chatTarget == null) {
                chatTarget = getAsistant();
                if (!isCurrentChatTarget(chatTarget.mId)) {
                    ++chatTarget.mUnreadNum;
                }
                chatTarget.mMsgList.add(greeting);
                upsertChatTarget(chatTarget);
                asyncSaveTargetAllMessage(chatTarget);
            } else {
                if (!isCurrentChatTarget(chatTarget.mId)) {
                    ++chatTarget.mUnreadNum;
                }
                chatTarget.mMsgList.add(greeting);
                asyncSaveTargetLastMessage(chatTarget);
            }
            if ((LokApp.getInstance().getChatActivity() != null) && (LokApp.getInstance().getChatActivity
                    ().isCurrTarget(chatTarget.mId))) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        LokApp.getInstance().getChatActivity().addMessage(greeting);
                    }
                });
            } else {
                final ChatUser finalChatTarget1 = chatTarget;
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        updateTotalUnreadNumBy(1);
                        headsUpNotify(finalChatTarget1, false);
                    }
                });
            }
            loadAndPostChatTargets();
            if (mainActivity != null) {
                if (mainActivity.getMailFragment() != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mainActivity.getMailFragment().notifyMailList();
                        }
                    });
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }


    private boolean isCurrentChatTarget(int targetId) {
        boolean currentChatTarget = false;
        if ((LokApp.getInstance().getChatActivity() != null) && (LokApp.getInstance().getChatActivity()
                .isCurrTarget(targetId))) {
            currentChatTarget = true;
        }
        return currentChatTarget;
    }

    private void setPendingCall(JSONObject ui, ChatMessage chatMessage, JSONObject callData, int callType) {
        lastCallerInfo = ui;
        lastCallMessage = chatMessage;
        lastCallInfo = callData;
        lastCallType = callType;
    }

    private AsyncHttpHelper.RequestParams buildAnswerParams() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        int callType = (lastCallMessage.mContentType == 4) ? typeOne2One : typeOne2Many;
        params.put("user_id", lastCallerInfo.optString("id"));
        params.put("type", callType + "");
        params.put("call_id", lastCallInfo.optInt("call_id") + "");
        params.put("is_check_call", "1");
        params.put("roger", "1");
        return params;
    }

    public void handleLastMissCall() {
        if (lastCallerInfo != null && lastCallMessage != null && lastCallInfo != null) {
            if (lastCallType == typeOne2One) {
                handleLastOne2One();
            } else {
                handleLastOne2Many();
            }
        }

    }

    public void handleLastOne2One() {
        AppAsyncHttpHelper.httpsGet("/app/paycall/answer.php", buildAnswerParams(),
                new AsyncHttpHelper.OnHttpListener() {
                    public void onHttpListener(boolean isSuccess, Object data) {
                        JSONObject response = (JSONObject) data;
                        AppLog.e("aaa", "handleLastOne2One --- ANSWER:" + response);
                        if (isSuccess && response.optInt("code") == 200) {
                            int callType = (lastCallMessage.mContentType == 4) ?
                                    1 : 2;
                            AVideo avideo = new AVideo();
                            avideo.setName(lastCallerInfo.optString("nickname"));
                            avideo.setSex(lastCallerInfo.optInt("sex"));
                            avideo.setId(lastCallerInfo.optString("id"));
                            avideo.setAvatar(lastCallerInfo.optString("head_image"));
                            avideo.setVideoUrl(lastCallerInfo.optString("video_url"));
                            avideo.setAudioPrice(lastCallInfo.optInt("audio_price"));
                            avideo.setVideoPrice(lastCallInfo.optInt("video_price"));
                            avideo.setLevel(lastCallInfo.optInt("level"));
                            Call call = new Call();
                            call.setAVideo(avideo);
                            call.setCallId(lastCallInfo.optInt("call_id"));
                            call.setReceiver(true);
                            call.setType(callType);
                            call.setCallMass(0);

                            RingRingActivity.startActivity(mainActivity, call);
                        }

                    }
                });
    }

    public void handleLastOne2Many() {
        if (lastIsGroup) {
            int callType = (lastCallMessage.mContentType == 4) ?
                    1 : 2;
            AVideo avideo = new AVideo();
            avideo.setName(lastCallerInfo.optString("nickname"));
            avideo.setSex(lastCallerInfo.optInt("sex"));
            avideo.setId(lastCallerInfo.optString("id"));
            avideo.setAvatar(lastCallerInfo.optString("head_image"));
            avideo.setAudioPrice(lastCallInfo.optInt("audio_price"));
            avideo.setVideoPrice(lastCallInfo.optInt("video_price"));
            avideo.setLevel(lastCallInfo.optInt("level"));
            Call call = new Call();
            call.setAVideo(avideo);
            call.setCallId(lastCallInfo.optInt("call_id"));
            call.setReceiver(false);
            call.setType(callType);
            call.setCallMass(1);
            call.setFromGroup(true);
            NotificationActivity.startActivity(mainActivity, call);
        }
    }

    private void rejectCallMass() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser()
                .getId()));
        AppAsyncHttpHelper.httpsGet("/app/user/call_mass_reject.php", params,
                new AsyncHttpHelper.OnHttpListener() {
                    public void onHttpListener(boolean isSuccess, Object data) {
                    }
                });
    }

    /**
     * 将本地缓存中对应的消息标记为已读
     *
     * @param msg
     */
    public void setMessageHasReded(ChatMessage msg) {
        ChatUser currTarget = getChatTarget(msg.mTargetId);
        if (currTarget == null || currTarget.mMsgList == null) {

            return;
        }
        for (int i = 0; i < currTarget.mMsgList.size(); i++) {
            if (currTarget.mMsgList.get(i).get_id() == msg.get_id()) {
                currTarget.mMsgList.get(i).setMIsRead(1);
                break;
            }
        }

    }

    private boolean scriptChecked;

    public LinkedHashMap<Integer, ChatUser> checkScripMessage(LinkedHashMap<Integer, ChatUser> tempChatTargets) {
        Log.e("checkScripMessage", "1");
        List<Integer> ids = new ArrayList<>();
        if (scriptChecked)
            return tempChatTargets;
        scriptChecked = true;
        if (AppUser.getInstance().getUser().getSex() == 2 || PreferenceHelper.getInstance().getDeleteScriptSwitch() == 0)
            return tempChatTargets;
        if (tempChatTargets == null || tempChatTargets.size() == 0)
            return tempChatTargets;
        Log.e("checkScripMessage", "2");
        for (final Map.Entry<Integer, ChatUser> entry : tempChatTargets.entrySet()) {
            Log.e("checkScripMessage", "messagelist" + entry.getValue().mMsgList.size());
            if (entry.getValue().mMsgList == null || entry.getValue().mMsgList.size() <= 0)
                continue;
            long msgTime = entry.getValue().mMsgList.get(0).mTime;
            long duration = PreferenceHelper.getInstance().getDeleteScriptTime() * 60 * 60 * 1000;
            if (TimeUtil.isWithinDuration(msgTime, System.currentTimeMillis(), duration)) {
                continue;
            }
            if (hasMineMessage(entry.getValue().mMsgList))
                continue;
            if (entry.getValue().mUserType != 2 && !hasScriptMessage(entry.getValue().mMsgList))
                continue;
            saveDeletedIdInPreference(entry.getValue());
            updateTotalUnreadNumBy(-entry.getValue().mUnreadNum);
            ids.add(entry.getKey());
            Log.e("checkScripMessage", "start");
            ApplicationUtil.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Log.e("checkScripMessage", "deleteing");
                    DaoUtils.getChatTargetManager().deleteChatTargetAndMessages(entry.getValue());
                    Log.e("checkScripMessage", "deleted");
                }
            });
        }
        for (Integer id : ids) {
            tempChatTargets.remove(id);
        }

        return tempChatTargets;

    }

    private boolean hasMineMessage(List<ChatMessage> mMsgList) {
        for (ChatMessage message : mMsgList) {
            if (message.mIsMine)
                return true;
        }
        return false;
    }

    private boolean hasScriptMessage(List<ChatMessage> mMsgList) {
        for (ChatMessage message : mMsgList) {
            if (message.chatType == 1000)
                return true;
        }
        return false;
    }

}
