/*
 * Shows the photo album of the user passed in as the "AVideo" intent extra. onCreate binds the
 * header from that object first, because setupContainer then reads userId, and the response
 * handler writes to the grid and the no-photo text. The handler builds AlbumRobot entries from the
 * JSON and gives them to the GridView adapter. Tapping a cell rebuilds the list of on-screen
 * visible photos and opens ImageWatcher over them. A back press goes to the watcher first. Tapping
 * the header opens ChatActivity with a ChatUser passed as JSON.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alice.widget.ImageWatcher;
import com.google.gson.Gson;
import com.synenix.live.adatper.AlbumRobotAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.AlbumRobot;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RobotAlbumActivity extends AbstractActivity implements View.OnClickListener {

    private String userName;
    private List<AlbumRobot> robots = new ArrayList<>();
    private AlbumRobotAdapter adapter;
    private GridView albumGrid;
    private ImageWatcher imageWatcher;
    /**
     * visibleImages and visibleThumbs are filled together in collectVisibleImages, so entry i of
     * one matches entry i of the other, as ImageWatcher.show needs.
     */
    private List<ImageView> visibleImages = new ArrayList<>();
    private List<String> thumbs = new ArrayList<>();
    private List<String> visibleThumbs=new ArrayList<>();
    /**
     * Filled by handleAlbumResponse with positions in the raw response array, alongside thumbs,
     * for entries whose visible flag is 1.
     */
    private List<Integer> visibleIndexes=new ArrayList<>();

    private TextView noPhotoText;
    private String avatarUrl;
    private int vipType;
    private String userId;
    private AVideo video;
    private RelativeLayout userInfoLayout;

    /**
     * The visible lists are rebuilt on every tap because the grid holds only the cells currently
     * laid out. A tap on a photo not flagged visible does nothing, since its ImageView is not in
     * visibleImages.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
            collectVisibleImages();
            ImageView tapped = (ImageView) arg1.findViewById(R.id.robot_img);
            if (visibleImages.contains(tapped)) {
                imageWatcher.show(tapped, visibleImages, visibleThumbs);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_album);
        bindHeaderViews();
        setupContainer();
        imageWatcher = ImageWatcher.Helper.with(this).create();
        vipType = AppUser.getInstance().getUser().getVipType();
    }

    private void bindHeaderViews() {
        video = (AVideo) getIntent().getSerializableExtra("AVideo");
        if (video != null) {
            userName = video.getName();
            avatarUrl=video.getAvatar();
            int sex = video.getSex();
            userId=video.getId();
            ((TextView) findViewById(R.id.tv_name)).setText(userName);
            ImageView imgvAvatar = (ImageView) findViewById(R.id.imgv_avatar);
            // A sex value of 2 picks the female placeholder; any other value, including a missing
            // one, picks the male placeholder.
            if (sex == 2) {
                ImageHelper.loadCircleImage(avatarUrl, imgvAvatar, R.drawable.ic_head_female);
            } else {
                ImageHelper.loadCircleImage(avatarUrl, imgvAvatar, R.drawable.ic_head_male);
            }
            userInfoLayout = (RelativeLayout) findViewById(R.id.ll_userInfo);
            setActivityTitle(userName + "的相册");
            albumGrid = (GridView) findViewById(R.id.robot_album);
            albumGrid.setOnItemClickListener(itemClickListener);
            userInfoLayout.setOnClickListener(this);
            noPhotoText = (TextView) findViewById(R.id.tv_noPhoto);
        } else {
            finish();
        }
    }

    private void setupContainer() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("user_id", userId);
        // The anonymous listener casts the payload to JSONObject and passes it on to
        // handleAlbumResponse, which does all the work.
        AppAsyncHttpHelper.httpsGet("/app/index/photo_view.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean task, Object data) {
                forwardResult(task, (JSONObject) data);
            }

            public void forwardResult(boolean task, JSONObject data) {
                handleAlbumResponse(task, data);
            }

        });
    }

    /**
     * The checks run in order: transport failure, then a code other than 200, then a missing
     * "data" object, then an empty or absent "msg" array. The loading view is hidden before any of
     * them. Only the first two show the error view. For example, a code of 200 with a msg array
     * holding photos whose visible values are 1 and 0 gives robots two entries, visibleIndexes [0]
     * and thumbs holding the first thumb.
     */
    private void handleAlbumResponse(boolean task, JSONObject data) {
        setActivityLoading(View.GONE);
        if (!task) {
            setActivityError(View.VISIBLE);
            ApplicationUtil.showToast(this, "网络异常");
            return;
        }

        int code = data.optInt("code");
        if (code != 200) {
            setActivityError(View.VISIBLE);
            ApplicationUtil.showToast(this, data.optString("desc", "服务器异常"));
            return;
        }

        JSONObject jsonData = data.optJSONObject("data");
        if (jsonData == null) {
            ApplicationUtil.showToast(this, data.optString("desc", "请求数据失败"));
            return;
        }
        JSONArray photos = jsonData.optJSONArray("msg");
        if (photos == null || photos.length() == 0) {
            noPhotoText.setVisibility(View.VISIBLE);
            return;
        }

        int len = photos.length();
        for (int i = 0; i < len; i++) {
            JSONObject newData = photos.optJSONObject(i);
            // A null entry is skipped, but i still advances, so visibleIndexes keeps positions in
            // the raw array and not in robots.
            if (newData == null)
                continue;
            AlbumRobot album = new AlbumRobot();
            album.setId(newData.optString("id"));
            album.setPath(newData.optString("path"));
            album.setThumb(newData.optString("thumb"));
            album.setUid(newData.optString("uid"));
            // optInt returns 0 when "visible" is absent, so such photos count as not visible.
            album.setVisible(newData.optInt("visible"));
            if (album.getVisible() == 1) {
                visibleIndexes.add(i);
                thumbs.add(album.getThumb());
            }
            robots.add(album);
        }
        adapter = new AlbumRobotAdapter(this, robots);
        albumGrid.setAdapter(adapter);
    }


    /**
     * The index is a child position among the cells currently attached to the grid, not an adapter
     * position.
     */
    private ImageView getItemImageView(int index) {
        View itemView = albumGrid.getChildAt(index);
        return (ImageView) itemView.findViewById(R.id.robot_img);
    }

    private void collectVisibleImages() {
        visibleImages.clear();
        visibleThumbs.clear();
        int count = albumGrid.getChildCount();
        for (int i = 0; i < count; i++) {
            ImageView img = getItemImageView(i);
            // Relies on each cell's ImageView carrying its AlbumRobot as the view tag. A cell
            // whose tag is not an AlbumRobot would fail this cast.
            AlbumRobot album = (AlbumRobot) img.getTag();
            if (album.getVisible() == 1) {
                visibleImages.add(img);
                visibleThumbs.add(album.getThumb());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the watcher does not consume the back press, the activity finishes.
        if (!imageWatcher.handleBackPressed()) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_userInfo:
                openChat();
                break;
            default:
                break;
        }
    }


    /**
     * Reuses the chat manager's ChatUser for this id when the main activity exists, otherwise
     * starts from a new one. Either way the fields are then overwritten from the AVideo.
     * Integer.parseInt throws NumberFormatException, so userId and the video id must be numeric
     * text.
     */
    private void openChat() {
        ChatUser user = null;
        if (LokApp.getInstance().getMainActivity() != null) {
            user = LokApp.getInstance().getMainActivity().getChatManager().getChatTarget(Integer.parseInt(userId));
        }

        if (user == null) {
            user = new ChatUser();
        }
        user.mId = Integer.parseInt(video.getId()) ;
        user.mUserType = 0;
        user.mIsVip = true;
        user.mEnable = true;
        user.mVideoPrice = video.getVideoPrice();
        user.mAudioPrice = video.getAudioPrice();
        user.mNickname = video.getName();
        user.mHeadImageUrl = video.getAvatar();

        Bundle bundle = new Bundle();
        bundle.putString("jsonChatTarget", new Gson().toJson(user));
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
