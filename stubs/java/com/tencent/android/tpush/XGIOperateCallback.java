/*
 * Stand-in for com.tencent.android.tpush.XGIOperateCallback of the Tencent XG push SDK, which no
 * registry serves: told how a push operation went.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    /**
     * @param data for a registration, the device token
     */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
