/*
 * Holds the application context and lazily creates one shared ChatTargetManager and one shared
 * ChatMessageManager on first request. init must run before any code reads context. Each getter
 * uses double-checked locking on the class object, and the fields are volatile, so another thread
 * sees a fully built manager.
 */
package com.synenix.live.db.utils;

import android.content.Context;

import com.synenix.live.db.manager.ChatMessageManager;
import com.synenix.live.db.manager.ChatTargetManager;

public class DaoUtils
{
    public static Context context;
    private static volatile ChatTargetManager chatTargetManager;
    private static volatile ChatMessageManager chatMessageManager;

    public static void init(Context context){
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held by this static field.
        DaoUtils.context = context.getApplicationContext();
    }

    public static ChatTargetManager getChatTargetManager()
    {
        if (chatTargetManager == null)
        {
            synchronized (DaoUtils.class)
            {
                if (chatTargetManager == null)
                {
                    chatTargetManager = new ChatTargetManager();
                }
            }
        }
        return chatTargetManager;
    }

    public static ChatMessageManager getChatMessageManager(){
        if (chatMessageManager == null)
        {
            synchronized (DaoUtils.class)
            {
                if (chatMessageManager == null)
                {
                    chatMessageManager = new ChatMessageManager();
                }
            }
        }
        return chatMessageManager;
    }
}
