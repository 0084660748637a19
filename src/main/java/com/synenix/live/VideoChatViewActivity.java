package com.synenix.live;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.LoggerMessageModel;
import com.synenix.live.config.PayConfig;
import com.synenix.live.fragment.BeComeNobleFragment;
import com.synenix.live.present.Executor;
import com.synenix.live.present.Logger;
import com.synenix.live.present.RankDialog;
import com.synenix.live.present.TrumpetHandler;
import com.synenix.live.present.adapter.PresentAdapter;
import com.synenix.live.present.bean.Present;
import com.synenix.live.present.bean.Trumpet;
import com.synenix.live.present.widget.PresentFrameLayout;
import com.synenix.live.present.widget.PresentPanel;
import com.synenix.live.receiver.PresentReceiver;
import com.synenix.live.support.SViEAndroidGLES20;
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
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.SVGAUtils;
import com.synenix.live.util.TimeUtil;
import com.synenix.live.widget.CircleLoadingDialog;
import com.synenix.live.widget.CountdownView;
import com.synenix.live.widget.ThemeDialog;
import com.opensource.svgaplayer.SVGAImageView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.videoprp.AgoraYuvEnhancer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoChatViewActivity extends BaseActivity implements View.OnClickListener,
        KeyboardUtil.OnKeyboardShowingListener,
        Executor.OnComboStart,
        PresentPanel.onActionListener {
    public static final int CALL_END_NO_RESPOND = 131;
    private boolean connected;
    private MediaPlayer ringPlayer;
    private SurfaceView localView;
    private SurfaceView remoteView;
    private Call call;
    private RtcEngine rtcEngine;
    private ITelnetEngine telnetEngine;
    private AgoraYuvEnhancer yuvEnhancer;
    private RtcEventHolder rtcEventHolder;
    private Uri screenshotUri;
    private PresentFrameLayout presentFrame;
    private Executor comboExecutor;
    private PresentReceiver presentReceiver;
    private PresentAdapter presentAdapter;
    private CircleLoadingDialog loadingDialog;
    private boolean sendingGift;
    private int totalIncome;
    private Logger messageLogger;
    private PresentPanel presentPanel;
    private boolean panelShowing;
    private boolean callNotStarted = true;
    private boolean remoteVideoReady;
    private boolean remoteAudioReady;
    private boolean firstVideoPending = true;
    private boolean microphoneMuted = false;
    private boolean hangupAllowed = true;
    private boolean hangupReady = true;
    public int noRespondCount = 0;
    private TextView incomeText;
    private ImageView bigImage;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView priceText;
    private TextView timeText;
    private TextView chargeText;
    private KPSwitchPanelLinearLayout switchPanel;
    private ImageView cancelButton;
    private ImageView microphoneButton;
    private TextView tipsText;
    private ImageView presentButton;
    private View iconsLayout;
    private View itemsLayout;
    private ImageView scaleIcon;
    private SVGAImageView svgaGiftView;
    private View bottomChatView;
    private EditText chatEdit;
    private boolean isFree = false;
    private CountdownView countdownView;
    private LinearLayout countDownLayout;
    private TrumpetHandler trumpetHandler;
    private final ITelnetEventCallback telnetCallback = new ITelnetEventCallback() {
        @Override
        public void onCall(int result, int callId, String retMsg) {
            if (isFinishing()) {
                return;
            }
            switch (result) {
                case 1: {
                    call.setCallId(callId);
                    onConnected(retMsg);
                    timeText.setVisibility(View.VISIBLE);
                    startRingtone();
                    timerHandler.sendEmptyMessage(CALL_END_NO_RESPOND);
                }
                break;
            }
        }

        @Override
        public void onAnswer(int result, String retMsg) {
            if (isFinishing()) {
                return;
            }
            switch (result) {
                case 1: {
                    hangupAllowed = false;
                    connected = true;
                    onConnected(retMsg);
                    telnetEngine.startTimer();
                    telnetEngine.answerAlive();
                    timeText.setVisibility(View.VISIBLE);
                    hangupReady = false;
                    cancelButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hangupReady = true;
                        }
                    }, 3000);
                }
                break;
            }
        }

        @Override
        public void onHangup(JSONObject body, String retMsg) {
            AppLog.e("aaa", "onHangup: result=" + body);
            if (isFinishing()) {
                return;
            }
            onHangupResult(body, retMsg);
        }

        @Override
        public void onError(int result, String retMsg) {
            AppLog.e("aaa", "onError: type=" + result + ",content=" + retMsg);
            if (isFinishing()) {
                return;
            }
            switch (result) {
                case ITelnetEngine.ERROR_HANGUP: {
                    leaveChannel();
                    clearRemoteView();
                }
                break;
                case ITelnetEngine.ERROR_CALL: {
                    connected = false;
                    finish();
                }
                break;
                case ITelnetEngine.ERROR_ANSWER: {
                    connected = false;
                    finish();
                }
                break;
                case ITelnetEngine.ERROR_LAUNCH_ALIVE:
                    finish();
                    break;
                case ITelnetEngine.ERROR_ANSWER_ALIVE:
                    finish();
                    break;
            }
            ApplicationUtil.showToast(VideoChatViewActivity.this, retMsg);
        }

        @Override
        public void onTimeCount(int time) {
            timeText.setText(formatCallTime(time));
            if (AppUser.getInstance().getUser().getSex() == 2 && time >= 60) {
                hangupAllowed = true;
            }
        }

        @Override
        public void onTimeout() {
            Log.d("***+", "onTimeout: 60秒没响应");
            finish();
        }

        @Override
        public void onPollingTimeout() {
            Log.d("***+", "onPollingTimeout: 已经有6次没上报给服务器本地状态了");
            ApplicationUtil.showToast(getBaseContext(), "网络不太给力");
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onPollingResume() {
            Log.d("***+", "onPollingResume: 网络突然恢复了");
        }

        @Override
        public void onGuide() {
            Intent intent = new Intent();
            intent.putExtra("guide", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private void takeLocalScreenshot() {
        Log.e("aaa", "takeLocalScreenshot");
        if (localView != null && localView instanceof SViEAndroidGLES20) {
            ((SViEAndroidGLES20) localView).screenshot(uploadScreenshotCallback);
        }
    }

    private void uploadLocalScreenshot(final String path) {
        Log.e("aaa", "uploadLocalScreenshot");
        try {
            QiNiuManager.getInstance().token(this, new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String data) {
                    QiNiuManager.getInstance().uploadPic(data, "paycall_screen", path, new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String url) {
                            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                            params.put("uid", "" + AppUser.getInstance().getUser().getId());
                            params.put("session_id", PayConfig.getSESSION_ID());
                            params.put("call_id", "" + call.getCallId());
                            params.put("user_id", call.getAVideo().getId());
                            params.put("image_url", url);
                            Log.e("aaa", "image_url:" + url);
                            final File file = new File(path);
                            AppAsyncHttpHelper.httpsPost("/app/paycall/upload_screen.php", params, new AsyncHttpHelper.OnHttpListener() {
                                @Override
                                public void onHttpListener(boolean httpSussed, Object responseObject) {
                                    onResponse(httpSussed, (JSONObject) responseObject);
                                }

                                public void onResponse(boolean succ, JSONObject result) {
                                    try {
                                        Log.e("aaa", "UPLOAD_SCREEN---->" + result);
                                        file.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void uploadFail(int code, String msg) {
                            Log.e("aaa", code + "," + msg);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 定时截屏*/
    private Handler timerHandler = new TimerHandler(this);

    private static class TimerHandler extends Handler {
        private long intervalSeconds = 6L;
        private WeakReference<VideoChatViewActivity> activityRef;

        TimerHandler(VideoChatViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoChatViewActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 110: {
                        int interval = activity.telnetEngine.getScreenshotInterval();
                        Log.e("aaa", "interval:" + interval);
                        long duration;
                        if (interval > 0) {
                            activity.takeLocalScreenshot();
                            duration = interval * 1000;
                        } else {
                            duration = intervalSeconds * 1000L;
                        }
                        sendEmptyMessageDelayed(110, duration);
                    }
                    break;
                    case CALL_END_NO_RESPOND:
                        if (!activity.connected) {
                            if (activity.noRespondCount >= 65) {
                                activity.finish();
                            }
                            activity.noRespondCount += 1;
                            sendEmptyMessageDelayed(CALL_END_NO_RESPOND, 1000L);
                        }
                        break;
                }
            }
        }
    }

    private static class RtcEventHolder {
        private WeakReference<VideoChatViewActivity> activityRef;
        private IRtcEngineEventHandler eventHandler;

        RtcEventHolder(VideoChatViewActivity activity) {
            activityRef = new WeakReference<>(activity);
            eventHandler = new IRtcEngineEventHandler() {
                @Override
                public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
                    final VideoChatViewActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.telnetEngine.isRoger()) {
                                    activity.telnetEngine.roger();
                                }
                                if (activity.firstVideoPending) {
                                    activity.firstVideoPending = false;
                                    activity.setupRemoteView(uid);
                                }
                                activity.remoteVideoReady = true;
                                if (activity.remoteAudioReady) {
                                    activity.hideTips();
                                }
                            }
                        });
                    }
                    Log.d("***+", "onFirstRemoteVideoDecoded: 获取到对方的视频第一帧");
                }

                @Override
                public void onFirstRemoteAudioFrame(int uid, int elapsed) {
                    final VideoChatViewActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.telnetEngine.isRoger()) {
                                    activity.telnetEngine.roger();
                                }
                                activity.remoteAudioReady = true;
                                if (activity.remoteVideoReady) {
                                    activity.hideTips();
                                }
                            }
                        });
                        Log.d("***+", "onFirstRemoteAudioFrame: 获取到对方的音频第一帧");
                    }
                }

                @Override
                public void onUserMuteVideo(final int uid, final boolean muted) {
                    final VideoChatViewActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.setRemoteVideoMuted(uid, muted);
                            }
                        });
                    }
                }

                @Override
                public void onUserJoined(int uid, int elapsed) {
                    Log.e("***", "onUserJoined, uid: " + uid);
                    final VideoChatViewActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.connected = true;
                        activity.hangupAllowed = false;
                        activity.hangupReady = false;
                        activity.cancelButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.hangupReady = true;
                            }
                        }, 3000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.callNotStarted) {
                                    activity.callNotStarted = false;
                                    activity.stopRingtone();
                                    activity.telnetEngine.startTimer();
                                    if (AppUser.getInstance().getUser().getSex() == 2) {
                                        activity.telnetEngine.resetTimer();
                                        activity.chargeText.setVisibility(View.VISIBLE);
                                        if (activity.presentReceiver == null) {
                                            activity.presentReceiver = new PresentReceiver();
                                            activity.presentReceiver.setOnReceiveListener(activity.presentReceiveListener);
                                            IntentFilter filter = new IntentFilter("com.info.liao.present");
                                            activity.registerReceiver(activity.presentReceiver, filter);
                                            activity.presentFrame.linkUser(activity.call.getAVideo().getName());
                                        }
                                    }
                                    if (!activity.call.isReceiver()) {
                                        activity.telnetEngine.launchAlive();
                                    }
                                    if (AppUser.getInstance().getUser().getSex() == 2) {
                                        activity.timerHandler.sendEmptyMessage(110);
                                    }
                                    if (activity.trumpetHandler == null) {
                                        activity.trumpetHandler = new TrumpetHandler(activityRef.get(), activity.call.getAVideo().getId());
                                        activity.trumpetHandler.sendEmptyMessageDelayed(TrumpetHandler.TRUMPET_INIT, 7500L);
                                    }
                                }
                                if (activity.isFree && AppUser.getInstance().getUser().getSex() == 1) {
                                    AnimatorUtil.getAlphaAnim(activity.countdownView).start();
                                    AnimatorUtil.getScaleAnim(activity.countdownView).start();
                                    activity.countdownView.startCountDown(30000L, new CountdownView.CountDownTimerListener() {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            Log.e("millisUntilFinished", millisUntilFinished / 100 + "");
                                            if (millisUntilFinished / 1000 == 10) {
                                                if (PreferenceHelper.getInstance().getCallForceVip() == 1) {
                                                    DialogFragmentHelper.showDialogFragment(activity.getSupportFragmentManager(),
                                                            BeComeNobleFragment.newInstance("现在领取贵族可以解锁更多权限哦~\n只有贵族用户才能解锁通话权限呢~",
                                                                    2));
                                                } else {
                                                    DialogFragmentHelper.showDialogFragment(activity.getSupportFragmentManager(),
                                                            BeComeNobleFragment.newInstance("充值金币可以去撩小姐姐哦~\n现在充值还有超值优惠呢~",
                                                                    1));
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
                }

                @Override
                public void onError(int err) {
                    super.onError(err);
                    Log.e("***+", "onError: err=" + err);
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LokApp.getInstance().setVideoChatActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_video_chat_view);
        initViews();
        attachKeyboard();
    }

    private void initViews() {
        presentPanel = (PresentPanel) findViewById(R.id.panel);
        messageLogger = (Logger) findViewById(R.id.logger);
        presentFrame = (PresentFrameLayout) findViewById(R.id.frame);
        incomeText = (TextView) findViewById(R.id.tv_present_income);
        bigImage = (ImageView) findViewById(R.id.iv_big);
        avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        nameText = (TextView) findViewById(R.id.tv_name);
        priceText = (TextView) findViewById(R.id.tv_price);
        timeText = (TextView) findViewById(R.id.tv_time);
        chargeText = (TextView) findViewById(R.id.tv_charge);
        switchPanel = (KPSwitchPanelLinearLayout) findViewById(R.id.video_sp_panel);
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        microphoneButton = (ImageView) findViewById(R.id.iv_microphone);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        presentButton = (ImageView) findViewById(R.id.iv_present);
        itemsLayout = findViewById(R.id.layout_items);
        iconsLayout = findViewById(R.id.layout_icons);
        scaleIcon = (ImageView) findViewById(R.id.iv_scale);
        svgaGiftView = (SVGAImageView) findViewById(R.id.svga_super_gift);
        bottomChatView = findViewById(R.id.rl_chat_bottom);
        chatEdit = (EditText) findViewById(R.id.et_chat_act_edit_msg);
        countdownView = (CountdownView) findViewById(R.id.countdown_view);
        countDownLayout = (LinearLayout) findViewById(R.id.ll_count_down);
        incomeText.setOnClickListener(this);
        chargeText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        microphoneButton.setOnClickListener(this);
        presentButton.setOnClickListener(this);
        findViewById(R.id.iv_switch).setOnClickListener(this);
        findViewById(R.id.ll_chat).setOnClickListener(this);
        findViewById(R.id.btn_chat_msg_send).setOnClickListener(this);
        findViewById(R.id.local_video_view_container).setOnClickListener(this);
        if (AppUser.getInstance().getUser().getSex() == 2) {
            presentButton.setVisibility(View.GONE);
        } else {
            presentButton.setVisibility(View.VISIBLE);
        }
        isFree = getIntent().getBooleanExtra("is_free", false);
        call = (Call) getIntent().getSerializableExtra("CALL");
        if (call != null) {
            comboExecutor = new Executor.ExecutorBuilder().build(this, this, presentFrame);
            bigImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        bigImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        bigImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            nameText.setText(call.getAVideo().getName());
            if (AppUser.getInstance().getUser().getSex() == 2) {
                ImageHelper.loadCircleImage(call.getAVideo().getAvatar(), avatarImage, R.drawable.ic_head_male);
                priceText.setText(getEstimatedIncome() + "元/分钟");
                incomeText.setText(getString(R.string.text_present_rmb, "0.00"));
            } else {
                ImageHelper.loadCircleImage(call.getAVideo().getAvatar(), avatarImage, R.drawable.ic_head_female);
                priceText.setText(call.getAVideo().getVideoPrice() + "金币/分钟");
                incomeText.setText(getString(R.string.text_present_gold, 0));
            }
            startCall();
        }
        countDownLayout.setVisibility(isFree && AppUser.getInstance().getUser().getSex() == 1
                ? View.VISIBLE : View.GONE);
    }

    public void attachKeyboard() {
        KeyboardUtil.attach(this, switchPanel, this);
        KPSwitchConflictUtil.attach(switchPanel, null, chatEdit);
    }

    private void startCall() {
        initRtcAndTelnet();
        if (!call.isReceiver()) {
            telnetEngine.call();
        } else {
            telnetEngine.answer(call.getCallId());
        }
    }

    private void initRtcAndTelnet() {
        try {
            rtcEventHolder = new RtcEventHolder(this);
            rtcEngine = RtcEngine.create(getApplicationContext(), "11111111111111111111111111111111", rtcEventHolder.eventHandler);
            telnetEngine = ITelnetEngine.ITelnetEngineBuilder.create(this, call, telnetCallback);
            yuvEnhancer = new AgoraYuvEnhancer(getBaseContext());
            yuvEnhancer.StartPreProcess();
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n"
                    + Log.getStackTraceString(e));
        }
    }

    private void onConnected(String retMsg) {
        enableVideoProfile();
        setupLocalPreview();
        joinChannel(retMsg);
    }

    private void enableVideoProfile() {
        rtcEngine.enableVideo();
        rtcEngine.setVideoProfile(30, false);
    }

    private void setupLocalPreview() {
        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);
        localView = ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(getApplicationContext());
        localView.setZOrderMediaOverlay(true);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        localView.setLayoutParams(layoutParams);
        container.addView(localView, 0);
        rtcEngine.setupLocalVideo(new VideoCanvas(localView, 1, 0));
        rtcEngine.startPreview();
    }

    private void joinChannel(String retMsg) {
        rtcEngine.joinChannel(retMsg, "" + call.getCallId(), "Extra Optional Data",
                AppUser.getInstance().getUser().getId());
    }

    private void setupRemoteView(int uid) {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        if (container.getChildCount() >= 1) {
            clearRemoteView();
        }
        remoteView = ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(getApplicationContext());
        ViewGroup.LayoutParams params = container.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(params.width,
                params.height);
        remoteView.setLayoutParams(layoutParams);
        container.addView(remoteView);
        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, 1, uid));
        remoteView.setTag(uid);
    }

    private void leaveChannel() {
        rtcEngine.leaveChannel();
    }

    private void clearRemoteView() {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        container.removeAllViews();
    }

    private void stopLocalPreview() {
        if (yuvEnhancer != null) {
            yuvEnhancer.StopPreProcess();
        }
        if (rtcEngine != null) {
            rtcEngine.stopPreview();
        }
        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    private void setRemoteVideoMuted(int uid, boolean muted) {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        // no remote view yet when the remote user mutes before the first frame
        if (surfaceView == null) {
            return;
        }
        Object tag = surfaceView.getTag();
        if (tag != null && (int) tag == uid) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    private String formatCallTime(int time) {
        int min = time / 60;
        int sec = time % 60;
        String mString = "" + min;
        String sString = "" + sec;
        mString = min < 10 ? "0" + mString : mString;
        sString = sec < 10 ? "0" + sString : sString;
        return mString + ":" + sString;
    }

    private void onHangupResult(JSONObject body, String retMsg) {
        boolean shouldCharge = true;
        for (Activity activity : LokApp.getInstance().getActivityStack()) {
            if (activity instanceof NobleActivity && !activity.isFinishing()) {
                shouldCharge = false;
            }
        }
        timerHandler.removeCallbacksAndMessages(null);
        if (trumpetHandler != null) {
            trumpetHandler.sendEmptyMessage(TrumpetHandler.TRUMPET_CANCEL);
        }
        if (body == null) {
            finish();
        } else {
            leaveChannel();
            clearRemoteView();
            stopLocalPreview();
            forceHidePanel();
            String nickname = call.getAVideo().getName();
            int callId = call.getCallId();
            String avatar = call.getAVideo().getAvatar();
            int callTime = body.optInt("total_time");
            int priceS = body.optInt("price");
            int amountS = body.optInt("amount");
            int accountS = body.optInt("account");
            int presentS = body.optInt("gift_amount");
            Bundle bundle = new Bundle();
            bundle.putString("nickName", nickname);
            bundle.putInt("callId", callId);
            bundle.putString("avatar", avatar);
            bundle.putInt("totalTime", callTime);
            bundle.putInt("priceS", priceS);
            bundle.putInt("amountS", amountS);
            bundle.putInt("accountS", accountS);
            bundle.putInt("presentS", presentS);
            bundle.putString("desc", retMsg);
            bundle.putBoolean("is_free", isFree);
            String content = "视频通话时长 " + TimeUtil.formatTotalView(callTime);
            insertLocalMessage(content, (call.isReceiver() ? false : true));
            if (shouldCharge) {
                ApplicationUtil.jumpToActivity(this, PaymentActivity.class, bundle);
            }
            LokApp.getInstance().removeActivity(this);
        }
    }

    private double getEstimatedIncome() {
        double price = AppUser.getInstance().getUser().getVideoPrice();
        return new BigDecimal(price / 100d * 0.4).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private double goldToRmb(int gold) {
        return new BigDecimal((double) gold / LokApp.getInstance().getUserConfigManager().getRatio())
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private void showTips(String content) {
        if (tipsText != null) {
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText(content);
        }
    }

    private void hideTips() {
        if (tipsText != null) {
            tipsText.setVisibility(View.GONE);
        }
    }

    private com.synenix.live.support.Callback reportScreenshotCallback = new com.synenix.live.support.Callback() {
        @Override
        public void onBitmapAvailable(Bitmap bitmap) {
            BufferedOutputStream bos = null;
            try {
                screenshotUri = ImageHelper.createOriginalImageUri();
                bos = new BufferedOutputStream(new FileOutputStream(screenshotUri.getPath()));
                if (null != bitmap) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideTips();
                            chargeText.setClickable(true);
                            Bundle bundle = new Bundle();
                            bundle.putString("SHOT", screenshotUri.getPath());
                            bundle.putString("USER_ID", call.getAVideo().getId());
                            Intent intent = new Intent(VideoChatViewActivity.this, ReportActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                            rtcEngine.muteAllRemoteVideoStreams(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideTips();
                            chargeText.setClickable(true);
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTips();
                        chargeText.setClickable(true);
                        ApplicationUtil.showToast(VideoChatViewActivity.this, "操作异常");
                    }
                });
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    private com.synenix.live.support.Callback uploadScreenshotCallback = new com.synenix.live.support.Callback() {
        @Override
        public void onBitmapAvailable(Bitmap bitmap) {
            if (null != bitmap) {
                Uri uri;
                BufferedOutputStream bos = null;
                try {
                    uri = ImageHelper.createOriginalImageUri();
                    bos = new BufferedOutputStream(new FileOutputStream(uri.getPath()));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    bos.flush();
                    uploadLocalScreenshot(uri.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    private void startRingtone() {
        ringPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor file = getAssets().openFd("ring_pure_music.amr");
            ringPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopRingtone() {
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    private void showGiftRank() {
        if (loadingDialog == null) {
            loadingDialog = new CircleLoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("user_id", call.getAVideo().getId());
        AppAsyncHttpHelper.httpsGet("/app/paycall/gift_rank.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean httpSussed, Object responseObject) {
                onResponse(httpSussed, (JSONObject) responseObject);
            }

            public void onResponse(boolean succ, JSONObject result) {
                loadingDialog.dismiss();
                if (succ && result.optInt("code") == 200) {
                    RankDialog rank = RankDialog.newInstance(result.optJSONObject("data").toString());
                    rank.show(getSupportFragmentManager(), "RANK");
                }
            }
        });
    }

    private void loadGiftList() {
        if (loadingDialog == null) {
            loadingDialog = new CircleLoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
        AppAsyncHttpHelper.httpsGet("/app/paycall/gift_list.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean httpSussed, Object responseObject) {
                onResponse(httpSussed, (JSONObject) responseObject);
            }

            public void onResponse(boolean succ, JSONObject result) {
                loadingDialog.dismiss();
                if (!succ) {
                    ApplicationUtil.showToast(VideoChatViewActivity.this, "网络连接不可用");
                } else {
                    if (result.optInt("code") == 200) {
                        JSONObject json = result.optJSONObject("data");
                        if (json != null) {
                            if (json.optInt("result") == 1) {
                                JSONArray array = json.optJSONArray("msg");
                                if (array != null) {
                                    List<Present> presents = parsePresents(array);
                                    if (presents != null && presents.size() > 0) {
                                        presentFrame.linkUser(AppUser.getInstance().getUser().getNickName());
                                        presentAdapter = new PresentAdapter(VideoChatViewActivity.this, presents);
                                        presentPanel.setAdapter(presentAdapter);
                                        presentPanel.setOnItemClickListener(VideoChatViewActivity.this);
                                        showPanel();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    ApplicationUtil.showToast(VideoChatViewActivity.this, result.optString("desc"));
                }
            }
        });
    }

    private List<Present> parsePresents(JSONArray array) {
        List<Present> presents = null;
        if (array != null) {
            presents = new ArrayList<>();
            for (int i = 0, size = array.length(); i < size; ++i) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    Present remote = new Present();
                    remote.setId(obj.optInt("id"));
                    remote.setName(obj.optString("name"));
                    remote.setPrice(obj.optInt("price"));
                    remote.setImg(obj.optString("img"));
                    remote.setEffect_url(obj.optString("effect_url"));
                    presents.add(remote);
                }
            }
        }
        return presents;
    }

    private void togglePresentPanel() {
        if (presentAdapter == null) {
            loadGiftList();
        } else {
            showPanel();
        }
    }

    private void showPanel() {
        if (presentPanel != null) {
            if (panelShowing) {
                presentPanel.hidePanel();
            } else {
                presentPanel.showPanel();
            }
        }
    }

    private void hidePanel() {
        if (presentPanel != null && panelShowing) {
            presentPanel.hidePanel();
        }
    }

    private void forceHidePanel() {
        if (presentPanel != null && panelShowing) {
            presentPanel.hidePanelForce();
        }
    }

    private void toggleLocalViewSize() {
        View view = findViewById(R.id.local_video_view_container);
        int width = view.getWidth();
        int height = ApplicationUtil.getScreenHeight(this);
        int maxWidth = ApplicationUtil.getScreenWidth(this);
        int margin = ApplicationUtil.dip2px(10);
        int topMargin = ApplicationUtil.dip2px(53);
        int minWidth = ApplicationUtil.dip2px(105);
        int minHeight = ApplicationUtil.dip2px(140);
        int targetWidth = maxWidth - margin * 2;
        int targetHeight = height - topMargin * 2;
        FrameLayout.LayoutParams params;
        if (width <= minWidth) {
            params = new FrameLayout.LayoutParams(targetWidth, targetHeight);
            params.gravity = Gravity.END;
            params.topMargin = topMargin;
            params.rightMargin = margin;
            view.setLayoutParams(params);
            scaleIcon.setImageResource(R.drawable.ic_frame_small);
        } else {
            params = new FrameLayout.LayoutParams(minWidth, minHeight);
            params.gravity = Gravity.END;
            params.topMargin = topMargin;
            params.rightMargin = margin;
            view.setLayoutParams(params);
            scaleIcon.setImageResource(R.drawable.ic_frame_scale);
        }
    }

    private void showRechargeDialog(String desc) {
        new ThemeDialog(this).setMessageTips(desc).setItems(new String[]{"考虑下", "马上充值"}).setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(int position) {
                if (position == 1) {
                    openMembership();
                }
            }
        }).show();
    }

    private void openMembership() {
        Bundle bundle = new Bundle();
        bundle.putInt("INDEX", 1);
        bundle.putInt("orderFromType", 46);
        bundle.putInt("orderRobotId", Integer.parseInt(call.getAVideo().getId()));
        ApplicationUtil.jumpToActivity(this, MembershipActivity.class, bundle);
        hidePanel();
    }

    public int getCallId() {
        return call.getCallId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (resultCode == 49) {
                if (data.getBooleanExtra("FLAG", false)) {
                    if (telnetEngine != null && connected) {
                        showTips("正在挂断，请保持网络通畅");
                        telnetEngine.uiHangup();
                    }
                } else {
                    rtcEngine.muteAllRemoteVideoStreams(false);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel: {
                if (AppUser.getInstance().getUser().getSex() == 1 &&
                        !hangupReady) {
                    break;
                }
                if (AppUser.getInstance().getUser().getSex() == 2 &&
                        !hangupAllowed) {
                    ApplicationUtil.showToast(this, "需要经过1分钟才能挂断");
                    break;
                }
                stopRingtone();
                presentButton.setClickable(false);
                if (connected) {
                    showTips("正在挂断，请保持网络通畅");
                } else {
                    finish();
                    insertLocalMessage("已取消", true);
                }
                telnetEngine.uiHangup();
            }
            break;
            case R.id.iv_microphone: {
                if (rtcEngine != null) {
                    microphoneButton.setClickable(false);
                    microphoneMuted = !microphoneMuted;
                    rtcEngine.muteLocalAudioStream(microphoneMuted);
                    if (microphoneMuted) {
                        microphoneButton.setBackgroundResource(R.drawable.ico_microphone_off);
                    } else {
                        microphoneButton.setBackgroundResource(R.drawable.ico_microphone_on);
                    }
                    microphoneButton.setClickable(true);
                }
            }
            break;
            case R.id.iv_present: {
                togglePresentPanel();
            }
            break;
            case R.id.iv_switch: {
                if (rtcEngine != null) {
                    rtcEngine.switchCamera();
                }
            }
            break;
            case R.id.local_video_view_container: {
                toggleLocalViewSize();
            }
            break;
            case R.id.tv_present_income: {
                showGiftRank();
            }
            break;
            case R.id.tv_charge: {
                onScreenshotClick(v);
            }
            break;
            case R.id.ll_chat: {
                KPSwitchConflictUtil.showKeyboard(switchPanel, chatEdit);
                bottomChatView.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.btn_chat_msg_send: {
                if (!TextUtils.isEmpty(chatEdit.getText())) {
                    sendMessage(chatEdit.getText().toString());
                    sendImMessage(chatEdit.getText().toString());
                }
            }
            break;
        }
    }

    private void onScreenshotClick(View v) {
        if (remoteView != null && remoteView instanceof SViEAndroidGLES20) {
            v.setClickable(false);
            showTips("正在保存截图");
            ((SViEAndroidGLES20) remoteView).screenshot(reportScreenshotCallback);
        } else {
            ApplicationUtil.showToast(this, "该机型无法使用快捷截屏功能");
        }
    }

    /**
     * Leaves the channel and destroys the engine once; finish's worker thread and onDestroy both
     * call it.
     */
    private synchronized void releaseRtcEngine() {
        if (rtcEngine != null) {
            leaveChannel();
            rtcEngine.stopPreview();
            RtcEngine.destroy();
            rtcEngine = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LokApp.getInstance().setVideoChatActivity(null);
        stopRingtone();
        if (yuvEnhancer != null) {
            yuvEnhancer.StopPreProcess();
        }
        releaseRtcEngine();
        if (telnetEngine != null) {
            ITelnetEngine.ITelnetEngineBuilder.destroy();
            telnetEngine = null;
        }
        if (presentReceiver != null) {
            unregisterReceiver(presentReceiver);
            presentReceiver = null;
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
        if (trumpetHandler != null) {
            trumpetHandler.sendEmptyMessage(TrumpetHandler.TRUMPET_CANCEL);
        }
        if (remoteView != null && remoteView instanceof SViEAndroidGLES20) {
            ((SViEAndroidGLES20) remoteView).screenshot(null);
        }
        if (localView != null && localView instanceof SViEAndroidGLES20) {
            ((SViEAndroidGLES20) localView).screenshot(null);
        }
    }

    @Override
    public void onBackPressed() {
        hidePanel();
    }

    @Override
    public void finish() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                releaseRtcEngine();
            }
        }).start();
        super.finish();
    }

    @Override
    public void onCharge() {
        openMembership();
    }

    @Override
    public void onPresent(final Present present) {
        if (callNotStarted) {
            ApplicationUtil.showToast(this, "通话开始才能赠送对方礼物");
        } else {
            if (present != null) {
                AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean httpSussed, Object responseObject) {
                        onResponse(httpSussed, (JSONObject) responseObject);
                    }

                    public void onResponse(boolean succ, JSONObject result) {
                        if (succ && result.optInt("code") == 200) {
                            JSONObject json = result.optJSONObject("data");
                            if (json.optInt("result") == 1) {
                                String giftCount = json.optJSONObject("msg").optString("gift_count");
                                try {
                                    int count = Integer.parseInt(giftCount);
                                    AppUser.getInstance().getUser().setGiftCount(count);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                String[] time = timeText.getText().toString().split(":");
                                final int amount = AppUser.getInstance().getUser().getGiftCount();
                                final int presentCost = present.getPrice() * present.getCount();
                                int dialCost = (1 + Integer.parseInt(time[0])) * call.getAVideo().getVideoPrice();
                                if (amount < presentCost) {
                                    ApplicationUtil.showToast(VideoChatViewActivity.this, "呀~余额不足了呢~");
                                } else {
                                    if (!sendingGift) {
                                        sendingGift = true;
                                        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                                        params.put("user_id", call.getAVideo().getId());
                                        params.put("gid", "" + present.getId());
                                        params.put("num", "" + present.getCount());
                                        params.put("call_id", "" + call.getCallId());
                                        AppAsyncHttpHelper.httpsGet("/app/paycall/send_gift.php", params, new AsyncHttpHelper.OnHttpListener() {
                                            @Override
                                            public void onHttpListener(boolean httpSussed, Object responseObject) {
                                                onResponse(httpSussed, (JSONObject) responseObject);
                                            }

                                            public void onResponse(boolean succ, JSONObject result) {
                                                sendingGift = false;
                                                if (!succ) {
                                                    ApplicationUtil.showToast(VideoChatViewActivity.this, "网络连接不可用");
                                                } else {
                                                    if (result.optInt("code") == 200) {
                                                        FirstChatGiftManager.getInstance().addSendGiftId
                                                                ("" + call.getAVideo().getId());
                                                        SVGAUtils.getInstance().addGiftData
                                                                (present, svgaGiftView, VideoChatViewActivity.this);
                                                        JSONObject json = result.optJSONObject("data");
                                                        if (json != null) {
                                                            int res = json.optInt("result");
                                                            if (res == 1) {
                                                                AppUser.getInstance().getUser().setGiftCount(amount - presentCost);
                                                                totalIncome += presentCost;
                                                                ((TextView) findViewById(R.id.tv_present_income)).setText
                                                                        (getString(R.string.text_present_gold, totalIncome));
                                                                if (comboExecutor != null) {
                                                                    comboExecutor.execute(present);
                                                                }
                                                                if (presentPanel != null) {
                                                                    presentPanel.setBalance
                                                                            (AppUser.getInstance().getUser().getGiftCount());
                                                                }
                                                                if (messageLogger != null) {
                                                                    messageLogger.log
                                                                            (AppUser.getInstance().getUser().getName(), present);
                                                                }
                                                                if (trumpetHandler != null) {
                                                                    Message message = trumpetHandler.obtainMessage();
                                                                    Trumpet trumpet = new Trumpet();
                                                                    trumpet.setCount("" + present.getCount());
                                                                    trumpet.setPresent(present.getName());
                                                                    trumpet.setSender(AppUser.getInstance().getUser().getNickName());
                                                                    trumpet.setReceiver(call.getAVideo().getName());
                                                                    message.obj = trumpet;
                                                                    message.what = TrumpetHandler.TRUMPET_ADD;
                                                                    trumpetHandler.sendMessage(message);
                                                                }
                                                                return;
                                                            }
                                                            if (res == 3) {
                                                                showRechargeDialog(result.optString("desc"));
                                                                return;
                                                            }
                                                        }
                                                    }
                                                    ApplicationUtil.showToast(VideoChatViewActivity.this, result.optString("desc"));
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
        }
    }

    @Override
    public void onShowStart() {
        panelShowing = true;
        if (presentPanel != null) {
            presentPanel.setBalance(AppUser.getInstance().getUser().getGiftCount());
        }
        iconsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHideEnd() {
        panelShowing = false;
        iconsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComboStart(Present present) {
        if (present != null && AppUser.getInstance().getUser().getSex() == 2) {
            AppLog.e("aaa", "present.getPrice():" + present.getPrice());
            /** 把一个礼物的价格乘以礼物的数量转成金额数*/
            totalIncome += present.getPrice() * present.getCount();
            String goldToRmb = new DecimalFormat("0.00").format(goldToRmb(totalIncome));
            incomeText.setText(getString(R.string.text_present_rmb, goldToRmb));
        }
    }

    @Override
    public void onKeyboardShowing(boolean isShowing) {
        if (!isShowing) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(switchPanel);
            bottomChatView.setVisibility(View.INVISIBLE);
        }
    }

    private ChatUser buildChatUser() {
        ChatUser chatUser = new ChatUser();
        chatUser.mId = Integer.parseInt(call.getAVideo().getId());
        chatUser.mUserType = 0;
        chatUser.mEnable = true;
        chatUser.mVideoPrice = call.getAVideo().getVideoPrice();
        chatUser.mAudioPrice = call.getAVideo().getAudioPrice();
        chatUser.mNickname = call.getAVideo().getName();
        chatUser.mHeadImageUrl = call.getAVideo().getAvatar();
        chatUser.mLevel = call.getAVideo().getLevel();
        return chatUser;
    }

    public void insertLocalMessage(String message, boolean isSend) {
        if (LokApp.getInstance().getChatActivity() != null &&
                LokApp.getInstance().getChatActivity().isCurrTarget(Integer.parseInt(call.getAVideo().getId()))) {
            LokApp.getInstance().getChatActivity().insertAudioMsg(message, isSend, -1);
        }
        ChatManager.asyncSaveAVideoLog(AppUser.getInstance().getUser().getId(), buildChatUser(), message, isSend, -1);
    }

    private void sendMessage(final String content) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("type", "4");
        params.put("user_id", call.getAVideo().getId());
        params.put("msg_type", "2");
        params.put("content", content);
        params.put("sid", "-1");
        params.put("sids", "");
        params.put("single_message_cost_type", "" + LokApp.getInstance().getUserConfigManager().getMsgCostType());
        AppAsyncHttpHelper.httpsGet("/app/mailbox/send_message.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean httpSussed, Object responseObject) {
                onResponse(httpSussed, (JSONObject) responseObject);
            }

            public void onResponse(boolean succ, JSONObject result) {
                if (!succ) {
                    ApplicationUtil.showToast(VideoChatViewActivity.this, "网络异常");
                } else {
                    if (result.optInt("code") != 200) {
                        ApplicationUtil.showToast(VideoChatViewActivity.this, result.optString("desc", "服务器异常"));
                    }
                    JSONObject json = result.optJSONObject("data");
                    if (json != null) {
                        if (json.optInt("result") == 1) {
                            /** 本地展示该消息*/
                            if (json.optJSONObject("msg") != null) {
                                messageLogger.log(new LoggerMessageModel(AppUser.getInstance().getUser().getNickName(), content));
                                chatEdit.setText("");
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LokApp.getInstance().setVideoChatActivity(this);
    }

    public boolean isCurrTarget(int userId) {
        return call != null && call.getAVideo().getId().equals("" + userId);
    }

    private void sendImMessage(final String content) {
        if (!AppUser.getInstance().getUser().isVip()) {
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", "" + AppUser.getInstance().getUser().getId());
            params.put("user_id", call.getAVideo().getId());
            params.put("content_type", "1");
            params.put("content", content);
            AppAsyncHttpHelper.httpsGet("/app/im/send.php", params, null);
        }
    }

    public void addMessageToLogger(String content) {
        if (messageLogger != null) {
            messageLogger.log(new LoggerMessageModel(call.getAVideo().getName(), content));
        }
    }

    private PresentReceiver.OnReceiveListener presentReceiveListener = new PresentReceiver.OnReceiveListener() {
        @Override
        public void onReceive(int callId, Present present) {
            if (call == null) {
                return;
            }
            if (call.getCallId() == callId) {
                if (present == null) {
                    return;
                } else {
                    if (comboExecutor != null) {
                        comboExecutor.execute(present);
                    }
                    SVGAUtils.getInstance().addGiftData(present, svgaGiftView, VideoChatViewActivity.this);
                    if (messageLogger != null) {
                        messageLogger.log(call.getAVideo().getName(), present);
                    }
                    if (trumpetHandler != null) {
                        Message message = trumpetHandler.obtainMessage();
                        Trumpet trumpet = new Trumpet();
                        trumpet.setCount("" + present.getCount());
                        trumpet.setPresent(present.getName());
                        trumpet.setSender(call.getAVideo().getName());
                        trumpet.setReceiver(AppUser.getInstance().getUser().getNickName());
                        message.obj = trumpet;
                        message.what = TrumpetHandler.TRUMPET_ADD;
                        trumpetHandler.sendMessage(message);
                    }
                }
            }
        }
    };
}
