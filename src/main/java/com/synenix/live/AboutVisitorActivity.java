/*
 * Shows who recently visited the current user: a greeting, the user's avatar with its review
 * status, a highlighted visitor count and a pull-to-refresh grid of visitors. initViews sends two
 * requests, one for the avatar and one for page 1 of the visitor list. currentPage is shared by
 * the refresh listener, the reload button and handleVisitorResponse, which uses it to decide
 * whether a response replaces the list or is appended to it. Tapping a grid cell opens that
 * visitor's detail page by ID.
 */
package com.synenix.live;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.synenix.live.adatper.VisitorAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.VisitorUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近来访
 */

public class AboutVisitorActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private LinearLayout visitorContainer;
    private RelativeLayout loadingLayout;
    private TextView greetingText;
    private TextView visitorNumText;
    private PullToRefreshGridView visitorGridView;
    private Button reloadButton;
    private VisitorAdapter visitorAdapter;
    private List<VisitorUser> visitors;
    /**
     * Page number of the request most recently sent. Pull-down and reload reset it to 1, pull-up
     * increments it before the request, and the response handler reads it when the reply arrives.
     */
    private int currentPage = 1;
    private View statusBarView;
    private ImageView headerImage;
    private TextView avatarStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_visitor);
        super.pageName = "最近访问";
        initViews();

        // Because initStatusBarColor returns 0, the custom immersive status bar is used here.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    private void initViews() {
        statusBarView = this.findViewById(R.id.status_bar_view);
        headerImage = (ImageView) findViewById(R.id.img_header);
        avatarStatusText = (TextView) findViewById(R.id.tv_avatar_status);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleText = (TextView) findViewById(R.id.header_tv_title);
        visitorContainer = (LinearLayout) findViewById(R.id.ll_visitor_container);
        loadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
        greetingText = (TextView) findViewById(R.id.tv_hi_user);
        visitorNumText = (TextView) findViewById(R.id.tv_visitor_num);
        visitorGridView = (PullToRefreshGridView) findViewById(R.id.grid_view_visitors);
        reloadButton = (Button) findViewById(R.id.btn_reload);
        backButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        titleText.setText("最近来访");
        // The greeting uses the nickname of the user held by AppUser when the page is created and
        // is not refreshed later.
        greetingText.setText("Hi，" + AppUser.getInstance().getUser().getNickName());
        // The visitor area stays hidden until a successful list response arrives, and a failed
        // response keeps it hidden.
        visitorContainer.setVisibility(View.GONE);

        // The adapter is given this same list instance, so the handler changes visitors in place
        // and then notifies the adapter instead of creating a new list.
        visitors = new ArrayList<>();
        visitorAdapter = new VisitorAdapter(this, visitors);
        visitorGridView.setAdapter(visitorAdapter);
        visitorGridView.setOnItemClickListener(itemClickListener);

        loadVisitorPage(String.valueOf(currentPage));
        visitorGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                currentPage = 1;
                loadVisitorPage(String.valueOf(currentPage));
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-up advances the page before requesting it, for example from 1 to 2, and the
                // response for that page is appended to the list.
                currentPage++;
                loadVisitorPage(String.valueOf(currentPage));
            }
        });

        loadHeadImage();
    }

    public int initStatusBarColor() {
        return 0;
    }

    public void setCustomStatusBar() {
        // 仅Android 4.4以上版本支持状态栏变色
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
            layoutParams.height = statusBarHeight;

            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this, 0.0F);
        }
    }

    private void loadHeadImage() {
        AppAsyncHttpHelper.httpsGet("/app/user/head_image.php",
                null, new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean isSuccess, Object json) {
                        handleResponse(isSuccess, (JSONObject) json);
                    }

                    public void handleResponse(boolean isSuccess, JSONObject json) {
                        AppLog.e("aaa", "HEAD_IMAGE:" + json);
                        // Only a success with code 200 is handled: a data.result of 2 makes the
                        // application show its account dialog, and data.msg carries the avatar URL
                        // and its review status.
                        if (isSuccess && json.optInt("code") == 200) {
                            json = json.optJSONObject("data");

                            // result is read as an int and compared as a string, so a missing key
                            // reads as 0 and shows no dialog.
                            String result = json.optInt("result") + "";
                            if ("2".equals(result))
                                LokApp.getInstance().showAccountDialog();

                            // json is reassigned from the data object to its msg object, so the
                            // status and image keys below are read from data.msg.
                            json = json.optJSONObject("msg");
                            String status = json.optString("head_image_status");
                            String headImage = json.optString("head_image_new");
                            // The placeholder avatar follows the user's sex: 1 gets the male
                            // drawable and any other value gets the female one.
                            int headerResource = AppUser.getInstance().getUser().getSex() == 1 ? R.drawable.ic_head_male : R.drawable.ic_head_female;
                            ImageHelper.loadCircleImage(headImage, headerImage, headerResource);
                            // Status 1 shows the under-review label and 2 shows the review-failed
                            // label. Statuses 0 and 3 hide the label, and any other value leaves
                            // it as it was.
                            switch (status) {
                                case "0":
                                    avatarStatusText.setVisibility(View.GONE);
                                    break;
                                case "1":
                                    avatarStatusText.setText("审核中");
                                    avatarStatusText.setVisibility(View.VISIBLE);
                                    break;
                                case "2":
                                    avatarStatusText.setText("审核失败");
                                    avatarStatusText.setVisibility(View.VISIBLE);
                                    break;
                                case "3":
                                    avatarStatusText.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Requests one page of visitors for the current user, with the page sent as a string. The
     * reply is handled by handleVisitorResponse, which reads currentPage rather than this
     * argument.
     */
    private void loadVisitorPage(String page) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("page", page);

        AppAsyncHttpHelper.httpsGet("/app/user/visitor_list.php",
                params,
                new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean isSuccess, Object json) {
                        handleResponse(isSuccess, (JSONObject) json);
                    }

                    public void handleResponse(boolean isSuccess, JSONObject json) {
                        handleVisitorResponse(isSuccess, json);
                    }
                });
    }

    private void handleVisitorResponse(boolean isSuccess, JSONObject json) {
        AppLog.e("aaa", "ABOUT_VISITOR:" + json);
        // The loading overlay and the refresh spinner are cleared first, on success and failure
        // alike, so a failed refresh does not leave the grid stuck refreshing.
        loadingLayout.setVisibility(View.GONE);
        visitorGridView.onRefreshComplete();
        if (isSuccess && json.optInt("code") == 200) {
            try {
                // visit_time from the data object is stored on the shared user before the list is
                // parsed. A missing key throws JSONException and skips the rest, leaving the
                // container as it was.
                int visitTime = json.getJSONObject("data").getInt("visit_time");
                AppUser.getInstance().setVisitTime(visitTime);

                JSONObject jsonResult = json.getJSONObject("data").getJSONObject("msg");
                JSONArray jsonArray = jsonResult.getJSONArray("data");
                int totalNum = jsonResult.optInt("total");
                // On page 1 the list is emptied first, so a total of 0 leaves it empty. The count
                // text is left untouched, but the container is still shown below.
                if (currentPage == 1) {
                    visitors.clear();
                    visitorAdapter.notifyDataSetChanged();
                }
                // When total is positive, the count text is updated and the data array is parsed
                // with Gson into VisitorUser objects. Page 1 replaces the list and later pages
                // append to it, so two pages of 20 give 40 items.
                if (totalNum > 0 && jsonResult != null) {
                    showVisitorCount(totalNum);

                    List<VisitorUser> subList = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<VisitorUser>>() {
                    }.getType());
                    if (currentPage == 1) {
                        visitors.clear();
                        visitors.addAll(subList);
                    } else
                        visitors.addAll(subList);

                    visitorAdapter.notifyDataSetChanged();
                }
                visitorContainer.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            visitorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the seven-day visitor sentence and colors only the number. For a total of 12, '有'
     * sits at index 4, so the span runs from 5 to 7 and covers "12".
     */
    private void showVisitorCount(int totalNum) {
        String txt = "最近7天有" + totalNum + "位用户来看过你";
        SpannableStringBuilder builder = new SpannableStringBuilder(txt);

        ForegroundColorSpan greenSpan = new ForegroundColorSpan(getResources().getColor(R.color.bg_ff7d));

        int startDays = 7;
        int endDays = txt.indexOf(String.valueOf(startDays)) + String.valueOf(startDays).length();
        int startNum = txt.indexOf("有") + 1;
        int endNum = txt.indexOf("位");

        // 高亮访客人数
        builder.setSpan(greenSpan, startNum, endNum, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        visitorNumText.setText(builder);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter maps the tapped position to a visitor ID, which is passed to the detail
            // page under the key USER_ID.
            final String visitorId = visitorAdapter.getVisitorId(position);
            openUserDetails(visitorId);
        }
    };

    private void openUserDetails(String visitorId) {
        Bundle bundle = new Bundle();
        bundle.putString("USER_ID", visitorId);
        ApplicationUtil.jumpToActivity(this, UserDetailsActivity.class, bundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.btn_reload:
                // Reload shows the loading overlay again and fetches page 1, replacing the list,
                // and the handler hides the overlay when the reply comes.
                loadingLayout.setVisibility(View.VISIBLE);
                currentPage = 1;
                loadVisitorPage(String.valueOf(currentPage));
                break;
            case R.id.header_tv_confirm:
                Bundle bundle = new Bundle();
                bundle.putInt("orderFromType",1);
                ApplicationUtil.jumpToActivity(this, MembershipActivity.class, bundle);
                break;
        }
    }
}
