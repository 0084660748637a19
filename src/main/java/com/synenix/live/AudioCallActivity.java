/*
 * Runs the waiting and talking screens of a paid group voice call. While nobody has answered, it
 * plays a looping ringtone, counts seconds and re-sends the group request every ten seconds. It
 * answers a type-2 call broadcast when none is already being handled. Answering goes through the
 * telnet engine, whose onAnswer joins the RTC audio channel, and the RTC onUserJoined callback
 * then stops the ringtone and waiting timer and slides in the calling panel. From then on the
 * telnet engine drives the talk timer and hang-up, and a hang-up result opens PaymentActivity and
 * logs the call in chat. The timer handler, broadcast listener, RTC holder and telnet callback
 * share state on the UI thread through fields such as waitingForPeer, callHandling, hangupAllowed
 * and the static telnetStarted.
 */
package com.synenix.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.receiver.CallReceiver;
import com.synenix.live.receiver.HomeKeyListener;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ITelnetEngine;
import com.synenix.live.util.ITelnetEventCallback;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.TimeUtil;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Also handles clicks for the waiting cancel, hang-up, microphone and speaker buttons. The back
 * key is swallowed by onBackPressed, so the screen closes only through those buttons, the Home key
 * or telnet callbacks.
 */
public class AudioCallActivity extends BaseActivity implements View.OnClickListener{
	private ImageView bigImage;
	private ImageView cancelButton;
	private RelativeLayout beforeLayout;
	private TextView beforePriceText;
	private TextView peopleText;
	private TextView beforeTimeText;
	private ImageView beforeCancelButton;
	private RelativeLayout callingLayout;
	private RelativeLayout connectingLayout;
	private RelativeLayout paymentLayout;
	private ImageView smallImage;
	private TextView nameText;
	private TextView priceText;
	private TextView statusText;
	private TextView timeText;
	private TextView hangOffTipsText;
	private ImageView microphoneButton;
	private ImageView speakerButton;

	/**
	 * Created in playRingtone and released by stopRingtone, which is called on answer, on peer
	 * join and on destroy.
	 */
	private MediaPlayer ringPlayer;
	private CallReceiver callReceiver;
	private CallTimerHandler handler;
	/**
	 * Cleared once, by the first RTC onUserJoined, so the switch from the waiting panel to the
	 * calling panel runs a single time even if several users join.
	 */
	private boolean waitingForPeer = true;
	/**
	 * Set when an incoming call is taken for answering, which blocks later broadcasts; telnet
	 * ERROR_CALL or ERROR_ANSWER clear it so a later broadcast can be answered.
	 */
	private boolean callHandling = false;
	private boolean microphoneMuted = false;
	private boolean speakerOn = false;

	/**
	 * Seconds spent on the waiting panel, advanced once per CallTimerHandler tick; the talk time
	 * is separate and arrives through onTimeCount.
	 */
	private int elapsedSeconds = 0;
	private Call call;
	private HomeKeyListener homeKeyListener;

	private RtcEngine rtcEngine;
	private RtcListenerHolder rtcHolder;
	private ITelnetEngine telnetEngine;

	/**
	 * Starts true so the waiting cancel works. It goes false when a call is answered or a peer
	 * joins, and back to true when the talk timer reaches 60 seconds. The waiting cancel checks it
	 * only for users whose sex code is 2.
	 */
	private boolean hangupAllowed = true;

