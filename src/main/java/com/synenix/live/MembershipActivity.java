/*
 * Shows the recharge screen: the user's gold count, a grid of price options from the user config,
 * a list of payment methods and an optional recharge history, and starts a payment for the chosen
 * price and method. Female users are sent to a verify or phone-binding screen instead, and this
 * screen is removed. onCreate sends three separate HTTP requests (gold info, payment menu,
 * history), and their callbacks fill the views. The chosen price and method are kept as indexes
 * into consumeList and payWayList, and both must be set before the recharge button acts. While the
 * screen is open the chat manager is flagged as charging, and each GoldEvent updates the gold
 * count and puts a history line for the last recharged price at the top.
 */
package com.synenix.live;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.adatper.RechargePriceAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Consume;
import com.synenix.live.bean.PayWayBean;
import com.synenix.live.bean.events.GoldEvent;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.MultiPackgeUtil;
import com.synenix.live.util.PayUtil;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.StatusBarUtil;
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

public class MembershipActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both extras are read back with a default of 0 and passed unchanged to PayUtil.getPayUrl when
     * a recharge starts. Most screens that open this one put them as "orderFromType" and
     * "orderRobotId" instead; those names are read too.
     */
    public static void start(Context from, int orderFromType, int orderRobotId) {
        Intent intent = new Intent(from, MembershipActivity.class);
        intent.putExtra(ORDER_FROM_TYPE, orderFromType);
        intent.putExtra(ORDER_ROBOT_ID, orderRobotId);
        from.startActivity(intent);
    }


    public static final String ORDER_FROM_TYPE = "order_from_type";
    public static final String ORDER_ROBOT_ID = "order_robot_id";

    private int orderFromType;
    private int orderRobotId;

    /**
     * Entries shown joined in rechargeHistoryText. The server list replaces them, and
     * addMineRechargeHistory puts new entries at the front.
     */
    private List<String> rechargeHistoryList = new ArrayList<>();
    /**
     * Null until the pay menu response arrives. onClick only indexes it once selectedPayIndex is
     * set, and only addPayWays sets that, for a non-empty list.
     */
    private List<PayWayBean> payWayList;

    private List<Consume> consumeList;

    /**
     * -1 means nothing is chosen; onClick ignores the recharge button until both indexes are 0 or
     * more.
     */
    private int selectedPayIndex = -1;
    private int selectedConsumeIndex = -1;
    /**
     * Discount price of the option last sent to PayUtil. addMineRechargeHistory builds its line
     * from it when a gold update arrives, and does nothing while it is empty or null.
     */
    private String discountPrice;

    /**
     * Index of the last option with default_select == 1; it stays at the field's initial 0 when no
     * option is flagged.
     */
    private int defaultSelectIndex; // 默认选择项

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);
        readIntentExtras();
        // The female branch leaves this screen before any view is bound or any request is sent.
        if (isFemaleUser()) {
            // A getIsBinding() value of "1" goes to the verify screen; any other value goes to
            // phone binding.
            if (AppUser.getInstance().getUser().getIsBinding().equals("1")) {
                ApplicationUtil.jumpToActivity(this, FemaleVerifyActivity.class, null);
            } else {
                ApplicationUtil.jumpToActivity(this, BindPhoneActivity.class, null);
            }
            LokApp.getInstance().removeActivity(this);
        } else {
            // 初始化界面及监听器
            initViews();
            // 阻止录屏
            setSecureFlag();
            // 加载充值金额
            loadConsumeOptions();
            // 启动充值逻辑
            startCharging();
            // 获取钻石信息
            checkMineGold();
            // 绑定充值数据监听
            bindPriceClickListener();
            // 加载支付列表
            loadPayMenu();
            // 加载充值记录
            loadRechargeHistory();

            // Registered after initViews, because updateGold writes to goldText and
            // rechargeHistoryText.
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Returns 0 here, so initViews takes the setCustomStatusBar branch instead of tinting.
     */
    public int initStatusBarColor(){
        return 0;
    }

    /**
     * Above KitKat, shows the placeholder statusBarView at the height from
     * StatusBarUtil.getStatusBarHeight before the immersive call. The cast requires its parent to
     * be a LinearLayout.
     */
    public void setCustomStatusBar(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) { // > 4.4
            int h = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
            ((LinearLayout.LayoutParams)layoutParams).height = h;
            statusBarView.requestLayout();
            StatusBarUtil.immersiveStatusBar(this,0f);
        }
    }

    private View statusBarView;
    private ImageView backButton;
    private TextView buyVipText;
    private TextView goldText;
    private GridView rechargePriceGrid;
    private RechargePriceAdapter rechargePriceAdapter;
    private LinearLayout rechargeWayLayout;
    private TextView rechargeHistoryText;

    private void initViews(){
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        buyVipText = (TextView) findViewById(R.id.tv_buy_vip);
        goldText = (TextView) findViewById(R.id.tv_gold);
        rechargePriceGrid = (GridView) findViewById(R.id.gv_recharge_price);
        rechargeWayLayout = (LinearLayout) findViewById(R.id.ll_recharge_way);
        rechargeHistoryText = (TextView) findViewById(R.id.tv_recharge_history);

        // Only the gold count uses this asset font; createFromAsset fails if the file is not in
        // assets.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"DIN_Condensed_Bold.ttf");
        goldText.setTypeface(typeface);

        // 绑定监听器
        backButton.setOnClickListener(this);
        buyVipText.setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);
        if (initStatusBarColor() != 0){
            StatusBarUtil.tintStatusBar(this,initStatusBarColor());
        }else {
            setCustomStatusBar();
        }

        //设置状态栏文字颜色
        StatusBarUtil.setStatusBarDarkMode(this);
    }

    /**
     * 阻止录屏
     */
    private void setSecureFlag() {
        // FLAG_SECURE also keeps the window content out of screenshots and off non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


    /**
     * A null list leaves selectedConsumeIndex at -1, so recharge stays disabled. In the isYuebei
     * package the second option, where there is one, is preselected instead of the flagged default.
     */
    private void loadConsumeOptions(){
        consumeList = LokApp.getInstance().getUserConfigManager().getGoldConsumeArray();
        if (consumeList != null){
            // 悦贝
            if (MultiPackgeUtil.isYuebei() && consumeList.size() > 1) {
                selectedConsumeIndex = 1;
                consumeList.get(1).setCheck(true);
                refreshPriceGrid();
            } else {
                // Keeps the last flagged index: flags 0,1,0,1 give 3.
                for (int i = 0; i < consumeList.size(); i++) {
                    if (consumeList.get(i).getDefault_select() == 1) {
                        defaultSelectIndex = i;
                    }
                }
                // The size check avoids get(0) on an empty list.
                if (consumeList.size() > 0) {
                    selectedConsumeIndex = defaultSelectIndex;
                    consumeList.get(defaultSelectIndex).setCheck(true);
                    refreshPriceGrid();
                }
            }
        }
    }

    /**
     * Sets the chat manager's charging flag while this screen is open; onDestroy clears it through
     * stopCharging. Does nothing if the main activity or its chat manager is absent.
     */
    private void startCharging(){
        if (LokApp.getInstance().getMainActivity() != null && LokApp.getInstance().getMainActivity().getChatManager() != null)
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(true);
    }

    /**
     * Clears the charging flag and then lets the chat manager run handleLastMissCall.
     */
    private void stopCharging(){
        if (LokApp.getInstance().getMainActivity() != null && LokApp.getInstance().getMainActivity().getChatManager() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(false);
            LokApp.getInstance().getMainActivity().getChatManager().handleLastMissCall();
        }
    }

    /**
     * Fetches the user's info, but only gift_count is used here, for the gold display.
     */
    public void checkMineGold() {
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean isSuccess, Object response) {
                handleGoldInfo(isSuccess, (JSONObject) response);
            }

            //只做金币信息的跟新
            public void handleGoldInfo(boolean isSuccess, JSONObject object){
                if (isSuccess && object.optInt("code") == 200){
                    final JSONObject data = object.optJSONObject("data");
                    // A result of 2 shows the account dialog and leaves the gold text unchanged.
                    if (data.optInt("result") == 2)
                        LokApp.getInstance().showAccountDialog();
                    else {
                        JSONObject msg = data.optJSONObject("msg");
                        String giftcount = msg.optString("gift_count");
                        goldText.setText(""+giftcount);
                        // parseInt needs gift_count to be a whole number. A positive count stops
                        // UserScriptManager, as updateGold also does.
                        int hasGold = Integer.parseInt(giftcount);
                        if (hasGold > 0)
                            UserScriptManager.getInstance().setStop(true);
                    }
                }
            }
        });
    }

    private void bindPriceClickListener(){
        rechargePriceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Updates the check flags and redraws first, then records the position that
                // onClick reads.
                selectConsume(position);
                refreshPriceGrid();
                selectedConsumeIndex = position;
            }
        });
    }

    /**
     * Leaves exactly the option at selectedIndex checked; an index outside the list unchecks every
     * option.
     */
    private void selectConsume(int selectedIndex){
        if (consumeList != null){
            for (int i = 0; i < consumeList.size(); i++){
                consumeList.get(i).setCheck(selectedIndex == i);
            }
        }
    }

    /**
     * Builds the adapter on first use over consumeList itself, so later setCheck changes appear
     * after notifyDataSetChanged.
     */
    private void refreshPriceGrid(){
        if (rechargePriceAdapter == null){
            rechargePriceAdapter = new RechargePriceAdapter(this,consumeList);
            rechargePriceGrid.setAdapter(rechargePriceAdapter);
        }else {
            rechargePriceAdapter.notifyDataSetChanged();
        }
    }

    private void loadPayMenu(){
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        AppAsyncHttpHelper.httpsGet("/app/pay/pay_switch.php", params, new AsyncHttpHelper.OnHttpListener() {

            @Override
            public void onHttpListener(boolean isSuccess, Object response) {
                handlePayMenu(isSuccess, (JSONObject)response);
            }

            public void handlePayMenu(boolean isSuccess, JSONObject object){
                // The loading dialog is dismissed whatever the outcome.
                ApplicationUtil.dismissLoadingDialog();
                Log.e("aaa","PAY_SWITCH--->" + object);
                if (isSuccess && object != null){
                    try {
                        if (200 == object.getInt("code")) {
                            JSONObject data = object.getJSONObject("data");
                            Gson gson = new Gson();
                            // pay_menu is read as a string holding a JSON array, which Gson parses
                            // into PayWayBean objects.
                            payWayList = gson.fromJson(data.getString("pay_menu"), new TypeToken<List<PayWayBean>>(){}.getType());
                            // 添加支付列表
                            addPayWays(payWayList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Preselects the first method and adds one PayWayView per bean, in list order. Null or empty
     * input adds nothing and leaves selectedPayIndex at -1.
     */
    private void addPayWays(List<PayWayBean> list){
        if (list != null && list.size() != 0){
            list.get(0).setSelect(true);
            selectedPayIndex = 0;
            for (PayWayBean bean: list){
                PayWayView payWayView = new PayWayView(this,bean,false);
                payWayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View payWayView) {
                        // Walks every child so only the tapped view is selected, and stores its
                        // child index for onClick to look up in payWayList. The cast requires
                        // rechargeWayLayout to hold only PayWayView children.
                        for (int i = 0; i < rechargeWayLayout.getChildCount(); i ++){
                            PayWayView view = (PayWayView) rechargeWayLayout.getChildAt(i);
                            view.setSelect(view == payWayView);
                            if (view == payWayView)
                                selectedPayIndex = i;
                        }
                    }
                });
                rechargeWayLayout.addView(payWayView);
            }
        }
    }

    private void loadRechargeHistory(){
        // Only a stored switch value of 1 shows the history row and sends the request; any other
        // value hides the row.
        int rechargeList = PreferenceHelper.getInstance().getRechargeListSwitch();
        if(rechargeList == 1) {
            rechargeHistoryText.setVisibility(View.VISIBLE);
            AppAsyncHttpHelper.httpsGet("/app/index/recharge_list.php", null, new AsyncHttpHelper.OnHttpListener() {

                @Override
                public void onHttpListener(boolean isSuccess, Object response) {
                    handleRechargeList(isSuccess, (JSONObject)response);
                }

                public void handleRechargeList(boolean isSuccess, JSONObject object){
                    Log.e("aaa","RECHARGE_LIST--->" + object);
                    if (isSuccess && object != null){
                        try {
                            if (200 == object.getInt("code")) {
                                JSONObject data = object.getJSONObject("data");
                                JSONArray array = data.getJSONArray("msg");
                                Gson gson = new Gson();
                                List <String>list = gson.fromJson(array.toString(), new TypeToken<List<String>>(){}.getType());
                                // The server list replaces any entries already held.
                                rechargeHistoryList.clear();
                                rechargeHistoryList.addAll(list);
                                // 显示充值信息列表
                                StringBuffer sb = new StringBuffer();
                                for (String str :rechargeHistoryList){
                                    sb.append("    " + str);
                                }
                                rechargeHistoryText.setText(sb.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else {
            rechargeHistoryText.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_recharge: // 充值
                // 获取选择的充值类型及金额
                if (selectedPayIndex >= 0 && selectedConsumeIndex >= 0) {
                    PayWayBean bean = payWayList.get(selectedPayIndex);
                    Consume consume = consumeList.get(selectedConsumeIndex);
                    // Stored so the next gold update can add a history line with this price.
                    discountPrice = consume.getDiscount_price();
                    PayUtil.getPayUrl(this, consume.getConsume_type(), bean.getPay_type(), orderFromType, orderRobotId, false);
                }
                break;
            case R.id.header_img_btn_back: // 导航栏返回
                LokApp.getInstance().removeActivity(this);
                break;
        }
    }

    private boolean isFemaleUser() {
        return AppUser.getInstance().getUser().getSex() == 2;
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        // A value under ORDER_FROM_TYPE wins. An intent holding only "orderFromType" = 3 gives 3,
        // and one with neither key gives 0.
        orderFromType = intent.getIntExtra(ORDER_FROM_TYPE, intent.getIntExtra("orderFromType", 0));
        orderRobotId = intent.getIntExtra(ORDER_ROBOT_ID, intent.getIntExtra("orderRobotId", 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the charging flag set in onCreate and unregisters from EventBus.
        stopCharging();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Runs on the main thread because it writes to views. The shown count is read back from
     * AppUser after updateGold rather than taken from the event. Any exception, including a
     * non-numeric count, is logged and skips the history line.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateGold(GoldEvent goldEvent) {
        if (!StringUtils.isNullOrEmpty(goldEvent.getGiftCount())) {
            try {
                int newGold = Integer.parseInt(goldEvent.getGiftCount());
                AppUser.getInstance().updateGold(newGold);
                int currGold = AppUser.getInstance().getUser().getGiftCount();
                goldText.setText("" + currGold);
                if (currGold > 0)
                    UserScriptManager.getInstance().setStop(true);

                addMineRechargeHistory();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 充值，将成功记录加入列表
    public void addMineRechargeHistory(){
        // With no recharge tapped on this screen, discountPrice is null and nothing is added. For
        // example, nickname N and price 30 put "N充值30元" first, and the whole list is redrawn with
        // four-space prefixes.
        if (!TextUtils.isEmpty(discountPrice)){
            String message = AppUser.getInstance().getUser().getNickName() + "充值" + discountPrice + "元";
            rechargeHistoryList.add(0, message);
            StringBuffer sb = new StringBuffer();
            for (String str :rechargeHistoryList){
                sb.append("    " + str);
            }
            rechargeHistoryText.setText(sb.toString());
        }
    }
}
