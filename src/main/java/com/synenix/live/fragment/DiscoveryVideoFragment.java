/*
 * Shows a pull-to-refresh grid of callable profiles loaded page by page from the paycall index
 * endpoint, and starts paid video or audio calls from it. A pull-down or the error view's reload
 * button resets to page 1, and a pull-up asks for the next page. Each response goes through
 * handleListResponse, which rebuilds the shared videos list that the adapter displays. Tapping an
 * item picks either a guide dialog or the call-type dialog, which then checks membership settings
 * and gift balance before launching a chat activity. The launched activity reports back through
 * onActivityResult using the request code chosen in startChatActivity.
 */
package com.synenix.live.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.synenix.live.AppUser;
import com.synenix.live.AudioChatViewActivity;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.VideoChatViewActivity;
import com.synenix.live.adatper.VideoAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.widget.AVItemDialog;
import com.synenix.live.widget.ThemeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryVideoFragment extends BaseFragment {

	private PullToRefreshGridView refreshGridView;
	private VideoAdapter videoAdapter;
	private List<AVideo> videos;
	/**
	 * Page number actually sent to the server; loadPage's own argument only marks pull-down (1)
	 * versus pull-up (2).
	 */
	private int pageIndex = 1;
	/**
	 * Epoch millis before which tryToRefresh does nothing; starting at 0 means its first call
	 * always refreshes.
	 */
	private long nextRefreshTime;
	/**
	 * Lets onResume skip the first resume, since onCreateView already starts a refresh.
	 */
	private boolean hasResumed = false;
	/**
	 * Last tapped item, which is read later by the guide dialogs.
	 */
	private AVideo selectedVideo;
	private View errorView;

	protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			autoRefresh();
		}
	};
	protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			selectedVideo = videos.get(position);
			// Any item with a zero video or audio price is dropped from the list instead of
			// opening a dialog, so the grid shrinks when it is tapped.
			if (null == selectedVideo || selectedVideo.getVideoPrice() == 0 || selectedVideo.getAudioPrice() == 0) {
				// 价格为零的条目直接移除
				videos.remove(position);
				videoAdapter.notifyDataSetChanged();
				return;
			}
			if (selectedVideo.getId().length() < 1)
				return;
			// A status of -1 or 0 both lead to the guide dialog; any other status opens the
			// video/audio choice dialog.
			if ((selectedVideo.getStatus() + 1) == 0)
				showSelectGuideDialog();
			else if ((selectedVideo.getStatus() + 1) == 1) {
				showSelectGuideDialog();
			} else
				AVItemDialog.newInstance(selectedVideo, itemSelectedListener).show(getChildFragmentManager(), "ITEM");

		}
	};
	private AVItemDialog.OnItemSelected itemSelectedListener = new AVItemDialog.OnItemSelected() {
		@Override
		public void onSelected(AVideo video, int type) {
			String typeName = type == 1 ? "视频" : "语音";
			// Type 1 is video and anything else is treated as audio in the text. Members may
			// always call, and non-members may call only when that call type is not configured as
			// member-only; otherwise the upgrade dialog is shown with index 0 and order type 40.
			if (AppUser.getInstance().getUser().isVip())
				checkAndStartCall(video, type, typeName);
			else if (!LokApp.getInstance().getUserConfigManager().isVideoVipFunc() && type == 1)
				checkAndStartCall(video, type, typeName);
			else if (!LokApp.getInstance().getUserConfigManager().isAudioVipFunc() && type == 2)
				checkAndStartCall(video, type, typeName);
			else
				showUpgradeDialog("您需要开通VIP才可主动向妹子发起" + typeName + "通话", "马上开通", 0, 40, video.getId());
		}
	};

	private void checkAndStartCall(AVideo video, int type, String tipTypeName) {
		// A price of 0 or less shows the guide dialog. Otherwise the balance must cover at least
		// half the price: with a price of 50, a gift count of 20 gives 0.4 and shows the recharge
		// dialog (index 1, order type 39), while 25 gives 0.5 and starts the call.
		int price = type == 1 ? video.getVideoPrice() : video.getAudioPrice();
		if (price <= 0)
			showGuideDialog(type);
		else if (((float) AppUser.getInstance().getUser().getGiftCount() / price) < 0.5f) //小于0.5为余额不足
			showUpgradeDialog("您的余额不足，无法发起" + tipTypeName + "通话", "马上充值", 1, 39, video.getId());
		else
			startChatActivity(video, type);
	}

	/**
	 * 开始视频或语音聊天界面
	 */
	private void startChatActivity(AVideo video, int type) {
		Class<?> activityClass;
		int requestCode;

		// The request codes 50 and 51 are matched in onActivityResult to tell video from audio;
		// any other type launches nothing.
		if (type == 2) {
			requestCode = 51;
			activityClass = AudioChatViewActivity.class;
		} else if (type == 1) {
			requestCode = 50;
			activityClass = VideoChatViewActivity.class;
		} else
			return;

		//检测未加载成功的补丁的兜底情况
		if (SoPatchManager.soDynamicLoadEnable() && !SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
			SoPatchManager.showForePatchSoDialog(getActivity());
			return;
		}

		// Describes an outgoing call: this side is not the receiver, and the call id starts at -1.
		Call call = new Call();
		call.setReceiver(false);
		call.setType(type);
		call.setAVideo(video);
		call.setCallMass(0);
		call.setCallId(-1);

		Bundle bundle = new Bundle();
		bundle.putSerializable("CALL", call);
		Intent intent = new Intent(getActivity(), activityClass);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home_inside, container, false);
		refreshGridView = (PullToRefreshGridView) rootView.findViewById(R.id.pull_refresh_grid_home_inside);
		// The shared layout also holds a second list, which this screen hides.
		rootView.findViewById(R.id.pull_refresh_list_home_right).setVisibility(View.GONE);
		this.errorView = inflater.inflate(R.layout.partial_common_error, container, false);
		// The error view is only attached as the grid's empty view when a load returns no items,
		// and its button restarts the load.
		errorView.findViewById(R.id.btn_reload).setOnClickListener(this.mOnClickListener);

		videos = new ArrayList<>();
		videoAdapter = new VideoAdapter(getContext(), videos);
		refreshGridView.setAdapter(videoAdapter);
		refreshGridView.setOnItemClickListener(mOnItemClickListener);
		setupLoadingLabels();
		initPullRefresh();

		return rootView;
	}


	/**
	 * 初始化上拉加载和下拉刷新
	 */
	private void initPullRefresh() {
		autoRefresh();
		// Pull-down goes back to page 1. Pull-up moves to the next page before the request, and
		// handleListResponse steps back again if that page fails to load.
		refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				pageIndex = 1;
				loadPage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				pageIndex++;
				loadPage(2);
			}
		});
	}

	/**
	 * 发送请求，请求成功与否都停止刷新动画
	 */
	private void loadPage(final int page) {

		// Hides the empty-state error view left from an earlier empty response, so the next result
		// can decide whether it is needed again.
		if (null != this.errorView && this.errorView.getVisibility() == View.VISIBLE)
			this.errorView.setVisibility(View.GONE);
		AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
		params.put("page", "" + pageIndex);
		AppAsyncHttpHelper.httpsGet("/app/paycall/index.php", params, new AsyncHttpHelper.OnHttpListener() {
			@Override
			public void onHttpListener(boolean isSuccess, Object content) {
				JSONObject response = (JSONObject) content;
				onJsonResult(isSuccess, response);
			}

			public void onJsonResult(boolean isSuccess, JSONObject response) {
				handleListResponse(isSuccess, response, page);
			}
		});
	}

	private void handleListResponse(boolean isSuccess, JSONObject response, int type) {
		boolean loaded = false;
		try {
			if (isSuccess) {
				// A missing "data" or "list" key throws, and the catch leaves loaded false.
				JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
				if (null != jsonArray && jsonArray.length() != 0) {
					List<AVideo> tmpVideos = new ArrayList<>();
					List<AVideo> onlines = new ArrayList<>();
					List<AVideo> offlines = new ArrayList<>();
					int length = jsonArray.length();
					// Status 1 items go into the online group and all others into the offline
					// group; null array entries are skipped.
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						if (jsonObject != null) {
							AVideo v = new AVideo();
							v.setId(jsonObject.optString("uid"));
							v.setStatus(jsonObject.optInt("status"));
							v.setVideoPrice(jsonObject.optInt("video_price"));
							v.setAudioPrice(jsonObject.optInt("audio_price"));
							v.setName(jsonObject.optString("nickname"));
							v.setAvatar(jsonObject.optString("head_image"));
							v.setSex(jsonObject.optInt("sex"));
							v.setAudioOn(jsonObject.optInt("accept_audio"));
							v.setVideoOn(jsonObject.optInt("accept_video"));
							v.setLevel(jsonObject.optInt("level"));
							if (v.getStatus() == 1)
								onlines.add(v);
							else
								offlines.add(v);
						}
					}

					// Only the online group is shuffled and placed ahead of the offline group, and
					// this happens within each page, not across the whole list.
					Collections.shuffle(onlines);

					tmpVideos.addAll(onlines);
					tmpVideos.addAll(offlines);
					// Page 1 replaces the list, and later pages are appended to it.
					if (pageIndex == 1) videos.clear();
					videos.addAll(tmpVideos);
					loaded = true;
					// After a successful pull-down, load-more is switched back on, since
					// autoRefresh restricts the mode to pull-from-start.
					if (type == 1) {
						refreshGridView.getRefreshableView().smoothScrollToPosition(0);
						refreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				} else
					refreshGridView.setEmptyView(this.errorView);
			} else
				ApplicationUtil.showToast(getContext(), "加载失败，请检查网络，然后重试!");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// For a pull-up, the grid then scrolls down by the footer height so the new rows show.
			// A failed or empty pull-up undoes the page increment, so the next pull-up asks for
			// the same page again.
			int footerHeight = 0;
			if (type == 2)
				footerHeight = refreshGridView.getFooterSizeAgain();
			if (type == 2 && !loaded)
				pageIndex--;
			final int finalHeight = footerHeight;
			// Posted so the adapter refresh, refresh completion and scroll run together on the
			// view's message queue after the data change, whether the load worked or not.
			refreshGridView.post(new Runnable() {
				@Override
				public void run() {
					videoAdapter.notifyDataSetChanged();
					refreshGridView.onRefreshComplete();
					refreshGridView.getRefreshableView().smoothScrollBy(finalHeight, 650);
				}
			});
			// Stops the parent HomeFragment's animation only when this fragment is nested in one.
			if (getParentFragment() instanceof HomeFragment)
				((HomeFragment) getParentFragment()).stopAnimation();
		}
	}

	/**
	 * 自动刷新视频列表
	 */
	protected void autoRefresh() {
		refreshGridView.autoRefresh();
		scrollToTop();
		// Restricts pulling to the top edge, so loading more pages stays off until a pull-down has
		// succeeded.
		refreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	private void setupLoadingLabels() {
		// The first proxy holds the header (pull-from-start) labels, and the second holds the
		// footer (pull-from-end) labels with no loading drawable.
		ILoadingLayout proxy = refreshGridView.getLoadingLayoutProxy(true, false);
		String pullLabel = getResources().getString(R.string.list_start_pull_label);
		String refreshingLabel = getResources().getString(R.string.list_start_refreshing_label);
		String releaseLabel = getResources().getString(R.string.list_start_release_label);

		proxy.setPullLabel(pullLabel);
		proxy.setRefreshingLabel(refreshingLabel);
		proxy.setReleaseLabel(releaseLabel);

		proxy = refreshGridView.getLoadingLayoutProxy(false, true);
		pullLabel = getResources().getString(R.string.list_end_pull_label);
		refreshingLabel = getResources().getString(R.string.list_end_refreshing_label);
		releaseLabel = getResources().getString(R.string.list_end_release_label);

		proxy.setPullLabel(pullLabel);
		proxy.setRefreshingLabel(refreshingLabel);
		proxy.setReleaseLabel(releaseLabel);
		proxy.setLoadingDrawable(null);
	}

	private void showUpgradeDialog(String message, String action, final int index, final int orderFromType,
										 final String robotId) {
		new ThemeDialog(getContext()).setMessageTips(message).setItems(new String[]{"考虑下", action})
				.setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
					@Override
					public void onActionClick(int position) {
						// Position 1 is the action button. The profile id is passed as an int,
						// together with the caller's index and order type, to the membership
						// screen.
						if (position == 1) {
							Bundle bundle = new Bundle();
							bundle.putInt("INDEX", index);
							bundle.putInt("orderFromType", orderFromType);
							bundle.putInt("orderRobotId", Integer.parseInt(robotId));
							ApplicationUtil.jumpToActivity(getContext(), MembershipActivity.class, bundle);
						}
					}
				}).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Later resumes refresh only if the configured interval has passed.
		if (hasResumed)
			tryToRefresh();
		hasResumed = true;
	}

	/**
	 * 超过刷新间隔后自动刷新一次
	 */
	public void tryToRefresh() {
		if (System.currentTimeMillis() > nextRefreshTime) {
			refreshGridView.autoRefresh();
			scrollToTop();
			refreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			// The interval is in seconds: for example, 60 sets the next allowed refresh 60000 ms
			// from now.
			nextRefreshTime = System.currentTimeMillis() + LokApp.getInstance().getUserConfigManager().getRefreshInterval() * 1000;
		}
	}

	private void scrollToTop() {
		refreshGridView.post(new Runnable() {
			@Override
			public void run() {
				refreshGridView.getRefreshableView().setSelection(0);
			}
		});
	}

	private void showGuideDialog(int type) {
		new GuideUtil(getActivity(), this.selectedVideo, type).showGuideDialog(false);
	}

	private void showSelectGuideDialog() {
		new GuideUtil(getActivity(), this.selectedVideo).showSelectGuideDialog();
	}

	//-----------------------------Activity的回调-----------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// A RESULT_OK with the "guide" extra set shows the guide dialog for the matching
				// call type. Code 52 shows a busy toast instead.
				boolean openFailed = data != null && data.getBooleanExtra("guide", false);
				if (resultCode == Activity.RESULT_OK && openFailed)
					showGuideDialog(1);
				break;
			case 51:
				openFailed = data != null && data.getBooleanExtra("guide", false);
				if (resultCode == Activity.RESULT_OK && openFailed)
					showGuideDialog(2);
				break;
			case 52:
				openFailed = data != null && data.getBooleanExtra("guide", false);
				if (resultCode == Activity.RESULT_OK && openFailed)
					ApplicationUtil.showToast(getActivity().getApplicationContext(), "不好意思，妹子已经在通话了哦！");
				break;
		}
	}
}
