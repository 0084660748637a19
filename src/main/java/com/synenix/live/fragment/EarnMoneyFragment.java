/*
 * Runs an earnings page for a call host. On each resume it loads the earning settings and the task
 * list from the server, fills the price texts and accept switches, and starts per-second
 * countdowns that must run out before another video or audio mass call can begin. Clicks go
 * through one onClick that opens another activity, asks the server to flip an accept flag, or
 * starts a mass call whose reply opens the call screen. Fields set by loadEarnInfo are shared
 * state: onClick reads them and CountdownHandler decrements the countdowns on the main thread.
 * EventBus registration in onViewCreated lets task events reload the task list until onDestroy
 * unregisters it.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.AudioCallActivity;
import com.synenix.live.AudioModelActivity;
import com.synenix.live.ChatModelActivity;
import com.synenix.live.EditPriceActivity;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.TaskActivity;
import com.synenix.live.VideoCallActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.TaskModel;
import com.synenix.live.bean.events.TaskEvent;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.TaskManager;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Serves as the click listener for every tappable view it binds, so onClick dispatches on the view
 * id.
 */
public class EarnMoneyFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout editPriceLayout;
    private RelativeLayout chatModelLayout;
    private RelativeLayout audioModelLayout;
    private TextView videoPriceText;
    private TextView audioPriceText;
    private TextView videoTimeText;
    private TextView audioTimeText;
    private Switch videoSwitch;
    private Switch audioSwitch;
    /**
     * Accept flags as the server last reported them. toggleLocalSwitch flips them only after the
     * server confirms a change, and requestAcceptSwitch is always sent their negation.
     */
    private boolean acceptVideo;
    private boolean acceptAudio;
    private boolean isIdentity;
    /**
     * Seconds left before another mass call may start, taken as the server's retry time minus its
     * now_time; zero or below means a call can start now.
     */
    private int videoCountdown;
    private int audioCountdown;
    private TextView videoCallText;
    private TextView audioCallText;

    // 视频，语音上限价格
    private int videoLimitUpper, voiceLimitUpper;
    /**
     * Current prices from the server, passed on with the upper limits to EditPriceActivity.
     */
    private int videoPrice, audioPrice;

    private boolean hasInitialized = false;

    private String audioGreetingStatus;

    // 为 0 时隐藏任务入口
    private int anchorTask;

    private String audioGreetingUrl;

    private View taskLayout;
    private View taskAwardIcon;

    /**
     * Null until the first TaskManager reply; while it is null, tapping the task row does nothing,
     * even for a bound and verified user.
     */
    private List<TaskModel> taskList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_earn_money, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        editPriceLayout = (RelativeLayout) view.findViewById(R.id.rl_edit_price);
        chatModelLayout = (RelativeLayout) view.findViewById(R.id.rl_chat_model);
        audioModelLayout = (RelativeLayout) view.findViewById(R.id.rl_audio_model);
        videoPriceText = (TextView) view.findViewById(R.id.tv_video_price);
        audioPriceText = (TextView) view.findViewById(R.id.tv_audio_price);
        videoTimeText = (TextView) view.findViewById(R.id.tv_video_time);
        audioTimeText = (TextView) view.findViewById(R.id.tv_audio_time);
        videoSwitch = (Switch) view.findViewById(R.id.iv_video_switch);
        audioSwitch = (Switch) view.findViewById(R.id.iv_audio_switch);
        videoCallText = (TextView) view.findViewById(R.id.tv_video_call);
        videoCallText.setOnClickListener(this);
        audioCallText = (TextView) view.findViewById(R.id.tv_audio_call);
        taskLayout = view.findViewById(R.id.rl_task);
        taskAwardIcon = view.findViewById(R.id.iv_task_award);

        audioCallText.setOnClickListener(this);
        taskLayout.setOnClickListener(this);
        editPriceLayout.setOnClickListener(this);
        chatModelLayout.setOnClickListener(this);
        audioModelLayout.setOnClickListener(this);
        videoSwitch.setOnClickListener(this);
        audioSwitch.setOnClickListener(this);
        // Created here, before onResume, so it exists by the time the first loadEarnInfo reply
        // posts countdown messages.
        countdownHandler = new CountdownHandler(this);

        // The isRegistered check avoids a second register call when the view is rebuilt on the
        // same fragment instance, since EventBus rejects registering a subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Shows a loading dialog and fetches the earning settings; the dialog is dismissed on every
     * reply. Fields and views change only on a 200 code with result 1 and a msg object.
     */
    private void loadEarnInfo() {
        ApplicationUtil.createLoadingDialog(getActivity()).show();

        AppAsyncHttpHelper.httpsGet("/app/paycall/earning.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean bSucceeded, Object obj) {
                handleResponse(bSucceeded, (JSONObject)obj);
            }

            public void handleResponse(boolean bSucceeded, JSONObject obj) {
                AppLog.e("aaa", "EARNING:" + obj);
                ApplicationUtil.dismissLoadingDialog();
                if (!bSucceeded) {
                    ApplicationUtil.showToast(LokApp.getInstance(), "网络连接不可用");
                } else {
                    // Response views are only touched while the fragment is added. This guard
                    // covers the success path only. The failure path still shows a toast, through
                    // the application, which outlives the page.
                    if (!isAdded()) {//fragment不与activity关联时不执行下面的
                        return;
                    }
                    if (obj.optInt("code") == 200) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            int result = data.optInt("result");
                            if (result == 1) {
                                int curTime = data.optInt("now_time");
                                JSONObject msg = data.optJSONObject("msg");
                                if (msg != null) {
                                    // Both times come from the server, so the device clock plays
                                    // no part. Example: again_call_video_time 1000 with now_time
                                    // 940 gives a videoCountdown of 60, and message 100 starts the
                                    // ticker.
                                    videoCountdown = msg.optInt("again_call_video_time") - curTime;
                                    audioCountdown = msg.optInt("again_call_audio_time") - curTime;
                                    acceptVideo = msg.optInt("accept_video") == 1;
                                    acceptAudio = msg.optInt("accept_audio") == 1;
                                    isIdentity = msg.optInt("is_identity") == 1;
                                    // txt_talk_price is a format string filled with the profit
                                    // value, and Html.fromHtml renders any markup it holds.
                                    videoPriceText.setText(Html.fromHtml(getActivity().getResources().getString(R.string.txt_talk_price, msg.optString("call_video_profit"))));
                                    audioPriceText.setText(Html.fromHtml(getActivity().getResources().getString(R.string.txt_talk_price, msg.optString("call_audio_profit"))));
                                    videoLimitUpper = msg.optInt("video_limit_upper");
                                    voiceLimitUpper = msg.optInt("voice_limit_upper");
                                    videoPrice = msg.optInt("video_price");
                                    audioPrice = msg.optInt("audio_price");
                                    audioGreetingStatus = msg.optString("audio_greeting_status");
                                    audioGreetingUrl = msg.optString("audio_greeting_url");
                                    anchorTask = msg.optInt("anchor_task");

                                    videoSwitch.setChecked(acceptVideo);
                                    audioSwitch.setChecked(acceptAudio);
                                    taskLayout.setVisibility(anchorTask == 0 ? View.GONE : View.VISIBLE);
                                    if (videoCountdown <= 0) {
                                        videoCallText.setText("发起");
                                    } else {
                                        videoCallText.setText(formatCountdown(videoCountdown));
                                        // Removing a pending 100 first keeps one ticker per
                                        // countdown. Each resume reloads this data, and a second
                                        // chain would decrement the same counter twice a second.
                                        countdownHandler.removeMessages(100);
                                        countdownHandler.sendEmptyMessage(100);
                                    }

                                    if (audioCountdown <= 0) {
                                        audioCallText.setText("发起");
                                    } else {
                                        audioCallText.setText(formatCountdown(audioCountdown));
                                        // Same single-ticker rule for the audio countdown on
                                        // message 200.
                                        countdownHandler.removeMessages(200);
                                        countdownHandler.sendEmptyMessage(200);
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-200 code shows the server's desc text, while a missing data object
                        // or a result other than 1 changes nothing and shows nothing.
                        ApplicationUtil.showToast(getContext(), obj.optString("desc"));
                    }
                }
            }
        });
    }

    /**
     * Starts a mass call of the given type ("1" for video, "2" for audio, as onClick passes). When
     * dynamic native-library loading is on and the ABI path check fails, it shows the patch dialog
     * and sends no request.
     */
    private void startCall(final String type) {
        if (SoPatchManager.soDynamicLoadEnable() &&
                !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir()
               )) {

            SoPatchManager.showForePatchSoDialog(getActivity());
            return;
        }
        ApplicationUtil.createLoadingDialog(getActivity()).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("type", type);
        params.put("is_vip", "0");
        AppAsyncHttpHelper.httpsGet("/app/paycall/call_mass.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean bSucceeded, Object obj) {
                handleResponse(bSucceeded, (JSONObject)obj);
            }

            public void handleResponse(boolean bSucceeded, JSONObject obj) {
                ApplicationUtil.dismissLoadingDialog();
                if (!bSucceeded) {
                    ApplicationUtil.showToast(getContext(), "网络连接不可用");
                } else {
                    // Only a 200 code with result 1 and a msg object opens a call screen, carrying
                    // price and receive_num. Every other reply falls through to the desc toast
                    // below.
                    if (obj.optInt("code") == 200) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            int result = data.optInt("result");
                            if (result == 1) {
                                JSONObject msg = data.optJSONObject("msg");
                                if (msg != null) {
                                    String price = msg.optString("price");
                                    int receive_num = msg.optInt("receive_num");

                                    Bundle args = new Bundle();
                                    args.putString("PRICE", price);
                                    args.putInt("receive_num", receive_num);
                                    // Any type other than "2" opens the video call screen.
                                    if ("2".equals(type)) {
                                        ApplicationUtil.jumpToActivity(getContext(), AudioCallActivity.class, args);
                                    } else {
                                        ApplicationUtil.jumpToActivity(getContext(), VideoCallActivity.class, args);
                                    }
                                    return;
                                }
                            }
                        }
                    }

                    ApplicationUtil.showToast(getContext(), obj.optString("desc"));
                }
            }
        });
    }

    /**
     * 倒计时格式化为 00:秒
     */
    private String formatCountdown(int time) {
        // Negative input is treated as zero.
        if (time < 0) {
            time = 0;
        }

        int mins =  time / 60;
        int secs = time % 60;

        String minutes = mins + "";
        String seconds = "00:" + secs;
        if (mins < 10) {
            minutes = "0" + mins;
        }
        // Seconds are padded to two digits after a fixed "00:" prefix, so 7 gives "00:07" and 42
        // gives "00:42".
        if (secs < 10) {
            seconds = "00:0" + secs;
        }

        return seconds;
    }

    /**
     * Each branch reads state from the last loadEarnInfo reply. Before that reply arrives
     * isIdentity is false, so both call buttons lead to MembershipActivity.
     */
    @Override
    public void onClick(View v) {
        Bundle args = null;
        switch (v.getId()) {
            case R.id.iv_video_switch:
                // Sends the opposite of the stored flag, not the Switch's own checked state; the
                // stored flag changes only when the server accepts the request.
                requestAcceptSwitch(1, !acceptVideo);
                break;

            case R.id.iv_audio_switch:
                requestAcceptSwitch(2, !acceptAudio);
                break;

            case R.id.tv_audio_call:
                // A host without identity is sent to MembershipActivity first, and only after that
                // is the countdown checked.
                if (!isIdentity) {
                    ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, null);
                } else {
                    if (audioCountdown > 0) {
                        ApplicationUtil.showToast(getContext(), "倒计时完毕后才能再次发起语音聊天");
                    } else {
                        startCall("2");
                    }
                }
                break;

            case R.id.tv_video_call:
                if (!isIdentity) {
                    ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, null);
                } else {
                    if (videoCountdown > 0) {
                        ApplicationUtil.showToast(getContext(), "倒计时完毕后才能再次发起视频聊天");
                    } else {
                        startCall("1");
                    }
                }
                break;
            case R.id.rl_edit_price:
                args = new Bundle();
                args.putInt("video_limit_upper", videoLimitUpper);
                args.putInt("voice_limit_upper", voiceLimitUpper);
                args.putInt("video_price", videoPrice);
                args.putInt("audio_price", audioPrice);
                ApplicationUtil.jumpToActivity(getContext(), EditPriceActivity.class, args);
                break;

            case R.id.rl_chat_model:
                ApplicationUtil.jumpToActivity(getContext(), ChatModelActivity.class, null);
                break;
            case R.id.rl_audio_model:
                args = new Bundle();
                args.putString("audio_greeting_status", audioGreetingStatus);
                args.putString("audio_greeting_url", audioGreetingUrl);
                ApplicationUtil.jumpToActivity(getActivity(), AudioModelActivity.class, args);
                break;
            case R.id.rl_task:
                // The task entry needs, in order, a bound phone (getIsBinding equal to "1"),
                // identity 1 and a loaded task list. Each failed check shows its own toast, except
                // the missing list, which does nothing.
                if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {
                    if (AppUser.getInstance().getUser().getIdentity() == 1) {
                        if (taskList == null) {
                            break;
                        }
                        TaskActivity.start(getContext());
                    } else {
                        ApplicationUtil.showToast(getActivity(), "您还没有实名认证");
                    }
                } else {
                    ApplicationUtil.showToast(getActivity(), "您还没有绑定手机号");
                }
                break;
        }
    }

    /**
     * 切换视频/语音接听开关
     */
    private void requestAcceptSwitch(final int type, final boolean status) {
        ApplicationUtil.createLoadingDialog(getActivity()).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", AppUser.getInstance().getUser().getId() + "");
        params.put("session_id", AppUser.getInstance().getUser().getSessionId());
        params.put("type", String.valueOf(type));
        // Status goes as 1 or 0, and type as 1 for video or 2 for audio.
        params.put("status", String.valueOf(status ? 1 : 0));

        AppAsyncHttpHelper.httpsGet("/app/paycall/accept_switch.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean bSucceeded, Object obj) {
                handleResponse(bSucceeded, (JSONObject)obj);
            }

            public void handleResponse(boolean bSucceeded, JSONObject obj) {
                ApplicationUtil.dismissLoadingDialog();
                if (!bSucceeded) {
                    ApplicationUtil.showToast(getContext(), "网络连接不可用");
                } else {
                    if (obj.optInt("code") == 200) {
                        JSONObject msg = obj.optJSONObject("data");
                        if (msg != null) {
                            // Result 1 shows success and flips the local flag. A 200 reply with
                            // data but another result returns silently, and only a reply lacking
                            // data or with another code shows desc.
                            if (msg.optInt("result") == 1) {
                                ApplicationUtil.showToast(getContext(), "修改设置成功");
                                toggleLocalSwitch(type);
                            }
                            return;
                        }
                    }

                    ApplicationUtil.showToast(getContext(), obj.optString("desc"));
                }
            }
        });
    }

    /**
     * Flips the flag instead of setting it, so it depends on the request having asked for the
     * opposite of the current value, as onClick does. Types other than 1 and 2 change nothing.
     */
    private void toggleLocalSwitch(int type) {
        if (type == 1) {
            acceptVideo = !acceptVideo;
        } else if (type == 2) {
            acceptAudio = !acceptAudio;
        }
    }

    /**
     * Carries message 100 for the video countdown and 200 for the audio one.
     */
    private CountdownHandler countdownHandler;

    @Override
    public void onResume() {
        super.onResume();
        loadEarnInfo();
        loadTaskList();
    }

    /**
     * A null task list clears the main activity's red dot. A non-null list, even an empty one,
     * lets updateTaskAward decide from TaskManager.
     */
    private void loadTaskList() {
        TaskManager.getInstance().getTaskList(new TaskManager.TaskListener() {
            @Override
            public void onSuccess(List<TaskModel> tasks) {
                taskList = tasks;
                if (taskList != null) {
                    updateTaskAward();
                } else {
                    LokApp.getInstance().getMainActivity().refreshTaskRedDot(false);
                }
            }
        });
    }

    private void updateTaskAward() {
        // The award icon and the main activity's red dot are driven by the same flag, so this call
        // leaves them in agreement.
        boolean hasAward = TaskManager.getInstance().hasReceiveAward();
        taskAwardIcon.setVisibility(hasAward ? View.VISIBLE : View.GONE);
        LokApp.getInstance().getMainActivity().refreshTaskRedDot(hasAward);
    }

    /**
     * Any TaskEvent posted while the fragment is registered reloads the task list; the event's
     * contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateTaskList(TaskEvent event) {
        loadTaskList();
    }

    /**
     * Static with a weak reference, so pending delayed messages do not keep the fragment
     * reachable; once the fragment is collected, messages are dropped.
     */
    private static class CountdownHandler extends Handler {
        private final WeakReference<EarnMoneyFragment> fragmentRef;
        public CountdownHandler(EarnMoneyFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            EarnMoneyFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 100:
                    // Each tick subtracts one and posts itself again a second later until the
                    // value falls below zero. Example: starting at 2 the text shows 00:01, then
                    // 00:00, and at -1 the view is enabled again, shows the start label and posts
                    // nothing further.
                    fragment.videoCountdown--;
                    if (fragment.videoCountdown < 0) {
                        fragment.videoCallText.setClickable(true);
                        fragment.videoCallText.setEnabled(true);
                        fragment.videoCallText.setText("发起");
                    } else {
                        fragment.videoCallText.setText(fragment.formatCountdown(fragment.videoCountdown));
                        sendEmptyMessageDelayed(100, 1000);
                        if (fragment.videoCallText.isEnabled()) {
                            // Disabled while counting so the text view stops taking taps; the
                            // isEnabled check skips repeating the call on every tick.
                            fragment.videoCallText.setEnabled(false);
                        }
                    }
                    break;
                case 200:
                    // Same tick rule for the audio countdown on message 200.
                    fragment.audioCountdown--;
                    if (fragment.audioCountdown < 0) {
                        fragment.audioCallText.setClickable(true);
                        fragment.audioCallText.setEnabled(true);
                        fragment.audioCallText.setText("发起");
                    } else {
                        fragment.audioCallText.setText(fragment.formatCountdown(fragment.audioCountdown));
                        sendEmptyMessageDelayed(200, 1000);
                        if (fragment.audioCallText.isEnabled()) {
                            fragment.audioCallText.setEnabled(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unregisters here, pairing with the registration in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }
}
