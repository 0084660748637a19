/*
 * Drives an identity-verification form with name, ID number and Alipay fields, three ID photos, a
 * grid of up to six album photos, one short video and a disclaimer checkbox. The is_register extra
 * chooses one of two modes. In registration mode the form starts empty, and a valid submit creates
 * the account, stores the login and session, then posts the album photos. Otherwise the current
 * user's verification record and album are loaded from the server, and submit sends an auth
 * request. Images come back from CameraCore through onSuccess and are compressed and uploaded to
 * QiNiu before their URL is kept. Both media lists keep a placeholder at index 0 for the add tile,
 * and real items are inserted at index 1.
 */
package com.synenix.live;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.fm.openinstall.OpenInstall;
import com.synenix.live.adatper.VerifyAlbumAdapter;
import com.synenix.live.adatper.VerifyVideoAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AlbumUser;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.InputCheckUtil;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.WebSocketUtil;
import com.synenix.live.widget.PhotoDialog;
import com.tkphoto.camera.CameraCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements click handling for its own views, the delete callbacks of both grid adapters, and
 * CameraCore.CameraReceiver, so captured or picked images return through onSuccess and onFail
 * rather than through onActivityResult directly.
 */
public class FemaleVerifyActivity extends BaseActivity implements View.OnClickListener,VerifyAlbumAdapter.DeleteAlbumItemListener, VerifyVideoAdapter.DeleteVideoItemListener,CameraCore.CameraReceiver{
    //控件
    private EditText etName;
    private EditText etIdNumber;
    /**
     * Holds the Alipay account; submitForm only requires it to be non-empty after trimming, with
     * no format check.
     */
    private EditText etAliplayId;
    private ImageView imgPhoto1;
    private ImageView imgPhoto2;
    private ImageView imgPhoto3;
    private GridView gvPhotos;
    private GridView gvVideo;
    private TextView tvSubmit;
    private TextView tvStatement;
    private CheckBox cbStatement;

    //属性
    private View statusBarView;
    /**
     * Created in onCreate with this activity as both context and receiver; every activity result
     * except the video recording is forwarded to it.
     */
    private CameraCore cameraCore;
    /**
     * Shared by the camera and upload paths: set to a fresh capture target before the camera
     * starts, replaced in onSuccess by the compressed copy, and read again after a successful
     * upload to delete that file on a background thread.
     */
    private Uri imageUri;
    /**
     * Every list assigned here starts with an empty AlbumUser at index 0 for the add tile, so six
     * real photos give a size of 7.
     */
    private List<AlbumUser> albumUsers;
    /**
     * Every list assigned here starts with a null entry at index 0 for the record tile, so one
     * recorded video gives a size of 2.
     */
    private List<Bitmap> videoBitmaps;
    private VerifyAlbumAdapter albumAdapter;
    private VerifyVideoAdapter videoAdapter;
    /**
     * Remote URLs of the three ID photo slots, filled from the server record or by
     * uploadIdentityImage, and sent as image_url_1 to image_url_3.
     */
    private String idPhotoUrl1;
    private String idPhotoUrl2;
    private String idPhotoUrl3;
    /**
     * Remote video URL, taken from the server record or from RecordActivity's video_qiniu_path
     * extra; the local path is used only to draw the thumbnail.
     */
    private String videoUrl;
    /**
     * Registration-only values copied from the launching intent and sent as they are by
     * registerIdentity; phone also decides whether the user lands on MainActivity or
     * BindPhoneActivity after the session is set up.
     */
    private String nickname;
    private String headImg;
    private String phone;
    private String weixinId;

    /**
     * Codes handed to CameraCore and returned in onSuccess, one camera and one gallery code per ID
     * photo slot; onSuccess maps each pair back to its REQUEST_CODE slot.
     */
    public static final int PHOTO_ACTION_CAMERA_ADD1 = 0x14;
    public static final int PHOTO_ACTION_CAMERA_ADD2 = 0x15;
    public static final int PHOTO_ACTION_CAMERA_ADD3 = 0x20;
    public static final int PHOTO_ACTION_GALLERY_ADD1 = 0x16;
    public static final int PHOTO_ACTION_GALLERY_ADD2 = 0x17;
    public static final int PHOTO_ACTION_GALLERY_ADD3 = 0x19;
    /**
     * The only request code that onActivityResult handles itself instead of passing to cameraCore.
     */
    public static final int REQUEST_VIDEO_RECORD = 0x40;
    /**
     * Slot identifiers carried from the picker dialog through takeCameraPhoto or pickFromGallery
     * to uploadIdentityImage; onClick passes the first three as decimal literals, 17, 18 and 24.
     */
    private final int REQUEST_CODE_FRONT_PHOTO = 0x11;
    private final int REQUEST_CODE_BACK_PHOTO = 0x12;
    private final int REQUEST_CODE_HOLD_PHOTO = 0x18;
    private final int REQUEST_CODE_ALBUM_PHOTO = 0x31;
    /**
     * Values of the action parameter sent to /app/user/photos.php: view lists the album, insert
     * adds an image by URL, delete removes one by id.
     */
    private final String ACTION_VIEW = "view";
    private final String ACTION_INSERT = "insert";
    private final String ACTION_DELETE = "delete";

