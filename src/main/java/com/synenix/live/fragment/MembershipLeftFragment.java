/*
 * Builds the VIP membership page. On first creation it marks the host window secure, fills a
 * container with one row per VIP offer from the user configuration, and shuffles names from a
 * string resource for the marquee. It also tells the main activity's chat manager that a charge is
 * under way, and onDestroy clears that flag. The root view is cached, so this setup runs once per
 * fragment instance. A VipCheckManager rechecks gold and user info on resume and whenever the page
 * becomes visible. Clicks either open customer service or read the Consume stored in an offer
 * row's tag.
 */
package com.synenix.live.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.synenix.live.AppUser;
import com.synenix.live.ChatActivity;
import com.synenix.live.IMoneyChanged;
import com.synenix.live.R;
import com.synenix.live.SplashActivity;
import com.synenix.live.VipCheckManager;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.bean.Consume;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.TimeTaskScrollUtil;
import com.synenix.live.widget.UpMarqueeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MembershipActivityLeft
 */
public class MembershipLeftFragment extends Fragment implements View.OnClickListener, IMoneyChanged, VipCheckManager.OnVipListener {
    /**
     * Inflated once and kept for the fragment's life. Later onCreateView calls return this same
     * view after detaching it from its old parent.
     */
    private View rootView;

    private UpMarqueeTextView marqueeView;
    private LinearLayout vipContainer;
    private TextView privilegeText1;
    private TextView privilegeText2;

    /**
     * Created at the end of the first onCreateView, so it is null before that. The null checks in
     * onResume and setUserVisibleHint cover calls that arrive earlier.
     */
    protected VipCheckManager mVipCheckManager;
    private boolean scrollable = false;
    private boolean isStarted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The order matters here: initViews must find vipContainer in the inflated view before
        // loadVipConsumes adds rows to it.
        if (rootView == null) {
            setSecureWindow();
            rootView = inflater.inflate(R.layout.fragment_membership_left, container, false);
            initViews();
            loadVipConsumes();
            enableCharging();
            initSexLabel();
            mVipCheckManager = new VipCheckManager(getActivity(), this);
        } else {
            //缓存的rootView需要判断和当前的parent是否有冲突，如果有的话，需要进行parent删除，要不然会发生这个rootview已经有parent的错误

            if (rootView.getParent() != null) {

                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    private void initViews() {
        vipContainer = (LinearLayout) rootView.findViewById(R.id.ll_vip_container);
        privilegeText1 = (TextView) rootView.findViewById(R.id.tv_vip_privilege_1);
        privilegeText2 = (TextView) rootView.findViewById(R.id.tv_vip_privilege_2);
        // The resource holds entries separated by "|". split takes a regex, so the bar is escaped;
        // for example "a|b|c" gives three entries.
        String[] ss = getResources().getString(R.string.names).split("\\|");
        for (int i = 0; i < ss.length; i++) {
            marqueeTexts.add(ss[i]);
        }
        // The order is randomised once per fragment creation, not on each start.
        Collections.shuffle(marqueeTexts);
    }

    /**
     * Filled and shuffled in initViews, then handed to the scroll helper in onStart.
     */
    List<String> marqueeTexts = new ArrayList<>();


    /**
     * The flag is set on the host activity's window, so it covers the whole activity and not just
     * this fragment.
     */
    private void setSecureWindow() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onClick(View v) {
        // The service icon is matched by id. Any other clicked view is treated as an offer row
        // whose tag holds the Consume set in addVipItems.
        switch (v.getId()) {
            case R.id.img_service:
                openCustomerService();
                break;
            default:
                // A user who is already VIP gets a toast, and the click goes no further.
                if (AppUser.getInstance().getUser().isVip()) {
                    ApplicationUtil.showToast(getContext(), R.string.was_vip);
                    return;
                }
                Consume consume = (Consume) v.getTag();
                if (consume != null) {
                    // Order context comes from the activity's launching intent. When the extras
                    // are absent, the source type defaults to -1 and the two ids default to 0.
                    consume.setOrder_from_type(getActivity().getIntent().getIntExtra("orderFromType", -1));
                    consume.setOrder_msg_group_id(getActivity().getIntent().getIntExtra("orderMsgGroupId", 0));
                    consume.setOrder_robot_id(getActivity().getIntent().getIntExtra("orderRobotId", 0));
                }
                break;
        }
    }

    @Override
    public void onVip() {

    }

    private void loadVipConsumes() {
        List<Consume> vipConsumes = LokApp.getInstance().getUserConfigManager().getVipConsumeArray();
        // A null or empty list adds no rows.
        if (vipConsumes != null && vipConsumes.size() > 0) {
            addVipItems(vipConsumes);
        }
    }

    private void addVipItems(List<Consume> vipConsumes) {
        int size = vipConsumes.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                final Consume consume = vipConsumes.get(i);
                View child;
                // consume_type picks the row layout: 1, 2 and 11 each have their own layout, and
                // 10 or any unlisted type uses the fourth.
                switch (consume.getConsume_type()) {
                    case 1:
                        child = getActivity().getLayoutInflater().inflate(R.layout.bug_vip_item_1, vipContainer, false);
                        break;
                    case 2:
                        child = getActivity().getLayoutInflater().inflate(R.layout.bug_vip_item_2, vipContainer, false);
                        break;
                    case 11:
                        child = getActivity().getLayoutInflater().inflate(R.layout.bug_vip_item_3, vipContainer, false);
                        break;
                    case 10:
                    default:
                        child = getActivity().getLayoutInflater().inflate(R.layout.bug_vip_item_4, vipContainer, false);
                        break;
                }
                // Every row layout must provide these four ids. The tag and click listener go on
                // layout_parent, not on the inflated root.
                RelativeLayout layoutItem = (RelativeLayout) child.findViewById(R.id.layout_parent);
                TextView tvTitle = (TextView) child.findViewById(R.id.tv_title);
                TextView tvExtra = (TextView) child.findViewById(R.id.tv_extras);
                TextView tvDisCount = (TextView) child.findViewById(R.id.tv_discount_price);
                String title = consume.getTitle();
                // Text from the first "(" onward is hidden, so "Monthly (30 days)" shows as
                // "Monthly ". A title without "(" is shown whole.
                int index = title.indexOf("(");
                if (index != -1) {
                    title = title.substring(0, index);
                }
                String extraTitle = consume.getSub_title();
                String disCountPrice = consume.getPrice();
                tvTitle.setText(title);
                tvExtra.setText(extraTitle);
                tvDisCount.setText(disCountPrice + "元");
                // This runs after the display text is set, so it only changes the Consume carried
                // in the tag. Each call appends four more spaces to the same object.
                consume.setTitle(consume.getTitle() + "    ");
                layoutItem.setTag(consume);
                layoutItem.setOnClickListener(this);
                vipContainer.addView(child);
            }
        }
    }

