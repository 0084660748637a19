/*
 * Base activity that records the Intent it was opened or re-delivered with and passes it, together
 * with an AppWakeUpAdapter built around this activity, to OpenInstall.getWakeUpYYB on every
 * onStart; subclasses implement wakeup to handle wake-up data. onDestroy drops both references,
 * startActivityForResult marks outgoing intents with the openinstall_intent flag, and onStop
 * strips that flag from this activity's own intent.
 */
package com.fm.openinstall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public abstract class OpenInstallAppCompatActivity extends AppCompatActivity {

    AppWakeUpAdapter b;
    Intent a;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b = new b(this);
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
        // Runs on every start, not only after onCreate, so an intent stored by onNewIntent is
        // forwarded as well.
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
