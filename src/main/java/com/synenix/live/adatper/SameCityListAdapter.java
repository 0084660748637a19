/*
 * Binds a list of UserHome entries into rows, inflating one of two row layouts according to the
 * current user's sex value and filling the fields that layout carries. Rows of the first layout
 * can play a greeting voice. playVoice stores the row's icon and time views and playingPosition in
 * shared fields, starts the icon animation and runs a VoiceDownloadTask. That task's resulting
 * path goes to playVoiceFile, or to stopPlayVoice when empty. Completion, player errors, failed
 * downloads and repeat taps each end playback through stopPlayVoice, which resets that shared
 * state. Call buttons go through startAudioCall or startVideoCall, which run account checks before
 * using buildCall to open a chat screen or showing another screen or dialog.
 */
package com.synenix.live.adatper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.cj.lib.app.util.AppUtil;
import com.synenix.live.AppUser;
import com.synenix.live.AudioChatViewActivity;
import com.synenix.live.BindPhoneActivity;
import com.synenix.live.CallWithoutNobleActivity;
import com.synenix.live.Constants;
import com.synenix.live.MembershipActivity;
import com.synenix.live.R;
import com.synenix.live.VideoChatViewActivity;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.UserHome;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.SoPatchManager;
import com.synenix.live.widget.RoundImageView;
import com.synenix.live.widget.ThemeDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class SameCityListAdapter extends BaseAdapter {

	private Context context;

	private List<UserHome> homes;

	/**
	 * Views of the row whose voice is playing, kept so stopPlayVoice can put back the idle icon
	 * and show the duration again.
	 */
	private ImageView voiceIcon;
	private TextView voiceTimeView;

	/**
	 * Position of the row whose voice is playing; -1 means none, which is the only test
	 * isVoicePlaying makes.
	 */
	private int playingPosition = -1;
	/**
	 * Latest download started by playVoice; stopPlayVoice cancels it, and a cancelled AsyncTask
	 * does not run onPostExecute, so a stale download does not start playback.
	 */
	private VoiceDownloadTask downloadTask;

	/**
	 * Created anew in playVoiceFile for each playback, then released and set to null in
	 * stopPlayVoice.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Taken from the voice icon in playVoice and stopped in stopPlayVoice if still running.
	 */
	private AnimationDrawable voiceAnimation;

	/**
	 * Indexed by online status in getView: "0" uses entry 0, "1" entry 1, any other value entry 2.
	 */
	private final int[] dotDrawables = {R.drawable.white_dot, R.drawable.green_dot, R.drawable.msg_dot};

	/**
	 * The list is kept as given, so getCount and getView read its current contents; the listener
	 * is called from every playVoice and so must be non-null once a voice can be tapped.
	 */
	public SameCityListAdapter(Context context, List<UserHome> lists, OnVoiceClickListener voiceClickListener) {
		this.context = context;
		this.homes = lists;
		this.voiceClickListener = voiceClickListener;
	}

	@Override
	public int getCount() {
		return homes.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself, not the UserHome at that position.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup arg2) {
		final SameCityViewHolder holder;
		// Read on every call; it decides both which layout a new row inflates and which branch
		// below binds fields.
		final int sex = AppUser.getInstance().getUser().getSex();
		if (rowView == null) {
			holder = new SameCityViewHolder();
			// Each branch looks up only the views its layout holds, so holder fields of the other
			// branch stay null and are bound only under the same sex value.
			if (sex == 1) {
				rowView = LayoutInflater.from(context).inflate(R.layout.fragment_home_left_female_items, arg2, false);
				holder.cupView = (TextView) rowView.findViewById(R.id.tv_home_left_cup);
				holder.rateView = (TextView) rowView.findViewById(R.id.tv_home_left_rate);

				holder.audioPriceView = (TextView) rowView.findViewById(R.id.tv_home_left_audio_price);
				holder.videoPriceView = (TextView) rowView.findViewById(R.id.tv_home_left_video_price);
				holder.voiceLayout = (RelativeLayout) rowView.findViewById(R.id.rl_voice);
				holder.voiceIconView = (ImageView) rowView.findViewById(R.id.iv_voice);
				holder.voiceTimeView = (TextView) rowView.findViewById(R.id.tv_voice_time);
			} else {
				rowView = LayoutInflater.from(context).inflate(R.layout.fragment_home_left_male_items, arg2, false);
				holder.heightView = (TextView) rowView.findViewById(R.id.tv_home_left_height);
				holder.weightView = (TextView) rowView.findViewById(R.id.tv_home_left_weight);
				holder.nobleIconView = (ImageView) rowView.findViewById(R.id.iv_ic_home_noble);
				holder.nobleStrokeView = rowView.findViewById(R.id.v_noble_stroke);
			}
			holder.avatarView = (RoundImageView) rowView.findViewById(R.id.iv_home_left_head);
			holder.nameView = (TextView) rowView.findViewById(R.id.tv_home_left_name);
			holder.statusDotView = rowView.findViewById(R.id.view_bg);
			holder.statusView = (TextView) rowView.findViewById(R.id.tv_status);
			holder.cityView = (TextView) rowView.findViewById(R.id.tv_home_left_city);
			holder.ageView = (TextView) rowView.findViewById(R.id.tv_home_left_age);

			holder.audioCallView = (ImageView) rowView.findViewById(R.id.iv_home_left_audio);
			holder.videoCallView = (ImageView) rowView.findViewById(R.id.iv_home_left_video);

			holder.dividerView = rowView.findViewById(R.id.v_home_left_divider);
			holder.noSameHeaderLayout = (LinearLayout) rowView.findViewById(R.id.ll_no_same_header);
			holder.noSameFooterLayout = (LinearLayout) rowView.findViewById(R.id.ll_no_same_footer);
			// The holder stored as the tag lets recycled rows skip the view lookups above.
			rowView.setTag(holder);
		} else {
			holder = (SameCityViewHolder) rowView.getTag();
		}
		// Guards the binding so an empty list never reaches get.
		if (homes.size() > 0) {
			final UserHome mModel = homes.get(position);
			// The header shows only on the first row, and only when that row's list_type is not 0;
			// for types [1,1] row 0 shows it, for [0,1] no row does.
			if (position == 0 && mModel.getList_type() != 0) {
				holder.noSameHeaderLayout.setVisibility(View.VISIBLE);
			} else {
				holder.noSameHeaderLayout.setVisibility(View.GONE);
			}
			// The footer marks the last list_type 0 row that is followed by a non-zero one, and
			// replaces that row's divider; for types [0,0,1,1] row 1 shows the footer and rows 0,
			// 2 and 3 show dividers.
			if (position + 1 < homes.size() && mModel.getList_type() == 0 && homes.get(position + 1).getList_type() != 0) {
				holder.noSameFooterLayout.setVisibility(View.VISIBLE);
				holder.dividerView.setVisibility(View.GONE);
			} else {
				holder.noSameFooterLayout.setVisibility(View.GONE);
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			if (sex == 1) {
				ImageHelper.loadImageSafe(mModel.getHead_image(), holder.avatarView, R.drawable.bg_home_place_holder);
				holder.cupView.setText(mModel.getBust() + "罩杯");
				holder.rateView.setText("接通率 " + mModel.getConnection_rate() + "%");
				holder.audioPriceView.setText(mModel.getAudio_price() + "金币/分钟[语音]");
				holder.videoPriceView.setText(mModel.getVideo_price() + "金币/分钟[视频]");
				// Each call button shows only when its flag value is exactly "1".
				if (mModel.getAccept_audio().equals("1")) {
					holder.audioCallView.setVisibility(View.VISIBLE);
				} else {
					holder.audioCallView.setVisibility(View.GONE);
				}
				if (mModel.getAccept_video().equals("1")) {
					holder.videoCallView.setVisibility(View.VISIBLE);
				} else {
					holder.videoCallView.setVisibility(View.GONE);
				}
				
				// The icon is set back to the idle image on each bind, and the duration gets a
				// double-quote suffix, so 5 shows as 5''.
				if (!TextUtils.isEmpty(mModel.getAudio_greeting_url())) {
					holder.voiceLayout.setVisibility(View.VISIBLE);
					holder.voiceIconView.setImageResource(R.drawable.ic_same_city_voice_03);
					holder.voiceTimeView.setText(mModel.getAudio_time() + "''");
				} else {
					holder.voiceLayout.setVisibility(View.GONE);
				}
				
				// Tapping toggles playback: with nothing playing it starts this row; if this row
				// is playing it stops; if another row is playing it stops that one and starts this
				// one.
				holder.voiceLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isVoicePlaying()){
							playVoice(holder, position, mModel.getAudio_greeting_url());
						}else{
							if (isVoicePlayingAt(position)) {
								stopPlayVoice();
							}else{
								stopPlayVoice();
								playVoice(holder, position, mModel.getAudio_greeting_url());
							}
						}
					}
				});
			} else {
				// A noble value of 0 hides both the icon and its stroke; any other value shows
				// them.
				if (mModel.getNoble() == 0) {
					holder.nobleIconView.setVisibility(View.GONE);
					holder.nobleStrokeView.setVisibility(View.GONE);
				} else {
					holder.nobleIconView.setVisibility(View.VISIBLE);
					holder.nobleStrokeView.setVisibility(View.VISIBLE);
				}

				ImageHelper.loadImageSafe(mModel.getHead_image(), holder.avatarView, R.drawable.header_list_defualt);
				String height = mModel.getHeight();
				// A unit is appended unless the value already has one, so "170" and "170cm" both
				// show as 170cm.
				if (height.contains("cm")) {
					holder.heightView.setText("身高  " + height);
				} else {
					holder.heightView.setText("身高  " + height + "cm");
				}
				String weight = mModel.getWeight();
				if (!TextUtils.isEmpty(weight)) {
					// The stored weight is looked up in the "weight" arrange config and parsed as
					// an integer; results under 40, like an empty weight, show a fixed 60kg.
					int w = Integer.parseInt(LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("weight", weight));
					if (w < 40) {
						holder.weightView.setText("体重  60kg");
					} else {
						holder.weightView.setText("体重  " + w + "kg");
					}
				} else {
					holder.weightView.setText("体重  60kg");
				}
			}

			// 在线状态
			if ("0".equals(mModel.getOnline())) {
				// Online values "0" and "1" get their own dot and label; every other value, null
				// included, falls to the busy case.
				holder.statusDotView.setBackgroundResource(dotDrawables[0]);
				holder.statusView.setText("可私信");
			} else if ("1".equals(mModel.getOnline())) {
				holder.statusDotView.setBackgroundResource(dotDrawables[1]);
				holder.statusView.setText("可视频");
			} else {
				holder.statusDotView.setBackgroundResource(dotDrawables[2]);
				holder.statusView.setText("忙碌中");
			}

			holder.nameView.setText(mModel.getNickname());
			// Limits the name to one line about six ems wide, cut with an ellipsis at the end.
			holder.nameView.setMaxLines(1);
			holder.nameView.setMaxEms(6);
			holder.nameView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

			holder.ageView.setText(mModel.getAge());
			holder.cityView.setText(mModel.getDistant());

			// Listeners are set on each bind so they capture this position's model rather than the
			// one a recycled row last showed.
			holder.audioCallView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startAudioCall(mModel);
				}
			});

			holder.videoCallView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startVideoCall(mModel);
				}
			});
		}
		return rowView;
	}

	/**
	 * Under sex value 1 the checks run in this order: forced-VIP flags, balance, online status,
	 * native library availability; otherwise the phone must be bound and identity verified. A
	 * passing check opens AudioChatViewActivity with a Call of type 2, for request code 51 under
	 * sex value 1.
	 */
	private void startAudioCall(final UserHome homeInfo) {
		if (AppUser.getInstance().getUser().getSex() == 1) {
			// All three must hold to force the noble screen: the user's register flag, the stored
			// preference, and a noble value of 0.
			if (AppUser.getInstance().getUser().getRegisterCallForceVip() == 1 && PreferenceHelper.getInstance().getCallForceVip() == 1 && AppUser.getInstance().getUser().getNoble() == 0) {
				ApplicationUtil.jumpToActivity(context, CallWithoutNobleActivity.class, null);
			} else {
				// The float cast keeps the fraction: with 10 gifts and a price of 30 the ratio is
				// 0.33, below 0.5, so the membership screen opens with source 6 and the peer id;
				// with 20 the ratio is 0.67 and the call proceeds.
				if ((float) AppUser.getInstance().getUser().getGiftCount() / homeInfo.getAudio_price() < 0.5) {
					MembershipActivity.start(context, 6, Integer.parseInt(homeInfo.getId()));
					ApplicationUtil.showToast(context, context.getResources().getString(R.string.no_money_tip));
				} else if (homeInfo.getOnline().equals("1")) {
					// The call starts when dynamic native loading is off or the custom ABI
					// directory check passes; otherwise a dialog asks for the native patch.
					if (!SoPatchManager.soDynamicLoadEnable() || SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("CALL", buildCall(homeInfo, 2));
						// Starting for a result casts context to Activity, so this adapter needs
						// an Activity context here.
						Intent intent = new Intent(context, AudioChatViewActivity.class);
						intent.putExtras(bundle);
						((Activity) context).startActivityForResult(intent, 51);
					} else {
						SoPatchManager.showForePatchSoDialog((Activity) context);
					}
				} else {
					// An offline peer with enough balance gets the guide dialog for an audio call
					// instead.
					showCallGuide(homeInfo, 2);
				}
			}
		} else {
			// 已经绑定手机号
			if(AppUser.getInstance().getUser().getIsBinding().equals("1")){
				// 通过实名认证
				if(AppUser.getInstance().getUser().getIdentity()==1){

					if (!SoPatchManager.soDynamicLoadEnable() || SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
						Bundle bundle=new Bundle();
						bundle.putSerializable("CALL", buildCall(homeInfo, 2));
						ApplicationUtil.jumpToActivity(context, AudioChatViewActivity.class, bundle);
					} else {
						SoPatchManager.showForePatchSoDialog((Activity) context);
					}
				}else{
					// An unverified user gets a dialog whose second action opens
					// MembershipActivity.
					showAuthDialog("您还没有通过认证，无法向对方发起语音通话");
					
				}
			}else{
				ApplicationUtil.jumpToActivity(context, BindPhoneActivity.class, null);
			}
		
		}
	}

	// 视频聊天
	private void startVideoCall(final UserHome homeInfo) {
		// Same flow as startAudioCall, but the balance check uses the video price, the Call has
		// type 1 and the request code is 50.
		if (AppUser.getInstance().getUser().getSex() == 1) {
			if (AppUser.getInstance().getUser().getRegisterCallForceVip() == 1 && PreferenceHelper.getInstance().getCallForceVip() == 1 && AppUser.getInstance().getUser().getNoble() == 0) {
				ApplicationUtil.jumpToActivity(context, CallWithoutNobleActivity.class, null);
			} else {
				if ((float) AppUser.getInstance().getUser().getGiftCount() / homeInfo.getVideo_price() < 0.5) {
					MembershipActivity.start(context, 6, Integer.parseInt(homeInfo.getId()));
					ApplicationUtil.showToast(context, context.getResources().getString(R.string.no_money_tip));
				} else if (homeInfo.getOnline().equals("1")) {
					if (!SoPatchManager.soDynamicLoadEnable() || SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("CALL", buildCall(homeInfo, 1));
						Intent intent = new Intent(context, VideoChatViewActivity.class);
						intent.putExtras(bundle);
						((Activity) context).startActivityForResult(intent, 50);
					} else {
						SoPatchManager.showForePatchSoDialog((Activity) context);
					}
				} else {
					showCallGuide(homeInfo, 1);
				}
			}
		} else {
			
			// 已经绑定手机号
			if(AppUser.getInstance().getUser().getIsBinding().equals("1")){
				
			// 通过实名认证
				if(AppUser.getInstance().getUser().getIdentity()==1){
				 if (!SoPatchManager.soDynamicLoadEnable() || SoPatchManager.checkAbiPath(LokApp.getInstance(), LokApp.getInstance().getCustomAbiDir())) {
				Bundle bundle=new Bundle(); bundle.putSerializable("CALL",
				  buildCall(homeInfo, 1)); 
				  ApplicationUtil.jumpToActivity(context, VideoChatViewActivity.class, bundle); }
				  else { SoPatchManager.showForePatchSoDialog((Activity) context); }
				  }else{ showAuthDialog("您还没有通过认证，无法向对方发起视频通话"); }
				 
				}else{ 
					ApplicationUtil.jumpToActivity(context, BindPhoneActivity.class, null); 
				}
			 

		}
	}

	/**
	 * Builds a full Call only to hand its AVideo and the call type to GuideUtil.
	 */
	private void showCallGuide(UserHome homeInfo, int callType) {
		GuideUtil guideUtil = new GuideUtil(context, buildCall(homeInfo, callType).getAVideo(), callType);
		guideUtil.showGuideDialog(false);
	}

	/**
	 * Describes the peer as an outgoing call target: callId -1, mass 0, not the receiver. When the
	 * current user's sex value is 2 the peer gets sex 1 and the current user's own prices;
	 * otherwise the peer gets sex 2 and its listed prices.
	 */
	private Call buildCall(final UserHome homeInfo, int callType) {
		AVideo aVideo = new AVideo();
		aVideo.setName(homeInfo.getNickname());
		aVideo.setId(homeInfo.getId());
		aVideo.setAvatar(homeInfo.getHead_image());
		aVideo.setLevel(homeInfo.getLevel());

		if (AppUser.getInstance().getUser().getSex() == 2) {
			aVideo.setSex(1);
			aVideo.setVideoPrice(AppUser.getInstance().getUser().getVideoPrice());
			aVideo.setAudioPrice(AppUser.getInstance().getUser().getAudioPrice());
		} else {
			aVideo.setSex(2);
			aVideo.setVideoPrice(homeInfo.getVideo_price());
			aVideo.setAudioPrice(homeInfo.getAudio_price());
		}

		Call call = new Call();
		call.setCallId(-1);
		call.setCallMass(0);
		call.setAVideo(aVideo);
		call.setReceiver(false);
		call.setType(callType);
		return call;
	}

	private void showAuthDialog(String tips) {
		new ThemeDialog(context).setMessageTips(tips).setItems(new String[] { "取消", "我要认证" }).setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
			@Override
			public void onActionClick(int actionIndex) {
				// Only index 1, the second item, acts; index 0 does nothing here.
				if (actionIndex == 1) {
					Bundle bundle = new Bundle();
					ApplicationUtil.jumpToActivity(context, MembershipActivity.class, bundle);
				}
			}
		}).show();
	}

	/**
	 * Resolves a voice URL to a local file on a background thread, then on the UI thread plays
	 * that file or stops when the path is empty.
	 */
	private class VoiceDownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return downloadVoice(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleDownloadResult(result);
		}

		protected String downloadVoice(String... params) {
			return downloadFile(params[0]);
		}

		protected void handleDownloadResult(String downloadResult) {
			// 下载失败，停止播放
			if (TextUtils.isEmpty(downloadResult)) {
				stopPlayVoice();
			} else {
				playVoiceFile(downloadResult);
			}
		}

		/**
		 * Three cases: a URL with the local voice prefix is returned as is; a non-empty cached
		 * file named from the URL is reused; otherwise the URL is downloaded to that cache path,
		 * and null is returned on any failure.
		 */
		private String downloadFile(String url) {
			String localPath = url;
			if (!isLocalVoice(url)) {
				String checkName = getLocalVoicePath(url);
				File checkFile = new File(checkName);
				// The length check makes a zero-byte file count as missing, so it is downloaded
				// again.
				if (checkFile.exists() && checkFile.length() > 0) {
					localPath = checkName;
				} else {
					InputStream input = null;
					OutputStream output = null;
					HttpURLConnection connection = null;
					int totalRead = 0;
					boolean succeed = false;
					try {
						connection = (HttpURLConnection) new URL(url).openConnection();
						// Timeouts are in milliseconds: 200 seconds to connect and 1000 seconds
						// between reads.
						connection.setConnectTimeout(200000);
						connection.setReadTimeout(1000000);
						connection.setAllowUserInteraction(true);
						input = connection.getInputStream();
						output = new FileOutputStream(checkName);

						int read;
						byte[] buffer = new byte[10240];
						// Copies in 10 KB chunks until the stream ends.
						while ((read = input.read(buffer)) != -1) {
							output.write(buffer, 0, read);
							totalRead += read;
						}
						AppLog.e("***", "download totalRead: " + totalRead);
						// Set only after the whole stream is copied, so an exception anywhere
						// leaves it false and the partial file is deleted below.
						succeed = true;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (input != null) {
								input.close();
							}
							if (output != null) {
								output.close();
							}
							if (connection != null) {
								connection.disconnect();
							}
						} catch (IOException e) {
							Log.e("***", "DownloadTaskIOException: " + e.getMessage());
							e.printStackTrace();
						}
						// 下载失败时删除不完整的文件
						if (!succeed) {
							AppLog.e("***", "download Exception checkFile.delete(): " + checkFile.delete());
						}
					}
					// A null result makes handleDownloadResult stop playback.
					if (!succeed) {
						return null;
					}
					localPath = checkName;
				}
			}
			return localPath;
		}

		/**
		 * 是否为本地语音
		 */
		private boolean isLocalVoice(String url) {
			return url.startsWith(Constants.LOCAL_VOICE_PREFIX);
		}

	}

	/**
	 * playingPosition is set before the download starts, so a second tap during download already
	 * counts as playing and stops it. The playing drawable is cast to AnimationDrawable, so that
	 * resource must be one.
	 */
	private void playVoice(SameCityViewHolder holder, int position, String audioUrl) {
		voiceClickListener.onVoiceClick(position);
		voiceIcon = holder.voiceIconView;
		voiceTimeView = holder.voiceTimeView;
		voiceIcon.setImageResource(R.drawable.same_city_voice_playing);
		playingPosition = position;
		voiceTimeView.setVisibility(View.INVISIBLE);
		voiceAnimation = (AnimationDrawable) voiceIcon.getDrawable();
		voiceAnimation.start();
		downloadTask = new VoiceDownloadTask();
		downloadTask.execute(audioUrl);
	}

	private void playVoiceFile(String path) {
		// prepare runs synchronously on the calling thread; an IOException from setDataSource or
		// prepare ends playback through stopPlayVoice.
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					AppLog.e("***", "download onCompletion");
					stopPlayVoice();
				}

			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					AppLog.e("***", "download onError what:" + what);
					stopPlayVoice();
					// Returning false marks the error as not handled here; stopPlayVoice has
					// already released the player.
					return false;
				}
			});
		} catch (IOException e) {
			android.util.Log.e("***", "prepare() failed");
			stopPlayVoice();
		}
	}

	/**
	 * 停止播放
	 */
	public void stopPlayVoice() {
		// Each step checks for null or state first, so calling this with nothing playing does no
		// harm; cancel(true) may also interrupt a running download.
		playingPosition = -1;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (voiceAnimation != null && voiceAnimation.isRunning()) {
			voiceAnimation.stop();
		}
		if (voiceIcon != null) {
			voiceIcon.setImageResource(R.drawable.ic_same_city_voice_03);
		}
		if (voiceTimeView != null) {
			voiceTimeView.setVisibility(View.VISIBLE);
		}
		if (downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
		}
	}

	private String getLocalVoicePath(String audioUrl) {
		// The cache name is the URL's MD5 appended to the prefix, so the same URL always maps to
		// the same file; the prefix path is also created as a directory.
		String fileName = Constants.LOCAL_VOICE_PREFIX + AppUtil.md5(audioUrl);
		File checkFile = new File(Constants.LOCAL_VOICE_PREFIX);
		if (!checkFile.exists()) {
			checkFile.mkdirs();
		}
		return fileName;
	}

	/**
	 * 判断某个item的语音是否播放
	 */
	private boolean isVoicePlayingAt(int position) {
		// True only while playback is active for exactly this position.
		return isVoicePlaying() && playingPosition == position;
	}

	/**
	 * 是否正在播放语音
	 */
	private boolean isVoicePlaying() {
		return playingPosition != -1;
	}

	private OnVoiceClickListener voiceClickListener;

	/**
	 * Notified with the row position each time a voice starts, before its download begins.
	 */
	public interface OnVoiceClickListener {
		public void onVoiceClick(int position);
	}

	/**
	 * Only the fields found for the row's layout branch are set; the rest stay null.
	 */
	static class SameCityViewHolder {
		public RoundImageView avatarView;
		public TextView nameView;
		public View statusDotView;
		public TextView statusView;
		public TextView cityView;
		public TextView ageView;
		public TextView cupView;
		public TextView rateView;

		public RelativeLayout voiceLayout;
		public ImageView voiceIconView;
		public TextView voiceTimeView;
		public TextView audioPriceView;
		public TextView videoPriceView;
		public TextView heightView;
		public TextView weightView;
		public ImageView audioCallView;
		public ImageView videoCallView;
		public View dividerView;
		public LinearLayout noSameHeaderLayout;
		public LinearLayout noSameFooterLayout;
		public ImageView nobleIconView;
		public View nobleStrokeView;
	}
}
