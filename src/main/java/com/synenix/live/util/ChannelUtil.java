/*
 * Holds the install channel code and inviter id reported by the OpenInstall install callback, in
 * one shared instance. Until the callback sets a valid code, getChannel falls back to the channel
 * read from the application by AppUtil.
 */
package com.synenix.live.util;

import android.util.Log;

import com.cj.lib.app.util.AppUtil;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.model.AppData;
import com.synenix.live.application.LokApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道码工具类
 */

public class ChannelUtil {

    private String channel;

    private String inviteUid;

    public static ChannelUtil getInstance() {
        return InstanceHolder.instance;
    }

    // 初始化 openInstall
    public void initOpenInstallChannel() {
        OpenInstall.getInstall(new AppInstallAdapter() {
            //获取安装参数
            @Override
            public void onInstall(AppData data) {
                //获取渠道二维码携带的渠道编号
                String channelCode = data.getChannel();
                // Any other length is ignored and the earlier value is kept, the same rule
                // setChannel applies.
                if (channelCode != null && channelCode.length() == 7) { //不为空且长度为7，才算渠道码进来的
                    channel = channelCode;
                }
                String installData = data.getData();
                if (installData != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(installData);

                        // optString gives an empty string when the key is missing, so the field is
                        // set to an empty string rather than null.
                        inviteUid = jsonObject.optString("inviteUid");

                        Log.d("OpenInstall", "inviteUid" + inviteUid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("OpenInstall", "channelCode" + channelCode + "   getInstall : installData = " + data.toString());
            }
        });

    }

    public String getChannel() {
        // Evaluated on each call, so a code from the callback or setChannel replaces the fallback
        // as soon as it arrives.
        return channel != null ? channel : AppUtil.getChannel(LokApp.getInstance());
    }

    public void setChannel(String channel) {
        if (channel != null && channel.length() == 7) {
            this.channel = channel;
        }
    }

    public String getInviteUid() {
        // Stays null until the callback has run with install data that parses as JSON.
        return inviteUid;
    }


    private static final class InstanceHolder {
        static ChannelUtil instance = new ChannelUtil();
    }
}