    /**
     * Skipped when no main activity is registered. disableCharging in onDestroy turns the flag
     * back off.
     */
    private void enableCharging() {
        if (LokApp.getInstance().getMainActivity() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(true);
        }
    }

    private void initSexLabel() {
        // Sex 1 maps to index 0 and sex 2 to index 1. Any other value gives an empty
        // label.
        int sexArrayIndex = AppUser.getInstance().getUser().getSex() - 1;
        String sexLabel = (sexArrayIndex == 0 || sexArrayIndex == 1) ? new String[]{"MM", "帅哥"}[sexArrayIndex] : "";
    }

    @Override
    public void onMoneyChanged(boolean canCallOut, String notCallOutReason) {
        // The long HTTP connection restarts only when calling out is allowed and a main activity
        // exists.
        if (canCallOut && LokApp.getInstance().getMainActivity() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().startLongHttpUserConnect(true);
        }
    }

    /**
     * Passes the customer service ChatUser to ChatActivity as JSON under "jsonChatTarget", with
     * "customer" set to true. Without a main activity, it shows an error toast instead.
     */
    private void openCustomerService() {
        if (LokApp.getInstance().getMainActivity() == null) {
            Toast.makeText(getActivity(), "发生异常，请退出app后再尝试", Toast.LENGTH_SHORT).show();
        } else {
            ChatUser mUser = LokApp.getInstance().getMainActivity().getChatManager().getCustomerService();
            Bundle bundle = new Bundle();
            bundle.putString("jsonChatTarget", new Gson().toJson(mUser));
            bundle.putBoolean("customer", true);
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Returns true when the config manager is missing or not fully configured. In that case it
     * recreates a null manager, relaunches SplashActivity with the current intent's extras under
     * "bundleFromMembershipActivity", and finishes all activities.
     */
    private boolean ensureUserConfigured() {
        boolean intercept = false;
        if (LokApp.getInstance().getUserConfigManager() == null
                || !LokApp.getInstance().getUserConfigManager().isFullConfigured()) {
            intercept = true;

            if (LokApp.getInstance().getUserConfigManager() == null) {
                LokApp.getInstance().resetUserConfigManager();
            }
            AppLog.e("***", "bundleFromMembershipActivity");
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundleFromMembershipActivity", getActivity().getIntent().getExtras());
            ApplicationUtil.jumpToActivity(getActivity(), SplashActivity.class,
                    bundle);
            LokApp.getInstance().finishAllActivity();
        }
        return intercept;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The configuration check runs on every start, even when scrolling is off. Scrolling
        // starts only when the check passes and scrollable is set.
        if (!ensureUserConfigured() && scrollable) { // start scroll
            TimeTaskScrollUtil.startScroll(getActivity(), marqueeView, marqueeTexts, 300L, 4500L);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // This mirrors the scrollable condition in onStart, so cancel runs only where start could
        // have run.
        if (scrollable) { // cancel scroll
            TimeTaskScrollUtil.cancelScroll();
        }
    }

    @Override
    public void onDestroy() {
        // The charging flag is cleared before the manager is released and before super.onDestroy.
        disableCharging();
        //release object
        if (mVipCheckManager!=null)
        {
            mVipCheckManager.destroy();
        }
        super.onDestroy();
    }

    private void disableCharging() {
        if (LokApp.getInstance().getMainActivity() != null) {
            LokApp.getInstance().getMainActivity().getChatManager().setIsCharging(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("***","MembershipLeftFragment onResume");
        if (mVipCheckManager!=null)
        {
            // Rechecks gold and user info each time the fragment resumes.
            mVipCheckManager.checkUserGoldAndInfo();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible triggers a recheck; becoming hidden does nothing.
        if (isVisibleToUser) {
            if (mVipCheckManager!=null)
            {
                mVipCheckManager.checkUserGoldAndInfo();
            }
        }

    }
}
