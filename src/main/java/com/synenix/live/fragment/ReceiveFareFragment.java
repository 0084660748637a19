/*
 * Dialog that takes a phone number twice and submits it with the fare item's id to the phone fare
 * reward endpoint. newInstance stores the FareModel under "tag_model"; initView reads it back and
 * binds views only when it is present, so without a model the button is never wired. A successful
 * reply posts a CheckinEvent on the default EventBus and closes the dialog. The server's desc text
 * is shown as a toast whenever the reply parses.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synenix.live.R;
import com.synenix.live.bean.FareModel;
import com.synenix.live.bean.events.CheckinEvent;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveFareFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Model from the arguments; supplies the id sent to the server and the amount formatted into
     * the title.
     */
    private FareModel fare;

    private TextView titleView;
    private EditText phoneInput;
    private EditText confirmPhoneInput;
    private Button receiveButton;
    private TextView signHintView;

    public static ReceiveFareFragment newInstance(FareModel fareModel) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("tag_model", fareModel);

        ReceiveFareFragment fragment = new ReceiveFareFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_receive_fare;
    }

    @Override
    protected void initView(Bundle bundle) {
        if (getArguments() != null)
            fare = (FareModel) getArguments().getSerializable("tag_model");

        if (fare == null)
            return;

        bindViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_receive:
                // Checks run in order (first entry empty, confirmation empty, mismatch), and each
                // shows a toast and stops before any request. The comparison is exact string
                // equality, so a trailing space makes the two numbers differ.
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    ApplicationUtil.showToast(getContext(), "手机号码不能空");
                    return;
                }
                if (TextUtils.isEmpty(confirmPhoneInput.getText())) {
                    ApplicationUtil.showToast(getContext(), "请再次输入手机号码");
                    return;
                }
                if (!phoneInput.getText().toString().equals(confirmPhoneInput.getText().toString())) {
                    ApplicationUtil.showToast(getContext(), "号码输入不一致，请检查是否输入正确");
                    return;
                }

                requestReceive();
                break;
        }
    }

    private void requestReceive() {
        // The loading dialog is closed through dismissLoadingDialog at the start of the callback,
        // before the result is checked, so it also closes on failure.
        ApplicationUtil.createLoadingDialog(getContext()).show();
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("id", fare.getId());
        // Appending "" turns the field's text into a String.
        params.put("phone", phoneInput.getText() + "");

        AppAsyncHttpHelper.httpsPost("/app/index/phone_fare_reward.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean result, Object response) {
                JSONObject jret = (JSONObject) response;
                ApplicationUtil.dismissLoadingDialog();
                // A transport failure returns without a toast.
                if (!result)
                    return;

                try {
                    // getInt, getJSONObject and getString throw JSONException on missing keys; the
                    // catch below then logs it and no toast is shown.
                    if (jret.getInt("code") == 200) {
                        JSONObject data = jret.getJSONObject("data");
                        if (data != null && data.getInt("result") == 1) {
                            EventBus.getDefault().post(new CheckinEvent());
                            ReceiveFareFragment.this.dismiss();
                        }
                    }

                    // Shown for both success and server-side refusal.
                    ApplicationUtil.showToast(getContext(), jret.getString("desc"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindViews() {
        titleView = (TextView) $(R.id.tv_receive_title);
        phoneInput = (EditText) $(R.id.et_phone);
        confirmPhoneInput = (EditText) $(R.id.et_confirm_phone);
        receiveButton = (Button) $(R.id.btn_receive);
        signHintView = (TextView) $(R.id.tv_sign_hint);

        receiveButton.setOnClickListener(this);

        // receive_title is a format string that takes the fare amount from the model.
        titleView.setText(String.format(getString(R.string.receive_title), fare.getFare()));
    }
}
