/*
 * Searches for a single user by ID or nickname and shows the match in a card with follow,
 * say-hello and open-details actions. The keyboard's search action calls searchUser, and the reply
 * goes to handleSearchResponse. That method fills the card and stores userId and the chatUser that
 * the later actions use. The followed and sayHiSent flags set the follow action sent and the
 * button labels. They are updated by the follow reply, by a greeting, and by the result coming
 * back from the details screen under request code 36. A greeting with a data object in its reply
 * adds a sent message to chatUser and saves it locally through DaoUtils.
 */
package com.synenix.live;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.ChatMessage;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.config.PayConfig;
import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.util.UserBehaviorScriptManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSearchActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private ImageView backButton; //返回按钮
    private EditText searchEditText;
    private RelativeLayout parentContainer,loadingLayout;
    private LinearLayout noDataLayout;
    private ImageView avatarImage;
    private TextView nickNameText,ageText,heightText;
    private List<ImageView> photoViews;
    private TextView sayHiButton,followButton;
    private LinearLayout followAndHiLayout;
    private String userId;
    /**
     * Sent as the "action" parameter of the follow request. Which one is sent depends on followed.
     */
    private final String followAction="concern",unfollowAction="cancel";
    /**
     * sayHiSent turns a second greeting into a notice only, and every successful search resets it.
     */
    private boolean followed=false,sayHiSent=false;

    /**
     * A single instance kept for the life of the activity. Each code-200 search result overwrites
     * its id, nickname and avatar, and each greeting with a data object in its reply appends to
     * its message list.
     */
    private ChatUser chatUser=new ChatUser();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_search);
        pageName = "搜索页";
        initViews();
        // initStatusBarColor always returns 0 here, so the placeholder branch always runs, and
        // dark status-bar mode is applied after it.
        if (initStatusBarColor()!=0)
        {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        }
        else
            setCustomStatusBar();
        StatusBarUtil.setStatusBarDarkMode(this);
    }


    private void initViews()
    {
        statusBarView=findViewById(R.id.status_bar_view);
        backButton=findViewById(R.id.img_back);
        searchEditText=findViewById(R.id.edit_text_id);
        parentContainer=findViewById(R.id.rl_parent_container);
        avatarImage=findViewById(R.id.img_circle);
        nickNameText=findViewById(R.id.tv_nick);
        ageText=findViewById(R.id.tv_age);
        heightText=findViewById(R.id.tv_height);
        sayHiButton=findViewById(R.id.img_say_hi);
        followButton=findViewById(R.id.img_follow);
        followAndHiLayout=findViewById(R.id.ll_follow_and_hi);
        loadingLayout=findViewById(R.id.progress_loading);
        noDataLayout=findViewById(R.id.ll_no_data);
        backButton.setOnClickListener(this);
        sayHiButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the search action is consumed. Other IME actions return false and keep their
        // default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean result=false;
                if (actionId== EditorInfo.IME_ACTION_SEARCH)
                {
                    searchUser(v);
                    result=true;
                }
                return result;
            }
        });
        // When the current user's sex is 1, the say-hello button is made INVISIBLE, which keeps
        // its space in the layout, and the hint asks for a host ID or nickname.
        if (AppUser.getInstance().getUser().getSex()==1) {
            sayHiButton.setVisibility(View.INVISIBLE);
            searchEditText.setHint("请输入要搜索的主播ID或昵称");
        } else
            searchEditText.setHint("请输入要搜索的用户ID或昵称");
    }

    public int initStatusBarColor(){return 0;}
    public void setCustomStatusBar()
    {
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT)
            return;
        int height=StatusBarUtil.getStatusBarHeight(this);
        statusBarView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams) statusBarView.getLayoutParams();
        ll.height=height;
        statusBarView.requestLayout();
        StatusBarUtil.immersiveStatusBar(this,0.0f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.img_back:
                LokApp.getInstance().removeActivity(this);
                break;
            // The avatar only gets this listener after a code-200 search result, so this case
            // cannot fire before a result is shown.
            case R.id.img_circle:
                openUserDetails();
                break;
            case R.id.img_follow:
                toggleFollow();
                break;
            case R.id.img_say_hi:
                sayHi();
                break;
        }
    }

    /**
     * Builds the request from the current state: the current user's id as uid, the shown userId,
     * and the unfollow action if followed is true, otherwise the follow action. The loading dialog
     * shown here is dismissed in the callback whether the request succeeds or fails.
     */
    private void toggleFollow()
    {
        AsyncHttpHelper.RequestParams params=new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("user_id", userId);
        params.put("action", followed?unfollowAction:followAction);
        ApplicationUtil.createLoadingDialog(HomeSearchActivity.this).show();
        AppAsyncHttpHelper.httpsGet("/app/user/follow.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object jsonObject) {
                onFollowResult(isSuccess,(JSONObject) jsonObject);
            }
            public void onFollowResult(boolean isSuccess,JSONObject jsonObject){
                ApplicationUtil.dismissLoadingDialog();
                if (isSuccess)
                    handleFollowResponse(jsonObject);
                else
                    ApplicationUtil.showToast(HomeSearchActivity.this,"网络异常");
            }
        });
    }

    private void handleFollowResponse(JSONObject jsonObject)
    {
        try {
            // Code 400 shows the server's desc text and code 500 shows a generic server-error
            // toast. Any other code, or a code-200 reply whose result is not 1, leaves the state
            // unchanged.
            if (jsonObject.getInt("code")==400)
                ApplicationUtil.showToast(this,jsonObject.optString("desc"));
            else if (jsonObject.getInt("code")==500)
                ApplicationUtil.showToast(this,"服务器错误,请重新请求!");
            else if (jsonObject.getInt("code")==200) {
                JSONObject innerObj=jsonObject.getJSONObject("data");
                int result=innerObj.getInt("result");
                if (result==1)
                {
                    // Flips followed and keeps the button's selected state opposite to it,
                    // selected meaning not followed. For example, when followed is false and
                    // result is 1, followed becomes true, the label reads followed, and userId is
                    // parsed as an int and passed to UserBehaviorScriptManager.
                    if (followed)
                    {
                        followed=false;
                        followButton.setText("关注");
                        followButton.setSelected(true);
                    }
                    else {
                        followed=true;
                        followButton.setText("已关注");
                        followButton.setSelected(false);
                        UserBehaviorScriptManager.getInstance().addAnchorId(Integer.parseInt(userId));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The keyboard is hidden even when the keyword turns out to be empty. An empty or all-space
     * keyword only shows a toast and sends no request.
     */
    private void searchUser(TextView v)
    {
        InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        String keyword=searchEditText.getText().toString().trim();
        if (TextUtils.isEmpty(keyword))
            ApplicationUtil.showToast(this,"搜索内容不能为空");
        else
        {
            AsyncHttpHelper.RequestParams params=new AsyncHttpHelper.RequestParams();
            params.put("keyword",keyword);
            // Hides both the no-data view and the old result card while loading, so a reply code
            // other than 200 or 500 leaves all three hidden.
            noDataLayout.setVisibility(View.GONE);
            parentContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            AppAsyncHttpHelper.httpsGet("/app/index/user_search.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean isSuccess,Object jsonObject) {
                    onSearchResult(isSuccess, (JSONObject) jsonObject);
                }
                public void onSearchResult(boolean isSuccess,JSONObject jsonObject){
                    // The loading view is hidden before the reply is handled, on both success and
                    // failure.
                    loadingLayout.setVisibility(View.GONE);
                    handleSearchResponse(isSuccess,jsonObject);
                }
            });
        }
    }

    private void handleSearchResponse(boolean isSuccess,JSONObject jsonObject)
    {
        AppLog.e("aaa","USER_SEARCH:"+jsonObject);
        if (!isSuccess)
            ApplicationUtil.showToast(this,"网络异常");
        else {
            try {
                // Code 500 means no match and shows the no-data view. Code 200 reads the user from
                // data.msg.
                if (jsonObject.getInt("code")==500)
                    noDataLayout.setVisibility(View.VISIBLE);
                else if (jsonObject.getInt("code")==200)
                {
                    JSONObject inner1Obj=jsonObject.getJSONObject("data");
                    JSONObject inner2Obj=inner1Obj.getJSONObject("msg");
                    // Sex "2" picks the female placeholder, "1" the male one, and any other value
                    // keeps the loading placeholder, which shows until the avatar image loads.
                    int defaultIcon=R.drawable.ic_head_loading;
                    if ("2".equals(inner2Obj.getString("sex")))
                        defaultIcon= R.drawable.ic_head_female;
                    else if ("1".equals(inner2Obj.getString("sex")))
                        defaultIcon= R.drawable.ic_head_male;
                    ImageHelper.loadCircleImage(inner2Obj.getString("head_image"), avatarImage, defaultIcon);
                    avatarImage.setOnClickListener(this);
                    resetPhotoViews();
                    // userId and chatUser.mId come from the same "id" string, so an id that is not
                    // numeric throws NumberFormatException here, which the JSONException handler
                    // does not catch.
                    userId=inner2Obj.getString("id");
                    nickNameText.setText(inner2Obj.getString("nickname"));
                    ageText.setText(inner2Obj.getString("age")+"岁");
                    heightText.setText(inner2Obj.getString("height")+"cm");
                    chatUser.mId=Integer.parseInt(userId);
                    chatUser.mNickname=inner2Obj.getString("nickname");
                    chatUser.mHeadImageUrl=inner2Obj.getString("head_image");
                    int followFlag=inner2Obj.getInt("is_concern");
                    // When is_concern is 2, the follow and say-hello controls are hidden. For 1 or
                    // 0 they are shown, with followed and the button state set to match. Other
                    // values leave them as they were.
                    if (followFlag==2) //1已关注,0未关注
                        followAndHiLayout.setVisibility(View.GONE);
                    else if (followFlag==1) { //已关注
                        followed=true;
                        followButton.setSelected(false);
                        followButton.setText("已关注");
                        followAndHiLayout.setVisibility(View.VISIBLE);
                    }
                    else if (followFlag==0){  //未关注
                        followed=false;
                        followButton.setSelected(true);
                        followButton.setText("关注");
                        followAndHiLayout.setVisibility(View.VISIBLE);
                    }
                    if (followFlag!=2)
                        sayHiButton.setText("打招呼");
                    parentContainer.setVisibility(View.VISIBLE);
                    // Resets the greeting flag for each new result, so the label reset above and
                    // this flag agree.
                    sayHiSent=false;
                }
            } catch (JSONException e) {e.printStackTrace();}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears and hides each extra photo view when photoViews is set. When it is null, nothing
     * happens.
     */
    private void resetPhotoViews()
    {
        if (photoViews!=null)
        {
            int count=photoViews.size();
            for (int i=0;i<count;i++){
                photoViews.get(i).setImageBitmap(null);
                photoViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    private void sayHi()
    {
        // Does nothing until a search has set userId. The flag, label and success toast are set
        // right away, before the server replies, so a failed request still counts as greeted.
        if (!TextUtils.isEmpty(userId))
        {
            if (!sayHiSent){
                sayHelloTo(userId);
                sayHiSent=true;
                sayHiButton.setText("已招呼");
                ApplicationUtil.showToast(this, "打招呼成功");
            }else
                ApplicationUtil.showToast(this, "已打过招呼");
        }
    }

    private void sayHelloTo(final String targetId)
    {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", ""+AppUser.getInstance().getUser().getId());
        params.put("session_id", PayConfig.getSESSION_ID());
        params.put("uid_list", targetId);
        params.put("content", "");
        AppAsyncHttpHelper.httpsGet("/app/mailbox/say_hello.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean isSuccess, Object jsonObject) {
                onSayHelloResult(isSuccess, (JSONObject) jsonObject);

            }

            public void onSayHelloResult(boolean isSuccess, JSONObject jsonObject) {
                AppLog.e("aaa", "SAY_HELLO:" + jsonObject);
                if (isSuccess) {
                    // A code other than 200 shows desc, or a fallback text, but processing
                    // continues whenever a data object is present.
                    if (jsonObject.optInt("code") != 200)
                        ApplicationUtil.showToast(HomeSearchActivity.this, jsonObject.optString("desc", "服务器异常"));
                    JSONObject json = jsonObject.optJSONObject("data");
                    // error responses may come without a data object
                    if (json == null)
                        return;
                    String msg = json.optString("msg");
                    String content = json.optString("content");

                    // The stored message takes its content from the server's reply, not from the
                    // request, which sends an empty content string. It is marked as sent by this
                    // user and stamped with the current time.
                    ChatMessage message=new ChatMessage(Integer.parseInt(targetId));
                    message.mContent=content;
                    message.mTime=System.currentTimeMillis();
                    message.mIsMine=true;
                    chatUser.mMsgList.add(message);
                    saveChatTarget(chatUser);
                    ApplicationUtil.showToast(HomeSearchActivity.this, msg);
                } else
                    ApplicationUtil.showToast(HomeSearchActivity.this, "网络异常");
            }
        });
    }

    private void saveChatTarget(ChatUser user)
    {
        // Stored under the current user's id, together with chatUser and its full message list.
        DaoUtils.getChatTargetManager().saveTargetLastMessage(AppUser.getInstance().getUser().getId(),user);
    }

    private void openUserDetails()
    {
        // Passes the current greeting state so the details screen can show it. The follow state is
        // not passed.
        Intent intent=new Intent(this,UserDetailsActivity.class);
        intent.putExtra("USER_ID",userId);
        intent.putExtra("HI_FLAG",sayHiSent);
        startActivityForResult(intent,36);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for request 36 whatever the result code. A missing FOLLOW extra counts as followed,
        // and a missing HI_FLAG counts as greeted. A false HI_FLAG never clears sayHiSent. For
        // example, FOLLOW=0 with HI_FLAG=false shows unfollowed and leaves the greeting state
        // unchanged.
        if (requestCode==36) {
            if (data.getIntExtra("FOLLOW",1)==1) {
                followed=true;
                followButton.setText("已关注");
                followButton.setSelected(false);
            }
            else {
                followed=false;
                followButton.setText("关注");
                followButton.setSelected(true);
            }
            if (data.getBooleanExtra("HI_FLAG",true)) {
                sayHiSent=true;
                sayHiButton.setText("已招呼");
            }
        }
    }
}
