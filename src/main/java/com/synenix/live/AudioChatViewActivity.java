/*
 * Runs one voice call with another user: it reads a Call from the intent, shows the peer, creates
 * the RTC audio engine and the ITelnetEngine signalling engine, then places or answers the call.
 * Signalling callbacks in telnetCallback join the audio channel, drive the call timer and end the
 * call. RtcEventHolder reacts to the remote user joining by stopping the ringtone, starting the
 * timer and doing one-time setup. The flags connected, waitingFirstJoin, hangupAllowed and
 * femaleHangupAllowed are written by both callback sets and read by onClick, onPresent and
 * NoRespondHandler. Gifts load lazily into the panel, and onPresent refreshes the balance before
 * each send. The engines must exist before any channel join, and finish and onDestroy both release
 * them.
 */
package com.synenix.live;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.fragment.BeComeNobleFragment;
import com.synenix.live.present.Executor;
import com.synenix.live.present.Logger;
import com.synenix.live.present.adapter.PresentAdapter;
import com.synenix.live.present.bean.Present;
import com.synenix.live.present.widget.PresentFrameLayout;
import com.synenix.live.present.widget.PresentPanel;
import com.synenix.live.receiver.PresentReceiver;
import com.synenix.live.util.AnimatorUtil;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.DialogFragmentHelper;
import com.synenix.live.util.FirstChatGiftManager;
import com.synenix.live.util.ITelnetEngine;
import com.synenix.live.util.ITelnetEventCallback;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.SVGAUtils;
import com.synenix.live.util.TimeUtil;
import com.synenix.live.widget.CircleLoadingDialog;
import com.synenix.live.widget.CountdownView;
import com.synenix.live.widget.ThemeDialog;
import com.opensource.svgaplayer.SVGAImageView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own buttons, to combo starts from the Executor it builds with itself as listener,
 * and to present panel actions (charge, present, show and hide).
 */