    /**
     * Gates taps on the add tiles of both grids; only applyStatus changes it, setting true for
     * status -1 and 2.
     */
    private boolean editable = false;
    /**
     * Stays -1 until the server record supplies a value; it is also passed into each adapter at
     * construction, so an adapter keeps the value current when it was built.
     */
    private int status = -1;
    private boolean isRegister = false;
    /**
     * Fixed birthday sent during registration; nothing on this screen changes it.
     */
    private String birthday = "1991-01-01";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_female_verify);
        isRegister = getIntent().getBooleanExtra("is_register",false);
        // Outside registration, a user whose sex is 1 leaves at once, before cameraCore or any
        // view is set up.
        if(!isRegister && AppUser.getInstance().getUser().getSex() == 1){
            finish();
            return;
        }
        cameraCore = new CameraCore(this,this);
        // initViews must run first, because loadInitialData sets adapters on the grids it looks
        // up.
        initViews();
        loadInitialData();
    }

    private void initViews(){
        statusBarView = findViewById(R.id.status_bar_view);
        ((TextView)findViewById(R.id.header_tv_title)).setText("资料认证");
        etName = (EditText)findViewById(R.id.et_name);
        etIdNumber = (EditText)findViewById(R.id.et_id_number);
        etAliplayId = (EditText)findViewById(R.id.et_aliplay_id);
        imgPhoto1 = (ImageView) findViewById(R.id.img_1);
        imgPhoto2 = (ImageView) findViewById(R.id.img_2);
        imgPhoto3 = (ImageView) findViewById(R.id.img_3);
        gvPhotos = (GridView) findViewById(R.id.gv_photos);
        gvVideo = (GridView) findViewById(R.id.gv_video);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        tvStatement = (TextView) findViewById(R.id.tv_statement);
        cbStatement = (CheckBox) findViewById(R.id.cb_statement);
        imgPhoto1.setOnClickListener(this);
        imgPhoto2.setOnClickListener(this);
        imgPhoto3.setOnClickListener(this);
        tvStatement.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0, the add tile, reacts. With the placeholder counted, a size
                // above 6 means six real photos are present, so a seventh is refused with a toast.
                if (position == 0 && editable){
                    AppLog.e("aaa","mAlbumUserList:"+albumUsers.size());
                    if(albumUsers.size()>6) {
                        ApplicationUtil.showToast(FemaleVerifyActivity.this,"已经上传够6张图片");
                    }else{
                        showPhotoPickerDialog(REQUEST_CODE_ALBUM_PHOTO);
                    }
                }
            }
        });
        gvVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A size above 1 means a frame bitmap sits after the null placeholder, so a second
                // video cannot be recorded.
                if (position == 0 && editable){
                    AppLog.e("aaa","mAlbumUserList:"+videoBitmaps.size());
                    if(videoBitmaps.size()>1) {
                        ApplicationUtil.showToast(FemaleVerifyActivity.this,"视频已上传");
                    }else{
                        // RecordActivity's result carries both the local and the remote path and
                        // is handled in onActivityResult.
                        Intent intent = new Intent(FemaleVerifyActivity.this, RecordActivity.class);
                        startActivityForResult(intent, REQUEST_VIDEO_RECORD);
                    }
                }
            }
        });
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        // initStatusBarColor returns 0 in this class, so the setCustomStatusBar branch runs unless
        // a subclass returns a colour.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        // 设置状态栏字体深色
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    /**
     * Returning 0 means no tint colour; any non-zero value makes initViews tint the status bar
     * with it instead of using the placeholder view.
     */
    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Runs only on API levels above KITKAT (19). The cast requires the placeholder view's
        // parent to be a LinearLayout, and its height is set to the real status bar height before
        // the bar is made transparent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // 把状态栏占位View的高度设为状态栏的高度
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusBarView.requestLayout();
            //设置状态栏透明
            StatusBarUtil.immersiveStatusBar(this, 0);
        }
    }

    /**
     * Registration mode builds lists holding only the placeholders and applies status -1, so every
     * input is editable; otherwise everything is loaded from the server by fetchIdentityInfo.
     */
    private void loadInitialData(){
        if(isRegister){
            this.nickname = getIntent().getStringExtra("nickname");
            this.headImg = getIntent().getStringExtra("head_img");
            this.weixinId = getIntent().getStringExtra("weixin_id");
            this.phone = getIntent().getStringExtra("phone");
            albumUsers = new ArrayList<>();
            albumUsers.add(0,new AlbumUser());
            albumAdapter = new VerifyAlbumAdapter(this, albumUsers,status);
            albumAdapter.setOnDeleteAlbumItemListener(this);
            gvPhotos.setAdapter(albumAdapter);

            videoBitmaps = new ArrayList<>();
            videoBitmaps.add(0,null);
            videoAdapter = new VerifyVideoAdapter(this, videoBitmaps,status);
            videoAdapter.setOnDeleteVideoItemListener(this);
            gvVideo.setAdapter(videoAdapter);
            // Only the video grid is resized here; the photo grid keeps its layout height until
            // photos are loaded or added.
            adjustGridHeight(gvVideo);
            applyStatus(-1);
        }else {
            fetchIdentityInfo();
        }
    }

    private void fetchIdentityInfo() {
        // The dialog shown here is dismissed on failure inside this callback, and on the success
        // path by loadVideo or by VideoFrameTask once the frame is decoded.
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsGet("/app/paycall/user_identity.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onResult(isSuccess, (JSONObject) result);
            }

            public void onResult(boolean isSuccess, JSONObject response) {
                AppLog.e("aaa", "USER_IDENTITY:" + response);
                if (!isSuccess) {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(FemaleVerifyActivity.this, "网络异常");
                } else if (response.optInt("code") != 200) {
                    ApplicationUtil.dismissLoadingDialog();
                    // A non-200 code shows the server's desc text, falling back to a generic
                    // server-error message when desc is absent.
                    ApplicationUtil.showToast(FemaleVerifyActivity.this, response.optString("desc", "服务器异常"));
                } else {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // A result of 4 leaves the fields blank and status at -1, so the form
                        // opens editable with an empty video list; any other result fills the form
                        // from the msg object.
                        if (data.optInt("result") == 4) {
                            ApplicationUtil.dismissLoadingDialog();
                            applyStatus(status);
                            loadAlbumPhotos();
                            loadVideo("");
                        } else {
                            JSONObject msg = data.getJSONObject("msg");
                            etName.setText(msg.optString("real_name"));
                            etIdNumber.setText(msg.optString("ID_number"));
                            etAliplayId.setText(msg.optString("alipay_id"));
                            // The status field is set before applyStatus and loadAlbumPhotos so
                            // the album adapter is built with the server's value.
                            status = msg.optInt("status");
                            applyStatus(status);
                            loadAlbumPhotos();
                            // optString yields an empty string for a missing key, which submitForm
                            // treats as no photo for that slot.
                            idPhotoUrl1 = msg.optString("ID_photo_1");
                            idPhotoUrl2 = msg.optString("ID_photo_2");
                            idPhotoUrl3 = msg.optString("ID_photo_3");
                            // The three slots load remote images into rounded views, with the
                            // small album drawable as the fallback.
                            ImageHelper.loadRoundImage(idPhotoUrl1, imgPhoto1, 0, R.drawable.ic_album_default_small);
                            ImageHelper.loadRoundImage(idPhotoUrl2, imgPhoto2, 0, R.drawable.ic_album_default_small);
                            ImageHelper.loadRoundImage(idPhotoUrl3, imgPhoto3, 0, R.drawable.ic_album_default_small);

                            videoUrl = msg.optString("video_url");
                            // With an empty URL loadVideo dismisses the dialog itself; otherwise
                            // VideoFrameTask does so after decoding.
                            loadVideo(videoUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps status to button text and editability: -1 new, 0 submitted and awaiting review, 1
     * approved, 2 rejected. Status 0 and 1 disable every input and the submit button; 2 keeps them
     * enabled and moves each cursor to the end of the prefilled text. The parameter shadows the
     * field, and other values change nothing.
     */
    private void applyStatus(int status){
        switch (status){
            case -1:
                tvSubmit.setText("提交认证");
                editable = true;
                break;
            case 0:
                etName.setEnabled(false);
                etIdNumber.setEnabled(false);
                etAliplayId.setEnabled(false);
                imgPhoto1.setEnabled(false);
                imgPhoto2.setEnabled(false);
                imgPhoto3.setEnabled(false);
                tvSubmit.setEnabled(false);
                tvSubmit.setText("提交完成，等待审核");
                editable = false;
                break;
            case 1:
                etName.setEnabled(false);
                etIdNumber.setEnabled(false);
                etAliplayId.setEnabled(false);
                imgPhoto1.setEnabled(false);
                imgPhoto2.setEnabled(false);
                imgPhoto3.setEnabled(false);
                tvSubmit.setEnabled(false);
                tvSubmit.setText("审核通过");
                editable = false;
                break;
            case 2:
                etName.setSelection(etName.getText().length());
                etIdNumber.setSelection(etIdNumber.getText().length());
                etAliplayId.setSelection(etAliplayId.getText().length());
                tvSubmit.setText("审核不通过，重新提交");
                editable = true;
                break;
        }
    }

    /**
     * Lists the current user's photos with action=view; the response rebuilds the grid in
     * onPhotosLoaded. It also runs after each server-side delete to refresh the list.
     */
    private void loadAlbumPhotos(){
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid",String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("action",ACTION_VIEW);
        AppAsyncHttpHelper.httpsGet("/app/user/photos.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onResult(isSuccess, (JSONObject) result);
            }

            public void onResult(boolean isSuccess, JSONObject response) {
                onPhotosLoaded(isSuccess,response);
            }
        });
    }

    /**
     * Replaces albumUsers and albumAdapter outright instead of updating them in place, so
     * positions from the old adapter no longer apply. An empty array leaves only the placeholder;
     * otherwise each item is copied with getString, so a missing key throws JSONException and is
     * only logged.
     */
    private void onPhotosLoaded(boolean isSuccess, JSONObject response){
        AppLog.e("aaa","USER_PHOTOS:"+response);
        if(!isSuccess) {
            ApplicationUtil.showToast(FemaleVerifyActivity.this,"网络异常");
        }else if(response.optInt("code")!=200){
            ApplicationUtil.showToast(FemaleVerifyActivity.this,response.optString("desc","服务器异常"));
        }else{
            try {
                JSONObject data = response.getJSONObject("data");
                JSONArray alarray = data.getJSONArray("msg");
                albumUsers = new ArrayList<>();
                albumUsers.add(0,new AlbumUser());
                if(alarray==null||alarray.length()==0){
                    albumAdapter = new VerifyAlbumAdapter(this, albumUsers,status);
                    albumAdapter.setOnDeleteAlbumItemListener(this);
                    gvPhotos.setAdapter(albumAdapter);
                }else {
                    int arrlen = alarray.length();
                    for (int i = 0; i < arrlen; i++) {
                        AlbumUser albumUser = new AlbumUser();
                        JSONObject object = alarray.getJSONObject(i);
                        albumUser.setId(object.getString("id"));
                        // uid comes from the local user rather than the response.
                        albumUser.setUid(String.valueOf(AppUser.getInstance().getUser().getId()));
                        albumUser.setName(object.getString("name"));
                        albumUser.setPath(object.getString("path"));
                        albumUser.setThumb(object.getString("thumb"));
                        albumUser.setCtime(object.getString("ctime"));
                        albumUser.setHits(object.getString("hits"));
                        albumUser.setStatus(object.getString("status"));
                        albumUsers.add(albumUser);//数据初始化
                    }
                    albumAdapter = new VerifyAlbumAdapter(this, albumUsers,status);
                    albumAdapter.setOnDeleteAlbumItemListener(this);
                    gvPhotos.setAdapter(albumAdapter);
                    // Resizing follows the rebuild so the grid height matches the new count of
                    // rows.
                    adjustGridHeight(gvPhotos);
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts from a fresh list holding just the null placeholder, so any earlier frame is dropped.
     * For a non-empty URL the frame is fetched off the main thread and inserted at index 1 by
     * VideoFrameTask.
     */
    private void loadVideo(String url){
        videoBitmaps = new ArrayList<>();
        videoBitmaps.add(0,null);
        videoAdapter = new VerifyVideoAdapter(this, videoBitmaps,status);
        videoAdapter.setOnDeleteVideoItemListener(this);
        gvVideo.setAdapter(videoAdapter);
        adjustGridHeight(gvVideo);
        if(!TextUtils.isEmpty(url)) {
            new VideoFrameTask().execute(url);
        }else {
            ApplicationUtil.dismissLoadingDialog();
        }
    }

    /**
     * Server-side delete used outside registration: sends the id of the entry at position, and on
     * success reloads the whole album through loadAlbumPhotos.
     */
    private void deleteAlbumPhoto(int position){
        if(albumUsers.size() == 0 || albumUsers==null) {
            ApplicationUtil.showToast(FemaleVerifyActivity.this,"没有可删除的图片");
            return;
        }
        ApplicationUtil.createLoadingDialog(this).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid",String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("action",ACTION_DELETE);
        // position indexes albumUsers including the placeholder, so the first real photo is
        // position 1.
        params.put("id",""+albumUsers.get(position).getId());
        AppAsyncHttpHelper.httpsPost("/app/user/photos.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onResult(isSuccess, (JSONObject) result);
            }

            public void onResult(boolean isSuccess, JSONObject response) {
                handleDeleteResponse(isSuccess,response);
            }
        });
    }

    /**
     * Every branch dismisses the loading dialog shown by deleteAlbumPhoto; only success triggers a
     * reload, and a failure leaves the grid unchanged.
     */
    private void handleDeleteResponse(boolean isSuccess, JSONObject response){
        AppLog.e("aaa","delete_USER_PHOTOS:"+response);
        if(!isSuccess) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(FemaleVerifyActivity.this,"网络异常");
        }else if(response.optInt("code")!=200){
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(FemaleVerifyActivity.this,response.optString("desc","服务器异常"));
        }else{
            ApplicationUtil.dismissLoadingDialog();
            loadAlbumPhotos();
        }
    }


    /**
     * 动态调整 GridView 的高度
     */
    private void adjustGridHeight(GridView grid){
        // Without an adapter the grid is left alone. Row height is a quarter of the screen width
        // less 30 dp, so each cell is sized from the width and not from its content.
        ListAdapter adapter = grid.getAdapter();
        if (adapter != null) {
            /*每行的高度*/
            int rowheight = (ApplicationUtil.getScreenWidth(this)-ApplicationUtil.dip2px(30))/4;
            /*每行多少条数据*/
            int numc = grid.getNumColumns();
            /*一共多少条数据*/
            int count = adapter.getCount();
            // Rows are a ceiling division. Example: screen 1080 px, 30 dp = 90 px at density 3, so
            // a row is (1080 - 90) / 4 = 247; 7 items in 4 columns give 7 / 4 = 1 plus 1 for the
            // remainder of 3, so 2 rows and a height of 494.
            int weight = count / numc;
            if (count % numc >0){
                weight ++;
            }
            /*高度等于行高乘以行数*/
            int height = rowheight * weight;
            // The computed height replaces the grid's existing layout height, and setLayoutParams
            // lays it out again.
            ViewGroup.LayoutParams params = grid.getLayoutParams();
            params.height = height;
            grid.setLayoutParams(params);
        }
    }

    /**
     * Item 0 is the camera and any other choice the gallery; requestCode passes through unchanged
     * to select the slot.
     */
    private void showPhotoPickerDialog(final int requestCode) {
        new PhotoDialog(this)
                .setTitle("选择图片")
                .setItems(new String[]{"拍照", "相册"})
                .setOnActionClickListener(new PhotoDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int which) {
                        if (which == 0) {
                            checkCameraPermission(requestCode);
                        } else {
                            pickFromGallery(requestCode);
                        }
                    }
                }).show();
    }

    private void checkCameraPermission(final int requestCode) {
        // Capture starts only when CAMERA is already granted at the time of the call; otherwise a
        // permission request with code 19 is made, preceded by an explanation dialog when the
        // system says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setMessage("需要您允许获取相机权限")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(FemaleVerifyActivity.this, new String[]{Manifest.permission.CAMERA}, 19);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 19);
            }
        } else {
            takeCameraPhoto(requestCode);
        }
    }

    /**
     * Each slot gets a fresh file URI in imageUri before capture, and CameraCore reports back
     * through onSuccess with the slot's PHOTO_ACTION code. An unknown request code does nothing,
     * and with no SD card only a toast is shown.
     */
    private void takeCameraPhoto(int requestCode) {
        if (ApplicationUtil.hasSDCard()) {
            switch (requestCode) {
                case REQUEST_CODE_FRONT_PHOTO:
                    imageUri = ImageHelper.createOriginalImageUri();
                    cameraCore.takeCameraPhoto(imageUri,PHOTO_ACTION_CAMERA_ADD1);
                    break;
                case REQUEST_CODE_BACK_PHOTO:
                    imageUri = ImageHelper.createOriginalImageUri();
                    cameraCore.takeCameraPhoto(imageUri, PHOTO_ACTION_CAMERA_ADD2);
                    break;
                case REQUEST_CODE_HOLD_PHOTO:
                    imageUri = ImageHelper.createOriginalImageUri();
                    cameraCore.takeCameraPhoto(imageUri, PHOTO_ACTION_CAMERA_ADD3);
                    break;
                case REQUEST_CODE_ALBUM_PHOTO:
                    imageUri = ImageHelper.createOriginalImageUri();
                    // 相册图片的拍照和选图共用同一个请求码
                    cameraCore.takeCameraPhoto(imageUri, 4105);
                    break;
            }
        } else {
            ApplicationUtil.showToast(this, "请检查SD卡是否可用");
        }
    }

    /**
     * Same slot mapping as takeCameraPhoto, but no output URI is prepared, since the gallery
     * returns an existing image.
     */
    private void pickFromGallery(int requestCode) {
        if (ApplicationUtil.hasSDCard()) {
            switch (requestCode) {
                case REQUEST_CODE_FRONT_PHOTO:
                    cameraCore.takeGalleryPhoto(PHOTO_ACTION_GALLERY_ADD1);
                    break;
                case REQUEST_CODE_BACK_PHOTO:
                    cameraCore.takeGalleryPhoto(PHOTO_ACTION_GALLERY_ADD2);
                    break;
                case REQUEST_CODE_HOLD_PHOTO:
                    cameraCore.takeGalleryPhoto(PHOTO_ACTION_GALLERY_ADD3);
                    break;
                case REQUEST_CODE_ALBUM_PHOTO:
                    cameraCore.takeGalleryPhoto(4105);
                    break;
            }
        } else {
            ApplicationUtil.showToast(this, "请检查SD卡是否可用");
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: a trimmed name of at least 2
     * characters, an ID number accepted by InputCheckUtil.regexId, a non-empty Alipay account,
     * each ID slot holding both a URL and a drawable, six album photos, one video, and the ticked
     * disclaimer.
     */
    private void submitForm(){
        String name = etName.getText().toString().trim();
        if(TextUtils.isEmpty(name)||name.length()<2){
            ApplicationUtil.showToast(this,"姓名格式不正确");
            return;
        }
        String idNumber = etIdNumber.getText().toString().trim();
        if(TextUtils.isEmpty(idNumber)|| !InputCheckUtil.regexId(idNumber)){
            ApplicationUtil.showToast(this,"身份证格式不正确");
            return;
        }
        String aliplayId = etAliplayId.getText().toString().trim();
        if(TextUtils.isEmpty(aliplayId)){
            ApplicationUtil.showToast(this,"请输入支付宝账号");
            return;
        }
        if(TextUtils.isEmpty(idPhotoUrl1)||imgPhoto1.getDrawable()==null) {
            ApplicationUtil.showToast(this, "请添加身份证正面照片");
            return;
        }
        if(TextUtils.isEmpty(idPhotoUrl2)||imgPhoto2.getDrawable()==null) {
            ApplicationUtil.showToast(this, "请添加手持身份证照片");
            return;
        }
        if(TextUtils.isEmpty(idPhotoUrl3)||imgPhoto3.getDrawable()==null) {
            ApplicationUtil.showToast(this, "请添加身份证反面照片");
            return;
        }
        // 7 entries means the placeholder plus six photos.
        if(albumUsers.size()<7) {
            ApplicationUtil.showToast(this, "请上传6张相册图片");
            return;
        }
        // 2 entries means the null placeholder plus one video frame.
        if(videoBitmaps.size()<2) {
            ApplicationUtil.showToast(this, "请上传一个10秒视频");
            return;
        }
        if(!cbStatement.isChecked()) {
            ApplicationUtil.showToast(this, "请勾选免责声明");
            return;
        }
        // Registration must fetch a server timestamp first to sign the request; an existing user
        // submits directly.
        if(isRegister){
            fetchTimestamp();
        }else {
            submitIdentityAuth();
        }
    }

    /**
     * The timestamp comes from the server rather than the device clock, and registerIdentity signs
     * exactly that value.
     */
    private void fetchTimestamp(){
        AppAsyncHttpHelper.httpsGet("/app/user/timestamp.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onResult(isSuccess, (JSONObject) result);
            }

            public void onResult(boolean isSuccess, JSONObject response) {
                if(!isSuccess) {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(FemaleVerifyActivity.this,"网络异常");
                }else if(response.optInt("code")!=200){
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(FemaleVerifyActivity.this,response.optString("desc","服务器异常"));
                }else{
                    // optLong returns 0 when data has no timestamp, and that 0 would be signed and
                    // sent.
                    long timestamp = response.optJSONObject("data").optLong("timestamp");
                    registerIdentity(timestamp);
                }
            }
        });
    }

    /**
     * The signature comes from ApplicationUtil.getRegisterSignature over the same timestamp sent
     * alongside it, so both must come from one fetch. Text fields are sent as typed, without the
     * trim applied during validation.
     */
    private void registerIdentity(long timestamp){
        String signature = ApplicationUtil.getRegisterSignature(timestamp);
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("real_name",etName.getText().toString());
        params.put("ID_number",etIdNumber.getText().toString());
        params.put("alipay_id",etAliplayId.getText().toString());
        params.put("image_url_1",idPhotoUrl1);
        params.put("image_url_2",idPhotoUrl2);
        params.put("image_url_3",idPhotoUrl3);
        params.put("video_url",videoUrl);
        params.put("nickname",this.nickname);
        params.put("birthday",this.birthday);
        // sex is fixed at 2 here, and saveLoginUser sets the same value on the local user.
        params.put("sex","2");
        params.put("head_img",this.headImg);
        params.put("phone",this.phone);
        params.put("timestamp",""+timestamp);
        params.put("signature",signature);
        params.put("weixin_id",this.weixinId);
        AppLog.e("aaa","USER_REGISTER_IDENTITY -->request");
        AppAsyncHttpHelper.httpsPost("/app/paycall/user_register_identity.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onResult(isSuccess, (JSONObject) result);
            }

            public void onResult(boolean isSuccess, JSONObject response) {
                handleRegisterResponse(isSuccess,response);
            }
        });
    }

    /**
     * Only a data.result of 1 continues to saveLoginUser; any other result is logged and the
     * screen stays open. msg is read before result is checked, so a reply lacking msg ends in the
     * catch.
     */
    private void handleRegisterResponse(boolean isSuccess, JSONObject response){
        AppLog.e("aaa","REGISTER:"+(response == null ? null : response.optInt("code")));
        if(!isSuccess) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(FemaleVerifyActivity.this,"网络异常");
        }else if(response.optInt("code")!=200){
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(FemaleVerifyActivity.this,response.optString("desc","服务器异常"));
        }else{
            try {
                JSONObject data   = response.getJSONObject("data");
                JSONObject user   = data.getJSONObject("msg");
                int        result = data.optInt("result");
                if (result == 1) {
                    saveLoginUser(user);
                } else {
                    AppLog.e("****", "handleRegisterResponse.result" + result);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the registration to OpenInstall, then on the shared executor stores id, password and
     * session id in AppUser, persists it, sets PayConfig's session id and requests a session. This
     * order matters because uploadAlbumItems later reads both the user id and PayConfig's session
     * id.
     */
    private void saveLoginUser(final JSONObject msg) {
        OpenInstall.reportRegister();
        ApplicationUtil.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int id            = msg.getInt("id");
                    String password   = msg.getString("password");
                    String sessionId  = msg.getString("session_id");
                    AppUser.getInstance().getUser().setId(id);
                    AppUser.getInstance().getUser().setSessionId(sessionId);
                    AppUser.getInstance().getUser().setPassword(password);
                    AppUser.getInstance().getUser().setSex(2);
                    AppUser.getInstance().saveUser();
                    PayConfig.setSESSION_ID(sessionId);
                    requestSession(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the new uid with the network type and the device's Build.MODEL string; the reply is
     * handled in handleSessionResponse.
     */
    private void requestSession(int userId) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid",""+userId);
        params.put("network_state", "" + AppUtil.getNetWorkType(this));
        params.put("phone_brand", "" + Build.MODEL);
        AppLog.e("aaa","session.params: "+params.toString());
        AppAsyncHttpHelper.httpsGet("/app/user/session.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onResult(isSuccess, (JSONObject) result);
            }

            public void onResult(boolean isSuccess, JSONObject response) {
                AppLog.e("aaa","session.onHttpListener: "+response);
                handleSessionResponse(isSuccess,response);
            }
        });
    }

    /**
     * On success the login object is parsed into AppUser and saved, login is marked, the web
     * socket logs in, the album photos are posted, and the user moves on: to MainActivity when a
     * phone came with the intent, after saving it as login_phone, or to BindPhoneActivity with
     * isBack2Nav otherwise. This activity is then removed.
     */
    private void handleSessionResponse(boolean isSuccess, JSONObject response){
        AppLog.e("aaa","SESSION:"+response);
        if(!isSuccess) {
            ApplicationUtil.showToast(FemaleVerifyActivity.this,"网络异常");
        }else if(response.optInt("code")!=200){
            ApplicationUtil.showToast(FemaleVerifyActivity.this,response.optString("desc","服务器异常"));
        }else{
            try {
                JSONObject data = response.getJSONObject("data");
                // getJSONObject throws when data or login is missing, so the whole login sequence
                // is skipped and only the stack trace is printed.
                final JSONObject login = data.getJSONObject("login");
                ApplicationUtil.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppUser.getInstance().parseUser(login);
                        AppUser.getInstance().saveUser();
                        AppUser.getInstance().setLogin(true);
                        WebSocketUtil.getInstance().login();
                        uploadAlbumItems();
                        if(!TextUtils.isEmpty(phone)){
                            saveLoginPhone(phone);
                            ApplicationUtil.jumpToActivity(FemaleVerifyActivity.this,MainActivity.class,null);
                        }else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isBack2Nav",true);
                            ApplicationUtil.jumpToActivity(FemaleVerifyActivity.this,BindPhoneActivity.class,bundle);
                        }
                        LokApp.getInstance().removeActivity(FemaleVerifyActivity.this);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * One POST per list entry after the placeholder, sending each entry's thumb, with no listener,
     * so results are not checked.
     */
    private void uploadAlbumItems(){
        // subList(1, size) skips the placeholder. In registration mode each thumb was set to the
        // uploaded URL in uploadAlbumPhoto, so this posts those URLs now that an account and
        // session exist.
        for(AlbumUser albumUser:albumUsers.subList(1, albumUsers.size())){
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", "" + AppUser.getInstance().getUser().getId());
            params.put("session_id", PayConfig.getSESSION_ID());
            params.put("action", ACTION_INSERT);
            params.put("image_url", albumUser.getThumb());
            AppAsyncHttpHelper.httpsPost("/app/user/photos.php", params, null);
        }
    }

    /**
     * commit writes synchronously; its boolean result is not checked.
     */
    private void saveLoginPhone(String phone) {
        SharedPreferences.Editor editor = AppUser.getInstance().getSettings().edit();
        editor.putString("login_phone", phone);
        editor.commit();
    }

    /**
     * Non-registration submit: the same identity fields without the account fields or signature.
     * On success it goes to MainActivity only when launched with isBack2Nav, then removes this
     * activity.
     */
    private void submitIdentityAuth(){
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("real_name",etName.getText().toString());
        params.put("ID_number",etIdNumber.getText().toString());
        params.put("alipay_id",etAliplayId.getText().toString());
        params.put("image_url_1",idPhotoUrl1);
        params.put("image_url_2",idPhotoUrl2);
        params.put("image_url_3",idPhotoUrl3);
        params.put("video_url",videoUrl);
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/paycall/user_identity_auth.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                onResult(isSuccess, (JSONObject) result);
            }

            public void onResult(boolean isSuccess, JSONObject response) {
                AppLog.e("aaa","USER_IDENTITY_AUTH:"+response);
                ApplicationUtil.dismissLoadingDialog();
                if(!isSuccess) {
                    ApplicationUtil.showToast(FemaleVerifyActivity.this,"网络异常");
                }else if(response.optInt("code")!=200){
                    ApplicationUtil.showToast(FemaleVerifyActivity.this,response.optString("desc","服务器异常"));
                }else{
                    ApplicationUtil.showToast(FemaleVerifyActivity.this,"您的资料已提交,请耐心等待审核");
                    if(getIntent().getBooleanExtra("isBack2Nav",false)) {
                        ApplicationUtil.jumpToActivity(FemaleVerifyActivity.this,MainActivity.class,null);
                    }
                    LokApp.getInstance().removeActivity(FemaleVerifyActivity.this);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_VIDEO_RECORD){
            if(data != null) {
                String url = data.getStringExtra("video_local_path");
                videoUrl = data.getStringExtra("video_qiniu_path");
                // The thumbnail is read from the local file while videoUrl keeps the remote path
                // that will be submitted.
                Bitmap bitmap = extractFrame(url);
                // Inserted at index 1 behind the placeholder, giving the size of 2 that both the
                // record-tile check and submitForm test for.
                videoBitmaps.add(1,bitmap);
                videoAdapter.notifyDataSetChanged();
                // Setting the adapter again after notifyDataSetChanged makes the grid rebuild all
                // its cells.
                gvVideo.setAdapter(videoAdapter);
            }
        }else {
            cameraCore.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                exitPage();
                break;
            case R.id.img_1:
                // 17, 18 and 24 equal REQUEST_CODE_FRONT_PHOTO, REQUEST_CODE_BACK_PHOTO and
                // REQUEST_CODE_HOLD_PHOTO, so each image view opens the picker for its own slot.
                showPhotoPickerDialog(17);
                break;
            case R.id.img_2:
                showPhotoPickerDialog(18);
                break;
            case R.id.img_3:
                showPhotoPickerDialog(24);
                break;
            case R.id.tv_statement:
                // Opens the disclaimer page in ProtocolActivity, passing its title and address in
                // the bundle.
                Bundle bundle = new Bundle();
                bundle.putString("PROTOCO_TITLE","免责声明");
                bundle.putString("PROTOCO_URL","http://www.app-site.example/public/html/disclaimer.html");
                ApplicationUtil.jumpToActivity(this,ProtocolActivity.class,bundle);
                break;
            case R.id.tv_submit:
                submitForm();
                break;
        }
    }

    /**
     * Gets a QiNiu token, uploads the file at uri's path under identityImg, then stores the
     * returned URL in the slot's field and shows the local image. URL and image are set together,
     * and submitForm checks for both. The compressed file named by imageUri is deleted afterwards
     * on the executor.
     */
    private void uploadIdentityImage(final Uri uri,final int requestCode){
        try {
            ApplicationUtil.createLoadingDialog(this).show();
            QiNiuManager.getInstance().token(this, new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String token) {
                    QiNiuManager.getInstance().uploadPic(token, "identityImg", uri.getPath(), new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String url) {
                            ApplicationUtil.dismissLoadingDialog();
                            switch (requestCode){
                                case REQUEST_CODE_FRONT_PHOTO:
                                    FemaleVerifyActivity.this.idPhotoUrl1 = url;
                                    imgPhoto1.setImageURI(uri);
                                    break;
                                case REQUEST_CODE_BACK_PHOTO:
                                    FemaleVerifyActivity.this.idPhotoUrl2 = url;
                                    imgPhoto2.setImageURI(uri);
                                    break;
                                case REQUEST_CODE_HOLD_PHOTO:
                                    FemaleVerifyActivity.this.idPhotoUrl3 = url;
                                    imgPhoto3.setImageURI(uri);
                                    break;
                            }
                            ApplicationUtil.executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ImageHelper.deleteCropImageByUri(imageUri);
                                }
                            });
                        }

                        @Override
                        public void uploadFail(int code, String message) {
                            ApplicationUtil.dismissLoadingDialog();
                            // On upload failure the slot keeps its previous URL and image, so an
                            // earlier upload still counts for submitForm.
                            ApplicationUtil.showToast(FemaleVerifyActivity.this,"上传失败");
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file under photos. In registration mode the URL becomes a local entry at index 1
     * and is posted later by uploadAlbumItems; otherwise it is inserted on the server at once and
     * the entry is built from the reply in handleUploadPhotoResponse.
     */
    private void uploadAlbumPhoto(final Uri uri){
        try {
            ApplicationUtil.createLoadingDialog(this).show();
            QiNiuManager.getInstance().token(this, new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String token) {
                    QiNiuManager.getInstance().uploadPic(token, "photos", uri.getPath(), new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String url) {
                            // No account exists yet, so nothing is sent to photos.php here; thumb
                            // and path both hold the uploaded URL.
                            if(isRegister){
                                ApplicationUtil.dismissLoadingDialog();
                                AlbumUser albumUser = new AlbumUser();
                                albumUser.setUid(String.valueOf(AppUser.getInstance().getUser().getId()));
                                albumUser.setStatus("1");
                                albumUser.setThumb(url);
                                albumUser.setPath(url);
                                albumUsers.add(1,albumUser);
                                albumAdapter.notifyDataSetChanged();
                                gvPhotos.setAdapter(albumAdapter);
                                adjustGridHeight(gvPhotos);
                            }else {
                                AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                                params.put("uid", "" + AppUser.getInstance().getUser().getId());
                                params.put("session_id", PayConfig.getSESSION_ID());
                                params.put("action", ACTION_INSERT);
                                params.put("image_url", url);
                                AppAsyncHttpHelper.httpsPost("/app/user/photos.php", params, new AsyncHttpHelper.OnHttpListener() {
                                    @Override
                                    public void onHttpListener(boolean isSuccess, Object result) {
                                        onResult(isSuccess, (JSONObject) result);
                                    }

                                    public void onResult(boolean isSuccess, JSONObject response) {
                                        handleUploadPhotoResponse(isSuccess, response);
                                    }
                                });
                            }
                        }

                        @Override
                        public void uploadFail(int code, String message) {
                            ApplicationUtil.dismissLoadingDialog();
                            ApplicationUtil.showToast(FemaleVerifyActivity.this,"获取图片失败,请重试");
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing result defaults to -1 and counts as failure. On success the entry takes id, thumb
     * and path from msg and goes in at index 1, so the newest shows first, and the grid is resized
     * in case the extra entry adds a row.
     */
    private void handleUploadPhotoResponse(boolean isSuccess, JSONObject response){
        AppLog.e("aaa","USER_PHOTOS:"+response);
        ApplicationUtil.dismissLoadingDialog();
        if(!isSuccess) {
            ApplicationUtil.showToast(FemaleVerifyActivity.this,"网络异常");
        }else if(response.optInt("code")!=200){
            ApplicationUtil.showToast(FemaleVerifyActivity.this,response.optString("desc","服务器异常"));
        }else{
            try {
                JSONObject data = response.getJSONObject("data");
                int result = data.optInt("result", -1);
                //1数据添加成功
                if(result != 1) {
                    ApplicationUtil.showToast(FemaleVerifyActivity.this, "图片上传失败");
                }else{
                    JSONObject object = data.getJSONObject("msg");
                    AlbumUser albumUser = new AlbumUser();
                    albumUser.setUid(String.valueOf(AppUser.getInstance().getUser().getId()));
                    albumUser.setStatus("1");
                    albumUser.setId(object.optString("id",""));
                    albumUser.setThumb(object.optString("thumb",""));
                    albumUser.setPath(object.optString("path",""));
                    albumUsers.add(1,albumUser);
                    albumAdapter.notifyDataSetChanged();
                    gvPhotos.setAdapter(albumAdapter);
                    adjustGridHeight(gvPhotos);
                    // The temporary compressed image is deleted only once the server has confirmed
                    // the insert.
                    ApplicationUtil.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            ImageHelper.deleteCropImageByUri(imageUri);
                        }
                    });
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Camera and gallery codes of one slot share a branch. Each image is first compressed, and
     * imageUri is pointed at the compressed copy so the upload's success path can delete it. 4105
     * is the album code used by both takeCameraPhoto and pickFromGallery.
     */
    @Override
    public void onSuccess(Uri uri, int requestCode) {
        switch (requestCode) {
            case PHOTO_ACTION_CAMERA_ADD1:
            case PHOTO_ACTION_GALLERY_ADD1:
                imageUri = ImageHelper.compressOriginalImage(uri);
                uploadIdentityImage(imageUri, REQUEST_CODE_FRONT_PHOTO);
                break;
            case PHOTO_ACTION_CAMERA_ADD2:
            case PHOTO_ACTION_GALLERY_ADD2:
                imageUri = ImageHelper.compressOriginalImage(uri);
                uploadIdentityImage(imageUri, REQUEST_CODE_BACK_PHOTO);
                break;
            case PHOTO_ACTION_CAMERA_ADD3:
            case PHOTO_ACTION_GALLERY_ADD3:
                imageUri = ImageHelper.compressOriginalImage(uri);
                uploadIdentityImage(imageUri, REQUEST_CODE_HOLD_PHOTO);
                break;
            case 4105:
                imageUri = ImageHelper.compressOriginalImage(uri);
                uploadAlbumPhoto(imageUri);
                break;
        }
    }

    @Override
    public void onFail(String errMsg) {
        // Shows CameraCore's error message exactly as it was given.
        ApplicationUtil.showToast(this, errMsg);
    }

    /**
     * In registration mode nothing is on the server yet, so the entry is removed locally and a new
     * adapter is built; otherwise deletion goes through the server and the list is reloaded from
     * there.
     */
    @Override
    public void deleteAlbumItem(int position) {
        if(isRegister){
            albumUsers.remove(position);
            albumAdapter = new VerifyAlbumAdapter(this, albumUsers,status);
            albumAdapter.setOnDeleteAlbumItemListener(this);
            gvPhotos.setAdapter(albumAdapter);
        }else {
            deleteAlbumPhoto(position);
        }
    }

    @Override
    public void deleteVideoItem(int position) {
        // Removing the frame brings the size back to 1, so the record tile works again and
        // submitForm rejects the form until a new video is added.
        videoBitmaps.remove(position);
        videoAdapter.notifyDataSetChanged();
        gvVideo.setAdapter(videoAdapter);
    }

    /**
     * Decodes a frame of a remote video off the main thread and adds it to the video grid; it also
     * dismisses the loading dialog from fetchIdentityInfo whether or not a frame was decoded.
     */
    private class VideoFrameTask extends AsyncTask<String, Object, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeVideoFrame(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onFrameLoaded(bitmap);
        }

        protected Bitmap decodeVideoFrame(String... params) {
            // Only the first URL passed to execute is used.
            return extractFrameWithHeaders(params[0]);
        }

        protected void onFrameLoaded(Bitmap bitmap) {
            // A null frame leaves just the placeholder, so the screen treats the video as missing.
            if(bitmap != null) {
                videoBitmaps.add(1, bitmap);
                videoAdapter.notifyDataSetChanged();
                gvVideo.setAdapter(videoAdapter);
            }
            ApplicationUtil.dismissLoadingDialog();
        }
    }

    /**
     * Reads a local file. getFrameAtTime takes microseconds, so 1000 asks for a frame near the 1
     * ms mark. release runs in finally either way, and a setDataSource failure propagates to
     * onActivityResult.
     */
    private Bitmap extractFrame(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(path);
            return media.getFrameAtTime(1000);
        } finally {
            try {
                media.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the setDataSource overload that takes a header map, here empty, which accepts remote
     * URLs. An IllegalArgumentException yields a null frame; other exceptions propagate after
     * release.
     */
    private Bitmap extractFrameWithHeaders(String path) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Map<String, String> headers = new HashMap<>();
            retriever.setDataSource(path, headers);
            bitmap = retriever.getFrameAtTime(1000);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling never runs and exitPage alone decides
        // what happens.
        exitPage();
    }

    private void exitPage(){
        // Screens launched with isBack2Nav return to NavActivity; otherwise this activity is
        // removed through LokApp.
        if(getIntent().getBooleanExtra("isBack2Nav",false)) {
            ApplicationUtil.jumpToActivity(FemaleVerifyActivity.this,NavActivity.class,null);
        } else {
            LokApp.getInstance().removeActivity(this);
        }
    }
}
