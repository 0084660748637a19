/*
 * A one-tap greeting dialog that shows four avatars from a user list and greets every user in that
 * list. On tap, each user gets the same outgoing ChatMessage appended to its existing chat target
 * from the main activity's chat manager, or to the passed user when none exists, and that target's
 * last message is saved. One request then carries all ids and the content, the chat manager is
 * started, and the dialog closes. The server's reply is only shown as a toast.
 */
package com.synenix.live.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.config.PayConfig;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 一键打招呼dialog
 */

public class OnekeyHelloDialog extends Dialog implements View.OnClickListener{
        /**
         * Requires the three-argument constructor with at least four users. The head images read
         * indexes 0 to 3, and the one-argument constructor leaves context null.
         */
        private TextView sayHiAllView;
        private Context context;
        private ImageView headImage1, headImage2, headImage3, headImage4;
        private List<ChatUser> users = new ArrayList<>();
        private String content;
        public OnekeyHelloDialog(Context context) {
            super(context);
        }

        public OnekeyHelloDialog(Context context, List<ChatUser> users, String content) {
            super(context);
            this.context = context;
            this.users = users;
            this.content = content;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_one_key_hello);
            initViews();
        }

        private void initViews(){
            getWindow().setBackgroundDrawable(new BitmapDrawable());
            sayHiAllView = (TextView)findViewById(R.id.tv_say_hi_all);
            headImage1 = (ImageView)findViewById(R.id.iv_user_1);
            headImage2 = (ImageView)findViewById(R.id.iv_user_2);
            headImage3 = (ImageView)findViewById(R.id.iv_user_3);
            headImage4 = (ImageView)findViewById(R.id.iv_user_4);
            sayHiAllView = (TextView)findViewById(R.id.tv_say_hi_all);
            sayHiAllView.setOnClickListener(this);

            int defaultImg = 0;
            // A current user whose sex value is 2 gets the male placeholder; any other value gets
            // the female one.
            if(AppUser.getInstance().getUser().getSex() == 2){
                defaultImg = R.drawable.ic_head_male;
            }else {
                defaultImg = R.drawable.ic_head_female;
            }
            ImageHelper.loadCircleImage(users.get(0).mHeadImageUrl, headImage1,defaultImg);
            ImageHelper.loadCircleImage(users.get(1).mHeadImageUrl, headImage2,defaultImg);
            ImageHelper.loadCircleImage(users.get(2).mHeadImageUrl, headImage3,defaultImg);
            ImageHelper.loadCircleImage(users.get(3).mHeadImageUrl, headImage4,defaultImg);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_say_hi_all:
                    for (int i=0; i<users.size();i++){
                        int userId = users.get(i).mId;
                        ChatMessage message = new ChatMessage(userId);
                        message.mContent = content;
                        // Each message is stamped with the current time and marked as sent by the
                        // current user.
                        message.mTime = System.currentTimeMillis();
                        message.mIsMine = true;
                        ChatUser target = LokApp.getInstance().getMainActivity().
                                getChatManager().getChatTarget(userId);
                        if(target == null){
                            //没有找到已有的会话目标时，使用传入的用户
                            target = users.get(i);
                        }
                        // The message goes into the in-memory list of whichever object was chosen,
                        // and the last message is then saved from that same object.
                        target.mMsgList.add(message);

                        //保存最后一条目标消息
                        saveLastMessage(target);
                    }
                    // Local messages are already recorded before the request goes out, and they
                    // are kept whatever the server replies.
                    sendHelloToAll();
                    LokApp.getInstance().getMainActivity().getChatManager().start();
                    dismiss();
                    break;
            }
        }

    private void sendHelloToAll(){

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "" + AppUser.getInstance().getUser().getId());
        params.put("session_id", PayConfig.getSESSION_ID());
        // Every id in the list is sent, matching the users covered by the local loop.
        StringBuilder uidList = new StringBuilder();
        for (int i = 0; i < users.size(); i++) {
            if (i > 0) {
                uidList.append(",");
            }
            // Ids are joined with commas and no trailing separator, for example 12,34,56 for three
            // users.
            uidList.append(users.get(i).mId);
        }
        params.put("uid_list", uidList.toString());
        params.put("content", content);
        AppAsyncHttpHelper.httpsGet("/app/mailbox/say_hello.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object response) {
                // The response is cast to JSONObject and handed on together with the success flag.
                handleHelloResponse(success, (JSONObject) response);
            }
        });
    }

        /**
         * Shows one toast. On failure it is a network message; for any code other than 200 it is
         * the server's desc, or a fallback text; on 200 it is data.msg.
         */
        public void handleHelloResponse(boolean success, JSONObject object) {
        Log.e("aaa", "hello:" + object);
            if (!success) {
                ApplicationUtil.showToast(context, "网络异常");
            } else {
                int code = object.optInt("code");
                if (code != 200) {
                    ApplicationUtil.showToast(context, object.optString("desc", "服务器异常"));
                } else {
                    JSONObject data = object.optJSONObject("data");
                    String msg = data.optString("msg");
                    ApplicationUtil.showToast(context, msg);
                }
            }
    }

    private void saveLastMessage(ChatUser target) {
        // Saves the target's last message under the current user's id.
        DaoUtils.getChatTargetManager().saveTargetLastMessage(AppUser.getInstance().getUser().getId(), target);
    }

}
