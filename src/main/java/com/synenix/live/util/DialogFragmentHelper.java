package com.synenix.live.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * 显示 DialogFragment.
 */
public class DialogFragmentHelper {

    private DialogFragmentHelper() {
    }

    /**
     * Shows the fragment under its class name, replacing one of the same class that is still
     * shown. State loss is allowed, since callers show dialogs from timers and network results.
     */
    public static void showDialogFragment(FragmentManager fragmentManager, DialogFragment fragment) {
        if (fragmentManager == null || fragment == null) {
            return;
        }
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(tag);
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(fragment, tag);
        transaction.commitAllowingStateLoss();
    }
}
