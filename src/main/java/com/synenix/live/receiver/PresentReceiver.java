package com.synenix.live.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.synenix.live.present.bean.Present;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the "com.info.liao.present" broadcast that ChatManager sends for a gift in a call. The
 * extras hold "PRESENT_MSG", the gift_data JSON of the chat message, and "UID", its sender. The
 * listener gets the gift's call_id and the gift as a Present.
 */
public class PresentReceiver extends BroadcastReceiver {

    public interface OnReceiveListener {
        /**
         * present is null when the broadcast carried no readable gift; callId is then 0.
         */
        void onReceive(int callId, Present present);
    }

    private OnReceiveListener onReceiveListener;

    public void setOnReceiveListener(OnReceiveListener listener) {
        this.onReceiveListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onReceiveListener == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        int callId = 0;
        Present present = null;
        if (extras != null) {
            String msg = extras.getString("PRESENT_MSG");
            if (!TextUtils.isEmpty(msg)) {
                try {
                    JSONObject gift = new JSONObject(msg);
                    callId = gift.optInt("call_id");
                    present = new Present();
                    present.setId(gift.optInt("gid"));
                    present.setName(gift.optString("name"));
                    present.setImg(gift.optString("img"));
                    present.setPrice(gift.optInt("price"));
                    // A gift without "num" counts as one, the Present default.
                    present.setCount(gift.optInt("num", 1));
                    present.setEffect_url(gift.optString("effect_url"));
                    present.setSenderUid(extras.getInt("UID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        onReceiveListener.onReceive(callId, present);
    }
}
