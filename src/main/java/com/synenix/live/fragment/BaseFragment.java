package com.synenix.live.fragment;

import android.support.v4.app.Fragment;

/**
 * Common base of the app's screen fragments. The fragments override only the support library's
 * own lifecycle methods, so nothing is added here.
 */
public class BaseFragment extends Fragment {
}
