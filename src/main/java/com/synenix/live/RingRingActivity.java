package com.synenix.live;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.UserSettingManager;
import com.synenix.live.util.WebSocketUtil;
import com.pili.pldroid.player.widget.PLVideoView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Incoming call screen.
 */
public class RingRingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView bigImage;
    private ImageView smallImage;
    private TextView nameView;
    private TextView typeView;
    private TextView acceptButton;
    private TextView freeCallTips;
    private PLVideoView videoView;
    private MediaPlayer ringPlayer;
    private Call call;
    private View nobleCircle;
    private ImageView crownIcon;
    private Vibrator vibrator;

    private CallTimerHandler callHandler;
    private String promptText;
    private int dotsTick = 0;

    /**
     * A null call is ignored. NEW_TASK is needed because the context may not be an Activity.
     */
    public static void startActivity(Context context, Call call) {
        if (call != null) {
            Intent intent = new Intent(context, RingRingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("CALL", call);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "响铃页";
        // Show this activity above the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Low-profile mode dims the system bars while ringing.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().setAttributes(params);
        setContentView(R.layout.activity_ring_ring);
        initViews();
        loadCall();
    }

    private void initViews() {
        videoView = (PLVideoView) findViewById(R.id.video_view);
        bigImage = (ImageView) findViewById(R.id.iv_big);
        smallImage = (ImageView) findViewById(R.id.iv_small);
        nameView = (TextView) findViewById(R.id.tv_name);
        typeView = (TextView) findViewById(R.id.tv_type);
        acceptButton = (TextView) findViewById(R.id.tv_accept);
        nobleCircle = findViewById(R.id.v_noble_circle);
        crownIcon = (ImageView) findViewById(R.id.iv_crown);
        freeCallTips = (TextView) findViewById(R.id.tv_free_call_tips);

        acceptButton.setOnClickListener(this);
        findViewById(R.id.tv_refuse).setOnClickListener(this);

        int margin = ApplicationUtil.dip2px(20);

        // The status bar height replaces the 20dp fallback when the platform provides it, so the
        // avatar sits 17dp below the status bar.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            margin = getResources().getDimensionPixelSize(resourceId);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) smallImage.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, margin + ApplicationUtil.dip2px(17), layoutParams.rightMargin, layoutParams.bottomMargin);

        smallImage.setLayoutParams(layoutParams);

        if (AppUser.getInstance().getUser().getGetFreeVideo() == 1) {
            freeCallTips.setVisibility(View.VISIBLE);
        } else {
            freeCallTips.setVisibility(View.GONE);
        }
    }

    private void loadCall() {
        // Without a CALL extra the screen closes immediately and no timer is scheduled.
        call = (Call) getIntent().getSerializableExtra("CALL");
        if (call != null) {
            int resId = call.getAVideo().getSex() == 2 ? R.drawable.ic_head_female : R.drawable.ic_head_male;
            ImageHelper.loadCircleImage(call.getAVideo().getAvatar(), smallImage, resId);
            nameView.setText(call.getAVideo().getName());
            // The noble ring and crown are shown only to a sex-2 user receiving a call from a
            // noble caller.
            if (AppUser.getInstance().getUser().getSex() == 2 && call.getNoble() == 1) {
                nobleCircle.setBackgroundResource(R.drawable.stroke_cycle_noble_2dp);
                crownIcon.setVisibility(View.VISIBLE);
            } else {
                nobleCircle.setBackgroundResource(R.drawable.stroke_cycle_rank_2);
                crownIcon.setVisibility(View.GONE);
            }
            // Type 2 is a voice call. Every other type is laid out as a video call.
            if (call.getType() == Call.AUDIO) {
                promptText = "邀请您语音聊天";
                videoView.setVisibility(View.INVISIBLE);
                ImageHelper.loadImageSafe(call.getAVideo().getAvatar(), bigImage, R.drawable.bg_app);
            } else {
                Drawable drawableSky = getResources().getDrawable(R.drawable.btn_jt_video);
                drawableSky.setBounds(0, 0, drawableSky.getMinimumWidth(), drawableSky.getMinimumHeight());
                acceptButton.setCompoundDrawables(null, drawableSky, null, null);
                promptText = "邀请您视频聊天";
                String url = call.getAVideo().getVideoUrl();
                // The muted, looping preview plays only for sex-1 users when a URL exists.
                // Otherwise the avatar becomes the backdrop.
                if (AppUser.getInstance().getUser().getSex() == 1 && !TextUtils.isEmpty(url)) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(url);
                    videoView.setVolume(0, 0);
                    videoView.start();
                    videoView.setDisplayAspectRatio(2);
                    videoView.setLooping(true);
                } else {
                    videoView.setVisibility(View.INVISIBLE);
                    ImageHelper.loadImageSafe(call.getAVideo().getAvatar(), bigImage, R.drawable.bg_app);
                }
            }
            typeView.setText(promptText);
            // Auto-refuse after 60 seconds
            callHandler = new CallTimerHandler(this);
            // Message 123 fires after 60,000 ms and refuses with overtime 1. Message 124 starts
            // the dots loop, which reschedules itself every second.
            callHandler.sendEmptyMessageDelayed(123, 60 * 1000);
            // Animated trailing dots
            callHandler.sendEmptyMessage(124);
        } else {
            finish();
        }
    }

    private void startRingtone() {
        // A new player is built on every resume and released on pause. If the asset fails to load,
        // there is no sound, and the unstarted player is still released later.
        ringPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("ring_tone.ogg");
            ringPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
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

    /**
     * Accepts the incoming call.
     */
    private void acceptCall() {
        Class<?> clazz;
        int request;
        int price;
        // Type 2 opens audio chat with request 51 and type 1 opens video chat with request 50. Any
        // other type returns without opening anything.
        if (call.getType() == Call.AUDIO) {
            clazz = AudioChatViewActivity.class;
            request = 51;
            price = call.getAVideo().getAudioPrice();
        } else if (call.getType() == Call.VIDEO) {
            clazz = VideoChatViewActivity.class;
            request = 50;
            price = call.getAVideo().getVideoPrice();
        } else return;
        // Only male users are checked for balance and forced VIP
        if (AppUser.getInstance().getUser().getSex() == 1) {
            if (AppUser.getInstance().getUser().getGetFreeVideo() == 1) {
                // Clearing the handler before finishing stops both the 60-second timeout and the
                // dots loop.
                callHandler.removeCallbacksAndMessages(null);
                openCallView(clazz, request, true);
                finish();
            } else if (AppUser.getInstance().getUser().getRegisterCallForceVip() == 1
                    && PreferenceHelper.getInstance().getCallForceVip() == 1
                    && AppUser.getInstance().getUser().getNoble() == 0) {
                ApplicationUtil.jumpToActivity(this, CallWithoutNobleActivity.class, null);
                // The tap handler disabled the accept button, so branches that keep this screen
                // open re-enable it.
                acceptButton.setClickable(true);
            } else if (price <= 0) {
                ApplicationUtil.showToast(this, "对方已挂断通话");
                callHandler.removeCallbacksAndMessages(null);
                rejectCall(0);
                finish();
            } else if ((float) AppUser.getInstance().getUser().getGiftCount() / (float) price < 0.5) {
                MembershipActivity.start(this, 6, Integer.parseInt(call.getAVideo().getId()));
                ApplicationUtil.showToast(RingRingActivity.this, getResources().getString(R.string.no_money_tip));
                acceptButton.setClickable(true);
            } else {
                // When the native libraries are not in place, this returns with the ringing screen
                // and timeout still active.
                if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                    SoPatchManager.showForePatchSoDialog(this);
                    return;
                }
                callHandler.removeCallbacksAndMessages(null);
                openCallView(clazz, request, false);
                finish();
            }
        } else {
            // Female users open the call directly
            if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                SoPatchManager.showForePatchSoDialog(this);
                return;
            }
            callHandler.removeCallbacksAndMessages(null);
            openCallView(clazz, request, false);
            finish();
        }
    }

    private void openCallView(Class<?> clazz, int request, boolean isFreeCall) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("CALL", call);
        bundle.putBoolean("is_free", isFreeCall);
        Intent videoIntent = new Intent(RingRingActivity.this, clazz);
        videoIntent.putExtras(bundle);
        startActivityForResult(videoIntent, request);
    }

    // Notify the caller that the call was refused
    private void rejectCall(int state) {
        // Group calls are refused over the socket. Others use the HTTP refuse call.
        if (call.isFromGroup()) { // via socket signalling
            WebSocketUtil.getInstance().sendReject(call.getAVideo().getId());
        } else {
            sendRefuseRequest(state);
        }
    }

    /**
     * overtime is 1 from the timeout and 0 from a user refusal or a zero price.
     */
    private void sendRefuseRequest(int overtime) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("user_id", call.getAVideo().getId());
        params.put("type", call.getType() + "");
        params.put("call_id", call.getCallId() + "");
        params.put("overtime", overtime + "");
        // The response is only logged. A failed refuse is neither retried nor shown to the user.
        AppAsyncHttpHelper.httpsGet("/app/paycall/refuse.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                logRefuseResponse(isSuccess, (JSONObject) data);
            }

            public void logRefuseResponse(boolean isSuccess, JSONObject data) {
                AppLog.e("aaa", "ANSWER_REFUSE:" + data);
            }
        });
    }

    public int getCallId() {
        return call.getCallId();
    }

    public String getTargetId() {
        return call.getAVideo().getId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_accept:
                // Disabling the button first prevents a double tap from opening two call screens.
                acceptButton.setClickable(false);
                acceptCall();
                break;
            case R.id.tv_refuse:
                findViewById(R.id.tv_refuse).setClickable(false);
                callHandler.removeCallbacksAndMessages(null);
                rejectCall(0);
                // The local "refused" entry is written only for non-group calls, which matches the
                // timeout path.
                if (!call.isFromGroup()) {
                    insertLocalMessage(getString(R.string.has_refush), true);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRingtone();
        startVibration();
    }

    /**
     * Vibrates for the incoming call if enabled in settings.
     */
    private void startVibration() {
        if (UserSettingManager.getSetting("vibration")) {
            if (vibrator == null) {
                vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // The first value is a wait, so the pattern is off 1200ms, on 750ms, twice. Repeat
            // index 0 loops it until cancel().
            long[] pattern = {1200, 750, 1200, 750};
            vibrator.vibrate(pattern, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRingtone();
        stopVibration();
    }

    /**
     * Stops vibrating.
     */
    private void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            // Dropping the reference makes the next resume fetch the service again.
            vibrator = null;
        }
    }


    /**
     * Back is swallowed, so ringing ends only through accept, refuse or the timeout.
     */
    @Override
    public void onBackPressed() {
        // Back is disabled while ringing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 50 is a video result and 51 an audio result, each of which may ask for a guide. 52 shows
        // a busy toast instead.
        switch (requestCode) {
            case 50: {
                if (resultCode == RESULT_OK && data != null) {
                    boolean showGuide = data.getBooleanExtra("guide", false);
                    if (showGuide) {
                        showGuide(1);
                    }
                }
                break;
            }
            case 51: {
                if (resultCode == RESULT_OK && data != null) {
                    boolean showGuide = data.getBooleanExtra("guide", false);
                    if (showGuide) {
                        showGuide(2);
                    }
                }
                break;
            }
            case 52: {
                if (resultCode == RESULT_OK && data != null) {
                    boolean showGuide = data.getBooleanExtra("guide", false);
                    if (showGuide) {
                        ApplicationUtil.showToast(getApplicationContext(), "不好意思，妹子已经在通话了哦！");
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the guide dialog for the given call type.
     */
    private void showGuide(int type) {
        new GuideUtil(this, call.getAVideo(), type).showGuideDialog(true);
    }

    private ChatUser buildChatUser() {
        ChatUser chatUser = new ChatUser();
        // parseInt throws NumberFormatException if the caller id is not numeric.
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
     * Adds a local tip message to the open chat and saves it to the database.
     */
    public void insertLocalMessage(String content, boolean isLocal) {
        // The tip is added to the chat only when the open chat is with this caller. The log is
        // saved either way.
        if (LokApp.getInstance().getChatActivity() != null && LokApp.getInstance().getChatActivity().isCurrTarget(Integer.parseInt(call.getAVideo().getId()))) {
            LokApp.getInstance().getChatActivity().insertAudioMsg(content, isLocal, 5);
        }
        ChatManager.asyncSaveAVideoLog(AppUser.getInstance().getUser().getId(), buildChatUser(), content, isLocal, 5);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null)
            videoView.stopPlayback();
    }

    /**
     * Static, with a weak reference, so the pending 60-second message does not keep a closed
     * activity alive. If the activity is gone, the message is dropped.
     */
    private static final class CallTimerHandler extends Handler {
        private WeakReference<RingRingActivity> activityRef;

        public CallTimerHandler(RingRingActivity activity) {
            activityRef = new WeakReference<RingRingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RingRingActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 123: {
                        // Timed out: refuse the call
                        activity.rejectCall(1);
                        // Fields stay readable after finish(), so the local message below still
                        // uses call.
                        activity.finish();
                        if (!activity.call.isFromGroup()) {
                            activity.insertLocalMessage(activity.getString(R.string.has_refush), true);
                        }
                        break;
                    }
                    case 124: {
                        // Cycle the trailing dots
                        switch (activity.dotsTick % 3) {
                            case 0:
                                activity.typeView.setText(activity.promptText + ".");
                                break;
                            case 1:
                                activity.typeView.setText(activity.promptText + "..");
                                break;
                            case 2:
                                activity.typeView.setText(activity.promptText + "...");
                                break;
                            default:
                                break;
                        }
                        activity.dotsTick++;
                        sendEmptyMessageDelayed(124, 1000);
                        break;
                    }
                }
            }
        }
    }
}
