/*
 * Lets the signed-in user write a date (title, date, place and content) and pick up to
 * maxInviteCount nearby users as targeted invitees, then post it. onCreate builds the views and
 * fetches a random page of nearby users. The parsed list goes to DateObjectHolder, and
 * currentIndex decides whose details are shown and which user the select and check actions work
 * on; the arrow buttons and the holder's selection callback both move it. Publishing runs in this
 * order: form validation, a profile-completeness check, a confirmation when invite slots remain, a
 * VIP check, then the POST. On success, a DatingUser built from the form is returned with result
 * code 38.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.DatingUser;
import com.synenix.live.bean.NearbyUser;
import com.synenix.live.bean.User;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.DateObjectHolder;
import com.synenix.live.widget.ThemeDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity implements
		View.OnClickListener {

	private HorizontalScrollView scroller;
	
	private LinearLayout dateObjectLayout;
	private LinearLayout chooseItemLayout;
	
	private EditText titleInput,contentInput;
	private TextView dateText,placeText;
	
	private Button publishButton;
	private LinearLayout loadingLayout;
	private LinearLayout contentLayout;
	
	private ImageView prevButton, nextButton;
	private TextView selectText, checkText, refreshText;
	
	private TextView leftTipsText;
	
	private ImageView headImage;
	private TextView nickText, ageText, heightText, bustOrIncomeText;
	//选择的约会对象的最大数量
	private static int maxInviteCount = 3;
	/**
	 * Index into nearbyUsers of the user shown in the bottom panel. resetSelection sets it back to
	 * 0, and showAdjacentUser keeps it within 0..size-1.
	 */
	private int currentIndex = 0;
	/**
	 * nearbyUsers is replaced on each successful load and stays null until the first one, so the
	 * click handlers test it before indexing. selectedUsers holds the invitees added by
	 * toggleSelectUser and is created in initViews.
	 */
	private List<NearbyUser> nearbyUsers, selectedUsers;

	private DateObjectHolder dateObjectHolder;
	
	/**
	 * initViews must run first, because loadNearbyUsers calls resetSelection, which uses
	 * selectText, scroller and selectedUsers, all assigned in initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publishing);
		
		initViews();
		loadNearbyUsers();
	}

	private void initViews() {
		findViewById(R.id.header_img_btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.header_tv_title)).setText("发起约会");
		
		titleInput = (EditText) findViewById(R.id.et_title);
		dateText = (TextView) findViewById(R.id.et_date);
		placeText = (TextView) findViewById(R.id.et_place);
		contentInput = (EditText) findViewById(R.id.et_content);
		
		dateObjectLayout = (LinearLayout) findViewById(R.id.ll_date_object);
		loadingLayout = (LinearLayout) findViewById(R.id.pb_loading);
		leftTipsText = (TextView) findViewById(R.id.tv_left_tips);
		
		prevButton = (ImageView) findViewById(R.id.btn_pre);
		nextButton = (ImageView) findViewById(R.id.btn_next);
		
		headImage = (ImageView) findViewById(R.id.img_bottom_head);
		nickText = (TextView) findViewById(R.id.tv_bottom_nick);
		ageText = (TextView) findViewById(R.id.tv_bottom_age);
		heightText = (TextView) findViewById(R.id.tv_bottom_height);
		bustOrIncomeText = (TextView) findViewById(R.id.tv_bottom_cup_or_income);
		
		scroller = (HorizontalScrollView) findViewById(R.id.hz_scroller);
		selectText = (TextView) findViewById(R.id.tv_action_select);
		checkText = (TextView) findViewById(R.id.tv_action_check);
		publishButton = (Button) findViewById(R.id.btn_publish);
		refreshText = (TextView) findViewById(R.id.tv_refresh);
		
		contentLayout = (LinearLayout) findViewById(R.id.ll_content);
		chooseItemLayout = (LinearLayout) findViewById(R.id.layout_choose_item);
		
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		selectText.setOnClickListener(this);
		checkText.setOnClickListener(this);
		publishButton.setOnClickListener(this);
		refreshText.setOnClickListener(this);
		placeText.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		
		// validateInput never checks the date field. It is filled here with today's date in
		// yyyy/MM/dd form.
		dateText.setText(getTodayDate());

		dateObjectHolder = new DateObjectHolder(this, dateObjectLayout);
		selectedUsers = new ArrayList<NearbyUser>();
		//添加对象选择监听
		dateObjectHolder.addOnSelectChangeListener(new DateObjectHolder.OnSelectChangeListener() {
			// Only selection events move the cursor; a deselect event leaves currentIndex and the
			// select button as they are.
			@Override
			public void onSelectedChange(boolean selected, int index) {
				if (selected) {
					currentIndex = index;
					updateSelectionState(index);
				}
			}
		});
	}
	
	/**
	 * Shows the spinner and hides the list and action bar until onNearbyLoaded runs. The refresh
	 * button also calls this, so earlier picks are cleared first.
	 */
	private void loadNearbyUsers() {
		//清空之前的选中数据
		resetSelection();
		loadingLayout.setVisibility(View.VISIBLE);
		dateObjectLayout.setVisibility(View.INVISIBLE);
		chooseItemLayout.setVisibility(View.INVISIBLE);
		//请求同城用户
		AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
		params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
		// Each load asks for a random page from 0 to 255, so a refresh usually brings a different
		// set of users.
		params.put("page", randomPageIndex());
		AppAsyncHttpHelper.httpsGet("/app/index/nearby.php", params, new AsyncHttpHelper.OnHttpListener() {
			@Override
			public void onHttpListener(boolean success, Object result) {
				handleResult(success, (JSONObject) result);
			}
			public void handleResult(boolean success, JSONObject result) {
				onNearbyLoaded(success, result);
			}
		});
	}
	
	/**
	 * If the request fails or the code is not 200, only the spinner is hidden and the list and
	 * action bar stay invisible. A JSONException from a missing data or msg key is printed and
	 * ends the same way.
	 */
	private void onNearbyLoaded(boolean success, JSONObject response) {
		loadingLayout.setVisibility(View.INVISIBLE);
		//加载数据成功
		if (success && response.optInt("code", -1) == 200) {
			try {
				if (nearbyUsers != null) nearbyUsers.clear();
				//解析返回的同城用户列表
				JSONObject jo = response.getJSONObject("data");
				JSONArray ja = jo.getJSONArray("msg");
				// Gson maps each msg element to a NearbyUser. The new list replaces the old one,
				// which is why resetSelection has already set currentIndex back to 0.
				nearbyUsers = new Gson().fromJson(ja.toString(), new TypeToken<List<NearbyUser>>() {}.getType());
				
				// An empty page keeps the list hidden and leaves the bottom panel showing whatever
				// it showed before.
				if (nearbyUsers.size() > 0) {
					dateObjectHolder.hold(nearbyUsers);
					dateObjectLayout.setVisibility(View.VISIBLE);
					chooseItemLayout.setVisibility(View.VISIBLE);
					showUserInfo(nearbyUsers.get(0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Matches the select button to whether the user at index is already picked: white cancel text
	 * when picked, gray confirm text otherwise. It then shows that user's details.
	 */
	private void updateSelectionState(int index) {
		if (nearbyUsers != null) {
			if (dateObjectHolder.isSelected(index)) {
				selectText.setTextColor(ApplicationUtil.getColor(R.color.white, this));
				selectText.setText(R.string.cancel_date_obj);
				selectText.setSelected(true);
			} else {
				selectText.setTextColor(ApplicationUtil.getColor(R.color.deep_gray_text, this));
				selectText.setText(R.string.confirm_date_obj);
				selectText.setSelected(false);
			}
			showUserInfo(nearbyUsers.get(index));
		}
	}
	
	/**
	 * Sex 2 gets the female placeholder avatar and a bust line, unless the user config manager
	 * reports onMarket(). Every other sex value gets the male placeholder and no fourth line.
	 */
	private void showUserInfo(NearbyUser nearbyUser) {
		nickText.setText(nearbyUser.getNickname());
		ageText.setText("年龄：" + nearbyUser.getAge());
		heightText.setText("身高：" + nearbyUser.getHeight());
		if (nearbyUser.getSex() == 2) {
			ImageHelper.loadCircleImage(nearbyUser.getHead_image(), headImage, R.drawable.ic_head_female);
			if (LokApp.getInstance().getUserConfigManager() != null && LokApp.getInstance().getUserConfigManager().onMarket()){
				bustOrIncomeText.setVisibility(View.GONE);
			} else {
				bustOrIncomeText.setVisibility(View.VISIBLE);
				bustOrIncomeText.setText("胸围：" + nearbyUser.getBust() + "罩");
			}
		} else {
			ImageHelper.loadCircleImage(nearbyUser.getHead_image(), headImage, R.drawable.ic_head_male);
			bustOrIncomeText.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends each click to its handler. The place and content fields open pickers whose answers
	 * come back through onActivityResult.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_img_btn_back:
			LokApp.getInstance().removeActivity(this);
			break;
		case R.id.btn_pre:
			showAdjacentUser(true);
			break;
		case R.id.btn_next:
			showAdjacentUser(false);
			break;
		case R.id.tv_action_select:
			toggleSelectUser();
			break;
		case R.id.tv_action_check:
			openUserDetails();
			break;
		case R.id.btn_publish:
			checkAndPublish();
			break;
		case R.id.tv_refresh:
			loadNearbyUsers();
			break;
		case R.id.et_place:
			openAreaSelect();
			break;
		case R.id.ll_content:
			openTemplateSelect();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 39 pairs with openAreaSelect and 40 with openTemplateSelect. The area
		// picker returns a serializable map, and only its districtName entry is shown.
		if (requestCode == 39) {//选择区域
			if (data != null) {
				Map<String, Object> addressMap = new HashMap<String, Object>();
				addressMap = (Map<String, Object>) data.getSerializableExtra("addressInfo");
				Object result = addressMap.get("districtName");
				if (result != null) {
					placeText.setText(result.toString());
				}
			}
		} else if (requestCode == 40) {//选择模板
			if (data != null) {
				String content = data.getStringExtra("template");
				// The chosen template replaces whatever content was already typed.
				contentInput.setText(content);
			}
		}
	}
	
	/**
	 * validateInput shows its own toast. A profile with incomplete contact, living place or
	 * details stops here with a dialog. When all maxInviteCount slots are used, the flow goes
	 * straight to the VIP check. Otherwise the user first confirms the unused slots; for example,
	 * 1 pick out of 3 reports 2 unused.
	 */
	private void checkAndPublish() {
		if (validateInput()) {
			User user = AppUser.getInstance().getUser();
			if (!user.isCompleteContact() || !user.isCompleteLivingPlace() || !user.isCompleteDetails()) {
				showCompleteProfileDialog();
				return;
			}
			if(selectedUsers.size() >= maxInviteCount) {
				//选择的对象已满
				checkVipAndPublish();
			} else{
				showInviteRemainDialog();
			}
		}
	}
	
	/**
	 * Checks title, place and content in that order and toasts only the first empty one, so each
	 * tap reports at most one missing field.
	 */
	private boolean validateInput() {
		boolean result = false;
		if(TextUtils.isEmpty(titleInput.getText().toString())) ApplicationUtil.showToast(this, "标题需要填写");
		else if(TextUtils.isEmpty(placeText.getText().toString())) ApplicationUtil.showToast(this, "地点需要填写");
		else if(TextUtils.isEmpty(contentInput.getText().toString())) ApplicationUtil.showToast(this, "内容需要填写");
		else result = true;
		return result;
	}

	/**
	 * Opens the details of the user at currentIndex, the same user shown in the bottom panel.
	 */
	private void openUserDetails() {
		if(nearbyUsers != null){
			NearbyUser nearbyUser = nearbyUsers.get(currentIndex);

			Intent intent = new Intent(this, UserDetailsActivity.class);
			intent.putExtra("USER_ID", nearbyUser.getId());
			startActivity(intent);
		}
	}
	
	private void checkVipAndPublish() {
		// Users who are not VIP get an upgrade prompt instead of the request.
		if (AppUser.getInstance().getUser().isVip()) {
			sendDateRequest();
		} else {
			showMembershipDialog();
		}
	}

	/**
	 * Posts the four form fields with the user's id. The loading dialog stays up until
	 * onPublishResponse dismisses it.
	 */
	private void sendDateRequest() {
		String dateTitle = titleInput.getText().toString();
		String dateTime = dateText.getText().toString();
		String dateLocation = placeText.getText().toString();
		String dateContent = contentInput.getText().toString();
		
		//约会发起请求
		AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
		params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
		params.put("title", dateTitle);
		params.put("date", dateTime);
		params.put("place", dateLocation);
		params.put("content", dateContent);
		
		ApplicationUtil.createLoadingDialog(this).show();
		AppAsyncHttpHelper.httpsPost("/app/date/start.php", params, new AsyncHttpHelper.OnHttpListener() {
			@Override
			public void onHttpListener(boolean success, Object result) {
				handleResult(success, (JSONObject) result);
			}
			public void handleResult(boolean success, JSONObject result) {
				onPublishResponse(success, result);
			}
		});
	}
	
	/**
	 * Success needs a successful request, code 200 and data.result equal to 1. A missing data
	 * object or result key lands in the catch and shows the generic toast. Any other outcome shows
	 * the server's desc, or that same generic text when desc is absent.
	 */
	private void onPublishResponse(boolean success, JSONObject response) {
		//回调查询完成，进行消息处理
		ApplicationUtil.dismissLoadingDialog();
		if (!success) {//发起约会请求失败
			ApplicationUtil.showToast(this, "网络不给力，发起约会失败！");
		} else {
			if (response.optInt("code", -1) == 200) {
				try {
					JSONObject jo = response.getJSONObject("data");
					if (jo != null) {
						if (jo.getInt("result") == 1) {
							ApplicationUtil.showToast(this, "发起约会成功！");
							//返回约会页面
							finishWithDatingResult();
						} else {
							ApplicationUtil.showToast(this, response.optString("desc", "操作异常，请重新发起！"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ApplicationUtil.showToast(this, "操作异常，请重新发起！");
				}
			} else {
				ApplicationUtil.showToast(this, response.optString("desc", "操作异常，请重新发起！"));
			}
		}
	}
	
	/**
	 * Adds or removes the user at currentIndex in both DateObjectHolder and selectedUsers. Adding
	 * is refused with a toast once selectedUsers holds maxInviteCount entries. The remaining-slots
	 * tip is then recomputed; for example, 3 - 2 = 1.
	 */
	private void toggleSelectUser() {
		if (nearbyUsers == null) return;
		if(dateObjectHolder.isSelected(currentIndex)){
			//取消选中
			dateObjectHolder.select(false, currentIndex);
			selectText.setTextColor(ApplicationUtil.getColor(R.color.deep_gray_text, this));
			selectText.setText(R.string.confirm_date_obj);
			selectText.setSelected(false);
			// List.remove(Object) removes the first element for which equals matches this user.
			selectedUsers.remove(nearbyUsers.get(currentIndex));
		} else {
			if (selectedUsers.size() >= maxInviteCount) {
				ApplicationUtil.showToast(this, "定向邀约名额已满");
				return;
			}
			//添加选中
			dateObjectHolder.select(true, currentIndex);
			selectText.setTextColor(ApplicationUtil.getColor(R.color.white, this));
			selectText.setText(R.string.cancel_date_obj);
			selectText.setSelected(true);
			selectedUsers.add(nearbyUsers.get(currentIndex));
		}
		leftTipsText.setText("还可以给"+ (maxInviteCount - selectedUsers.size()) +"个对象发起定向邀约");
	}
	
	/**
	 * 切换其他同城的约会对象数据
	 * @param previous 是否切换到上一个
	 */
	private void showAdjacentUser(boolean previous){
		// Returns without changes at either end of the list. After a move, an index above 4
		// scrolls the strip right by one screen width, and an index from 0 to 4 scrolls it back to
		// the start. For example, stepping from 4 to 5 scrolls right, and stepping from 5 to 4
		// scrolls back.
		if(nearbyUsers != null){
			if (previous && currentIndex > 0) {
				currentIndex--;
			} else if (!previous && currentIndex < nearbyUsers.size() - 1) {
				currentIndex++;
			} else return;
			
			updateSelectionState(currentIndex);
			//滚动同城列表
			if(currentIndex > 4) {
				scroller.smoothScrollTo(ApplicationUtil.getScreenWidth(this), 0);
			} else {
				scroller.smoothScrollTo(0, 0);
			}
		}
	}
	
	private String randomPageIndex() {
		return String.valueOf(new Random().nextInt(256));
	}
	
	private String getTodayDate() {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}
	
	private void showCompleteProfileDialog() {
		ThemeDialog completeProfileDialog = new ThemeDialog(this);
		completeProfileDialog.setMessageTips("真诚交友，需要完整填写资料才可以发布约会哦。");
		completeProfileDialog.setItems( new String[]{ "先逛逛", "完善资料" });
		completeProfileDialog.setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
			@Override
			public void onActionClick(int position) {
				// Position 1 opens PersonalActivity; any other position does nothing here.
				if(position == 1){//点击完善资料
					ApplicationUtil.jumpToActivity(PublishActivity.this, PersonalActivity.class, null);
				}
			}
		});
		completeProfileDialog.show();
	}
	
	/**
	 * A man (sex 1) is told of the 美眉 around him, a woman (sex 2) of the 帅哥.
	 */
	private void showMembershipDialog() {
		String[] genderLady = new String[]{"美眉", "帅哥"};
		// Sex values 1 and 2 become 0 and 1, which index genderLady. Any other value leaves the
		// word out of the message.
		int sex = AppUser.getInstance().getUser().getSex() - 1;
		
		ThemeDialog membershipDialog = new ThemeDialog(this);
		membershipDialog.setMessageTips("只有会员才可以发起约会哦，赶紧开通会员，和周围的" + ((sex == 0 || sex == 1) ? genderLady[sex] : "") + "开启浪漫的约会吧！");
		membershipDialog.setItems( new String[]{ "考虑一下", "马上开通" });
		membershipDialog.setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
			@Override
			public void onActionClick(int position) {
				if(position == 1){
					Bundle data = new Bundle();
					data.putInt("orderFromType", 10);
					ApplicationUtil.jumpToActivity(PublishActivity.this, MembershipActivity.class, data);
				}
			}
		});
		membershipDialog.show();
	}
	
	private void showInviteRemainDialog() {
		//还有[3-x]个定向名额未使用，确定发起约会吗？
		ThemeDialog inviteRemainDialog = new ThemeDialog(this);
		// Shows the unused quota; for example, with one pick it reads 3 - 1 = 2.
		inviteRemainDialog.setMessageTips("您还有" + (maxInviteCount - selectedUsers.size()) + "个定向邀约名额未使用，确定发起约会吗？");
		inviteRemainDialog.setItems( new String[]{ "继续邀约", "发起约会" });
		inviteRemainDialog.setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
			@Override
			public void onActionClick(int position) {
				// Only position 1 goes on to the VIP check; any other position leaves the form
				// open for more picks.
				if(position == 1){
					checkVipAndPublish();
				}
			}
		});
		inviteRemainDialog.show();
	}
	
	/**
	 * Resets the select button, empties selectedUsers, shows the full quota (3 - 0 = 3) and
	 * scrolls the strip back before a new page arrives.
	 */
	private void resetSelection() {
		selectText.setTextColor(ApplicationUtil.getColor(R.color.deep_gray_text, this));
		selectText.setText(R.string.confirm_date_obj);
		selectText.setSelected(false);
		selectedUsers.clear();
		leftTipsText.setText("还可以给" + (maxInviteCount - selectedUsers.size()) + "个对象发起定向邀约");
		currentIndex = 0;
		scroller.smoothScrollTo(0, 0);
	}
	
	/**
	 * Assigned only in finishWithDatingResult.
	 */
	private DatingUser datingUser;
	
	/**
	 * Builds the published date locally from the current user and the form fields, with no
	 * invitees and show_invite 0. It puts the result under DATE_DATA with DATE_STATUS false, and
	 * sets result code 38 before handing the activity to LokApp.removeActivity.
	 */
	private void finishWithDatingResult() {
		Intent datingIntent = new Intent(this, DatingActivity.class);
		
		datingUser = new DatingUser();
		datingUser.setId(String.valueOf(AppUser.getInstance().getUser().getId()));
		datingUser.setNickname(AppUser.getInstance().getUser().getNickName());
		datingUser.setHead_image(AppUser.getInstance().getUser().getAvatarUrl());
		datingUser.setTitle(titleInput.getText().toString());
		datingUser.setDate(dateText.getText().toString());
		datingUser.setPlace(placeText.getText().toString());
		datingUser.setContent(contentInput.getText().toString());
		datingUser.setSex(String.valueOf(AppUser.getInstance().getUser().getSex()));
		datingUser.setAge(AppUser.getInstance().getUser().getAge());
		datingUser.setShow_invite(0);
		datingUser.setInvitee(new ArrayList<>());

		datingIntent.putExtra("DATE_STATUS", false);
		datingIntent.putExtra("DATE_DATA", datingUser);
		
		setResult(38, datingIntent);
		
		LokApp.getInstance().removeActivity(this);
	}
	
	private void openAreaSelect() {
		Intent intent = new Intent(this, AreaSelectActivity.class);
		// The chosen area comes back to onActivityResult under request code 39.
		startActivityForResult(intent, 39);
	}
	
	private void openTemplateSelect() {
		Intent intent = new Intent(this, TemplateActivity.class);
		// The chosen template comes back to onActivityResult under request code 40.
		startActivityForResult(intent, 40);
	}
	
}
