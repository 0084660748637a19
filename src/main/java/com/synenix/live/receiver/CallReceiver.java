package com.synenix.live.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.synenix.live.bean.Call;

/**
 * Receives the "com.info.liao.call" broadcast that ChatManager sends for an incoming call and
 * hands its Call, stored under "CALL", to the listener. The call screens register it while
 * resumed.
 */
public class CallReceiver extends BroadcastReceiver {

    public interface OnCallListener {
        /**
         * call is null when the broadcast carried none.
         */
        void onReceived(Call call);
    }

    private OnCallListener onCallListener;

    public void setOnCallListener(OnCallListener listener) {
        this.onCallListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onCallListener == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        Call call = null;
        if (extras != null) {
            call = (Call) extras.getSerializable("CALL");
        }
        onCallListener.onReceived(call);
    }
}
