/*
 * Stand-in for the package-private class com.fm.openinstall.activity.c of the OpenInstall SDK,
 * which no registry serves: the wake-up adapter of OpenInstallFragmentActivity, handing the
 * parameters to its wakeup.
 */
package com.fm.openinstall.activity;

import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

class c extends AppWakeUpAdapter {

    private final OpenInstallFragmentActivity activity;

    c(OpenInstallFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onWakeUp(AppData appData) {
        activity.wakeup(appData);
    }
}
