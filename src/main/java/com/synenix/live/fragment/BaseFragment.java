package com.synenix.live.fragment;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * Common base of the app's screen fragments. Like BaseActivity, each page carries a name that is
 * reported to analytics while the page is shown.
 */
public class BaseFragment extends Fragment {

    public String pageName = "default";

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
    }
}
