package com.synenix.live.widget;

import android.content.Context;

/**
 * 账号在别处登录的提示框: the AccountDialog that LokApp.showAccountDialog shows, log out or log in
 * again.
 */
public class LoginInvalidDialog extends AccountDialog {

    public LoginInvalidDialog(Context context) {
        super(context);
    }
}
