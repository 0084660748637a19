package com.synenix.live.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.synenix.live.bean.FirstChatGiftModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 首聊礼物活动的状态: 服务器在登录和 web socket 推送中下发活动信息, 视频/语音通话中送出礼物后记录对方 id.
 * Held in memory for the running process; NavActivity clears the sent list when the login entry opens.
 */
public class FirstChatGiftManager {

    private boolean active;
    private String giftJson;
    private String sendUserJson;
    private int fareNum;
    private int totalNum;
    private boolean forceVip;
    private final List<String> sendGiftIds = new ArrayList<>();

    private FirstChatGiftManager() {
    }

    public static FirstChatGiftManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final FirstChatGiftManager INSTANCE = new FirstChatGiftManager();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * 活动礼物, 服务器下发的 JSON 文本.
     */
    public void saveGiftJson(String giftJson) {
        this.giftJson = giftJson;
    }

    /**
     * 可送礼物的用户列表, 服务器下发的 JSON 文本.
     */
    public void saveSendUserJson(String sendUserJson) {
        this.sendUserJson = sendUserJson;
    }

    public void setFareNum(int fareNum) {
        this.fareNum = fareNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public void setForceVip(boolean forceVip) {
        this.forceVip = forceVip;
    }

    /**
     * 记录已在通话中送过礼物的用户 id; 同一 id 只记一次.
     */
    public synchronized void addSendGiftId(String userId) {
        if (!sendGiftIds.contains(userId)) {
            sendGiftIds.add(userId);
        }
    }

    /**
     * 打开与该用户的聊天时提供的首聊礼物; null when the activity is off, needs a VIP the user is
     * not, or this user was given one (sendToUsers, a JSON list of ids, or a gift sent here).
     */
    public synchronized FirstChatGiftModel getGift(int userId, boolean vip) {
        if (!active || TextUtils.isEmpty(giftJson) || (forceVip && !vip) || sendGiftIds.contains(userId + "")) {
            return null;
        }
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(sendUserJson) && Arrays.asList(gson.fromJson(sendUserJson, Integer[].class)).contains(userId)) {
            return null;
        }
        return gson.fromJson(giftJson, FirstChatGiftModel.class);
    }

    public synchronized void clearList() {
        sendGiftIds.clear();
    }
}
