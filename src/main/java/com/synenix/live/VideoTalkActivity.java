/*
 * Shows an outgoing video call screen that rings for up to a minute while waiting for an answer.
 * onCreate loads the callee's avatar and starts a looping ringtone plus a Runnable that ticks once
 * a second on the shared Handler. Each tick updates the elapsed-time label, and the Runnable
 * finishes the screen at 60 seconds. finish stops the ring, cancels the ticks and returns
 * videoStateDesc to the caller, whose text says whether the call timed out or was hung up.
 */
package com.synenix.live;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.util.ImageHelper;

import java.io.IOException;

/**
 * 视频通话界面
 *
 */
public class VideoTalkActivity extends BaseActivity implements View.OnClickListener {

    private ImageView headImage;
    private TextView stateText;
    private TextView keepTimeText;
    private View hangupButton;

    private MediaPlayer ringPlayer;
    private ChatUser chatUser;

    private int seconds;
    private Handler handler = new Handler();
    /**
     * Result text returned by finish; the timeout and hangup paths each set it before finishing.
     */
    private String videoStateDesc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_talk);

        chatUser = (ChatUser) getIntent().getSerializableExtra("chatTarget");

        headImage = (ImageView) findViewById(R.id.img_video_talker_header);
        stateText = (TextView) findViewById(R.id.tv_video_talk_state);
        keepTimeText = (TextView) findViewById(R.id.tv_video_talk_keep_time);
        hangupButton = findViewById(R.id.btn_video_talk_hangup);
        hangupButton.setOnClickListener(this);
        videoStateDesc = "你发起了一次视频通话(对方无应答)点击重发";
        // The placeholder avatar follows the current user's sex: 2 uses the male head, and any
        // other value uses the female one.
        int headId = AppUser.getInstance().getUser().getSex() == 2 ? R.drawable.ic_head_male : R.drawable.ic_head_female;
        ImageHelper.loadCircleImage(chatUser.mHeadImageUrl, headImage, headId);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                seconds++;
                String time = "00 : ";
                // Seconds are zero-padded to two digits, so 7 shows "00 : 07" and 42 shows "00 :
                // 42"; the minutes part stays "00" because the screen closes at 60.
                time = time + (seconds < 10 ? "0" : "") + seconds;
                keepTimeText.setText(time);
                // At exactly 55 seconds the state line warns that the callee may be away; from 60
                // onward the Runnable finishes and does not reschedule.
                if (seconds == 55) {
                    stateText.setText("对方可能不在手机旁");
                } else if (seconds >= 60) {
                    videoStateDesc = "你发起了一次视频通话(对方无应答)点击重发";
                    VideoTalkActivity.this.finish();
                    return;
                }
                // Reposts itself every second, so ticking continues until finish or onDestroy
                // clears the Handler.
                handler.postDelayed(this, 1000);
            }
        }, 1000);
        startIpVoiceRing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_video_talk_hangup:
                videoStateDesc = "你发起了一次视频通话(已挂断)点击重发";
                VideoTalkActivity.this.finish();
                break;
        }
    }

    @Override
    public void finish() {
        stopIpVoiceRing();
        // A null token removes every pending tick, so none runs after the screen closes.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        intent.putExtra("videoStateDesc", videoStateDesc);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Repeats the cleanup for destruction without finish; stopIpVoiceRing nulls the player, so
        // a second call does nothing.
        stopIpVoiceRing();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startIpVoiceRing() {
        AppLog.e("***", "startIpVoiceRing");
        ringPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd;
            afd = getAssets().openFd("ring_tone.ogg");
            ringPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            // Android allows the descriptor to be closed as soon as setDataSource returns.
            afd.close();
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("***", "prepare() failed");
        }
    }

    private void stopIpVoiceRing() {
        AppLog.e("***", "stopIpVoiceRing");
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }
}
