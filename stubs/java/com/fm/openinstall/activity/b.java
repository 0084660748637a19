/*
 * Stand-in for the package-private class com.fm.openinstall.activity.b of the OpenInstall SDK,
 * which no registry serves: the wake-up adapter of OpenInstallAppCompatActivity, handing the
 * parameters to its wakeup.
 */
package com.fm.openinstall.activity;

import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

class b extends AppWakeUpAdapter {

    private final OpenInstallAppCompatActivity activity;

    b(OpenInstallAppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onWakeUp(AppData appData) {
        activity.wakeup(appData);
    }
}
