/*
 * Collects a newly registered user's career, education, income, height and marital status, plus an
 * optional avatar, then submits them and sends the user to the next screen. Each field row opens a
 * PickerDialog filled from LokApp's user config manager and bound to a text label. On confirm, the
 * config is reloaded, and each label's text is mapped back to a config value by the same key
 * before posting. The avatar goes from camera or gallery through CameraCore, which reports back
 * through onSuccess. It is then uploaded with a QiNiuManager token, and the file URL is posted to
 * the user upload endpoint. Each request chain shares one loading dialog from ApplicationUtil,
 * which the handle…Response methods dismiss.
 */
package com.synenix.live;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.PhotoDialog;
import com.synenix.live.widget.PickerDialog;
import com.tkphoto.camera.CameraCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the CameraCore receiver, so finished captures and crops come
 * back through onSuccess and onFail.
 */
public class RegisterPerfectInformationActivity extends BaseActivity implements View.OnClickListener, CameraCore.CameraReceiver {
    private ImageView backButton;
    private RelativeLayout careerLayout, degreeLayout, earningLayout, heightLayout, marriedLayout;
    private View statusBarView;
    private TextView titleView, careerText, degreeText, earningText, heightText, marriedText, registerTipText;
    private ImageView photoImage;
    private Handler handler = new Handler();
    /**
     * Built in initViews with this activity as both host and receiver. It must receive
     * onActivityResult and the instance-state calls to finish a capture.
     */
    private CameraCore cameraCore;
    /**
     * Target file URI for the current avatar capture or gallery crop. It is created again for each
     * pick and is the URI that onSuccess uploads. It is saved across recreation because the camera
     * or gallery may outlive this activity instance.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_perfect_infomation);
        pageName = "完善资料页";
        initViews();
        // A nonzero colour tints the status bar. Zero, which this class always returns, falls back
        // to the spacer-view layout in setCustomStatusBar.
        int statusBarColor = initStatusBarColor();
        if (statusBarColor != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        careerLayout = (RelativeLayout) findViewById(R.id.rl_career);
        degreeLayout = (RelativeLayout) findViewById(R.id.rl_degree);
        earningLayout = (RelativeLayout) findViewById(R.id.rl_earning);
        heightLayout = (RelativeLayout) findViewById(R.id.rl_height);
        marriedLayout = (RelativeLayout) findViewById(R.id.rl_married);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        careerText = (TextView) findViewById(R.id.tv_career_text);
        degreeText = (TextView) findViewById(R.id.tv_degree_text);
        earningText = (TextView) findViewById(R.id.tv_earning_text);
        heightText = (TextView) findViewById(R.id.tv_height_text);
        marriedText = (TextView) findViewById(R.id.tv_married_text);
        registerTipText = (TextView) findViewById(R.id.tv_register_info_tip);
        View confirmButton = findViewById(R.id.footer_btn_confirm);
        confirmButton.setOnClickListener(this);
        photoImage = (ImageView) findViewById(R.id.img_photo);

        titleView.setText(getResources().getText(R.string.title_user_perfect_info));

        backButton.setOnClickListener(this);
        careerLayout.setOnClickListener(this);
        degreeLayout.setOnClickListener(this);
        earningLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        marriedLayout.setOnClickListener(this);
        photoImage.setOnClickListener(this);

        cameraCore = new CameraCore(this, this);
        // Sex 1 is the group that isRegisterLimited checks under "man". INVISIBLE hides the tip
        // but keeps its space, so the rows below do not shift.
        if (AppUser.getInstance().getUser().getSex() == 1) {
            registerTipText.setVisibility(View.INVISIBLE);
        }
    }

    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // Only above KITKAT, that is API 20 and up, is the spacer view shown and sized to the
        // status bar height. On older versions it keeps its layout visibility.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            // The cast requires the spacer's parent to be a LinearLayout. Any other parent throws
            // ClassCastException here.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                // The back button drops this activity from LokApp's list before going to
                // NavActivity. It does not call finish, unlike onBackPressed, which runs super
                // first.
                LokApp.getInstance().removeActivity(this);
                ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
                break;
            case R.id.rl_career:
                showCareerPicker();
                break;
            case R.id.rl_degree:
                showDegreePicker();
                break;
            case R.id.rl_earning:
                showEarningPicker();
                break;
            case R.id.rl_height:
                showHeightPicker();
                break;
            case R.id.rl_married:
                showMarriedPicker();
                break;
            case R.id.img_photo:
                showAvatarPicker();
                break;
            case R.id.footer_btn_confirm:
                confirmInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CameraCore started the camera and gallery intents from this activity, so their results
        // arrive here and must be handed on for it to process them.
        cameraCore.onActivityResult(requestCode, resultCode, data);
    }

    /* 选择头像 */
    private void showAvatarPicker() {
        new PhotoDialog(this).setTitle("选择图片").setItems(new String[]{"拍照", "相册"}).setOnActionClickListener(new PhotoDialog.OnActionClickListener() {
            @Override
            public void onActionClick(int which) {
                // Index 0 is "拍照" (take a photo), which goes through the camera permission check.
                // Any other index is "相册" (album) and opens the gallery without a permission
                // request.
                if (which == 0) {
                    requestCameraPermission();
                } else {
                    pickAvatarFromGallery();
                }
            }
        }).show();
    }

