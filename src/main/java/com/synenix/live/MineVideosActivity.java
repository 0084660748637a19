/*
 * Lists the current user's uploaded videos in a grid and starts the upload of a new one. The list
 * is fetched again on every onResume, so coming back from the picker or the upload screen reloads
 * it. An empty or absent list swaps the grid for a placeholder layout. Tapping an item opens
 * VideoActivity with the whole list and the tapped position. Upload picks a video from the media
 * store, resolves its file path and accepts only existing .mp4 files shorter than 61 seconds.
 * Large files are first compressed into a temp file in the app directory. Either the original path
 * or the compressed path is then passed to VideoUploadActivity under "video_path".
 */
package com.synenix.live;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iceteck.silicompressorr.VideoCompress;
import com.synenix.live.adatper.ProfileVideoAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.VideoModel;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.FileUtils;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.CompressProgressDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查看我的视频
 * 支持上传视频
 */
public class MineVideosActivity extends BaseActivity implements View.OnClickListener {

    private GridView videoGrid;
    private TextView titleView;
    private TextView uploadButton;
    private ProfileVideoAdapter videoAdapter;
    /**
     * Replaced by each list response. The grid click handler reads it at click time, which matches
     * the adapter because both are set from the same response.
     */
    private List<VideoModel> videoList;
    private RelativeLayout noVideoLayout;

