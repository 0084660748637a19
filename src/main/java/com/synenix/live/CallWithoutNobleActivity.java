/*
 * Full-screen prompt that can appear over the lock screen with two actions: open NobleActivity
 * with an order source extra, or close. Both actions finish this activity.
 */
package com.synenix.live;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.synenix.live.util.ApplicationUtil;

/**
 * @Descaption 没有贵族开视频不足提示
 */

public class CallWithoutNobleActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the window above the keyguard, asks to dismiss it, and hides the status bar;
        // low-profile dims the system bar icons.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().setAttributes(attributes);

        setContentView(R.layout.activity_call_without_noble);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_become_noble).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_become_noble:
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("order_from_type",5);
                    // NobleActivity starts before finish, so the new page opens and this prompt is
                    // not returned to.
                    ApplicationUtil.jumpToActivity(this, NobleActivity.class, bundle);
                    finish();
                }
                break;
            case R.id.tv_cancel:
                finish();
                break;

        }
    }
}
