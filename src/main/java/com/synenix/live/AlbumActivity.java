/*
 * Shows the user's photo album as a grid whose first tile adds a photo and whose other tiles open
 * GalleryActivity. loadAlbum fetches the photo list and upload limit, and handleAlbumResponse
 * rebuilds albumUsers with a blank AlbumUser at index 0 for the add tile. Adding goes through
 * CameraCore, by camera or gallery; its results arrive via onActivityResult and come back in
 * onSuccess. onSuccess compresses the image, keeps the compressed URI in croppedUri and calls
 * uploadImage. The upload fetches a token, sends the file, registers its URL with the server, then
 * inserts the new photo at index 1 and deletes the compressed file.
 */
package com.synenix.live;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.adatper.AlbumAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AlbumUser;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.AsyncHttpHelper.RequestParams;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.PhotoDialog;
import com.tkphoto.camera.CameraCore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends BaseActivity implements View.OnClickListener, CameraCore.CameraReceiver {
    private View statusBarView;
    private ImageView backButton;
    private TextView titleView;
    private GridView albumGrid;
    /**
     * Index 0 always holds the placeholder for the add tile and photos start at index 1, so size()
     * is one more than the photo count.
     */
    private List<AlbumUser> albumUsers;
    private AlbumAdapter albumAdapter;
    //相片上传限制数量
    private int imageLimit;
    //压缩后的照片URI
    private Uri croppedUri;
    /**
     * Target URI for a camera capture, created in takePhoto before CameraCore starts the camera.
     */
    private Uri cameraUri;
    private CameraCore cameraCore;
    /**
     * Values for the "action" parameter of photos.php: viewAction lists photos, insertAction
     * registers an uploaded one.
     */
    private final String viewAction = "view";
    private final String insertAction = "insert";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 20 belongs to the GalleryActivity launch in itemClickListener; the
            // current grid is kept only when the viewer returns RESULT_OK.
            case 20:
                //浏览页未返回RESULT_OK时重新拉取相册
                if (resultCode != RESULT_OK) {
                    loadAlbum();
                }
                break;
            default:
                // Every other request code goes to CameraCore, which finishes the camera or
                // gallery pick and reports through onSuccess or onFail.
                cameraCore.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        pageName = "相册";
        // initViews creates cameraCore, which later results and state restores are forwarded to.
        initViews();
        loadAlbum();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        titleView.setText("我的相册");
        albumGrid = (GridView) findViewById(R.id.grid_view_album);
        backButton.setOnClickListener(this);
        albumGrid.setOnItemClickListener(itemClickListener);
        cameraCore = new CameraCore(this, this);
        // initStatusBarColor returns 0 here, so the custom status bar branch runs unless a
        // subclass overrides it.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(AlbumActivity.this);
    }

    public void setCustomStatusBar() {
        // On KitKat and below nothing is changed.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView
                    .getLayoutParams();
            // Sizing the placeholder view to the status bar height keeps the header below the
            // status bar area.
            layoutParams.height = statusHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    //设置状态栏颜色
    public int initStatusBarColor() {
        return 0;
    }

    /**
     * 拉取相册
     */
    private void loadAlbum() {
        // The uid is the logged-in user's id; the loading dialog shown here is dismissed in
        // handleAlbumResponse.
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        requestParams.put("action", viewAction);
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsGet("/app/user/photos.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object result) {
                loadAlbumResponse(isSuccess, (JSONObject) result);
            }

            void loadAlbumResponse(boolean isSuccess, JSONObject result) {
                handleAlbumResponse(isSuccess, result);
            }
        });
    }

    private void handleAlbumResponse(boolean isSuccess, JSONObject result) {
        ApplicationUtil.dismissLoadingDialog();
        if (isSuccess) {
            if (result.optInt("code") == 200) {
                try {
                    // A missing limit_count reads as 0.
                    imageLimit= result.getJSONObject("data").optInt("limit_count");
                    JSONArray msgArray = result.getJSONObject("data").getJSONArray("msg");
                    // A fresh list replaces the old one on every load, so the adapter is rebuilt
                    // rather than notified.
                    albumUsers = new ArrayList<AlbumUser>();
                    // The blank entry at index 0 backs the add tile, so even an empty album shows
                    // one tile.
                    albumUsers.add(0, new AlbumUser());
                    if (msgArray != null && msgArray.length() != 0) {
                        int l = msgArray.length();
                        for (int i = 0; i < l; i++) {
                            AlbumUser album = new AlbumUser();
                            JSONObject msg = msgArray.getJSONObject(i);
                            album.setId(msg.getString("id"));
                            // The uid comes from the current user, not from the response.
                            album.setUid(String.valueOf(AppUser.getInstance().getUser().getId()));
                            album.setName(msg.getString("name"));
                            album.setPath(msg.getString("path"));
                            album.setThumb(msg.getString("thumb"));
                            album.setCtime(msg.getString("ctime"));
                            album.setHits(msg.getString("hits"));
                            album.setStatus(msg.getString("status"));
                            albumUsers.add(album);
                        }
                        albumAdapter = new AlbumAdapter(this, albumUsers);
                        albumGrid.setAdapter(albumAdapter);
                    } else {
                        // An empty photo array still gets an adapter, holding only the add tile.
                        albumAdapter = new AlbumAdapter(this, albumUsers);
                        albumGrid.setAdapter(albumAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On a code other than 200, the server's "desc" is shown, with a fixed fallback
                // when it is absent.
                ApplicationUtil.showToast(this, result.optString("desc", "服务器异常"));
            }
        } else {
            ApplicationUtil.showToast(this, "网络异常");
        }
    }

    private void uploadImage(final Uri imgUri) {
        try {
            // The dialog stays up through the token fetch, file upload and insert call;
            // handleUploadResponse or uploadFail dismisses it.
            ApplicationUtil.createLoadingDialog(this).show();
            QiNiuManager.getInstance().token(AlbumActivity.this, new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String token) {
                    // The local file at the compressed URI's path is uploaded under "photos"; the
                    // returned URL is then registered with the server through the insert action.
                    QiNiuManager.getInstance().uploadPic(token, "photos", imgUri.getPath(), new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String url) {
                            RequestParams requestParams = new RequestParams();
                            requestParams.put("uid", "" + AppUser.getInstance().getUser().getId());
                            requestParams.put("session_id", PayConfig.getSESSION_ID());
                            requestParams.put("action", insertAction);
                            requestParams.put("image_url", url);
                            AppAsyncHttpHelper.httpsPost("/app/user/photos.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
                                @Override
                                public void onHttpListener(boolean isSuccess, Object result) {
                                    handleInsertResponse(isSuccess, (JSONObject) result);
                                }

                                void handleInsertResponse(boolean isSuccess, JSONObject result) {
                                    handleUploadResponse(isSuccess, result);
                                }
                            });
                        }

                        @Override
                        public void uploadFail(int errorCode, String msg) {
                            ApplicationUtil.dismissLoadingDialog();
                            ApplicationUtil.showToast(AlbumActivity.this, "获取图片失败,请重试");
                        }

                    });
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the chain land here; later failures go through
            // uploadFail or the HTTP listener.
            e.printStackTrace();
        }
    }

    /**
     * 处理上传回应
     */
    private void handleUploadResponse(boolean isSuccess, JSONObject result) {
        ApplicationUtil.dismissLoadingDialog();
        if (isSuccess) {
            // Two checks must pass: code 200 at the top level and result 1 inside data, where a
            // missing result reads as -1 and fails.
            if (result.optInt("code") != 200) {
                ApplicationUtil.showToast(this, result.optString("desc", "服务器君开小差啦!"));
                return;
            }
            try {
                JSONObject data = result.getJSONObject("data");
                int result_code = data.optInt("result", -1);
                if (result_code != 1) {
                    ApplicationUtil.showToast(this, "图片上传失败");
                    return;
                }
                JSONObject msg = data.getJSONObject("msg");
                AlbumUser album = new AlbumUser();
                album.setUid(String.valueOf(AppUser.getInstance().getUser().getId()));
                // Status "1" is set locally for the new entry; the other fields come from msg,
                // with empty-string fallbacks.
                album.setStatus("1");
                album.setId(msg.optString("id", ""));
                album.setThumb(msg.optString("thumb", ""));
                album.setPath(msg.optString("path", ""));
                // Index 1 puts the newest photo right after the add tile; the adapter holds this
                // same list, so notifying it is enough.
                albumUsers.add(1, album);
                albumAdapter.notifyDataSetChanged();
                // The compressed file is deleted on the shared executor, off the main thread, only
                // after the server accepted it; croppedUri is read when the task runs.
                ApplicationUtil.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        ImageHelper.deleteCropImageByUri(croppedUri);
                    }
                });
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            ApplicationUtil.showToast(this, "网络连接不可用");
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            // Position 0 is the add tile, and the limit check counts the placeholder. With
            // limit_count 5 and 5 photos, size() is 6 > 5, so the upload is refused. With 4
            // photos, 5 > 5 is false and the picker opens, so uploads are allowed while the photo
            // count is below the limit.
            if (position == 0) {
                //第0项为添加按钮，超过上限时提示
                if (albumUsers.size() > imageLimit) {
                    ApplicationUtil.showToast(AlbumActivity.this, "您上传的图片数量已到上限");
                } else {
                    new PhotoDialog(AlbumActivity.this).setTitle("选择图片").setItems(new String[]{"拍照", "相册"})
                            .setOnActionClickListener(new PhotoDialog.OnActionClickListener() {
                                @Override
                                public void onActionClick(int which) {
                                    // Choice 0, the camera, needs the runtime camera permission
                                    // first; gallery picks go straight to CameraCore.
                                    if (which == 0) {
                                        checkCameraPermission();
                                    } else {
                                        pickFromGallery();
                                    }
                                }
                            }).show();
                }
            } else {
                //启动浏览页面
                Intent intent = new Intent(AlbumActivity.this, GalleryActivity.class);
                // Grid position minus one skips the add tile; the whole list, placeholder
                // included, is passed along, and the result returns under request code 20.
                intent.putExtra("position", position - 1);
                intent.putExtra("album", (Serializable) albumUsers);
                startActivityForResult(intent, 20);
            }
        }
    };

    //拍照上传
    private void takePhoto() {
        // Both camera and gallery require external storage; without it only a toast is shown.
        if (ApplicationUtil.hasSDCard()) {
            // The new URI is kept in cameraUri and handed to CameraCore as the capture target.
            cameraUri = ImageHelper.createOriginalImageUri();
            cameraCore.takeCameraPhoto(cameraUri);
        } else {
            ApplicationUtil.showToast(this, "请检查SD卡是否可用");
        }
    }


    //相册上传
    private void pickFromGallery() {
        if (ApplicationUtil.hasSDCard()) {
            cameraCore.takeGalleryPhoto();
        } else {
            ApplicationUtil.showToast(this, "请检查SD卡是否可用");
        }
    }

    //获取相机权限并拍照
    private void checkCameraPermission() {
        // Request code 2 ties each permission request here to onRequestPermissionsResult.
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation dialog asks first,
            // and Cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setMessage("You need to allow access to Camera")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AlbumActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        2);

                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        2);
            }
        } else {
            takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // Only the first result is checked since only CAMERA is requested; a denial silently
            // does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        } else {
            // Other request codes pass to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // CameraCore state is saved and restored with the activity, so a capture in progress
        // survives recreation.
        cameraCore.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cameraCore.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // The persistable overload forwards the same bundle to CameraCore as the plain one.
        cameraCore.onSaveInstanceState(outState);
    }


    //拍照或相册原始图片获取完成
    @Override
    public void onSuccess(Uri uri, int flag) {
        //图片压缩
        croppedUri = ImageHelper.compressOriginalImage(uri);
        //上传图片
        uploadImage(croppedUri);
    }

    //拍照或相册原始图片获取失败
    @Override
    public void onFail(String msg) {
        // CameraCore's failure message is shown as it is.
        ApplicationUtil.showToast(AlbumActivity.this, msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.header_img_btn_back:
                // The screen closes through LokApp.removeActivity.
                LokApp.getInstance().removeActivity(this);
                break;
            default:
                break;
        }
    }
}
