/*
 * Shows a user's videos in a grid and opens the video player for a tapped item. newInstance packs
 * the profile JSON and a follow flag into arguments. onCreateView unpacks them, extracts the user
 * id, binds the views and starts an HTTPS request whose callback fills or empties the grid. On a
 * tap, the loaded list, the position, the profile JSON and the current follow flag are handed to
 * VideoActivity. refreshData lets the host update the flag and reload.
 */
package com.synenix.live.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.R;
import com.synenix.live.VideoActivity;
import com.synenix.live.adatper.ProfileVideoAdapter;
import com.synenix.live.bean.VideoModel;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.widget.MyGridView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends BaseFragment{

  private static final String TAG_USER_INFO = "TAG_USER_INFO";
  private static final String TAG_FOLLOW = "TAG_FOLLOW";

  private MyGridView gridView;
  private View emptyIcon;
  private View emptyTip;
  private ProfileVideoAdapter adapter;
  /**
   * Last list parsed from the server; the grid adapter and the click handler share this same list.
   */
  private List<VideoModel> videos;

  private String userInfo;
  private String userId;
  /**
   * Follow state forwarded to VideoActivity; refreshFollow changes it without reloading.
   */
  private boolean follow;

  public static VideoFragment newInstance(String userInfo, boolean follow) {
    Bundle args = new Bundle();
    args.putString(TAG_USER_INFO, userInfo);
    args.putBoolean(TAG_FOLLOW, follow);
    VideoFragment fragment = new VideoFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_video, container, false);
    // Arguments must be read first, because initViews immediately starts the request that needs
    // userId.
    loadArguments();
    initViews(view);
    return view;
  }

  private void initViews(View view) {
    gridView = (MyGridView) view.findViewById(R.id.gv_video);
    emptyIcon = view.findViewById(R.id.iv_empty);
    emptyTip = view.findViewById(R.id.tv_empty_tip);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items exist only after onVideosLoaded has set an adapter over videos, so position
        // indexes that same list.
        VideoActivity.start(getActivity(), videos, position, userInfo, follow);
      }
    });
    loadVideos();
  }

  private void loadArguments() {
    if (getArguments() != null) {
      userInfo = getArguments().getString(TAG_USER_INFO);
      follow = getArguments().getBoolean(TAG_FOLLOW);
      try{
        JSONObject json = new JSONObject(userInfo);
        // userId stays null when the profile JSON cannot be parsed.
        userId = json.optString("id");
      }catch (JSONException e){
        e.printStackTrace();
      }

    }
  }

  private void setupAdapter(){
    adapter = new ProfileVideoAdapter(videos, getContext());
    gridView.setAdapter(adapter);
  }

  private void loadVideos(){
    AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
    params.put("user_id", userId);
    AppAsyncHttpHelper.httpsGet("/app/mailbox/video_list.php", params, new AsyncHttpHelper.OnHttpListener() {
      @Override
      public void onHttpListener(boolean isSuccess, Object data) {
        onVideosLoaded(isSuccess, (JSONObject) data);
      }
    });
  }

  private void onVideosLoaded(boolean isSuccess, JSONObject resp){
    // The response can arrive after the fragment has been detached; returning here avoids touching
    // views or showing a toast without a context.
    if (getContext() == null) {
      return;
    }

    if (!isSuccess){
      ApplicationUtil.showToast(getContext(), "网络连接不可用");
    }else{
      // Expects a response shaped as {"data":{"msg":[...]}}; Gson maps each array element to a
      // VideoModel.
      JSONArray array = resp.optJSONObject("data").optJSONArray("msg");
      Gson gson = new Gson();
      videos = gson.fromJson(array.toString(), new TypeToken<List<VideoModel>>() {
      }.getType());
      // An empty result shows the empty-state views and removes any earlier adapter.
      if (videos == null || videos.size() <= 0){
        gridView.setAdapter(null);
        emptyTip.setVisibility(View.VISIBLE);
        emptyIcon.setVisibility(View.VISIBLE);
      }else{
        emptyTip.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.GONE);
        setupAdapter();
      }
    }
  }

  /**
   * Updates the follow flag and reloads; a successful reload replaces videos and rebuilds the
   * adapter.
   */
  public void refreshData(boolean isFollow) {
    refreshFollow(isFollow);
    loadVideos();
  }

  public void refreshFollow(boolean isFollow) {
    follow = isFollow;
  }
}
