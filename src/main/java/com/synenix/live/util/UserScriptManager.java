/*
 * Keeps a list of scripted per-user conversations, restored from preferences and extended by
 * server responses, and plays each script into the local chat store one message at a time on a
 * scheduled executor. initData either waits ten seconds before requesting or restores the cached
 * list, starts its timers and requests at once; each successful response can schedule another
 * request at a random interval, appends the new users, saves the whole list as JSON and starts
 * timers only for those new users. Each user timer calls insertNextMessage, which advances and
 * saves that user's message index, then inserts the message after its own delay and recurses while
 * the conversation continues. A chain pauses at end points while that chat is not open and at
 * questions not yet answered; insertRemainMessage and refreshQuestionScriptAnswerStatus resume it,
 * and insertStatusMap records per uid whether a chain is running.
 */
package com.synenix.live.util;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.AppUser;
import com.synenix.live.ChatActivity;
import com.synenix.live.ChatManager;
import com.synenix.live.MainActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.ScriptMessageModel;
import com.synenix.live.bean.ScriptUserModel;
import com.qiniu.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 用户消息脚本托管
 */

public class UserScriptManager {
    /**
     * Preference key holding the JSON form of the whole script list.
     */
    public static final String USER_SCRIPT = "USER_SCRIPT";
    public static final String TAG = "UserScriptManager";

    /**
     * Null until a cache restore or a successful response supplies it; the executor's threads read
     * it while responses append to it.
     */
    private List<ScriptUserModel> scriptUsers;
    private List<ScriptUserModel> everTakeModels = new ArrayList<>();
    /**
     * Checked by the request loop, insertNextMessage and insertMessage; setting it also cancels
     * the timers, while runnables already on the executor still run and return at these checks.
     */
    private boolean stopped;
    private boolean hasInit;
    private Timer timer = new Timer();
    /**
     * Runs the delayed requestUserScript calls; stopTimer nulls it and getScheduleTimer recreates
     * it.
     */
    private Timer scheduleTimer = new Timer();
    private Random random = new Random();
    /**
     * Bounds in seconds for the repeat request interval, set from outside and read by
     * randomInterval.
     */
    private int timeMin;
    private int timeMax;
    /**
     * Size of a single response at or above which the unread-max state is reported; at its default
     * of 0 any non-null list qualifies.
     */
    private int readMaxNum;
    private boolean repeatRequest;

    /**
     * uid to true while a chain is running or scheduled, false once it paused at an end point; an
     * absent uid has never started.
     */
    private Map<Integer, Boolean> insertStatusMap = new HashMap<>();
    /**
     * Four worker threads run the user start timers and per-message delays, so insertions happen
     * off the main thread.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    /**
     * Sent as new_login: 1 on the first request, set to 0 by each repeated request.
     */
    private int newLogin = 1;

