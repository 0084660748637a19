/*
 * Lets the user change their video and audio call prices. The fields are prefilled from intent
 * extras, with upper-limit hints. Saving hides the keyboard and sends both trimmed texts to the
 * price endpoint. On code 200 the values are parsed into the shared AppUser and the screen closes.
 * Any other code shows the server's desc text.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPriceActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private TextView saveText;
    private EditText videoPriceEdit;
    private EditText audioPriceEdit;
    private TextView videoHintText;
    private TextView audioHintText;
    private View statusBarView;

    /**
     * The prices shown at start. They default to 200 and 100 when the extras are missing.
     */
    private int videoPrice;
    private int audioPrice;
    /**
     * These are used only for the hint text. The entered prices are sent without being compared to
     * them.
     */
    private int videoLimitUpper;
    private int voiceLimitUpper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_price);
        initViews();
        //如果子类有设置状态栏颜色，则取子类的状态栏颜色作为状态栏颜色
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }

        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        saveText = (TextView) findViewById(R.id.header_tv_confirm);
        videoHintText = (TextView) findViewById(R.id.tv_video_hint);
        audioHintText = (TextView) findViewById(R.id.tv_audio_hint);
        videoPriceEdit = (EditText) findViewById(R.id.et_video_price);
        audioPriceEdit = (EditText) findViewById(R.id.et_audio_price);

        titleView.setText("修改收费");
        saveText.setText("保存");
        saveText.setVisibility(View.VISIBLE);

        videoPrice = getIntent().getIntExtra("video_price", 200);
        audioPrice = getIntent().getIntExtra("audio_price", 100);
        // The default is the field's own current value, which is still 0 here, so a missing extra
        // shows "(收费上限0)".
        videoLimitUpper = getIntent().getIntExtra("video_limit_upper", videoLimitUpper);
        voiceLimitUpper = getIntent().getIntExtra("voice_limit_upper", voiceLimitUpper);
        videoHintText.setText("(收费上限" + videoLimitUpper + ")");
        audioHintText.setText("(收费上限" + voiceLimitUpper + ")");

        videoPriceEdit.setText(videoPrice + "");
        audioPriceEdit.setText(audioPrice + "");
        // Puts the cursor at the end of each prefilled number.
        videoPriceEdit.setSelection(videoPriceEdit.getText().length());
        audioPriceEdit.setSelection(audioPriceEdit.getText().length());

        backButton.setOnClickListener(this);
        saveText.setOnClickListener(this);
    }

    public int initStatusBarColor() {

        return getResources().getColor(R.color.transparent);
    }

    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            params.height = statusBarHeight;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm;
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;

            case R.id.header_tv_confirm:
                //收回键盘
                imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the request is sent. Both texts are sent exactly
                // as typed, apart from trimming.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String videoText = videoPriceEdit.getText().toString().trim();
                String voiceText = audioPriceEdit.getText().toString().trim();


                submitPrices(videoText, voiceText);


                break;
            default:
                break;
        }
    }

    /**
     * The parameters are final so the callback can parse the same strings after the server
     * replies.
     */
    private void submitPrices(final String videoPrice, final String audioPrice) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("video_price", videoPrice);
        params.put("audio_price", audioPrice);
        AppAsyncHttpHelper.httpsGet("/app/paycall/price_switch.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean success, Object obj) {
                JSONObject jsonObject = (JSONObject) obj;
                onResponse(success, jsonObject);
            }

            public void onResponse(boolean success, JSONObject jsonObject) {
                Log.e("aaa", "editPrice-->" + jsonObject);
                if (!success) {
                    ApplicationUtil.showToast(EditPriceActivity.this, "网络连接不可用");
                    return;
                }
                int status = jsonObject.optInt("code");

                if (status == 200) {
                    //更新到数据
                    AppUser.getInstance().getUser().setVideoPrice(Integer.parseInt(videoPrice));
                    AppUser.getInstance().getUser().setAudioPrice(Integer.parseInt(audioPrice));
                    ApplicationUtil.showToast(EditPriceActivity.this, "保存成功");
                    LokApp.getInstance().removeActivity(EditPriceActivity.this);
                } else {
                    // If desc is missing, the JSONException is only logged and no message is
                    // shown.
                    try {
                        String description = jsonObject.getString("desc");
                        ApplicationUtil.showToastCenter(EditPriceActivity.this, description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
