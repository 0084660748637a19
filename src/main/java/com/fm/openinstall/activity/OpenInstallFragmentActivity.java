/*
 * FragmentActivity counterpart of the AppCompat base: it keeps the latest launching Intent and
 * forwards it with an AppWakeUpAdapter made from this activity to OpenInstall.getWakeUpYYB each
 * time the activity starts, and subclasses implement wakeup for the wake-up data. Outgoing intents
 * from startActivityForResult carry the openinstall_intent flag, onStop removes that flag from
 * this activity's intent, and onDestroy clears both fields.
 */
package com.fm.openinstall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public abstract class OpenInstallFragmentActivity extends FragmentActivity {

    AppWakeUpAdapter b;
    Intent a;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b = new c(this);
        a = getIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        a = null;
        b = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.a = intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called in onStart so that intents received later through onNewIntent are also handed
        // over.
        OpenInstall.getWakeUpYYB(a, b);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getIntent().removeExtra("openinstall_intent");
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode,Bundle options) {
        intent.putExtra("openinstall_intent",true);
        super.startActivityForResult(intent, requestCode,options);
    }

    /**
     * 拉起参数的处理
     * @param appData 拉起参数
     */
    protected abstract void wakeup(AppData appData);

}