    private ImageView uploadIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_videos);
        pageName = "我的视频";
        initViews();
    }

    private View statusBarView;

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);

        titleView = (TextView) findViewById(R.id.header_tv_title);
        uploadButton = (TextView) findViewById(R.id.header_tv_confirm);
        videoGrid = (GridView) findViewById(R.id.gv_mine_video);
        noVideoLayout = (RelativeLayout) findViewById(R.id.rl_no_video);

        uploadIcon = (ImageView) findViewById(R.id.iv_upload);

        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The full current list and the tapped index are passed together, so the positions
                // in the grid and in the list must stay aligned.
                VideoActivity.start(MineVideosActivity.this, videoList, position,
                        AppUser.getInstance().getUser().getId());
            }
        });
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        uploadIcon.setOnClickListener(this);

        // initStatusBarColor returns 0 here, so setCustomStatusBar runs. An override returning a
        // non-zero color would tint the bar with that color instead.
        if (0 != initStatusBarColor()) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);


        titleView.setText("我的视频");
        uploadButton.setText("上传视频");
        uploadButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadVideoList();
    }

    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Only above KITKAT: the placeholder view is sized to the status bar height and the bar is
        // made immersive. Its layout params are cast to LinearLayout.LayoutParams, so the view
        // must sit in a LinearLayout. On KITKAT and below nothing changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }


    /**
     * 显示视频列表
     */
    private void bindAdapter() {
        // A fresh adapter is built on each successful load instead of updating the existing one.
        videoAdapter = new ProfileVideoAdapter(videoList, this);
        videoGrid.setAdapter(videoAdapter);
    }

    /**
     * 从后台获取我的视频列表
     */
    private void loadVideoList() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("user_id", "" + AppUser.getInstance().getUser().getId());
        AppAsyncHttpHelper.httpsGet("/app/mailbox/video_list.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                relayResult(isSuccess, (JSONObject)data);
            }
            public void relayResult(boolean isSuccess, JSONObject data) {
                onVideoListLoaded(isSuccess, data);
            }
        });
    }

    /**
     * 设置视频列表信息
     */
    private void onVideoListLoaded(boolean isSuccess, JSONObject data) {
        if(!isSuccess) {
            ApplicationUtil.showToast(this, "网络连接不可用");
            return;
        }
        // The expected reply shape is data.msg holding a JSON array. Gson maps each element to a
        // VideoModel.
        JSONArray key = data.optJSONObject("data").optJSONArray("msg");
        videoList = new Gson().fromJson(key.toString(), new TypeToken<List<VideoModel>>(){}.getType());
        // A null or empty list hides the grid and shows the no-video layout.
        if(videoList != null && videoList.size() > 0) {
            videoGrid.setVisibility(View.VISIBLE);
            noVideoLayout.setVisibility(View.GONE);
            bindAdapter();
        } else {
            videoGrid.setVisibility(View.GONE);
            noVideoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.header_tv_confirm:
            // The header button and the upload icon both open the same picker.
            case R.id.iv_upload:
                pickVideo();
                break;
        }
    }

    /**
     * 选择本地视频来上传
     */
    private void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // setDataAndType replaces the data set by the constructor with the same URI and adds a
        // video MIME filter.
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        // Request code 102 is matched in onActivityResult.
        startActivityForResult(intent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102
                && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedVideo = data.getData();
            // Images.Media.DATA is the shared media DATA column constant, so the video row exposes
            // it too.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedVideo,
                    filePathColumn, null, null, null);
            String picturePath = null;
            // A null cursor, an empty cursor or a missing column each leave picturePath null,
            // which leads to the toast below.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) {
                        picturePath = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
            if (picturePath == null) {
                ApplicationUtil.showToast(this, "视频文件不在本地");
                return;
            }

            File videoFile = new File(picturePath);
            if(videoFile.exists()) {
                // Takes the text after the last dot, lowercased. For example "clip.MP4" gives
                // "mp4" and passes. A name with no dot gives lastIndexOf -1, so the whole name
                // becomes the suffix: "clip" is rejected.
                String suffix = videoFile.getName().substring(videoFile.getName().lastIndexOf(".")+1, videoFile.getName().length()).toLowerCase();
                if(!"mp4".equals(suffix)) {
                    ApplicationUtil.showToast(this, "只能上传mp4格式的视频哦");
                } else {
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(picturePath);
                        player.prepare();
                        int duration = player.getDuration();
                        AppLog.e("aaa", "duration:" + duration);
                        player.release();
                        // The limit is 61 * 1000 = 61000 ms: 60999 ms passes and 61000 ms is
                        // rejected. The player is released before this check.
                        if (duration >= 61 * 1000) {
                            ApplicationUtil.showToast(this, "只能上传60秒之内的视频哦");
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        player.release();
                    }
                    AppLog.e("aaa", "file.length:" + videoFile.length());
                    // Integer division rounds down to whole MiB. A file of 8.9 MiB gives 8 and is
                    // uploaded as is. A file of 9 MiB (9437184 bytes) gives 9 and is compressed,
                    // so compression starts from 9 MiB.
                    boolean compress = videoFile.length() / 1024 / 1024 > 8;
                    if(compress) {
                        compressVideo(picturePath);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("video_path", picturePath);
                        ApplicationUtil.jumpToActivity(this, VideoUploadActivity.class, bundle);
                    }
                }
            } else {
                ApplicationUtil.showToast(this, "视频文件不在本地");
            }
        }
    }

    /**
     * 压缩视频帮助
     *
     * @param uri 视频路径
     */
    public void compressVideo(String uri) {
        // Created up front but shown only from onStart, and dismissed on both success and failure.
        final CompressProgressDialog dialog = new CompressProgressDialog(this);

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (!TextUtils.isEmpty(uri)) {
            final String pathCompressedVideo = videoDir();
            // A null path means the temp file could not be created, and the upload stops without a
            // message.
            if (pathCompressedVideo == null) {
                return;
            }
            VideoCompress.compressVideoLow(uri, pathCompressedVideo, new VideoCompress.CompressListener() {
                @Override
                public void onStart() {
                    AppLog.e("aaa", "onStart:" + sdf.format(new Date(System.currentTimeMillis())));
                    dialog.show();
                }

                @Override
                public void onSuccess() {
                    // Navigation uses the compressed temp file's path, not the original one.
                    AppLog.e("aaa", "onSuccess:" + sdf.format(new Date(System.currentTimeMillis())));
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("video_path", pathCompressedVideo);
                    ApplicationUtil.jumpToActivity(MineVideosActivity.this, VideoUploadActivity.class, bundle);
                }

                @Override
                public void onFail() {
                    AppLog.e("aaa", "onFail");
                    dialog.dismiss();
                    // On failure the temp output is deleted and no message is shown.
                    FileUtils.deleteFile(pathCompressedVideo);
                }

                @Override
                public void onProgress(float percent) {
                    AppLog.e("aaa", "onProgress:" + percent);
                    // The progress is truncated to an int, so 47.8 shows as 47.
                    dialog.updateProgress((int) percent);
                }
            });
        }
    }

    /**
     * 创建本地文件夹，来存储压缩之后的视频数据
     */
    public String videoDir() {
        // Each call creates the app directory if needed and a new, uniquely named "recording…mp4"
        // temp file in it. It returns that file's path, or null if createTempFile throws.
        String videoDir = null;
        File dir = new File(FileUtils.getAppPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            videoDir = File.createTempFile("recording", ".mp4", dir).getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return videoDir;
    }

}
