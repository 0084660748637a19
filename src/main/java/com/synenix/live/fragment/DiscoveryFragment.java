/*
 * Shows the discovery menu: seven clickable views all route to onClick, which opens a screen
 * chosen by view id. The H5 game entry is hidden or shown on every resume, so VIP status and the
 * config flag are checked as they stand each time the screen returns.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synenix.live.AppUser;
import com.synenix.live.BaseWebActivity;
import com.synenix.live.DatingActivity;
import com.synenix.live.EyesOnActivity;
import com.synenix.live.HomeSearchActivity;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.RadarActivity;
import com.synenix.live.ShakeActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;

/**
 * <p>Description: 发现界面<p>
 */

public class DiscoveryFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout layoutEyesOn;
    private RelativeLayout layoutMatch;
    private RelativeLayout layoutShake;
    private RelativeLayout layoutDate;
    private RelativeLayout layoutH5Game;
    private ImageView imgBuyVip;
    private ImageView imgRefresh;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        layoutEyesOn = (RelativeLayout) view.findViewById(R.id.rl_eyes_on_content);
        layoutMatch = (RelativeLayout) view.findViewById(R.id.rl_match_content);
        layoutShake = (RelativeLayout) view.findViewById(R.id.rl_shake_content);
        layoutDate = (RelativeLayout) view.findViewById(R.id.rl_date_content);
        layoutH5Game = (RelativeLayout) view.findViewById(R.id.rl_h5_game);
        imgBuyVip = (ImageView) view.findViewById(R.id.imgv_discovery_buy_vip);
        imgRefresh = (ImageView) view.findViewById(R.id.imgv_discovery_refresh);
        // All seven views share this fragment as their listener, and onClick tells them apart by
        // id. A view added to the layout therefore needs both a listener here and a case there.
        imgRefresh.setOnClickListener(this);
        imgBuyVip.setOnClickListener(this);
        layoutEyesOn.setOnClickListener(this);
        layoutMatch.setOnClickListener(this);
        layoutShake.setOnClickListener(this);
        layoutDate.setOnClickListener(this);
        layoutH5Game.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on each resume rather than once in onCreateView, so the entry follows the VIP
        // status and config flag as they are when the screen comes back to the foreground.
        refreshH5GameVisibility();
    }

    private void refreshH5GameVisibility() {
        // Visible only when the user is VIP and the config flag is true. If either is false, GONE
        // hides the entry and also frees its layout space.
        if (AppUser.getInstance().getUser().isVip()
                && LokApp.getInstance().getUserConfigManager().getH5GameShow()) {
            layoutH5Game.setVisibility(View.VISIBLE);
        } else {
            layoutH5Game.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_eyes_on_content:
                ApplicationUtil.jumpToActivity(getContext(), EyesOnActivity.class, null);
                break;
            case R.id.rl_match_content:
                ApplicationUtil.jumpToActivity(getContext(), RadarActivity.class, null);
                break;
            case R.id.rl_shake_content:
                ApplicationUtil.jumpToActivity(getContext(), ShakeActivity.class, null);
                break;
            case R.id.rl_date_content:
                ApplicationUtil.jumpToActivity(getContext(), DatingActivity.class, null);
                break;
            case R.id.rl_h5_game:
                // Only null is checked here; any other value is passed on as LINK with a fixed
                // title.
                String h5GameUrl = LokApp.getInstance().getUserConfigManager().getH5Url();
                if (h5GameUrl != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("LINK", h5GameUrl);
                    bundle.putString("TITLE", "游戏中心");
                    ApplicationUtil.jumpToActivity(getContext(), BaseWebActivity.class, bundle);
                }
                break;
            case R.id.imgv_discovery_refresh:
                ApplicationUtil.jumpToActivity(getContext(), HomeSearchActivity.class, null);
                break;
            case R.id.imgv_discovery_buy_vip:
                Bundle bundle = new Bundle();
                // orderFromType 4 identifies this entry point to MembershipActivity, alongside the
                // values the date screen passes.
                bundle.putInt("orderFromType", 4);
                ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, bundle);
                break;
        }
    }
}
