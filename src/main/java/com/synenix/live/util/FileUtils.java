package com.synenix.live.util;

import android.os.Environment;

import com.synenix.live.application.LokApp;

import java.io.File;

/**
 * 本地文件工具.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 录制与压缩视频存放的目录: 应用外部存储的 Movies 目录, 设置页的清除缓存会清空它.
     * Falls back to the internal files directory when external storage is unavailable.
     */
    public static String getAppPath() {
        File dir = LokApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(LokApp.getInstance().getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        return dir.getAbsolutePath();
    }

    /**
     * 删除文件; 路径为空或文件不存在时不做任何事.
     */
    public static void deleteFile(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }
}