    /*** telnet是否开启了指令接收侦听定时器 */
	private static boolean telnetStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "语音群播";
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_audio_call);

        initViews();
    }

    private void initViews() {
    	bigImage = (ImageView) findViewById(R.id.iv_big);
    	beforeLayout = (RelativeLayout) findViewById(R.id.layout_before);
    	beforePriceText = (TextView) findViewById(R.id.tv_before_price);
    	peopleText = (TextView) findViewById(R.id.tv_people);
    	beforeTimeText = (TextView) findViewById(R.id.tv_before_time);
    	callingLayout = (RelativeLayout) findViewById(R.id.layout_calling);
    	connectingLayout = (RelativeLayout) findViewById(R.id.layout_connecting);
    	paymentLayout = (RelativeLayout) findViewById(R.id.layout_payment);
    	smallImage = (ImageView) findViewById(R.id.iv_small);
    	nameText = (TextView) findViewById(R.id.tv_name);
    	priceText = (TextView) findViewById(R.id.tv_price);
    	statusText = (TextView) findViewById(R.id.tv_status);
    	timeText = (TextView) findViewById(R.id.tv_time);
    	hangOffTipsText = (TextView) findViewById(R.id.tv_hang_off_tips);

    	cancelButton = (ImageView) findViewById(R.id.iv_cancel);
    	beforeCancelButton = (ImageView) findViewById(R.id.iv_before_cancel);
    	microphoneButton = (ImageView) findViewById(R.id.iv_microphone);
    	speakerButton = (ImageView) findViewById(R.id.iv_speaker);

    	beforeCancelButton.setOnClickListener(this);
    	// setOnClickListener makes a view clickable, so this line must come after it;
    	// CallTimerHandler re-enables the button after 60 waiting seconds.
    	beforeCancelButton.setClickable(false); // 不允许点击
    	cancelButton.setOnClickListener(this);
    	microphoneButton.setOnClickListener(this);
    	speakerButton.setOnClickListener(this);

    	handler = new CallTimerHandler(AudioCallActivity.this);
    	// The first tick runs at once; each tick reposts itself one second later until the
    	// activity finishes or a peer joins.
    	handler.sendEmptyMessage(CallTimerHandler.WHAT_BEFORE_TIMER);

        // Recipient count passed in by the starting screen, 0 if absent; requestCallMass
        // overwrites it with the server's figure on each re-send.
        peopleText.setText("已向 " + getIntent().getIntExtra("receive_num", 0) + " 人发送视频请求...");
    	// Plain string concatenation, so a missing PRICE extra shows the text null; fillCallerInfo
    	// later copies this same text to the calling panel.
    	beforePriceText.setText(getIntent().getStringExtra("PRICE") + "元/分钟");

        // Creates the RTC engine and starts the ringtone right away; a failure to create the
        // engine is rethrown unchecked out of onCreate.
        initEngines();

    	// The blurred background loads only after the first layout pass, when bigImage has a size.
    	// The listener removes itself so it fires once, using the older removal method below API
    	// 16.
    	bigImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ImageHelper.loadBlurImage(AppUser.getInstance().getUser().getAvatarUrl(), bigImage,
						5, R.drawable.bg_app);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bigImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    bigImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
			}
		});
    }

    private void initEngines() {
        // Order matters, because setupAudioOnly calls into the engine that initRtcEngine creates.
        initRtcEngine();
        setupAudioOnly();
        playRingtone();
    }

    private void initRtcEngine() {
        try {
            // The holder's event handler has to exist before create, which receives it.
            rtcHolder = new RtcListenerHolder(this);
            rtcEngine = RtcEngine.create(getApplicationContext(), "11111111111111111111111111111111", rtcHolder.eventHandler);
        } catch (Exception e) {
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void setupAudioOnly() {
        // Video is turned off so the channel carries audio only.
        rtcEngine.disableVideo();
        rtcEngine.enableAudio();
    }

    private void joinRtcChannel(String channelName) {
        // Passes the telnet-supplied channel name, the call id as text and the current user's id
        // to joinChannel. call must already be set, which callListener does before answering.
        rtcEngine.joinChannel(channelName, "" + call.getCallId(), "Extra Optional Data", AppUser.getInstance().getUser().getId());
    }

    private void leaveRtcChannel() {
        rtcEngine.leaveChannel();
    }

    /**
     * Creates the telnet engine on first use, bound to the current call and telnetCallback, then
     * asks it to answer; the outcome arrives in telnetCallback.onAnswer.
     */
    private void answerCall() {
    	if (telnetEngine == null) {
    		telnetEngine = ITelnetEngine.ITelnetEngineBuilder.create(this, call, telnetCallback);
    	}
		telnetEngine.answer(call.getCallId());
	}

	/**
	 * Fills the calling panel with the peer's blurred background, round avatar, name and the price
	 * text shown while waiting, then starts the panel swap.
	 */
	private void fillCallerInfo() {
		ImageHelper.loadBlurImage(call.getAVideo().getAvatar(), bigImage,
				5, R.drawable.bg_app);

		// Sex code 2 selects the female placeholder avatar; any other value keeps the male one.
		int defaultImage = R.drawable.ic_head_male;
		if (call.getAVideo().getSex() == 2) {
			defaultImage = R.drawable.ic_head_female;
		}
        ImageHelper.loadCircleImage(call.getAVideo().getAvatar(), smallImage, defaultImage);
		nameText.setText(call.getAVideo().getName());
		priceText.setText(beforePriceText.getText().toString());

		hideBeforeLayout();
	}

	/**
	 * Slides the waiting panel down by its own height over 350 ms, then hides it. Only after that
	 * does it start the calling panel, so the two animations run one after the other.
	 */
	private void hideBeforeLayout() {
		int height = beforeLayout.getHeight();
		ObjectAnimator animator = ObjectAnimator.ofFloat(beforeLayout, "translationY", 0, height);
        animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				beforeLayout.setVisibility(View.GONE);
				showCallingLayout();
			}
		});
        animator.setDuration(350);
        animator.start();
	}

	private void showCallingLayout() {
		int height = callingLayout.getHeight();
		// Starts one panel height below its resting place and slides up to 0; the panel becomes
		// visible when the animation starts.
		ObjectAnimator animator = ObjectAnimator.ofFloat(callingLayout, "translationY", height, 0);
        animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				callingLayout.setVisibility(View.VISIBLE);
			}
		});
        animator.setDuration(350);
        animator.start();
	}

	/**
	 * A null msg means there is no hang-up data, so the screen just closes. Otherwise it leaves
	 * the channel and copies peer and billing values into a Bundle for PaymentActivity. It then
	 * drops this activity from the app's list and records the call length in chat.
	 */
	private void goToPayment(JSONObject msg, String desc) {
        if (msg == null) {
            finish();
        } else {
            leaveRtcChannel();

        	String nickName = call.getAVideo().getName();
        	int callId = call.getCallId();
        	String avatar = call.getAVideo().getAvatar();
        	// Missing fields read as 0, so the payment screen receives zeros rather than an error.
        	int totalTime = msg.optInt("total_time");
        	int priceS = msg.optInt("price", 0);
        	int amountS = msg.optInt("amount", 0);
        	int accountS = msg.optInt("account", 0);
        	int presentS = msg.optInt("gift_amount");

        	Bundle bundle = new Bundle();
        	bundle.putString("nickName", nickName);
        	bundle.putInt("callId", callId);
        	bundle.putString("avatar", avatar);
        	bundle.putInt("totalTime", totalTime);
        	bundle.putInt("priceS", priceS);
        	bundle.putInt("amountS", amountS);
        	bundle.putInt("accountS", accountS);
        	bundle.putInt("presentS", presentS);
            bundle.putString("desc", desc);
        	ApplicationUtil.jumpToActivity(AudioCallActivity.this, PaymentActivity.class, bundle);
        	LokApp.getInstance().removeActivity(AudioCallActivity.this);

            // The message counts as the user's own when call.isReceiver() is false.
            insertLocalMessage("语音通话时长 " + TimeUtil.formatTotalView(totalTime), !call.isReceiver());
        }
	}

	private void setStatusText(String text) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(text);
	}

	/**
	 * Formats seconds as two-digit minutes and seconds: 75 gives 01:15 and 600 gives 10:00. From
	 * 6000 seconds on, the minute part grows to three digits.
	 */
	private String formatTime(int second) {
		int min = second / 60;
		int sec = second % 60;

		String minStr = "" + min;
		String secStr = "" + sec;
		if (min < 10) {
			minStr = "0" + min;
		}

		if (sec < 10) {
			secStr = "0" + sec;
		}

		return minStr + ":" + secStr;
	}

    private void playRingtone() {
        // Plays a bundled asset on loop. If opening or preparing it throws IOException, the call
        // goes on without sound and only a stack trace is printed.
        ringPlayer = new MediaPlayer();
        try {
        	AssetFileDescriptor afd = getAssets().openFd("ring_pure_music.amr");
			ringPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			ringPlayer.prepare();
			ringPlayer.setLooping(true);
			ringPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Releasing and nulling the player lets its several callers run it again without effect.
     */
    private void stopRingtone() {
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_before_cancel: // 通话未接通的时候点击取消
            // Users with sex code 2 cannot cancel while hangupAllowed is false; anyone else, or
            // anyone once it is allowed, leaves through finish().
            if (AppUser.getInstance().getUser().getSex() == 2 && !hangupAllowed) {
                ApplicationUtil.showToast(this, "需要经过1分钟才能挂断");
            } else {
                finish();
            }
			break;
		case R.id.iv_cancel: // 通话中取消按钮
			// Stays disabled until the hang-up result arrives: onHangup moves on to payment, while
			// a telnet ERROR_HANGUP re-enables it for another try.
			cancelButton.setEnabled(false);
			setStatusText("正在挂断，请保持网络通畅");

			/** 请求服务器挂断 */
            telnetEngine.uiHangup();
            break;
        case R.id.iv_microphone:
            if (rtcEngine != null) {
                // Clicks are blocked while the mute flag, engine state and icon are updated, then
                // allowed again.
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
        case R.id.tv_commit:
        	finish();
        	break;
        default:
        	break;
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

    	// The receiver and Home-key watcher live only between onResume and onPause, so call
    	// broadcasts are handled only while this screen is in front. The null checks prevent
    	// double registration.
    	if (callReceiver == null) {
    		callReceiver = new CallReceiver();
    		callReceiver.setOnCallListener(callListener);
    		IntentFilter filter = new IntentFilter("com.info.liao.call");
    		registerReceiver(callReceiver, filter);
    	}

        if (homeKeyListener == null) {
            homeKeyListener = new HomeKeyListener(this);
            homeKeyListener.setListener(new HomeKeyListener.OnHomePressedListener() {
                @Override
                public void onPressed() {
                    ApplicationUtil.showToastCenter(AudioCallActivity.this,
                            "当前应用正处于后台运行，将不会接收到任何语音通讯");
                    Log.d("***+", "onPressed: 点击了Home键");
                    // Pressing Home closes the screen, which through finish() also rejects the
                    // group request and tears down the RTC engine.
                    finish();
                }

                @Override
                public void onLongPressed() {
                    Log.d("***+", "onLongPressed: 长按了Home键");
                }
            });
            homeKeyListener.startWatch();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    	if (callReceiver != null) {
    		// Nulling the field lets the next onResume register a fresh receiver.
    		unregisterReceiver(callReceiver);
    		callReceiver = null;
    	}

        if (homeKeyListener != null) {
            homeKeyListener.stopWatch();
            homeKeyListener = null;
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();

        // The RTC teardown is guarded by null because finish() may already have done it.
        stopRingtone();

        if (rtcEngine != null) {
            leaveRtcChannel();
            RtcEngine.destroy();
            rtcEngine = null;
        }

        if (telnetEngine != null) {
        	// Destroyed through the builder's static method, then the static telnetStarted is
        	// reset so the next instance re-sends group requests again.
        	ITelnetEngine.ITelnetEngineBuilder.destroy();
        	telnetEngine = null;
        	telnetStarted = false;
        }
	}

    /**
     * Empty on purpose in effect: the back key does nothing anywhere on this screen.
     */
    @Override
	public void onBackPressed() {
	}

    /**
     * Re-sends the group request. On a 200 code it replaces the shown recipient count with
     * data.msg.receive_num, and any other response leaves the text unchanged.
     */
    private void requestCallMass(Context context) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("type", "2");
        params.put("is_vip", "1");

        // 请求群播接口
        AppAsyncHttpHelper.httpsGet("/app/paycall/call_mass.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                handleResponse(success, (JSONObject) object);
            }

            public void handleResponse(boolean success, JSONObject object) {
                if (success && object.optInt("code") == 200) {
                    AppLog.e("aaa", "CALL_MASS:" + object);

                    int numSum = object.optJSONObject("data").optJSONObject("msg").optInt("receive_num");
                    peopleText.setText("已向 " + numSum + " 人发送视频请求...");
                }
            }
        });
    }

    /**
     * Only type 2 calls are taken, and only one at a time: callHandling stays true until a telnet
     * call or answer error clears it.
     */
    private CallReceiver.OnCallListener callListener = new CallReceiver.OnCallListener() {
		@Override
		public void onReceived(Call __call) {
			if (__call != null) {
				int type = __call.getType();
				if (type == 2 && !callHandling) {
					callHandling = true;
					call = __call;
					answerCall();
				}
			}
		}
	};

    /**
     * Every exit runs here, whether cancel, Home, a null hang-up result or a fatal telnet error.
     * It tells the server this user rejects the group request, then leaves and destroys the RTC
     * engine before closing.
     */
    @Override
    public void finish() {
    	rejectMassCall();

        if (call != null) {
            if (LokApp.getInstance().getChatActivity() != null) {
            }
            AppUser.getInstance().getUser().getId();
            buildChatUser();
        }

        if (rtcEngine != null) {
            leaveRtcChannel();
            RtcEngine.destroy();
            rtcEngine = null;
        }

        super.finish();
    }

    private ChatUser buildChatUser() {
        ChatUser user = new ChatUser();
        // The peer id arrives as a string and must parse as an int.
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
     * Adds the call record to the open chat screen only when it shows this peer, and always saves
     * it to the local log with the same content and sender flag.
     */
    public void insertLocalMessage(String content, boolean selfMsg) {
        if (LokApp.getInstance().getChatActivity() != null
        		&& LokApp.getInstance().getChatActivity().isCurrTarget(Integer.parseInt(call.getAVideo().getId()))) {
            LokApp.getInstance().getChatActivity().insertAudioMsg(content, selfMsg, -1);
        }
        ChatManager.asyncSaveAVideoLog(AppUser.getInstance().getUser().getId(),
                buildChatUser(),
                content,
                selfMsg,
                -1);
    }

    /**
     * Sends the reject request for group type 2 under the current user's id; the response is not
     * read.
     */
    private void rejectMassCall() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("type", "2");

        AppAsyncHttpHelper.httpsGet("/app/user/call_mass_reject.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object object) {
                handleResponse(success, (JSONObject) object);
            }

            public void handleResponse(boolean success, JSONObject object) {
            }
        });
    }

    /**
     * Built in initViews on the UI thread, so its ticks run there and may touch views directly.
     */
    private static class CallTimerHandler extends Handler {
        public static final int WHAT_BEFORE_TIMER = 0x79;
		
		private final WeakReference<AudioCallActivity> activityRef;
		
		public CallTimerHandler(AudioCallActivity instance) {
			activityRef = new WeakReference<AudioCallActivity>(instance);
		}
		
    	@Override
    	public void handleMessage(Message msg) {
    		AudioCallActivity instance = activityRef.get();
    		// A tick that finds the activity gone or finishing does nothing and is not reposted,
    		// which ends the loop.
    		if (instance != null && !instance.isFinishing()) {
    			switch (msg.what) {
    			case WHAT_BEFORE_TIMER:
    	            instance.elapsedSeconds ++;

                    /*** 每10秒若仍未接通电话，就再次发送群播 */
    	            if (instance.elapsedSeconds > 0
    	            		&& instance.elapsedSeconds % 10 == 0 && !telnetStarted) {
    	            	instance.requestCallMass(instance);
    	            }

    	            instance.beforeTimeText.setText(instance.formatTime(instance.elapsedSeconds));

                    // From the 61st tick on, the waiting cancel becomes clickable and shows its
                    // enabled image.
                    if (instance.elapsedSeconds > 60) {
                    	instance.findViewById(R.id.iv_before_cancel).setClickable(true);
                        instance.beforeCancelButton.setBackgroundResource(R.drawable.btn_guaduan);
                    }

					sendEmptyMessageDelayed(WHAT_BEFORE_TIMER, 1000);
    				break;
    			}
    		}
    	}
    };
    
	/**
	 * 声网SDK api
	 */
	private static class RtcListenerHolder {
		/**
		 * Weak reference so the engine's handler does not keep the activity reachable; each
		 * callback does nothing once the activity is gone.
		 */
		private WeakReference<AudioCallActivity> activityRef;
		private IRtcEngineEventHandler eventHandler;

        public RtcListenerHolder(AudioCallActivity instance) {
        	activityRef = new WeakReference<AudioCallActivity>(instance);
			// Callbacks that touch views or fields first move to the UI thread with runOnUiThread.
			eventHandler = new IRtcEngineEventHandler() {
                @Override
                public void onFirstRemoteAudioFrame(int uid, int elapsed) {
                	final AudioCallActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
		                        // The telnet engine's isRoger flag makes sure roger() is sent
		                        // once, on the first remote audio frame, together with the talking
		                        // status.
		                        if (!activity.telnetEngine.isRoger()) {
		                            activity.setStatusText("正在通话中...");
		                            activity.telnetEngine.roger();
		                        }
							}
						});
                        Log.d("***+", "onFirstRemoteVideoDecoded: 获取到对方的第一帧语音");
                    }
                }

                @Override
                public void onUserJoined(int uid, int elapsed) {
                    Log.e("***", "onUserJoined, uid: " + uid);

                    final AudioCallActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
		                        // Only the first join goes through. It stops the ringtone and
		                        // waiting timer, swaps panels, starts the telnet talk timer and
		                        // clears its timeout. It also disables hang-up until onTimeCount
		                        // reaches 60 seconds.
		                        if (activity.waitingForPeer) {
		                            activity.waitingForPeer = false;

		                            activity.hangupAllowed = false;

		                            activity.stopRingtone();

		                            activity.handler.removeMessages(CallTimerHandler.WHAT_BEFORE_TIMER);

		                            activity.fillCallerInfo();

		                            activity.telnetEngine.startTimer();
		                            activity.telnetEngine.removeTimeoutMessage();

						            activity.cancelButton.setEnabled(false);
						            activity.cancelButton.setBackgroundResource(R.drawable.ic_dial_cancel_disable);
		                        }
							}
						});
                    }
                }

                @Override
                public void onError(int err) {
                    super.onError(err);
                    Log.d("***+", "onError: err=" + err);
                }
            };
        }
    }
    
	/**
	 * telnet交互业务的接口回调
	 */
	private final ITelnetEventCallback telnetCallback = new ITelnetEventCallback() {
		@Override
		public void onGuide() {
		}

		@Override
		public void onCall(int uid, int callId, String channelName) {
		}

		@Override
		public void onAnswer(int callId, final String channelName) {
			Log.d("***+", "onAnswer: result=" + callId);
			if (isFinishing()) {
				return;
			}

			// The value arriving as callId is treated as a result: only 1 counts as success, which
			// silences the ringtone and joins the channel the engine supplied.
			if (1 == callId) {
				hangupAllowed = false;
				stopRingtone();
				joinRtcChannel(channelName);
				telnetEngine.answerAlive();
			}
		}

		@Override
		public void onTimeCount(int second) {
			// second is the talk time reported by the engine; from 60 on, hang-up is allowed
			// again, the tip hides and the cancel button regains its normal image.
			timeText.setText(formatTime(second));

			if (second >= 60) {
				hangupAllowed = true;
				hangOffTipsText.setVisibility(View.GONE);
	            cancelButton.setEnabled(true);
	            cancelButton.setBackgroundResource(R.drawable.btn_guaduan);
			}
		}

		@Override
		public void onPollingResume() {
		}

		@Override
		public void onPollingTimeout() {
			Log.d("***+", "onPollingTimeout: 已经有三次没上报给服务器本地状态了");
			ApplicationUtil.showToast(AudioCallActivity.this.getBaseContext(), "网络不太给力");
		}

		@Override
		public void onTimeout() {
			Log.d("***+", "onTimeout: 60秒没响应");
		}

		@Override
		public void onStart() {
			// Marks the engine as running, which stops CallTimerHandler from re-sending group
			// requests.
			telnetStarted = true;
		}

		@Override
		public void onHangup(final JSONObject msg, String desc) {
			Log.d("***+", "onHangup: result=" + msg);
			if (isFinishing()) {
				return;
			}

			// Moves on to payment, or closes the screen when msg is null; telnetStarted is cleared
			// afterwards so a later instance re-sends requests.
			goToPayment(msg, desc);

			telnetStarted = false;
		}

		@Override
		public void onError(int type, final String errorMsg) {
			Log.d("***+", "onError: type=" + type + ",content=" + errorMsg);
			if (isFinishing()) {
				return;
			}

	        // ERROR_HANGUP leaves the channel and lets the user retry the hang-up. ERROR_CALL and
	        // ERROR_ANSWER free the screen for another incoming call. ERROR_LAUNCH_ALIVE and
	        // ERROR_ANSWER_ALIVE close it. The toast is shown for every code, including unknown ones.
	        switch (type) {
	        case ITelnetEngine.ERROR_HANGUP:
	        	leaveRtcChannel();
	            cancelButton.setEnabled(true);
	        	break;
	        case ITelnetEngine.ERROR_CALL:
	        	callHandling = false;
	        	break;
	        case ITelnetEngine.ERROR_ANSWER:
	        	callHandling = false;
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
			
			ApplicationUtil.showToast(AudioCallActivity.this, errorMsg);
		}
	};
}
