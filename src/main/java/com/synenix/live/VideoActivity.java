/*
 * Full-screen player that pages through a list of short videos passed in the launching Intent and
 * plays the selected one in a single PLVideoView. It also lets the viewer like or unlike a video,
 * follow its owner, or start a call to that owner. onCreate binds the views, reads the Intent
 * extras into the owner fields, wires the listeners and the player, then fills the pager. After
 * that, each page selection refreshes the like panel and calls playVideo. Liking and unliking
 * share the likeEnabled flag as a lock, and request callbacks update both the views and the
 * VideoModel entries in videoList. onBackPressed returns the follow state to the caller.
 */
package com.synenix.live;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.adatper.ChangeVideoAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.User;
import com.synenix.live.bean.VideoModel;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.util.UserBehaviorScriptManager;
import com.synenix.live.widget.MediaController;
import com.synenix.live.widget.ThemeDialog;
import com.synenix.live.widget.viewpager.CViewPager;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoView;
import com.qiniu.android.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys shared by the two start overloads, loadIntentData and onBackPressed;
     * TAG_FOLLOW is used both as an input extra and as the result extra.
     */
    public static final String TAG_LIST = "TAG_LIST";
    public static final String TAG_POSITION = "TAG_POSITION";
    public static final String TAG_USER_INFO = "TAG_USER_INFO";
    public static final String TAG_FOLLOW = "TAG_FOLLOW";
    public static final String TAG_UID = "TAG_UID";

    /**
     * Mirrors whether the viewer paused playback with a single tap; onResume and playVideo's
     * delayed task reset it to false.
     */
    private boolean paused;
    private LinearLayout actionsLayout;
    private LinearLayout coverBottomLayout;
    private PLVideoView videoView;
    private ImageView playButton;
    private List<VideoModel> videoList;

    private ImageView userIcon;
    private ImageView hasLikeView;
    private ImageView videoImage;
    private ImageView likeButton;
    /**
     * Index of the page currently selected in the pager; like actions and double taps read the
     * model at this index.
     */
    private int currentIndex;
    private TextView likeCountView;
    private TextView userNameView;
    private TextView descView;
    private CViewPager viewPager;
    /**
     * Page to open first, read from TAG_POSITION with a default of 0.
     */
    private int startPosition;
    private View coverView;
    private ChangeVideoAdapter adapter;
    private String nickname;
    private String headImage;
    private String signature;
    private String userId;
    private int isIdentity;
    private int videoPrice;
    private int audioPrice;
    private int status;
    private int level;
    /**
     * Sent as the "action" parameter of every follow request; it never changes.
     */
    private final String action = "concern";

    private ImageView followButton;
    private ImageView redLikeView;
    private AnimatorSet likeAnimSet;
    private Animator showLikeAnim;
    private Animator hideLikeAnim;
    /**
     * Index of the page whose video last became active in playVideo's delayed task, or -1 before
     * the first one. It lets the next switch restore that page's item view in the adapter.
     */
    private int playingIndex = -1;
    /**
     * Lock against overlapping like and unlike requests. A tap clears it, and it is set again when
     * the request fails, the server refuses, a like animation ends, or a new page is selected.
     */
    private boolean likeEnabled = true;
    /**
     * Whether the viewer already follows the owner; it controls the follow button and is returned
     * to the caller from onBackPressed.
     */
    private boolean followed;
    private GestureDetector gestureDetector;

    /**
     * Opens the player for a caller that wants a result, with request code 53. The owner arrives
     * as a JSON string, and the follow flag is returned when the screen closes. The list is put in
     * as Serializable, so the List passed here must be a serializable implementation.
     */
    public static void start(Activity activity, List<VideoModel> videoList, int position, String userInfo, boolean followed) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra(TAG_LIST, (Serializable) videoList);
        intent.putExtra(TAG_POSITION, position);
        intent.putExtra(TAG_USER_INFO, userInfo);
        intent.putExtra(TAG_FOLLOW, followed);
        activity.startActivityForResult(intent, 53);
    }

    /**
     * Opens the player with only the owner's numeric id and no JSON. Owner name, avatar and prices
     * therefore stay unset, and followed stays false. No result is requested.
     */
    public static void start(Activity activity, List<VideoModel> videoList, int position, int userId) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra(TAG_LIST, (Serializable) videoList);
        intent.putExtra(TAG_POSITION, position);
        intent.putExtra(TAG_UID, userId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The immersive flags are only applied from KitKat on, because IMMERSIVE_STICKY is not
        // available below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);
        pageName = "短视频播放页";
        // findViews must run first, because loadIntentData, setListeners and initLikeAnimations
        // all dereference the bound views.
        findViews();

        loadIntentData();

        setListeners();
        initPlayer();

        // setupAdapter comes after initPlayer so that the player listeners and looping are in
        // place before the first playVideo call.
        setupAdapter();

        initLikeAnimations();

        loadVisitRecord();
    }

    private void loadIntentData() {
        // The list must be non-empty and must contain startPosition, because setupAdapter reads
        // the entry at startPosition.
        videoList = (List<VideoModel>) getIntent().getSerializableExtra(TAG_LIST);
        startPosition = getIntent().getIntExtra(TAG_POSITION, 0);
        String json = getIntent().getStringExtra(TAG_USER_INFO);
        // Only the JSON form carries the follow flag. Missing keys fall back to optString's empty
        // string and optInt's 0, except isIdentity and status, which fall back to -1. startCall
        // treats that -1 status as its own case.
        if (!TextUtils.isEmpty(json)) {
            followed = getIntent().getBooleanExtra(TAG_FOLLOW, false);
            try {
                JSONObject object = new JSONObject(json);
                nickname = object.optString("nickname");
                headImage = object.optString("head_image");
                signature = object.optString("signature");
                userId = object.optString("id");
                isIdentity = object.optInt("is_identity", -1);
                videoPrice = object.optInt("video_price");
                audioPrice = object.optInt("audio_price");
                status = object.optInt("status", -1);
                level = object.optInt("level");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without JSON, the id comes from TAG_UID as a string; an absent extra yields "0".
            userId = getIntent().getIntExtra(TAG_UID, 0) + "";
        }

        followButton.setVisibility(followed ? View.GONE : View.VISIBLE);

        ImageHelper.loadCircleImage(headImage, userIcon, R.drawable.ic_head_female);
        // A missing nickname still renders the "@" prefix, so the label is never empty.
        userNameView.setText("@" + (nickname == null ? "" : nickname));
        if (StringUtils.isNullOrEmpty(signature)) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setText(signature);
            descView.setVisibility(View.VISIBLE);
        }

        // When the owner is the signed-in user, both panels become INVISIBLE rather than GONE, so
        // the layout keeps their space.
        actionsLayout.setVisibility(isSelf() ? View.INVISIBLE : View.VISIBLE);
        coverBottomLayout.setVisibility(isSelf() ? View.INVISIBLE : View.VISIBLE);
    }

    private void findViews() {
        actionsLayout = (LinearLayout) findViewById(R.id.ll_actions);
        coverBottomLayout = (LinearLayout) findViewById(R.id.ll_cover_bottom);
        viewPager = (CViewPager) findViewById(R.id.cvp_video);
        videoView = (PLVideoView) findViewById(R.id.plvv_video);
        playButton = (ImageView) findViewById(R.id.iv_play);
        userIcon = (ImageView) findViewById(R.id.iv_user_icon);
        hasLikeView = (ImageView) findViewById(R.id.iv_has_like);
        videoImage = (ImageView) findViewById(R.id.iv_video);
        likeButton = (ImageView) findViewById(R.id.iv_like);
        likeCountView = (TextView) findViewById(R.id.tv_like_count);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        descView = (TextView) findViewById(R.id.tv_desc);
        coverView = findViewById(R.id.rl_cover);
        followButton = (ImageView) findViewById(R.id.iv_follow);
        redLikeView = (ImageView) findViewById(R.id.iv_red_like);
    }

    private void setListeners() {
        playButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        videoImage.setOnClickListener(this);
        hasLikeView.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The guard skips callbacks that arrive before setupAdapter has created the
                // adapter. Each selection unlocks liking, since a request still pending for the
                // previous page will not run the animations that normally unlock it.
                if (adapter != null) {
                    currentIndex = position;
                    likeEnabled = true;
                    VideoModel model = videoList.get(position);
                    updateLikeState(model);
                    playVideo(model.getAndroid_url(), position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Taps on the pager are decoded here: a double tap likes, a single confirmed tap toggles
        // pause, and a fling on the last page shows a toast.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                VideoModel model = videoList.get(currentIndex);
                // A double tap only ever likes, never unlikes; if the video is already liked
                // (is_click 1) or a request is in flight, nothing happens.
                if (likeEnabled && model.getIs_click() != 1) {
                    likeEnabled = false;
                    likeVideo(model.getId(), 1);
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The toast fires only on the last page when the finger moved more than 200 pixels
                // upward. For example, a start y of 900 and an end y of 650 give a difference of
                // 250. The pager itself is not stopped.
                if (videoList.size() - 1 == currentIndex
                        && e1.getY() - e2.getY() > 200) {
                    ApplicationUtil.showToast(VideoActivity.this, "已经是最后一个了");
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Toggles between start and pause, then shows the play button only while paused.
                if (videoView != null) {
                    if (paused) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                    paused = !paused;
                    playButton.setVisibility(paused ? View.VISIBLE : View.GONE);
                }
                return super.onSingleTapUp(e);
            }
        });
        // All pager touches are routed through the detector, and its return value is passed back
        // to the pager as the touch listener's result.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void setupAdapter() {
        // The adapter is created only once and then reused, so a repeated call only rebinds it and
        // replaces its data.
        if (adapter == null) {
            adapter = new ChangeVideoAdapter(this, false);
        }
        viewPager.setAdapter(adapter);
        adapter.setNewData(videoList);
        viewPager.setCurrentItem(startPosition);

        // ViewPager does not report a selection when setCurrentItem targets the page it is already
        // on. Because of that, page 0 never reaches onPageSelected, and its playback and like
        // state are started here by hand.
        if(startPosition == 0){
            VideoModel model = videoList.get(startPosition);
            playVideo(model.getAndroid_url(), startPosition);
            updateLikeState(model);
        }
    }

    private void initPlayer() {
        //1. 创建一个MediaController来控制播放器
        MediaController controller = new MediaController(this);
        //2. 设置MediaController为播放器的控制器
        videoView.setMediaController(controller);
        //3. PLVideoView的监听器，用户监听state、音视频信息等
        videoView.setOnCompletionListener(new PLOnCompletionListener() {
            @Override
            public void onCompletion() {
            }
        });

        videoView.setOnVideoSizeChangedListener(new PLOnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {

            }
        });
        videoView.setOnPreparedListener(new PLOnPreparedListener() {
            @Override
            public void onPrepared(int i) {
                // The delay keeps the page's item view (given false) visible for about half a
                // second after the stream is prepared, so the switch is not abrupt. It uses
                // currentIndex at the time the delay expires.
                videoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setViewVisibility(currentIndex, false);
                    }
                }, 500);
            }
        });
        // Looping makes each video replay on its own; the completion listener above does nothing.
        videoView.setDisplayAspectRatio(2);
        videoView.setLooping(true);
    }

    /**
     * The new path replaces whatever was playing in the single shared video view. After 500 ms,
     * the previous page's item view is made visible again, and index becomes the new playingIndex.
     * For example, moving from page 2 to 3 restores page 2's view and sets playingIndex to 3.
     */
    private void playVideo(String url, final int index) {
        AppLog.e("aaa", "url:" + url);
        videoView.setVideoPath(url);
        videoView.start();
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                paused = false;
                playButton.setVisibility(View.GONE);
                if (playingIndex != -1) {
                    adapter.setViewVisibility(playingIndex, true);
                }
                playingIndex = index;
            }
        }, 500);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The overlay play button resumes playback and hides itself; it mirrors the unpause
            // branch of the single-tap gesture.
            case R.id.iv_play:
                if (videoView != null) {
                    videoView.start();
                    paused = false;
                    playButton.setVisibility(View.GONE);
                }
                break;

            // Tapping the avatar closes the screen through onBackPressed, just like the back
            // arrow, so the follow result is always returned.
            case R.id.iv_user_icon:
            case R.id.iv_back:
                onBackPressed();
                break;

            // The outline like button only sends a like (type 1) when the current video is not
            // liked yet. In the other case it releases the lock at once, because no request or
            // animation will release it.
            case R.id.iv_like:
                if (likeEnabled) {
                    likeEnabled = false;
                    VideoModel model = videoList.get(currentIndex);
                    if (model.getIs_click() != 1) {
                        likeVideo(model.getId(), 1);
                    } else {
                        likeEnabled = true;
                    }
                }
                break;

            // The filled heart does the reverse and sends an unlike (type 0) only when is_click is
            // 1.
            case R.id.iv_has_like:
                if (likeEnabled) {
                    likeEnabled = false;
                    VideoModel model = videoList.get(currentIndex);
                    if (model.getIs_click() == 1) {
                        likeVideo(model.getId(), 0);
                    } else {
                        likeEnabled = true;
                    }
                }
                break;

            case R.id.iv_follow:
                follow();
                break;

            // The video-call icon goes through startCall's eligibility checks rather than calling
            // directly.
            case R.id.iv_video:
                startCall();
                break;
        }
    }

    /**
     * Restores the heart's scale to 1, because the show and hide animators leave their last scale
     * on the shared view. Without this, a page reached mid-animation could show a shrunken heart.
     */
    private void updateLikeState(VideoModel model) {
        likeCountView.setText("" + model.getClick());
        hasLikeView.setVisibility(model.getIs_click() == 1 ? View.VISIBLE : View.INVISIBLE);
        hasLikeView.setScaleX(1);
        hasLikeView.setScaleY(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses the stream and shows the play button; onResume reverses both
        // and starts the stream again.
        if (videoView != null) {
            videoView.pause();
        }
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (videoView != null) {
            videoView.start();
        }
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before super.onDestroy so the player is released while the activity
        // is still alive.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    private void follow() {
        // The owner id is compared as a string with the signed-in user's id, so following yourself
        // is refused before any request goes out.
        if (userId.equals(String.valueOf(AppUser.getInstance().getUser().getId()))) {
            ApplicationUtil.showToast(this, "无法关注自己");
            return;
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("user_id", userId);
        params.put("action", action);

        AppAsyncHttpHelper.httpsGet("/app/user/follow.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean success, Object result) {
                onFollowResult(success, (JSONObject) result);
            }
        });
    }

    /**
     * Handles the follow response by its "code". 400 shows the server's "desc" text and 500 shows
     * a generic error. 200 with data.result equal to 1 marks the owner as followed. Any other
     * code, or a 200 whose result is not 1, changes nothing.
     */
    private void onFollowResult(boolean success, JSONObject object) {
        int code;
        if (!success) {
            ApplicationUtil.showToast(this, "网络异常");
        } else {
            code = object.optInt("code");
            if (code == 400) {
                String desc = object.optString("desc", "");
                ApplicationUtil.showToast(this, desc);
            } else if (code == 500) {
                ApplicationUtil.showToast(this, "服务器错误,请重新请求!");
            } else {
                try {
                    if (code == 200) {
                        JSONObject data = object.getJSONObject("data");
                        int result = data.getInt("result");
                        if (result == 1) {
                            ApplicationUtil.showToast(this, "您已成功关注");
                            // The follow button is hidden as INVISIBLE here but as GONE in
                            // loadIntentData; either way it cannot be tapped again.
                            followButton.setVisibility(View.INVISIBLE);
                            followed = true;
                            // userId must be numeric here, since parseInt throws on anything else.
                            UserBehaviorScriptManager.getInstance().addAnchorId(Integer.parseInt(userId));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks what a call tap does from the signed-in user's fields and the owner fields read from
     * the Intent. It may open a gate screen, a top-up screen, a guide dialog or a verification
     * prompt, or it may start VideoChatViewActivity. The first branch is taken when the user's sex
     * value is 1; all other values go to the phone-binding and identity checks.
     */
    private void startCall() {
        if (AppUser.getInstance().getUser().getSex() == 1) {

            int isCallForceVip = AppUser.getInstance().getUser().getRegisterCallForceVip();
            int localCallForceVip = PreferenceHelper.getInstance().getCallForceVip();
            //在不是vip且是强制vip的情况下才跳转
            if (isCallForceVip == 1 && localCallForceVip == 1 && AppUser.getInstance().getUser().getNoble() == 0) {
                ApplicationUtil.jumpToActivity(this, CallWithoutNobleActivity.class, null);
                return;
            }

            // The owner must have is_identity 1 and a positive video price. With no JSON extra,
            // both stay unset, so the verification dialog is shown.
            if (isIdentity == 1 && videoPrice > 0) {
                //判断余额是否足够
                float moneyHalfhour = (float) (AppUser.getInstance().getUser().getGiftCount()) / videoPrice;
                if (moneyHalfhour < 0.5) {
                    MembershipActivity.start(this, 6, Integer.parseInt(userId));
                    ApplicationUtil.showToast(this, getResources().getString(R.string.no_money_tip));
                    return;
                }

                // A status of -1 means the JSON held no "status" key; like status 0, it only shows
                // the call guide.
                if (status  == -1) {
                    showCallGuide(1);
                    return;
                }

                if (status == 0) {
                    showCallGuide(1);
                } else if (status == 1) {

                    // When dynamic native-library loading is on and the ABI directory check fails,
                    // a dialog is shown and no call starts.
                    if (SoPatchManager.soDynamicLoadEnable()
                            && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                        SoPatchManager.showForePatchSoDialog(this);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CALL", buildCall(1));
                        Intent intent = new Intent(this, VideoChatViewActivity.class);
                        intent.putExtras(bundle);
                        // Started for a result with request code 50. Any status other than -1, 0
                        // or 1 leaves the tap without any effect.
                        startActivityForResult(intent, 50);
                    }
                }

            } else {
                showPeerNotVerifiedDialog();
            }

        } else {
            // The other branch needs the user's binding flag to equal the string "1" and the
            // user's own identity value to be 1 before a call starts. Unlike the first branch, it
            // checks neither balance nor owner status.
            if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {

                if (AppUser.getInstance().getUser().getIdentity() == 1) {

                    if (SoPatchManager.soDynamicLoadEnable()
                            && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
                        SoPatchManager.showForePatchSoDialog(this);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CALL", buildCall(1));
                        ApplicationUtil.jumpToActivity(this, VideoChatViewActivity.class, bundle);
                    }
                } else {
                    showVerifyDialog("您还没有通过认证，无法向对方发起视频通话");
                }
            } else {
                ApplicationUtil.jumpToActivity(this, BindPhoneActivity.class, null);
            }
        }
    }

    /**
     * The guide dialog receives the AVideo part of a freshly built call of the given type.
     */
    private void showCallGuide(int type) {
        new GuideUtil(this, buildCall(type).getAVideo(), type).showGuideDialog(false);
    }

    /**
     * Builds an outgoing call description from the owner fields. callId -1 and callMass 0 are
     * fixed, and the call is marked as not the receiver. When the user's sex value is 2, the
     * peer's sex is set to 1 and the user's own prices are used; otherwise the peer's sex is 2 and
     * the owner's prices read from the Intent are used.
     */
    private Call buildCall(int type) {
        AVideo aVideo = new AVideo();
        aVideo.setName(nickname);
        aVideo.setId(String.valueOf(userId));
        aVideo.setAvatar(headImage);
        aVideo.setLevel(level);

        if (AppUser.getInstance().getUser().getSex() == 2) {
            aVideo.setSex(1);
            aVideo.setVideoPrice(AppUser.getInstance().getUser().getVideoPrice());
            aVideo.setAudioPrice(AppUser.getInstance().getUser().getAudioPrice());
        } else {
            aVideo.setSex(2);
            aVideo.setVideoPrice(videoPrice);
            aVideo.setAudioPrice(audioPrice);
        }

        Call call = new Call();
        call.setCallId(-1);
        call.setCallMass(0);
        call.setAVideo(aVideo);
        call.setReceiver(false);
        call.setType(type);
        return call;
    }

    private void showPeerNotVerifiedDialog() {
        ThemeDialog rechargeDialog = new ThemeDialog(this);
        rechargeDialog.setMessageTips("对方还没通过认证，无法向她发起通话！视频语音广场有一大波妹子正在等您来撩~")
                .setItems(new String[]{"取消", "马上前往"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int which) {
                        // Index 1 is the second item, "马上前往". It opens MainActivity with the
                        // isFromUserDetailsActivity flag and closes this screen; cancel does
                        // nothing.
                        if (which == 1) {
                            Intent intent = new Intent(VideoActivity.this, MainActivity.class);
                            intent.putExtra("isFromUserDetailsActivity", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                }).show();
    }

    private void showVerifyDialog(String content) {
        ThemeDialog rechargeDialog = new ThemeDialog(this);
        rechargeDialog.setMessageTips(content)
                .setItems(new String[]{"取消", "我要认证"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int which) {
                        // Only the second item, "我要认证", acts; it opens MembershipActivity with an
                        // empty bundle.
                        if (which == 1) {
                            Bundle bundle = new Bundle();
                            ApplicationUtil.jumpToActivity(VideoActivity.this, MembershipActivity.class, bundle);
                        }
                    }
                }).show();
    }

    @SuppressLint({"ObjectAnimatorBinding", "ResourceType"})
    private void initLikeAnimations() {
        // Builds three reusable animators. A red heart bursts over the video for each like. The
        // small heart scales in for a like or out for an unlike, and its end listener releases the
        // like lock.
        likeAnimSet = new AnimatorSet();
        // The animators are created with the activity as their target and retargeted to
        // redLikeView below; the lint suppression covers that property lookup.
        Animator alphaAnim = ObjectAnimator.ofFloat(this, "alpha", 0F, 1F, 0F);
        // The scale pulses to 1.6, 1.4 and then 1.2, returning to 1 between each peak, over 1000
        // ms. The 1500 ms fade from 0 to 1 and back to 0 outlasts it, so the set ends when the
        // fade does.
        Animator scaleXAnim = ObjectAnimator.ofFloat(this, "scaleX", 1F, 1.6F, 1F, 1.4F, 1F, 1.2F, 1F);
        Animator scaleYAnim = ObjectAnimator.ofFloat(this, "scaleY", 1F, 1.6F, 1F, 1.4F, 1F, 1.2F, 1F);
        alphaAnim.setDuration(1500);
        alphaAnim.setTarget(redLikeView);
        scaleXAnim.setTarget(redLikeView);
        scaleYAnim.setTarget(redLikeView);
        scaleXAnim.setDuration(1000);
        scaleYAnim.setDuration(1000);
        // The red heart is only visible while the set runs; it is shown on start and removed from
        // layout on end.
        likeAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                redLikeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                redLikeView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        likeAnimSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim);

        showLikeAnim = AnimatorInflater.loadAnimator(this, R.anim.scale_show);
        hasLikeView.invalidate();
        showLikeAnim.setTarget(hasLikeView);
        // The heart is made visible as the scale-in starts, and likeEnabled is released only when
        // it finishes, so a second tap mid-animation is ignored.
        showLikeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                hasLikeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                likeEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        hideLikeAnim = AnimatorInflater.loadAnimator(this, R.anim.scale_hide);
        hasLikeView.invalidate();
        hideLikeAnim.setTarget(hasLikeView);
        // The heart is hidden only after the scale-out ends, so the shrink stays visible; the lock
        // is released at the same time.
        hideLikeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                hasLikeView.setVisibility(View.INVISIBLE);
                likeEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Posts a like (type 1) or unlike (type 0) with the user's id and session. It captures
     * currentIndex before the request, so the response updates the video that was tapped even if
     * the viewer swipes away in the meantime.
     */
    private void likeVideo(int videoId, final int type) {
        User user = AppUser.getInstance().getUser();
        if (user == null) {
            return;
        }
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + user.getId());
        params.put("session_id", "" + user.getSessionId());
        params.put("id", "" + videoId);
        params.put("type", "" + type);
        final int index = currentIndex;

        AppAsyncHttpHelper.httpsPost("/app/mailbox/dian_zan.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object result) {
                onLikeResult(success, (JSONObject) result, type, index);
            }
        });
    }

    /**
     * Failure, a missing "data" object, and a result other than 1 each release the lock directly.
     * A successful change for the shown video leaves the release to the animation's end listener.
     */
    private void onLikeResult(boolean success, JSONObject result, int type, int index) {
        if (!success) {
            ApplicationUtil.showToast(this, "网络连接不可用");
            likeEnabled = true;
            return;
        }
        result = result.optJSONObject("data");
        if (result == null) {
            likeEnabled = true;
            return;
        }
        int val = result.optInt("result");
        int currentCount = videoList.get(index).getClick();
        // result == 1 means the server applied the change. For example, a count of 10 becomes 11
        // after a like and goes back to 10 after an unlike; the model is updated, and the label
        // too while that video is still shown.
        if (val == 1) {
            videoList.get(index).setIs_click(type);
            // If the viewer has moved to another page, only the model changes. No animation runs,
            // and the lock has already been released by onPageSelected.
            boolean shown = index == currentIndex;
            if (type == 1) {
                if (shown) {
                    showLikeAnim.start();
                    likeAnimSet.start();
                }
                currentCount += 1;
            } else {
                if (shown) {
                    hideLikeAnim.start();
                }
                currentCount -= 1;
            }
            videoList.get(index).setClick(currentCount);
            if (shown) {
                likeCountView.setText("" + currentCount);
            }
        } else {
            likeEnabled = true;
        }
    }

    /**
     * Always finishes with RESULT_OK and the current follow flag, which a caller that used the
     * request-code-53 overload can read. The Intent's target class is only set on the result and
     * is not started.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, UserDetailsActivity.class);
        intent.putExtra(TAG_FOLLOW, followed);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * True only when a user is signed in and the owner id parses to that user's id; parseInt
     * requires a numeric userId.
     */
    private boolean isSelf() {
        User user = AppUser.getInstance().getUser();
        return user != null && Integer.parseInt(userId) ==  user.getId();
    }

    /**
     * Reports the visit with only the user's id. A loading dialog is shown until the response
     * arrives, and the callback dismisses it on success or failure without reading the result.
     */
    private void loadVisitRecord() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsGet("/app/mailbox/video_visit.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean success, Object result) {
                ApplicationUtil.dismissLoadingDialog();
            }
        });
    }

    /**
     * Touch listener that tells single from double taps by counting ACTION_DOWN events inside a
     * 400 ms window. It then calls oneClick or doubleClick on the callback. It is not attached
     * anywhere in this activity.
     */
    public static class OnSingleAndDoubleClickListener implements View.OnTouchListener {

        /**
         * Length of the counting window in milliseconds, measured from each press.
         */
        private static int clickIntervalMs = 400;

        private OnSingleAndDoubleClickListener.MyClickCallBack callback;

        /**
         * Created in the constructor, so the delayed tasks run on the Looper of the thread that
         * built the listener.
         */
        private Handler handler;

        private int clickCount = 0;

        /**
         * These coordinate fields are declared but never read or written by onTouch.
         */
        float touchX = 0;
        float touchY = 0;

        float lastX = 0;
        float lastY = 0;

        public OnSingleAndDoubleClickListener(OnSingleAndDoubleClickListener.MyClickCallBack callback) {
            this.callback = callback;
            handler = new Handler();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every press raises the count and schedules a check. The first check to run decides,
            // then removes all later pending checks and resets the count. For example, presses at
            // 0 ms and 200 ms give a count of 2 when the first check runs at 400 ms, so
            // doubleClick fires once; three quick presses give 3, and neither callback fires.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                clickCount++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clickCount == 1) {
                            callback.oneClick();
                        } else if (clickCount == 2) {
                            callback.doubleClick();
                        }
                        handler.removeCallbacksAndMessages(null);
                        clickCount = 0;
                    }
                }, clickIntervalMs);
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }

        public interface MyClickCallBack {
            void oneClick();
            void doubleClick();
        }
    }
}
