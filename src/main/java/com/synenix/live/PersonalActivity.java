/*
 * Shows the signed-in user's profile from the AppUser singleton and lets the user edit most fields
 * through dialogs, then posts the edited values to the server. The on-screen labels are the only
 * working state: populateUserInfo fills them from the stored User, each row's dialog is given its
 * label, and submitInfo builds the request purely from label text and tags. bindViews must run
 * before populateUserInfo, because it looks up every view that later code writes to. A successful
 * save re-parses and stores the user and closes the screen with result code 34; back and the
 * header back button close it the same way without posting.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.RankHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.AreaPickerDialog;
import com.synenix.live.widget.BirthdayDialog;
import com.synenix.live.widget.ContactDialog;
import com.synenix.live.widget.NickDialog;
import com.synenix.live.widget.PickerDialog;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人资料页
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {

    /**
     * view.
     */
    private View headerBgView, statusBarView;
    private RelativeLayout headerLayout, headerContentLayout, topLayout;
    private ImageView backButton;
    private TextView confirmText;
    private ScrollView scrollView;
    private LinearLayout signatureLayout;
    private ImageView photoImage;
    /**
     * baseHeightText sits in the header summary and mirrors heightText; setHeight writes both.
     */
    private TextView uidText, sexText, baseHeightText, ageText, signatureText;
    private RelativeLayout nickLayout, sexLayout, livingPlaceLayout,
            heightLayout, incomeLayout, marriedLayout, bustLayout,
            educationLayout, professionLayout, birthdayLayout,
            weightLayout, constellationLayout;
    private TextView infoNickText, infoSexText, bustText, livingPlaceText,
            heightText, incomeText, marriedText;
    /**
     * The *ShowText labels hold the contact visibility choice as an Integer tag, which submitInfo
     * sends as qq_show, weixin_show and phone_show.
     */
    private RelativeLayout qqLayout, weixinLayout, phoneLayout;
    private TextView qqShowText, qqText, weixinShowText, weixinText, phoneShowText,
            phoneText, educationText, professionText, birthdayText, weightText, constellationText;
    private TextView infoNeededText, contactNeededText, detailsNeededText;
    private TextView rankLevelText;

    /**
     * 选择器
     */
    private PickerDialog pickerDialog;



    /**
     * Avatar review states matched in loadAvatar. Because they are final Strings with literal
     * values, they are compile-time constants and can serve as switch case labels.
     */
    private final String avatarStatusNone = "0";
    private final String avatarStatusPass = "1";
    private final String avatarStatusReview = "2";

    /**
     * Indexed by the numeric show flags in setContactInfo, so a flag must be 0, 1 or 2. Indexes 1
     * and 2 show the same label, while the tag keeps the real number.
     */
    private final String[] secrecyOptions = {"公开", "保密", "保密"};

    /**
     * Starts as the female placeholder. populateUserInfo switches it to the male one for sex 1
     * before it calls loadAvatar, so that order must stay.
     */
    private int defaultAvatarRes = R.drawable.ic_head_female;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        pageName = "个人资料页";
        // The content view must be set before these lookups, and the views must be bound before
        // the populate and hint steps write to them.
        bindViews();
        populateUserInfo();
        updateCompletionHints();
        setRankLevel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null result whose code isn't 32 is handled. The "signature" extra returned by
        // SignatureActivity is copied into the label, and the super call happens only inside this
        // branch.
        if (resultCode != 32 && null != data) {
            String signature = data.getExtras().getString("signature");
            signatureText.setText(signature);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 填充用户信息到各个控件
     */
    private void populateUserInfo() {
        User user = AppUser.getInstance().getUser();
        String sexLabel;
        // Only sex 1 counts as male. Any other value gets the female label and keeps the female
        // placeholder avatar.
        if (user.getSex() == 1) {
            defaultAvatarRes = R.drawable.ic_head_male;
            sexLabel = "男";
        } else {
            sexLabel = "女";
        }

        ((TextView) findViewById(R.id.tv_personal_nick)).setText(user.getNickName());
        uidText.setText("ID:" + user.getId());
        loadAvatar(user.getAvatarStatus(), user.getAvatarUrl());
        sexText.setText(sexLabel);
        ageText.setText(user.getAge() + "岁");

        // The living place is kept as "province|city". openAreaPicker writes the same pipe format
        // and submitInfo splits on it, so all three places must agree.
        if (!TextUtils.isEmpty(user.getProvince())) {
            livingPlaceText.setText(user.getProvince());
        }
        if (!TextUtils.isEmpty(user.getCity())) {
            livingPlaceText.append("|" + user.getCity());
        }

        signatureText.setText(user.getSignature());
        infoNickText.setText(user.getNickName());
        infoSexText.setText(sexLabel);

        // The bust row appears only for sex 2, defaulting to "C" when empty. A sex value other
        // than 1 or 2 is labelled female but gets no bust row.
        if (user.getSex() == 2) {
            if (!TextUtils.isEmpty(user.getBust())) {
                bustText.setText(user.getBust());
            } else {
                bustText.setText("C");
            }
            bustText.setOnClickListener(this);
            bustLayout.setVisibility(View.VISIBLE);
        } else {
            bustLayout.setVisibility(View.GONE);
        }

        setHeight(user.getHeight());

        String[] incomes = LokApp.getInstance().getUserConfigManager().getConfigArray("income");
        String[] marrieds = LokApp.getInstance().getUserConfigManager().getConfigArray("marry");
        String[] educations = LokApp.getInstance().getUserConfigManager().getConfigArray("education");
        String[] jobs = LokApp.getInstance().getUserConfigManager().getConfigArray("job");
        // Income and marriage are stored as 1-based indexes into the config arrays: an income of
        // "3" shows incomes[2]. The value must be a numeric string, or parseInt throws. The raw
        // value is kept as the tag.
        incomeText.setText(incomes[Integer.parseInt(user.getIncome()) - 1]);
        incomeText.setTag(user.getIncome());
        marriedText.setText(marrieds[Integer.parseInt(user.getMarried()) - 1]);
        marriedText.setTag(user.getMarried());

        // An empty education falls back to the third config entry. The tag still receives the raw
        // value, which may be empty.
        if (!TextUtils.isEmpty(user.getEducation())) {
            educationText.setText(educations[Integer.parseInt(user.getEducation()) - 1]);
        } else {
            educationText.setText(educations[2]);
        }
        educationText.setTag(user.getEducation());


        // An empty job falls back to jobs[3], and unlike the other picker rows, no tag is set.
        if (!TextUtils.isEmpty(user.getJob())) {
            professionText.setText(jobs[Integer.parseInt(user.getJob()) - 1]);
        } else {
            professionText.setText(jobs[3]);
        }

        setWeight(user.getWeight());

        if (!TextUtils.isEmpty(user.getBirthday())) {
            birthdayText.setText(user.getBirthday());
        } else {
            birthdayText.setText("1991-01-01");
        }

        String constellation = user.getConstellation();
        if (!TextUtils.isEmpty(constellation)) {
            // The pattern accepts an optional sign followed by any digits, so a purely numeric
            // constellation value is replaced by the fixed label rather than shown as a number.
            if (Pattern.compile("^[-\\+]?[\\d]*$").matcher(constellation).matches()) {
                constellationText.setText("摩羯座");
            } else {
                constellationText.setText("" + constellation);
            }
        } else {
            constellationText.setText("摩羯座");
        }

        // The three show flags must be numeric strings; each becomes an index into secrecyOptions.
        setContactInfo(user, Integer.parseInt(user.getQQShow()), Integer.parseInt(user.getWeiXinShow()), Integer.parseInt(user.getPhoneShow()));
    }

    /**
     * A null height leaves both labels unchanged. Otherwise "cm" is added only when missing, so
     * "170" and "170cm" both display "170cm".
     */
    private void setHeight(String height) {
        if (height != null) {
            if (height.contains("cm")) {
                heightText.setText(height);
                baseHeightText.setText(height);
            } else {
                heightText.setText(height + "cm");
                baseHeightText.setText(height + "cm");
            }
        }
    }

    /**
     * The stored weight goes through the "weight" arrange config and must parse as an int. Results
     * under 40, and an empty weight, show "60kg"; a result of 55 shows "55kg". The floor of 40
     * matches the lowest entry built by buildWeightOptions.
     */
    private void setWeight(String weight) {
        if (!TextUtils.isEmpty(weight)) {
            int index = Integer.parseInt(LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("weight", weight));
            if (index < 40) {
                weightText.setText("60kg");
            } else {
                weightText.setText(index + "kg");
            }
        } else {
            weightText.setText("60kg");
        }
    }

    //设置QQ、微信和手机
    private void setContactInfo(User user, int QQShow, int weiXinShow, int phoneShow) {
        // The text shows the visibility label and the tag keeps the numeric flag. The contact
        // value itself goes into the separate text label, which is forced visible.
        qqShowText.setText(secrecyOptions[QQShow]);
        qqShowText.setTag(QQShow);
        qqText.setText(user.getQQ());
        qqText.setVisibility(View.VISIBLE);

        weixinShowText.setText(secrecyOptions[weiXinShow]);
        weixinShowText.setTag(weiXinShow);
        weixinText.setText(user.getWeixin());
        weixinText.setVisibility(View.VISIBLE);

        phoneShowText.setText(secrecyOptions[phoneShow]);
        phoneShowText.setTag(phoneShow);
        phoneText.setText(user.getPhone());
        phoneText.setVisibility(View.VISIBLE);
    }

    private void loadAvatar(String status, String imageUrl) {
        // A switch on a String throws NullPointerException when the status is null. Status "0"
        // loads an empty URL so only the placeholder shows; every other status loads imageUrl with
        // the placeholder as fallback.
        switch (status) {
            case avatarStatusNone:
                ImageHelper.loadCircleImage("", photoImage, defaultAvatarRes);
                break;
            case avatarStatusPass:
                ImageHelper.loadCircleImage(imageUrl, photoImage, defaultAvatarRes);
                break;
            case avatarStatusReview:
                ImageHelper.loadCircleImage(imageUrl, photoImage, defaultAvatarRes);
                break;
            default:
                ImageHelper.loadCircleImage(imageUrl, photoImage, defaultAvatarRes);
                break;
        }
    }


    /**
     * 初始化页面的view
     */
    private void bindViews() {
        headerBgView = findViewById(R.id.view_header_bg);
        statusBarView = findViewById(R.id.status_bar_view);
        headerLayout = (RelativeLayout) findViewById(R.id.rl_header);
        headerContentLayout = (RelativeLayout) findViewById(R.id.rl_header_content);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        confirmText = (TextView) findViewById(R.id.header_tv_confirm);
        scrollView = (ScrollView) findViewById(R.id.scroll_view_per);
        signatureLayout = (LinearLayout) findViewById(R.id.ll_signature);
        photoImage = (ImageView) findViewById(R.id.img_my_photo);
        uidText = (TextView) findViewById(R.id.tv_my_uid);
        sexText = (TextView) findViewById(R.id.tv_base_sex);
        baseHeightText = (TextView) findViewById(R.id.tv_base_height);
        ageText = (TextView) findViewById(R.id.tv_base_age);
        signatureText = (TextView) findViewById(R.id.tv_signature);
        nickLayout = (RelativeLayout) findViewById(R.id.rl_info_nick);
        sexLayout = (RelativeLayout) findViewById(R.id.rl_info_sex);
        heightLayout = (RelativeLayout) findViewById(R.id.rl_info_height);
        livingPlaceLayout = (RelativeLayout) findViewById(R.id.rl_living_place);
        incomeLayout = (RelativeLayout) findViewById(R.id.rl_info_income);
        marriedLayout = (RelativeLayout) findViewById(R.id.rl_info_married);
        bustLayout = (RelativeLayout) findViewById(R.id.rl_details_bust);
        educationLayout = (RelativeLayout) findViewById(R.id.rl_details_education);
        professionLayout = (RelativeLayout) findViewById(R.id.rl_details_profession);
        birthdayLayout = (RelativeLayout) findViewById(R.id.rl_details_birthday);
        weightLayout = (RelativeLayout) findViewById(R.id.rl_details_weight);
        constellationLayout = (RelativeLayout) findViewById(R.id.rl_details_constellation);
        infoNickText = (TextView) findViewById(R.id.tv_info_nick);
        infoSexText = (TextView) findViewById(R.id.tv_info_sex);
        bustText = (TextView) findViewById(R.id.tv_details_bust);
        livingPlaceText = (TextView) findViewById(R.id.tv_info_living_place);
        heightText = (TextView) findViewById(R.id.tv_info_height);
        incomeText = (TextView) findViewById(R.id.tv_info_income);
        marriedText = (TextView) findViewById(R.id.tv_info_married);
        qqLayout = (RelativeLayout) findViewById(R.id.rl_qq);
        weixinLayout = (RelativeLayout) findViewById(R.id.rl_weixin);
        phoneLayout = (RelativeLayout) findViewById(R.id.rl_phone);
        qqShowText = (TextView) findViewById(R.id.tv_contact_qq);
        qqText = (TextView) findViewById(R.id.tv_contact_qq_txt);
        weixinShowText = (TextView) findViewById(R.id.tv_contact_weixin);
        weixinText = (TextView) findViewById(R.id.tv_contact_weixin_txt);
        phoneShowText = (TextView) findViewById(R.id.tv_contact_phone);
        phoneText = (TextView) findViewById(R.id.tv_contact_phone_txt);
        educationText = (TextView) findViewById(R.id.tv_details_education);
        professionText = (TextView) findViewById(R.id.tv_details_profession);
        birthdayText = (TextView) findViewById(R.id.tv_details_birthday);
        weightText = (TextView) findViewById(R.id.tv_details_weight);
        infoNeededText = (TextView) findViewById(R.id.tv_info_needed);
        contactNeededText = (TextView) findViewById(R.id.tv_contact_needed);
        detailsNeededText = (TextView) findViewById(R.id.tv_details_needed);
        // This view is a TextView: setRankLevel sets both a background icon and a text on it.
        rankLevelText = (TextView) findViewById(R.id.iv_rank_level);
        constellationText = (TextView) findViewById(R.id.tv_details_constellation);

        confirmText.setVisibility(View.VISIBLE);

        // Every registered view routes to the single onClick switch. The bust label itself is
        // registered separately in populateUserInfo, and only for sex 2.
        backButton.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        signatureText.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        livingPlaceLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        incomeLayout.setOnClickListener(this);
        marriedLayout.setOnClickListener(this);
        bustLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        educationLayout.setOnClickListener(this);
        professionLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        constellationLayout.setOnClickListener(this);

        // initStatusBarColor resolves the transparent color resource. A non-zero value tints the
        // status bar; zero falls back to the placeholder-view approach in setCustomStatusBar.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(PersonalActivity.this);

        // 20dp is the fallback when the platform "status_bar_height" dimen isn't found, since
        // getIdentifier returns 0 for a missing resource.
        int statusBarHeight = ApplicationUtil.dip2px(20.0f);
        int rid = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (rid > 0) {
            statusBarHeight = getResources()
                    .getDimensionPixelSize(rid);
        }
        RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerLayout
                .getLayoutParams();
        // The header grows by the status bar height so its 46dp content area sits below the bar.
        // For example, a 63px bar plus 46dp at density 3 (138px) gives 201px, and the content is
        // padded down by the same 63px.
        headerParams.height = statusBarHeight + ApplicationUtil.dip2px(46.0f);
        headerLayout.setLayoutParams(headerParams);

        headerContentLayout.setPadding(headerContentLayout.getPaddingLeft(), statusBarHeight, headerContentLayout.getPaddingRight(), headerContentLayout.getPaddingBottom());

        // View.setOnScrollChangeListener needs API 23. On older devices no listener is set and the
        // header background's alpha is never changed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY,
                                           int oldScrollX, int oldScrollY) {
                    int loc[] = new int[2];
                    topLayout.getLocationOnScreen(loc);
                    int x = loc[0];
                    int y = loc[1];
                    // While topLayout's top is still below the screen top, the header background
                    // stays fully transparent. Past that point, alpha is scrollY*2/1000 capped at
                    // 1: scrollY 250 gives 0.5, and 500 or more gives 1. scrollY*2 is computed as
                    // an int before the float division.
                    if (y > 0) {
                        headerBgView.setAlpha(0f);
                    } else {
                        float fa = scrollY * 2 / 1000f;
                        float alpha = fa > 1 ? 1 : fa;
                        headerBgView.setAlpha(alpha);
                    }
                }
            });
        }
    }


    /**
     * 状态栏颜色
     */
    public int initStatusBarColor() {
        return getResources().getColor(R.color.transparent);
    }


    public void setCustomStatusBar() {
        // Runs only above KitKat. The placeholder view's params are cast to
        // LinearLayout.LayoutParams, so its parent in the layout must be a LinearLayout.
        // requestLayout is needed for the new height to take effect.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int height = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            para.height = height;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0f);
        }
    }

    /**
     * 修改签名
     */
    private void openSignatureEditor() {
        Intent it = new Intent(PersonalActivity.this, SignatureActivity.class);
        Bundle bd = new Bundle();
        // The current label text is passed in so the editor starts from it. The result, with
        // request code 0, comes back through onActivityResult.
        bd.putString("signature", signatureText.getText().toString());
        it.putExtras(bd);
        startActivityForResult(it, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                // Leaves without posting anything, so edits not yet submitted are dropped.
                finishWithResult();
                break;
            case R.id.header_tv_confirm:
                submitInfo();
                break;
            case R.id.tv_signature://签名
                openSignatureEditor();
                break;
            case R.id.rl_info_nick://昵称
                showNickDialog(infoNickText, "昵称", infoNickText.getText().toString());
                break;
            case R.id.rl_info_sex://性别
                // Sex and, further down, constellation are read-only here; tapping their rows only
                // shows a toast.
                ApplicationUtil.showToast(this, "性别无法修改");
                break;
            case R.id.rl_info_height://身高
                showPicker(heightText, "height", getResources().getString(R.string.height_picker_dialog_title));
                break;
            case R.id.rl_living_place://居住地
                openAreaPicker();
                break;
            case R.id.rl_info_income://月收入
                showPicker(incomeText, "income", getResources().getString(R.string.earning_picker_dialog_title));
                break;
            case R.id.rl_info_married://婚姻状况
                showPicker(marriedText, "marry", getResources().getString(R.string.married_picker_dialog_title));
                break;
            case R.id.rl_qq://qq
            case R.id.tv_contact_qq://qq隐私设置
                // The row and its visibility label open the same dialog, which gets both the value
                // label and the visibility label. Each contact type passes its own number as the
                // dialog's second constructor argument.
                showContactDialog(qqText, qqShowText, "QQ", qqText.getText().toString(), 13);
                break;
            case R.id.rl_weixin://微信
            case R.id.tv_contact_weixin://微信隐私设置
                showContactDialog(weixinText, weixinShowText, "微信", weixinText.getText().toString(), 20);
                break;
            case R.id.rl_phone://电话
            case R.id.tv_contact_phone://电话隐私设置
                showContactDialog(phoneText, phoneShowText, "手机", phoneText.getText().toString(), 11);
                break;
            case R.id.rl_details_education://学历
                showPicker(educationText, "education", getResources().getString(R.string.degree_picker_dialog_title));
                break;
            case R.id.rl_details_profession://职业
                showPicker(professionText, "job", getResources().getString(R.string.career_picker_dialog_title));
                break;
            case R.id.rl_details_birthday://生日
                showBirthdayPicker();
                break;
            case R.id.rl_details_weight://体重
                showPicker(weightText, "weight", getResources().getString(R.string.weight_picker_dialog_title));
                break;
            case R.id.rl_details_bust://胸围
            case R.id.tv_details_bust://胸围
                showPicker(bustText, "bust", getResources().getString(R.string.bust_picker_dialog_title));
                break;
            case R.id.rl_details_constellation: //星座不可修改
                ApplicationUtil.showToast(this, "星座无法修改");
                break;
            default:
                break;
        }
    }


    /**
     * 提交数据
     */
    private void submitInfo() {
        // The loading dialog stays up until handleEditResult dismisses it, whatever the outcome.
        ApplicationUtil.createLoadingDialog(this).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // Every field below is taken from the labels, not from the stored User, so whatever the
        // dialogs left in the labels is what gets posted.
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("nickname", infoNickText.getText().toString());

        if (!TextUtils.isEmpty(livingPlaceText.getText().toString())) {
            // split takes a regex, so the pipe must be escaped. "A|B" sends province A and city B,
            // while text with no pipe sends an empty city.
            String[] address = livingPlaceText.getText().toString().split("\\|");
            params.put("origin_province", address[0]);
            if (address.length > 1) {
                params.put("origin_city", address[1]);
            } else {
                params.put("origin_city", "");
            }
        } else {
            params.put("origin_province", "");
            params.put("origin_city", "");
        }
        // These lookups turn the displayed text back into stored values, the reverse of the index
        // lookup in populateUserInfo. Height goes through the arrange config, the others through
        // the plain config.
        params.put("height", LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("height", heightText.getText().toString()));
        params.put("income", LokApp.getInstance().getUserConfigManager().getConfigValue("income", incomeText.getText().toString()));
        params.put("marry", LokApp.getInstance().getUserConfigManager().getConfigValue("marry", marriedText.getText().toString()));
        // QQ and phone are left out when empty, while weixin is always sent, trimmed.
        if (!TextUtils.isEmpty(qqText.getText().toString())) {
            params.put("qq", qqText.getText().toString());
        }
        params.put("qq_show", String.valueOf(qqShowText.getTag()));
        params.put("weixin", weixinText.getText().toString().trim());
        params.put("weixin_show", String.valueOf(weixinShowText.getTag()));
        if (!TextUtils.isEmpty(phoneText.getText().toString())) {
            params.put("phone", phoneText.getText().toString());
        }
        params.put("phone_show", String.valueOf(phoneShowText.getTag()));
        params.put("education", LokApp.getInstance().getUserConfigManager().getConfigValue("education", educationText.getText().toString()));
        params.put("job", LokApp.getInstance().getUserConfigManager().getConfigValue("job", professionText.getText().toString()));
        params.put("birthday", birthdayText.getText().toString());
        // Weight is sent as the label text including its unit, for example "60kg".
        if (!TextUtils.isEmpty(weightText.getText().toString())) {
            params.put("weight", weightText.getText().toString());
        }

        // Bust is sent whenever its label has text; the row's visibility is not checked.
        if (!TextUtils.isEmpty(bustText.getText().toString())) {
            params.put("bust", bustText.getText().toString());
        }

        AppAsyncHttpHelper.httpsPost("/app/user/edit_info.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isOk, Object result) {
                // The callback result is cast to JSONObject, so the helper must deliver one.
                handleEditResult(isOk, (JSONObject) result);
            }
        });
    }

    private void handleEditResult(boolean isOk, JSONObject result) {
        AppLog.e("aaa","EDIT_INFO:"+result);
        // The dismiss happens before any checks, so the dialog closes on every path.
        ApplicationUtil.dismissLoadingDialog();
        if (!isOk) {
            // A network failure keeps the activity open with the user's edits still in the labels.
            ApplicationUtil.showToast(PersonalActivity.this, "网络链接不可用");
            return;
        }
        // Only code 200 counts as success. The user is parsed here and saved on the background
        // executor, and the activity finishes without waiting for that save.
        if (result.optInt("code") == 200) {
            try {
                final JSONObject data = result.getJSONObject("data");
                AppUser.getInstance().parseUser(data);
                ApplicationUtil.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppUser.getInstance().saveUser();
                    }
                });
                ApplicationUtil.showToast(PersonalActivity.this, "保存成功");
                finishWithResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // The server's "desc" is shown, or a fixed message when it is missing.
            ApplicationUtil.showToast(PersonalActivity.this, result.optString("desc", "服务器君开小差"));
        }

    }

    private String[] buildWeightOptions() {
        // Builds 61 entries from 40 to 100, formatted like the label: i=0 gives "40kg" and i=60
        // gives "100kg".
        String[] newData = new String[61];
        for (int i = 0; i < 61; i++) {
            newData[i] = i + 40 + "kg";
        }
        return newData;
    }

    private String[] buildBustOptions() {
        String[] newData = new String[6];
        for (int i = 0; i < 6; i++) {
            // Codes 65 to 70 give the six letters "A" to "F"; the default bust "C" in
            // populateUserInfo is index 2.
            newData[i] = ((char) (i + 65)) + "";
        }
        return newData;
    }

    /**
     * A linear exact-match search that returns the first hit. An empty label or a label with no
     * match gives 0, so the picker opens on the first entry. For a weight label of "60kg", the
     * generated options match at index 20 (60 − 40).
     */
    private int findOptionIndex(final String[] options, final String current) {
        if (!TextUtils.isEmpty(current)) {
            int optionCount = options.length;
            for (int i = 0; i < optionCount; i++) {
                if (options[i].equals(current)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void openAreaPicker() {
        AreaPickerDialog dialog = new AreaPickerDialog(this);
        dialog.attachTargetLabel(livingPlaceText);
        dialog.setOnActionClickListener(new AreaPickerDialog.OnActionClickListener() {
            @Override
            public void onActionClick(boolean isConfirm, String provinceChoice, String cityChoice) {
                // A cancel leaves the label as it was. "不限" as the province clears the label; as
                // the city it keeps only the province, with no pipe.
                if (isConfirm) {
                    if ("不限".equals(provinceChoice)) {
                        livingPlaceText.setText("");
                    } else {
                        livingPlaceText.setText(provinceChoice);
                        if (!"不限".equals(cityChoice)) {
                            livingPlaceText.append("|" + cityChoice);
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    private void showPicker(TextView targetLabel, String type, String title) {
        String[] temp;
        // Height uses the arrange config list, weight and bust use the locally built lists, and
        // every other type uses the plain config array of the same name.
        if (type.equals("height")) {
            temp = LokApp.getInstance().getUserConfigManager().getArrangeConfigArray(type);
        } else if (type.equals("weight")) {
            temp = buildWeightOptions();
        } else if (type.equals("bust")) {
            temp = buildBustOptions();
        } else {
            temp = LokApp.getInstance().getUserConfigManager().getConfigArray(type);
        }

        int selectIndex = findOptionIndex(temp, targetLabel.getText().toString());
        /**
         * 每次打开选择弹框都重新创建一个弹框
         */
        pickerDialog = null;
        // A new dialog is built on every open and replaces the field's reference. The target label
        // is handed to it, and selectIndex preselects the entry that matches the label's current
        // text.
        pickerDialog = new PickerDialog(this);
        pickerDialog.attachTargetLabel(targetLabel);
        pickerDialog.setTitle(title);
        pickerDialog.initData(temp);
        pickerDialog.setValue(selectIndex);
        pickerDialog.show();
    }

    private void showNickDialog(TextView targetLabel, String title, String content) {
        NickDialog dialog = new NickDialog(this);
        dialog.attachTargetLabel(targetLabel);
        dialog.setTitle(title);
        dialog.setNickName(content);
        dialog.show();
    }

    private void showContactDialog(TextView targetLabelMsg, TextView targetLabelStatus, String title, String content, int length) {
        ContactDialog dialog = new ContactDialog(this, length);
        dialog.attachTargetLabelMsg(targetLabelMsg);
        dialog.attachTargetLabelStatus(targetLabelStatus);
        dialog.setTitle(title);
        dialog.setMsg(content);
        dialog.show();
    }

    /**
     * 显示生日选择控件
     */
    private void showBirthdayPicker() {
        BirthdayDialog dialog = new BirthdayDialog(this);
        dialog.attachTargetLabel(birthdayText);
        dialog.setTitle("生日");
        dialog.show();
    }

    private void finishWithResult() {
        Intent it = new Intent();
        // The nickname comes from the stored User, not the label, so after a successful save it
        // reflects the value parsed from the server. Result code 34 is set on every exit path, and
        // the activity is closed through LokApp's removeActivity.
        it.putExtra("nick_name", AppUser.getInstance().getUser().getNickName());
        setResult(34, it);
        LokApp.getInstance().removeActivity(this);
    }

    private void updateCompletionHints() {
        User user = AppUser.getInstance().getUser();
        // INVISIBLE rather than GONE keeps each hint's space in the layout. The info hint depends
        // only on living-place completeness.
        if (user.isCompleteContact()) {
            contactNeededText.setVisibility(View.INVISIBLE);
        } else {
            contactNeededText.setVisibility(View.VISIBLE);
        }
        if (user.isCompleteDetails()) {
            detailsNeededText.setVisibility(View.INVISIBLE);
        } else {
            detailsNeededText.setVisibility(View.VISIBLE);
        }
        if (user.isCompleteLivingPlace()) {
            infoNeededText.setVisibility(View.INVISIBLE);
        } else {
            infoNeededText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // super is not called, so the system back action also closes through finishWithResult and
        // returns code 34.
        finishWithResult();
    }


    private void setRankLevel() {
        int level = AppUser.getInstance().getUser().getLevel();
        int sex = AppUser.getInstance().getUser().getSex();
        // The icon is chosen from both the level and the sex and set as the background, with the
        // level number shown as text on top.
        int res = RankHelper.getHelper().getRankIconBy(level, sex);
        rankLevelText.setBackgroundResource(res);
        rankLevelText.setText(level + "");
    }


}
