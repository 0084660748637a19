/*
 * Keeps the list of backend hosts the app may use and switches between them. Two hosts are built
 * in and getRemoteServer can append more from a remote JSON list; getServerUrl applies the saved
 * host, and changeServerUrl walks the list, saving and applying each new choice.
 */
package com.synenix.live.util;

import android.text.TextUtils;
import android.util.Log;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ServerUrlManager {


    private List<String> serverUrls = new ArrayList<>();
    /**
     * Position of the next host changeServerUrl will try; it only moves forward.
     */
    private int serverIndex;

    /**
     * Set and read by callers; this class only resets it to 0 after a successful switch.
     */
    private int connectTime;

    public void setConnectTime(int connectTime) {
        this.connectTime = connectTime;
    }

    public int getConnectTime() {
        return connectTime;
    }

    private ServerUrlManager(){
        serverUrls.add("sl.server-one.example");
        serverUrls.add("sl.server-two.example");
    }

    public static final ServerUrlManager getInstance(){
        return ServerUrlManagerHolder.instance;
    }

    private static class ServerUrlManagerHolder{
        private final static ServerUrlManager instance = new ServerUrlManager();
    }

    /**
     * Not a plain getter: each call points AsyncHttpHelper at the chosen host and restarts the web
     * socket. With nothing saved, the first built-in host is used.
     */
    public String getServerUrl(){
        String serverUrl = PreferenceHelper.getInstance().getServerUrl();
        if(TextUtils.isEmpty(serverUrl)){
            serverUrl = serverUrls.get(0);
        }
        AsyncHttpHelper.getInstance().setReleaseServerUrl(serverUrl);
        WebSocketUtil.getInstance().restartWebSocket();
        Log.e("ServerUrlManager", "getServerUrl: " + serverUrl );
        return serverUrl;
    }

    /**
     * Walks the list once from the start; the app starts on AsyncHttpHelper's own host, so the
     * first call moves to the first entry. With only the two built-ins, two calls succeed and later
     * calls return false. The index is never reset, so only entries appended remotely can make a
     * switch possible again.
     */
    public boolean changeServerUrl(){
        boolean canChange;
        // Stays empty once serverIndex passes the end of the list, which is how exhaustion is
        // detected.
        String serverUrl = "";
        if(serverIndex < serverUrls.size()) {
            serverUrl = serverUrls.get(serverIndex);
            serverIndex++;
        }
        Log.e("ServerUrlManager", "changeServerUrl: " + serverUrl );
        if(TextUtils.isEmpty(serverUrl)){
            canChange = false;
        }else{
            // Saving the host makes the next getServerUrl return it.
            PreferenceHelper.getInstance().saveServerUrl(serverUrl);
            AsyncHttpHelper.getInstance().setReleaseServerUrl(serverUrl);
            connectTime = 0;
            canChange = true;
        }
        return canChange;
    }

    public void getRemoteServer(final IGetRemoteServer callback){
        AsyncHttpHelper.OnHttpListener listener = new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object result) {
                // The success flag is not consulted; a null result, or a body Gson cannot read as
                // a list of strings, ends in the catch and reports false.
                handleRemoteServers(success, (JSONArray) result);
            }

            public void handleRemoteServers(boolean success, JSONArray result) {
                AppLog.e("aaa", "REMOTE_SERVER_URL.onHttpListener: " + result );
                try {
                    Type type = new TypeToken<List<String>>() {}.getType();
                    List<String> serverUrlList = new Gson().fromJson(result.toString(), type);
                    // Remote hosts are appended after the built-in ones without removing
                    // duplicates, so changeServerUrl reaches them only after passing the earlier
                    // entries.
                    serverUrls.addAll(serverUrlList);
                    callback.onCallBack(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onCallBack(false);
                }
            }
        };
        String github = "gist.githubusercontent.com/backup-account/0000000000000000000000000000000/raw/0000000000000000000000000000000000000000/servers.json";
        AsyncHttpHelper.getInstance().getRemoteServerUrl(github, null, listener);
    }

    public interface IGetRemoteServer{
        void onCallBack(boolean success);
    }


}