public class AudioChatViewActivity extends BaseActivity
        implements View.OnClickListener, Executor.OnComboStart, PresentPanel.onActionListener {
    /**
     * Message code for the one-second no-response tick. onCall sends it once, and NoRespondHandler
     * then re-posts it to itself.
     */
    public static final int CALL_END_NO_RESPOND = 0x83;

    /**
     * Kept in a field so onDestroy can drop pending ticks and clear it.
     */
    private Handler handler = new NoRespondHandler(this);

    private ImageView bigAvatar;
    private ImageView smallAvatar;
    private TextView nameText;
    private View iconsLayout;
    private RelativeLayout connectingLayout;
    private TextView priceText;
    private TextView timeText;
    private RelativeLayout paymentLayout;
    private ImageView cancelButton;
    private ImageView microphoneButton;
    private ImageView speakerButton;
    private PresentPanel presentPanel;
    private PresentFrameLayout presentFrame;
    private CountdownView countdownView;
    private LinearLayout countDownLayout;

    private SVGAImageView svgaGiftView;
    /**
     * Read from the "CALL" extra. When the extra is absent, initViews skips every part of call
     * setup, so no engine is created.
     */
    private Call call;
    /**
     * Sum of price times count for gifts: added on each successful send and, for sex 2 users, on
     * each combo start.
     */
    private int giftSpent;
    private TextView hangOffTipsText;
    private CircleLoadingDialog loadingDialog;
    /**
     * Set while a send_gift request is in flight, so a second tap is dropped. The request's
     * callback clears it whatever the outcome.
     */
    private boolean sendingGift;

    private RtcEngine rtcEngine;
    /**
     * Owns the RTC event handler, which reaches this activity only through a weak reference.
     */
    private RtcEventHolder rtcHolder;
    private ITelnetEngine telnetEngine;
    private Executor executor;
    private Logger logger;
    private PresentAdapter presentAdapter;
    private PresentReceiver presentReceiver;
    private MediaPlayer ringPlayer;

    /**
     * Mirrors the panel state through onShowStart and onHideEnd. togglePresentPanel reads it to
     * choose between show and hide.
     */
    private boolean panelShowing;
    /**
     * Stays true until the first onUserJoined. While it is true, gifts are refused, and clearing
     * it makes the join setup run once.
     */
    private boolean waitingFirstJoin = true;
    private boolean microphoneMuted = false;
    private boolean speakerOn = false;
    /**
     * Set by onAnswer and onUserJoined. Cleared by onGuide and by call or answer errors. It
     * decides whether cancel closes the screen at once, and it stops the no-response tick.
     */
    private boolean connected;
    /**
     * Hangup gate for sex 1 users: closed on connect and reopened 3000 ms later.
     */
    private boolean hangupAllowed = true;
    /**
     * Hangup gate for sex 2 users: closed on connect and reopened only when the timer reaches 60
     * seconds.
     */
    private boolean femaleHangupAllowed = true;

    /**
     * Counts no-response ticks. Only NoRespondHandler reads and increments it.
     */
    public int noRespondCount = 0;
    /**
     * Read from the "is_free" extra. For sex 1 users it shows the countdown layout and starts the
     * 30-second countdown. It is also passed on to PaymentActivity.
     */
    private boolean isFree = false;

    /**
     * Signalling events for the call. Most of them return early once the activity is finishing, so
     * late events do not touch released views or engines.
     */
    private final ITelnetEventCallback telnetCallback = new ITelnetEventCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onCall(int callType, int channelId, String channelName) {
            if (isFinishing()) return;
            // Only callType 1 is acted on. The channel id is stored as the call id before joining
            // because joinChannel reads getCallId for its second argument.
            if (callType == 1) {
                call.setCallId(channelId);
                joinAudioChannel(channelName);
                timeText.setVisibility(View.VISIBLE);
                startRingtone();
                // The first tick fires immediately. The handler keeps rescheduling it every second
                // until connected becomes true.
                handler.sendEmptyMessage(CALL_END_NO_RESPOND);
            }
        }

        @Override
        public void onAnswer(int answerType, String channelName) {
            if (isFinishing()) return;
            // Only answerType 1 is acted on. It marks the call connected, joins the channel,
            // starts the call timer and begins the answer keep-alive.
            if (answerType == 1) {
                connected = true;
                joinAudioChannel(channelName);
                telnetEngine.startTimer();
                telnetEngine.answerAlive();
                timeText.setVisibility(View.VISIBLE);
                // Both hangup gates close here. The sex 1 gate reopens after 3000 ms through a
                // post on the cancel button. The sex 2 gate stays closed until onTimeCount reaches
                // 60.
                hangupAllowed = false;
                femaleHangupAllowed = false;
                cancelButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hangupAllowed = true;
                    }
                }, 3000);
            }
        }

        @Override
        public void onTimeCount(int total) {
            // total is in seconds. For example, 75 shows as "01:15".
            timeText.setText(formatTime(total));
            // For sex 2 users, the tip hides and hangup unlocks once 60 seconds have passed. This
            // repeats on every later tick with the same effect.
            if (AppUser.getInstance().getUser().getSex() == 2 && total >= 60) {
                hangOffTipsText.setVisibility(View.GONE);
                femaleHangupAllowed = true;
            }
        }

        @Override
        public void onHangup(JSONObject json, String result) {
            Log.d("***+", "onHangup: result=" + json);
            if (isFinishing()) return;
            // Builds the end-of-call summary from the server payload, or just closes the screen
            // when the payload is null.
            handleCallEnd(json, result);
        }

        @Override
        public void onTimeout() {
            Log.d("***+", "onTimeout: 60秒没响应");
            // Closes the screen without a payment summary.
            finish();
        }

        @Override
        public void onPollingTimeout() {
            Log.d("***+", "onPollingTimeout: 已经有6次没上报给服务器本地状态了");
            // Only shows a toast. The call and the screen stay as they are.
            ApplicationUtil.showToast(getBaseContext(), "网络不太给力");
        }

        @Override
        public void onPollingResume() {
            Log.d("***+", "onPollingResume: 网络突然恢复了");
        }

        @Override
        public void onGuide() {
            // Clears connected, hands the caller RESULT_OK with "guide" set to true, and closes
            // the screen.
            connected = false;
            Intent intent = new Intent();
            intent.putExtra("guide", true);
            setResult(RESULT_OK, intent);
            finish();
        }

        // ERROR_HANGUP keeps the screen open. It leaves the channel and re-enables the cancel button
        // that a connected hangup disabled. ERROR_CALL, ERROR_ANSWER, ERROR_LAUNCH_ALIVE and
        // ERROR_ANSWER_ALIVE close the screen, and ERROR_CALL and ERROR_ANSWER clear connected
        // first. The message toast is shown for every type, known or not.
        @Override
        public void onError(int type, String msg) {
            Log.e("***+", "onError: type=" + type + ',' + "content=" + msg);
            if (isFinishing()) return;
            switch (type) {
                case ITelnetEngine.ERROR_HANGUP:
                    leaveChannel();
                    cancelButton.setClickable(true);
                    break;
                case ITelnetEngine.ERROR_CALL:
                    connected = false;
                    finish();
                    break;
                case ITelnetEngine.ERROR_ANSWER:
                    connected = false;
                    finish();
                    break;
                case ITelnetEngine.ERROR_LAUNCH_ALIVE:
                    finish();
                    break;
                case ITelnetEngine.ERROR_ANSWER_ALIVE:
                    finish();
                    break;
                default:
                    break;
            }
            ApplicationUtil.showToast(AudioChatViewActivity.this, msg);
        }
    };

    /**
     * Handles gift broadcasts. Only a non-null present whose callId matches this call is played as
     * a combo, shown as an SVGA effect and logged under the peer's name. It is registered only for
     * sex 2 users, in the first onUserJoined.
     */
    private PresentReceiver.OnReceiveListener presentListener = new PresentReceiver.OnReceiveListener() {
        @Override
        public void onReceive(int callId, Present present) {
            if (call != null && call.getCallId() == callId && present != null) {
                if (executor != null) executor.execute(present);
                SVGAUtils.getInstance().addGiftData(present, svgaGiftView, AudioChatViewActivity.this);
                if (logger != null) logger.log(call.getAVideo().getName(), present);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request must come before setContentView. The window flags keep the screen
        // on and let the call show over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_audio_online);
        initViews();
    }

    @Override
    public void finish() {
        if (call != null) {
            if (!call.isReceiver()) {
                if (!call.isFromGroup()) {
                }
            }
        }
        // Releases the RTC engine here as well as in onDestroy. Setting the field to null makes
        // the later release skip.
        if (rtcEngine != null) {
            leaveChannel();
            RtcEngine.destroy();
            rtcEngine = null;
        }
        super.finish();
    }

    /**
     * Binds the views and wires the clicks, then reads the extras. Only when a Call is present
     * does it fill in the peer and start the call.
     */
    private void initViews() {
        bigAvatar = findViewById(R.id.iv_big);
        smallAvatar = findViewById(R.id.iv_small);
        nameText = findViewById(R.id.tv_name);
        connectingLayout = findViewById(R.id.layout_connecting);
        priceText = findViewById(R.id.tv_price);
        timeText = findViewById(R.id.tv_time);
        paymentLayout = findViewById(R.id.layout_payment);
        hangOffTipsText = (TextView) findViewById(R.id.tv_hang_off_tips);
        cancelButton = findViewById(R.id.iv_cancel);
        microphoneButton = findViewById(R.id.iv_microphone);
        speakerButton = findViewById(R.id.iv_speaker);
        presentPanel = findViewById(R.id.panel);
        presentFrame = findViewById(R.id.frame);
        svgaGiftView = findViewById(R.id.svga_super_gift);
        iconsLayout = findViewById(R.id.layout_icons);
        logger = findViewById(R.id.logger);
        countdownView = (CountdownView) findViewById(R.id.countdown_view);
        countDownLayout = findViewById(R.id.ll_count_down);
        cancelButton.setOnClickListener(this);
        microphoneButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        findViewById(R.id.iv_present).setOnClickListener(this);
        isFree = getIntent().getBooleanExtra("is_free", false);
        call = (Call) getIntent().getSerializableExtra("CALL");
        if (call != null) {
            // Combo animations are drawn into presentFrame, and combo starts come back to
            // onComboStart.
            executor = new Executor.ExecutorBuilder().build(this, this, presentFrame);
            // The blurred background loads after the first layout pass. The listener then removes
            // itself so it runs only once. API 16 renamed the removal method, hence the version
            // branch.
            ViewTreeObserver vto = bigAvatar.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ImageHelper.loadBlurImage(
                            call.getAVideo().getAvatar(),
                            bigAvatar,
                            5,
                            R.drawable.bg_app);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        bigAvatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        bigAvatar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // The placeholder picture depends on the peer's sex value.
            int placeholder = call.getAVideo().getSex() == 2 ?
                    R.drawable.ic_head_female : R.drawable.ic_head_male;
            ImageHelper.loadCircleImage(
                    call.getAVideo().getAvatar(),
                    smallAvatar,
                    placeholder);
            nameText.setText(call.getAVideo().getName());
            // Sex 2 users see income per minute from calcIncome and have the present button
            // hidden. Other users see the peer's audio price in coins per minute.
            if (AppUser.getInstance().getUser().getSex() == 2) {
                double income = calcIncome(call.getAVideo().getAudioPrice());
                priceText.setText(income + "元/分钟");
                findViewById(R.id.iv_present).setVisibility(View.INVISIBLE);
            } else {
                priceText.setText(call.getAVideo().getAudioPrice() + "金币/分钟");
            }
            paymentLayout.setVisibility(View.GONE);
            startCall();
        }
        // Evaluated even when there is no Call. The countdown layout shows only for free calls by
        // sex 1 users.
        countDownLayout.setVisibility(isFree && AppUser.getInstance().getUser().getSex() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The engines are created first. The caller side starts the call, and the receiver side
     * answers with the call id from the intent. Joining the channel waits for onCall or onAnswer.
     */
    private void startCall() {
        initEngine();
        if (!call.isReceiver()) {
            telnetEngine.call();
        } else {
            telnetEngine.answer(call.getCallId());
        }
    }

    /**
     * Any failure while creating either engine becomes a RuntimeException that carries the stack
     * trace, so setup errors crash the screen instead of leaving null engines.
     */
    private void initEngine() {
        try {
            rtcHolder = new RtcEventHolder(this);
            rtcEngine = RtcEngine.create(getApplicationContext(), "11111111111111111111111111111111", rtcHolder.eventHandler);
            telnetEngine = ITelnetEngine.ITelnetEngineBuilder.create(this, call, telnetCallback);
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Video is disabled and audio enabled before every join, so the channel is audio-only.
     */
    private void joinAudioChannel(String channel) {
        setupAudio();
        joinChannel(channel);
    }

    private void setupAudio() {
        rtcEngine.disableVideo();
        rtcEngine.enableAudio();
    }

    private void joinChannel(String channel) {
        // The call id is read at this point, so onCall must store it before joining. The user's id
        // is passed as the uid.
        rtcEngine.joinChannel(channel, call.getCallId() + "", "Extra Optional Data", AppUser.getInstance().getUser().getId());
    }

    private void leaveChannel() {
        rtcEngine.leaveChannel();
    }

    /**
     * Minutes are not capped at 59, and each part is zero-padded only below 10. For example, 3725
     * seconds gives "62:05".
     */
    private String formatTime(int seconds) {
        int minutes = seconds / 60;
        seconds = seconds % 60;
        String t1 = minutes + "";
        String t2 = seconds + "";
        if (minutes < 10) t1 = "0" + t1;
        if (seconds < 10) t2 = "0" + t2;
        return t1 + ':' + t2;
    }

    /**
     * Checks the activity stack for an unfinished NobleActivity. If it finds one, the payment
     * screen is not opened.
     */
    private void handleCallEnd(JSONObject json, final String result) {
        boolean isAllow = true;
        for (Activity activity : LokApp.getInstance().getActivityStack()) {
            if (activity instanceof NobleActivity && !activity.isFinishing()) isAllow = false;
        }
        // A null payload only closes the screen. No channel leave is made here because finish
        // leaves it.
        if (json == null) {
            finish();
            return;
        }
        leaveChannel();
        final String nickName = call.getAVideo().getName();
        final int callId = call.getCallId();
        final String avater = call.getAVideo().getAvatar();
        // optInt turns missing keys into 0, so the summary always has every field.
        final int totalTime = json.optInt("total_time");
        int priceS = json.optInt("price");
        final int amountS = json.optInt("amount");
        int accountS = json.optInt("account");
        int giftAmount = json.optInt("gift_amount");
        final Bundle bundle = new Bundle();
        bundle.putString("nickName", nickName);
        bundle.putInt("callId", callId);
        bundle.putString("avatar", avater);
        bundle.putInt("totalTime", totalTime);
        bundle.putInt("priceS", priceS);
        bundle.putInt("amountS", amountS);
        bundle.putInt("accountS", accountS);
        bundle.putInt("presentS", giftAmount);
        bundle.putString("desc", result);
        bundle.putBoolean("is_free", isFree);
        // Records the call length as a chat message, marked as sent by self on the caller side.
        insertLocalMessage("语音通话时长 " + TimeUtil.formatTotalView(totalTime), !call.isReceiver());
        if (isAllow) ApplicationUtil.jumpToActivity(this, PaymentActivity.class, bundle);
        LokApp.getInstance().removeActivity(this);
    }

    // Income shown to the callee: 40% of the own audio price (per 100), rounded to two decimals.
    private double calcIncome(int price) {
        // Example: an own audio price of 250 gives 250 / 100 * 0.40 = 1.0. A price of 333 gives
        // 1.332, which rounds to 1.33.
        double audioPrice = AppUser.getInstance().getUser().getAudioPrice();
        double percent = audioPrice / 100 * 0.40;
        BigDecimal b = new BigDecimal(percent);
        return b.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Plays the bundled ring file in a loop. The asset descriptor is closed right after
     * setDataSource. On an IOException the trace is printed and the call goes on without a ring.
     */
    private void startRingtone() {
        ringPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("ring_pure_music.amr");
            ringPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing and nulling makes repeated calls from cancel, the first join and onDestroy no-ops.
     */
    private void stopRingtone() {
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    public int getCallId() {
        return call.getCallId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Flips the mute flag, sends it to the engine and swaps the icon to match. Nothing
            // happens without an engine.
            case R.id.iv_microphone:
                if (rtcEngine != null) {
                    microphoneButton.setClickable(false);
                    microphoneMuted = !microphoneMuted;
                    rtcEngine.muteLocalAudioStream(microphoneMuted);
                    if (microphoneMuted) {
                        microphoneButton.setBackgroundResource(R.drawable.ic_microphone_off);
                    } else {
                        microphoneButton.setBackgroundResource(R.drawable.ic_microphone_on);
                    }
                    microphoneButton.setClickable(true);
                }
                break;
            // Flips the speakerphone flag, sends it to the engine and swaps the icon for that
            // state.
            case R.id.iv_speaker:
                if (rtcEngine != null) {
                    speakerButton.setClickable(false);
                    speakerOn = !speakerOn;
                    rtcEngine.setEnableSpeakerphone(speakerOn);
                    if (speakerOn) {
                        speakerButton.setBackgroundResource(R.drawable.ic_speaker_off);
                    } else {
                        speakerButton.setBackgroundResource(R.drawable.ic_speaker_on);
                    }
                    speakerButton.setClickable(true);
                }
                break;
            case R.id.iv_cancel:
                // Sex 2 users are blocked with a toast until 60 seconds of talk have passed. Sex 1
                // users are silently ignored during the first 3 seconds. Other sex values pass
                // both gates.
                if (AppUser.getInstance().getUser().getSex() == 2) {
                    if (!femaleHangupAllowed) {
                        ApplicationUtil.showToast(this, "需要经过1分钟才能挂断");
                        break;
                    }
                } else if (AppUser.getInstance().getUser().getSex() == 1) {
                    if (!hangupAllowed) break;
                }
                stopRingtone();
                // When connected, the button is disabled and the screen waits for onHangup, while
                // ERROR_HANGUP makes the button clickable again. When not connected, the screen
                // closes and a cancelled message is recorded. Signalling is told about the hangup
                // in both cases.
                if (connected) {
                    cancelButton.setClickable(false);
                } else {
                    finish();
                    insertLocalMessage("已取消", true);
                }
                telnetEngine.uiHangup();
                break;
            case R.id.iv_present:
                showPresentPanel();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRingtone();
        if (rtcEngine != null) {
            leaveChannel();
            RtcEngine.destroy();
            rtcEngine = null;
        }
        if (telnetEngine != null) {
            ITelnetEngine.ITelnetEngineBuilder.destroy();
            telnetEngine = null;
        }
        if (presentReceiver != null) {
            unregisterReceiver(presentReceiver);
            presentReceiver = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        Log.d("***+", "onDestroy: ***+");
    }

    @Override
    public void onCharge() {
        goToMembership();
    }

    @Override
    public void onPresent(final Present present) {
        // Gifts are refused until the remote user first joins, and a null present is ignored. The
        // gift balance is then fetched again before any send.
        if (waitingFirstJoin) {
            ApplicationUtil.showToast(this, "通话开始才能赠送对方礼物");
            return;
        }
        if (present == null) return;
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                handleResult(isSuccess, (JSONObject) result);
            }

            public void handleResult(boolean isSuccess, JSONObject result) {
                if (isSuccess && result.optInt("code") == 200) {
                    JSONObject json = result.optJSONObject("data");
                    if (json.optInt("result") == 1) {
                        // If gift_count is not numeric, the parse error is printed and the
                        // previous count is kept.
                        String s_count= json.optJSONObject("msg").optString("gift_count");
                        try {
                            int count= Integer.parseInt(s_count);
                            AppUser.getInstance().getUser().setGiftCount(count);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int time = Integer.parseInt(timeText.getText().toString().split(":")[0]);
                        int balance = AppUser.getInstance().getUser().getGiftCount();
                        // Cost is price times count. For example, price 10 and count 3 cost 30, so
                        // a balance of 25 only shows the low-balance toast and sends nothing.
                        int gift_price = present.getPrice() * present.getCount();
                        int Video_price = call.getAVideo().getVideoPrice();
                        int Time_all_price = (time + 1) * (Video_price);
                        if(balance<gift_price){
                            ApplicationUtil.showToast(AudioChatViewActivity.this, "呀~余额不足了呢~");
                        }else {
                            // A tap during an in-flight send does nothing, with no message.
                            if (!sendingGift) {
                                sendingGift = true;
                                // The request carries the peer id, the gift id, the count and the
                                // call id.
                                AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                                params.put("user_id", call.getAVideo().getId());
                                params.put("gid", present.getId() + "");
                                params.put("num", present.getCount() + "");
                                params.put("call_id", call.getCallId() + "");
                                AppAsyncHttpHelper.httpsGet("/app/paycall/send_gift.php", params, new AsyncHttpHelper.OnHttpListener() {
                                    @Override
                                    public void onHttpListener(boolean isSuccess, Object result) {
                                        handleResult(isSuccess, (JSONObject) result);
                                    }

                                    public void handleResult(boolean isSuccess, JSONObject result) {
                                        // Cleared first, so the next gift can be sent whatever the
                                        // result.
                                        sendingGift = false;
                                        if (isSuccess) {
                                            // On code 200 the peer is recorded as gifted and the
                                            // SVGA effect plays before the result status is
                                            // checked.
                                            if (result.optInt("code") == 200 ) {
                                                FirstChatGiftManager.getInstance().addSendGiftId(call.getAVideo().getId() + "");
                                                JSONObject json = result.optJSONObject("data");
                                                SVGAUtils.getInstance().addGiftData(present, svgaGiftView, AudioChatViewActivity.this);
                                                if (json != null) {
                                                    int status = json.optInt("result");
                                                    switch (status) {
                                                        // Status 1 subtracts the cost locally from the
                                                        // balance fetched before the send, then plays the
                                                        // combo, updates the panel and logs the gift under
                                                        // the user's own name. The return skips the desc
                                                        // toast.
                                                        case 1:
                                                            AppUser.getInstance().getUser().setGiftCount(balance - gift_price);
                                                            giftSpent += gift_price;
                                                            if (executor != null) executor.execute(present);
                                                            if (presentPanel != null) presentPanel.setBalance(AppUser.getInstance().getUser().getGiftCount());
                                                            if (logger != null) logger.log(AppUser.getInstance().getUser().getName(), present);
                                                            return;
                                                        case 3:
                                                            // Status 3 offers recharge, with the server's desc
                                                            // as the message.
                                                            showRechargeDialog(result.optString("desc"));
                                                            return;
                                                    }
                                                }
                                            }
                                            // Any other outcome with a response shows the server's
                                            // desc text.
                                            ApplicationUtil.showToast(AudioChatViewActivity.this, result.optString("desc"));
                                        } else {
                                            ApplicationUtil.showToast(AudioChatViewActivity.this, "网络连接不可用");
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onShowStart() {
        // Refreshes the panel balance and hides the icons and timer while the panel is open.
        // onHideEnd restores them.
        panelShowing = true;
        if (presentPanel != null) presentPanel.setBalance(AppUser.getInstance().getUser().getGiftCount());
        iconsLayout.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
    }

    @Override
    public void onHideEnd() {
        panelShowing = false;
        iconsLayout.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComboStart(Present present) {
        // Only sex 2 users add combo gifts to giftSpent.
        if (present != null && AppUser.getInstance().getUser().getSex() == 2) {
            giftSpent += present.getPrice() * present.getCount();
            DecimalFormat df = new DecimalFormat("0.00");
            String d = df.format(calcIncome(giftSpent));
        }
    }

    /**
     * If the chat screen is open on this peer, the message goes into it at once. It is always
     * saved to the call log asynchronously. The peer id must be numeric, or parseInt throws.
     */
    public void insertLocalMessage(String text, boolean isSelf) {
        if (LokApp.getInstance().getChatActivity() != null
                && LokApp.getInstance().getChatActivity().isCurrTarget(Integer.parseInt(call.getAVideo().getId()))) {
            LokApp.getInstance().getChatActivity().insertAudioMsg(text, isSelf, -1);
        }
        ChatUser user = buildChatUser();
        ChatManager.asyncSaveAVideoLog(AppUser.getInstance().getUser().getId(), user, text, isSelf, -1);
    }

    /**
     * Copies the peer's id, prices, name, avatar and level into a ChatUser with user type 0,
     * enabled.
     */
    private ChatUser buildChatUser() {
        ChatUser user = new ChatUser();
        user.mId = Integer.parseInt(call.getAVideo().getId());
        user.mUserType = 0;
        user.mEnable = true;
        user.mVideoPrice = call.getAVideo().getVideoPrice();
        user.mAudioPrice = call.getAVideo().getAudioPrice();
        user.mNickname = call.getAVideo().getName();
        user.mHeadImageUrl = call.getAVideo().getAvatar();
        user.mLevel = call.getAVideo().getLevel();
        return user;
    }

    /**
     * The loading dialog is created once, cannot be cancelled and is reused. It is dismissed on
     * any response.
     */
    private void loadGiftList() {
        if (loadingDialog == null) {
            loadingDialog = new CircleLoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        AppAsyncHttpHelper.httpsGet("/app/paycall/gift_list.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                handleResult(isSuccess, (JSONObject) result);
            }

            public void handleResult(boolean isSuccess, JSONObject result) {
                loadingDialog.dismiss();
                if (!isSuccess) {
                    ApplicationUtil.showToast(AudioChatViewActivity.this, "网络连接不可用");
                } else {
                    // On success the frame is linked to the user's own nickname, the adapter and
                    // click listener are set, and the panel opens. An empty list or a bad status
                    // falls through to the desc toast.
                    if (result.optInt("code") == 200) {
                        JSONObject json = result.optJSONObject("data");
                        if (json != null ) {
                            if (json.optInt("result") == 1) {
                                JSONArray array = json.optJSONArray("msg");
                                if (array != null) {
                                    List<Present> presents = parsePresents(array);
                                    if (presents != null && presents.size() > 0) {
                                        presentFrame.linkUser(AppUser.getInstance().getUser().getNickName());
                                        presentAdapter = new PresentAdapter(AudioChatViewActivity.this, presents);
                                        presentPanel.setAdapter(presentAdapter);
                                        presentPanel.setOnItemClickListener(AudioChatViewActivity.this);
                                        togglePresentPanel();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    ApplicationUtil.showToast(AudioChatViewActivity.this, result.optString("desc"));
                }
            }
        });
    }

    /**
     * Entries that are not objects are skipped. Missing fields come out as 0 or an empty string.
     * The method returns null only for a null array.
     */
    private List<Present> parsePresents(JSONArray array) {
        List<Present> presents = null;
        if (array != null) {
            presents = new ArrayList<Present>();
            for (int i = 0, len = array.length(); i < len; i++) {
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

    /**
     * The first tap loads the list. Later taps toggle the panel. If loading fails, the adapter
     * stays null, so the next tap tries again.
     */
    private void showPresentPanel() {
        if (presentAdapter == null) {
            loadGiftList();
        } else {
            togglePresentPanel();
        }
    }

    /**
     * panelShowing is updated by the panel callbacks, not here.
     */
    private void togglePresentPanel() {
        if (presentPanel != null) {
            if (panelShowing) {
                presentPanel.hidePanel();
            } else {
                presentPanel.showPanel();
            }
        }
    }

    private void hidePresentPanel() {
        if (presentPanel != null && panelShowing) {
            presentPanel.hidePanel();
        }
    }

    /**
     * Tag 1 is the second item, which opens the membership screen. The first item only closes the
     * dialog.
     */
    private void showRechargeDialog(String tips) {
        new ThemeDialog(this)
                .setMessageTips(tips)
                .setItems(new String[]{"考虑下", "马上充值"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int tag) {
                        if (tag == 1) {
                            goToMembership();
                        }
                    }
                })
                .show();
    }

    /**
     * Passes the fixed index and order values as they stand plus the peer id as orderRobotId, then
     * closes the gift panel.
     */
    private void goToMembership() {
        Bundle bundle = new Bundle();
        bundle.putInt("INDEX", 1);
        bundle.putInt("orderFromType", 46);
        bundle.putInt("orderRobotId", Integer.parseInt(call.getAVideo().getId()));
        ApplicationUtil.jumpToActivity(this, MembershipActivity.class, bundle);
        hidePresentPanel();
    }

    /**
     * Holds the activity through a weak reference and ignores ticks once it is gone. Each tick
     * while not connected checks the count and then increments it, so the close happens on the
     * tick that finds 65, about 65 seconds after onCall. Once connected is true, no new tick is
     * posted.
     */
    private static class NoRespondHandler extends Handler {
        private WeakReference<AudioChatViewActivity> activityRef;

        NoRespondHandler(AudioChatViewActivity activity) {
            this.activityRef = new WeakReference<AudioChatViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AudioChatViewActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case CALL_END_NO_RESPOND:
                    if (!activity.connected) {
                        if (activity.noRespondCount >= 65) {
                            activity.finish();
                        }
                        activity.noRespondCount++;
                        sendEmptyMessageDelayed(CALL_END_NO_RESPOND, 1000);
                    }
                    break;
            }
        }
    }

    /**
     * Bridges RTC engine events to the activity through a weak reference. Flag changes and the
     * delayed gate reopening happen directly in the callback, and the rest is posted to the UI
     * thread.
     */
    private static class RtcEventHolder {
        private WeakReference<AudioChatViewActivity> activityRef;
        private IRtcEngineEventHandler eventHandler;

        public RtcEventHolder(AudioChatViewActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
            eventHandler = new IRtcEngineEventHandler() {
                @Override
                public void onError(int err) {
                    // Engine errors are only logged.
                    super.onError(err);
                    Log.d("***+", "onError: err=" + err);
                }

                @Override
                public void onUserJoined(int uid, int elapsed) {
                    final AudioChatViewActivity activity = activityRef.get();
                    if (activity == null) return;
                    activity.connected = true;
                    activity.femaleHangupAllowed=false;
                    activity.hangupAllowed = false;
                    activity.cancelButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.hangupAllowed=true;
                        }
                    }, 3000);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // One-time setup on the first join. For sex 2 users the timer is reset
                            // and then started, the hangup tip shows, and the gift receiver is
                            // registered once. The caller side also starts its keep-alive.
                            if (activity.waitingFirstJoin) {
                                activity.waitingFirstJoin = false;
                                if (AppUser.getInstance().getUser().getSex() == 2) activity.telnetEngine.resetTimer();
                                activity.stopRingtone();
                                activity.telnetEngine.startTimer();
                                if (AppUser.getInstance().getUser().getSex() == 2) {
                                    activity.hangOffTipsText.setVisibility(View.VISIBLE);
                                    if (activity.presentReceiver == null) {
                                        activity.presentReceiver = new PresentReceiver();
                                        activity.presentReceiver.setOnReceiveListener(activity.presentListener);
                                        IntentFilter intentFilter = new IntentFilter("com.info.liao.present");
                                        activity.registerReceiver(activity.presentReceiver, intentFilter);
                                        activity.presentFrame.linkUser(activity.call.getAVideo().getName());
                                    }
                                }
                                if (!activity.call.isReceiver()) {
                                    activity.telnetEngine.launchAlive();
                                }
                            }
                            // Runs on every join, not only the first, for free calls by sex 1
                            // users. A 30-second countdown animates in, and each tick between
                            // 10000 and 10999 ms remaining shows a membership prompt. The prompt's
                            // variant depends on whether getCallForceVip returns 1.
                            if (activity.isFree && AppUser.getInstance().getUser().getSex() == 1) {
                                AnimatorUtil.getAlphaAnim(activity.countdownView).start();
                                AnimatorUtil.getScaleAnim(activity.countdownView).start();
                                activity.countdownView.startCountDown(30000, new CountdownView.CountDownTimerListener() {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        Log.e("millisUntilFinished", millisUntilFinished / 100 + "");
                                        if (millisUntilFinished / 1000 == 10) {
                                            if (PreferenceHelper.getInstance().getCallForceVip() == 1) {
                                                BeComeNobleFragment fragment = BeComeNobleFragment.newInstance("现在领取贵族可以解锁更多权限哦~\n只有贵族用户才能解锁通话权限呢~", 2);
                                                DialogFragmentHelper.showDialogFragment(activity.getSupportFragmentManager(), fragment);
                                            } else {
                                                BeComeNobleFragment fragment = BeComeNobleFragment.newInstance("充值金币可以去撩小姐姐哦~\n现在充值还有超值优惠呢~", 1);
                                                DialogFragmentHelper.showDialogFragment(activity.getSupportFragmentManager(), fragment);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onFirstRemoteAudioFrame(int uid, int elapsed) {
                    final AudioChatViewActivity activity = activityRef.get();
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.telnetEngine.isRoger()) {
                                activity.telnetEngine.roger();
                            }
                        }
                    });
                    Log.d("***+", "onFirstLocalAudioFrame: 获取到对方的第一帧语音");
                }
            };
        }
    }
}
