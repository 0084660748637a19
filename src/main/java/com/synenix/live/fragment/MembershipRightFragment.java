/*
 * Builds the gold recharge page, with a price grid from the user configuration, payment methods
 * fetched from the server, recent recharge messages and the user's gold count. The chosen package
 * and payment method are kept as list indices starting at -1, and the recharge button does nothing
 * until both are set. Once both are set, it requests a payment URL with the order type and robot
 * id from the fragment arguments. As on the VIP page, the root view is cached, the window is
 * marked secure, and the chat charging flag is set on creation and cleared in onDestroy. Gold
 * updates arrive through onVip or through a GoldEvent on the EventBus, which is registered at
 * setup and unregistered in onDestroy.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.AppUser;
import com.synenix.live.IMoneyChanged;
import com.synenix.live.R;
import com.synenix.live.VipCheckManager;
import com.synenix.live.adatper.RechargePriceAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Consume;
import com.synenix.live.bean.PayWayBean;
import com.synenix.live.bean.User;
import com.synenix.live.bean.events.GoldEvent;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.MultiPackgeUtil;
import com.synenix.live.util.PayUtil;
import com.synenix.live.util.UserScriptManager;
import com.synenix.live.widget.PayWayView;
import com.qiniu.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MembershipActivityRight
 */

public class MembershipRightFragment extends BaseFragment implements View.OnClickListener, IMoneyChanged, VipCheckManager.OnVipListener {
    /**
     * rootView
     */
    private View rootView;
    /**
     * 金币数
     */
    private TextView goldText;
    /**
     * 充值历史
     */
    private TextView historyText;
    /**
     * 充值价格
     */
    private GridView priceGrid;
    /**
     * 充值方式
     */
    private LinearLayout payWayContainer;
    /**
     * 金币充值条目
     */
    private List<Consume> goldConsumes;
    /**
     * 支付方式
     */
    private List<PayWayBean> payWays;
    /**
     * 来自什么类型
     *
     */
    private int fromType;
    /**
     * 机器人id
     */
    private int robotId;

    /**
     * Created during the first onCreateView. onResume skips the check while it is still null.
     */
    protected VipCheckManager mVipCheckManager;

    /**
     * user
     */
    private User user = AppUser.getInstance().getUser();
    /**
     * selectedPayWay
     */
    private int selectedPayWay = -1;
    /**
     * slectedConsume
     */
    private int selectedConsume = -1;
    /**
     * priceAdapter
     */
    private RechargePriceAdapter priceAdapter;

    /**
     * Set from the chosen package on each recharge click.
     */
    private String discountPrice;

    /**
     * Keys written by newInstance and read in readArguments. A missing key reads as 0.
     */
    public static final String ORDER_FROM_TYPE = "order_from_type";
    public static final String ORDER_ROBOT_ID = "order_robot_id";

