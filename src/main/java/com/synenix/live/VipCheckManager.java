/*
 * Refreshes the current user's profile from the server to detect a new VIP purchase or to update
 * the coin balance, then updates the stored user, the chat connection and a listener. Both public
 * checks send the user id to the same my_info endpoint and differ only in how the reply is
 * handled. The VIP path acts only when the server reports VIP and the user was not already VIP
 * locally, and then shows a success dialog. The info path reparses the user on any successful
 * reply and refreshes the coin count. The Activity and listener are held weakly, and the VIP
 * handling and dialogs are skipped once the Activity is gone or finishing.
 */
package com.synenix.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.synenix.live.application.LokApp;
import com.synenix.live.bean.Consume;
import com.synenix.live.util.ApkDownloadManager;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.CircleLoadingDialog;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class VipCheckManager {
    /**
     * Weak so a pending request does not keep a closed Activity alive; every use checks get()
     * first.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Also weak, so callbacks arrive only while the caller keeps its own reference to the
     * listener.
     */
    private WeakReference<OnVipListener> listenerRef;
    private CircleLoadingDialog loadingDialog;

    public VipCheckManager(Activity activity, OnVipListener listener) {
        activityRef = new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Only dismisses the loading dialog, and only while the Activity is still alive.
     */
    public void destroy() {
        dismissLoadingDialog();
    }

    private void dismissLoadingDialog() {
        if (isContextAlive()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    public void checkUserVipStatus() {

        Log.e("***", "checkUserVipStatus start at check: ");
        // Users who are already VIP need no check, so no request is sent.
        if (AppUser.getInstance().getUser().isVip()) {
            return;
        }
        Log.e("***", "checkUserVipStatus start at context: " + activityRef);
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object result) {
                handleVipResponse(success, (JSONObject) result);
            }
        });
    }

    public void checkUserGoldAndInfo() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object result) {
                handleUserInfoResponse(success, (JSONObject) result);
            }
        });
    }

    private void handleVipResponse(boolean success, JSONObject result) {
        // The whole reply is ignored once the Activity is gone or finishing, so a late reply
        // neither shows a toast nor upgrades the stored user.
        if (isContextAlive()) {
            final Activity context = activityRef.get();
            String desc = result.optString("desc");
            // Every failure branch below shows the server's desc, or "支付失败" when it is empty.
            if (TextUtils.isEmpty(desc)) {
                desc = "支付失败";
            }
            if (!success) {
                showToast(desc);
            } else {
                if (result.optInt("code") != 200) {
                    showToast(desc);
                } else {
                    JSONObject data = result.optJSONObject("data");
                    if (data == null) {
                        showToast(desc);
                    } else {
                        JSONObject msg = data.optJSONObject("msg");
                        if (msg == null) {
                            showToast(desc);
                        } else {
                            // Checked again because VIP may have been set locally while the
                            // request was in flight; this keeps the success dialog from showing
                            // twice.
                            if (AppUser.getInstance().getUser().isVip()) {
                                Log.e("***", "checkUserVipStatus AppUser.getInstance().getUser().isVip() at context: " + context);
                                return;
                            }
                            // A server vip of 0 or below, or a missing field, means the purchase
                            // is not active yet, and nothing is stored.
                            int vip = msg.optInt("vip");
                            if (vip <= 0) {
                                Log.e("***", "checkUserVipStatus server vip <= 0 at context: " + context);
                                return;
                            }
                            AppUser.getInstance().parseUser(data);
                            AppUser.getInstance().saveUser();
                            ApkDownloadManager.startAppPromotion(context);

                            // The buy type maps to a position in the VIP consume list: 2 to 0, 1
                            // to 1, and anything else to 2.
                            if (AppUser.getInstance().getUser().getVipBuyType() == 2) {
                                showVipSuccessDialog(0);
                            } else if (AppUser.getInstance().getUser().getVipBuyType() == 1) {
                                showVipSuccessDialog(1);
                            } else {
                                showVipSuccessDialog(2);
                            }
                            if (LokApp.getInstance().getMainActivity() != null) {
                                // true marks this reconnect as following a VIP change, while the
                                // info refresh passes false.
                                LokApp.getInstance().getMainActivity().getChatManager().startLongHttpUserConnect(true);
                            }

                            if (listenerRef.get() != null) {
                                listenerRef.get().onVip();
                            }

                            // Auto pay is switched on only when the stored pay type is exactly
                            // "ali".
                            if ("ali".equals(AppUser.getInstance().getPayType())) {
                                AppUser.getInstance().setAutoPay();
                            }
                        }
                    }
                }
            }
        }
    }

    private void handleUserInfoResponse(boolean success, JSONObject result) {
        // Unlike the VIP path, this handler runs without checking that the Activity is alive;
        // showToast does its own null check.
        String desc = result.optString("desc");
        if (TextUtils.isEmpty(desc)) {
            desc = "获取信息失败，请检查网络";
        }
        if (!success) {
            showToast(desc);
        } else {
            if (result.optInt("code") != 200) {
                showToast(desc);
            } else {
                JSONObject data = result.optJSONObject("data");
                if (data == null) {
                    showToast(desc);
                } else {
                    // onVip fires on every successful refresh here, whether or not the user is
                    // VIP.
                    AppUser.getInstance().parseUser(data);

                    if (listenerRef.get() != null) {
                        listenerRef.get().onVip();
                    }
                    if (LokApp.getInstance().getMainActivity() != null) {
                        LokApp.getInstance().getMainActivity().getChatManager().startLongHttpUserConnect(false);
                    }

                    JSONObject msg = data.optJSONObject("msg");
                    try {
                        // gift_count arrives as a string; a missing msg object or a non-numeric
                        // value ends in the catch, which leaves whatever count parseUser set.
                        int goldCount = Integer.parseInt(msg.optString("gift_count"));
                        AppUser.getInstance().getUser().setGiftCount(goldCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Saved after the coin update so the stored user includes it.
                    AppUser.getInstance().saveUser();

                }
            }
        }
    }

    private void showToast(String message) {
        // Only a null Activity is skipped here; a finishing one still gets the toast.
        if (activityRef.get() != null) {
            Toast.makeText(activityRef.get(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showBuyVipDialog(String message) {
        if (isContextAlive()) {
            final Dialog dialog = new Dialog(activityRef.get(), R.style.DialogTheme);
            // Not cancelable, so only its two buttons close it.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_buy_vip_successfully);
            ((TextView) dialog.findViewById(R.id.tv_single_msg_bottom)).setText(message);
            dialog.findViewById(R.id.tv_about_acitvities).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page asks for the sign-in calendar on leaving when the server's config says so.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_need_check", LokApp.getInstance().doCheck());
                    ApplicationUtil.jumpToActivity((Context) activityRef.get(), ActivitiesActivity.class, bundle);
                    // The dialog is dismissed only if the Activity is still alive after the
                    // activities page is launched.
                    if (isContextAlive()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.findViewById(R.id.tv_dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isContextAlive()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
    }

    private boolean isContextAlive() {
        // Alive means the Activity has not been collected and isFinishing returns false.
        return activityRef.get() != null && !activityRef.get().isFinishing();
    }

    private void showVipSuccessDialog(int position) {


        List<Consume> consumeList = LokApp.getInstance().getUserConfigManager().getVipConsumeArray();
        // Falls back to "VIP" when the list has no entry at position; for example, a two-item list
        // with position 2 gives "恭喜开通VIP！赶快寻爱吧！".
        String msg = "恭喜开通" + (consumeList.size() > position ? consumeList.get(position).getSub_title() : "VIP") + "！赶快寻爱吧！";
        // Any message without "金币" is replaced by the generic VIP text, so the fallback example
        // above also ends up generic.
        if (!msg.matches(".*金币.*")) {
            msg = "恭喜您成为尊贵的VIP用户，赶快寻爱吧！";
        }
        showBuyVipDialog(msg);
    }

    /**
     * Implemented by callers to react after the user data is refreshed; the VIP path fires it only
     * on a new VIP, and the info path fires it on every successful reply.
     */
    public interface OnVipListener {
        void onVip();
    }
}
