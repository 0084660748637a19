/*
 * Records a short clip from a Camera preview into a new MP4 file, shows a still frame from it and
 * uploads it through QiNiuManager, returning the local path and the uploaded key as the activity
 * result. surfaceCreated opens a preview. A tap on the record control runs startRecording, which
 * reopens the camera, hands it to a MediaRecorder and starts one-second ticks on TimerHandler.
 * Recording ends by a second tap, by the eleventh tick or when the surface is destroyed, and
 * stopRecording then swaps the preview for a thumbnail. The shared recording flag gates the timer,
 * the orientation listener and the click handler, and the listener is disabled during a recording
 * so the orientation hint stays fixed.
 */
package com.synenix.live;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.FileUtils;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.StatusBarUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Activity that owns one Camera and one MediaRecorder at a time and also acts as the preview
 * surface callback and the click listener for its four controls.
 */
public class RecordActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private View statusBarView;
    private SurfaceView surfaceView;
    private TextView closeText, uploadText, timeText;
    private ImageView cameraReverseView, recordControlView, thumbView;
    private ProgressBar recordProgress;
    //当前设备旋转角度
    private int orientationHint = 90, lastOrientation = -1;
    private OrientationEventListener orientationListener;
    private Camera camera;
    /**
     * Toggle read by switchCamera: 1 makes it look for a front camera, any other value for a back
     * one, so with the starting 0 the first switch goes to a back camera.
     */
    private int cameraFacing = 0;
    private SurfaceHolder surfaceHolder;
    private MediaRecorder mediaRecorder;
    /**
     * Also decides the preview rotation in openCamera and the recorder rotation in startRecording,
     * where only ID 1 gets the computed values.
     */
    private int cameraId = 1;//默认前置
    /**
     * cameraRotation is the preview rotation from computeCameraRotation; cameraSensorOrientation
     * is the raw sensor angle of camera 1, used to derive the recording hint.
     */
    private int cameraRotation, cameraSensorOrientation;
    /**
     * Seconds counted by TimerHandler for the current recording; the progress bar's max of 10
     * matches it.
     */
    private int recordedSeconds = 0;
    private File videoFile;
    private String uploadedVideoPath;

    private Bitmap thumbBitmap;

    /**
     * Drives the recording clock through the main looper; it reaches the activity only through a
     * WeakReference, so queued delayed messages do not keep a destroyed activity reachable.
     */
    private static class TimerHandler extends Handler {

        private WeakReference<RecordActivity> activityRef;

        public TimerHandler(RecordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecordActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0x101:
                        activity.recordedSeconds++;
                        // Trace: startRecording sets 0 and posts the first tick after 1 s; ticks 1
                        // to 10 update "Ns" and the bar and post the next one, and tick 11 stops
                        // the recording instead, so the clock runs out after ten full seconds.
                        if (activity.recordedSeconds == 11) {
                            if (activity.recording) {
                                activity.stopRecording();
                                activity.uploadText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            activity.timeText.setText(activity.recordedSeconds + "s");
                            activity.recordProgress.setProgress(activity.recordedSeconds);
                            sendEmptyMessageDelayed(0x101, 1000);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Built in a field initializer, so it is bound to this activity before onCreate runs.
     */
    private TimerHandler timerHandler = new TimerHandler(this);


    /**
     * Read by the timer, the orientation listener and onClick, and cleared first in stopRecording
     * so repeat calls return early.
     */
    boolean recording = false;//是否正在录制

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        initViews();
        // Sizes the surface before the holder callback is added, so the preview is created at
        // full-screen size.
        initPreviewSize();
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // do this just for older device（<=API Level 10）
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        initOrientationListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops orientation sensor events, which would otherwise keep reaching this activity after
        // it is destroyed.
        orientationListener.disable();
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        surfaceView = (SurfaceView) findViewById(R.id.sv_record);
        thumbView = (ImageView) findViewById(R.id.iv_video_thumb);
        closeText = (TextView) findViewById(R.id.tv_close);
        uploadText = (TextView) findViewById(R.id.tv_upload);
        cameraReverseView = (ImageView) findViewById(R.id.iv_camera_reverse);
        recordControlView = (ImageView) findViewById(R.id.iv_record_control);
        timeText = (TextView) findViewById(R.id.tv_time);
        recordProgress = (ProgressBar) findViewById(R.id.pb_record);
        // Ten steps, one per second of the 10-second recording limit set in startRecording.
        recordProgress.setMax(10);

        closeText.setOnClickListener(this);
        uploadText.setOnClickListener(this);
        cameraReverseView.setOnClickListener(this);
        recordControlView.setOnClickListener(this);

        //设置沉浸式状态栏
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        //设置状态栏黑色模式
        StatusBarUtil.setStatusBarDarkMode(this);

    }

    /**
     * Returns 0, so initViews takes the setCustomStatusBar branch; returning a nonzero color from
     * an override makes it tint the status bar instead.
     */
    public int initStatusBarColor() {
        return 0;
    }

    /**
     * Only above KITKAT: the placeholder view takes the status bar's height, which assumes it sits
     * in a LinearLayout, before the bar is made immersive.
     */
    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    /**
     * Stretches the preview surface to the full screen width and height reported by
     * ApplicationUtil.
     */
    private void initPreviewSize() {
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ApplicationUtil.getScreenWidth(this);
            layoutParams.height = ApplicationUtil.getScreenHeight(this);
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    private void showRecordingUi() {
        cameraReverseView.setVisibility(View.GONE);
        uploadText.setVisibility(View.GONE);
        recordControlView.setImageResource(R.drawable.ic_record_stop);
    }

    private void showIdleUi() {
        cameraReverseView.setVisibility(View.VISIBLE);
        recordControlView.setImageResource(R.drawable.ic_record_start);
    }

    /**
     * Any camera already held is released first. The camera is locked while display orientation
     * and preview are set and unlocked at the end so MediaRecorder.setCamera can take it. Any
     * failure releases it again, leaving camera null.
     */
    private void openCamera(int id, boolean isVideo) {
        if (null != camera) {
            releaseCamera();
        }
        try {
            camera = Camera.open(id);
            if (camera == null) {
                ApplicationUtil.showToast(RecordActivity.this, "没有相机权限");
                return;
            }
            camera.lock();
            // For ID 0 any pending autofocus is cancelled before the preview starts.
            if (id == 0) {
                camera.cancelAutoFocus();
            }
            // Camera ID 1 gets the rotation computed from the display and sensor; every other ID
            // gets a fixed 90 degrees.
            if (cameraId == 1) {
                computeCameraRotation();
                camera.setDisplayOrientation(cameraRotation);
            } else {
                camera.setDisplayOrientation(90);
            }
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            camera.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    /**
     * Reopens the camera for each recording, which replaces the preview opened in surfaceCreated,
     * then configures the recorder for MP4 with H.264 video at 1920x1080 and 15 fps and AAC audio.
     * Returns false when permission, camera or recorder is missing, or when configuration throws.
     */
    private boolean startRecording() {
        surfaceView.setVisibility(View.VISIBLE);
        thumbView.setVisibility(View.GONE);
        timeText.setText("0s");
        recordProgress.setProgress(0);
        recordedSeconds = 0;
        openCamera(cameraId, true);
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        boolean canStart = false;
        // A missing permission or a failed camera open clears both camera and recorder and ends
        // with a toast, so the UI stays idle.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || camera == null || mediaRecorder == null) {
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            camera = null;
            mediaRecorder = null;
            ApplicationUtil.showToast(RecordActivity.this, "没有相机权限");
            return false;
        }
        try {
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoFrameRate(15);
            mediaRecorder.setVideoSize(1920, 1080);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
            mediaRecorder.setMaxDuration(10 * 1000);
            // Maps the hint for camera 1: 180 stays 180, 0 becomes 270 minus the sensor angle, 90
            // becomes the sensor angle. With a sensor angle of 270, hints 0, 90 and 180 give 0,
            // 270 and 180.
            int rotation = orientationHint;
            if (rotation == 180) {
                rotation = 180;
            } else if (rotation == 0) {
                rotation = 270 - cameraSensorOrientation;
            } else {
                rotation = cameraSensorOrientation;
            }
            mediaRecorder.setOrientationHint(this.cameraId == 1 ? rotation : orientationHint);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            // videoDir stores the new file in videoFile; the recorder is only prepared and started
            // when a file is present.
            videoDir();
            if (videoFile != null) {
                mediaRecorder.setOutputFile(videoFile.getPath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                // The first tick fires one second after start, and the listener is disabled so a
                // device turn cannot change the hint mid-clip.
                timerHandler.sendEmptyMessageDelayed(0x101, 1000);
                orientationListener.disable();
                recording = true;
            }
            canStart = true;
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            ApplicationUtil.showToast(RecordActivity.this, "没有相机权限");
            if (videoFile != null) {
                FileUtils.deleteFile(videoFile.getPath());
            }
        }
        return canStart;
    }

    /**
     * Callable from the timer, the stop button and surfaceDestroyed; the guard turns every call
     * after the first into a no-op.
     */
    private void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        boolean stopped = true;
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                orientationListener.enable();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopped = false;
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            orientationListener.enable();
        }
        showIdleUi();
        // Drops any pending tick so a stopped clock cannot post another.
        timerHandler.removeMessages(0x101);
        if (!stopped) {
            return;
        }
        // Replaces the live preview with a frame taken from the finished file and offers upload.
        thumbBitmap = extractFrame(videoFile.getAbsolutePath());
        surfaceView.setVisibility(View.GONE);
        thumbView.setImageBitmap(thumbBitmap);
        thumbView.setVisibility(View.VISIBLE);
        uploadText.setVisibility(View.VISIBLE);
    }

    /**
     * Walks camera IDs in order and switches to the first one facing the other way: with
     * cameraFacing 1 it picks a front camera with computed rotation and sets facing to 0,
     * otherwise a back camera at 90 degrees and facing 1. An exception ends the search with no
     * switch.
     */
    public void switchCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, cameraCount = Camera.getNumberOfCameras(); i < cameraCount; i++) {
            try {
                Camera.getCameraInfo(i, info);
                if (cameraFacing == 1) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        computeCameraRotation();
                        switchCameraTo(i, 0, cameraRotation);
                        break;
                    }
                } else {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        switchCameraTo(i, 1, 90);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * The camera is locked before release because it is normally left unlocked for the recorder.
     * An IOException from setPreviewDisplay is only logged, and the preview is still started and
     * the new ID and facing still stored.
     */
    private void switchCameraTo(int cameraId, int cameraFacing, int orientation) {
        if (camera != null) {
            camera.lock();
        }
        showIdleUi();
        releaseCamera();
        camera = Camera.open(cameraId);
        try {
            camera.setDisplayOrientation(orientation);
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.cameraFacing = cameraFacing;
        camera.startPreview();
        this.cameraId = cameraId;
        camera.unlock();
    }

    /**
     * Always reads camera ID 1. Front example: sensor 270, display 0 gives (360 - 270) % 360 = 90;
     * back example: sensor 90, display 90 gives (90 - 90 + 360) % 360 = 0.
     */
    private void computeCameraRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(1, info);
        int degree = getDisplayRotationDegrees(this), orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (360 - ((degree + info.orientation) % 360)) % 360;
        } else {
            orientation = (info.orientation - degree + 360) % 360;
        }
        cameraSensorOrientation = info.orientation;
        cameraRotation = orientation;
    }

    /**
     * Converts the Surface rotation constant to degrees; ROTATION_0 falls through to 0.
     */
    private int getDisplayRotationDegrees(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int degree = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * Lock precedes release because the camera is left unlocked for MediaRecorder; errors are only
     * logged.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.lock();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 存储录制的视频，新创建的录像文件保存在 videoFile
     *
     * @return 总是返回 null
     */
    public String videoDir() {
        // Creates the app directory if needed, then a uniquely named "recording…mp4" file inside
        // it; on failure only the stack trace is printed.
        File videoPath = new File(FileUtils.getAppPath());
        if (!videoPath.exists()) {
            videoPath.mkdirs();
        }
        try {
            videoFile = File.createTempFile("recording", ".mp4", videoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera_reverse:
                switchCamera();
                break;
            case R.id.iv_record_control:
                if (!recording) {
                    boolean canRecording = startRecording();
                    if (canRecording) {
                        showRecordingUi();
                    }
                } else {
                    stopRecording();
                }
                break;
            case R.id.tv_upload:
                // Uses the file of the latest recording; the upload button only becomes visible
                // after a recording has stopped.
                uploadVideo(videoFile.getAbsolutePath());
                break;
            case R.id.tv_close:
                // Closing goes through LokApp's removeActivity rather than a direct finish call.
                LokApp.getInstance().removeActivity(RecordActivity.this);
                break;
        }
    }

    /**
     * Shows a loading dialog, requests a token, then uploads the file under "video". On success it
     * stores the returned key, sets the result and leaves through LokApp; on upload failure it
     * dismisses the dialog and shows a toast.
     */
    private void uploadVideo(final String path) {
        try {
            ApplicationUtil.createLoadingDialog(this).show();
            QiNiuManager.getInstance().token(RecordActivity.this, new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String token) {
                    QiNiuManager.getInstance().uploadVideo(token, "video", path, new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String key) {
                            uploadedVideoPath = key;
                            setUploadResult();
                            LokApp.getInstance().removeActivity(RecordActivity.this);
                        }

                        @Override
                        public void uploadFail(int statusCode, String error) {
                            ApplicationUtil.dismissLoadingDialog();
                            ApplicationUtil.showToast(RecordActivity.this, "获取视频失败");
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buckets device orientation while idle: 0-30 or 330 and up give hint 90, 230-310 give 0,
     * 31-94 give 180. All other values, including the unknown value -1, keep the last hint.
     * lastOrientation only prevents rewriting the same bucket.
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (recording) return;
                if ((orientation >= 0 && orientation <= 30)
                        || (orientation >= 330)) {
                    if (lastOrientation != 0) {
                        orientationHint = 90;
                        lastOrientation = 0;
                    }
                } else if ((orientation >= 230) && (orientation <= 310)) {
                    if (lastOrientation != 90) {
                        orientationHint = 0;
                        lastOrientation = 90;
                    }
                } else if ((orientation > 30) && (orientation < 95)) {
                    if (lastOrientation != 270) {
                        orientationHint = 180;
                        lastOrientation = 270;
                    }
                }
            }
        };
        orientationListener.enable();
    }

    /**
     * Keeps the holder for later preview and recorder setup and starts the idle preview on the
     * current camera ID.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        openCamera(cameraId, false);
    }

    /**
     * Only refreshes the stored holder; the camera is not reconfigured for the new size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
    }

    /**
     * Stops any recording before releasing the camera, so the recorder gives up the camera first.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRecording();
        releaseCamera();
    }

    /**
     * getFrameAtTime takes microseconds, so 1000 asks for a frame near the first millisecond; the
     * retriever is released even when setDataSource throws.
     */
    private Bitmap extractFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime(1000);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result carries the local file path under "video_local_path" and the uploaded key under
     * "video_qiniu_path".
     */
    private void setUploadResult() {
        Intent intent = new Intent();
        intent.putExtra("video_local_path", videoFile.getAbsolutePath());
        intent.putExtra("video_qiniu_path", uploadedVideoPath);
        setResult(RESULT_OK, intent);
    }
}
