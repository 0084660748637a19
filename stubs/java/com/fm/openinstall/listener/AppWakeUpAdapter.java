/*
 * Stand-in for com.fm.openinstall.listener.AppWakeUpAdapter of the OpenInstall SDK, which no
 * registry serves: receives the parameters of a link that woke the app.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppWakeUpAdapter {

    public abstract void onWakeUp(AppData appData);
}
