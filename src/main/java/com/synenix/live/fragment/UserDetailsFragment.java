/*
 * Fills a profile-details screen from one JSON string passed in as a fragment argument.
 * getInstance stores the string under "msg", onCreateView reads it back and binds the views in
 * initViews, then initData parses the JSON and writes each labelled field. Fixed defaults stand in
 * where values are missing or out of range. The sex field decides whether the bust,
 * connection-rate and contact rows are shown, and tapping the contact row opens one of two dialogs
 * depending on whether the current AppUser's noble flag equals 1.
 */
package com.synenix.live.fragment;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AppUser;
import com.synenix.live.NobleActivity;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：个人资料
 */
public class UserDetailsFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Raw JSON profile text read from the arguments; initData parses it again on each call.
   */
  private String userInfo;
  private TextView tvSignature;
  private TextView tvHeight;
  private TextView tvWeight;
  private TextView tvAge;
  private TextView tvBust;
  private TextView tvConstellation;
  private TextView tvHometown;
  private TextView tvRate;
  private RelativeLayout rlCheckWeixin;
  /**
   * Sex value from the JSON; it starts empty so it is non-null before initData runs.
   */
  private String sex = "";
  /**
   * Contact id, read only in the female branch of initData and then shown or copied by the dialog
   * in onClick.
   */
  private String weixin;

  public static UserDetailsFragment getInstance(String userInfo) {
    UserDetailsFragment mUserDetailsFragment = new UserDetailsFragment();
    Bundle bundle = new Bundle();
    bundle.putString("msg", userInfo);
    mUserDetailsFragment.setArguments(bundle);
    return mUserDetailsFragment;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_details, container, false);
    // Arguments are absent when the fragment is created without getInstance; userInfo then stays
    // null.
    Bundle bundle = getArguments();
    if (bundle != null) {
      userInfo = bundle.getString("msg");
    }
    // Views must be bound before initData, because initData writes straight into them.
    initViews(view);
    initData();
    return view;
  }

  private void initViews(View view) {
    tvSignature = (TextView) view.findViewById(R.id.tv_signature);
    tvHeight = (TextView) view.findViewById(R.id.tv_height);
    tvWeight = (TextView) view.findViewById(R.id.tv_weight);
    tvAge = (TextView) view.findViewById(R.id.tv_age);
    tvBust = (TextView) view.findViewById(R.id.tv_bust);
    tvConstellation = (TextView) view.findViewById(R.id.tv_constellation);
    tvHometown = (TextView) view.findViewById(R.id.tv_hometown);
    tvRate = (TextView) view.findViewById(R.id.tv_rate);
    rlCheckWeixin = (RelativeLayout) view.findViewById(R.id.rl_check_weixin);
    rlCheckWeixin.setOnClickListener(this);
  }

  public void initData() {
    try {
      JSONObject object = new JSONObject(userInfo);
      AppLog.e("aaa", "userInfo：" + object);
      // When the signature field is missing or empty, the view keeps its layout text.
      if(!TextUtils.isEmpty(object.optString("signature"))){
        tvSignature.setText(object.optString("signature"));
      }
      setHeight(object.optString("height"));
      setWeight(object.optString("weight"));
      tvAge.setText("年龄 " + object.optString("age"));
      String constellation = object.optString("constellation");
      if(!TextUtils.isEmpty(constellation)) {
        // The pattern accepts an optional sign followed only by digits, so values such as "12" or
        // "-3" get the same default label as an empty value, while any other text is shown after
        // the label.
        if(Pattern.compile("^[-\\+]?[\\d]*$").matcher(constellation).matches()){
          tvConstellation.setText("星座 摩羯座");
        }
        else{
          tvConstellation.setText("星座 " + constellation);
        }
      }
      else{
        tvConstellation.setText("星座 摩羯座");
      }
      tvHometown.setText("家乡 " + object.optString("origin_place"));
      // getString, unlike the optString calls above, throws JSONException when sex is absent, so
      // the catch below skips every step after this line.
      sex = object.getString("sex");
      if (sex.equals("女")) {
        weixin = object.optString("weixin");
        // The contact row appears only when a contact id exists.
        if (!TextUtils.isEmpty(weixin)) {
          rlCheckWeixin.setVisibility(View.VISIBLE);
        } else {
          rlCheckWeixin.setVisibility(View.GONE);
        }
        tvRate.setText("接通率 " + object.optString("connection_rate"));
        String bust = object.optString("bust");
        // An empty bust value falls back to a fixed default label.
        if(!TextUtils.isEmpty(bust)) {
          tvBust.setText("罩杯 " + bust);
        }
        else{
          tvBust.setText("罩杯 C");
        }
        tvBust.setVisibility(View.VISIBLE);
        tvRate.setVisibility(View.VISIBLE);
      } else {
        rlCheckWeixin.setVisibility(View.GONE);
        tvBust.setVisibility(View.GONE);
        tvRate.setVisibility(View.GONE);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Appends the unit only when it is missing: "170" is shown as the label plus "170cm", while
   * "170cm" is shown unchanged.
   */
  private void setHeight(String heightStr){
    if(heightStr.contains("cm")) {
      tvHeight.setText("身高 " + heightStr);
    }
    else{
      tvHeight.setText("身高 " + heightStr + "cm");
    }
  }

  private void setWeight(String weightStr){
    // The raw value goes through the user config manager's getArrangeConfigValue lookup keyed by
    // "weight", and the result is parsed as an int. A result below 40 is replaced by 60, so 35
    // shows 60kg and 55 shows 55kg; an empty input also shows 60kg.
    if(!TextUtils.isEmpty(weightStr)) {
      int weight = Integer.parseInt(LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("weight", weightStr));
      if (weight < 40) {
        tvWeight.setText("体重 60kg");
      } else {
        tvWeight.setText("体重 " + weight + "kg");
      }
    }
    else {
      tvWeight.setText("体重 60kg");
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rl_check_weixin:
        // Noble users see the contact id with a copy button; other users get a prompt that leads
        // to NobleActivity.
        if (AppUser.getInstance().getUser().getNoble() == 1) {
          final Dialog dialog = new Dialog(getActivity());
          dialog.setContentView(R.layout.dialog_check_weixin);
          ((TextView) dialog.findViewById(R.id.tv_weixin)).setText("微信号：" + weixin);
          dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.cancel();
            }
          });

          dialog.findViewById(R.id.tv_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Copies the same weixin value shown in the dialog, then closes the dialog before
              // the confirmation toast.
              ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(
                  "clipboard");
              clipboardManager.setPrimaryClip(ClipData.newPlainText("text", weixin));
              dialog.dismiss();
              ApplicationUtil.showToast(getActivity(), "微信号已复制到剪贴板");
            }
          });
          dialog.show();
        } else {
          final Dialog dialog = new Dialog(getActivity());
          dialog.setContentView(R.layout.dialog_chat_force_noble);
          ((TextView) dialog.findViewById(R.id.dialog_title)).setText("只有贵族用户才可查小姐姐微信呢~");
          ((TextView) dialog.findViewById(R.id.tv_become_noble)).setText("成为贵族");
          dialog.findViewById(R.id.tv_become_noble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
              Bundle bundleNoble = new Bundle();
              // Tells NobleActivity where the purchase was opened from; the value is passed
              // through unchanged.
              bundleNoble.putInt("order_from_type", 11);
              ApplicationUtil.jumpToActivity(getActivity(), NobleActivity.class,
                  bundleNoble);
            }
          });
          dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.cancel();
            }

          });
          dialog.show();
        }
        break;
      default:
        break;
    }
  }
}
