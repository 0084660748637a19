/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen. It rings and
 * vibrates while in the foreground and lets the user accept or refuse. startActivity packs a Call
 * into the intent. onCreate reads it back, fills in the caller's avatar, name and call kind, and
 * arms a 60-second timeout that sends a rejection and closes the screen if nobody answers.
 * Accepting checks the caller's price against the user's gift balance, then either routes to
 * top-up or opens the audio or video chat screen for a result. Whatever that result,
 * onActivityResult closes this screen and may show a guide dialog on the main activity.
 */
package com.synenix.live;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Call;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.UserSettingManager;
import com.synenix.live.util.WebSocketUtil;

import java.lang.ref.WeakReference;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView tipsView;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    /**
     * Incoming call read from the "CALL" extra. When it is missing, no views are filled and no
     * timeout handler is created.
     */
    private Call call;

    /**
     * Created only when a call is present. It holds the delayed timeout message (what 123), which
     * the accept, refuse and hang-up paths cancel with removeCallbacksAndMessages(null).
     */
    private CallHandler handler;

    /**
     * Does nothing for a null call. FLAG_ACTIVITY_NEW_TASK lets it be started from a context that
     * is not an activity.
     */
    public static void startActivity(Context context, Call call) {
        if (call != null) {
            Intent intent = new Intent(context, NotificationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("CALL", call);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on, wake it, and show above and dismiss the keyguard, so an incoming
        // call is visible on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_notification);

        bindViews();

        loadCallInfo();

        findViewById(R.id.btn_ip_voice_accept).setOnClickListener(this);
        findViewById(R.id.btn_ip_voice_refuse).setOnClickListener(this);
    }

    private void bindViews() {
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nicknameView = (TextView) findViewById(R.id.tv_ip_voice_nickname);
        tipsView = (TextView) findViewById(R.id.tv_ip_voice_tips);
    }

    private void loadCallInfo() {
        Intent intent = getIntent();
        call = (Call) intent.getSerializableExtra("CALL");
        if (call != null) {
            ImageHelper.loadRoundImage(call.getAVideo().getAvatar(), avatarView, 8, R.drawable.ic_launcher);
            nicknameView.setText(call.getAVideo().getName());
            String msg = "";
            // Any type other than VIDEO is shown as a voice invitation here, while acceptCall
            // simply returns for types that are neither AUDIO nor VIDEO.
            if (call.getType() == Call.VIDEO) {
                msg = "视频";
            } else {
                msg = "语音";
            }
            tipsView.setText("邀请你" + msg + "...");

            handler = new CallHandler(this);
            // 60000 ms is 60 s. When it fires, CallHandler sends a rejection and finishes, unless
            // an accept or refuse cleared it first.
            handler.sendEmptyMessageDelayed(123, 60000); // 1分钟超时
        }
    }

    /**
     * Static with a weak reference, so the pending one-minute message does not keep a finished
     * activity alive. If the activity has been collected, the message does nothing.
     */
    private static final class CallHandler extends Handler {

        private WeakReference<NotificationActivity> activityRef;

        public CallHandler(NotificationActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null && activityRef.get() != null) {
                if (activityRef.get().call != null) {
                    WebSocketUtil.getInstance().sendReject(activityRef.get().call.getAVideo().getId());
                }
                activityRef.get().finish();
            }
        }
    }

    private void acceptCall() {
        if (call != null) {
            Class activity = null;
            int price = 0;
            int requestionCode = 0;
            // Request codes 51 (audio) and 50 (video) are matched in onActivityResult to choose
            // guide type 2 or 1.
            if (call.getType() == Call.AUDIO) { // 语音
                activity = AudioChatViewActivity.class;
                requestionCode = 51;
                price = call.getAVideo().getAudioPrice();
            } else if (call.getType() == Call.VIDEO) { // 视频
                activity = VideoChatViewActivity.class;
                price = call.getAVideo().getVideoPrice();
                requestionCode = 50;
            } else {
                return;
            }
            // A zero or negative price is treated as the caller having hung up: cancel the timeout
            // and close without sending a rejection.
            if (price <= 0) {
                ApplicationUtil.showToast(NotificationActivity.this, "对方已挂断通话");
                handler.removeCallbacksAndMessages(null);
                finish();
                return;
            }

            // Balance divided by per-minute price gives affordable minutes. For example, 40 gifts
            // at price 100 gives 0.4, below the 0.5 threshold, so the user is sent to the
            // membership screen with order source 6 instead of connecting. This screen stays open
            // and the timeout keeps running.
            float minute = AppUser.getInstance().getUser().getGiftCount() / (float) price;
            if (minute < 0.5f) {
                MembershipActivity.start(this, 6, Integer.parseInt(call.getAVideo().getId()));
                ApplicationUtil.showToast(this, getResources().getString(R.string.no_money_tip));
                findViewById(R.id.btn_ip_voice_accept).setClickable(true);
            } else {
                // If native libraries are loaded dynamically and the ABI directory check fails, a
                // patch dialog is shown and the call is not connected.
                if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                    SoPatchManager.showForePatchSoDialog(this);
                } else {
                    // Cancel the timeout before handing off, so the handler cannot reject a call
                    // that was just accepted.
                    handler.removeCallbacksAndMessages(null);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CALL", call);
                    Intent intent = new Intent(this, activity);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, requestionCode);
                }
            }
        }
    }

    private void startRingtone() {
        // A new player is made on each resume, and stopRingtone releases it on pause, so players
        // do not pile up.
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("ring_tone.ogg");
            try {
                // The asset's start offset and length are passed because an asset descriptor can
                // point into a larger file. The descriptor is closed as soon as the data source is
                // set.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRingtone() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ip_voice_refuse:
                handler.removeCallbacksAndMessages(null);
                if (call != null)
                    WebSocketUtil.getInstance().sendReject(call.getAVideo().getId());
                finish();
                break;
            case R.id.btn_ip_voice_accept:
                acceptCall();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ringing and vibration run only while visible. onPause stops both, so returning from the
        // membership screen starts them again.
        startRingtone();
        startVibration();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRingtone();
        stopVibration();
    }

    /**
     * Empty, so the back key cannot dismiss the call without an explicit accept or refuse.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void startVibration() {
        // Vibrates only when the "vibration" setting is on. The Vibrator is fetched lazily and
        // dropped again in stopVibration.
        if (UserSettingManager.getSetting("vibration")) {
            if (vibrator == null)
                vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            // Wait 1200 ms, vibrate 750 ms, pause 1200 ms, vibrate 750 ms. Repeat index 0 loops
            // the whole pattern until cancel.
            long[] pattern = {1200, 750, 1200, 750};
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finish first, since the screen closes regardless of outcome. The rest only decides which
        // follow-up message to show.
        finish(); // 无论通话成功与否，响铃页面都要关闭
        switch (requestCode) {
            case 50:
                if (resultCode == RESULT_OK && data != null) {
                    boolean guide = data.getBooleanExtra("guide", false);
                    if (guide) {
                        showGuide(1);
                    }
                }
                break;
            case 51:
                if (resultCode == RESULT_OK && data != null) {
                    boolean guide = data.getBooleanExtra("guide", false);
                    if (guide) {
                        showGuide(2);
                    }
                }
                break;
            // For request code 52, a set guide flag shows a busy toast instead of a guide dialog.
            case 52:
                if (resultCode == RESULT_OK && data != null) {
                    boolean guide = data.getBooleanExtra("guide", false);
                    if (guide) {
                        ApplicationUtil.showToast(getApplicationContext(), "不好意思，妹子已经在通话了哦！");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The guide dialog is attached to the main activity because this screen is already finishing.
     * Without a main activity, a busy toast is shown instead. It reads call, which is set whenever
     * a chat screen was started.
     */
    private void showGuide(int type) {
        MainActivity mainActivity = LokApp.getInstance().getMainActivity();
        if (mainActivity != null) {
            GuideUtil guideUtil = new GuideUtil(mainActivity, call.getAVideo(), type);
            guideUtil.showGuideDialog(false);
        } else {
            ApplicationUtil.showToast(getApplicationContext(), "对方正在通话中");
        }
    }

}
