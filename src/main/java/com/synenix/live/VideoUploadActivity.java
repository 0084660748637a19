/*
 * Previews a recorded video in a looping full-screen player and, on request, uploads it to Qiniu
 * and reports its URL to the server. onCreate hides the system bars, keeps the screen on and plays
 * the path given in the Intent. The upload is a chain of callbacks: token, then file upload, then
 * reportVideoUrl, then handleUploadResult. One loading dialog is shown at the start and dismissed
 * on the upload-failure path or in handleUploadResult. FileUtils.deleteFile is called on the path
 * whenever the activity is destroyed, whether or not the upload happened.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.FileUtils;
import com.synenix.live.util.QiNiuManager;
import com.pili.pldroid.player.widget.PLVideoView;

import org.json.JSONObject;

public class VideoUploadActivity extends BaseActivity implements View.OnClickListener {

    private PLVideoView videoView;

    /**
     * Local video path, read in initPlayer and used both for the upload and for the deletion in
     * onDestroy.
     */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode hides the navigation and status bars on KITKAT and later.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_upload);
        initViews();
        initPlayer();
    }

    private void initViews() {
        videoView = (PLVideoView) findViewById(R.id.mPlayView);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_upload).setOnClickListener(this);
    }

    private void initPlayer() {
        videoPath = getIntent().getStringExtra("video_path");
        videoView.setVideoPath(videoPath);
        videoView.start();
        videoView.setDisplayAspectRatio(2);
        videoView.setLooping(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // Runs on every destroy, including after back or a failed upload, so the recording is not
        // available for another attempt once this screen is gone.
        FileUtils.deleteFile(videoPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Back hands this screen to LokApp.removeActivity instead of calling finish here.
                LokApp.getInstance().removeActivity(VideoUploadActivity.this);
                break;
            case R.id.tv_upload:
                startUpload();
                break;
        }
    }

    private void startUpload() {
        // The dialog stays up across the token and upload calls; only uploadFail and
        // handleUploadResult dismiss it.
        ApplicationUtil.createLoadingDialog(VideoUploadActivity.this).show();
        QiNiuManager.getInstance().token(VideoUploadActivity.this, new QiNiuManager.TokenCallBack() {
            @Override
            public void tokenSuccess(String token) {
                // Uploads under the "video" type with the token just received; on success the
                // returned URL is sent to the server.
                QiNiuManager.getInstance().uploadVideo(token, "video", videoPath, new QiNiuManager.UploadCallBack() {
                    @Override
                    public void uploadSuccess(String url) {
                        reportVideoUrl(url);
                    }

                    @Override
                    public void uploadFail(int statusCode, String responseBody) {
                        ApplicationUtil.dismissLoadingDialog();
                        ApplicationUtil.showToast(VideoUploadActivity.this, "获取视频失败");
                    }
                });
            }
        });
    }

    private void reportVideoUrl(String videoUrl) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("video_url", videoUrl);
        AppAsyncHttpHelper.httpsPost("/app/mailbox/video_upload.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object result) {
                // The result is cast to JSONObject and only read when success is true.
                handleUploadResult(success, (JSONObject) result);
            }
        });
    }

    private void handleUploadResult(boolean success, JSONObject result) {
        ApplicationUtil.dismissLoadingDialog();
        if (!success) {
            ApplicationUtil.showToast(VideoUploadActivity.this, "网络异常");
        } else {
            // Only code 200 counts as success; any other code shows the server's desc, or "服务器异常"
            // when it has none.
            if (result.optInt("code") != 200) {
                ApplicationUtil.showToast(VideoUploadActivity.this, result.optString("desc", "服务器异常"));
            } else {
                ApplicationUtil.showToast(VideoUploadActivity.this, "上传成功");
                LokApp.getInstance().removeActivity(VideoUploadActivity.this);
            }
        }
    }
}
