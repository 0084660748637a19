/*
 * Queues anchor ids and fetches server auto-reply content for them one id at a time, turning each
 * returned entry into an incoming chat message in the local chat store. addAnchorId checks the
 * user's sex value and a cached on/off preference, adds an unseen id to the pending list and, if
 * no request is waiting, posts a delayed request on a Handler. requestAutoReply moves the head id
 * from pending to replied and sends the GET; handleReplyResponse stores the returned messages and
 * passes the result to scheduleNextRequest, which chains the next delayed request while ids
 * remain. requestPending, the two id lists and useFirstDelay are shared by all these paths, and
 * clearDataBeforeLogin empties the lists and the counter.
 */
package com.synenix.live.util;

import android.os.Handler;
import android.util.Log;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.ChatManager;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc: 用户行为托管
 */
public class UserBehaviorScriptManager {
    /**
     * Ids waiting for a request, always served from index 0, so the order is first-added,
     * first-requested.
     */
    private List<Integer> pendingAnchorIds = new ArrayList<>();
    /**
     * Ids already requested; addAnchorId never queues these again until clearDataBeforeLogin
     * empties the list.
     */
    private List<Integer> repliedAnchorIds = new ArrayList<>();
    /**
     * Set when a delayed request is posted and cleared when its response or an empty-queue run is
     * handled; while set, addAnchorId only queues the id and leaves the chaining to
     * scheduleNextRequest.
     */
    private boolean requestPending;
    /**
     * -1 means not yet read; the preference is read once and then cached, and clearDataBeforeLogin
     * does not reset it.
     */
    private int trusteeshipSwitch = -1;

    /**
     * Counts responses with code 200 and is sent as num = requestCount + 1, so the first request
     * after a reset sends 1.
     */
    private int requestCount = 0;
    /**
     * Chooses the login-time delay for the first request and the random delay for every later one;
     * requestAutoReply turns it off.
     */
    private boolean useFirstDelay = true;

