/*
 * Runs one user's side of a paid video call that starts as a request sent to many people at once.
 * While it waits, the screen rings, counts seconds and resends that request every tenth second.
 * When a CallReceiver broadcast delivers a video Call, the screen answers it through the telnet
 * signalling engine, which returns a key used to join the RTC channel. When the peer joins, the
 * RTC event handler replaces the waiting panel with the in-call panel and starts the signalling
 * timer, gift receiving and periodic local screenshots that are uploaded to the server. A hangup
 * event from the signalling engine releases the media and opens the payment summary, or just
 * finishes the screen if no summary is given. Handlers and RTC callbacks hold the activity through
 * weak references and move all view work onto the UI thread.
 */
package com.synenix.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.RelativeLayout;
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
import com.synenix.live.present.Executor;
import com.synenix.live.present.Logger;
import com.synenix.live.present.RankDialog;
import com.synenix.live.present.TrumpetHandler;
import com.synenix.live.present.bean.Present;
import com.synenix.live.present.bean.Trumpet;
import com.synenix.live.present.widget.PresentFrameLayout;
import com.synenix.live.receiver.CallReceiver;
import com.synenix.live.receiver.HomeKeyListener;
import com.synenix.live.receiver.PresentReceiver;
import com.synenix.live.support.SViEAndroidGLES20;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ITelnetEngine;
import com.synenix.live.util.ITelnetEventCallback;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.SVGAUtils;
import com.synenix.live.util.TimeUtil;
import com.synenix.live.widget.CircleLoadingDialog;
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

import org.json.JSONObject;

/**
 * Serves as the click listener for every button, as the keyboard-visibility listener for the chat
 * panel, and as the gift executor's combo callback that adds up gift income.
 */
