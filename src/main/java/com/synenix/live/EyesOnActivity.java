/*
 * Lists nearby users fetched from "/app/index/nearby.php", lets the viewer open a user's detail
 * page, and offers a one-tap greeting to every listed user. The users list is shared by the
 * adapter, the refresh handler, sayHelloToAll and onActivityResult, so each changes it in place
 * and then calls notifyDataSetChanged. A pull to refresh calls loadNearbyUsers, whose callback
 * replaces the list contents. Opening a user with request code 36 lets the detail page send back a
 * result that clears that row's can_say_hi flag. For non-members the one-tap greeting is limited
 * by a flag read from AppUser.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.NearbyAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.NearbyUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.ThemeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EyesOnActivity extends BaseActivity implements View.OnClickListener{

    private ImageView backButton;
    private TextView titleView;
    private TextView confirmView;
    private PullToRefreshListView listView;
    private Button oneKeySayHiButton;

    private NearbyAdapter adapter;
    private List<NearbyUser> users;

    /**
     * True while a non-member may still use the one-tap greeting. initViews loads it from AppUser,
     * and sayHelloToAll clears it after one use.
     */
    private boolean canOneKeySayHi = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eyeson);

        pageName = "暗送秋波";

        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        confirmView = (TextView) findViewById(R.id.header_tv_confirm);
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_nearby);
        oneKeySayHiButton = (Button) findViewById(R.id.btn_one_key_say_hi);

        titleView.setText("暗送秋波");
        confirmView.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(this);
        oneKeySayHiButton.setOnClickListener(this);

        // The adapter is built on this same list instance, so later code must change the list's
        // contents rather than assign a new list to the field.
        users = new ArrayList<>();
        adapter = new NearbyAdapter(EyesOnActivity.this, users);
        listView.setAdapter(adapter);

        listView.autoRefresh();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNearbyUsers();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id就是adapter里面返回的index
                if ((int)id != -1) {
                    // The second argument is true when can_say_hi is anything other than 1, which
                    // is the state sayHelloToAll leaves a user in after greeting them.
                    openUserDetail(users.get((int)id).getId(), users.get((int)id).getCan_say_hi() != 1);
                }
            }
        });

        // 判断用户有没有用过一键打招呼功能
        canOneKeySayHi = AppUser.getInstance().canOneKeyNearby();
    }

    private void loadNearbyUsers() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        // Each request asks for a random page from 0 to 255, so a refresh can show a different
        // page rather than moving forward in order.
        params.put("page", randomPage());

        AppAsyncHttpHelper.httpsGet("/app/index/nearby.php", params,
                new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean isSuccess, Object obj) {
                        handleNearbyResult(isSuccess, (JSONObject) obj);
                    }
                });
    }

    private void handleNearbyResult(boolean isSuccess, JSONObject obj) {
        // A failed request, or any code other than 200, keeps the current list and only stops the
        // refresh spinner.
        if (isSuccess && obj.optInt("code", -1) == 200) {
            try {
                // The list is cleared before parsing, so if getJSONObject or getJSONArray throws,
                // the catch block shows an empty list.
                users.clear();
                JSONObject jObj = obj.getJSONObject("data");
                JSONArray jArray = jObj.getJSONArray("msg");
                List<NearbyUser> msgs = new Gson().fromJson(jArray.toString(), new TypeToken<List<NearbyUser>>(){}.getType());
                for (int i = 0, size = msgs.size(); i < size; i++) {
                    users.add(msgs.get(i));
                }
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();

                // The one-tap button is only made visible here and never hidden, so it stays shown
                // after a later empty result.
                if (msgs.size() > 0) {
                    oneKeySayHiButton.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        } else {
            listView.onRefreshComplete();
        }
    }

    private void sayHelloToAll() {
        // A vipType of 0 marks a non-member, and members skip the allowance check. A non-member
        // who still has the allowance uses it up here: the flag is cleared and AppUser records the
        // date before the greeting is sent.
        if (AppUser.getInstance().getUser().getVipType() == 0) {  // 不是会员
            if (!canOneKeySayHi) {
                final ThemeDialog dialog = new ThemeDialog(this);
                dialog.setMessageTips("开通VIP服务，无限制使用群打招呼功能！")
                        .setItems(new String[]{"取消", "马上开通"})
                        .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick(int index) {
                                if (index == 1) {
                                    // 跳转到会员页
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("orderFromType", 6);
                                    ApplicationUtil.jumpToActivity(EyesOnActivity.this, MembershipActivity.class, bundle);
                                }
                            }
                        })
                        .show();

                return;
            } else {
                canOneKeySayHi = false;
                AppUser.getInstance().setOneKeyNearbyDate();
            }
        }

        // Only users whose can_say_hi is 1 are collected, and each is set to 0, so the rows update
        // and a second tap sends nothing for them. User ids must parse as integers or
        // Integer.valueOf throws. Example: three users with flags 1, 0, 1 send two ids, and all
        // three end with 0.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0, size = users.size(); i < size; i++) {
            NearbyUser user = users.get(i);
            if (user.getCan_say_hi() == 1) {
                ids.add(Integer.valueOf(user.getId()));
                user.setCan_say_hi(0);
            }
        }

        LokApp.getInstance().onekeySayHello(ids);
        adapter.notifyDataSetChanged();
    }

    private void openUserDetail(String userId, boolean hiFlag) {
        Intent intent = new Intent(this, UserDetailsActivity.class);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("HI_FLAG", hiFlag);
        startActivityForResult(intent, 36);
    }

    private String randomPage() {
        Random random = new Random();
        return String.valueOf(random.nextInt(256));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 36 that carry data are handled. A HI_FLAG of false means
        // nothing changed, and a missing HI_FLAG counts as true.
        if (requestCode == 36 && data != null) {
            if (!data.getBooleanExtra("HI_FLAG", true)) {
                return;
            }
            // 更新用户列表，改变单个用户的hi状态
            String id = data.getStringExtra("ID");
            // The matching user's flag is set to 0 on the shared object itself. The list is then
            // refilled from the same objects in the same order, and the adapter is notified only
            // when some id matched.
            List<NearbyUser> updateUsers = new ArrayList<>();
            boolean isNeedUpdate = false;
            for (NearbyUser user : users) {
                if (id.equals(user.getId())) {
                    user.setCan_say_hi(0);
                    isNeedUpdate = true;
                }
                updateUsers.add(user);
            }

            if (isNeedUpdate) {
                users.clear();
                for (int i = 0, size = updateUsers.size(); i < size; i++) {
                    users.add(updateUsers.get(i));
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_one_key_say_hi:
                sayHelloToAll();
                break;
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                break;
            // orderFromType tells MembershipActivity which entry opened it: 5 from this header
            // action, and 6 from the one-tap upsell dialog.
            case R.id.header_tv_confirm:  // 跳转到会员页
                Bundle bundle = new Bundle();
                bundle.putInt("orderFromType", 5);
                ApplicationUtil.jumpToActivity(this, MembershipActivity.class, bundle);
                break;
        }
    }
}
