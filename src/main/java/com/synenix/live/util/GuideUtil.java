/*
 * Shows ThemeDialog prompts. When the user picks the second item, it asks the server for a random
 * match and routes the reply to a toast, an account dialog, an album prompt, a membership screen
 * or a chat activity. The type field is 1 unless given, or whatever the select dialog last
 * reported. It is sent as the match parameter and also picks the audio (2) or video (1) chat
 * screen when the reply arrives. The context is cast to Activity when a chat screen starts, so a
 * successful match needs an Activity context.
 */
package com.synenix.live.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.AudioChatViewActivity;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.RobotAlbumActivity;
import com.synenix.live.VideoChatViewActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.widget.ThemeDialog;

import org.json.JSONObject;

public class GuideUtil {
    /**
     * Match kind, sent as the "type" request parameter and read again in launchChatActivity, where
     * 2 opens audio chat, 1 video chat and any other value launches nothing.
     */
    private int type;
    /**
     * Used by the album prompt and, on result 3, parsed as an int id for the membership screen, so
     * those paths need it non-null with a numeric id.
     */
    private AVideo video;
    private Context context;


    public GuideUtil(Context context, AVideo video, int type) {
        this.context = context;
        this.video = video;
        this.type = type;
    }

    public GuideUtil(Context context, AVideo video) {
        this.context = context;
        this.video = video;
        this.type = 1;
    }

    //引导随机匹配的弹出框
    public void showGuideDialog(boolean isCalled) {
        // Item index 1 is the second item and starts matching; index 0 only closes the dialog, and
        // isCalled only picks which tip text is shown.
        ThemeDialog themeDialog = new ThemeDialog(context)
                .setItems(new String[]{"取消", "随机匹配"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int which) {
                        if (which == 1) {
                            random();
                        }
                    }
                });
        if (isCalled) {
            themeDialog.setMessageTips("小姐姐已被其他小哥哥抢走了哦, 快去寻找一位有缘人吧");
        } else {
            themeDialog.setMessageTips("小姐姐关闭了通话功能，快去匹配其他的有缘人吧");
        }
        themeDialog.show();
        themeDialog.setStyle();
    }

    //随机匹配
    public void showSelectGuideDialog() {
        ThemeDialog themeDialog = new ThemeDialog(context)
                .setMessageTips("小姐姐已被其他小哥哥抢走了哦, 快去寻找一位有缘人吧?")
                .setItems(new String[]{"取消", "随机匹配"})
                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int which) {
                        if (which == 1) {
                            random();
                        }
                    }
                }).setonSelectChange(new ThemeDialog.ISelectChange() {
                    @Override
                    public void onChange(int which) {
                        // Overwrites the match type with the dialog's selection, so the next
                        // random() sends it and launchChatActivity opens the matching screen.
                        type = which;
                    }
                });
        themeDialog.show();
        themeDialog.setStyle();
        themeDialog.setMode();
    }


    /**
     * 随机匹配
     */
    private void random() {

        // The request carries only the type; the reply arrives asynchronously and
        // launchChatActivity reads type again then, not the value sent here.
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("type", String.valueOf(type));
        AppAsyncHttpHelper.httpsGet("/app/paycall/match.php", params,
                new AsyncHttpHelper.OnHttpListener() {
                    @Override
                    public void onHttpListener(boolean b, Object o) {
                        handleResponse(b, (JSONObject) o);

                    }

                    public void handleResponse(boolean status, JSONObject object) {
                        handleMatchResponse(status, object);
                    }
                });

    }

    /**
     * 指引弹出框
     */
    private void showAlbumDialog() {
        new ThemeDialog(context)
                .setMessageTips(
                        "现在没有漂亮的妹纸在线哦，要不咱们看看妹纸的相册惊艳一下吧？")
                .setItems(new String[]{"取消", "查看相册"})
                .setOnActionClickListener(
                        new ThemeDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick(int which) {

                                if (which == 1) {
                                    Bundle b = new Bundle();
                                    b.putSerializable("AVideo", video);
                                    // Hands the held AVideo to the album screen under the "AVideo"
                                    // key.
                                    ApplicationUtil.jumpToActivity(context, RobotAlbumActivity.class, b);
                                }

                            }
                        }).show();
    }

    private void handleMatchResponse(boolean status, JSONObject object) {

        AppLog.e("aaa", "MATCH:" + object);

        // status false means the request itself failed, so the body is not read.
        if (!status) {
            ApplicationUtil.showToast(context, "网络异常，请检查网络。");

        } else {
            String desc = object.optString("desc");
            // Fallback text, shown only when the reply has no data object.
            if (TextUtils.isEmpty(desc)) {
                desc = "请求失败，请稍后再试";
            }

            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                // Result 1 starts a call from data.msg, 2 shows the account dialog, 0 offers the
                // album and 3 opens the membership screen; any other value does nothing.
                int result = data.optInt("result");
                if (result == 1) {
                    JSONObject msg = data.optJSONObject("msg");
                    if (msg != null) {
                        startCallFromJson(msg);
                    }
                } else if (result == 2) {
                    LokApp.getInstance().showAccountDialog();
                } else if (result == 0) {
                    //没有妹子
                    showAlbumDialog();
                } else if (result == 3) {
                    // Passes 6 and the held video's id parsed as an int; a non-numeric id throws
                    // NumberFormatException here.
                    MembershipActivity.start(context, 6, Integer.parseInt(video.getId()));
                    ApplicationUtil.showToast(context, context.getResources().getString(R.string.no_money_tip));
                }
            } else {
                ApplicationUtil.showToast(context, desc);
            }

        }

    }

    private void startCallFromJson(JSONObject msg) {
        // Builds a fresh AVideo for the matched user, shadowing the field; prices and sex go
        // through Integer.parseInt, so a missing or non-numeric value throws
        // NumberFormatException.
        AVideo video = new AVideo();
        video.setVideoPrice(Integer.parseInt(msg
                .optString("video_price")));
        video.setAudioPrice(Integer.parseInt(msg
                .optString("audio_price")));
        video.setName(msg.optString("nickname"));
        video.setSex(Integer.parseInt(msg.optString("sex")));
        video.setAvatar(msg.optString("head_image"));
        video.setId(msg.optString("user_id"));

        Call call = new Call();
        call.setCallMass(msg.optInt("is_call_mass"));
        call.setType(msg.optInt("type"));
        call.setAVideo(video);

        launchChatActivity(call);
    }

    private void launchChatActivity(Call call) {
        // chat start
        Class<?> clazz = null;
        // The screen comes from this.type, not from the type read into the Call from the reply.
        if (type == 2) {
            clazz = AudioChatViewActivity.class;
        } else if (type == 1) {
            clazz = VideoChatViewActivity.class;
        } else {
            return;
        }

        Bundle bd = new Bundle();
        bd.putSerializable("CALL", call);
        // The cast throws ClassCastException if context is not an Activity, and the result comes
        // back under request code 52.
        Intent intent = new Intent(context, clazz);
        intent.putExtras(bd);
        ((Activity) context).startActivityForResult(intent,
                52);
    }
}