    public static UserScriptManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 请求消息脚本
     */
    public synchronized void initData(boolean repeatRequest) {
        // Stored for the response handler, which schedules the next request only when this is
        // true.
        this.repeatRequest = repeatRequest;
        hasInit = true;
        if (scriptUsers != null) {
            scriptUsers.clear();
        }
        String userSript = PreferenceHelper.getInstance().getString(USER_SCRIPT);
        // With no cache nothing is scheduled now; the user timers start from the response.
        if (TextUtils.isEmpty(userSript)) {
            getScheduleTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    requestUserScript();
                    Log.i(TAG, "run: getRequestScriptMessageTimer");
                }
            }, 10 * 1000);
        } else {
            String userSriptStr = PreferenceHelper.getInstance().getString(USER_SCRIPT);
            // Restored users keep their saved message index, so each script resumes where it left
            // off.
            scriptUsers = new Gson().fromJson(userSriptStr, new TypeToken<List<ScriptUserModel>>() { }.getType());
            scheduleUserTimers();
            requestUserScript();
            Log.i("USER_SCRIPT", "initData: " + userSriptStr);
        }
    }


    private void requestUserScript() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // Number of chat targets that currently have unread messages, computed by
        // countUnreadTargets.
        params.put("read_num", "" + countUnreadTargets());
        params.put("new_login", "" + newLogin);
        AppLog.e("aaa", "requestUserScript:" + params);
        AppAsyncHttpHelper.httpsGet("/app/user/script.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                handleResponse(success, (JSONObject) object);
            }

            public void handleResponse(boolean success, JSONObject response) {
                Log.e("aaa", "USER_SCRIPT: " + response.toString());
                if (success) {
                    // The next request is scheduled before the body is read, so it stays scheduled
                    // even if parsing below fails; a failed request ends the loop.
                    if (repeatRequest && !stopped) {
                        getScheduleTimer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                newLogin = 0;
                                requestUserScript();
                                Log.i(TAG, "run: getRequestScriptMessageTimer");
                            }
                        }, randomInterval() * 1000);
                    }
                    JSONObject jsondata = response.optJSONObject("data");
                    int result = jsondata.optInt("result", 0);
                    if (result == 1) {
                        String stringExtra = jsondata.optString("msg");
                        List<ScriptUserModel> listscriptMessage = new Gson().fromJson(stringExtra, new TypeToken<List<ScriptUserModel>>() {}.getType());
                        if (listscriptMessage != null && listscriptMessage.size() >= getReadMaxNum()) {
                            SharedPreferences settings = AppUser.getInstance().getSettings();
                            // Key is per user id, so sendUnReadMax(1) goes out only once per user
                            // until that preference is cleared.
                            String key = AppUser.getInstance().getUser().getId() + "message_max_status";
                            if (settings.getInt(key, -1) != 1) { //尚未记录时才记录
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt(key, 1);
                                editor.commit();
                                //未读达到上限，上报服务器
                                WebSocketUtil.getInstance().sendUnReadMax(1);
                            }
                        }
                        // Lock taken because executor threads read the list while it is appended
                        // here.
                        synchronized (UserScriptManager.this) {
                            if (scriptUsers == null) {
                                scriptUsers = listscriptMessage;
                            } else if (listscriptMessage != null) {
                                scriptUsers.addAll(listscriptMessage);
                            }
                            saveUserScript(new Gson().toJson(scriptUsers));
                            // Only the newly received users get timers, so users already playing
                            // are not started again.
                            scheduleUserTimers(listscriptMessage);
                        }
                    }
                }
            }
        });
    }

    private void saveUserScript(String script) {
        PreferenceHelper.getInstance().putString(USER_SCRIPT, script);
    }

    /**
     * 加载消息脚本
     */
    private void scheduleUserTimers() {
        scheduleUserTimers(scriptUsers);
    }

    /**
     * Starts each user after its timer in seconds, with 0 treated as 1; e.g. timer 0 starts after
     * 1 s and 15 after 15 s. A user whose chat is open at that moment is not started here;
     * insertRemainMessage can start it later.
     */
    private void scheduleUserTimers(List<ScriptUserModel> users) {
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                final ScriptUserModel scriptUser = users.get(i);
                int scriptUserTimer = scriptUser.getTimer() == 0 ? 1 : scriptUser.getTimer();
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrentChatTarget(scriptUser.getUid())) {
                            insertNextMessage(scriptUser.getUid());
                        }
                    }
                }, scriptUserTimer, TimeUnit.SECONDS);

            }
        }
    }


    // 映射后台消息类型到聊天内容类型
    private int mapMessageType(int type) {
        // Type 1 maps to 3, type 2 to 2, and every other type to 1.
        int messageType = 1;
        switch (type) {
            case 1:
                messageType = 3;
                break;
            case 2:
                messageType = 2;
                break;
        }
        return messageType;
    }


    /**
     * Starts a chain only when the uid has none: absent or paused (false); true means one is
     * running, and a second chain would insert messages twice.
     */
    public synchronized void insertRemainMessage(int uid) {
        Log.i(TAG, "insertRemainMessage: start");
        boolean in = false;
        if (insertStatusMap.containsKey(uid)) {
            if (!insertStatusMap.get(uid)) {
                in = true;
            }
        } else {
            in = true;
        }
        if (in) {
            Log.i(TAG, "insertRemainMessage: in");
            insertNextMessage(uid);
        }
    }

    /**
     * 停止定时器
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
            scheduleTimer = null;
        }
    }


    public void clearData() {
        // Empties only the cache; the in-memory list stays until the next initData.
        PreferenceHelper.getInstance().putString(USER_SCRIPT, "");
    }

    private Timer getScheduleTimer() {
        // Recreated lazily after stopTimer so initData can schedule requests again.
        if (scheduleTimer == null) {
            scheduleTimer = new Timer();
        }
        return scheduleTimer;
    }

    public void setTimeMin(int time) {
        timeMin = time;
    }

    public void setTimeMax(int time) {
        timeMax = time;
    }

    /**
     * @return 未读主播id个数
     */
    private int countUnreadTargets() {
        // Counts targets with at least one unread message, excluding the assistant id; e.g.
        // targets with 2, 0 and 5 unread give 2.
        int count = 0;
        if (LokApp.getInstance().getMainActivity() != null &&
                LokApp.getInstance().getMainActivity().getChatManager() != null) {
            List<ChatUser> unreadList = LokApp.getInstance().getMainActivity().getChatManager().getUnreadList();
            if (unreadList != null && unreadList.size() > 0) {
                for (ChatUser chatUser : unreadList) {
                    if (chatUser != null && chatUser.mId != ChatUser.ASISTAN_ID) {
                        if (chatUser.mUnreadNum > 0) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private int randomInterval() {
        // Gives timeMin to timeMax - 1; e.g. 10 and 20 give 10 to 19 seconds, while equal or
        // inverted bounds give timeMin.
        return timeMax > timeMin ? random.nextInt(timeMax - timeMin) + timeMin : timeMin;
    }

    /**
     * 递归
     * 插入脚本消息
     * The script list, its indexes and insertStatusMap are kept under this manager's lock: the
     * executor's threads walk them while the main thread adds to them.
     */
    private synchronized void insertNextMessage(final int anchorUid) {
        if (!stopped) {
            if (LokApp.getInstance().getMainActivity() == null
                    || LokApp.getInstance().getMainActivity().getChatManager() == null) {
                return;
            }
            ScriptUserModel scriptUser = findScriptUser(anchorUid);
            if (scriptUser == null || scriptUser.getMessage() == null || scriptUser.getMessage().size() == 0) {
                return;
            }
            // The index points at the next message to play; e.g. with 3 messages and index 3 the
            // check below fails and the script is finished.
            int messageIndex = scriptUser.getMessageIndex();
            if (scriptUser.getMessage().size() - 1 >= messageIndex) {
                final ScriptMessageModel message = scriptUser.getMessage().get(messageIndex);
                // Pause while the previous message ended a conversation and its chat is not open;
                // insertStatusMap is not changed here.
                if (messageIndex > 0) {
                    ScriptMessageModel frontScriptMessageModel = scriptUser.getMessage().get(messageIndex - 1);
                    //上一条是结束点，且当前不在与该用户聊天
                    if (frontScriptMessageModel.getEnd_point() == 1 && !isCurrentChatTarget(scriptUser.getUid())) {
                        return;
                    }
                }

                // Pause while the previous message is a question (non-empty answer_one) not yet
                // answered; refreshQuestionScriptAnswerStatus re-enters once it is.
                if (messageIndex > 0) {
                    ScriptMessageModel scriptMessageModelSecond = scriptUser.getMessage().get(messageIndex - 1);
                    if (!StringUtils.isNullOrEmpty(scriptMessageModelSecond.getAnswer_one()) && !scriptMessageModelSecond.isHasAnswer()) {
                        return;
                    }
                }

                Log.i(TAG, "insertMessage: messageIndex" + scriptUser.getNickname() + messageIndex);
                // The index is advanced and the running flag set before the delay, so the same
                // message is not picked again while it waits.
                updateMessageIndex(scriptUser.getUid(), ++messageIndex);
                insertStatusMap.put(scriptUser.getUid(), true);
                if (!StringUtils.isNullOrEmpty(message.getAnswer_one())) {
                    message.setHasInsert(true);
                }
                // Saved on every step so a restart resumes at the new index.
                saveUserScript(new Gson().toJson(scriptUsers));
                Log.i(TAG, "insertMessage: schedule");
                // The insert runs after the message's own timer in seconds on an executor thread,
                // and insertMessage itself runs outside the lock.
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        insertMessage(scriptUser, message);
                        // end_point 0 continues straight to the next message, which then waits its
                        // own timer; an end point continues only while that chat is open,
                        // otherwise the uid is marked paused so insertRemainMessage can restart
                        // it.
                        if (message.getEnd_point() == 0) { //对话还在继续
                            insertNextMessage(anchorUid);
                        } else {
                            synchronized (UserScriptManager.this) {
                                if (isCurrentChatTarget(scriptUser.getUid())) {
                                    insertNextMessage(anchorUid);
                                } else {
                                    insertStatusMap.put(scriptUser.getUid(), false);
                                }
                            }
                        }
                    }
                }, message.getTimer(), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * 插入脚本消息
     */
    private void insertMessage(ScriptUserModel scriptUser, ScriptMessageModel scriptMessage) {
        if (!stopped) {
            MainActivity mainActivity = LokApp.getInstance().getMainActivity();
            if (mainActivity == null) {
                return;
            }
            ChatManager chatManager = mainActivity.getChatManager();
            if (chatManager == null) {
                return;
            }
            int uid = scriptUser.getUid();
            ChatMessage chatMessage = new ChatMessage(uid);
            chatMessage.mMsgId = scriptMessage.getId();
            chatMessage.mContent = scriptMessage.getContent();
            chatMessage.mTime = System.currentTimeMillis();
            chatMessage.mContentType = mapMessageType(scriptMessage.getType());
            chatMessage.mVoiceTime = scriptMessage.getAudio_time();
            chatMessage.mPhotoType = scriptMessage.getPrivate_type();
            // Script type 3 gets its own chat type; all others share one.
            chatMessage.chatType = scriptMessage.getType() == 3 ? 10001 : 1000;
            chatMessage.setAnswer_one(scriptMessage.getAnswer_one());
            chatMessage.setAnswer_two(scriptMessage.getAnswer_two());
            ChatUser target = chatManager.getChatTarget(uid);
            boolean newTarget = false;
            if (target == null) {
                target = new ChatUser();
                target.mId = scriptUser.getUid();
                target.mNickname = scriptUser.getNickname();
                target.mHeadImageUrl = scriptUser.getHead_image();
                target.mLevel = scriptUser.getLevel();
                target.mMsgList.add(chatMessage);
                newTarget = true;
            } else {
                target.mMsgList.add(chatMessage);
            }
            // An open chat on this uid shows the message directly; otherwise the target and total
            // unread counts each go up by one.
            if (LokApp.getInstance().getChatActivity() != null &&
                    LokApp.getInstance().getChatActivity().isCurrTarget(uid)) {
                LokApp.getInstance().getChatActivity().addMessage(chatMessage);
            } else {
                target.mUnreadNum++;
                chatManager.updateTotalUnreadNumBy(1);
            }
            chatManager.upsertChatTarget(target);
            // A new target saves all its messages, an existing one only the new last message.
            if (newTarget) {
                chatManager.asyncSaveTargetAllMessage(target);
            } else {
                chatManager.asyncSaveTargetLastMessage(target);
            }
            if (mainActivity.getMailFragment() != null) {
                mainActivity.getMailFragment().notifyMailList();
            }
            Message message = new Message();
            // Sends the target as JSON to the chat manager's handler with what set to 5.
            message.what = 5;
            message.obj = new Gson().toJson(target);
            chatManager.getHandler().sendMessage(message);
            Log.i(TAG, "insertMessage:" + scriptUser.getNickname() + "message:" + scriptMessage.getContent());
        }

    }

    private boolean isCurrentChatTarget(int uid) {
        ChatActivity chatActivity = LokApp.getInstance().getChatActivity();
        if (chatActivity == null) {
            return false;
        }
        return chatActivity.isCurrTarget(uid);
    }

    /**
     * Updates only the first entry with this uid.
     */
    private void updateMessageIndex(int anchorId, int index) {
        if (scriptUsers != null) {
            for (ScriptUserModel scriptUser : scriptUsers) {
                if (scriptUser.getUid() == anchorId) {
                    scriptUser.setMessageIndex(index);
                    Log.i(TAG, "setMessageIndex: messageIndex" + scriptUser.getNickname() + index);
                    break;
                }
            }
        }

    }

    /**
     * Returns the first entry with this uid, or null when none matches or the list is not loaded.
     */
    private ScriptUserModel findScriptUser(int anchorId) {
        if (scriptUsers != null) {
            for (ScriptUserModel scriptUser : scriptUsers) {
                if (scriptUser.getUid() == anchorId) {
                    return scriptUser;
                }
            }
        }
        return null;
    }

    public boolean isStop() {
        return stopped;
    }

    public void setStop(boolean stop) {
        this.stopped = stop;
        // Setting false restarts nothing; requests and timers need initData again.
        if (stopped) {
            stopTimer();
        }

    }

    public boolean isHasInit() {
        return hasInit;
    }

    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    public int getReadMaxNum() {
        return readMaxNum;
    }

    public void setReadMaxNum(int readMaxNum) {
        this.readMaxNum = readMaxNum;
    }



    public List<ScriptUserModel> getEverTakeModels() {
        return everTakeModels;
    }

    /**
     * Records the answer, then tries the next message for this uid; an unknown uid reaches
     * insertNextMessage, which returns because findScriptUser finds nothing.
     */
    public synchronized void refreshQuestionScriptAnswerStatus(int uid, int messageID, boolean hasAnswer) {
        if (scriptUsers != null) {
            for (ScriptUserModel scriptUser : scriptUsers) {
                if (scriptUser.getUid() == uid) {
                    for (ScriptMessageModel message : scriptUser.getMessage()) {
                        if (message.getId() == messageID) {
                            message.setHasAnswer(hasAnswer);
                            break;
                        }
                    }
                    break;
                }
            }
            insertNextMessage(uid);
        }
    }

    /**
     * Only records the insert flag; unlike the answer variant it does not advance the script.
     */
    public synchronized void refreshQuestionScriptInsertStatus(int uid, int messageID, boolean hasReplyInsert) {
        if (scriptUsers != null) {
            for (ScriptUserModel scriptUser : scriptUsers) {
                if (scriptUser.getUid() == uid) {
                    for (ScriptMessageModel message : scriptUser.getMessage()) {
                        if (message.getId() == messageID) {
                            message.setHasInsert(hasReplyInsert);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Holder class so the single instance is created when getInstance first loads it.
     */
    private static class SingletonHolder {
        static UserScriptManager instance = new UserScriptManager();
    }
}
