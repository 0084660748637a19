/*
 * Asks the server whether a newer app version exists and, if so, shows an UpgradeDialog built from
 * the response; choosing upgrade opens an UpgradeProgress for the download URL. The optional
 * listener gets onSuccess once the dialog is shown. It gets onFailure for a failed request, a
 * non-200 code, empty data or a parse error.
 */
package com.synenix.live.util;

import android.content.Context;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.widget.UpgradeDialog;
import com.synenix.live.widget.UpgradeProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeUtil {
    /**
     * 检查App更新
     */
    public static void checkAppUpgrade(final Context context, final OnUpgradeListener listener, boolean isForce) {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        // The isForce argument only sets this request parameter, sent as "1" or "0".
        if (isForce) {
            params.put("so_patch_failed2force_upgrade", "1");
        } else {
            params.put("so_patch_failed2force_upgrade", "0");
        }
        AppAsyncHttpHelper.httpsGet("/app/init/check_version.php", params,
                new AsyncHttpHelper.OnHttpListener() {

                    @Override
                    public void onHttpListener(boolean showMsg, Object object) {
                        handleVersionResponse(showMsg, (JSONObject) object);
                    }

                    // The flag passed to onHttpListener is treated as the request's success flag.
                    public void handleVersionResponse(boolean httpSuccess, JSONObject json) {
                        AppLog.e("aaa", "APP_VERSION:" + json);
                        // When the request fails, onFailure is called.
                        if (httpSuccess) {
                            try {
                                // optInt returns -1 when code is missing, which is handled like
                                // any other non-200 code.
                                if (json.optInt("code", -1) == 200) {
                                    // A missing data object or missing field throws JSONException.
                                    // It is caught below and reported as a failure.
                                    JSONObject jsonData = json.getJSONObject("data");
                                    if (jsonData != null && jsonData.length() > 0) {
                                        // All five fields are required. getString, getLong and
                                        // getInt throw JSONException for a missing key, so one
                                        // absent field fails the whole check.
                                        final String version = jsonData.getString("new_version");
                                        final long timeStamp = jsonData.getLong("update_time");
                                        final String content = jsonData.getString("update_content");
                                        // This local isForce is read from the server and shadows
                                        // the method argument, so the server's value drives the
                                        // dialog and the download screen.
                                        final int isForce = jsonData.getInt("is_force");
                                        final String downloadUrl = jsonData.getString("down_url");

                                        final UpgradeDialog upgradeDialog = new UpgradeDialog(context);
                                        upgradeDialog.setVersion(version);
                                        upgradeDialog.setTimeStamp(timeStamp);
                                        upgradeDialog.setContent(content);
                                        upgradeDialog.setUpgrade(isForce);
                                        upgradeDialog.setOnItemClickListener(new UpgradeDialog.OnItemClickListener() {
                                            @Override
                                            public void onUpgrade() {
                                                UpgradeProgress upgradeProgress = new
                                                        UpgradeProgress(context, downloadUrl,
                                                        isForce);
                                                upgradeProgress.show();
                                            }

                                            @Override
                                            public void onRemind() {

                                            }
                                        });
                                        upgradeDialog.show();
                                        // Success is reported right after the dialog is shown,
                                        // before the user picks an option.
                                        onSuccessCall(listener);
                                    } else {
                                        onFailureCall(listener);
                                    }
                                } else {
                                    onFailureCall(listener);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onFailureCall(listener);
                            }
                        } else {
                            onFailureCall(listener);
                        }
                    }
                });
    }

    /**
     * Both helpers ignore a null listener, so callers may pass null.
     */
    public static void onFailureCall(OnUpgradeListener listener) {
        if (listener != null) {
            listener.onFailure();
        }
    }

    public static void onSuccessCall(OnUpgradeListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public interface OnUpgradeListener {
        void onSuccess();

        void onFailure();
    }
}