public class VideoCallActivity extends BaseActivity implements View.OnClickListener, KeyboardUtil.OnKeyboardShowingListener, Executor.OnComboStart {
    private KPSwitchPanelLinearLayout switchPanel;
    private View chatBottomView;
    private EditText chatInput;
    private SVGAImageView superGiftView;
    /**
     * Stays null until callListener accepts a video call. Most in-call methods read it without a
     * null check, so they rely on a call having been received first.
     */
    private Call call;
    private CallReceiver callReceiver;
    private HomeKeyListener homeKeyListener;
    private RtcEngine rtcEngine;
    private ImageView bigImageView;
    private RelativeLayout beforeLayout;
    private RelativeLayout itemsLayout;
    private ImageView avatarView;
    /**
     * Created the first time answerCall runs and reused after that. It stays null while the screen
     * is only waiting.
     */
    private ITelnetEngine telnetEngine;
    private ImageView scaleView;
    private TextView beforeTimeText;
    private TextView priceText;
    private TextView peopleText;
    private ImageView beforeCancelButton;
    private TextView nameText;
    private TextView priceDisplayText;
    private TextView timeText;
    private TextView chargeText;
    private static final int CALL_TIPS = 121;
    private ImageView cancelButton;
    private ImageView microphoneButton;
    private TextView tipsText;
    private CircleLoadingDialog loadingDialog;
    private SurfaceView remoteSurface;
    private SurfaceView localSurface;
    /**
     * Drives the once-per-second waiting tick. onUserJoined removes its CALL_TIPS messages, and
     * scheduleAnchorTips also posts its delayed runnable to it.
     */
    private CallTimerHandler timerHandler;
    private PresentReceiver presentReceiver;
    /**
     * Running gift value in coins, summed as price times count. coinsToYuan converts it for
     * display.
     */
    private int presentTotal;
    private Executor presentExecutor;
    private PresentFrameLayout presentFrame;
    private Logger logger;
    private TextView presentIncomeText;
    private MediaPlayer ringPlayer;
    /**
     * Set together with remoteAudioReceived by the first-frame callbacks. The top tip is hidden
     * only once both flags are true, whichever frame arrives last.
     */
    private boolean remoteVideoDecoded;
    private boolean remoteAudioReceived;
    private final long ringTimeout = 5 * 60L;
    private int durationSeconds = 0;
    /**
     * Makes the join setup in onUserJoined run only once, even if the engine reports more than one
     * join.
     */
    private boolean waitingForJoin = true;
    /**
     * Makes sure the remote renderer is created only on the first decoded remote frame.
     */
    private boolean firstRemoteVideo = true;
    /**
     * Current local microphone mute state. It is toggled by the microphone button and passed to
     * muteLocalAudioStream.
     */
    private boolean localMuted = false;
    /**
     * Static, so it is shared by every instance of this screen. It is set by the telnet onStart
     * callback and cleared after a hangup and when a new screen is created, and while it is set
     * the waiting timer stops resending the mass request.
     */
    private static boolean callActive = false;
    private AgoraYuvEnhancer yuvEnhancer;
    /**
     * Once a call is being answered, further received calls are ignored. It is reset only by
     * ERROR_CALL or ERROR_ANSWER, which lets a new call be accepted.
     */
    private boolean callPending = false;
    /**
     * Seconds spent waiting, shown as mm:ss. It also drives the 10-second resend and the 60-second
     * cancel unlock.
     */
    private int elapsedSeconds = 0;
    private TextView hangOffTipsText;
    /**
     * True while waiting. onUserJoined sets it to false and onTimeCount sets it back to true at 60
     * seconds, so the in-call hangup button refuses the first minute.
     */
    private boolean hangupAllowed = true;
    /**
     * Ignores null calls, calls that are not video, and any call that arrives while another is
     * pending. The first valid call is stored and answered at once.
     */
    private CallReceiver.OnCallListener callListener = new CallReceiver.OnCallListener() {
        @Override
        public void onReceived(Call call) {
            if (call == null || call.getType() != Call.VIDEO || callPending) {
                return;
            }
            callPending = true;
            VideoCallActivity.this.call = call;
            answerCall();
        }
    };
    /**
     * Holds the listener object whose rtcHandler was given to RtcEngine.create.
     */
    private RtcEngineListener rtcListenerHolder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the app singleton. onResume registers it again and onDestroy
        // clears it.
        LokApp.getInstance().setVideoCallActivity(this);
        // Resets the static flag that a previous screen may have left set, so this screen's
        // waiting timer resends requests until onStart sets the flag again.
        callActive = false;
        // requestWindowFeature must run before setContentView. The window flags keep the screen on
        // and show the call over the lock screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        pageName = "视频群播";
        setContentView(R.layout.activity_video_call);
        // initViews must run before attachKeyboard, because attaching needs the switch panel and
        // chat input that initViews looks up.
        initViews();
        attachKeyboard();
    }
    private void initViews() {
        presentFrame = (PresentFrameLayout) findViewById(R.id.frame);
        logger = (Logger) findViewById(R.id.logger);
        bigImageView = (ImageView) findViewById(R.id.iv_big);
        scaleView = (ImageView) findViewById(R.id.iv_scale);
        beforeLayout = (RelativeLayout) findViewById(R.id.layout_before);
        beforeTimeText = (TextView) findViewById(R.id.tv_before_time);
        priceText = (TextView) findViewById(R.id.tv_before_price);
        peopleText = (TextView) findViewById(R.id.tv_people);
        beforeCancelButton = (ImageView) findViewById(R.id.iv_before_cancel);
        superGiftView = (SVGAImageView)findViewById(R.id.svga_super_gift);
        chatBottomView = findViewById(R.id.rl_chat_bottom);
        chatInput = (EditText) findViewById(R.id.et_chat_act_edit_msg);
        switchPanel = (KPSwitchPanelLinearLayout) findViewById(R.id.video_sp_panel);

        beforeCancelButton.setOnClickListener(this);
        // The waiting-panel cancel button stays unclickable until CallTimerHandler has counted
        // past 60 seconds.
        beforeCancelButton.setClickable(false);
        findViewById(R.id.ll_chat).setOnClickListener(this);
        findViewById(R.id.btn_chat_msg_send).setOnClickListener(this);
        findViewById(R.id.local_video_view_container).setOnClickListener(this);
        // 倒计时
        timerHandler = new CallTimerHandler(this);
        // Sends the first tick at once. Each tick then posts the next one a second later.
        timerHandler.sendEmptyMessage(CALL_TIPS);
        // The first recipient count comes from the launching intent, defaulting to 0. sendCallMass
        // responses replace it later.
        peopleText.setText("已向 " + getIntent().getIntExtra("receive_num", 0) + " 人发送视频请求...");
        priceText.setText(getIntent().getStringExtra("PRICE") + "元/分钟");
        // Starts the engine, the local camera preview and the looping ring before any call is
        // received.
        initCallMedia();
        // get iv_big's width before app blur image.
        bigImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ImageHelper.loadBlurImage(AppUser.getInstance().getUser().getAvatarUrl(), bigImageView, 5,
                        R.drawable.bg_app);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bigImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    bigImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        // Passes this activity as the OnComboStart listener, so each gift combo played in
        // presentFrame also updates the income label.
        presentExecutor = new Executor.ExecutorBuilder().build(VideoCallActivity.this, VideoCallActivity.this, presentFrame);
    }
    /**
     * 初始化相应的视频Webrtc渲染视图，以及打开camera等硬件设备并采集视频显示在界面上。
     */
    private void initCallMedia() {
        // Order matters: the engine must exist before configureVideo and startLocalPreview call
        // into it, and the ring starts last.
        initRtcEngine();
        configureVideo();
        startLocalPreview();
        startRingtone();
    }

    /**
     * 初始化音视频引擎
     */
    private void initRtcEngine() {
        try {
            rtcListenerHolder = new RtcEngineListener(this);
            // Any failure while creating the engine or the enhancer is rethrown as a
            // RuntimeException with the stack trace, so the screen cannot run without an engine.
            rtcEngine = RtcEngine.create(getApplicationContext(), "11111111111111111111111111111111", rtcListenerHolder.rtcHandler);
            yuvEnhancer = new AgoraYuvEnhancer(getBaseContext());
            // Pre-processing stays on until stopLocalPreview or onDestroy calls StopPreProcess.
            yuvEnhancer.StartPreProcess();
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * 设置视频通话
     */
    private void configureVideo() {
        rtcEngine.enableVideo();
        rtcEngine.setVideoProfile(30, false);
    }

    /**
     * 设置启动本地视频
     */
    private void startLocalPreview() {
        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);
        // The renderer comes from the signalling engine builder. Screenshots work only when it is
        // an SViEAndroidGLES20.
        localSurface = ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(getApplicationContext());
        // Marks the local surface as a media overlay so it draws above the remote surface that
        // shares the window.
        localSurface.setZOrderMediaOverlay(true);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        localSurface.setLayoutParams(lp);
        // Index 0 puts the local surface beneath any other children already in the container.
        container.addView(localSurface, 0);
        // A canvas uid of 0 addresses the local user.
        rtcEngine.setupLocalVideo(new VideoCanvas(localSurface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        // The preview starts before any channel is joined, so the user sees their own camera while
        // waiting.
        rtcEngine.startPreview();
    }

    /**
     * 加入到视频通话频道
     *
     * @param channelKey token
     */
    private void joinChannel(String channelKey) {
        // The channel name is the call id as text and the RTC uid is the app user id. channelKey
        // is the result string that onAnswer receives.
        rtcEngine.joinChannel(channelKey, "" + call.getCallId(), "Extra Optional Data", AppUser.getInstance().getUser().getId());
    }

    /**
     * 使用远程端的WebRTC渲染视图渲染远程端视图
     *
     * @param uid 远程端的用户id
     */
    private void setupRemoteVideo(int uid) {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        // Clears any earlier remote view so the container holds one surface at most, since
        // setRemoteVideoMuted only looks at child 0.
        if (container.getChildCount() >= 1) {
            removeRemoteViews();
        }
        remoteSurface = ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(getApplicationContext());
        ViewGroup.LayoutParams localLayoutParams = container.getLayoutParams();
        // Copies the container's own width and height values, including MATCH_PARENT or
        // WRAP_CONTENT constants, into new params.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(localLayoutParams.width, localLayoutParams.height);
        remoteSurface.setLayoutParams(lp);
        container.addView(remoteSurface);
        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteSurface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        // The uid tag lets setRemoteVideoMuted match mute events to this surface.
        remoteSurface.setTag(uid);
    }

    /**
     * 离开Webrtc房间
     */
    private void leaveChannel() {
        rtcEngine.leaveChannel();
    }

    private void removeRemoteViews() {
        ((FrameLayout) findViewById(R.id.remote_video_view_container)).removeAllViews();
    }

    /**
     * Stops the enhancer and the engine preview, then removes and hides the local view.
     * onCallEnded calls it before opening the payment screen.
     */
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

    /**
     * Toggle mute of the video stream from remote endpoint
     *
     * @param uid  远程端的用户id
     * @param mute true 隐藏 false 显示
     */
    private void setRemoteVideoMuted(int uid, boolean mute) {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        // Only the first child is checked. When no surface exists yet, or the event's uid differs
        // from the tag, nothing changes.
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        Object tag = surfaceView != null ? surfaceView.getTag() : null;
        if (tag != null && (Integer) tag == uid) {
            surfaceView.setVisibility(mute ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 显示通话的信息面板
     */
    private void showCallerInfo() {
        // These views are looked up only after connection, because the in-call panel is needed
        // only once onUserJoined runs.
        itemsLayout = (RelativeLayout) findViewById(R.id.layout_items);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nameText = (TextView) findViewById(R.id.tv_name);
        priceDisplayText = (TextView) findViewById(R.id.tv_price);
        timeText = (TextView) findViewById(R.id.tv_time);
        chargeText = (TextView) findViewById(R.id.tv_charge);
        hangOffTipsText = (TextView) findViewById(R.id.tv_hang_off_tips);
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        microphoneButton = (ImageView) findViewById(R.id.iv_microphone);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        presentIncomeText = (TextView) findViewById(R.id.tv_present_income);
        chargeText.setVisibility(View.VISIBLE);
        presentIncomeText.setOnClickListener(this);
        chargeText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        microphoneButton.setOnClickListener(this);
        findViewById(R.id.iv_switch).setOnClickListener(this);
        findViewById(R.id.iv_present).setVisibility(View.GONE);

        int defaultImage = R.drawable.ic_head_male;
        // A sex value of 2 selects the female placeholder. Any other value keeps the male one.
        if (call.getAVideo().getSex() == 2) {
            defaultImage = R.drawable.ic_head_female;
        }
        ImageHelper.loadCircleImage(call.getAVideo().getAvatar(), avatarView, defaultImage);
        nameText.setText(call.getAVideo().getName());
        // Reuses the price text from the waiting panel, so both panels show the same rate.
        priceDisplayText.setText(priceText.getText().toString());
        // Income starts at zero and is rewritten by onComboStart as gifts arrive.
        presentIncomeText.setText(getString(R.string.text_present_rmb, "0.00"));
        slideInPanels();
    }

    /**
     * 等待面板滑出，显示信息面板
     */
    private void slideInPanels() {
        // Both animations run together for 300 ms. The waiting panel slides from 0 to minus the
        // screen width and is hidden at the end. The items panel slides in from plus the screen
        // width to 0 and becomes visible at the start.
        final int screenWidth = ApplicationUtil.getScreenWidth(this);
        ObjectAnimator beforeAnimator = ObjectAnimator.ofFloat(beforeLayout, "translationX", 0.f, -screenWidth);
        beforeAnimator.setDuration(300);
        beforeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (beforeLayout != null)
                    beforeLayout.setVisibility(View.GONE);
            }
        });
        ObjectAnimator itemsAnimator = ObjectAnimator.ofFloat(itemsLayout, "translationX", screenWidth, 0.f);
        itemsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                itemsLayout.setVisibility(View.VISIBLE);
            }
        });
        itemsAnimator.setDuration(300);
        beforeAnimator.start();
        itemsAnimator.start();
    }

    /**
     * 为顶部显示著tips
     */
    private void showTip(String tip) {
        // Does nothing before showCallerInfo has looked up tipsText, so tips shown during the
        // waiting phase are dropped.
        if (tipsText != null) {
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText(tip);
        }
    }

    /**
     * 隐藏头部tips
     */
    private void hideTip() {
        if (tipsText != null) {
            tipsText.setVisibility(View.GONE);
        }
    }

    /**
     * Formats seconds as zero-padded minutes and seconds: 75 gives 01:15 and 5 gives 00:05.
     * Minutes are not capped, so 6000 gives 100:00.
     */
    private String formatDuration(int duration) {
        int minutes = duration / 60;
        int seconds = duration % 60;
        String m = "" + minutes;
        String s = "" + seconds;
        return (minutes < 10 ? "0" + m : m) + ":" + (seconds < 10 ? "0" + s : s);
    }

    /**
     * 保存截图为 jpg 图像
     */
    private void takeScreenshot(View view) {
        // Only the GLES renderer can take a screenshot. The tapped view stays unclickable until
        // screenshotSaveCallback makes chargeText clickable again; chargeText is the same view
        // that calls this method.
        if (remoteSurface != null && remoteSurface instanceof SViEAndroidGLES20) {
            view.setClickable(false);
            showTip("正在保存截图");
            ((SViEAndroidGLES20) remoteSurface).screenshot(screenshotSaveCallback);
        } else {
            ApplicationUtil.showToast(this, "该机型无法使用快捷截屏功能");
        }
    }
    /**
     * Called by ScreenshotHandler. It does nothing when the local renderer is not the GLES type,
     * and the result goes to screenshotUploadCallback.
     */
    private void captureLocalScreenshot() {
        if (localSurface != null && localSurface instanceof SViEAndroidGLES20) {
            ((SViEAndroidGLES20) localSurface).screenshot(screenshotUploadCallback);
        }
    }

    /**
     * 上传截图到七牛并通知服务端
     */
    private void uploadScreenshot(final String path) {
        try {
            QiNiuManager.getInstance().token(this, new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String token) {
                    QiNiuManager.getInstance().uploadPic(token, "paycall_screen", path, new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String result) {
                            String imageUrl = result;
                            AsyncHttpHelper.RequestParams param = new AsyncHttpHelper.RequestParams();
                            param.put("uid", "" + AppUser.getInstance().getUser().getId());
                            param.put("session_id", PayConfig.getSESSION_ID());
                            param.put("call_id", "" + call.getCallId());
                            param.put("user_id", call.getAVideo().getId());
                            param.put("image_url", imageUrl);
                            final File file = new File(path);
                            AppAsyncHttpHelper.httpsPost("/app/paycall/upload_screen.php", param, new AsyncHttpHelper.OnHttpListener() {
                                @Override
                                public void onHttpListener(boolean result, Object object) {
                                    handleResponse(result, (JSONObject) object);
                                }

                                public void handleResponse(boolean result, JSONObject response) {
                                    // 最后删掉图片
                                    try {
                                        file.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void uploadFail(int errorCode, String msg) {
                            Log.e("aaa", errorCode + "," + msg);
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ring from assets through a file descriptor, closes the descriptor once the data
     * source is set, prepares synchronously and loops. If an IOException occurs the screen
     * continues with no ring.
     */
    private void startRingtone() {
        ringPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor fileDescriptor = getAssets().openFd("ring_pure_music.amr");
            ringPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player and clears the field, so later calls from onUserJoined and onDestroy do
     * nothing.
     */
    private void stopRingtone() {
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * Creates the loading dialog once and reuses it. The dialog is dismissed on any response, and
     * the rank dialog opens only for code 200, built from the data object.
     */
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
            public void onHttpListener(boolean result, Object object) {
                handleResponse(result, (JSONObject) object);
            }

            public void handleResponse(boolean result, JSONObject response) {
                loadingDialog.dismiss();
                if (result) {
                    int code = response.optInt("code");
                    if (code == 200) {
                        JSONObject msg = response.optJSONObject("data");
                        RankDialog rankDialog = RankDialog.newInstance(msg.toString());
                        rankDialog.show(getSupportFragmentManager(), "RANK");
                    }
                }
            }

        });
    }

    /**
     * A width of 105 dp or less counts as the small state and expands to the screen width minus 20
     * dp by the screen height minus 106 dp. Any larger width shrinks back to 105 by 140 dp. Both
     * sizes stay pinned at the top-right with a 53 dp top margin and a 10 dp right margin. For
     * example, on a 360 dp wide screen the expanded width is 340 dp.
     */
    private void toggleLocalViewSize() {
        View localView = findViewById(R.id.local_video_view_container);
        // 获取当前的宽度
        int width = localView.getWidth();
        int height = ApplicationUtil.getScreenHeight(VideoCallActivity.this);
        int scrWidth = ApplicationUtil.getScreenWidth(VideoCallActivity.this);

        int m = ApplicationUtil.dip2px(10);
        int t = ApplicationUtil.dip2px(53);
        int r = ApplicationUtil.dip2px(105);
        int sh = ApplicationUtil.dip2px(140);
        int tw = scrWidth - 2 * m;
        int th = height - 2 * t;

        if (width <= r) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tw, th);
            lp.gravity = Gravity.END;
            lp.topMargin = t;
            lp.rightMargin = m;
            localView.setLayoutParams(lp);
            scaleView.setImageResource(R.drawable.ic_frame_small);
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r, sh);
            lp.gravity = Gravity.END;
            lp.topMargin = t;
            lp.rightMargin = m;
            localView.setLayoutParams(lp);
            scaleView.setImageResource(R.drawable.ic_frame_scale);
        }
    }

    /**
     * Runs 7 seconds after the peer joins. The request is posted through the waiting timer's
     * handler and carries the peer and call ids. A response that arrives after the screen started
     * finishing is ignored.
     */
    private void scheduleAnchorTips() {
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                params.put("user_id", call.getAVideo().getId());
                params.put("call_id", "" + call.getCallId());
                AppAsyncHttpHelper.httpsGet("/app/paycall/anchor_tips.php", params, new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean result, Object object) {
                        handleResponse(result, (JSONObject) object);
                    }

                    public void handleResponse(boolean result, JSONObject response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (result) {
                            int code = response.optInt("code");
                            if (code == 200) {
                                JSONObject tips = response.optJSONObject("data");
                                if (tips != null) {
                                    int ok = tips.optInt("result");
                                    if (ok == 1) {
                                        JSONObject msg = tips.optJSONObject("msg");
                                        if (msg != null) {
                                            msg.optInt("switch", 0);
                                        }
                                    }
                                }
                            }
                        }
                    }

                });
            }
        }, 1000L * 7);
    }

    /**
     * Back is swallowed, so the screen is left only through the cancel buttons, the home key,
     * finish on signalling errors, or the end-of-call flow.
     */
    @Override
    public void onBackPressed() {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ReportActivity returns code 49. FLAG true starts a hangup when the signalling engine
        // exists. FLAG false turns remote video back on after it was muted for the report screen.
        // Any other result does nothing here.
        if (data != null && resultCode == 49) {
            boolean hang = data.getBooleanExtra("FLAG", false);
            if (hang) {
                if (telnetEngine != null) {
                    cancelButton.setClickable(false);
                    showTip("正在挂断，请保持网络通畅");
                    telnetEngine.uiHangup();
                }
            } else {
                rtcEngine.muteAllRemoteVideoStreams(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_chat_msg_send:
                // An empty input sends nothing. Text is sent both to the mailbox endpoint and to
                // the IM endpoint, and only the mailbox reply clears the input.
                if (!TextUtils.isEmpty(chatInput.getText())) {
                    sendChatMessage(chatInput.getText().toString());
                    sendImMessage(chatInput.getText().toString());
                }
                break;
            case R.id.ll_chat:
                // Opens the keyboard for the input and shows the chat bar. onKeyboardShowing hides
                // both again when the keyboard closes.
                KPSwitchConflictUtil.showKeyboard(switchPanel, chatInput);
                chatBottomView.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_before_cancel:
                // This button becomes clickable only after 60 waiting seconds.
                finish();
                break;
            case R.id.iv_cancel:
                // The in-call cancel button gets its listener in showCallerInfo, which runs from
                // onUserJoined. A join follows onAnswer, so by then telnetEngine exists.
                if (hangupAllowed) {
                    cancelButton.setClickable(false);
                    showTip("正在挂断，请保持网络通畅");
                    // The button stays disabled while the hangup is in progress. The result comes
                    // back through onHangup or onError.
                    telnetEngine.uiHangup();
                } else {
                    ApplicationUtil.showToast(this, "需要经过1分钟才能挂断");
                }
                break;
            case R.id.iv_microphone:
                if (rtcEngine != null) {
                    microphoneButton.setClickable(false);
                    // The button is disabled while the mute state is changed and then enabled
                    // again. The icon shows the new state.
                    localMuted = !localMuted;
                    rtcEngine.muteLocalAudioStream(localMuted);
                    if (localMuted) {
                        microphoneButton.setBackgroundResource(R.drawable.ico_microphone_off);
                    } else {
                        microphoneButton.setBackgroundResource(R.drawable.ico_microphone_on);
                    }
                    microphoneButton.setClickable(true);
                }
                break;
            case R.id.iv_switch:
                if (rtcEngine != null) {
                    rtcEngine.switchCamera();
                }
                break;
            case R.id.tv_charge:
                // The charge label starts the screenshot flow that ends in ReportActivity.
                takeScreenshot(v);
                break;
            case R.id.tv_present_income:
                showGiftRank();
                break;
            case R.id.local_video_view_container:
                toggleLocalViewSize();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LokApp.getInstance().setVideoCallActivity(this);
        // Calls are accepted only while the screen is in the foreground, because onPause
        // unregisters this receiver and onResume registers a new one.
        if (callReceiver == null) {
            callReceiver = new CallReceiver();
            callReceiver.setOnCallListener(callListener);
            final IntentFilter filter = new IntentFilter("com.info.liao.call");
            registerAppReceiver(callReceiver, filter);
        }
        // 创建对象
        if (homeKeyListener == null) {
            homeKeyListener = new HomeKeyListener(this);
            // 设置监听
            homeKeyListener.setListener(new HomeKeyListener.OnHomePressedListener() {
                @Override
                public void onPressed() {
                    //当点击Home键时,挂断电话
                    ApplicationUtil.showToastCenter(VideoCallActivity.this, "当前应用正处于后台运行，将不会接收到任何视频通讯");
                    Log.d("***+", "onPressed: 点击了Home键");
                    finish();
                }
                @Override
                public void onLongPressed() {
                    //当长按Home键时
                    Log.d("***+", "onLongPressed: 长按了Home键");
                }
            });
            homeKeyListener.startWatch();
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and up the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both listeners are nulled so that the next onResume creates and registers fresh ones.
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        if (homeKeyListener != null) {
            homeKeyListener.stopWatch();
            homeKeyListener = null;
        }
    }

    /**
     * Leaves the channel and destroys the engine once; finish's worker thread and onDestroy both
     * call it.
     */
    private synchronized void releaseRtcEngine() {
        // The engine is nulled after the first release, so whichever of the two callers comes
        // second does nothing. The method is synchronized because those callers run on different
        // threads.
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
        // Clears the app's reference so it no longer points at a destroyed screen.
        LokApp.getInstance().setVideoCallActivity(null);
        stopRingtone();
        if (yuvEnhancer != null) {
            yuvEnhancer.StopPreProcess();
        }
        releaseRtcEngine();
        if (telnetEngine != null) {
            // The engine is destroyed through the builder's static method and the field is
            // cleared.
            ITelnetEngine.ITelnetEngineBuilder.destroy();
            telnetEngine = null;
        }
        // The present receiver exists only after a join and is registered outside onResume, so it
        // is unregistered here instead of in onPause.
        if (presentReceiver != null) {
            unregisterReceiver(presentReceiver);
            presentReceiver = null;
        }

        // Removes every pending screenshot tick so the loop stops. The field is then nulled.
        if (screenshotHandler != null) {
            screenshotHandler.removeCallbacksAndMessages(null);
            screenshotHandler = null;
        }
        if (trumpetHandler != null) {
            // Sends this class's TRUMPET_QUIT code to the trumpet handler, the same as onCallEnded
            // does.
            trumpetHandler.sendEmptyMessage(TRUMPET_QUIT);
        }
        // Replaces both renderers' screenshot callbacks with null once the screen is gone.
        if (remoteSurface != null && remoteSurface instanceof SViEAndroidGLES20) {
            ((SViEAndroidGLES20) remoteSurface).screenshot(null);
        }
        if (localSurface != null && localSurface instanceof SViEAndroidGLES20) {
            ((SViEAndroidGLES20) localSurface).screenshot(null);
        }
    }

    @Override
    public void onComboStart(Present present) {
        // Adds price times count in coins. For example, a price of 10 with a count of 3 adds 30,
        // and at a ratio of 100 the label shows 0.30.
        presentTotal += (present.getPrice() * present.getCount());
        String formatValue = new DecimalFormat("0.00").format(coinsToYuan(presentTotal));
        presentIncomeText.setText(getString(R.string.text_present_rmb, formatValue));
    }
    /**
     * 每隔 10s 群发消息
     */
    private void sendCallMass(final Context context) {

        // Requests another round of the broadcast call with type 1 and is_vip 1. A code 200 reply
        // updates the count from data.msg.receive_num.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("type", "1");
        params.put("is_vip", "1");

        AppAsyncHttpHelper.httpsGet("/app/paycall/call_mass.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean result, Object object) {
                handleResponse(result, (JSONObject) object);
            }

            public void handleResponse(boolean result, JSONObject response) {
                if (result) {
                    int code = response.optInt("code");
                    if (code == 200) {
                        AppLog.e("aaa", "CALL_MASS:" + response);
                        JSONObject data = response.optJSONObject("data");
                        JSONObject msg = data.optJSONObject("msg");
                        int receive_num = msg.optInt("receive_num");
                        peopleText.setText("已向 " + receive_num + " 人发送视频请求...");
                    }
                }
            }

        });
    }

    @Override
    public void finish() {
        // Every finish path first tells the server to withdraw the broadcast request. Engine
        // release then runs on a worker thread, while super.finish runs at once on the calling
        // thread.
        rejectMassCall();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (call != null) {
                    AppUser user = AppUser.getInstance();
                    int uId = user.getUser().getId();
                    ChatUser chatUser = new ChatUser();
                    chatUser.mId = Integer.parseInt(call.getAVideo().getId());
                    chatUser.mUserType = 0;
                    chatUser.mEnable = true;
                    chatUser.mVideoPrice = call.getAVideo().getVideoPrice();
                    chatUser.mAudioPrice = call.getAVideo().getAudioPrice();
                    chatUser.mNickname = call.getAVideo().getName();
                    chatUser.mHeadImageUrl = call.getAVideo().getAvatar();
                    chatUser.mLevel = call.getAVideo().getLevel();
                }
                // Moves leaving the channel and destroying the engine off the calling thread.
                // releaseRtcEngine is synchronized because onDestroy may call it at the same time.
                releaseRtcEngine();
            }
        }).start();
        super.finish();
    }

    /**
     * Maps the peer's profile from the call into a ChatUser with user type 0. Integer.parseInt
     * throws NumberFormatException when the peer id is not numeric.
     */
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

    /**
     * Adds the text to the open chat screen only when that screen is showing this peer. The
     * message is always saved asynchronously to the stored log, where isSend marks its direction.
     */
    public void insertLocalMessage(String message, boolean isSend) {
        if (LokApp.getInstance().getChatActivity() != null && LokApp.getInstance().getChatActivity().isCurrTarget(Integer.parseInt(call.getAVideo().getId()))) {
            LokApp.getInstance().getChatActivity().insertAudioMsg(message, isSend, -1);
        }
        ChatManager.asyncSaveAVideoLog(AppUser.getInstance().getUser().getId(), buildChatUser(), message, isSend, -1);
    }

    /**
     * Sends the withdraw request for type 1 with the user id. The reply is ignored.
     */
    private void rejectMassCall() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("type", "1");
        AppAsyncHttpHelper.httpsGet("/app/user/call_mass_reject.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean result, Object object) {
                handleResponse(result, (JSONObject) object);
            }

            public void handleResponse(boolean result, JSONObject response) {
            }

        });
    }

    @Override
    public void onKeyboardShowing(boolean isShowing) {
        if (!isShowing) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(switchPanel);
            chatBottomView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * A network failure shows a toast. A reply with a code other than 200 shows its desc text but
     * is still parsed. The message is logged on screen and the input cleared only when data.result
     * is 1 and data.msg is present.
     */
    private void sendChatMessage(final String message) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("type", "4");
        params.put("user_id", call.getAVideo().getId());
        params.put("msg_type", "2");
        params.put("content", message);
        params.put("sid", "-1");
        params.put("sids", "");
        params.put("single_message_cost_type", LokApp.getInstance().getUserConfigManager().getMsgCostType() + "");

        AppAsyncHttpHelper.httpsGet("/app/mailbox/send_message.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean result, Object object) {
                handleResponse(result, (JSONObject) object);
            }

            public void handleResponse(boolean result, JSONObject response) {
                if (!result) {
                    ApplicationUtil.showToast(VideoCallActivity.this, "网络异常");
                } else {
                    int code = response.optInt("code");
                    if (code != 200) {
                        ApplicationUtil.showToast(VideoCallActivity.this, response.optString("desc", "服务器异常"));
                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        int is_credit_enough = data.optInt("result");
                        if (is_credit_enough == 1) {
                            JSONObject msg = data.optJSONObject("msg");
                            if (msg != null) {
                                logger.log(new LoggerMessageModel(AppUser.getInstance().getUser().getNickName(), message));
                                chatInput.setText("");
                            }
                        }
                    }
                }
            }

        });
    }
    /**
     * Compares the peer id as text with the given int converted to text. Returns false before any
     * call is received.
     */
    public boolean isCurrTarget(int id) {
        return call != null ? call.getAVideo().getId().equals(id + "") : false;
    }

    /**
     * VIP users skip this second send. The request has no listener, so its result is never
     * checked.
     */
    private void sendImMessage(String message) {
        if (AppUser.getInstance().getUser().isVip())
            return;

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("user_id", call.getAVideo().getId());
        params.put("content_type", "1");
        params.put("content", message);
        AppAsyncHttpHelper.httpsGet("/app/im/send.php", params, null);
    }
    /**
     * Attributes the line to the peer's name. It needs call to be set, since only logger is
     * checked for null.
     */
    public void addMessageToLogger(String message) {
        if (logger != null) {
            logger.log(new LoggerMessageModel(call.getAVideo().getName(), message));
        }
    }
    /**
     * Links the keyboard height tracking and the panel switch to this screen's input, with this
     * activity receiving the show and hide events.
     */
    public void attachKeyboard() {
        KeyboardUtil.attach(this, switchPanel, this);
        KPSwitchConflictUtil.attach(switchPanel, null, chatInput);
    }
    /**
     * 截图时截屏处理
     */
    private com.synenix.live.support.Callback screenshotSaveCallback = new com.synenix.live.support.Callback() {
        @Override
        public void onBitmapAvailable(Bitmap bitmap) {
            BufferedOutputStream os = null;
            try {
                // Stored in a field because the UI runnable below reads the path after this method
                // has returned.
                imageUri = ImageHelper.createOriginalImageUri();
                os = new BufferedOutputStream(new FileOutputStream(imageUri.getPath()));
                if (bitmap != null) {
                    // Only a real bitmap continues to ReportActivity. A null bitmap just resets
                    // the UI.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideTip();
                            chargeText.setClickable(true);
                            Bundle bundle = new Bundle();
                            bundle.putString("SHOT", imageUri.getPath());
                            bundle.putString("USER_ID", call.getAVideo().getId());
                            Intent intent = new Intent(VideoCallActivity.this, ReportActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                            // Remote video stays muted while the report screen is shown.
                            // onActivityResult turns it back on when FLAG is false.
                            rtcEngine.muteAllRemoteVideoStreams(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideTip();
                            chargeText.setClickable(true);
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTip();
                        chargeText.setClickable(true);
                        ApplicationUtil.showToast(VideoCallActivity.this, "操作异常");
                    }
                });
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Path of the last manual screenshot, written by screenshotSaveCallback.
     */
    private Uri imageUri;

    /**
     *  用于定时本地截屏并向服务端发送处理的Handler
     */
    private Handler screenshotHandler = new ScreenshotHandler(this);
    /**
     * Holds the activity weakly so that queued ticks do not keep a destroyed screen alive.
     */
    private static class ScreenshotHandler extends Handler {
        private WeakReference<VideoCallActivity> activityRef;
        /**
         * Polling interval used when the engine reports no positive interval.
         */
        private long intervalSeconds = 6L;
        ScreenshotHandler(VideoCallActivity activity) {
            activityRef = new WeakReference<VideoCallActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoCallActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case SCREENSHOT_COLLECT: {
                        // A positive server interval both triggers a capture and sets the next
                        // delay: 30 gives a capture and then 30000 ms. Zero or less skips the
                        // capture and polls again after 6 seconds.
                        int seconds = activity.telnetEngine.getScreenshotInterval();
                        long intervalMillis = intervalSeconds * 1000;
                        if (seconds > 0) {
                            intervalMillis = 1000L * seconds;
                            activity.captureLocalScreenshot();
                        }
                        // Always reschedules. The loop ends only when onCallEnded or onDestroy
                        // removes all callbacks and messages.
                        sendEmptyMessageDelayed(SCREENSHOT_COLLECT, intervalMillis);
                    }
                    break;
                }
            }
        }
    }
    /**
     * 定时截取的本地画面保存后上传
     */
    private com.synenix.live.support.Callback screenshotUploadCallback = new com.synenix.live.support.Callback() {
        @Override
        public void onBitmapAvailable(Bitmap bitmap) {
            // A null bitmap is skipped. Flushing before the upload makes sure the JPEG bytes are
            // in the file before uploadScreenshot reads it by path.
            if (bitmap != null) {
                BufferedOutputStream os = null;
                try {
                    Uri imageUri = ImageHelper.createOriginalImageUri();
                    os = new BufferedOutputStream(new FileOutputStream(imageUri.getPath()));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
                    os.flush();
                    uploadScreenshot(imageUri.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    /**
     * 等待接通时的计时
     */
    private static class CallTimerHandler extends Handler {
        private final WeakReference<VideoCallActivity> activityRef;
        public CallTimerHandler(VideoCallActivity activity) {
            activityRef = new WeakReference<VideoCallActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            VideoCallActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case CALL_TIPS: {
                    activity.elapsedSeconds += 1;
                    // Resends on seconds 10, 20, 30 and so on, unless the signalling engine has
                    // reported onStart.
                    if (activity.elapsedSeconds > 0 && activity.elapsedSeconds % 10 == 0) {
                        if (!callActive) {
                            activity.sendCallMass(activity);
                        }
                    }
                    activity.beforeTimeText.setText(activity.formatDuration(activity.elapsedSeconds));
                    // Unlocks the waiting cancel button from the 61st tick on, and sets its look
                    // again on every later tick.
                    if (activity.elapsedSeconds > 60) {
                        activity.beforeCancelButton.setClickable(true);
                        activity.beforeCancelButton.setBackgroundResource(R.drawable.btn_guaduan);
                    }
                    // The next tick comes one second later, until onUserJoined removes all pending
                    // CALL_TIPS messages.
                    sendEmptyMessageDelayed(CALL_TIPS, 1000L);
                }
                break;
            }
        }
    }
    /**
     * 视频通话软件的全局Listener管理类
     */
    private static class RtcEngineListener {
        private WeakReference<VideoCallActivity> activityRef;
        private IRtcEngineEventHandler rtcHandler;

        public RtcEngineListener(VideoCallActivity activity) {
            activityRef = new WeakReference<VideoCallActivity>(activity);
            rtcHandler = new IRtcEngineEventHandler() {
                @Override
                public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
                    final VideoCallActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final VideoCallActivity activity = activityRef.get();
                                if (activity == null) {
                                    return;
                                }
                                // The first audio or video frame, whichever comes first, sends the
                                // acknowledgement once through roger.
                                if (!activity.telnetEngine.isRoger()) {
                                    activity.telnetEngine.roger();
                                }
                                // The remote view is built on the first decoded frame rather than
                                // on join, so a surface exists only once video is flowing.
                                if (activity.firstRemoteVideo) {
                                    activity.firstRemoteVideo = false;
                                    activity.setupRemoteVideo(uid);
                                }
                                activity.remoteVideoDecoded = true;
                                if (activity.remoteAudioReceived) {
                                    activity.hideTip();
                                }
                            }
                        });
                        Log.d("***+", "onFirstRemoteVideoDecoded: 获取到对方的视频第一帧");
                    }
                }

                @Override
                public void onFirstRemoteAudioFrame(int uid, int elapsed) {
                    final VideoCallActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.telnetEngine.isRoger()) {
                                    activity.telnetEngine.roger();
                                }
                                activity.remoteAudioReceived = true;
                                if (activity.remoteVideoDecoded) {
                                    activity.hideTip();
                                }
                            }
                        });
                        Log.d("***+", "onFirstRemoteAudioFrame: 获取到对方的音频第一帧");
                    }
                }

                @Override
                public void onUserJoined(final int uid, int elapsed) {
                    Log.e("***", "onUserJoined, uid: " + uid);
                    final VideoCallActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is checked and cleared on the UI thread, so only the
                                // first join runs this setup.
                                if (activity != null && activity.waitingForJoin) {
                                    activity.waitingForJoin = false;
                                    activity.stopRingtone();
                                    // Stops the waiting tick and its 10-second resends before the
                                    // in-call panel slides in.
                                    activity.timerHandler.removeMessages(CALL_TIPS);
                                    activity.showCallerInfo();
                                    // startTimer is what produces onTimeCount, which fills
                                    // timeText. That view was just looked up by showCallerInfo, so
                                    // the order here matters.
                                    activity.telnetEngine.startTimer();
                                    activity.telnetEngine.removeTimeoutMessage();
                                    // Blocks the in-call hangup until onTimeCount reports 60
                                    // seconds.
                                    activity.hangupAllowed = false;
                                    // 礼物接收
                                    if (activity.presentReceiver == null) {
                                        activity.presentReceiver = new PresentReceiver();
                                        activity.presentReceiver.setOnReceiveListener(activity.presentListener);
                                        final IntentFilter filter = new IntentFilter("com.info.liao.present");
                                        activity.registerAppReceiver(activity.presentReceiver, filter);
                                        activity.presentFrame.linkUser(activity.call.getAVideo().getName());
                                    }

                                    // 提示语
                                    activity.scheduleAnchorTips();

                                    // 检测视频信息
                                    activity.screenshotHandler.sendEmptyMessage(SCREENSHOT_COLLECT);

                                    // 小喇叭
                                    if (activity.trumpetHandler == null) {
                                        // Created once, for this peer, with its first message 7.5
                                        // seconds after the join.
                                        activity.trumpetHandler = new TrumpetHandler(activityRef.get(), activity.call.getAVideo().getId());
                                        activity.trumpetHandler.sendEmptyMessageDelayed(TrumpetHandler.TRUMPET_INIT, 7500L);
                                    }
                                    activity.findViewById(R.id.line).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onUserMuteVideo(final int uid, final boolean muted) {
                    final VideoCallActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows or hides the remote surface on the UI thread when the peer
                                // turns their video on or off.
                                activity.setRemoteVideoMuted(uid, muted);
                            }
                        });
                    }
                }
                @Override
                public void onError(int err) {
                    // Engine errors are only logged here. Call errors go through
                    // telnetCallback.onError.
                    super.onError(err);
                    Log.d("***+", "onError: err=" + err);
                }

            };
        }
    }
    /**
     * 接听来电
     */
    private void answerCall() {
        if (telnetEngine == null) {
            telnetEngine = ITelnetEngine.ITelnetEngineBuilder.create(VideoCallActivity.this, call, telnetCallback);
        }
        telnetEngine.answer(call.getCallId());
    }

    @SuppressLint("RestrictedApi")
    private void onCallEnded(JSONObject object, String event) {
        screenshotHandler.removeCallbacksAndMessages(null);
        if (trumpetHandler != null) {
            trumpetHandler.sendEmptyMessage(TRUMPET_QUIT);
        }
        if (object == null) {
            finish();
        } else {
            leaveChannel();
            removeRemoteViews();
            stopLocalPreview();
            String nickName = call.getAVideo().getName();
            int callId = call.getCallId();
            String avatar = call.getAVideo().getAvatar();
            int totalTime = object.optInt("total_time");
            int priceS = object.optInt("price");
            int amountS = object.optInt("amount");
            int accountS = object.optInt("account");
            int presentS = object.optInt("gift_amount");
            Bundle data = new Bundle();
            data.putString("nickName", nickName);
            data.putInt("callId", callId);
            data.putString("avatar", avatar);
            data.putInt("totalTime", totalTime);
            data.putInt("priceS", priceS);
            data.putInt("amountS", amountS);
            data.putInt("accountS", accountS);
            data.putInt("presentS", presentS);
            data.putString("desc", event);
            ApplicationUtil.jumpToActivity(this, PaymentActivity.class, data);
            LokApp.getInstance().removeActivity(this);
            // For example, a total_time of 90 passes 90 seconds to TimeUtil.formatTotalView for
            // the log text.
            insertLocalMessage("视频通话时长 " + TimeUtil.formatTotalView(totalTime), !call.isReceiver());
        }
    }
    private double coinsToYuan(int coins) {
        // Divides as doubles and then rounds half-up to two places: 125 coins at a ratio of 100
        // give 1.25, and 1 coin at a ratio of 3 gives 0.33. A ratio of 0 yields Infinity or NaN,
        // which the BigDecimal constructor rejects with NumberFormatException.
        BigDecimal ratio = new BigDecimal((double) coins / LokApp.getInstance().getUserConfigManager().getRatio());
        return ratio.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
    /**
     * Stays null until the first join creates it. onDestroy, onCallEnded and presentListener check
     * for null before using it.
     */
    private TrumpetHandler trumpetHandler;
    private static final int TRUMPET_QUIT = 4388;

    /**
     * 通话信令回调
     */
    private ITelnetEventCallback telnetCallback = new ITelnetEventCallback() {
        @Override
        public void onCall(int type, int result, String msg) {
        }

        @Override
        public void onAnswer(int type, String result) {
            Log.d("***+", "onAnswer: result=" + type);
            // Only type 1 goes on. The result string is used as the channel key, and answerAlive
            // is sent after joining.
            if (isFinishing() || type != 1) {
                return;
            }
            joinChannel(result);
            telnetEngine.answerAlive();
        }

        @Override
        public void onTimeCount(int duration) {
            timeText.setText(formatDuration(duration));
            // For example, 59 keeps hangup blocked, while 60 hides the waiting tip and allows the
            // in-call hangup.
            if (duration >= 60) {
                hangOffTipsText.setVisibility(View.GONE);
                hangupAllowed = true;
            }
        }

        @Override
        public void onHangup(JSONObject result, String event) {
            Log.d("***+", "onHangup: result=" + result);
            if (isFinishing()) {
                return;
            }
            // The summary or finish step runs first and callActive is cleared after it. Events
            // that arrive once the screen is finishing are dropped.
            onCallEnded(result, event);
            callActive = false;
        }

        @Override
        public void onError(int err, String msg) {
            Log.d("***+", "onError: type=" + err + ",content=" + msg);
            if (isFinishing()) {
                return;
            }
            // Only ERROR_LAUNCH_ALIVE and ERROR_ANSWER_ALIVE close the screen. ERROR_HANGUP drops the
            // media channel but keeps the screen open, while ERROR_CALL and ERROR_ANSWER reopen call
            // acceptance. Every code, listed or not, ends in a toast of msg.
            switch (err) {
                case ITelnetEngine.ERROR_HANGUP:
                    leaveChannel();
                    removeRemoteViews();
                    break;

                case ITelnetEngine.ERROR_CALL: {
                    // Clearing the pending flag lets callListener accept the next received call.
                    callPending = false;
                }
                break;

                case ITelnetEngine.ERROR_ANSWER: {
                    callPending = false;
                }
                break;

                case ITelnetEngine.ERROR_LAUNCH_ALIVE:
                    finish();
                    break;

                case ITelnetEngine.ERROR_ANSWER_ALIVE:
                    finish();
                    break;
            }
            ApplicationUtil.showToast(VideoCallActivity.this, msg);
        }
        @Override
        public void onTimeout() {
            Log.d("***+", "onTimeout: 60秒没响应");
        }
        @Override
        public void onPollingTimeout() {
            Log.d("***+", "onPollingTimeout: 已经有三次没上报给服务器本地状态了");
            // A toast warns about a weak network while the call goes on.
            ApplicationUtil.showToast(getBaseContext(), "网络不太给力");
        }

        @Override
        public void onPollingResume() {

        }

        @Override
        public void onStart() {
            // Stops the waiting timer from resending broadcast requests on this and any other
            // instance, since the flag is static.
            callActive = true;
        }

        @Override
        public void onGuide() {

        }
    };

    /**
     * 礼物接收的模块
     */
    private PresentReceiver.OnReceiveListener presentListener = new PresentReceiver.OnReceiveListener() {
        @Override
        public void onReceive(int callId, Present present) {
            if (call != null && call.getCallId() == callId && present != null) {
                if (presentExecutor != null) {
                    presentExecutor.execute(present);
                }
                SVGAUtils.getInstance().addGiftData(present,superGiftView,VideoCallActivity.this);
                if (logger != null) {
                    logger.log(call.getAVideo().getName(), present);
                }

                if (trumpetHandler != null) {
                    Message msg = trumpetHandler.obtainMessage();
                    Trumpet trumpet = new Trumpet();
                    trumpet.setCount(present.getCount() + "");
                    trumpet.setPresent(present.getName());
                    trumpet.setSender(call.getAVideo().getName());
                    trumpet.setReceiver(AppUser.getInstance().getUser().getNickName());
                    msg.obj = trumpet;
                    msg.what = TrumpetHandler.TRUMPET_ADD;
                    trumpetHandler.sendMessage(msg);
                }
            }
        }
    };


    /**
     * Message code for the screenshot loop. It is separate from CALL_TIPS because each code
     * belongs to its own handler.
     */
    private static final int SCREENSHOT_COLLECT = 110;

}
