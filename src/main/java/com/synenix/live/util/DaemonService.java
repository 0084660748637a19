package com.synenix.live.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 常驻服务: MainActivity 启动后保持应用进程处于"有已启动服务"的状态, 被系统回收后按 START_STICKY 重启,
 * 让聊天的 web socket 有进程可依附.
 */
public class DaemonService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, DaemonService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
