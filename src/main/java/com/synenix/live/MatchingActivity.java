/*
 * Shows a radar animation while asking the free-call endpoint for a match, then opens a video call
 * to the matched user. onCreate starts the animation, loads the user's avatar and calls
 * requestMatch. A successful reply with a nonzero total is turned into an AVideo and a Call.
 * showTargetRunnable then reveals the target's avatar after three seconds, and jumpRunnable, two
 * seconds later, opens VideoChatViewActivity with the call and finishes this screen. A total of
 * zero stores isFree as 0 and goes to MainActivity; network or server errors finish the screen.
 */
package com.synenix.live;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.FemaleRadarView;

import org.json.JSONObject;

public class MatchingActivity extends BaseActivity
{
    private FemaleRadarView radarView;
    private ImageView avatarImage;
    private ImageView targetImage;
    /**
     * Built in the match reply and read later by jumpRunnable, which passes it to the video chat
     * screen.
     */
    private Call call;
    /**
     * Kept as a field because showTargetRunnable loads it after a delay.
     */
    private String targetAvatarUrl;
    private View statusBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching);
        statusBarView = findViewById(R.id.status_bar_view);
        this.radarView = ((FemaleRadarView) findViewById(R.id.female_radar_view));
        this.avatarImage = ((ImageView) findViewById(R.id.centerImage));
        this.targetImage = ((ImageView) findViewById(R.id.iv_target));
        this.radarView.startRippleAnimation();
        ImageHelper.loadCircleImage(AppUser.getInstance().getUser().getAvatarUrl(),this.avatarImage,R.drawable.ic_head_loading);

        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
        // The request is sent after the views and status bar are set up, because the reply writes
        // to targetImage.
        requestMatch();
    }

    public int initStatusBarColor()
    {
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) statusBarView.getLayoutParams()).height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    private void requestMatch()
    {
        AppAsyncHttpHelper.httpsGet("/app/paycall/free.php", null, new AsyncHttpHelper.OnHttpListener()
        {
            public void onHttpListener(boolean isSuccess, Object object)
            {
                handleResponse(isSuccess, (JSONObject) object);
            }

            public void handleResponse(boolean isSuccess, JSONObject jsonObject)
            {
                // On a network error or a non-200 code, the screen shows a toast and closes
                // instead of showing a match.
                if (!isSuccess)
                {
                    ApplicationUtil.showToast(MatchingActivity.this, "网络异常");
                    MatchingActivity.this.finish();
                    return;
                }
                int code = jsonObject.optInt("code");
                if (code != 200)
                {
                    ApplicationUtil.showToast(MatchingActivity.this, jsonObject.optString("desc", "服务器君开小差啦"));
                    MatchingActivity.this.finish();
                    return;
                }
                try
                {
                    JSONObject data = jsonObject.getJSONObject("data");

                    Log.e("aaa",""+data);
                    // A total of 0 means no match. In that case isFree is saved as 0 and
                    // MainActivity is opened.
                    if(data.getInt("total") == 0) {
                        ApplicationUtil.showToast(MatchingActivity.this,"当前没有匹配对象");
                        //设置isFree信息
                        SharedPreferences setting = AppUser.getInstance().getSettings();
                        SharedPreferences.Editor edit = setting.edit();
                        edit.putInt("isFree",0);
                        // commit writes the preference synchronously, so it is stored before
                        // MainActivity starts.
                        edit.commit();

                        ApplicationUtil.jumpToActivity(MatchingActivity.this,MainActivity.class,null);
                    }else{
                        JSONObject join = data.getJSONObject("list");

                        // uid and both prices arrive as strings. A non-numeric value throws
                        // NumberFormatException, which the catch below turns into finishing the
                        // screen.
                        int uid = Integer.parseInt(join.getString("uid"));
                        targetAvatarUrl = join.getString("head_image");
                        String nickname = join.getString("nickname");

                        int vPrice = Integer.parseInt(join.getString("video_price"));
                        int aPrice = Integer.parseInt(join.getString("audio_price"));

                        AVideo aVideo = new AVideo();
                        aVideo.setId(join.getString("uid"));
                        aVideo.setAvatar(MatchingActivity.this.targetAvatarUrl);
                        aVideo.setName(nickname);
                        aVideo.setSex(2);
                        aVideo.setVideoPrice(vPrice);
                        aVideo.setAudioPrice(aPrice);

                        call = new Call();
                        call.setCallId(uid);
                        call.setType(Call.VIDEO);
                        call.setCallMass(0);
                        call.setAVideo(aVideo);

                        // targetImage is null only after onDestroy, so the delayed reveal is
                        // scheduled only while the screen is alive.
                        if (targetImage != null) {
                            handler.postDelayed(showTargetRunnable, 3000L);
                        }

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    MatchingActivity.this.finish();
                }
            }
        });
    }

    /**
     * One handler carries both delayed steps, so onDestroy can cancel them together.
     */
    Handler handler = new Handler();
    Runnable showTargetRunnable = new Runnable()
    {
        public void run()
        {
            // Runs 3 s after the reply and schedules the jump 2 s later, about 5 s in total.
            MatchingActivity.this.targetImage.setVisibility(View.VISIBLE);
            ImageHelper.loadCircleImage(targetAvatarUrl,targetImage,R.drawable.ic_head_female);
            handler.postDelayed(jumpRunnable, 2000L);
        }
    };
    Runnable jumpRunnable = new Runnable()
    {
        public void run()
        {
            Bundle extras = new Bundle();
            // The Call is passed under the "CALL" key. This screen finishes right after starting
            // the chat.
            extras.putSerializable("CALL", MatchingActivity.this.call);
            ApplicationUtil.jumpToActivity(MatchingActivity.this, VideoChatViewActivity.class, extras);
            MatchingActivity.this.finish();
        }
    };

    /**
     * Back is ignored, so the match flow can be left only through the reply branches or the timed
     * jump.
     */
    public void onBackPressed()
    {
    }

    protected void onDestroy()
    {
        super.onDestroy();
        AppUtil.releaseImageViewRes(this.avatarImage);
        AppUtil.releaseImageViewRes(this.targetImage);
        this.avatarImage = null;
        this.targetImage = null;
        // Removing every pending callback stops the delayed runnables from running after the image
        // views are nulled.
        this.handler.removeCallbacksAndMessages(null);
    }
}
