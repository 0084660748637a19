/*
 * Screen that shows up to three plan slots above a paged, pull-to-refresh grid of senders.
 * onCreate wires the header, slots and grid, then starts two independent requests: the plan list,
 * behind a non-cancelable loading dialog, and the first sender page. Each plan entry in a response
 * fills the first hidden slot, and the slot keeps the plan id as its tag. Tapping a slot or an add
 * button opens ThanksSubActivity with that id, or "-1", under request code 8848, and a "MODIFY"
 * result reloads the plans. Sender pages are appended to the users list that also backs
 * SponsorAdapter, and tapping a sender opens a chat with them.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.synenix.live.adatper.SponsorAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.UserHome;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.CircleLoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThanksActivity extends BaseActivity implements View.OnClickListener {

    private View layoutNone;
    private View layoutProject;
    private View layoutPlan1;
    private View layoutPlan2;
    private View layoutPlan3;

    private TextView planText1;
    private TextView planText2;
    private TextView planText3;

    private PullToRefreshGridView gridView;
    private SponsorAdapter sponsorAdapter;
    /**
     * Shared with sponsorAdapter, so every change to it must be followed by notifyDataSetChanged
     * for the grid to match.
     */
    private List<UserHome> users;

    private CircleLoadingDialog loadingDialog;
    /**
     * Next page to request; it starts at 1 and only advances after a page that returns at least
     * one sender.
     */
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_thanks);

        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.header_tv_title);
        tvTitle.setText("获得礼物");
        TextView tvConfirm = (TextView) findViewById(R.id.header_tv_confirm);
        tvConfirm.setText("添加");
        tvConfirm.setVisibility(View.VISIBLE);
        tvConfirm.setOnClickListener(this);
        findViewById(R.id.tv_add).setOnClickListener(this);

        layoutNone = findViewById(R.id.layout_none);
        layoutProject = findViewById(R.id.layout_project);
        layoutPlan1 = findViewById(R.id.layout_1);
        layoutPlan2 = findViewById(R.id.layout_2);
        layoutPlan3 = findViewById(R.id.layout_3);
        planText1 = (TextView) findViewById(R.id.tv_1);
        planText2 = (TextView) findViewById(R.id.tv_2);
        planText3 = (TextView) findViewById(R.id.tv_3);

        gridView = (PullToRefreshGridView) findViewById(R.id.gv);


        TextView tvTips = (TextView) findViewById(R.id.tv_tips);
        tvTips.setText(Html.fromHtml(getString(R.string.text_giving_list)));

        layoutPlan1.setOnClickListener(this);
        layoutPlan2.setOnClickListener(this);
        layoutPlan3.setOnClickListener(this);

        users = new ArrayList<UserHome>();
        sponsorAdapter = new SponsorAdapter(this, users);
        gridView.setAdapter(sponsorAdapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Resetting the page and clearing the list first makes the reloaded page replace
                // the grid instead of appending to stale rows.
                page = 1;
                users.clear();
                sponsorAdapter.notifyDataSetChanged();
                loadSenderList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // No page change here, because page already points one past the last page that was
                // loaded.
                loadSenderList();
            }
        });

        loadPlanList();
        loadSenderList();
    }



    private void loadPlanList() {
        // The dialog stays up until the response handler calls hideLoading, for success and
        // failure alike.
        showLoading();
        AppAsyncHttpHelper.httpsGet("/app/earn/plan_list.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isOk, Object data) {
                handleResponse(isOk, (JSONObject) data);
            }

            private void handleResponse(boolean isOk, JSONObject data) {
                hideLoading();
                showPlanList(isOk, data);
            }
        });
    }

    private void showPlanList(boolean isOk, JSONObject data) {
        if (!isOk) {
            ApplicationUtil.showToast(this, "网络连接不可用");
            return;
        }
        // A usable response needs code 200 and a data object whose result is 1; anything else ends
        // in the toast of desc at the bottom.
        int code = data.optInt("code");
        if (code == 200) {
            JSONObject msg = data.optJSONObject("data");
            if (msg != null && msg.optInt("result") == 1) {
                JSONArray array = msg.optJSONArray("msg");
                // showPlan always fills the first hidden slot, so all three are hidden first to
                // make a reload start again from slot 1 and not keep earlier plans.
                layoutPlan1.setVisibility(View.GONE);
                layoutPlan2.setVisibility(View.GONE);
                layoutPlan3.setVisibility(View.GONE);
                if (array != null && array.length() > 0) {
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        showPlan(array.optJSONObject(i));
                    }
                } else {
                    // An empty or missing plan array shows the empty-state layout instead.
                    layoutNone.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        ApplicationUtil.showToast(this, data.optString("desc"));
    }


    private void loadSenderList() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("page", page + "");
        AppAsyncHttpHelper.httpsGet("/app/earn/sender_list.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isOk, Object data) {
                handleResponse(isOk, (JSONObject) data);
            }

            private void handleResponse(boolean isOk, JSONObject data) {
                appendSenders(isOk, data);
            }
        });
    }

    private void appendSenders(boolean isOk, JSONObject data) {
        // The response can arrive after the activity has started finishing; returning early avoids
        // touching its views.
        if (isFinishing()) {
            return;
        }
        // The pull indicator is stopped before checking success, so a failed request also ends the
        // refresh animation.
        gridView.onRefreshComplete();
        if (!isOk) {
            return;
        }
        int code = data.optInt("code");
        if (code == 200) {
            JSONObject msg = data.optJSONObject("data");
            if (msg != null && msg.optInt("result") == 1) {
                JSONArray array = msg.optJSONArray("msg");
                if (array != null && array.length() > 0) {
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            UserHome userHome = new UserHome();
                            userHome.setId(obj.optString("uid"));
                            userHome.setNickname(obj.optString("nickname"));
                            userHome.setHead_image(obj.optString("head_image"));
                            // A sender without a vip field is stored as "0", which openChat later
                            // reads as not VIP.
                            userHome.setVip(obj.optString("vip", "0"));
                            users.add(userHome);
                        }
                    }
                    // Advancing only on a non-empty page means an empty page leaves page
                    // unchanged, and the next pull-up asks for that same page again.
                    page++;
                    sponsorAdapter.notifyDataSetChanged();
                }
            }
        }

    }



    private void showLoading() {
        // Created lazily on first use and then reused for every later plan load.
        if (loadingDialog == null) {
            loadingDialog = new CircleLoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Each call places one plan; a null entry is skipped without using up a slot.
     */
    private void showPlan(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // Any plan that is placed replaces the empty state with the project layout.
        if (layoutNone.getVisibility() == View.VISIBLE) {
            layoutNone.setVisibility(View.GONE);
        }
        if (layoutProject.getVisibility() != View.VISIBLE) {
            layoutProject.setVisibility(View.VISIBLE);
        }

        // Missing fields fall back to these defaults, so an entry with no id gets "-1", the same
        // PID the add button sends for a new plan.
        String id = obj.optString("id", "-1");
        int status = obj.optInt("status", 0);
        String profit = obj.optString("profit", "0.00");
        String sucRate = obj.optString("suc_rate", "00.00%");
        // fill the first plan slot that is still hidden
        View targetView = null;
        TextView targetTextView = null;
        if (layoutPlan1.getVisibility() != View.VISIBLE) {
            targetView = layoutPlan1;
            targetTextView = planText1;
        } else if (layoutPlan2.getVisibility() != View.VISIBLE) {
            targetView = layoutPlan2;
            targetTextView = planText2;
        } else if (layoutPlan3.getVisibility() != View.VISIBLE) {
            targetView = layoutPlan3;
            targetTextView = planText3;
        }
        // When all three slots are already visible, the plan is ignored; a response with four
        // plans shows only the first three.
        if (targetView == null || targetTextView == null) {
            return;
        }
        // Status 1 shows the profit and success rate, status 2 the refusal text, and any other
        // value, including the default 0, the checking text.
        if (status == 1) {
            targetTextView.setText(Html.fromHtml(getString(R.string.text_ok, profit, sucRate)));
        } else if (status == 2) {
            targetTextView.setText(Html.fromHtml(getString(R.string.text_refuse)));
        } else {
            targetTextView.setText(Html.fromHtml(getString(R.string.text_checking)));
        }
        targetView.setVisibility(View.VISIBLE);
        // The id kept in the tag is what onClick sends as PID when this slot is tapped.
        targetView.setTag(id);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against a position past the end of the list, such as right after a pull-down
            // has cleared it.
            if (position < users.size()) {
                UserHome user = users.get(position);
                openChat(user);
            }
        }
    };

    private void openChat(UserHome user) {

        ChatUser chatUser = null;
        // The uid string must hold a plain integer, since parseInt throws NumberFormatException
        // otherwise.
        int id = Integer.parseInt(user.getId());
        // When the main activity exists, the chat manager's own target for this id is reused; a
        // new ChatUser is built from the grid entry only if none comes back.
        if (LokApp.getInstance().getMainActivity() != null) {
            chatUser = LokApp.getInstance().getMainActivity().getChatManager().getChatTarget(id);
        }
        if (chatUser == null) {
            chatUser = new ChatUser();
            chatUser.mHeadImageUrl = user.getHead_image();
            chatUser.mId = id;
            chatUser.mUserType = 0;
            chatUser.mNickname = user.getNickname();
            chatUser.mIsVip = "1".equals(user.getVip());
            chatUser.mLevel = user.getLevel();

        }
        // The prices and enabled flag are set on both reused and newly built targets, with the
        // prices read from AppUser's current user.
        chatUser.mVideoPrice = AppUser.getInstance().getUser().getVideoPrice();
        chatUser.mAudioPrice = AppUser.getInstance().getUser().getAudioPrice();
        chatUser.mEnable = true;
        Bundle b = new Bundle();
        b.putSerializable("chatTarget", chatUser);
        Intent intent = new Intent(ThanksActivity.this, ChatActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8848 is the request code used by every ThanksSubActivity launch in onClick; only a
        // "MODIFY" action triggers a reload.
        if (data != null && resultCode == RESULT_OK && requestCode == 8848) {
            String action = data.getStringExtra("ACTION");
            if ("MODIFY".equals(action)) {
                loadPlanList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                finish();
                break;
            case R.id.header_tv_confirm:
            case R.id.tv_add:
                // Adding is refused when all three slots are visible, because showPlan has no
                // fourth slot to fill.
                if (layoutPlan1.getVisibility() == View.VISIBLE
                        && layoutPlan2.getVisibility() == View.VISIBLE
                        && layoutPlan3.getVisibility() == View.VISIBLE) {
                    ApplicationUtil.showToast(ThanksActivity.this, "方案最多只能添加三个");
                    return;
                }
                Intent intent = new Intent(ThanksActivity.this, ThanksSubActivity.class);
                // "-1" marks a new plan, as opposed to the stored id of an existing slot.
                intent.putExtra("PID", "-1");
                startActivityForResult(intent, 8848);
                break;
            case R.id.layout_1:
                intent = new Intent(ThanksActivity.this, ThanksSubActivity.class);
                intent.putExtra("PID", (String) layoutPlan1.getTag());
                startActivityForResult(intent, 8848);
                break;
            case R.id.layout_2:
                intent = new Intent(ThanksActivity.this, ThanksSubActivity.class);
                intent.putExtra("PID", (String) layoutPlan2.getTag());
                startActivityForResult(intent, 8848);
                break;
            case R.id.layout_3:
                intent = new Intent(ThanksActivity.this, ThanksSubActivity.class);
                intent.putExtra("PID", (String) layoutPlan3.getTag());
                startActivityForResult(intent, 8848);
                break;
        }
    }
}
