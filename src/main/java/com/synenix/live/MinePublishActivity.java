/*
 * Shows the current user's own date entry and lets them cancel it. On creation it binds the header
 * and detail views, then requests the entry by uid; the response fills the text views and stores
 * the entry's did in dateId, which the later cancel request sends. The header confirm button opens
 * a two-item dialog, and only the first item issues the cancel request. A result of 1 shows a
 * success dialog whose action sets a result intent and leaves the page. A failed request, a
 * non-200 code or a JSON error each ends in a toast.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.bean.DatingUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.SingleThemeDialog;
import com.synenix.live.widget.ThemeDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePublishActivity extends AbstractActivity implements View.OnClickListener {

    private TextView confirmButton;
    private TextView titleView;
    private TextView dateView;
    private TextView placeView;
    private TextView contentView;
    /**
     * Starts at "-1" and is replaced only once the detail response parses, so a cancel confirmed
     * before that sends "-1" as the did.
     */
    private String dateId = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_publish);
        pageName = "我的约会";
        bindHeaderViews();
        // Must run after bindHeaderViews, because onDetailLoaded writes into the text views it
        // assigns.
        setupContainer();
    }

    private void bindHeaderViews() {
        setActivityTitle("我的约会");
        confirmButton = (TextView) findViewById(R.id.header_tv_confirm);
        titleView = (TextView) findViewById(R.id.tv_title);
        dateView = (TextView) findViewById(R.id.tv_date);
        placeView = (TextView) findViewById(R.id.tv_place);
        contentView = (TextView) findViewById(R.id.tv_content);

        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        confirmButton.setText("取消约会");
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void setupContainer() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        // The listener casts the payload to JSONObject before relaying it. On a failed request
        // onDetailLoaded returns before reading data.
        AppAsyncHttpHelper.httpsGet("/app/date/my.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                relayResult(isSuccess, (JSONObject)data);
            }

            public void relayResult(boolean isSuccess, JSONObject data) {
                onDetailLoaded(isSuccess, data);
            }
        });
    }

    private void onDetailLoaded(boolean isSuccess, JSONObject data) {
        if(!isSuccess) {
            ApplicationUtil.showToast(this, "网络不太给力！");
            return;
        }
        // optInt yields -1 when "code" is absent, so a reply without a code is treated like any
        // non-200 reply and shows its "desc", or a fallback text.
        if(data.optInt("code", -1) != 200) {
            ApplicationUtil.showToast(this, data.optString("desc", "网络异常"));
            return;
        }
        try {
            JSONObject result = data.getJSONObject("data");
            // getJSONObject and getString throw JSONException rather than return null. A missing
            // "data", "msg" or any of the five fields therefore goes to the catch block, and no
            // view is updated at all.
            if (result != null) {
                JSONObject info = result.getJSONObject("msg");
                if (info != null) {
                    dateId = info.getString("did");
                    String title = info.getString("title");
                    String content = info.getString("content");
                    String place = info.getString("place");
                    String date = info.getString("date");
                    titleView.setText(title);
                    dateView.setText(date);
                    placeView.setText(place);
                    contentView.setText(content);
                    // The loading state is cleared only after all five fields were read. On any
                    // error path the page stays in its loading state.
                    setActivityLoading(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationUtil.showToast(this, data.optString("desc", "操作异常"));
        }
    }

    private void cancelDate() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("did", dateId);
        // Shown before the request starts. onCancelResponse dismisses it first, whatever the
        // outcome.
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsGet("/app/date/cancel.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object data) {
                relayResult(isSuccess, (JSONObject)data);
            }

            public void relayResult(boolean isSuccess, JSONObject data) {
                onCancelResponse(isSuccess, data);
            }
        });
    }

    private void onCancelResponse(boolean isSuccess, JSONObject data) {
        ApplicationUtil.dismissLoadingDialog();
        if(!isSuccess) {
            ApplicationUtil.showToast(this, "网络不太给力！");
            return;
        }
        if(data.optInt("code", -1) != 200) {
            ApplicationUtil.showToast(this, data.optString("desc", "网络异常"));
            return;
        }
        try {
            JSONObject result = data.getJSONObject("data");
            if (result != null) {
                int status = result.getInt("result");
                // Any status other than 1 leaves the page unchanged and shows no message.
                if(status == 1) {
                    showCancelSuccess();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ApplicationUtil.showToast(this, data.optString("desc", "操作异常"));
        }
    }

    private void showCancelSuccess() {
        SingleThemeDialog one = new SingleThemeDialog(this);
        one.setMsg("您本次的约会已成功取消！");
        one.setOnActionClickListener(new SingleThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(View view) {
                finishWithResult(true);
            }
        });
        one.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.header_tv_confirm:
                showCancelConfirm();
                break;
        }
    }

    private void showCancelConfirm() {
        ThemeDialog dialog = new ThemeDialog(this);
        dialog.setMessageTips("取消约会后，所有的用户将不能应邀您的约会?");
        dialog.setItems(new String[]{"坚决取消", "考虑下"});
        dialog.setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
            @Override
            public void onActionClick(int position) {
                // Position 0 is the first item of the array above. The other item triggers nothing
                // here.
                if(position == 0) {
                    cancelDate();
                }
            }
        }).show();
    }

    /**
     * Returns result code 38 with DATE_STATUS set to the flag and DATE_DATA holding a DatingUser
     * whose only field set is the current user's id. The back button leaves without calling this,
     * so no result is set on that path.
     */
    private void finishWithResult(boolean isCancelDate) {
        Intent intent = new Intent();
        DatingUser datingUser = new DatingUser();
        datingUser.setId(String.valueOf(AppUser.getInstance().getUser().getId()));
        intent.putExtra("DATE_STATUS", isCancelDate);
        intent.putExtra("DATE_DATA", datingUser);
        setResult(38, intent);
        LokApp.getInstance().removeActivity(this);
    }
}
