/*
 * Shows a radar screen of nearby users. It fetches a random page of them from the app server, then
 * a handler timer drops their circular head images one by one into a RandomLayout, each animating
 * in once its image loads. A background map comes from the device's last network location, or from
 * an IP lookup when that is unavailable. Tapping a head or the previous/next buttons selects a
 * user: the previously enlarged head shrinks, the chosen head grows and a detail panel is filled
 * in. Refresh and onDestroy both go through resetRadar, which stops the timer and clears the list
 * and layout.
 */
package com.synenix.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.bean.NearbyUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.RandomLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and as the RandomLayout listener for taps on
 * the heads.
 */
public class RadarActivity extends BaseActivity implements
		View.OnClickListener, RandomLayout.OnRandomLayoutListener {

	/**
	 * Background image used when the IP location response cannot be parsed.
	 */
	public static final String LOCATION_MAP_DEFAULT_URL = "http://images.example/source/client/picture/bg_radar.png";
	/**
	 * Users from the latest response. It is cleared and refilled on each load and cleared by
	 * resetRadar; index, maxIndex and selectedIndex are all positions in this list.
	 */
	private List<NearbyUser> nearbyUsers;
	private RandomLayout randomLayout;
	private View userInfoLayout;
	private ImageView bigHeadImage, radarMapImage;
	private TextView ageText;
	private ImageView preButton, nextButton;
	private TextView chatButton;
	private ImageView zoomedImage;

	/**
	 * Side of each head view in pixels, also handed to RandomLayout as its cell size.
	 */
	private int circleSize = ApplicationUtil.dip2px(50);
	/**
	 * index is the next position the timer will show, maxIndex the last position it has started
	 * loading, and selectedIndex the user shown in the detail panel.
	 */
	private int index = 0;
	private int selectedIndex;
	private int maxIndex;

	private Handler handler = new Handler();
	/**
	 * Grows by 160 after each tick, so heads come at 2000 ms, then 2160 ms later, then 2320 ms
	 * later, and so on; resetRadar puts it back to 2000.
	 */
	private int delayMillis = 2000;
	private Runnable radarRunnable = new Runnable() {
		@Override
		public void run() {
			// maxIndex counts heads scheduled, not heads shown, because a head is added only when
			// its image loads.
			maxIndex = index++;

			ImageView child = new ImageView(RadarActivity.this);
			// The new view is passed on only inside a WeakReference, so the load callback checks
			// that it still exists before using it.
			WeakReference<ImageView> viewWeakReference = new WeakReference<>(
					child);
			loadUserHead(maxIndex, viewWeakReference);
			Log.d("RadarActivity", "run: maxIndex=" + maxIndex + ",index="
					+ index);
			// Rescheduling stops once every user has had a tick. With an empty list one tick still
			// runs, and loadUserHead then does nothing.
			if (index < nearbyUsers.size()) {
				delayMillis += 160;
				handler.postDelayed(this, delayMillis);
			}
		}
	};

	/**
	 * Adds the head to the layout only after its image loads successfully, so heads can appear out
	 * of list order. An index past the end of the list does nothing.
	 */
	private void loadUserHead(final int tmpIndex,
			final WeakReference<ImageView> viewWeakReference) {
		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				circleSize, circleSize);

		final NearbyUser tmpUser = tmpIndex < nearbyUsers.size() ? nearbyUsers
				.get(tmpIndex) : null;
		if (tmpUser != null)
		{
			SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (loadedImage != null) {
						applyAnimation();
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					Log.e("***", "tmpIndex == 0 listener failed, failReason: "
							+ failReason);
				}

				private void applyAnimation() {
					ImageView headerView = viewWeakReference.get();
					// If the view has already been collected, or a refresh has replaced the list
					// since the load began, the user is skipped silently.
					if (headerView != null && tmpIndex < nearbyUsers.size() && nearbyUsers.get(tmpIndex) == tmpUser) {
						// Later heads grow from 0.2 to 0.6 and hold that size. The first head
						// grows to full size with an overshoot and becomes zoomedImage, the
						// enlarged head.
						HeaderScaleType scaleType = HeaderScaleType.SmallToMiddle;
						Interpolator interpolator = null;
						boolean fillAfter = true;
						if (tmpIndex == 0) {
							zoomedImage = headerView;
							scaleType = HeaderScaleType.SmallToNormal;
							interpolator = new OvershootInterpolator();
							fillAfter = false;
						}
						headerView.startAnimation(createScaleAnimation(
								scaleType,
								800,
								fillAfter,
								interpolator
						));
						headerView.setTag(tmpUser); // 绑定对象
						// The tag is set before the view is added, so onChildClick and
						// zoomInChildAt(int) can map the view back to its user.
						randomLayout.addView(headerView, layoutParams);
					}
				}
			};
			// Placeholder image chosen from the current user's sex: 2 picks the male head, any
			// other value the female one.
			int pro = AppUser.getInstance().getUser().getSex();
			pro = (pro == 2 ? R.drawable.ic_head_male
					: R.drawable.ic_head_female);
			ImageHelper.loadCircleImage(tmpUser.getHead_image(),
					viewWeakReference.get(), pro, imageLoadingListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_radar);
		pageName = "雷达";
		nearbyUsers = new ArrayList<>();
		randomLayout = (RandomLayout) findViewById(R.id.random_layout);
		userInfoLayout = findViewById(R.id.ll_nearby_user_layout);
		bigHeadImage = (ImageView) findViewById(R.id.iv_nearby_user_big_head);
		radarMapImage = (ImageView) findViewById(R.id.iv_radar_map);
		ageText = (TextView) findViewById(R.id.tv_age);
		chatButton = (TextView) findViewById(R.id.btn_chat);
		preButton = (ImageView) findViewById(R.id.btn_pre);
		nextButton = (ImageView) findViewById(R.id.btn_next);
		preButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);

		// RandomLayout needs its measured size to place children. This listener runs after the
		// first layout pass and then removes itself.
		randomLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						randomLayout.setRandomRect(randomLayout.getWidth(),
								randomLayout.getHeight(), circleSize);
						ApplicationUtil.removeOnGlobalLayoutListener(
								randomLayout, this);
					}
				});

		loadNearbyUsers();
	}

	private void loadNearbyUsers() {
		AsyncHttpHelper.RequestParams requestParams = new AsyncHttpHelper.RequestParams();
		requestParams.put("uid",
				String.valueOf(AppUser.getInstance().getUser().getId()));
		// Page is a random value from 0 to 255, so each load or refresh can bring a different set
		// of users.
		requestParams.put("page", randomPage());
		AppAsyncHttpHelper.httpsGet("/app/index/nearby.php", requestParams,
				new AsyncHttpHelper.OnHttpListener() {
					@Override
					public void onHttpListener(boolean success, Object response) {
						handleResponse(success, (JSONObject) response);
					}

					public void handleResponse(boolean success,
							JSONObject response) {
						handleNearbyResponse(success, response);
					}
				});
	}

	/**
	 * Only a successful call with code 200 changes anything. The list is cleared before the data
	 * is read, so a response missing "data" or "msg" leaves it empty and starts no animation.
	 */
	private void handleNearbyResponse(boolean success, JSONObject response) {
		if (success) {
			int statueCode = response.optInt("code", -1);
			if (statueCode == 200) {
				try {
					nearbyUsers.clear();
					JSONObject dataObj = response.getJSONObject("data");
					JSONArray jsonArray = dataObj.getJSONArray("msg");
					Gson gson = new Gson();
					Type type = new TypeToken<List<NearbyUser>>() {
					}.getType();
					List<NearbyUser> users = gson.fromJson(
							jsonArray.toString(), type);
					int size = users.size();
					for (int i = 0; i < size; i++) {
						nearbyUsers.add(users.get(i));
					}

					// The map and the timer start only after the list is filled; the first tick
					// fires after delayMillis.
					loadRadarMap();

					startRadarAnimation();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads only the network provider's cached last location and requests no fresh fix. It falls
	 * back to the IP lookup when that provider is not enabled or has no cached location.
	 */
	private void loadRadarMap() {
		LocationManager locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		if (providers == null || !providers.contains("network")) {
			AppLog.e("***", "location: no NETWORK_PROVIDER using IP");
			loadMapByIp();
		} else {
			Location location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				// Static map request centred on longitude,latitude at 600x800 pixels, zoom 11.
				String url = String
						.format("http://api.map.baidu.com/staticimage?center=%s,%s&width=600&height=800&zoom=11",
								location.getLongitude(), location.getLatitude());
				AppLog.e("***", "location: " + location);
				ImageHelper.loadImageNoDiskCache(url, radarMapImage, 0);
			} else {
				AppLog.e("***", "location == null");
				loadMapByIp();
			}
		}
	}

	/**
	 * 根据用户ip地址来定位，并获取对应城市的地图显示。
	 */
	private void loadMapByIp() {
		AppAsyncHttpHelper.getByAbsoluteUrl(
				String.format("http://api.map.baidu.com/location/ip?ak=%s&coor=bd09ll", AppUser.getInstance().getUser().getAk()),
				null,
				new AsyncHttpHelper.OnHttpListener() {
					@Override
					public void onHttpListener(boolean success, Object response) {
						handleResponse(success, (JSONObject) response);
					}

					public void handleResponse(boolean success,
											   JSONObject response) {
						handleIpLocationResponse(success, response);
					}
				});
	}

	/**
	 * Expects content.point.x and y. A parse failure loads the default image, while a failed
	 * request loads nothing, leaving the map empty.
	 */
	private void handleIpLocationResponse(boolean success, JSONObject response) {
		if (success) {
			try {
				JSONObject contentObj = response.getJSONObject("content");
				JSONObject pointObj = contentObj.getJSONObject("point");
				String x = pointObj.getString("x");
				String y = pointObj.getString("y");
				String url = String.format("http://api.map.baidu.com/staticimage?center=%s,%s&width=600&height=800&zoom=11", x, y);
				loadMapImage(url);
			} catch (JSONException e) {
				e.printStackTrace();
				loadMapImage(LOCATION_MAP_DEFAULT_URL);
			}
		}
	}

	private void loadMapImage(final String url) {
		// Posted through the handler so the image load runs on the main thread, where the activity
		// and its handler were created.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageHelper.loadImageNoDiskCache(url, radarMapImage, 0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Called before super so the pending timer tick is removed while the activity still
		// exists.
		resetRadar();
		super.onDestroy();
	}

	/**
	 * Registers the child-click listener and posts the first tick; resetRadar removes pending
	 * ticks.
	 */
	private void startRadarAnimation() {
		randomLayout.setOnChildClickListener(this);
		handler.postDelayed(radarRunnable, delayMillis);
	}

	private String randomPage() {
		return String.valueOf(new Random().nextInt(256));
	}

	@Override
	public void onChildClick(View view) {
		userInfoLayout.setVisibility(View.VISIBLE);
		NearbyUser user = (NearbyUser) view.getTag();
		// The user is found by equality with the view's tag. The big head is then loaded, the
		// listener fills in the panel, and the tapped head is enlarged.
		selectedIndex = nearbyUsers.indexOf(user);
		NearbyUserLoadingListener imageLoadingListener = new NearbyUserLoadingListener(user, this);
		int pro = AppUser.getInstance().getUser().getSex();
		pro = (pro == 2 ? R.drawable.ic_head_male : R.drawable.ic_head_female);
		ImageHelper.loadCircleImage(user.getHead_image(), bigHeadImage,
				pro, imageLoadingListener);

		zoomInChildAt(view);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_pre:
				switchUser(true);
				break;
			case R.id.btn_next:
				switchUser(false);
				break;
			case R.id.btn_chat:
				// Chat opens only for a position the timer has already reached.
				if (selectedIndex <= maxIndex) {
					NearbyUser user = nearbyUsers.get(selectedIndex);
					Bundle bundle = new Bundle();
					bundle.putSerializable("nearbyUser", user);
					ApplicationUtil.jumpToActivity(this, ChatActivity.class, bundle);
				}
				break;
			case R.id.btn_back:
				finish();
				break;
			// Clears the radar, blanks the big head and zeroes both positions before requesting a
			// new page.
			case R.id.btn_refresh:
				resetRadar();
				bigHeadImage.setImageDrawable(null);
				selectedIndex = 0;
				maxIndex = 0;
				loadNearbyUsers();
				break;
		}
	}

	/**
	 * Previous stops at 0 and next stops at maxIndex; with maxIndex 3 and selectedIndex 3, next
	 * returns with nothing changed. Otherwise it loads the new user's big head and enlarges that
	 * user's head on the radar.
	 */
	private void switchUser(boolean isPreButton) {
		if (isPreButton) {
			if (selectedIndex > 0) {
				selectedIndex--;
			} else {
				return;
			}
		} else {
			if (selectedIndex < maxIndex) {
				selectedIndex++;
			} else {
				return;
			}
		}

		NearbyUser user = nearbyUsers.get(selectedIndex);
		NearbyUserLoadingListener imageLoadingListener = new NearbyUserLoadingListener(user, this);
		int pro = AppUser.getInstance().getUser().getSex();
		pro = (pro == 2 ? R.drawable.ic_head_male : R.drawable.ic_head_female);
		ImageHelper.loadCircleImage(user.getHead_image(), bigHeadImage,
				pro, imageLoadingListener);
		zoomInChildAt(selectedIndex);
	}

	/**
	 * Removing the pending tick matters here: without it, the old chain would keep running beside
	 * the one the next load starts, so two timers would share index.
	 */
	private void resetRadar() {
		// 清除所有显示的头像
		index = 0;
		delayMillis = 2000;
		zoomedImage = null;
		nearbyUsers.clear();
		handler.removeCallbacks(radarRunnable);
		randomLayout.clear();
		userInfoLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * If the head has not been added yet (load pending or failed), findViewWithTag finds nothing
	 * and the call below does nothing.
	 */
	public void zoomInChildAt(int selectedIndex) {
		// Heads are added as their images load, so the user's head is found by its tag.
		View randomChild = randomLayout.findViewWithTag(nearbyUsers.get(selectedIndex));
		zoomInChildAt(randomChild);
	}

	/**
	 * Shrinks the previously enlarged head from 1.0 to 0.6 over 500 ms and holds it there. It then
	 * reloads the new head's image and, on success, grows it from 0.2 to 1.0 with an overshoot.
	 * That growth is not held, so the head settles at its laid-out size.
	 */
	public void zoomInChildAt(final View randomChild) {
		if (randomChild != null) {
			if (zoomedImage != null) {
				zoomedImage.startAnimation(createScaleAnimation(
						HeaderScaleType.NormalToMiddle,
						500,
						true,
						null
				));
			}

			zoomedImage = (ImageView) randomChild;
			NearbyUser loadingUser = (NearbyUser) randomChild.getTag();
			SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,
				                              Bitmap loadedImage) {
					if (loadedImage != null) {
						randomChild.startAnimation(createScaleAnimation(
								HeaderScaleType.SmallToNormal,
								800,
								false,
								new OvershootInterpolator()
						));
					}
				}
			};
			int pro = AppUser.getInstance().getUser().getSex();
			pro = (pro == 2 ? R.drawable.ic_head_male : R.drawable.ic_head_female);
			ImageHelper.loadCircleImage(loadingUser.getHead_image(),
					zoomedImage, pro,
					imageLoadingListener);
		}
	}

	/**
	 * 创建头像视图动画
	 */
	private static Animation createScaleAnimation(HeaderScaleType scaleType,
	                                              int duration,
	                                              boolean fillAfter,
	                                              Interpolator interpolator) {
		// Every scale is centred on the view (0.5 relative to itself). An unknown type returns
		// null. Without fillAfter, the view snaps back to its laid-out size when the animation
		// ends.
		ScaleAnimation animation = null;
		if (scaleType == HeaderScaleType.SmallToNormal)
			animation = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
		else if (scaleType == HeaderScaleType.SmallToMiddle)
			animation = new ScaleAnimation(0.2f, 0.6f, 0.2f, 0.6f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
		else if (scaleType == HeaderScaleType.NormalToMiddle)
			animation = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
		else
			return null;

		animation.setDuration(duration);
		if (fillAfter) {
			animation.setFillAfter(true);
			animation.setFillEnabled(true);
		}
		if (interpolator != null)
			animation.setInterpolator(interpolator);
		return animation;
	}

	/**
	 * Names give start and end scales: Small is 0.2, Middle 0.6 and Normal 1.0.
	 */
	private enum HeaderScaleType {
		SmallToNormal,
		SmallToMiddle,
		NormalToMiddle
	}

	/**
	 * Holds the activity only weakly and skips its work once the activity is gone.
	 */
	private static class NearbyUserLoadingListener extends SimpleImageLoadingListener {

		private NearbyUser user;
		private WeakReference<RadarActivity> activityRef;
		private View circleView;

		public NearbyUserLoadingListener(NearbyUser user, RadarActivity activity) {
			this.user = user;
			this.activityRef = new WeakReference<>(activity);
			// The circle view is looked up once, when the listener is built.
			circleView = activity.findViewById(R.id.view_circle);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
									  Bitmap loadedImage) {
			if (loadedImage != null) {
				if (activityRef.get() == null) return;
				// animation
				RelativeLayout bigHeadParentView = (RelativeLayout) activityRef
						.get().bigHeadImage.getParent();
				// Animates the big head's parent, not the image itself, from 0.2 to full size over
				// 800 ms.
				bigHeadParentView.startAnimation(createScaleAnimation(
						HeaderScaleType.SmallToNormal, 800, false, null));

				// For sex 2 the panel shows bust followed by the "罩" suffix, otherwise height,
				// each after the age and three spaces; for example, age 24 and height "170" give
				// "24   170".
				String tallOrBust = "2".equals(String.valueOf(user.getSex())) ? user.getBust() + "罩" : user.getHeight();
				String name = user.getAge() + "   " + tallOrBust;
				activityRef.get().ageText.setText(name);

				// The circle view becomes visible on the first successful load and stays visible.
				if (circleView != null && circleView.getVisibility() != View.VISIBLE) {
					circleView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
