/*
 * Lets the user record a voice greeting of at most 30 seconds, play it back with a moving progress
 * bar and thumb, and submit it for review. On start it reads a review status and an audio URL from
 * the launching intent, sets the record button and tips to match that status, and copies the audio
 * into a local file through an AsyncTask before preparing a MediaPlayer. RecordAudioButton
 * callbacks drive recording: a MediaRecorder writes a new file, and when recording stops the take
 * is either discarded or prepared for playback with upload enabled. Upload gets a token, sends the
 * file through QiNiuManager, then posts the returned URL and duration to the server. A Handler
 * holding the activity weakly animates the bar and counts seconds, sharing recordSeconds,
 * progressStep and the layout params with the rest of the activity.
 */
package com.synenix.live;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.cj.lib.app.util.RomCheckUtil;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.LoopPicture;
import com.synenix.live.widget.RecordAudioButton;
import com.synenix.live.widget.ThemeDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 说明：音频编辑
 */
public class AudioModelActivity extends BaseActivity implements View.OnClickListener, RecordAudioButton.OnRecordListener {

    private TextView titleText;
    private RelativeLayout progressLayout;
    private RecordAudioButton recordButton;
    private LoopPicture pressedLight;
    private ImageView normalLight;
    private TextView defaultText;
    private ImageView progressImage;
    private ImageView deleteButton;
    private ImageView backButton;
    private ImageView playSwitch;
    private TextView audioTimeText;
    private ImageView thumbImage;
    private RelativeLayout.LayoutParams progressLayoutParams;
    private RelativeLayout.LayoutParams thumbLayoutParams;
    private TextView recordTipsText;
    private TextView uploadText;
    private View statusBarView;

    /**
     * Pixels the bar and thumb move on each handler tick; resetProgress sets it for recording and
     * preparePlayback sets it for playback.
     */
    private int progressStep = 0;
    /**
     * Left margin the thumb starts from, captured once in initData so that resets can move the
     * thumb back to it.
     */
    private int thumbStartMargin = 0;
    /**
     * Usable bar width in pixels: screen width minus twice dip2px(20). If dip2px(20) returns 60 on
     * a 1080 px screen, this is 1080 - 120 = 960.
     */
    private int barMaxWidth;
    /**
     * Seconds shown in audioTimeText; message 4355 counts it up, and resets or the file duration
     * overwrite it.
     */
    private int recordSeconds = 0;
    /**
     * Duration of the prepared file, kept apart from recordSeconds because the running counter
     * overwrites that field; it is sent as audio_len.
     */
    private int audioSeconds = 0;
    /**
     * Tells togglePlayback whether the next start resumes after a pause (keep the counter) or
     * starts over (zero the counter).
     */
    private boolean paused = false;
    private ActivityHandler handler = new ActivityHandler(this);

    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;

    private Dialog voiceDialog;
    private View volumeView;
    private View cancelView;

    /**
     * Set only after the recorder has started successfully.
     */
    private long recordStartTime;
    /**
     * Mirrors the last value passed to onRecordCancelTip; when it is true, onRecordStop deletes
     * the take instead of keeping it.
     */
    private boolean cancelling;

    /**
     * Last kept take or downloaded greeting file; resetRecording falls back to it after a take is
     * discarded.
     */
    private String recordedPath;
    /**
     * File currently in use: recorder output, playback source and upload source all read this
     * field.
     */
    private String localVoicePath;
    private View tooShortWarnView;
    private TextView timeWarningText;
    private TextView cancelTipText;

