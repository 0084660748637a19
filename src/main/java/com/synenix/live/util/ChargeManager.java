package com.synenix.live.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.synenix.live.ReportActivity;
import com.synenix.live.widget.ThemeDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 举报 (charge). createCharge reports from a profile: after confirmation the current screen is
 * captured as the evidence picture and ReportActivity opens with it ("SHOT") and the user id
 * ("USER_ID"), where the reason is chosen and the report sent.
 */
public class ChargeManager {

    private ChargeManager() {
    }

    public static void createCharge(final Activity activity, final int userId, String nickname) {
        new ThemeDialog(activity)
                .setTitle("举报")
                .setMessageTips("确定要举报" + nickname + "吗？")
                .setItems(new String[]{"取消", "举报"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int position) {
                        if (position == 1) {
                            openReport(activity, userId);
                        }
                    }
                })
                .show();
    }

    private static void openReport(Activity activity, int userId) {
        if (activity.isFinishing()) {
            return;
        }
        String shotPath = captureScreen(activity);
        if (shotPath == null) {
            ApplicationUtil.showToast(activity, "截取图片失败，请重试");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("SHOT", shotPath);
        bundle.putString("USER_ID", String.valueOf(userId));
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Draws the activity's window into a JPEG in the album directory; null when it fails.
     */
    private static String captureScreen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth();
        int height = root.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        root.draw(new Canvas(bitmap));
        Uri uri = ImageHelper.createOriginalImageUri();
        OutputStream out = null;
        try {
            out = new FileOutputStream(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            return uri.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
