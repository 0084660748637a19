package com.synenix.live;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.FirstChatGiftModel;
import com.synenix.live.bean.NearbyUser;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.present.adapter.PresentAdapter;
import com.synenix.live.present.bean.Present;
import com.synenix.live.present.widget.PresentPanel;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.FirstChatGiftManager;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.TimeUtil;
import com.synenix.live.util.UserScriptManager;
import com.synenix.live.widget.FirstChatGiftDialog;
import com.synenix.live.widget.RechargeDialog;
import com.synenix.live.widget.RecordRectButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一对一聊天界面
 * <p>
 * The target comes in the extras as "jsonChatTarget" (ChatUser as JSON), "chatTarget" (ChatUser)
 * or "nearbyUser" (NearbyUser). "back2Mail" returns to the mail tab on close and "customer" marks
 * the customer service chat. The conversation is read from the local store; text and voice go out
 * through the mailbox, and what ChatManager and the script managers receive for this target while
 * the screen is open is handed in through addMessage.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener,
        RecordRectButton.OnRecordListener, PresentPanel.onActionListener {

    /**
     * orderFromType passed to the recharge dialog when gold runs out in a chat.
     */
    private static final int ORDER_FROM_CHAT = 2;
    /**
     * Messages further apart than this get their own time line.
     */
    private static final long TIME_LINE_INTERVAL = 5 * 60 * 1000;
    private static final int REQUEST_RECORD_PERMISSION = 4;

    private ChatUser chatTarget;
    private boolean back2Mail;
    private boolean customer;

    private View statusBarView;
    private TextView titleText;
    private TextView serviceText;
    private TextView videoCallText;
    private TextView audioCallText;
    private TextView detailsText;
    private ListView messageListView;
    private View inputLayout;
    private TextView voiceSwitchText;
    private EditText messageInput;
    private RecordRectButton recordButton;
    private TextView phraseText;
    private TextView giftText;
    private TextView sendText;
    private KPSwitchPanelLinearLayout switchPanel;
    private ListView phraseListView;
    private PresentPanel presentPanel;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    private ArrayList<ChatMessage> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private boolean sending;

    private MediaRecorder mediaRecorder;
    private String recordPath;
    private long recordStartTime;
    private boolean recordCancelable;
    private Dialog voiceDialog;
    private View cancelView;
    private View tooShortWarnView;
    private TextView timeWarningText;
    private TextView cancelTipText;

    private MediaPlayer mediaPlayer;
    private ChatMessage playingMessage;

    private PresentAdapter presentAdapter;
    private boolean panelShowing;
    private boolean sendingGift;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        chatTarget = readTarget(getIntent());
        if (chatTarget == null) {
            LokApp.getInstance().removeActivity(this);
            return;
        }
        back2Mail = getIntent().getBooleanExtra("back2Mail", false);
        customer = getIntent().getBooleanExtra("customer", false);
        initViews();
        loadMessages();
        LokApp.getInstance().setChatActivity(this);
        markTargetRead();
        // Script users continue their script once their chat is open.
        if (AppUser.getInstance().getUser().getSex() == 1) {
            UserScriptManager.getInstance().insertRemainMessage(chatTarget.mId);
            showFirstChatGift();
        }
    }

    /**
     * A first chat with someone not yet given a gift offers the first-chat gift; taking it sends
     * that gift like the gift panel does.
     */
    private void showFirstChatGift() {
        final FirstChatGiftModel gift = chatTarget.mId > 0 ? FirstChatGiftManager.getInstance()
                .getGift(chatTarget.mId, AppUser.getInstance().getUser().isVip()) : null;
        if (gift == null) {
            return;
        }
        new FirstChatGiftDialog(this, gift).setOnActionClickListener(new FirstChatGiftDialog.OnActionClickListener() {
            @Override
            public void onActionClick() {
                Present present = new Present();
                present.setId(gift.getId());
                present.setName(gift.getName());
                present.setImg(gift.getImg());
                present.setPrice(gift.getPrice());
                present.setCount(gift.getCount());
                onPresent(present);
            }
        }).show();
    }

    /**
     * Builds the target from whichever extra the caller used.
     */
    private ChatUser readTarget(Intent intent) {
        String json = intent.getStringExtra("jsonChatTarget");
        if (!TextUtils.isEmpty(json)) {
            return new Gson().fromJson(json, ChatUser.class);
        }
        Object target = intent.getSerializableExtra("chatTarget");
        if (target instanceof ChatUser) {
            return (ChatUser) target;
        }
        Object nearby = intent.getSerializableExtra("nearbyUser");
        if (nearby instanceof NearbyUser) {
            NearbyUser nearbyUser = (NearbyUser) nearby;
            int id = Integer.parseInt(String.valueOf(nearbyUser.getId()));
            ChatUser stored = getChatManager() != null ? getChatManager().getChatTarget(id) : null;
            if (stored != null) {
                return stored;
            }
            ChatUser user = new ChatUser();
            user.mId = id;
            user.mNickname = nearbyUser.getNickname();
            user.mHeadImageUrl = nearbyUser.getHead_image();
            return user;
        }
        return null;
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        serviceText = (TextView) findViewById(R.id.tv_chat_service);
        videoCallText = (TextView) findViewById(R.id.tv_chat_video);
        audioCallText = (TextView) findViewById(R.id.tv_chat_audio);
        detailsText = (TextView) findViewById(R.id.tv_chat_details);
        messageListView = (ListView) findViewById(R.id.lv_chat_messages);
        inputLayout = findViewById(R.id.ll_chat_input);
        voiceSwitchText = (TextView) findViewById(R.id.tv_chat_voice_switch);
        messageInput = (EditText) findViewById(R.id.et_chat_input);
        recordButton = (RecordRectButton) findViewById(R.id.btn_chat_record);
        phraseText = (TextView) findViewById(R.id.tv_chat_phrase);
        giftText = (TextView) findViewById(R.id.tv_chat_gift);
        sendText = (TextView) findViewById(R.id.tv_chat_send);
        switchPanel = (KPSwitchPanelLinearLayout) findViewById(R.id.chat_sp_panel);
        phraseListView = (ListView) findViewById(R.id.lv_chat_phrases);
        presentPanel = (PresentPanel) findViewById(R.id.chat_present_panel);

        titleText.setText(chatTarget.mNickname);
        boolean realUser = chatTarget.mId > 0;
        boolean systemTarget = chatTarget.mId == ChatUser.MATCHMAKER_ID
                || chatTarget.mId == ChatUser.SECRETARY_ID || chatTarget.mId == ChatUser.ASISTAN_ID;
        int sex = AppUser.getInstance().getUser().getSex();

        serviceText.setVisibility(customer ? View.VISIBLE : View.GONE);
        detailsText.setVisibility(realUser ? View.VISIBLE : View.GONE);
        videoCallText.setVisibility(realUser && chatTarget.mEnable ? View.VISIBLE : View.GONE);
        audioCallText.setVisibility(realUser && chatTarget.mEnable ? View.VISIBLE : View.GONE);
        // System accounts only post notices; there is nobody to answer.
        inputLayout.setVisibility(systemTarget ? View.GONE : View.VISIBLE);
        giftText.setVisibility(realUser && sex == 1 ? View.VISIBLE : View.GONE);
        phraseText.setVisibility(sex == 2 ? View.VISIBLE : View.GONE);

        serviceText.setOnClickListener(this);
        detailsText.setOnClickListener(this);
        videoCallText.setOnClickListener(this);
        audioCallText.setOnClickListener(this);
        voiceSwitchText.setOnClickListener(this);
        giftText.setOnClickListener(this);
        sendText.setOnClickListener(this);
        recordButton.setRecordListener(this);

        messageAdapter = new MessageAdapter();
        messageListView.setAdapter(messageAdapter);
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    KPSwitchConflictUtil.hidePanelAndKeyboard(switchPanel);
                }
                return false;
            }
        });

        initPhrases();
        keyboardListener = KeyboardUtil.attach(this, switchPanel);
        KPSwitchConflictUtil.attach(switchPanel, phraseText, messageInput);

        setCustomStatusBar();
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    @Override
    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    /**
     * The quick phrases are the chat templates kept by ChatModelActivity.
     */
    private void initPhrases() {
        SharedPreferences settings = AppUser.getInstance().getSettings();
        final List<String> phrases = new ArrayList<>();
        String first = settings.getBoolean("isDefault", true)
                ? getResources().getString(R.string.default_char_model)
                : settings.getString("char_model_1", "");
        String[] all = {first, settings.getString("char_model_2", ""), settings.getString("char_model_3", "")};
        for (String phrase : all) {
            if (!TextUtils.isEmpty(phrase)) {
                phrases.add(phrase);
            }
        }
        phraseListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, phrases));
        phraseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                messageInput.setText(phrases.get(position));
                messageInput.setSelection(messageInput.getText().length());
                KPSwitchConflictUtil.showKeyboard(switchPanel, messageInput);
            }
        });
    }

    /**
     * Reads this target's conversation from the store. When the store has none yet, the messages
     * the caller handed over are shown.
     */
    private void loadMessages() {
        int userId = AppUser.getInstance().getUser().getId();
        List<ChatMessage> stored = DaoUtils.getChatMessageManager().queryObject(ChatMessage.class,
                "where M_USER_ID=? and M_TARGET_ID=?", "" + userId, "" + chatTarget.mId);
        messages.clear();
        if (stored != null && stored.size() > 0) {
            messages.addAll(stored);
        } else if (chatTarget.mMsgList != null) {
            messages.addAll(chatTarget.mMsgList);
        }
        messageAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Opening the chat reads it: its unread count leaves the total and its notification goes.
     */
    private void markTargetRead() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(chatTarget.mId);
        }
        ChatManager chatManager = getChatManager();
        if (chatManager == null) {
            return;
        }
        if (chatTarget.mId == ChatUser.MATCHMAKER_ID) {
            chatManager.readThisMail(chatManager.getMatchmaker());
            if (LokApp.getInstance().getMainActivity().getMailFragment() != null) {
                LokApp.getInstance().getMainActivity().getMailFragment().refreshMatchMakerMsgNum(0);
            }
            return;
        }
        ChatUser stored = chatManager.getChatTarget(chatTarget.mId);
        ChatUser target = stored != null ? stored : chatTarget;
        if (stored != null && stored.mUnreadNum > 0) {
            chatManager.updateTotalUnreadNumBy(-stored.mUnreadNum);
        }
        chatManager.readThisMail(target);
        refreshMailList();
    }

    private ChatManager getChatManager() {
        MainActivity mainActivity = LokApp.getInstance().getMainActivity();
        return mainActivity != null ? mainActivity.getChatManager() : null;
    }

    private void refreshMailList() {
        MainActivity mainActivity = LokApp.getInstance().getMainActivity();
        if (mainActivity != null && mainActivity.getMailFragment() != null) {
            mainActivity.getMailFragment().notifyMailList();
        }
    }

    /**
     * True while this screen chats with the given user.
     */
    public boolean isCurrTarget(int targetId) {
        return chatTarget != null && chatTarget.mId == targetId && !isFinishing();
    }

    /**
     * Shows a message that arrived for this target. The caller has already stored it. Callers run
     * on the chat handler, script executor threads or the main thread, so it is posted.
     */
    public void addMessage(final ChatMessage message) {
        if (message == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.add(message);
                messageAdapter.notifyDataSetChanged();
                scrollToBottom();
            }
        });
    }

    /**
     * Shows a call record line. A type of 0 or less keeps the default content type, as
     * ChatTargetManager.saveAVideoLog stores it; the call screens store the line themselves.
     */
    public void insertAudioMsg(String content, boolean isSend, int type) {
        ChatMessage message = new ChatMessage(chatTarget.mId);
        message.mContent = content;
        message.mIsMine = isSend;
        message.mTime = System.currentTimeMillis();
        message.mIsRead = 1;
        if (type > 0) {
            message.mContentType = type;
        }
        addMessage(message);
    }

    private void scrollToBottom() {
        if (messages.size() > 0) {
            messageListView.setSelection(messages.size() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                close();
                break;
            case R.id.tv_chat_service:
                ApplicationUtil.jumpToActivity(this, ServiceWebActivity.class, null);
                break;
            case R.id.tv_chat_details:
                Bundle bundle = new Bundle();
                bundle.putString("USER_ID", String.valueOf(chatTarget.mId));
                ApplicationUtil.jumpToActivity(this, UserDetailsActivity.class, bundle);
                break;
            case R.id.tv_chat_video:
                startCall(Call.VIDEO);
                break;
            case R.id.tv_chat_audio:
                startCall(Call.AUDIO);
                break;
            case R.id.tv_chat_voice_switch:
                toggleVoiceInput();
                break;
            case R.id.tv_chat_gift:
                KPSwitchConflictUtil.hidePanelAndKeyboard(switchPanel);
                showPresentPanel();
                break;
            case R.id.tv_chat_send:
                String text = messageInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ApplicationUtil.showToast(this, "请输入内容");
                } else {
                    sendMessage(ChatMessage.MSG_TYPE_TEXT, text, 0, null, 0);
                }
                break;
        }
    }

    private void toggleVoiceInput() {
        if (recordButton.getVisibility() == View.VISIBLE) {
            recordButton.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            sendText.setVisibility(View.VISIBLE);
            voiceSwitchText.setText("语音");
            KPSwitchConflictUtil.showKeyboard(switchPanel, messageInput);
        } else {
            KPSwitchConflictUtil.hidePanelAndKeyboard(switchPanel);
            recordButton.setVisibility(View.VISIBLE);
            messageInput.setVisibility(View.GONE);
            sendText.setVisibility(View.GONE);
            voiceSwitchText.setText("键盘");
        }
    }

    /**
     * Sends one message through the mailbox. The server charges for it and answers result 1 when
     * it went out, or 3 when the gold does not cover it. Only a sent message is shown, stored and
     * relayed. A non-null question is the script question this text answers.
     */
    private void sendMessage(final int contentType, final String content, final int voiceTime,
                             final ChatMessage question, final int answerType) {
        // Repeated taps on send must not send the same text twice.
        if (contentType == ChatMessage.MSG_TYPE_TEXT && sending) {
            return;
        }
        if (contentType == ChatMessage.MSG_TYPE_TEXT) {
            sending = true;
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("type", "1");
        params.put("user_id", "" + chatTarget.mId);
        params.put("msg_type", "2");
        params.put("content_type", "" + contentType);
        params.put("content", content);
        params.put("audio_time", "" + voiceTime);
        params.put("sid", "" + chatTarget.mSpeakerId);
        params.put("sids", "");
        params.put("single_message_cost_type", LokApp.getInstance().getUserConfigManager().getMsgCostType() + "");
        AppAsyncHttpHelper.httpsGet("/app/mailbox/send_message.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                handleResponse(isSuccess, (JSONObject) data);
            }

            public void handleResponse(boolean isSuccess, JSONObject response) {
                if (contentType == ChatMessage.MSG_TYPE_TEXT) {
                    sending = false;
                }
                if (!isSuccess || response == null) {
                    ApplicationUtil.showToast(ChatActivity.this, "网络异常");
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                if (response.optInt("code") != 200 || data == null) {
                    ApplicationUtil.showToast(ChatActivity.this, response.optString("desc", "服务器异常"));
                    return;
                }
                int result = data.optInt("result");
                if (result == 1) {
                    JSONObject msg = data.optJSONObject("msg");
                    ChatMessage sent = new ChatMessage(chatTarget.mId);
                    sent.mContent = content;
                    sent.mContentType = contentType;
                    sent.mVoiceTime = voiceTime;
                    sent.mIsMine = true;
                    sent.mIsRead = 1;
                    sent.mTime = System.currentTimeMillis();
                    if (msg != null) {
                        sent.mMsgId = msg.optInt("id");
                    }
                    appendAndStore(sent);
                    sendImMessage(contentType, content, voiceTime);
                    if (contentType == ChatMessage.MSG_TYPE_TEXT && question == null) {
                        messageInput.setText("");
                    }
                    if (question != null) {
                        markAnswered(question, answerType);
                    }
                } else if (result == 3) {
                    ApplicationUtil.showToast(ChatActivity.this, response.optString("desc", "金币不足"));
                    showRechargeDialog();
                } else {
                    ApplicationUtil.showToast(ChatActivity.this, response.optString("desc", "发送失败"));
                }
            }
        });
    }

    /**
     * The IM copy pushes the message to the receiver's web socket; VIP users skip it, as on the
     * call screens. The response is ignored.
     */
    private void sendImMessage(int contentType, String content, int voiceTime) {
        if (AppUser.getInstance().getUser().isVip()) {
            return;
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("user_id", "" + chatTarget.mId);
        params.put("content_type", "" + contentType);
        params.put("content", content);
        params.put("audio_time", "" + voiceTime);
        AppAsyncHttpHelper.httpsGet("/app/im/send.php", params, null);
    }

    /**
     * Shows a message this user sent and stores it the way ChatManager stores arriving ones: the
     * target moves to the head of the mail list and the message goes to the local store.
     */
    private void appendAndStore(ChatMessage message) {
        messages.add(message);
        messageAdapter.notifyDataSetChanged();
        scrollToBottom();

        ChatManager chatManager = getChatManager();
        if (chatManager == null) {
            chatTarget.mMsgList.add(message);
            DaoUtils.getChatTargetManager().saveTargetLastMessage(AppUser.getInstance().getUser().getId(), chatTarget);
            return;
        }
        ChatUser target = chatManager.getChatTarget(chatTarget.mId);
        if (target == null) {
            // A new conversation: only this message is new to the store.
            target = chatTarget;
            target.mMsgList = new ArrayList<>();
            target.mMsgList.add(message);
            chatManager.upsertChatTarget(target);
            chatManager.asyncSaveTargetAllMessage(target);
        } else {
            target.mMsgList.add(message);
            chatManager.upsertChatTarget(target);
            chatManager.asyncSaveTargetLastMessage(target);
        }
        refreshMailList();
    }

    /**
     * A script question counts as answered once the answer went out; the script then goes on.
     */
    private void answerQuestion(ChatMessage question, int answerType) {
        String answer = answerType == 1 ? question.getAnswer_one() : question.getAnswer_two();
        sendMessage(ChatMessage.MSG_TYPE_TEXT, answer, 0, question, answerType);
    }

    private void markAnswered(ChatMessage question, int answerType) {
        question.setHasAnwser(true);
        question.setAnswerType(answerType);
        DaoUtils.getChatMessageManager().updateScriptStatus(question);
        messageAdapter.notifyDataSetChanged();
        UserScriptManager.getInstance().refreshQuestionScriptAnswerStatus(chatTarget.mId, question.mMsgId, true);
    }

    private void showRechargeDialog() {
        new RechargeDialog(this, ORDER_FROM_CHAT, chatTarget.mId).show();
    }

    /**
     * Starts a video or audio call with this target behind the same checks as the profile screen:
     * the noble gate and the balance for callers of sex 1, phone binding and verification for the
     * others.
     */
    private void startCall(int type) {
        int sex = AppUser.getInstance().getUser().getSex();
        if (sex == 1) {
            int price = type == Call.VIDEO ? chatTarget.mVideoPrice : chatTarget.mAudioPrice;
            int balance = AppUser.getInstance().getUser().getGiftCount();
            if (AppUser.getInstance().getUser().getRegisterCallForceVip() == 1
                    && PreferenceHelper.getInstance().getCallForceVip() == 1
                    && AppUser.getInstance().getUser().getNoble() == 0) {
                ApplicationUtil.jumpToActivity(this, CallWithoutNobleActivity.class, null);
                return;
            }
            if ((price > 0 && (float) balance / price < 0.5) || (price <= 0 && balance < 50)) {
                MembershipActivity.start(this, 6, chatTarget.mId);
                ApplicationUtil.showToast(this, getResources().getString(R.string.no_money_tip));
                return;
            }
        } else {
            if (!"1".equals(AppUser.getInstance().getUser().getIsBinding())) {
                ApplicationUtil.jumpToActivity(this, BindPhoneActivity.class, null);
                return;
            }
            if (AppUser.getInstance().getUser().getIdentity() != 1) {
                ApplicationUtil.showToast(this, "您还没有通过认证，无法向对方发起通话");
                return;
            }
        }
        if (SoPatchManager.soDynamicLoadEnable()
                && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
            SoPatchManager.showForePatchSoDialog(this);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("CALL", buildCall(type));
        ApplicationUtil.jumpToActivity(this,
                type == Call.VIDEO ? VideoChatViewActivity.class : AudioChatViewActivity.class, bundle);
    }

    private Call buildCall(int type) {
        AVideo aVideo = new AVideo();
        aVideo.setName(chatTarget.mNickname);
        aVideo.setId(String.valueOf(chatTarget.mId));
        aVideo.setAvatar(chatTarget.mHeadImageUrl);
        aVideo.setLevel(chatTarget.mLevel);
        if (AppUser.getInstance().getUser().getSex() == 2) {
            aVideo.setSex(1);
            aVideo.setVideoPrice(AppUser.getInstance().getUser().getVideoPrice());
            aVideo.setAudioPrice(AppUser.getInstance().getUser().getAudioPrice());
        } else {
            aVideo.setSex(2);
            aVideo.setVideoPrice(chatTarget.mVideoPrice);
            aVideo.setAudioPrice(chatTarget.mAudioPrice);
        }
        Call call = new Call();
        call.setCallId(-1);
        call.setCallMass(0);
        call.setAVideo(aVideo);
        call.setReceiver(false);
        call.setType(type);
        call.setNoble(chatTarget.mNoble);
        return call;
    }

    /* voice */

    @Override
    public void onRecordStart() {
        recordButton.setText("松开 结束");
        recordButton.setBackgroundColor(Color.parseColor("#E0E0E0"));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_RECORD_PERMISSION);
            return;
        }
        startRecorder();
    }

    private void startRecorder() {
        try {
            File dir = new File(Constants.LOCAL_VOICE_PREFIX);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            recordPath = Constants.LOCAL_VOICE_PREFIX + System.currentTimeMillis() + ".amr";
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setMaxDuration(60 * 1000);
            mediaRecorder.setOutputFile(recordPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            mediaRecorder = null;
            ApplicationUtil.showToast(this, "需要开启【麦克风】和【存储】权限才能发送语音哦");
            return;
        }
        recordStartTime = System.currentTimeMillis();
        recordCancelable = false;
        voiceDialog = new Dialog(this, R.style.DialogThemeNoDim);
        voiceDialog.setContentView(R.layout.dialog_voice);
        cancelView = voiceDialog.findViewById(R.id.ll_voice_cancel);
        tooShortWarnView = voiceDialog.findViewById(R.id.ll_voice_too_short_warn);
        timeWarningText = (TextView) voiceDialog.findViewById(R.id.tv_time_warning);
        cancelTipText = (TextView) voiceDialog.findViewById(R.id.tv_cancel_tip);
        timeWarningText.setText("录音时间太短");
        cancelTipText.setText("松开手指，取消发送");
        cancelView.setVisibility(View.INVISIBLE);
        tooShortWarnView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shorter than a second or released in the cancel zone, the recording is dropped; otherwise it
     * is uploaded and sent as a voice message.
     */
    @Override
    public void onRecordStop() {
        recordButton.setText(R.string.chat_hold_to_talk);
        recordButton.setBackgroundColor(Color.TRANSPARENT);
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
        if (voiceDialog != null) {
            voiceDialog.dismiss();
        }
        int seconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
        if (recordCancelable) {
            recordCancelable = false;
            new File(recordPath).delete();
            ApplicationUtil.showToast(this, "本次录音已取消");
        } else if (seconds < 1) {
            new File(recordPath).delete();
            tooShortWarnView.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.INVISIBLE);
            voiceDialog.show();
            messageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (voiceDialog != null) {
                        voiceDialog.dismiss();
                    }
                }
            }, 800);
        } else {
            uploadVoice(recordPath, seconds);
        }
    }

    @Override
    public void onRecordTimeout(long second) {
        if (second > 0) {
            recordButton.setText("还可以说" + second + "秒");
        }
    }

    @Override
    public void onRecordCancelable(boolean cancelable) {
        recordButton.setText(cancelable ? "松开手指，取消发送" : "松开 结束");
        if (recordCancelable != cancelable && voiceDialog != null) {
            recordCancelable = cancelable;
            cancelView.setVisibility(cancelable ? View.VISIBLE : View.INVISIBLE);
            tooShortWarnView.setVisibility(View.INVISIBLE);
            if (cancelable) {
                voiceDialog.show();
            } else {
                voiceDialog.dismiss();
            }
        }
    }

    private void uploadVoice(final String path, final int seconds) {
        ApplicationUtil.createLoadingDialog(this).show();
        QiNiuManager.getInstance().token(this, new QiNiuManager.TokenCallBack() {
            @Override
            public void tokenSuccess(String token) {
                QiNiuManager.getInstance().uploadAudio(token, QiNiuManager.CHAT, path, new QiNiuManager.UploadCallBack() {
                    @Override
                    public void uploadSuccess(String fullUrl) {
                        ApplicationUtil.dismissLoadingDialog();
                        sendMessage(ChatMessage.MSG_TYPE_AUDIO, fullUrl, seconds, null, 0);
                    }

                    @Override
                    public void uploadFail(int statusCode, String error) {
                        ApplicationUtil.dismissLoadingDialog();
                        AppLog.e("aaa", "uploadVoice: " + statusCode + ", " + error);
                        ApplicationUtil.showToast(ChatActivity.this, "语音发送失败");
                    }
                });
            }
        });
    }

    /**
     * Plays a voice message, or stops it when it is the one playing. A received voice counts as
     * read once played.
     */
    private void playVoice(ChatMessage message) {
        boolean same = message == playingMessage;
        stopVoice();
        if (same) {
            return;
        }
        if (!message.mIsMine && message.mIsRead == 0) {
            message.setMIsRead(1);
            ChatManager.asyncUpdateMessageStatus(message);
            if (getChatManager() != null) {
                getChatManager().setMessageHasReded(message);
            }
        }
        try {
            playingMessage = message;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(message.mContent);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVoice();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopVoice();
            ApplicationUtil.showToast(this, "语音无法播放");
        }
        messageAdapter.notifyDataSetChanged();
    }

    private void stopVoice() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingMessage = null;
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /* gifts */

    /**
     * The gift list is fetched once; later taps only show the panel.
     */
    private void showPresentPanel() {
        if (presentAdapter != null) {
            presentPanel.showPanel();
            return;
        }
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsGet("/app/paycall/gift_list.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                handleResult(isSuccess, (JSONObject) data);
            }

            public void handleResult(boolean isSuccess, JSONObject result) {
                ApplicationUtil.dismissLoadingDialog();
                if (!isSuccess || result == null) {
                    ApplicationUtil.showToast(ChatActivity.this, "网络连接不可用");
                    return;
                }
                JSONObject data = result.optJSONObject("data");
                if (result.optInt("code") == 200 && data != null && data.optInt("result") == 1) {
                    List<Present> presents = parsePresents(data.optJSONArray("msg"));
                    if (presents.size() > 0) {
                        presentAdapter = new PresentAdapter(ChatActivity.this, presents);
                        presentPanel.setAdapter(presentAdapter);
                        presentPanel.setOnItemClickListener(ChatActivity.this);
                        presentPanel.showPanel();
                        return;
                    }
                }
                ApplicationUtil.showToast(ChatActivity.this, result.optString("desc"));
            }
        });
    }

    private List<Present> parsePresents(JSONArray array) {
        List<Present> presents = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    Present present = new Present();
                    present.setId(json.optInt("id"));
                    present.setName(json.optString("name"));
                    present.setPrice(json.optInt("price"));
                    present.setImg(json.optString("img"));
                    present.setEffect_url(json.optString("effect_url"));
                    presents.add(present);
                }
            }
        }
        return presents;
    }

    @Override
    public void onCharge() {
        presentPanel.hidePanelForce();
        showRechargeDialog();
    }

    /**
     * Sends a gift to this target. The server takes the gold and answers result 1, or 3 when the
     * gold does not cover it; the sent gift is shown as a gift message.
     */
    @Override
    public void onPresent(final Present present) {
        if (present == null || sendingGift) {
            return;
        }
        final int count = present.getCount() > 0 ? present.getCount() : 1;
        final int cost = present.getPrice() * count;
        final int balance = AppUser.getInstance().getUser().getGiftCount();
        if (balance < cost) {
            ApplicationUtil.showToast(this, "呀~余额不足了呢~");
            showRechargeDialog();
            return;
        }
        sendingGift = true;
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("user_id", "" + chatTarget.mId);
        params.put("gid", present.getId() + "");
        params.put("num", count + "");
        AppAsyncHttpHelper.httpsGet("/app/paycall/send_gift.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                handleResult(isSuccess, (JSONObject) data);
            }

            public void handleResult(boolean isSuccess, JSONObject result) {
                sendingGift = false;
                if (!isSuccess || result == null) {
                    ApplicationUtil.showToast(ChatActivity.this, "网络连接不可用");
                    return;
                }
                JSONObject data = result.optJSONObject("data");
                if (result.optInt("code") == 200 && data != null) {
                    if (data.optInt("result") == 1) {
                        FirstChatGiftManager.getInstance().addSendGiftId(chatTarget.mId + "");
                        AppUser.getInstance().getUser().setGiftCount(balance - cost);
                        presentPanel.setBalance(AppUser.getInstance().getUser().getGiftCount());
                        ChatMessage gift = new ChatMessage(chatTarget.mId);
                        gift.mContentType = ChatMessage.MSG_TYPE_GIFT;
                        gift.mContent = present.getName() + "x" + count + "<nu>" + present.getImg();
                        gift.mIsMine = true;
                        gift.mIsRead = 1;
                        gift.mTime = System.currentTimeMillis();
                        appendAndStore(gift);
                        return;
                    } else if (data.optInt("result") == 3) {
                        ApplicationUtil.showToast(ChatActivity.this, result.optString("desc"));
                        showRechargeDialog();
                        return;
                    }
                }
                ApplicationUtil.showToast(ChatActivity.this, result.optString("desc"));
            }
        });
    }

    /**
     * Sends the gift a request message asks for: its content is the gift JSON that ChatManager
     * builds.
     */
    private void sendRequestedGift(ChatMessage message) {
        try {
            JSONObject json = new JSONObject(message.mContent);
            Present present = new Present();
            present.setId(json.optInt("id"));
            present.setName(json.optString("name"));
            present.setImg(json.optString("img"));
            present.setPrice(json.optInt("price"));
            present.setCount(json.optInt("count", 1));
            onPresent(present);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHideEnd() {
        panelShowing = false;
    }

    @Override
    public void onShowStart() {
        panelShowing = true;
        presentPanel.setBalance(AppUser.getInstance().getUser().getGiftCount());
    }

    /* leaving */

    @Override
    public void onBackPressed() {
        if (panelShowing) {
            presentPanel.hidePanel();
        } else if (switchPanel.getVisibility() == View.VISIBLE) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(switchPanel);
        } else {
            close();
        }
    }

    /**
     * Opened from a mail notice, the screen hands "back2Mail" back so MainActivity shows the mail
     * tab.
     */
    private void close() {
        if (back2Mail) {
            Intent data = new Intent();
            data.putExtra("back2Mail", true);
            setResult(RESULT_OK, data);
        }
        refreshMailList();
        LokApp.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatTarget != null) {
            LokApp.getInstance().setChatActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopVoice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (LokApp.getInstance().getChatActivity() == this) {
            LokApp.getInstance().setChatActivity(null);
        }
        if (keyboardListener != null) {
            KeyboardUtil.detach(this, keyboardListener);
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (voiceDialog != null) {
            voiceDialog.dismiss();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Received messages on the left, sent ones on the right. A time line heads a message that
     * comes more than five minutes after the one before it.
     */
    private class MessageAdapter extends BaseAdapter {
        private final SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd HH:mm");

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).mIsMine ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChatMessage message = getItem(position);
            MessageHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this).inflate(message.mIsMine
                        ? R.layout.item_chat_right : R.layout.item_chat_left, parent, false);
                holder = new MessageHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MessageHolder) convertView.getTag();
            }

            long previous = position > 0 ? getItem(position - 1).mTime : 0;
            if (position == 0 || message.mTime - previous > TIME_LINE_INTERVAL) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeUtil.isToday(message.mTime) ? TimeUtil.getTodayTime(message.mTime)
                        : TimeUtil.getFormatTime(message.mTime, dayFormat));
            } else {
                holder.timeText.setVisibility(View.GONE);
            }

            bindHead(holder.headImage, message.mIsMine);

            holder.contentText.setVisibility(View.GONE);
            holder.voiceLayout.setVisibility(View.GONE);
            holder.pictureImage.setVisibility(View.GONE);
            holder.answerLayout.setVisibility(View.GONE);
            holder.contentText.setOnClickListener(null);
            holder.pictureImage.setOnClickListener(null);

            if (message.isVoice()) {
                holder.voiceLayout.setVisibility(View.VISIBLE);
                holder.voiceTimeText.setText(message.mVoiceTime + "''" + (message == playingMessage ? " ▶" : ""));
                holder.voiceUnread.setVisibility(!message.mIsMine && message.mIsRead == 0 ? View.VISIBLE : View.GONE);
                holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVoice(message);
                    }
                });
            } else if (message.isPicture()) {
                holder.pictureImage.setVisibility(View.VISIBLE);
                ImageHelper.loadImage(message.mContent, holder.pictureImage, R.drawable.bg_home_place_holder);
                holder.pictureImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("picUrl", message.mContent);
                        ApplicationUtil.jumpToActivity(ChatActivity.this, PhotoViewActivity.class, bundle);
                    }
                });
            } else if (message.isPresent()) {
                // Gift content is "name x count<nu>image url".
                String[] parts = message.mContent == null ? new String[]{""} : message.mContent.split("<nu>");
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText("[礼物] " + parts[0]);
                if (parts.length > 1) {
                    holder.pictureImage.setVisibility(View.VISIBLE);
                    ImageHelper.loadImage(parts[1], holder.pictureImage, R.drawable.ic_present_placehold);
                }
            } else if (message.isRequestPresent() || message.isSysRequestPresent()) {
                bindRequestPresent(holder, message);
            } else if (message.isPhoto()) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText("[私密消息]");
            } else {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(message.mContent == null ? "" : Html.fromHtml(message.mContent));
            }

            if (!message.mIsMine && message.chatType == 10001 && !message.isHasAnwser()
                    && !TextUtils.isEmpty(message.getAnswer_one())) {
                holder.answerLayout.setVisibility(View.VISIBLE);
                holder.answerOneText.setText(message.getAnswer_one());
                holder.answerTwoText.setText(message.getAnswer_two());
                holder.answerTwoText.setVisibility(TextUtils.isEmpty(message.getAnswer_two()) ? View.GONE : View.VISIBLE);
                holder.answerOneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerQuestion(message, 1);
                    }
                });
                holder.answerTwoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerQuestion(message, 2);
                    }
                });
            }
            return convertView;
        }

        private void bindHead(ImageView headImage, boolean mine) {
            if (mine) {
                int placeholder = AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_male : R.drawable.ic_head_female;
                ImageHelper.loadCircleImage(AppUser.getInstance().getUser().getAvatarUrl(), headImage, placeholder);
            } else if (chatTarget.mId == ChatUser.ASISTAN_ID) {
                ImageHelper.loadCircleImage("", headImage, R.drawable.ico_llzs);
            } else if (chatTarget.mId == ChatUser.MATCHMAKER_ID) {
                ImageHelper.loadImage("", headImage, R.drawable.img_matchmaker_head);
            } else {
                int placeholder = AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_female : R.drawable.ic_head_male;
                ImageHelper.loadCircleImage(chatTarget.mHeadImageUrl, headImage, placeholder);
            }
        }

        /**
         * A request message holds the gift JSON: its tip is shown with the gift, and a tap on a
         * received request sends that gift.
         */
        private void bindRequestPresent(MessageHolder holder, final ChatMessage message) {
            holder.contentText.setVisibility(View.VISIBLE);
            try {
                JSONObject json = new JSONObject(message.mContent);
                holder.contentText.setText(json.optString("tip") + " [" + json.optString("name") + "x" + json.optInt("count", 1) + "]");
                String img = json.optString("img");
                if (!TextUtils.isEmpty(img)) {
                    holder.pictureImage.setVisibility(View.VISIBLE);
                    ImageHelper.loadImage(img, holder.pictureImage, R.drawable.ic_present_placehold);
                }
            } catch (Exception e) {
                holder.contentText.setText("[悄悄话]");
                return;
            }
            if (!message.mIsMine) {
                View.OnClickListener sendListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendRequestedGift(message);
                    }
                };
                holder.contentText.setOnClickListener(sendListener);
                holder.pictureImage.setOnClickListener(sendListener);
            }
        }
    }

    private static class MessageHolder {
        TextView timeText;
        ImageView headImage;
        TextView contentText;
        View voiceLayout;
        TextView voiceTimeText;
        View voiceUnread;
        ImageView pictureImage;
        View answerLayout;
        TextView answerOneText;
        TextView answerTwoText;

        MessageHolder(View v) {
            timeText = (TextView) v.findViewById(R.id.tv_chat_time);
            headImage = (ImageView) v.findViewById(R.id.img_chat_head);
            contentText = (TextView) v.findViewById(R.id.tv_chat_content);
            voiceLayout = v.findViewById(R.id.ll_chat_voice);
            voiceTimeText = (TextView) v.findViewById(R.id.tv_chat_voice_time);
            voiceUnread = v.findViewById(R.id.v_chat_voice_unread);
            pictureImage = (ImageView) v.findViewById(R.id.img_chat_picture);
            answerLayout = v.findViewById(R.id.ll_chat_answer);
            answerOneText = (TextView) v.findViewById(R.id.tv_chat_answer_one);
            answerTwoText = (TextView) v.findViewById(R.id.tv_chat_answer_two);
        }
    }
}