    /**
     * Review status from the intent; the code handles "0" (under review), "1" and "2" (review
     * failed), and any other value leaves the defaults.
     */
    private String greetingStatus;
    /**
     * URL from the intent; after a download it is replaced by the local cache path, so
     * resetRecording can compare recordedPath with it to tell the uploaded greeting from a new
     * take.
     */
    private String greetingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_model);
        // initViews must run first, because initData reads layout params from the views it looks
        // up.
        initViews();
        initData();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        titleText.setText("语音打招呼模板");
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        playSwitch = (ImageView) findViewById(R.id.iv_play_switch);
        recordButton = (RecordAudioButton) findViewById(R.id.btn_record);
        pressedLight = (LoopPicture) findViewById(R.id.iv_pressed_light);
        normalLight = (ImageView) findViewById(R.id.iv_normal_light);
        defaultText = (TextView) findViewById(R.id.tv_default);
        progressImage = (ImageView) findViewById(R.id.iv_progress);
        thumbImage = (ImageView) findViewById(R.id.iv_thumb);
        thumbImage.setVisibility(View.GONE);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        audioTimeText = (TextView) findViewById(R.id.tv_audio_time);
        uploadText = (TextView) findViewById(R.id.tv_upload);
        recordTipsText = (TextView) findViewById(R.id.tv_record_tips);

        progressLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        uploadText.setOnClickListener(this);
        recordButton.setRecordListener(this);

        // If the transparent color resource resolves to a non-zero value, the bar is tinted with
        // it; otherwise the spacer view is sized and the bar made immersive.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar() {
        // Only above KitKat: the spacer view takes the status bar's height so content starts below
        // the immersive bar. The cast requires the spacer's parent to be a LinearLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    private void initData() {
        // This loading dialog is dismissed in loadGreetingAudio when there is no URL, or in
        // onDownloadResult once the download task finishes.
        ApplicationUtil.createLoadingDialog(this).show();
        progressLayoutParams = (RelativeLayout.LayoutParams) progressImage.getLayoutParams();
        thumbLayoutParams = (RelativeLayout.LayoutParams) thumbImage.getLayoutParams();
        // Mirrors the 20dp side margins: with dip2px(20) = 60 on a 1080 px screen the bar can grow
        // to 960 px.
        barMaxWidth = ApplicationUtil.getScreenWidth(this) - ApplicationUtil.dip2px(20.0F) * 2;
        thumbStartMargin = thumbLayoutParams.leftMargin;
        greetingStatus = getIntent().getStringExtra("audio_greeting_status");
        greetingUrl = getIntent().getStringExtra("audio_greeting_url");
        applyGreetingStatus();
        loadGreetingAudio();
    }

    /**
     * Changes the record controls to match greetingStatus; an empty status leaves the layout
     * defaults.
     */
    private void applyGreetingStatus() {
        if (TextUtils.isEmpty(greetingStatus)) {
            return;
        }
        switch (greetingStatus) {
            // Under review: touch is disabled, the pressed-light animation is cleared and the
            // static light shown, the same state a successful upload produces.
            case "0": // 审核中
                recordButton.setBackgroundResource(R.drawable.ic_audio_record_normal);
                recordButton.setEnTouch(false);
                recordTipsText.setText("录音审核中...");
                pressedLight.clearAni();
                pressedLight.clearAnimation();
                normalLight.setVisibility(View.VISIBLE);
                break;
            case "1":
                recordButton.setEnTouch(true);
                recordTipsText.setText("更改录音");
                break;
            case "2": // 审核失败
                recordButton.setEnTouch(true);
                recordTipsText.setText("审核失败 重新录音");
                break;
            default:
                break;
        }
    }

    /**
     * Downloads only when a URL was passed; otherwise the loading dialog from initData is closed
     * at once and the screen stays empty.
     */
    private void loadGreetingAudio() {
        if (!TextUtils.isEmpty(greetingUrl)) {
            // download动作会判断此地址是否是本地地址
            new DownloadTask().execute(greetingUrl);
        } else {
            ApplicationUtil.dismissLoadingDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                // Asks LokApp to remove this activity instead of calling finish() directly.
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.rl_progress:
                togglePlayback();
                break;
            case R.id.tv_upload:
                uploadAudioGreeting();
                break;
        }
    }

    /**
     * Chains three asynchronous steps, each started only from the previous one's success callback:
     * get an upload token, upload localVoicePath, then post the resulting URL and duration to the
     * server. The loading dialog shown here is dismissed when the upload fails or when the server
     * answers.
     */
    private void uploadAudioGreeting() {
        try {
            ApplicationUtil.createLoadingDialog(this).show();
            QiNiuManager.getInstance().token(this, new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String uploadToken) {
                    // localVoicePath is at this point the last kept take or the downloaded
                    // greeting, since resetRecording restores it from recordedPath.
                    QiNiuManager.getInstance().uploadAudio(uploadToken, "chat", localVoicePath, new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String fullUrl) {
                            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                            params.put("audio_url", fullUrl);
                            // audioSeconds here is the duration from preparePlayback, rounded
                            // down and capped at 30.
                            params.put("audio_len", audioSeconds + ""); // 音频长度
                            AppLog.e("aaa", "params:" + params);
                            AppAsyncHttpHelper.httpsPost("/app/paycall/upload_audio_greeting.php", params, new AsyncHttpHelper.OnHttpListener() {
                                @Override
                                public void onHttpListener(boolean result, Object data) {
                                    final JSONObject jsonObject = (JSONObject) data;
                                    handleUploadResult(result, jsonObject);
                                }

                                // Success needs three checks to pass: the HTTP result flag, code
                                // 200, and data.result equal to 1. Any other outcome shows the
                                // server's desc, plus the result value (-1 when it is missing) if
                                // code was 200.
                                public void handleUploadResult(boolean result, JSONObject jsonObject) {
                                    ApplicationUtil.dismissLoadingDialog();
                                    AppLog.e("aaa", "UPLOAD_AUDIO_GREETING:" + jsonObject);
                                    if (result && jsonObject.optInt("code") == 200) {
                                        JSONObject data = jsonObject.optJSONObject("data");
                                        if (data.optInt("result", -1) == 1) {
                                            // Puts the controls into the under-review state that
                                            // applyGreetingStatus uses for "0", and hides the
                                            // upload button so the same take can't be sent twice.
                                            recordButton.setBackgroundResource(R.drawable.ic_audio_record_normal);
                                            recordButton.setEnTouch(false);
                                            recordTipsText.setText("录音审核中...");
                                            pressedLight.clearAni();
                                            pressedLight.clearAnimation();
                                            normalLight.setVisibility(View.VISIBLE);
                                            uploadText.setVisibility(View.GONE);
                                            ApplicationUtil.showToast(AudioModelActivity.this, "提交成功");
                                        } else {
                                            String desc = jsonObject.optString("desc") + ", result: " + data.optInt("result", -1);
                                            ApplicationUtil.showToast(AudioModelActivity.this, desc);
                                        }
                                    } else {
                                        ApplicationUtil.showToast(AudioModelActivity.this, jsonObject.optString("desc"));
                                    }
                                }
                            });
                        }

                        @Override
                        public void uploadFail(final int index, final String cause) {
                            ApplicationUtil.dismissLoadingDialog();
                            Log.e("aaa", index + "," + cause);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs downloadFile off the UI thread; onPostExecute passes the resulting local path, or null
     * on failure, to onDownloadResult on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... urls) {
            return downloadFile(urls[0]);
        }

        protected void onPostExecute(String currentPath) {
            onDownloadResult(currentPath);
        }

        /**
         * Returns a local file path for the URL. A path under LOCAL_VOICE_PREFIX is returned
         * unchanged. Otherwise the cache path is prefix plus md5(url), and a non-empty file
         * already there is returned without any network access. Otherwise the body is streamed
         * into that file and the cache path returned; any exception returns null. This method also
         * sets localVoicePath, recordedPath and greetingUrl.
         */
        private String downloadFile(final String urlString) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String currentPath = urlString;
            // A path already under the voice prefix is used as-is, both as the playback file and
            // as the kept take.
            if (isLocalPath(currentPath)) { // 确保本地文件无法下载
                localVoicePath = currentPath;
                recordedPath = currentPath;
                return currentPath;
            }
            boolean downloadSuccess = false;
            localVoicePath = buildDownloadPath(urlString);
            recordedPath = buildDownloadPath(urlString);
            // Setting greetingUrl to the same cache path lets resetRecording treat this file as
            // the already uploaded greeting and hide the upload button.
            greetingUrl = buildDownloadPath(urlString);
            File checkFile = new File(localVoicePath);
            // A zero-length file counts as absent, so an empty file left by an earlier attempt is
            // downloaded again.
            if (checkFile.exists() && checkFile.length() > 0) {
                currentPath = localVoicePath; // 本地地址
                return currentPath;
            }
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 200 s to connect and 1000 s for reads.
                connection.setConnectTimeout(200000);
                connection.setReadTimeout(1000000);
                connection.setAllowUserInteraction(true);
                input = connection.getInputStream();
                output = new FileOutputStream(localVoicePath);
                // Copies in 10 KB chunks until read() returns -1 at end of stream.
                byte data[] = new byte[10240];
                int count;
                int now = 0;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    now += count;
                }
                currentPath = localVoicePath; // 本地地址
                downloadSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                currentPath = null;
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.e("***", "DownloadTaskIOException: " + e.getMessage());
                    e.printStackTrace();
                }
                // Only a failed download deletes the file, so a partly written cache file can't be
                // mistaken for a complete one on the next check.
                if (!downloadSuccess) {
                    AppLog.e("***", "download Exception checkFile.delete(): " + checkFile.delete());
                }
            }
            return currentPath;
        }
    }

    /**
     * Runs on the UI thread once the task ends; a null or empty path clears the bar, and anything
     * else is prepared for playback.
     */
    private void onDownloadResult(String currentPath) {
        ApplicationUtil.dismissLoadingDialog();
        if (TextUtils.isEmpty(currentPath)) {
            resetProgress();
        } else {
            preparePlayback();
        }
    }

    /**
     * Cancels every pending handler message and rewinds bar, thumb and counter for a new
     * recording. The step is barMaxWidth / 30 / 5: for 960 px that is 6 px. With ticks every 180
     * ms after a first one at 500 ms, the width grows 0, 6, ... 954 and is clamped to 960 on tick
     * 160, about 29.1 s in, just inside the 30 s limit.
     */
    private void resetProgress() {
        handler.removeCallbacksAndMessages(null);
        defaultText.setBackgroundColor(getResources().getColor(R.color.background_purple));
        thumbLayoutParams.setMargins(thumbStartMargin, thumbLayoutParams.topMargin, thumbLayoutParams.rightMargin, thumbLayoutParams.bottomMargin);
        progressLayoutParams.width = 0;
        recordSeconds = 0;
        audioTimeText.setText(recordSeconds + "s");
        progressStep = barMaxWidth / 30 / 5;
    }

    private void showRecordingState() {
        defaultText.setText("");
        thumbImage.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        playSwitch.setVisibility(View.GONE);
        uploadText.setVisibility(View.GONE);
        recordTipsText.setText("录音中");
    }

    private void hideThumb() {
        thumbImage.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the MediaPlayer for localVoicePath, rewinds the bar and sets the counter and step
     * from the file's duration. Durations over 29 s count as 30; otherwise they are floored, e.g.
     * 29,500 ms becomes 30 s and 12,800 ms becomes 12 s. For 12 s on a 960 px bar the step is 960
     * / 12 / 2 = 40 px per 500 ms tick, so the bar fills in about 12 s. A zero-second file leaves
     * the previous step in place.
     */
    private void preparePlayback() {
        handler.removeCallbacksAndMessages(null);
        defaultText.setText("");
        defaultText.setBackgroundColor(getResources().getColor(R.color.bg_audio_record_play));
        playSwitch.setImageResource(R.drawable.ic_audio_record_play);
        playSwitch.setVisibility(View.VISIBLE);

        thumbLayoutParams.setMargins(thumbStartMargin, thumbLayoutParams.topMargin, thumbLayoutParams.rightMargin, thumbLayoutParams.bottomMargin);
        progressLayoutParams.width = 0;

        try {
            recordSeconds = 0;
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // The previous player is released first so two players never hold the audio output or
            // the file at once.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(localVoicePath);
            mediaPlayer.prepare();
            int millis = mediaPlayer.getDuration();
            millis = millis > 29000 ? 30000 : millis; // 超过29秒按30秒计
            recordSeconds = millis / 1000;
            audioSeconds = recordSeconds;
            if (recordSeconds != 0) {
                progressStep = barMaxWidth / recordSeconds / 2;
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After a 500 ms pause the player is released and rebuilt, which rewinds the
                    // bar and counter and brings back the play icon.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            releasePlayer();
                            preparePlayback();
                            thumbImage.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    // Releasing sets mediaPlayer to null, so later taps on the bar are ignored by
                    // togglePlayback.
                    releasePlayer();
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationUtil.showToast(this, "无法访问录音文件");
        } finally {
            // Runs even when prepare fails; recordSeconds was set to 0 before the try, so 0s is
            // shown in that case.
            audioTimeText.setText(recordSeconds + "s");
        }
    }

    /**
     * Tapping while playing pauses and removes every handler message. Tapping otherwise resumes
     * without touching the counter if the player was paused, or zeroes the counter for a fresh
     * start. In both cases both message chains are restarted: the bar tick after 500 ms and the
     * counter after 1000 ms. A resume carries on from the bar's current width.
     */
    private void togglePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            paused = true;
            mediaPlayer.pause();
            playSwitch.setImageResource(R.drawable.ic_audio_record_play);
            handler.removeCallbacksAndMessages(null);
        } else {
            if (!paused) { // 如果不是暂停动作
                recordSeconds = 0;
                audioTimeText.setText(recordSeconds + "s");
            } else { // 如果是暂停动作
                paused = false;
            }
            mediaPlayer.start();
            playSwitch.setImageResource(R.drawable.ic_audio_record_pause);
            handler.sendEmptyMessageDelayed(4354, 500);
            handler.sendEmptyMessageDelayed(4355, 1000);
            thumbImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * stop() comes before release(); the field is then nulled so togglePlayback and the next
     * preparePlayback don't touch a released player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The recorder must start first; only then are the old player and the bar reset, so a failed
     * start leaves the screen as it was and shows only the settings dialog.
     */
    private void startRecording() {
        if (startRecorder()) {
            releasePlayer();
            resetProgress();
            showRecordingState();
            startProgressAnimation();
        }
    }

    /**
     * Recording bar ticks start after 500 ms and repeat every 180 ms; the counter first fires at
     * 1200 ms and then every second.
     */
    private void startProgressAnimation() {
        handler.sendEmptyMessageDelayed(4353, 500);
        handler.sendEmptyMessageDelayed(4355, 1200);
    }

    /**
     * Configures source, format, encoder, 30 s maximum and output file in the order MediaRecorder
     * requires, then prepares and starts. Any exception releases the half-built recorder, leaves
     * the field null and returns false after showing the settings hint. The dialog is built only
     * on success and is shown later by onRecordStop or onRecordCancelTip.
     */
    private boolean startRecorder() {
        try {
            mediaRecorder = new MediaRecorder();
            localVoicePath = createRecordFilePath();
            // 设置音频来源（一般为麦克风）
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置音频输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 设置音频编码方式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 设置录音最长持续时间
            mediaRecorder.setMaxDuration(30000); // 30秒
            // 设置音频文件输出路径
            mediaRecorder.setOutputFile(localVoicePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            mediaRecorder = null;
            showSettingsDialog("在设置-应用-" + AppUtil.getAppName(getApplicationContext()) + "权限中开启【麦克风】和【存储】权限，才可正常使用语言聊天功能哦!");
            return false;
        }
        recordStartTime = System.currentTimeMillis();
        createRecordDialog();
        return true;
    }

    /**
     * Names each take by the current time in milliseconds with an .amr extension inside the voice
     * directory, creating the directory on first use.
     */
    private String createRecordFilePath() {
        String currentPath = Constants.LOCAL_VOICE_PREFIX;
        currentPath += System.currentTimeMillis() + ".amr";
        File file = new File(Constants.LOCAL_VOICE_PREFIX);
        if (!file.exists()) {
            file.mkdirs();
        }
        return currentPath;
    }

    /**
     * Same URL, same file: the name is md5 of the URL with no extension, so a later launch finds
     * the earlier download. isLocalPath depends on this shared prefix.
     */
    private String buildDownloadPath(String path) {
        String currentPath = Constants.LOCAL_VOICE_PREFIX;
        currentPath += AppUtil.md5(path);
        File file = new File(Constants.LOCAL_VOICE_PREFIX);
        if (!file.exists()) {
            file.mkdirs();
        }
        return currentPath;
    }

    /**
     * A new dialog is built for each recording; the volume view stays invisible, and only the
     * too-short warning or the cancel hint is shown in it.
     */
    private void createRecordDialog() {
        voiceDialog = new Dialog(this, R.style.DialogThemeNoDim);
        voiceDialog.setContentView(R.layout.dialog_voice);

        volumeView = voiceDialog.findViewById(R.id.ll_voice_volume);
        volumeView.setVisibility(View.INVISIBLE);
        cancelView = voiceDialog.findViewById(R.id.ll_voice_cancel);
        tooShortWarnView = voiceDialog.findViewById(R.id.ll_voice_too_short_warn);
        timeWarningText = ((TextView) voiceDialog.findViewById(R.id.tv_time_warning));
        timeWarningText.setText("录音低于3秒，录音失败");
        cancelTipText = ((TextView) voiceDialog.findViewById(R.id.tv_cancel_tip));
        cancelTipText.setText("松开手指，取消录音");
    }

    /**
     * Both microphone and storage must already be granted before recording starts; otherwise a
     * dialog offers to request them with request code 4.
     */
    public void requestAudioPermission() {
        // 查看是否授权
        if (hasStoragePermission() && hasRecordPermission()) {
            startRecording();
        } else {
            showPermissionDialog("需要开启【麦克风】和【存储】权限才能正常使用哦", new String[]{
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 4);
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRecordStart() {
        requestAudioPermission();
    }

    /**
     * Closes the dialog, stops the recorder, then decides the take's fate. The counter first ticks
     * at 1200 ms, so recordSeconds reaches 3 only 3.2 s after start; a 3.1 s hold still reads 2
     * and counts as too short. A take of 3 s or more is deleted if cancelling is set, and
     * otherwise prepared for playback with upload shown.
     */
    @Override
    public void onRecordStop() {
        AppLog.e("aaa", "onRecordStop");
        if (voiceDialog != null) {
            voiceDialog.dismiss();
        }
        hideThumb();
        try {
            if (null != mediaRecorder) {
                mediaRecorder.stop();
                mediaRecorder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
        }
        long currentTime = System.currentTimeMillis();
        long timeSpan = (currentTime - recordStartTime) / 1000;
        // resetRecording runs before the 800 ms dismiss is posted, because it clears all handler
        // callbacks and would otherwise cancel that dismiss.
        if (recordSeconds < 3) {
            resetRecording();
            if (voiceDialog != null) {
                tooShortWarnView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.INVISIBLE);
                voiceDialog.show();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (voiceDialog != null) {
                        voiceDialog.dismiss();
                    }
                }
            }, 800);
        } else {
            if (cancelling) {
                cancelling = false;
                new File(localVoicePath).delete();
                resetRecording();
            } else {
                // mediaRecorder stays non-null after release in this method, so this check only
                // confirms that a recorder was created.
                if (null != mediaRecorder) {
                    preparePlayback();
                    uploadText.setVisibility(View.VISIBLE);
                    recordTipsText.setText("长按重新录制");
                    // Remembering the take lets a later discarded or cancelled recording fall back
                    // to it.
                    recordedPath = localVoicePath;
                    ApplicationUtil.showToast(this, "录音成功");
                }
            }
            if (voiceDialog != null) {
                voiceDialog.dismiss();
            }
            // Stops the recording bar and counter chains that were still scheduled.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onRecordCancel() {
        try {
            if (null != mediaRecorder) {
                mediaRecorder.stop();
                mediaRecorder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
        }
        resetRecording();
        ApplicationUtil.showToast(this, "本次录音已取消");
    }

    @Override
    public void onRecordCancelTip(boolean show) {
        // Acts only when the state changes, so repeated calls with the same value don't re-show or
        // re-dismiss the dialog. The flag is updated even when no dialog exists yet.
        if (cancelling != show) {
            cancelling = show;
            if (voiceDialog == null) {
                return;
            }
            if (cancelling) {
                cancelView.setVisibility(View.VISIBLE);
                tooShortWarnView.setVisibility(View.INVISIBLE);
                voiceDialog.show();
            } else {
                cancelView.setVisibility(View.INVISIBLE);
                tooShortWarnView.setVisibility(View.INVISIBLE);
                voiceDialog.dismiss();
            }
        }
    }

    /**
     * Clears the current path and falls back to the previous take. With none, the empty prompt is
     * shown and the bar reset. Otherwise that file is prepared again. If it differs from
     * greetingUrl it is a new take, so upload stays available; if it equals greetingUrl, the tip
     * follows greetingStatus as in applyGreetingStatus and upload is hidden.
     */
    private void resetRecording() {
        localVoicePath = "";
        if (TextUtils.isEmpty(recordedPath)) {
            defaultText.setText("您还没有设置语音打招呼模版哦~");
            hideThumb();
            resetProgress();
            recordTipsText.setText("长按开始录音");
        } else {
            localVoicePath = recordedPath;
            hideThumb();
            preparePlayback();
            if (!recordedPath.equals(greetingUrl)) { // 新录制的录音，显示上传按钮
                uploadText.setVisibility(View.VISIBLE);
                recordTipsText.setText("长按重新录制");
            } else { // 已上传的录音，按审核状态显示提示
                if ("0".equals(greetingStatus)) { // 审核中
                    recordTipsText.setText("录音审核中...");
                } else if ("1".equals(greetingStatus)) {
                    recordTipsText.setText("更改录音");
                } else if ("2".equals(greetingStatus)) { // 审核失败
                    recordTipsText.setText("审核失败 重新录音");
                } else {
                    recordTipsText.setText("长按重新录制");
                }
                uploadText.setVisibility(View.GONE);
            }
        }
    }

    private void showPermissionDialog(String content, final String[] permissions, final int requestCode) {
        new ThemeDialog(this)
                .setMessageTips(content)
                .setItems(new String[]{"忽略", "确定"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(final int action) {
                        // Action 1 is the second item, the confirm button; the ignore button does
                        // nothing.
                        if (action == 1) {
                            ActivityCompat.requestPermissions(AudioModelActivity.this, permissions, requestCode);
                        }
                    }
                })
                .show();
    }

    private void showSettingsDialog(String content) {
        String newContent;
        // On MIUI the settings path in the message is reworded to match that system's permission
        // menus.
        if (RomCheckUtil.isMIUI()) {
            newContent = content.replace("应用", "授权管理-应用授权管理-应用管理").replace("-权限中", "中");
        } else {
            newContent = content;
        }
        new ThemeDialog(this)
                .setMessageTips(newContent)
                .setItems(new String[]{"忽略", "去设置"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(final int action) {
                        if (action == 1) {
                            openAppSettings();
                        }
                    }
                })
                .show();
    }

    /**
     * On MIUI only the general settings screen is opened. Elsewhere this app's details page is
     * opened by package name, through ACTION_APPLICATION_DETAILS_SETTINGS from Gingerbread on, or
     * the older InstalledAppDetails screen on Froyo and below.
     */
    private void openAppSettings() {
        if (RomCheckUtil.isMIUI()) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
            }
            startActivity(intent);
        }
    }

    /**
     * Recordings and downloads are both written under this prefix, so a prefix match means the
     * file is already on the device.
     */
    private boolean isLocalPath(String path) {
        return path.startsWith(Constants.LOCAL_VOICE_PREFIX);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player so it does not keep holding the audio file after the screen is gone.
        releasePlayer();
    }

    /**
     * Static, and holds the activity only weakly, so delayed messages don't keep a destroyed
     * activity alive; a message that arrives after collection is dropped.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<AudioModelActivity> activityWeakReference;

        public ActivityHandler(AudioModelActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioModelActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Every 180 ms the bar and thumb grow by progressStep until the next step would
                // reach barMaxWidth; the bar is then clamped to the full width and the chain
                // stops.
                case 4353: // 录制音频时的进度条动画
                    if (activity.progressLayoutParams.width + activity.progressStep < activity.barMaxWidth) {
                        activity.progressLayoutParams.width = activity.progressLayoutParams.width + activity.progressStep;
                        activity.progressImage.setLayoutParams(activity.progressLayoutParams);
                        activity.thumbLayoutParams.setMargins(activity.thumbLayoutParams.leftMargin + activity.progressStep, activity.thumbLayoutParams.topMargin, activity.thumbLayoutParams.rightMargin, activity.thumbLayoutParams.bottomMargin);
                        activity.thumbImage.setLayoutParams(activity.thumbLayoutParams);
                        activity.handler.sendEmptyMessageDelayed(4353, 180); // 循环播放动画
                    } else {
                        activity.progressLayoutParams.width = activity.barMaxWidth;
                        activity.progressImage.setLayoutParams(activity.progressLayoutParams);
                    }
                    break;
                // The same growth as recording, every 500 ms. With step 40 on a 960 px bar, the
                // width grows 0 to 920 over 23 ticks and is clamped on the 24th tick at 12,000 ms,
                // matching a 12 s file. The thumb is then placed 18dp past the bar's end.
                case 4354: // 播放音频时的进度条动画
                    if (activity.progressLayoutParams.width + activity.progressStep < activity.barMaxWidth) {
                        activity.progressLayoutParams.width = activity.progressLayoutParams.width + activity.progressStep;
                        activity.progressImage.setLayoutParams(activity.progressLayoutParams);
                        activity.thumbLayoutParams.setMargins(activity.thumbLayoutParams.leftMargin + activity.progressStep, activity.thumbLayoutParams.topMargin, activity.thumbLayoutParams.rightMargin, activity.thumbLayoutParams.bottomMargin);
                        activity.thumbImage.setLayoutParams(activity.thumbLayoutParams);
                        activity.handler.sendEmptyMessageDelayed(4354, 500); // 循环播放动画
                    } else {
                        activity.progressLayoutParams.width = activity.barMaxWidth;
                        activity.progressImage.setLayoutParams(activity.progressLayoutParams);
                        activity.thumbLayoutParams.setMargins(activity.barMaxWidth + ApplicationUtil.dip2px(18.0F), activity.thumbLayoutParams.topMargin, activity.thumbLayoutParams.rightMargin, activity.thumbLayoutParams.bottomMargin);
                        activity.thumbImage.setLayoutParams(activity.thumbLayoutParams);
                    }
                    break;
                // The count is incremented before the check, so starting from 0 the chain stops
                // after the 30th tick and snaps the bar full; any other value schedules the next
                // tick one second later.
                case 4355: // 录制或播放时的时长计时
                    activity.audioTimeText.setText(++activity.recordSeconds + "s");
                    if (activity.recordSeconds == 30) {
                        activity.progressLayoutParams.width = activity.barMaxWidth;
                        activity.thumbLayoutParams.setMargins(activity.barMaxWidth + ApplicationUtil.dip2px(18.0F), activity.thumbLayoutParams.topMargin, activity.thumbLayoutParams.rightMargin, activity.thumbLayoutParams.bottomMargin);
                    } else {
                        activity.handler.sendEmptyMessageDelayed(4355, 1000);
                    }
                    break;
            }
        }
    }

}