    /**
     * Stores the order type and robot id in the arguments bundle, so they survive when the system
     * recreates the fragment.
     */
    public static MembershipRightFragment newInstance(int orderFromType, int orderRobotId) {

        Bundle args = new Bundle();
        args.putInt(ORDER_FROM_TYPE, orderFromType);
        args.putInt(ORDER_ROBOT_ID, orderRobotId);
        MembershipRightFragment fragment = new MembershipRightFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts empty and is replaced wholesale by the recharge_list response.
     */
    private List<String> rechargeMessages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // First-time setup, in order: arguments are read before anything uses them, and the views
        // are found before loadGoldConsumes sets the grid adapter and refreshGoldDisplay writes
        // goldText. The two HTTP loads complete later and fill payWayContainer and historyText.
        if (rootView == null) {
            readArguments();
            setSecureWindow();
            rootView = inflater.inflate(R.layout.fragment_membership_right, container, false);
            initViews();
            loadGoldConsumes();
            enableCharging();
            refreshGoldDisplay();
            bindListeners();
            loadPayWays();
            loadRechargeMessages();
            mVipCheckManager = new VipCheckManager(getActivity(), this);
            // The guard avoids registering twice, which EventBus rejects with an exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } else {
            //缓存的rootView需要判断和当前的parent是否有冲突，如果有的话，需要进行parent删除，要不然会发生这个rootview已经有parent的错误
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    private void readArguments() {
        if (getArguments() != null) {
            fromType = getArguments().getInt(ORDER_FROM_TYPE);
            robotId = getArguments().getInt(ORDER_ROBOT_ID);
        }
    }


    private void initViews() {
        priceGrid = (GridView) rootView.findViewById(R.id.gv_recharge_price);
        payWayContainer = (LinearLayout) rootView.findViewById(R.id.ll_recharge_way);
        goldText = (TextView) rootView.findViewById(R.id.tv_gold);
        historyText = (TextView) rootView.findViewById(R.id.tv_recharge_history);

    }

    private void bindListeners() {
        rootView.findViewById(R.id.btn_recharge).setOnClickListener(this);
        priceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks only the tapped package, redraws the grid, then records the index the
                // recharge button reads.
                selectConsume(position);
                refreshPriceGrid();
                selectedConsume = position;
            }
        });

    }


    private void setSecureWindow() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recharge:
                // Here -1 means nothing is chosen. The package index comes from loadGoldConsumes
                // or a grid tap, but the pay way index is set only after pay_switch returns at
                // least one method.
                if (selectedPayWay < 0 || selectedConsume < 0)
                    return;
                PayWayBean payWay = payWays.get(selectedPayWay);
                Consume consume = goldConsumes.get(selectedConsume);
                discountPrice = consume.getDiscount_price();
                // Sends the package's consume type, the method's pay type and the order context
                // read from the arguments.
                PayUtil.getPayUrl(getActivity(), consume.getConsume_type(), payWay.getPay_type(), fromType, robotId, false);

                break;
        }
    }

    @Override
    public void onVip() {
        // Called by VipCheckManager after its gold check; it redraws the gold count from the user
        // field.
        refreshGoldDisplay();
        AppLog.i("MembershipRightFragment","checkedUserGold");
    }

    /**
     * 加载金币消耗列表
     */
    private void loadGoldConsumes() {
        goldConsumes = LokApp.getInstance().getUserConfigManager().getGoldConsumeArray();
        if (goldConsumes != null) {
            // Packages for which isYuebei() is true preselect the second price entry when there
            // is one. All others preselect the first. Either way, the grid is built here with one
            // item already checked.
            if (MultiPackgeUtil.isYuebei() && goldConsumes.size() > 1) {

                // For example, with three packages on such a build, index 1 is checked and
                // selectedConsume is 1. With a single package, the else branch checks index 0. An
                // empty list leaves the grid without an adapter.
                selectedConsume = 1;
                goldConsumes.get(1).setCheck(true);
                // The first call creates the adapter over goldConsumes, so later selection changes
                // only need notifyDataSetChanged.
                refreshPriceGrid();
            } else if (goldConsumes.size() > 0) {

                selectedConsume = 0;
                goldConsumes.get(0).setCheck(true);
                refreshPriceGrid();
            }

        }
    }
    /**
     * 激活充值状态
     */
    private void enableCharging() {
        //chat
        if (LokApp.getInstance().getMainActivity() != null && LokApp.getInstance().getMainActivity().getChatManager() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(true);
        }
    }

    /**
     * 激活充值后，取消激活充值
     */
    private void stopCharging() {
        //chat
        if (LokApp.getInstance().getMainActivity() != null && LokApp.getInstance().getMainActivity().getChatManager() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(false);
            // After clearing the charging flag, the chat manager handles the last missed call.
            LokApp.getInstance().getMainActivity().getChatManager().handleLastMissCall();
        }
    }

    @Override
    public void onMoneyChanged(boolean canCallOut, String notCallOutReason) {
    }

    @Override
    public void onDestroy() {
        // Unlike the VIP page, super runs first here. The charging stop, manager release and
        // EventBus unregister follow.
        super.onDestroy();
        stopCharging();
        if (mVipCheckManager!=null)
        {
            mVipCheckManager.destroy();
        }
        // Matches the registration made in the first onCreateView.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVipCheckManager!=null)
        {
            mVipCheckManager.checkUserGoldAndInfo();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void refreshGoldDisplay() {
        // Sex 1 shows the numeric gift count, and a positive count also stops UserScriptManager.
        // Any other value shows getGiftShow as text.
        if (user.getSex() == 1) {
            int giftCount = user.getGiftCount();
            goldText.setText("" + giftCount);
            if (giftCount > 0) {
                UserScriptManager.getInstance().setStop(true);
            }
        } else {
            String giftShow = "" + user.getGiftShow();
            goldText.setText(giftShow);
        }
    }

    private void refreshPriceGrid() {
        if (priceAdapter == null) {
            // The adapter reads the check flags on the shared goldConsumes items, so selection
            // changes are made on the items and then redrawn.
            priceAdapter = new RechargePriceAdapter(getContext(), goldConsumes);
            priceGrid.setAdapter(priceAdapter);
        } else {
            priceAdapter.notifyDataSetChanged();
        }
    }


    private void selectConsume(int position) {
        if (goldConsumes != null) {
            for (int i = 0; i < goldConsumes.size(); i++) {
                // When position is in range, exactly one item ends up checked. An out-of-range
                // position unchecks all items.
                goldConsumes.get(i).setCheck(position == i);
            }
        }

    }

    private void loadPayWays() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        AppAsyncHttpHelper.httpsGet("/app/pay/pay_switch.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isResponsed, Object response) {
                handlePayResponse(isResponsed, (JSONObject) response);
            }

            public void handlePayResponse(boolean isResponsed, JSONObject response) {
                // The loading dialog is dismissed whatever the outcome.
                ApplicationUtil.dismissLoadingDialog();
                Log.e("aaa", "PAY_SWITCH--->" + response);
                if (isResponsed && response != null) {
                    try {
                        // Only code 200 is parsed. pay_menu holds a JSON string that Gson turns
                        // into PayWayBean items. On a JSONException or any other code, no methods
                        // are added and selectedPayWay stays -1, so recharge stays inert.
                        if (200 == response.getInt("code")) {
                            JSONObject data = response.getJSONObject("data");
                            payWays = new Gson().fromJson(data.getString("pay_menu"), new TypeToken<List<PayWayBean>>() {
                            }.getType());
                            // Views are appended to payWayContainer; this method does not clear it
                            // first.
                            addPayWayViews(payWays);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void loadRechargeMessages() {
        AppAsyncHttpHelper.httpsGet("/app/index/recharge_list.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isResponsed, Object response) {
                handleRechargeResponse(isResponsed, (JSONObject) response);
            }

            public void handleRechargeResponse(boolean isResponsed, JSONObject response) {
                ApplicationUtil.dismissLoadingDialog();
                Log.e("aaa", "RECHARGE_LIST--->" + response);
                if (isResponsed && response != null) {
                    try {
                        if (200 == response.getInt("code")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray msg = data.getJSONArray("msg");
                            Gson gson = new Gson();
                            rechargeMessages = gson.fromJson(msg.toString(), new TypeToken<List<String>>() {
                            }.getType());
                            // Each message is prefixed with four spaces and joined into one line,
                            // so ["a","b"] becomes "    a    b".
                            StringBuffer sb = new StringBuffer();
                            for (String str : rechargeMessages) {
                                sb.append("    " + str);

                            }
                            historyText.setText(sb.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void addPayWayViews(List<PayWayBean> payWays) {

        // A null or empty list leaves selectedPayWay at -1.
        if (payWays == null || payWays.size() == 0) {
            return;
        }
        // The first method is preselected in both the bean and the index, so recharge works as
        // soon as a package is also chosen.
        payWays.get(0).setSelect(true);
        selectedPayWay = 0;
        for (PayWayBean mPayWay : payWays) {
            // Adding stops if the fragment has lost its activity by the time the response arrives.
            // In that case selectedPayWay is still 0.
            if (getActivity() == null) {
                break;
            }
            PayWayView pwv = new PayWayView(getActivity(), mPayWay, false);
            pwv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The child index is used as the payWays index, which matches only while the
                    // container holds exactly these views in list order.
                    for (int i = 0; i < payWayContainer.getChildCount(); i++) {
                        PayWayView pwv = (PayWayView) payWayContainer.getChildAt(i);
                        pwv.setSelect(pwv == view);
                        if (pwv == view) {
                            selectedPayWay = i;
                        }
                    }
                }
            });

            payWayContainer.addView(pwv);
        }
    }

    /**
     * Delivered on the main thread because it updates goldText. A null or empty count is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateGold(GoldEvent event) {
        if (StringUtils.isNullOrEmpty(event.getGiftCount())) {
            return;
        }
        try {
            // A non-numeric count is caught and logged below, and the gold shown stays unchanged.
            int gift = Integer.parseInt(event.getGiftCount());
            // The parsed value is stored in AppUser first, then the display is redrawn from the
            // user field.
            AppUser.getInstance().updateGold(gift);
            refreshGoldDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
