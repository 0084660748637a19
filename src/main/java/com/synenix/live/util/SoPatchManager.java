/*
 * Downloads, verifies and unpacks a zip of native libraries as a patch, tracking its steps in one
 * JSON string kept in the user's SharedPreferences under so_patch_json. downloadSync stores the
 * server's length in that JSON and hands the response to downloadSoZip, which streams it to disk,
 * broadcasts progress and sets so_patch_so_zip_download_ok only when size and md5 match. unZipFile
 * extracts the archive while keeping every entry inside the target directory.
 * installNativeLibraryAbi and installNativeLibraryAbiPath hand a directory to LibraryLoader, the
 * former also checking per-file md5s. checkStepStatus, updateStepStatus and checkUrl read or write
 * the same JSON, which must already be stored for them to succeed.
 */
package com.synenix.live.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.cj.lib.app.util.AppUtil;
import com.cj.lib.app.util.LibraryLoader;
import com.synenix.live.AppUser;
import com.synenix.live.application.LokApp;
import com.synenix.live.widget.PatchProgress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * so 动态加载补丁包, 管理类
 */

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SoPatchManager {
    /**
     * Used for each of the connect, read and write timeouts of every download client.
     */
    private static long timeoutSeconds = 20;

    /**
     * 同步下载
     */
    public static boolean downloadSync(String url, String to_path) {
        boolean result = false;

        SharedPreferences should = AppUser.getInstance().getSettings();
        // If nothing is stored, the sentinel "empty" is not valid JSON, so the JSONObject
        // constructor below throws, the catch swallows it and the method returns false without
        // saving anything.
        String json_str = should.getString("so_patch_json", "empty");

        OkHttpClient mOkHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // Identity encoding asks the server not to compress, so the Content-Length read below is
        // the number of bytes that will be written to disk.
        Request request = new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept-Encoding", "identity")
                .url(url)
                .build();
        Call call = mOkHttpClient.newCall(request);
        Response response = null;
        try {
            response = call.execute();
            long remote_length = response.body().contentLength();

            // -1 means the server sent no length; the download is skipped because downloadSoZip
            // checks the file size against the stored length.
            if (remote_length != -1) {
                // save value to local
                JSONObject json = new JSONObject(json_str);
                // The stored length is overwritten with the server's value before downloadSoZip
                // reads it back, so the later size check compares the bytes received with this
                // response's own Content-Length.
                json.put("so_patch_so_zip_length", remote_length);
                SharedPreferences.Editor editor = should.edit();
                editor.putString("so_patch_json", json.toString());
                editor.apply();

                // save to so.zip
                result = downloadSoZip(response, to_path);
            } else {
                Log.d("SoPatchManager", "remote_length == -1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The body is closed here as well, covering paths where downloadSoZip is never
            // reached.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        return result;
    }

    /**
     * Streams the body to to_path and returns true only when the byte count equals
     * so_patch_so_zip_length and the file's md5 equals the so_zip entry of so_patch_file_md5s,
     * itself a JSON string nested in the stored JSON. A missing key or an I/O error returns false.
     */
    private static boolean downloadSoZip(Response response, String to_path) {
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buf = new byte[2048];
        int len;
        int io_length = 0;
        int percent_mark = 0;
        long total_length = response.body().contentLength();
        // The long length is cast to int for the broadcast, so the maximum and the byte counts
        // sent by sendProgress use the same unit.
        sendMaxProgress((int) total_length);
        SharedPreferences should = AppUser.getInstance().getSettings();
        String json_str = should.getString("so_patch_json", "empty");
        SharedPreferences.Editor editor = should.edit();

        try {
            JSONObject json = new JSONObject(json_str);
            String so_zip_name = json.getString("so_patch_so_zip_name");
            long so_zip_length = json.getLong("so_patch_so_zip_length");
            String so_file_md5s_str = json.getString("so_patch_file_md5s");
            JSONObject so_file_md5s = new JSONObject(so_file_md5s_str);
            String so_zip_md5 = so_file_md5s.getString("so_zip");

            // 校验, 删除非法操作遗留的文件
            removeIllegalSoZip(so_zip_name, so_zip_length, so_zip_md5);

            is = response.body().byteStream();
            File so_zip_file = new File(to_path);
            fos = new FileOutputStream(so_zip_file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                io_length += len;
                // The 100L forces long arithmetic so io_length * 100 cannot overflow int.
                int percent = (int) (io_length * 100L / total_length);

                // 首次以及每前进约 10% 时通知一次进度
                if (percent_mark == 0 || --percent > percent_mark) {
                    percent_mark += 10;
                    sendProgress(io_length);
                }
            }
            Log.d("SoPatchManager", "trySneakyDownloadSo: length: " + io_length);
            fos.flush();
            // Closing before hashing makes the md5 cover the flushed file; fos is nulled so the
            // finally block does not close it again.
            closeQuietly(fos);
            fos = null;

            // 校验下载的包. 大小, md5
            if (io_length == so_zip_length && AppUtil.getFileMd5(so_zip_file).equalsIgnoreCase(so_zip_md5)) {
                // Only this path sets the download-ok flag; a mismatch returns false leaving the
                // written file and the flag as they were.
                json.put("so_patch_so_zip_download_ok", true);
                editor.putString("so_patch_json", json.toString());
                editor.apply();
                Log.d("SoPatchManager", "\u6587\u4ef6\u4e0b\u8f7d\u6210\u529f,\u6587\u4ef6\u8def\u5f84\u4e3a: " + to_path);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SoPatchManager", "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25");
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
        return false;
    }

    /**
     * Close errors are discarded so cleanup in finally blocks cannot replace the method's own
     * result.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    private static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Returns the value under key in the stored JSON; false when no JSON is stored, the key is
     * absent or the value is not boolean-like, since getBoolean throws JSONException then.
     */
    public static boolean checkStepStatus(String key) {
        boolean ret = false;
        SharedPreferences should = AppUser.getInstance().getSettings();
        String json_str = should.getString("so_patch_json", "empty");
        if (!json_str.equals("empty")) {
            try {
                JSONObject json = new JSONObject(json_str);
                ret = json.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Sets key to new_value and returns true; returns false and writes nothing when no JSON has
     * been stored or it cannot be parsed. apply() writes to disk asynchronously, but later reads
     * through the same SharedPreferences see the value at once.
     */
    public static boolean updateStepStatus(String key, boolean new_value) {
        boolean ret = false;
        SharedPreferences should = AppUser.getInstance().getSettings();
        String json_str = should.getString("so_patch_json", "empty");
        if (!json_str.equals("empty")) {
            try {
                JSONObject json = new JSONObject(json_str);
                json.put(key, new_value);
                SharedPreferences.Editor editor = should.edit();
                editor.putString("so_patch_json", json.toString());
                editor.apply();
                Log.e("***", "updateStepStatus, step: " + key + ", to status: " + new_value);
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    // 外部存储中同名的so.zip若大小或md5不符, 则删除
    private static void removeIllegalSoZip(String so_zip_name, long so_zip_length, String so_zip_md5) {
        // Only a file of that name at the root of external storage is checked; to_path is not
        // involved.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File old_path = new File(path, so_zip_name);
        if (old_path.exists()) {
            long o_so_zip_length = old_path.length();
            // The length check runs first, so the md5 is computed only for files of the expected
            // size.
            if (o_so_zip_length != so_zip_length || !AppUtil.getFileMd5(old_path).equalsIgnoreCase(so_zip_md5)) {
                // 外部存储有so压缩包文件, 但是文件内容不合法, 则删除
                old_path.delete();
                Log.d("SoPatchManager", "checkIllegal: \u975e\u6cd5\u64cd\u4f5c\uff0c\u5220\u9664\u6e90\u6587\u4ef6");
            }
        }
    }

    /**
     * Returns the stored so_patch_so_zip_url, or an empty string when no JSON is stored or the key
     * is missing.
     */
    public static String checkUrl() {
        SharedPreferences should = AppUser.getInstance().getSettings();
        String json_str = should.getString("so_patch_json", "empty");
        String ret = "";
        if (!json_str.equals("empty")) {
            try {
                JSONObject json = new JSONObject(json_str);
                ret = json.getString("so_patch_so_zip_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns true only if the directory holds at least one regular file and each one's md5
     * matches the value stored under its file name; subdirectories are skipped, an empty directory
     * gives false and the first mismatch returns false at once.
     */
    private static boolean verifyDirMd5s(File abi_dir, JSONObject json_file_md5s) {
        boolean ret = false;
        File[] files = abi_dir.listFiles();
        int total = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                total++;
                String name = file.getName();
                String expect_value = json_file_md5s.optString(name);
                String md5 = AppUtil.getFileMd5(file);
                if (!md5.equalsIgnoreCase(expect_value)) {
                    return ret;
                }
            }
        }
        if (total != 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true only if every entry was written; the first exception, including an entry
     * resolving outside descDir, stops extraction and returns false, leaving entries already
     * written in place.
     */
    public static boolean unZipFile(File zipFile, String descDir) {
        boolean result = false;
        ZipFile zf = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            zf = new ZipFile(zipFile);
            Enumeration<?> entries = zf.entries();
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int readCount;
            while (entries.hasMoreElements()) {
                ze = (ZipEntry) entries.nextElement();
                // Checks the raw entry name before any directory or file is created for it.
                checkInsideDir(descDir, new File(descDir, ze.getName()));
                if (ze.isDirectory()) {
                    Log.d("UnZipFile", "ze.getName() = " + ze.getName());
                    // The path is built by string concatenation, so descDir needs a trailing
                    // separator for the directory to land inside it.
                    String str = descDir + ze.getName();
                    try {
                        // The name's chars are turned back into bytes as ISO-8859-1 and reread as
                        // GB2312.
                        str = new String(str.getBytes("8859_1"), "GB2312");
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    }
                    Log.d("UnZipFile", "str = " + str);
                    File decompressDirFile = new File(str);
                    // mkdir creates only the last level of the path.
                    decompressDirFile.mkdir();
                } else {
                    Log.d("UnZipFile", "ze.getName() = " + ze.getName());
                    File entryFile = resolveZipEntryFile(descDir, ze.getName());
                    // Checked again because the GB2312 re-decoding in resolveZipEntryFile can
                    // yield a different path from the raw name checked above.
                    checkInsideDir(descDir, entryFile);
                    out = new BufferedOutputStream(new FileOutputStream(entryFile));
                    in = new BufferedInputStream(zf.getInputStream(ze));
                    while ((readCount = in.read(buffer, 0, 1024)) != -1) {
                        out.write(buffer, 0, readCount);
                    }
                    in.close();
                    out.close();
                }
            }
            // Closing here and again in finally is harmless, since closing an already closed
            // ZipFile has no effect.
            zf.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zf != null) {
                    zf.close();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symlinks; the separator is appended
     * to base so a sibling such as /data/app2 is not accepted as inside /data/app.
     */
    private static void checkInsideDir(String baseDirPath, File target) throws IOException {
        String base = new File(baseDirPath).getCanonicalPath();
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + target);
        }
    }

    /**
     * For lib/arm64-v8a/libx.so the split gives three parts: lib and arm64-v8a are re-decoded and
     * created as directories under parentDirPath, then libx.so is re-decoded and returned as the
     * file inside them. A name without a slash is returned under parentDirPath unchanged, without
     * re-decoding.
     */
    private static File resolveZipEntryFile(String parentDirPath, String zipEntryName) {
        String[] dirname = zipEntryName.split("/");
        File ret = new File(parentDirPath);
        if (dirname.length <= 1) {
            return new File(ret, zipEntryName);
        } else {// 创建文件之前,先创建它的父目录.
            for (int i = 0; i < (dirname.length - 1); i++) {
                String substr = dirname[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
                ret = new File(ret, substr);

            }
            Log.d("UnZipFile", "1ret = " + ret);
            if (!ret.exists()) {
                ret.mkdirs();
            }
            String substr = dirname[dirname.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
                Log.d("UnZipFile", "substr = " + substr);
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            ret = new File(ret, substr);
            Log.d("UnZipFile", "2ret = " + ret);
        }
        return ret;
    }

    public static boolean installNativeLibraryAbi(String to_path, File customAbiDir, JSONObject json_file_md5s) {
        // The && short-circuits, so the md5 check runs only when LibraryLoader reports success.
        return LibraryLoader.installNativeLibraryAbi(new File(to_path), customAbiDir) && verifyDirMd5s(customAbiDir, json_file_md5s);
    }

    /**
     * Treats customAbiDir as active when the class loader's toString text contains its absolute
     * path; false when the loader is null or the directory is null or missing.
     */
    public static boolean checkAbiPath(Context context, File customAbiDir) {
        boolean ret = false;
        ClassLoader cl = context.getClassLoader();
        if (cl == null) {
            Log.e("SoPatchManager", "classloader is null");
        } else if (customAbiDir == null || !customAbiDir.exists()) {
            Log.e("SoPatchManager", String.format("checkAbiPath, customAbiDir %s is illegal", customAbiDir));
        } else if (cl.toString().contains(customAbiDir.getAbsolutePath())) {
            Log.e("SoPatchManager", String.format("checkAbiPath true, customAbiDir: %s, classLoader: %s", customAbiDir.getAbsolutePath(), cl.toString()));
            ret = true;
        } else {
            Log.e("SoPatchManager", String.format("checkAbiPath false, customAbiDir: %s, classLoader: %s", customAbiDir.getAbsolutePath(), cl.toString()));
        }
        return ret;
    }

    public static boolean installNativeLibraryAbiPath(Context context, File customAbiDir) {
        return LibraryLoader.installNativeLibraryPathWithoutException(context, customAbiDir);
    }

    /**
     * Always returns false.
     */
    public static boolean soDynamicLoadEnable() {
        return false;
    }

    public static void showForePatchSoDialog(Activity context) {
        new PatchProgress(context).show();
    }

    /**
     * so_extra_key names which extra the intent carries, max here and progress in sendProgress,
     * both under the so_action_on_progress action.
     */
    private static void sendMaxProgress(int max) {
        Intent intent = new Intent("so_action_on_progress");
        intent.putExtra("so_extra_key", "so_extra_max");
        intent.putExtra("so_extra_max", max);
        LokApp.getInstance().sendBroadcast(intent);
    }

    /**
     * progress is the cumulative byte count, not a percentage.
     */
    private static void sendProgress(int progress) {
        Intent intent = new Intent("so_action_on_progress");
        intent.putExtra("so_extra_key", "so_extra_progress");
        intent.putExtra("so_extra_progress", progress);
        LokApp.getInstance().sendBroadcast(intent);
    }
}
