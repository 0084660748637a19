/*
 * Bottom-anchored incoming-call sheet for a Call passed in through the fragment arguments. It
 * shows the caller's avatar and name, loops a bundled ringtone, and closes itself after 60 seconds
 * through DismissHandler. Accept opens the audio or video chat activity only when the call has a
 * positive price, the user is VIP with enough balance and any native libraries are in place;
 * otherwise it shows a toast or a prompt leading to MembershipActivity. Each dismissal reaches
 * onDismiss, which releases the ringtone player, and the pending timeout is removed when state is
 * saved and rescheduled in onStart.
 */
package com.synenix.live.widget;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.AudioChatViewActivity;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.VideoChatViewActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Call;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.SoPatchManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 语音通话或视频通话控制窗口
 */
public class RingRingNotification extends DialogFragment implements View.OnClickListener {

    private TextView tipsView;
    private TextView nicknameView;
    private ImageView avatarView;

    private Call call;

    private MediaPlayer ringPlayer;

    private DismissHandler dismissHandler;

    /**
     * Holds the fragment weakly so the 60 s delayed message does not keep it alive; any message it
     * receives dismisses, whatever its what code.
     */
    private static final class DismissHandler extends Handler{

        private WeakReference<RingRingNotification> fragmentRef;

        public DismissHandler(RingRingNotification fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().dismiss();
            }
        }
    }

    /**
     * The Call is stored serialized under "CALL" so it comes back when the fragment is recreated;
     * onCreate reads it from there.
     */
    public static RingRingNotification newInstance(Call call){
        RingRingNotification ringRingNotification = new RingRingNotification();
        Bundle mArguments = new Bundle();
        mArguments.putSerializable("CALL", call);
        ringRingNotification.setArguments(mArguments);
        return ringRingNotification;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
        // With cancelling off, the back key and outside touches do not close the sheet; only the
        // buttons, an accepted call or the timeout do.
        setCancelable(false);

        if (getArguments() != null){
            call = (Call) getArguments().getSerializable("CALL");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // DialogFragment creates its dialog before inflating the view, so getDialog() is available
        // here.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_fast_pay);
        View view = inflater.inflate(R.layout.notification_ring_ring,container,false);
        avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
        nicknameView = (TextView) view.findViewById(R.id.tv_ip_voice_nickname);
        tipsView = (TextView) view.findViewById(R.id.tv_ip_voice_tips);
        view.findViewById(R.id.btn_ip_voice_accept).setOnClickListener(this);
        view.findViewById(R.id.btn_ip_voice_refuse).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The ringtone and the timeout are both set up only when a call is present; without one
        // the sheet stays blank and never closes on its own.
        if (call != null){
            ImageHelper.loadRoundImage(call.getAVideo().getAvatar(), avatarView, 8, R.drawable.ic_launcher);
            nicknameView.setText(call.getAVideo().getName());
            playRingtone();
            String typeString = call.getType() == Call.VIDEO ? "视频" : "语音";
            tipsView.setText("邀请你" + typeString + "...");
            dismissHandler = new DismissHandler(this);
            // The same what value, 123, is checked in onStart with hasMessages.
            dismissHandler.sendEmptyMessageDelayed(123, 60000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        adjustWindowLayout();
        // Schedules the timeout again if it was dropped when state was saved.
        if (dismissHandler != null && !dismissHandler.hasMessages(123)) {
            dismissHandler.sendEmptyMessageDelayed(123, 60000);
        }
    }

    private void adjustWindowLayout(){
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Uses the full screen width, keeps the current height and anchors the window to the
        // bottom edge.
        layoutParams.width = getContext().getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = window.getAttributes().height;
        layoutParams.gravity = Gravity.BOTTOM;
        window.setAttributes(layoutParams);
    }

    /**
     * A call type that is neither audio nor video returns without doing anything, leaving the
     * sheet and ringtone running. A price of zero or less is shown to the user as the other side
     * having hung up.
     */
    private void acceptCall(){
        if (call != null) {
            Class activityClass;
            int price;
            if (call.getType() == Call.AUDIO){
                activityClass = AudioChatViewActivity.class;
                price = call.getAVideo().getAudioPrice();
            }else if (call.getType() == Call.VIDEO){
                activityClass = VideoChatViewActivity.class;
                price = call.getAVideo().getVideoPrice();
            }else {
                return;
            }
            if (price <= 0){
                ApplicationUtil.showToast(getContext(), "对方已挂断通话");
                dismissHandler.removeCallbacksAndMessages(null);
                dismiss();
                return;
            }
            if (AppUser.getInstance().getUser().isVip()) {
                float moneyCount = AppUser.getInstance().getUser().getGiftCount();
                // moneyCount is a float, so the division is not rounded down, and price is already
                // known to be positive. Example: a balance of 10 against a price of 30 gives 0.33
                // and the top-up prompt; a balance of 15 gives 0.5 and goes ahead.
                if (moneyCount / price < 0.5) {
                    showPromptDialog("您的余额不足，无法发起通话", "马上充值", 1, 35);
                } else {
                    // If dynamic native loading is on and the ABI directory check fails, the patch
                    // dialog is shown and the method returns with the ringtone and timeout still
                    // active.
                    if (SoPatchManager.soDynamicLoadEnable()) {
                        if (!SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                            SoPatchManager.showForePatchSoDialog(getActivity());
                            return;
                        }
                    }
                    // The timeout is removed before navigating; the dismiss that follows releases
                    // the ringtone through onDismiss.
                    dismissHandler.removeCallbacksAndMessages(null);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CALL", call);
                    ApplicationUtil.jumpToActivity(getContext(), activityClass, bundle);
                    dismiss();
                }
            } else {
                showPromptDialog("您需要开通VIP才可主动向妹子发起通话", "马上开通", 0, 45);
            }
        }
    }

    /**
     * The asset is opened as a descriptor with an offset and a length because it sits inside the
     * APK. An IOException is only logged, so the sheet then shows with no sound. The descriptor is
     * closed in finally on every path.
     */
    private void playRingtone(){
        ringPlayer = new MediaPlayer();
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = getActivity().getAssets()
                    .openFd("ring_tone.ogg");
            ringPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called only from onDismiss.
     */
    private void stopRingtone(){
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * The prompt's second item is actionName. Choosing it (index 1) opens MembershipActivity with
     * the given tab index, the order source type and the caller's id parsed as an int; index 0
     * does nothing here. The VIP prompt passes 0 and 45, and the balance prompt passes 1 and 35.
     */
    private void showPromptDialog(String msg, String actionName, final int membershipIndex,
            final int orderFromType){
        new ThemeDialog(getContext())
                .setMessageTips(msg)
                .setItems(new String[]{"考虑下", actionName})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int idx) {
                        if (idx == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("INDEX", membershipIndex);
                            bundle.putInt("orderFromType", orderFromType);
                            bundle.putInt("orderRobotId", Integer.parseInt(call.getAVideo().getId()));
                            ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, bundle);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stopRingtone();
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_ip_voice_accept:
                acceptCall();
                break;

            case R.id.btn_ip_voice_refuse:
                dismissHandler.removeCallbacksAndMessages(null);
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * A dismiss posted after state is saved would commit a fragment transaction too late, so the
     * timeout is dropped here; when onStart reschedules it, it runs a full 60 s again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dismissHandler != null) {
            dismissHandler.removeCallbacksAndMessages(null);
        }
    }

}
