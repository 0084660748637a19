package com.synenix.live.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cj.lib.app.util.AppUtil;
import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.widget.CircleLoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用通用工具: 提示、页面跳转、加载框、尺寸换算、设备信息.
 */
public class ApplicationUtil {

    /** 后台任务共用的线程池 */
    public static final ExecutorService executorService = Executors.newCachedThreadPool();

    /** 当前显示的加载框, 同一时间只有一个 */
    private static Dialog loadingDialog;

    private ApplicationUtil() {
    }

    // ---------------------------------------------------------------- 提示

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context.getApplicationContext(), msg, duration).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * 屏幕中央显示的提示.
     */
    public static void showToastCenter(Context context, String msg) {
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showCenterToast(Context context, String msg) {
        showToastCenter(context, msg);
    }

    // ---------------------------------------------------------------- 页面

    /**
     * Starts clazz with bundle as its extras; a null bundle sends none. From a context that is
     * not an activity the new screen gets its own task.
     */
    public static void jumpToActivity(Context context, Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Builds the shared loading dialog; the caller shows it. Any earlier one is dismissed first,
     * so dismissLoadingDialog() always closes the latest.
     */
    public static Dialog createLoadingDialog(Context context) {
        dismissLoadingDialog();
        loadingDialog = new CircleLoadingDialog(context);
        loadingDialog.setCancelable(true);
        return loadingDialog;
    }

    public static void dismissLoadingDialog() {
        Dialog dialog = loadingDialog;
        loadingDialog = null;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // A dialog whose activity is already finishing goes away with its window.
        Activity owner = findActivity(dialog.getContext());
        if (owner == null || !owner.isFinishing()) {
            dialog.dismiss();
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    // ---------------------------------------------------------------- 尺寸与资源

    public static int dip2px(float dpValue) {
        return (int) (dpValue * getDisplayMetrics().density + 0.5f);
    }

    private static DisplayMetrics getDisplayMetrics() {
        LokApp app = LokApp.getInstance();
        return app != null ? app.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 系统状态栏高度(px), 取系统资源 status_bar_height.
     */
    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int colorResId, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorResId);
        }
        return context.getResources().getColor(colorResId);
    }

    /**
     * 性别图标, 已设好边界, 可直接用于 setCompoundDrawables. sex 为 2 时是女性图标, 其余为男性.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getGenderDrawable(Context context, int sex) {
        int resId = sex == 2 ? R.drawable.ic_gender_female : R.drawable.ic_gender_male;
        Drawable drawable = context.getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * Blurs a bitmap: it is first shrunk by scale, then each pixel is averaged with its
     * neighbours within radius, horizontally and then vertically, twice. The result keeps the
     * shrunk size; an ImageView scales it back up.
     */
    public static Bitmap rsBlur(Context context, Bitmap source, int radius, float scale) {
        int width = Math.max(1, Math.round(source.getWidth() / scale));
        int height = Math.max(1, Math.round(source.getHeight() / scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, false)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int count = 0;
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int k = from; k <= to; k++) {
                    int p = horizontal ? in[line * width + k] : in[k * width + line];
                    a += (p >>> 24) & 0xff;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    // ---------------------------------------------------------------- 设备信息

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 总内存(MB), 读自 /proc/meminfo 的 MemTotal; 读不到时为 0.
     */
    public static int getTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return (int) (Long.parseLong(kb) / 1024);
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * 可用内存(MB).
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem / (1024 * 1024);
    }

    @SuppressWarnings("deprecation")
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isWxInstall(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开系统安装界面安装 apk; 文件不存在时不做任何事.
     */
    public static void installOrUpdateApk(Context context, File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- 业务

    /**
     * 注册签名: 服务器下发的时间戳的 MD5. The app holds no secret for it, so the server can only
     * check that timestamp and signature belong together.
     */
    public static String getRegisterSignature(long timestamp) {
        return AppUtil.md5(String.valueOf(timestamp));
    }

    /**
     * Writes the default notification settings (new_message and vibration both on) into the
     * user's setting object and saves it under the user id, where the setting screens read it.
     */
    public static void initSystemDefaultSettingPreference(JSONObject settings) {
        try {
            JSONObject preference = new JSONObject();
            preference.put("new_message", true);
            preference.put("vibration", true);
            settings.put("preference", preference);
            SharedPreferences.Editor editor = AppUser.getInstance().getSettings().edit();
            editor.putString(String.valueOf(AppUser.getInstance().getUser().getId()), settings.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
