package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.synenix.live.R;
import com.synenix.live.TempActivity;
import com.synenix.live.util.ApplicationUtil;

/**
 * 账号在别处登录的提示框. It cannot be cancelled; its only button opens TempActivity, which closes
 * every page and opens the navigation page logged out.
 */
public class LoginInvalidDialog extends Dialog {

    private Context context;

    public LoginInvalidDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login_invalid);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        findViewById(R.id.tv_login_invalid_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ApplicationUtil.jumpToActivity(context, TempActivity.class, null);
            }
        });
    }
}
