/*
 * A reduced discovery menu with its own layout: five entries open their screens through onClick by
 * view id, and there are no membership or search buttons. As in the full menu, the H5 game entry
 * is shown on resume only for VIP users when the config flag allows it.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.synenix.live.AppUser;
import com.synenix.live.BaseWebActivity;
import com.synenix.live.DatingActivity;
import com.synenix.live.EyesOnActivity;
import com.synenix.live.R;
import com.synenix.live.RadarActivity;
import com.synenix.live.ShakeActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.util.ApplicationUtil;

/**
 * <p>Description: 发现界面<p>
 */

public class DiscoveryMoreFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout layoutEyesOn;
    private RelativeLayout layoutMatch;
    private RelativeLayout layoutShake;
    private RelativeLayout layoutDate;
    private RelativeLayout layoutH5Game;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery_more, container, false);
        layoutEyesOn = (RelativeLayout) view.findViewById(R.id.rl_eyes_on_content);
        layoutMatch = (RelativeLayout) view.findViewById(R.id.rl_match_content);
        layoutShake = (RelativeLayout) view.findViewById(R.id.rl_shake_content);
        layoutDate = (RelativeLayout) view.findViewById(R.id.rl_date_content);
        layoutH5Game = (RelativeLayout) view.findViewById(R.id.rl_h5_game);
        // Each entry routes through the single onClick below. Its switch has no default, so a
        // click from any other view is ignored.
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
        // Visibility is recomputed on every resume, so it tracks the current VIP status and config
        // rather than the state at creation.
        refreshH5GameVisibility();
    }

    private void refreshH5GameVisibility() {
        // Both conditions must hold; otherwise GONE removes the entry from the layout.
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
                // Navigation happens only for a non-null URL, which is passed as LINK together
                // with a fixed TITLE.
                String h5GameUrl = LokApp.getInstance().getUserConfigManager().getH5Url();
                if (h5GameUrl != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("LINK", h5GameUrl);
                    bundle.putString("TITLE", "游戏中心");
                    ApplicationUtil.jumpToActivity(getContext(), BaseWebActivity.class, bundle);
                }
                break;
        }
    }
}
