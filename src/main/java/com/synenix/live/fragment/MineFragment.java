/*
 * Shows the signed-in user's personal page and keeps it current. initView binds the rows once, and
 * the profile is fetched again from /app/user/my_info.php on every resume and every time the page
 * is shown again. That fetch fills the nickname, ID, avatar, coin count and a panel that differs
 * by sex (noble status or identification). Row clicks mostly open other activities, and the
 * balance and withdrawal rows first check phone binding and identity. Tapping the avatar offers
 * camera or album; CameraCore hands the cropped image back through onSuccess, which starts a
 * three-step upload (QiNiuManager token, file upload, then a post of the URL to
 * /app/user/upload.php) under one loading dialog. headImageUrl is shared by the profile load and
 * the upload result, and updateHeadStatus draws whichever value was stored last.
 */
package com.synenix.live.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AboutFollowActivity;
import com.synenix.live.AboutFriendActivity;
import com.synenix.live.AboutRankActivity;
import com.synenix.live.AboutVisitorActivity;
import com.synenix.live.AccountSecurityActivity;
import com.synenix.live.AlbumActivity;
import com.synenix.live.AppUser;
import com.synenix.live.BindAliActivity;
import com.synenix.live.BindPhoneActivity;
import com.synenix.live.CallLogActivity;
import com.synenix.live.EarnPlanActivity;
import com.synenix.live.FemaleVerifyActivity;
import com.synenix.live.IncomeActivity;
import com.synenix.live.MembershipActivity;
import com.synenix.live.MineVideosActivity;
import com.synenix.live.NobleActivity;
import com.synenix.live.PersonalActivity;
import com.synenix.live.R;
import com.synenix.live.SettingActivity;
import com.synenix.live.WithdrawActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Consume;
import com.synenix.live.config.PayConfig;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.QiNiuManager;
import com.synenix.live.util.RankHelper;
import com.synenix.live.widget.PhotoDialog;
import com.synenix.live.widget.ThemeDialog;
import com.tkphoto.camera.CameraCore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every bound row and as the CameraCore receiver, so cropped
 * images and picker errors come back into onSuccess and onFail here.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener, CameraCore.CameraReceiver {

    /**
     * View references bound once in initView from fragment_mine; loadUserInfo and updateHeadStatus
     * rewrite their content on every refresh.
     */
    private ImageView userPhoto;
    private TextView avatarStatus;
    private TextView nick;
    private TextView userId;


    private LinearLayout femaleBalanceLayout;
    private RelativeLayout goldLayout;
    private LinearLayout identificationLayout;

    private TextView visitorView;
    private TextView followerView;

    private RelativeLayout withdrawLayout;
    private RelativeLayout balanceLayout;
    private RelativeLayout infoLayout;

    private TextView identificationTime;


    private RelativeLayout photosLayout;
    private RelativeLayout videosLayout;
    private RelativeLayout requireLayout;
    private RelativeLayout settingsLayout;
    private RelativeLayout securityLayout;


    private TextView goldCount;
    private RelativeLayout buyVipLayout;

    private RelativeLayout earnPlanLayout;

    private TextView expNext;
    private TextView rankLevel;
    private TextView identificationStatus;

    private RelativeLayout callLogLayout;

    /**
     * Target URI created for the last camera or album pick, replaced by the cropped result
     * CameraCore reports in onSuccess.
     */
    private Uri photoUri;
    private View circleView;
    private ImageView crownIcon;
    /**
     * Head image URL from the latest profile or upload response. updateHeadStatus reads this field
     * instead of taking a parameter, so callers must set it first.
     */
    private String headImageUrl;
    /** 付费或者充值送的会员服务*/
    private String vipTips = "开通送金币，享尊贵特权";


    /**
     * Created in onCreateView with this fragment as both host and receiver; onActivityResult
     * forwards every request code it does not handle itself to it.
     */
    private CameraCore cameraCore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageName = "个人";
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        initView(view);
        // The camera helper exists before onCreateView returns, so no click can reach
        // chooseFromAlbum or takePhoto while it is still null.
        cameraCore = new CameraCore(this, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("***", "SettingFragment onResume");
        // The profile is fetched again on every resume, so changes made in the activities opened
        // from this page show when the user comes back.
        loadUserInfo();
    }

    private void initView(View view) {
        userPhoto = (ImageView) view.findViewById(R.id.img_personal_user_photo);
        avatarStatus = (TextView) view.findViewById(R.id.tv_avatar_status);
        nick = (TextView) view.findViewById(R.id.tv_personal_nick);
        userId = (TextView) view.findViewById(R.id.tv_personal_id);
        femaleBalanceLayout = (LinearLayout) view.findViewById(R.id.ll_balance_female);
        goldLayout = (RelativeLayout) view.findViewById(R.id.rl_gold);
        visitorView = (TextView) view.findViewById(R.id.tv_parent_visitor);
        followerView = (TextView) view.findViewById(R.id.tv_parent_follower);
        withdrawLayout = (RelativeLayout) view.findViewById(R.id.rl_withdraw_money);
        balanceLayout = (RelativeLayout) view.findViewById(R.id.rl_balance);
        infoLayout = (RelativeLayout) view.findViewById(R.id.rl_parent_info);
        identificationTime = (TextView) view.findViewById(R.id.tv_identification_time);

        photosLayout = (RelativeLayout) view.findViewById(R.id.rl_parent_photos);
        videosLayout = (RelativeLayout) view.findViewById(R.id.rl_mine_videos);
        requireLayout = (RelativeLayout) view.findViewById(R.id.rl_parent_require);
        settingsLayout = (RelativeLayout) view.findViewById(R.id.rl_parent_settings);
        securityLayout = (RelativeLayout) view.findViewById(R.id.rl_account_security);

        goldCount = (TextView) view.findViewById(R.id.tv_mine_gold);
        identificationLayout = (LinearLayout) view.findViewById(R.id.ll_identification);
        buyVipLayout = (RelativeLayout) view.findViewById(R.id.rl_buy_vip);
        earnPlanLayout = (RelativeLayout) view.findViewById(R.id.rl_earn_plan);
        expNext = (TextView) view.findViewById(R.id.tv_exp_next);
        rankLevel = (TextView) view.findViewById(R.id.iv_rank_level);
        identificationStatus = (TextView) view.findViewById(R.id.tv_identification_status);

        callLogLayout = (RelativeLayout) view.findViewById(R.id.rl_call_log_info);
        circleView = view.findViewById(R.id.view_circle);
        crownIcon = (ImageView) view.findViewById(R.id.iv_crown);

        userPhoto.setOnClickListener(this);
        visitorView.setOnClickListener(this);
        followerView.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        photosLayout.setOnClickListener(this);
        videosLayout.setOnClickListener(this);
        requireLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        withdrawLayout.setOnClickListener(this);
        balanceLayout.setOnClickListener(this);
        identificationLayout.setOnClickListener(this);
        buyVipLayout.setOnClickListener(this);
        securityLayout.setOnClickListener(this);
        goldLayout.setOnClickListener(this);
        earnPlanLayout.setOnClickListener(this);
        callLogLayout.setOnClickListener(this);
        rankLevel.setOnClickListener(this);

        // Sex 1 shows the coin row and hides the balance and video rows; any other value shows
        // balance, video and earn-plan rows. earnPlanLayout is only ever made visible here, never
        // hidden, so for sex 1 it keeps the visibility set in the layout file.
        if (AppUser.getInstance().getUser().getSex() == 1) {
            femaleBalanceLayout.setVisibility(View.GONE);
            goldLayout.setVisibility(View.VISIBLE);
            videosLayout.setVisibility(View.GONE);
        } else {
            femaleBalanceLayout.setVisibility(View.VISIBLE);
            goldLayout.setVisibility(View.GONE);
            videosLayout.setVisibility(View.VISIBLE);
            earnPlanLayout.setVisibility(View.VISIBLE);
        }

        // Builds vipTips from the first VIP consume entry with consume_type 3. The loop stops at
        // that first type-3 entry even if its sub_title is empty, in which case the default text
        // stays; a null list also keeps the default.
        List<Consume> vipConsumeArray = LokApp.getInstance().getUserConfigManager().getVipConsumeArray();
        if (vipConsumeArray != null) {
            for (int i = 0, size = vipConsumeArray.size(); i < size; i++) {

                Consume consume = vipConsumeArray.get(i);
                if (consume.getConsume_type() == 3 ) {
                    String subTitle = consume.getSub_title();
                    if (!TextUtils.isEmpty(subTitle)) {
                        vipTips = subTitle + "，享尊贵特权";
                    }
                    break;
                }
            }
        }
    }

    private void loadUserInfo() {

        // The listener casts obj to JSONObject before looking at isOk; the response is only read
        // inside the isOk branch.
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isOk, Object obj) {
                handleMyInfo(isOk, (JSONObject) obj);
            }
            public void handleMyInfo(boolean isOk, JSONObject response) {
                AppLog.e("aaa", "MY_INFO:" + response);
                if (isOk) {
                    // Only code 200 is handled; any other code or a failed request leaves the page
                    // showing the values from the previous load.
                    int code = response.optInt("code");
                    switch (code) {
                        case 200:
                            JSONObject jdata = response.optJSONObject("data");
                            int result = jdata.optInt("result");
                            // Result 2 opens the app-wide account dialog and skips every field
                            // update below; any other result is treated as a normal profile.
                            if (result == 2) {
                                LokApp.getInstance().showAccountDialog();
                            } else {
                                JSONObject mMsg = jdata.optJSONObject("msg");
                                String nickStr = mMsg.optString("nickname");
                                nick.setText(nickStr);
                                String idStr = mMsg.optString("id");
                                userId.setText("ID:" + idStr);
                                String healthStatus = mMsg.optString("head_image_status");

                                // headImageUrl has to be stored before updateHeadStatus runs,
                                // because that method loads the image from this field.
                                headImageUrl = mMsg.optString("head_image_new");
                                updateHeadStatus(healthStatus);

                                if (AppUser.getInstance().getUser().getSex() == 1) {
                                    // 男
                                    identificationLayout.setBackgroundResource(R.drawable.bg_noble_entrance);

                                    // Keeps the cached AppUser noble value in step with the
                                    // server. Below, 0 means no noble status and any other value
                                    // counts as noble.
                                    int noble = mMsg.optInt("noble");
                                    if (noble != AppUser.getInstance().getUser().getNoble()) {
                                        AppUser.getInstance().getUser().setNoble(noble);
                                    }
                                    // Noble 0 hides the expiry line, the circle and the crown; any
                                    // non-zero value shows all three.
                                    if (noble == 0) {
                                        identificationStatus.setText("成为贵族");
                                        identificationTime.setVisibility(View.GONE);
                                        circleView.setVisibility(View.GONE);
                                        crownIcon.setVisibility(View.GONE);
                                    } else {
                                        identificationStatus.setText("我的贵族");
                                        identificationTime.setVisibility(View.VISIBLE);
                                        int nobleType = mMsg.optInt("noble_consume_type");
                                        // noble_consume_type 25 gets a fixed sentence with no
                                        // date; any other type places noble_over_time, exactly as
                                        // the server sent it, inside the expiry sentence.
                                        if (nobleType == 25) {
                                            identificationTime.setText("您已成为终生贵族");
                                        } else {
                                            String nobleOverTime = mMsg.optString("noble_over_time");
                                            identificationTime.setText("您的贵族特权将于 " + nobleOverTime + " 到期");
                                        }
                                        circleView.setVisibility(View.VISIBLE);
                                        crownIcon.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    identificationLayout.setBackgroundResource(R.drawable.bg_identification);
                                    identificationTime.setVisibility(View.GONE);
                                    // Only is_identity 1 changes the status text; any other value
                                    // leaves the text the view already holds.
                                    if (mMsg.optInt("is_identity") == 1) {
                                        identificationStatus.setText("已通过实名认证");
                                    }
                                }
                                // Runs for both sexes. optString gives an empty string for a
                                // missing gift_count, so the view then shows only the coin suffix.
                                String giftCountStr = mMsg.optString("gift_count");
                                goldCount.setText(giftCountStr + "金币");
                            }

                            break;


                    }
                }
            }
        });

        // Called right after the request is issued, outside the callback, so level and experience
        // come from the cached AppUser and not from this response.
        refreshRank();

    }

    private void updateHeadStatus(String statusStr) {
        // The fallback head drawable follows the cached sex and is passed to ImageHelper with the
        // URL.
        int defaultHeadImg = AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_male : R.drawable.ic_head_female;

        ImageHelper.loadCircleImage(headImageUrl, userPhoto, defaultHeadImg);

        // Status "0" and "3" hide the badge; "1" and "2" show it with their own text. Any other
        // string, such as the empty default from onUploadResult, leaves the badge as it was.
        // statusStr must not be null, because switching on a null String throws, but both callers
        // pass optString results.
        switch (statusStr) {
            case "0":
                avatarStatus.setVisibility(View.GONE);
                break;
            case "1":
                avatarStatus.setText("审核中");
                avatarStatus.setVisibility(View.VISIBLE);
                break;
            case "2":
                avatarStatus.setText("审核失败");
                avatarStatus.setVisibility(View.VISIBLE);
                break;
            case "3":
                avatarStatus.setVisibility(View.GONE);
                break;
            default:

        }
    }

    /**
     * Uses the fragment's own startActivityForResult, so the result comes back to this fragment's
     * onActivityResult with the same request code.
     */
    private void jumpForResult(final Class<?> cls, final int requestCode) {
        Intent intent = new Intent(getActivity(), cls);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 34 comes from the profile screen opened by the info row and updates the nickname
        // only when data is returned. Code 35 is consumed without action, and every other code is
        // passed to CameraCore's camera or gallery flow.
        switch (requestCode) {
            case 34:
                // get new nick
                if (data != null) {
                    String newNick = data.getStringExtra("nick_name");
                    nick.setText(newNick);
                }
                break;
            case 35:
                break;
            default:
                cameraCore.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void refreshRank() {
        // RankHelper turns the cached sex, level and experience into HTML progress text and a
        // badge background; the level number itself is written on the badge.
        int level = AppUser.getInstance().getUser().getLevel();
        int sex = AppUser.getInstance().getUser().getSex();
        int exp = AppUser.getInstance().getUser().getExp();
        AppLog.e("aaa", "exp:" + exp);
        String exp_next = RankHelper.getHelper().getRankExperienceBy(getActivity(), sex, level, exp);
        expNext.setText(Html.fromHtml(exp_next));
        int resId = RankHelper.getHelper().getRankIconBy(level, sex);
        rankLevel.setText("" + level);
        rankLevel.setBackgroundResource(resId);

    }

    private void uploadAvatar(final Uri uri) {

        // A null URI ends with an error toast before the loading dialog is shown, so no dialog is
        // left open.
        if (uri == null) {
            ApplicationUtil.showToast(getActivity(), "系统发生了未知错误");
            return;
        }

        // The loading dialog shown here is dismissed only in uploadFail or onUploadResult. The
        // catch covers only exceptions thrown while these calls start, not failures reported later
        // through callbacks.
        try {
            ApplicationUtil.createLoadingDialog(getActivity()).show();
            QiNiuManager.getInstance().token(getActivity(), new QiNiuManager.TokenCallBack() {
                @Override
                public void tokenSuccess(String token) {
                    // Passes only the URI's path component as the file to upload under the
                    // "headImg" key.
                    QiNiuManager.getInstance().uploadHead(token, "headImg", uri.getPath(), new QiNiuManager.UploadCallBack() {
                        @Override
                        public void uploadSuccess(String resultUrl) {
                            // The URL returned by the storage upload is then registered with the
                            // app server, together with the user id and the session id.
                            AsyncHttpHelper.RequestParams requestParams = new AsyncHttpHelper.RequestParams();
                            requestParams.put("uid", AppUser.getInstance().getUser().getId() + "");
                            requestParams.put("session_id", PayConfig.getSESSION_ID());
                            requestParams.put("image_url", resultUrl);

                            AppAsyncHttpHelper.httpsPost("/app/user/upload.php", requestParams, new AsyncHttpHelper.OnHttpListener() {
                                @Override
                                public void onHttpListener(boolean isOk, Object obj) {
                                    handleUploadResponse(isOk, (JSONObject) obj);
                                }
                                public void handleUploadResponse(boolean result, JSONObject response) {
                                    onUploadResult(result, response);
                                }
                            });
                        }

                        @Override
                        public void uploadFail(int errorCode, String msg) {
                            AppLog.e("aaa", "errorCode:" + errorCode);
                            AppLog.e("aaa", "errorMessage:" + msg);
                            ApplicationUtil.dismissLoadingDialog();
                            ApplicationUtil.showToast(getActivity(), "获取图片失败,请重试");
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUploadResult(boolean result, JSONObject response) {
        // The dialog is dismissed first, so every outcome below, a JSON exception included, closes
        // it.
        ApplicationUtil.dismissLoadingDialog();
        if (result) {
            int code = response.optInt("code");
            if (code == 200) {
                try {
                    // getJSONObject and getInt throw when data, result or msg is missing; the
                    // catch below only logs it and shows no toast.
                    JSONObject jdata = response.getJSONObject("data");
                    int result_int = jdata.getInt("result");
                    // Only result 1 counts as success. For example, a response with
                    // head_image_status "1" stores the new URL, redraws the avatar and shows the
                    // under-review badge.
                    if (result_int == 1) {
                        JSONObject msgObject = jdata.getJSONObject("msg");
                        headImageUrl = msgObject.optString("head_image_new", "");

                        String statusStr = msgObject.optString("head_image_status", "");
                        updateHeadStatus(statusStr);

                        ApplicationUtil.showToast(getActivity(), "头像上传成功");
                    } else {
                        ApplicationUtil.showToast(getActivity(), "上传头像失败，请重新上传");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A non-200 code shows the server's desc text, or a fixed fallback when desc is
                // absent.
                ApplicationUtil.showToast(getActivity(), response.optString("desc", "服务器异常"));
            }
        } else {
            ApplicationUtil.showToast(getActivity(), "网络异常");
        }
    }


    @Override
    public void onClick(View v) {
        // Assigned only in the cases that pass extras; the other cases pass null to
        // jumpToActivity.
        Bundle bundle;
        switch (v.getId()) {
            case R.id.img_personal_user_photo:
                showPhotoDialog();
                break;
            case R.id.rl_call_log_info:
                ApplicationUtil.jumpToActivity(getActivity(), CallLogActivity.class, null);
                break;
            case R.id.iv_rank_level:
                ApplicationUtil.jumpToActivity(getActivity(), AboutRankActivity.class, null);
                break;
            case R.id.tv_parent_visitor:
                ApplicationUtil.jumpToActivity(getActivity(), AboutVisitorActivity.class, null);
                break;
            case R.id.tv_parent_follower:
                ApplicationUtil.jumpToActivity(getActivity(), AboutFollowActivity.class, null);
                break;
            case R.id.rl_withdraw_money:
                // Withdrawal needs isBinding "1" (otherwise phone binding opens), then identity 1
                // (otherwise the verify dialog opens). equals is called on getIsBinding(), so that
                // value must not be null.
                if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {
                    if (AppUser.getInstance().getUser().getIdentity() == 1) {
                        // No Alipay account yet: binding it comes first and leads on to withdrawing.
                        ApplicationUtil.jumpToActivity(getActivity(), TextUtils.isEmpty(AppUser.getInstance().getUser().getAliPayId())
                                ? BindAliActivity.class : WithdrawActivity.class, null);
                    } else {
                        showVerifyDialog();
                    }
                } else {
                    ApplicationUtil.jumpToActivity(getActivity(), BindPhoneActivity.class, null);
                }

                break;
            case R.id.rl_balance:
                // Same two checks as withdrawal, but a verified user goes straight to the income
                // screen with no Alipay check.
                if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {
                    if (AppUser.getInstance().getUser().getIdentity() == 1) {
                        ApplicationUtil.jumpToActivity(getActivity(), IncomeActivity.class, null);
                    } else {
                        showVerifyDialog();
                    }
                } else {
                    ApplicationUtil.jumpToActivity(getActivity(), BindPhoneActivity.class, null);
                }

                break;
            case R.id.rl_parent_info:
                // Opened for result with code 34, so the edited nickname returns through
                // onActivityResult without waiting for the next profile load.
                jumpForResult(PersonalActivity.class, 34);
                break;
            case R.id.rl_parent_photos:
                ApplicationUtil.jumpToActivity(getActivity(), AlbumActivity.class, null);
                break;
            case R.id.rl_mine_videos:
                ApplicationUtil.jumpToActivity(getActivity(), MineVideosActivity.class, null);
                break;
            case R.id.rl_parent_require:
                ApplicationUtil.jumpToActivity(getActivity(), AboutFriendActivity.class, null);
                break;
            case R.id.rl_parent_settings:
                ApplicationUtil.jumpToActivity(getActivity(), SettingActivity.class, null);
                break;

            case R.id.rl_gold:
                bundle = new Bundle();
                // The coin row opens membership with order_from_type 10.
                bundle.putInt("order_from_type", 10);
                ApplicationUtil.jumpToActivity(getActivity(), MembershipActivity.class, bundle);
                break;
            case R.id.ll_identification:
            case R.id.rl_buy_vip:
                // The identification panel and the VIP row share this case. Sex 1 opens the noble
                // screen with order_from_type 12, and every other value opens membership with no
                // extras.
                if (AppUser.getInstance().getUser().getSex() == 1) {
                    bundle = new Bundle();
                    bundle.putInt("order_from_type", 12);
                    ApplicationUtil.jumpToActivity(getActivity(), NobleActivity.class, bundle);
                } else {
                    ApplicationUtil.jumpToActivity(getActivity(), MembershipActivity.class, null);
                }
                break;

            case R.id.rl_account_security:
                ApplicationUtil.jumpToActivity(getActivity(), AccountSecurityActivity.class, null);
                break;
            case R.id.rl_earn_plan:
                ApplicationUtil.jumpToActivity(getActivity(), EarnPlanActivity.class, null);
                break;
        }

    }



    private void showPhotoDialog() {

        // Item position 0 goes through the camera permission check; any other position opens the
        // album picker straight away.
        new PhotoDialog(getActivity())
                .setTitle("选择图片")
                .setItems(new String[]{"拍照", "相册"})
                .setOnActionClickListener(new PhotoDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int position) {
                        if (position == 0) {
                            checkCameraPermission();
                        } else {
                            chooseFromAlbum();
                        }
                    }
                }).show();
    }

    private void chooseFromAlbum() {
        // Both pickers create a fresh target URI before handing it to CameraCore, but only when
        // ApplicationUtil reports an SD card; otherwise a toast is shown and nothing starts.
        if (ApplicationUtil.hasSDCard()) {
            photoUri = ImageHelper.createOriginalImageUri();
            cameraCore.takeGalleryCropAvatar(photoUri);
        } else {
            ApplicationUtil.showToast(getActivity(), "请检查SD卡是否可用");
        }
    }


    /**
     * Reached only once camera permission is granted, either from checkCameraPermission or from
     * onRequestPermissionsResult.
     */
    private void takePhoto() {
        if (ApplicationUtil.hasSDCard()) {
            photoUri = ImageHelper.createOriginalImageUri();
            cameraCore.takeCameraCropAvatar(photoUri);
        } else {
            ApplicationUtil.showToast(getActivity(), "请检查SD卡是否可用");
        }
    }

    private void checkCameraPermission () {
        // If permission is granted, the photo starts at once. If not, and Android says a rationale
        // should be shown, a dialog explains first and only Allow sends the request; otherwise
        // request code 2 is sent directly. The fragment's requestPermissions is used, so the
        // answer arrives in this fragment's onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                new AlertDialog.Builder(getActivity())
                        .setMessage("You need to allow access to Camera")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                        new String[] {Manifest.permission.CAMERA}, 2);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else {
                requestPermissions(
                        new String [] {Manifest.permission.CAMERA}, 2);
            }
        } else {
           takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 2 starts the photo only when the first result is granted; a denial or an empty
        // result array does nothing. Every other code goes to the superclass.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("***","SettingFragment onHiddenChanged hidden: " + hidden);
        // A fragment switched with hide and show gets no onResume, so the profile is fetched again
        // here when the page becomes visible.
        if (!hidden) {
            loadUserInfo();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void showVerifyDialog() {
        new ThemeDialog(getActivity())
                .setMessageTips("认证成功才能获得收益")
                .setItems(new String[]{"再考虑下", "马上认证"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {

                    @Override
                    public void onActionClick(int position) {
                        // Position 1 opens identity verification; position 0 only closes the
                        // dialog.
                        if (position == 1) {
                            ApplicationUtil.jumpToActivity(getActivity(), FemaleVerifyActivity.class, null);
                        }
                    }
                })
                .show();

    }

    @Override
    public void onSuccess(Uri path, int reqCode) {
        // CameraCore reports the cropped image here; reqCode is ignored, the URI is kept in
        // photoUri and the upload starts right away.
        photoUri = path;
        uploadAvatar(path);
    }

    @Override
    public void onFail(String msg) {
        // CameraCore failures reach the user as a toast with the message it supplies.
        ApplicationUtil.showToast(getActivity(), msg);
    }

}
