/*
 * Stand-in for com.fm.openinstall.listener.AppInstallAdapter of the OpenInstall SDK, which no
 * registry serves: receives the install parameters.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppInstallAdapter {

    public abstract void onInstall(AppData appData);
}