    /**
     * Each call creates a new imageUri, replacing the previous pick's URI before CameraCore starts
     * the crop into it.
     */
    private void pickAvatarFromGallery() {
        if (ApplicationUtil.hasSDCard()) {
            imageUri = ImageHelper.createOriginalImageUri();
            cameraCore.takeGalleryCropAvatar(imageUri);
        } else {
            ApplicationUtil.showToast(this, "请检查SD卡是否可用");
        }
    }

    private void takeAvatarPhoto() {
        if (ApplicationUtil.hasSDCard()) {
            imageUri = ImageHelper.createOriginalImageUri();
            cameraCore.takeCameraCropAvatar(imageUri);
        } else {
            ApplicationUtil.showToast(this, "请检查SD卡是否可用");
        }
    }

    private void uploadAvatar(final Uri uri) {
        // A null URI shows an error toast and returns before the loading dialog is created, so
        // nothing needs dismissing.
        if (uri == null) {
            ApplicationUtil.showToast(this, "系统发生了未知错误");
        } else {
            try {
                // The loading dialog shown here is dismissed in handleAvatarUploadResponse or uploadFail.
                ApplicationUtil.createLoadingDialog(this).show();
                QiNiuManager.getInstance().token(this, new QiNiuManager.TokenCallBack() {
                    @Override
                    public void tokenSuccess(String token) {
                        // The upload goes in three steps, and each step starts only in the
                        // previous one's success callback: fetch a token, upload the local file
                        // under "headImg", then post the returned URL. uri.getPath() is passed, so
                        // the URI must address a local file.
                        QiNiuManager.getInstance().uploadHead(token, "headImg", uri.getPath(), new QiNiuManager.UploadCallBack() {
                            @Override
                            public void uploadSuccess(String fileUrl) {
                                // The server record is tied to the current user's id and the
                                // PayConfig session id. The URL sent is the one returned by the
                                // file upload.
                                String uid = AppUser.getInstance().getUser().getId() + "";
                                String session_id = PayConfig.getSESSION_ID();
                                AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
                                params.put("uid", uid);
                                params.put("session_id", session_id);
                                params.put("image_url", fileUrl);
                                AppAsyncHttpHelper.httpsPost("/app/user/upload.php", params, new AsyncHttpHelper.OnHttpListener() {
                                    @Override
                                    public void onHttpListener(boolean result, Object response) {
                                        handleResponse(result, (JSONObject) response);
                                    }

                                    public void handleResponse(boolean success, JSONObject response) {
                                        handleAvatarUploadResponse(success, response);
                                    }
                                });
                            }

                            @Override
                            public void uploadFail(final int status, final String error) {
                                ApplicationUtil.dismissLoadingDialog();
                                ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "上传头像失败，请重新上传");
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleAvatarUploadResponse(boolean success, JSONObject response) {
        ApplicationUtil.dismissLoadingDialog();
        if (!success) {
            ApplicationUtil.showToast(this, "网络连接不可用");
        } else if (response.optInt("code") != 200) {
            ApplicationUtil.showToast(this, response.optString("desc", "服务器君开小差啦"));
        } else {
            try {
                JSONObject data = response.getJSONObject("data");
                int result = data.getInt("result");
                // Only data.result == 1 counts as success. A missing "data", "result" or "msg"
                // throws JSONException, which is only logged.
                if (result != 1) {
                    ApplicationUtil.showToast(this, "上传头像失败，请重新上传");
                } else {
                    JSONObject msg = data.getJSONObject("msg");
                    // The new avatar URL is read from msg.head_image_new and defaults to an empty
                    // string.
                    final String faceUrl = msg.optString("head_image_new", "");
                    // Saving the user and deleting the cropped file run on the shared executor,
                    // off the UI thread. The image view and toast below are updated at once,
                    // without waiting for that work.
                    ApplicationUtil.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppUser.getInstance().getUser().setAvatarUrl(faceUrl);
                            AppUser.getInstance().saveUser();
                            ImageHelper.deleteCropImageByUri(imageUri);
                        }
                    });
                    ImageHelper.loadCircleImage(faceUrl, photoImage, R.drawable.ic_photo_upload);
                    ApplicationUtil.showToast(this, "头像上传成功");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showCareerPicker() {
        PickerDialog careerPickerDialog = new PickerDialog(this);
        careerPickerDialog.attachTargetLabel(careerText);
        // The "job" key must match the key submitPerfectInfo passes to getConfigValue. The label
        // text chosen here is turned back into the server value with that key.
        careerPickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("job"));
        careerPickerDialog.setTitle(getResources().getString(R.string.career_picker_dialog_title));
        careerPickerDialog.show();
    }

    private void showDegreePicker() {
        PickerDialog degreePickerDialog = new PickerDialog(this);
        degreePickerDialog.attachTargetLabel(degreeText);
        degreePickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("education"));
        degreePickerDialog.setTitle(getResources().getString(R.string.degree_picker_dialog_title));
        degreePickerDialog.show();
    }

    private void showEarningPicker() {
        PickerDialog earningPickerDialog = new PickerDialog(this);
        earningPickerDialog.attachTargetLabel(earningText);
        earningPickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("income"));
        earningPickerDialog.setTitle(getResources().getString(R.string.earning_picker_dialog_title));
        earningPickerDialog.show();
    }

    private void showHeightPicker() {
        PickerDialog heightPickerDialog = new PickerDialog(this);
        heightPickerDialog.attachTargetLabel(heightText);
        // Height uses the getArrangeConfigArray family, unlike the other rows. submitPerfectInfo
        // therefore maps it back with getArrangeConfigValue, and the two must stay paired.
        heightPickerDialog.initData(LokApp.getInstance().getUserConfigManager().getArrangeConfigArray("height"));
        heightPickerDialog.setTitle(getResources().getString(R.string.height_picker_dialog_title));
        heightPickerDialog.show();
    }

    private void showMarriedPicker() {
        PickerDialog marriedPickerDialog = new PickerDialog(this);
        marriedPickerDialog.attachTargetLabel(marriedText);
        marriedPickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("marry"));
        marriedPickerDialog.setTitle(getResources().getString(R.string.married_picker_dialog_title));
        marriedPickerDialog.show();
    }

    /**
     * When registration is limited for the user's group and no avatar is uploaded yet, submission
     * is refused with a prompt to upload one. Otherwise the config is reloaded before submitting.
     */
    private void confirmInfo() {
        // The limit check reads the config held before the reload below, not the fresh copy.
        if (isRegisterLimited() && TextUtils.isEmpty(AppUser.getInstance().getUser().getAvatarUrl())) {
            ApplicationUtil.showToast(this, "请先上传头像!");
        } else {
            // This dialog stays up through the whole chain of config reload, submitPerfectInfo and
            // handleSaveInfoResponse. It is dismissed only on the failure branches or after a
            // successful save.
            ApplicationUtil.createLoadingDialog(this).show();
            AppAsyncHttpHelper.httpsGet("/app/misc/config.php", null, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean result, Object response) {
                    handleResponse(result, (JSONObject) response);
                }

                public void handleResponse(boolean result, JSONObject response) {
                    handleConfigResponse(result, response);
                }
            });
        }
    }

    private void handleConfigResponse(boolean success, JSONObject response) {
        // Both failure branches dismiss the dialog, because no later step in the chain will.
        if (!success) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络异常");
        } else if (response.optInt("code") != 200) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, response.optString("desc", "服务器君开小差啦"));
        } else {
            try {
                JSONObject data = response.getJSONObject("data");
                // The fresh config is parsed before submitting, so the label-to-value lookups in
                // submitPerfectInfo use the server's current tables.
                LokApp.getInstance().getUserConfigManager().parseConfig(data);
                submitPerfectInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void submitPerfectInfo() {
        String uid = AppUser.getInstance().getUser().getId() + "";
        // A null label text becomes "", so each lookup gets a non-null string. An unpicked field
        // is looked up with the label's current text.
        String career = careerText.getText() == null ? "" : careerText.getText().toString();
        String degree = degreeText.getText() == null ? "" : degreeText.getText().toString();
        String earning = earningText.getText() == null ? "" : earningText.getText().toString();
        String height = heightText.getText() == null ? "" : heightText.getText().toString();
        String married = marriedText.getText() == null ? "" : marriedText.getText().toString();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", uid);
        // Each value is the config entry found by the displayed label under the same key that
        // filled its picker: "job", "education", "income", "marry", and "height" through the
        // arrange variant.
        params.put("job", LokApp.getInstance().getUserConfigManager().getConfigValue("job", career));
        params.put("education", LokApp.getInstance().getUserConfigManager().getConfigValue("education", degree));
        params.put("income", LokApp.getInstance().getUserConfigManager().getConfigValue("income", earning));
        params.put("height", LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("height", height));
        params.put("marry", LokApp.getInstance().getUserConfigManager().getConfigValue("marry", married));
        params.put("sex", AppUser.getInstance().getUser().getSex() + "");
        // The avatar is sent through /app/user/upload.php on its own, so this field is always
        // posted empty.
        params.put("image", "");
        AppAsyncHttpHelper.httpsPost("/app/user/perfectInfo.php", params,
                new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean result, Object resultObject) {
                        handleResponse(result, (JSONObject) resultObject);
                    }

                    public void handleResponse(boolean success, JSONObject response) {
                        handleSaveInfoResponse(success, response);
                    }
                });
    }

    /**
     * On success the user is parsed, saved and marked logged in. Users given the registration
     * questions go on to RegisterRichInformationActivity, other users with sex 2 to
     * BindPhoneActivity, all others to MainActivity, and then every tracked activity is finished.
     */
    private void handleSaveInfoResponse(boolean success, JSONObject response) {
        if (!success) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络连接不可用");
        } else if (response.optInt("code") != 200) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, response.optString("desc", "服务器君开小差啦"));
        } else {
            try {
                JSONObject data = response.getJSONObject("data");
                // The response's data object becomes the current user, is saved, and the login
                // flag is set before navigation. The sex check below therefore reads the newly
                // parsed user.
                AppUser.getInstance().parseUser(data);
                AppUser.getInstance().saveUser();
                AppUser.getInstance().setLogin(true);
                ApplicationUtil.dismissLoadingDialog();
                // The questions JSON is passed on as text under "questions", the extra name
                // RegisterRichInformationActivity reads in its onCreate.
                JSONObject questions = data.optJSONObject("questions");
                if (questions != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("questions", questions.toString());
                    ApplicationUtil.jumpToActivity(this, RegisterRichInformationActivity.class, bundle);
                } else if (AppUser.getInstance().getUser().getSex() == 2) {
                    ApplicationUtil.jumpToActivity(this, BindPhoneActivity.class, null);
                } else {
                    ApplicationUtil.jumpToActivity(this, MainActivity.class, null);
                }
                LokApp.getInstance().finishAllActivity();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isRegisterLimited() {
        String limitGroup = AppUser.getInstance().getUser().getSex() == 1 ? "man" : "woman";
        // Sex 1 reads the "man" entry of limit_register, and any other value reads "woman". The
        // entry must be a decimal integer or Integer.valueOf throws NumberFormatException. Only 1
        // means limited.
        int registerLimited = Integer.valueOf(LokApp.getInstance().getUserConfigManager().getConfigValue("limit_register", limitGroup));
        return registerLimited == 1;
    }

    private void requestCameraPermission() {
        // If camera permission is already granted, the photo is taken at once. Otherwise the photo
        // waits for the grant result in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation dialog asks first. "Cancel"
            // leaves the request unsent, so no photo is taken.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setMessage("You need to allow access to Camera")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 2 must match the case in
                                // onRequestPermissionsResult, or the grant would never start the
                                // camera.
                                ActivityCompat.requestPermissions(RegisterPerfectInformationActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        2);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        2);
            }
        } else {
            takeAvatarPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array, which Android delivers on a cancelled request, or a
                // denial does nothing. Only a grant of the single requested permission starts the
                // capture.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeAvatarPhoto();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. It is then removed from LokApp's list, and
        // NavActivity is opened in its place.
        super.onBackPressed();
        LokApp.getInstance().removeActivity(this);
        ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        cameraCore.onRestoreInstanceState(savedInstanceState);
        // imageUri is restored because onSuccess uploads this field. After recreation it would
        // otherwise be null and uploadAvatar would show the error toast.
        imageUri = savedInstanceState.getParcelable("imageUri");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        cameraCore.onSaveInstanceState(savedInstanceState);
        // imageUri is stored under the same "imageUri" key that onRestoreInstanceState reads.
        savedInstanceState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onSuccess(Uri photoUri, int type) {
        // The photoUri and type arguments are not used. The upload uses imageUri, the URI created
        // before the capture or crop started.
        uploadAvatar(imageUri);
    }

    @Override
    public void onFail(String message) {
        // CameraCore's failure message is shown to the user unchanged.
        ApplicationUtil.showToast(this, message);
    }
}