    public static UserBehaviorScriptManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Entry point for a new anchor; a duplicate id is ignored but can still start a chain for ids
     * already pending.
     */
    public void addAnchorId(final int anchorId) {
        // Users whose sex value is 2 get no queueing at all.
        if (AppUser.getInstance().getUser().getSex() == 2) {
            return;
        }
        if (trusteeshipSwitch == -1) {
            trusteeshipSwitch = PreferenceHelper.getInstance().getBehaviorTrusteeshipSwitch();
        }
        // Any cached value other than 1 turns the feature off for this process.
        if (trusteeshipSwitch == 1) {
            boolean hasReplied = repliedAnchorIds.contains(anchorId);
            boolean hasAdded = pendingAnchorIds.contains(anchorId);
            if (!hasReplied && !hasAdded) {
                pendingAnchorIds.add(anchorId);
            }
            // Starts a chain only when none is waiting, so one delayed request serves the whole
            // queue instead of one per id.
            if (!requestPending && pendingAnchorIds.size() > 0) {
                if (useFirstDelay) {
                    requestPending = true;
                    // Delay in seconds, multiplied by 1000 for postDelayed; e.g. a setting of 30
                    // waits 30000 ms.
                    final int seconds = PreferenceHelper.getInstance().getCallMassLoginTime();
                    // A no-argument Handler binds to the calling thread's Looper, so this call
                    // needs a thread that has one.
                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The queue may have been emptied by clearDataBeforeLogin during the
                            // delay; the flag is reset so a later addAnchorId can start again.
                            if (pendingAnchorIds.isEmpty()) {
                                requestPending = false;
                                return;
                            }
                            requestAutoReply(pendingAnchorIds.get(0));
                        }
                    }, seconds * 1000);
                } else {
                    requestPending = true;
                    int delaySeconds = randomReplyDelay();
                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingAnchorIds.isEmpty()) {
                                requestPending = false;
                                return;
                            }
                            requestAutoReply(pendingAnchorIds.get(0));
                        }
                    }, delaySeconds * 1000);
                }

            }
        }
    }

    private void requestAutoReply(int anchorId) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("user_id", "" + anchorId);
        params.put("num", "" + (requestCount + 1));
        // Bookkeeping happens before the request is sent, so this id is never requested twice even
        // if the request fails; remove(0) matches because every caller passes
        // pendingAnchorIds.get(0).
        useFirstDelay = false;
        repliedAnchorIds.add(anchorId);
        pendingAnchorIds.remove(0);
        Log.i("USER_AUTO_REPLY_CONTENT", "requestBehaviorScript");
        AppAsyncHttpHelper.httpsGet("/app/mailbox/user_auto_reply_content.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                handleResponse(success, (JSONObject) object);
            }

            public void handleResponse(boolean success, JSONObject response) {
                Log.i("USER_AUTO_REPLY_CONTENT", response.toString());
                // Cleared before handling so scheduleNextRequest can set it again for the next id.
                requestPending = false;
                handleReplyResponse(success, response);
            }
        });
    }

    /**
     * Only success with code 200 reaches scheduleNextRequest here; any other outcome ends the
     * chain until the next addAnchorId starts one, and any exception while parsing or storing
     * lands in the catch.
     */
    private void handleReplyResponse(boolean success, JSONObject response) {
        try {
            if (success) {
                int code = response.optInt("code");
                if (code == 200) {
                    // Counted for every code 200 response, whatever the result value.
                    requestCount++;
                    JSONObject data = response.optJSONObject("data");
                    // Only result 1 carries messages; other results still go to
                    // scheduleNextRequest below.
                    if (data.optInt("result") == 1) {
                        JSONArray msgArray = data.optJSONArray("msg");
                        AppLog.e("aaa", "targets:" + msgArray);
                        if (msgArray != null) {
                            for (int i = 0; i < msgArray.length(); i++) {
                                JSONObject messageObj = msgArray.optJSONObject(i);
                                int targetUid = messageObj.optInt("id");
                                ChatMessage chatMessage = new ChatMessage(targetUid);
                                chatMessage.mContent = messageObj.optString("message");
                                // Server time is in seconds; e.g. 12 becomes 12000 ms.
                                chatMessage.mTime = messageObj.optLong("time") * 1000;
                                chatMessage.mIsMine = false;
                                chatMessage.mIsRead = 0;
                                chatMessage.mContentType = messageObj.optInt("content_type");
                                chatMessage.mVoiceTime = messageObj.optInt("audio_time");

                                // Without the main activity the whole method returns, skipping the
                                // remaining entries and scheduleNextRequest; requestPending is
                                // already false, so the next addAnchorId restarts the chain.
                                if (LokApp.getInstance().getMainActivity() == null) {
                                    return;
                                }
                                ChatUser target = LokApp.getInstance().getMainActivity().getChatManager()
                                        .getChatTarget(targetUid);
                                ChatManager chatManager = LokApp.getInstance().getMainActivity().getChatManager();
                                // A new target is built from the entry's fields and all its
                                // messages saved; an existing one only has the new last message
                                // saved.
                                if (target == null) {
                                    target = new ChatUser();
                                    target.mId = messageObj.optInt("id");
                                    target.mNickname = messageObj.optString("nickname");
                                    target.mHeadImageUrl = messageObj.optString("head_image");
                                    target.mLevel = messageObj.optInt("level");
                                    target.mMsgList.add(chatMessage);
                                    chatManager.upsertChatTarget(target);
                                    chatManager.asyncSaveTargetAllMessage(target);
                                } else {
                                    target.mMsgList.add(chatMessage);
                                    chatManager.upsertChatTarget(target);
                                    chatManager.asyncSaveTargetLastMessage(target);
                                }
                                // If that chat is open the message is shown directly; otherwise it
                                // raises the unread counts and shows a heads-up notification.
                                if (LokApp.getInstance().getChatActivity() != null &&
                                        LokApp.getInstance().getChatActivity().isCurrTarget(targetUid)) {
                                    LokApp.getInstance().getChatActivity().addMessage(chatMessage);
                                } else {
                                    if (!chatMessage.mIsMine) {
                                        target.mUnreadNum++;
                                        chatManager.updateTotalUnreadNumBy(1);
                                        chatManager.headsUpNotify(target, false);
                                    }
                                }
                            }
                            // refresh mail list
                            if (LokApp.getInstance().getMainActivity().getMailFragment() != null) {
                                LokApp.getInstance().getMainActivity().getMailFragment().notifyMailList();
                            }
                        }
                    }
                    scheduleNextRequest(data.optInt("result"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            requestPending = false;
            // Treated like result 1 so remaining pending ids are still served after an error.
            scheduleNextRequest(1);
        }
    }

    private void scheduleNextRequest(int result) {
        // Only results 1 and 5 continue the chain; any other result stops it with ids left
        // pending.
        if (result == 1 || result == 5) {
            if (pendingAnchorIds.size() > 0) {
                requestPending = true;
                int seconds = randomReplyDelay();
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingAnchorIds.isEmpty()) {
                            requestPending = false;
                            return;
                        }
                        requestAutoReply(pendingAnchorIds.get(0));
                    }
                }, seconds * 1000);
            }
        }
    }

    private int randomReplyDelay() {
        int min = PreferenceHelper.getInstance().getBehaviorTrusteeshipMin();
        int max = PreferenceHelper.getInstance().getBehaviorTrusteeshipMax();
        // nextInt(max - min) yields 0 to max - min - 1, so e.g. min 5 and max 10 give 5 to 9
        // seconds; when max is not above min, min is used.
        return max > min ? min + new Random().nextInt(max - min) : min;
    }


    /**
     * requestPending, useFirstDelay and the cached switch are left as they are; a run already
     * posted finds the empty list and resets requestPending.
     */
    public void clearDataBeforeLogin() {
        if (pendingAnchorIds != null) {
            pendingAnchorIds.clear();
        }
        if (repliedAnchorIds != null) {
            repliedAnchorIds.clear();
        }
        requestCount = 0;
    }

    /**
     * Holder class so the single instance is created when getInstance first loads it.
     */
    private static final class SingletonHolder {
        static UserBehaviorScriptManager instance = new UserBehaviorScriptManager();
    }
}
