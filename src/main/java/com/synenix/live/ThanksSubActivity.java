/*
 * Lets the user view, create, resubmit or delete an earning plan made of up to five photos, a text
 * message and a chosen gift. onCreate reads the plan id from the launching intent: "-1" opens an
 * empty editable form, and any other id is fetched from the server. handlePlanResponse then shows
 * either a read-only layout (plan under review or passed) or the editable layout filled with a
 * refused plan. Photos arrive from CameraCore through onSuccess into photoPaths, which backs both
 * the thumbnail rows and the full-screen ImageWatcher preview, while gifts arrive from
 * PresentPanel through onPresent into selectedPresent. Submit, resubmit and delete each call the
 * server and, on result 1, end in showResultDialog, which returns a MODIFY result to the caller
 * and finishes.
 */
package com.synenix.live;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alice.widget.ImageWatcher;
import com.synenix.live.application.LokApp;
import com.synenix.live.present.adapter.PresentAdapter;
import com.synenix.live.present.bean.Present;
import com.synenix.live.present.widget.PresentPanel;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.ImageHelper;
import com.synenix.live.widget.CircleLoadingDialog;
import com.synenix.live.widget.PhotoDialog;
import com.synenix.live.widget.SingleThemeDialog;
import com.synenix.live.widget.ThemeDialog;
import com.tkphoto.camera.CameraCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThanksSubActivity extends BaseActivity implements View.OnClickListener, PresentPanel.onActionListener,
		CameraCore.CameraReceiver {

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 2;

	private ImageWatcher imageWatcher;
	private PhotoDialog photoDialog;
	private CircleLoadingDialog loadingDialog;
	private PresentAdapter presentAdapter;
	private CameraCore cameraCore;
	/**
	 * Output URI handed to CameraCore for a camera shot; a new one is created on every
	 * takeCameraPhoto call.
	 */
	private Uri photoUri;
	/**
	 * Ordered photo sources on screen: local URI strings for new picks, server URLs for a loaded
	 * plan. Its order sets the upload field indices and the preview order, and its size enforces
	 * the five-photo limit.
	 */
	private List<String> photoPaths;
	/**
	 * Reused buffer that collectPreviewViews refills, so ImageWatcher gets thumbnails in the same
	 * order as photoPaths.
	 */
	private List<ImageView> previewViews = new ArrayList<>();
	private PresentPanel presentPanel;
	/**
	 * Gift to send; null until the user picks one or a refused plan is loaded, and
	 * validatePlanInput blocks sending while it is null.
	 */
	private Present selectedPresent;
	private String planId;

	/**
	 * Editable form used for new and refused plans; its visibility also tells collectPreviewViews
	 * which row holds the thumbnails.
	 */
	private View addOrRefuseLayout;
	private TextView refuseReasonText;
	private View tipsLayout;
	private LinearLayout picsLayout;
	private ImageView addPicButton;
	private ImageView addPresentButton;
	private TextView submitText;
	private EditText contentEdit;

	/**
	 * Read-only layout for plans under review or already passed.
	 */
	private View checkingOrPassLayout;
	private TextView statusText;
	private TextView contentText;
	private LinearLayout picsLayout2;
	private ImageView presentImage2;
	private TextView numText2;



	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thanks_sub);
		findViewById(R.id.header_img_btn_back).setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.header_tv_title);
		titleText.setText("赚钱方案");
		addOrRefuseLayout = findViewById(R.id.layout_add_or_refuse);
		refuseReasonText = (TextView) findViewById(R.id.tv_refuse_reason);
		tipsLayout = findViewById(R.id.layout_tips);
		picsLayout = (LinearLayout) findViewById(R.id.layout_pics);
		addPicButton = (ImageView) findViewById(R.id.iv_add);
		addPresentButton = (ImageView) findViewById(R.id.iv_add_present);
		submitText = (TextView) findViewById(R.id.tv_submit);
		contentEdit = (EditText) findViewById(R.id.et_content);
		presentPanel = (PresentPanel) findViewById(R.id.panel);
		addPicButton.setOnClickListener(this);
		addPresentButton.setOnClickListener(this);
		findViewById(R.id.tv_reset).setOnClickListener(this);

		checkingOrPassLayout = findViewById(R.id.layout_checking_or_pass);
		statusText = (TextView) findViewById(R.id.tv_status);
		contentText = (TextView) findViewById(R.id.tv_content);
		picsLayout2 = (LinearLayout) findViewById(R.id.layout_pics_2);
		presentImage2 = (ImageView) findViewById(R.id.iv_present_2);
		numText2 = (TextView) findViewById(R.id.tv_num_2);
		submitText.setOnClickListener(this);

		photoPaths = new ArrayList<>();
		imageWatcher = ImageWatcher.Helper.with(this).create();

		// A null extra skips all setup below and leaves cameraCore null; "-1" means a new plan;
		// any other value is loaded from the server.
		planId = getIntent().getStringExtra("PID");

		if (planId != null) {
			if (!planId.equals("-1")) {
				// The loading dialog is not cancelable, so it blocks input until the callback
				// hides it.
				showLoading();
				AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
				params.put("pid", planId);
				AppAsyncHttpHelper.httpsGet("/app/earn/plan.php", params, new AsyncHttpHelper.OnHttpListener() {
					@Override
					public void onHttpListener(boolean status, Object object) {
						handleResponse(status, (JSONObject) object);
					}

					// Hides the dialog before parsing, so it is dismissed on the success and
					// failure paths alike.
					public void handleResponse(boolean status, JSONObject jsonObject) {
						hideLoading();
						handlePlanResponse(status, jsonObject);
					}
				});
			} else {
				// New plan: only the editable form is shown, and the submit label keeps its layout
				// value.
				addOrRefuseLayout.setVisibility(View.VISIBLE);
				checkingOrPassLayout.setVisibility(View.GONE);
			}
			// Created for new and existing plans alike; because the null-id path never creates it,
			// the lifecycle forwards below check it for null.
			cameraCore = new CameraCore(this, this);
		}
	}

	/**
	 * Shown only for passed or refused plans; taps on this header button reach confirmDelete
	 * through onClick.
	 */
	private void showDeleteAction() {
		TextView deleteText = (TextView) findViewById(R.id.header_tv_confirm);
		deleteText.setText("删除");
		deleteText.setOnClickListener(this);
		deleteText.setTextColor(Color.parseColor("#ff562f"));
		deleteText.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires code 200, data.result 1 and a msg object. Status 0 and 1 show the read-only layout
	 * and status 2 the editable one. Any earlier failure toasts the server's desc, or a network
	 * message when the request itself failed. A status outside 0 to 2 still counts as success but
	 * changes no view.
	 */
	private void handlePlanResponse(boolean status, JSONObject jsonObject) {
		boolean isOK = false;
		if (status) {
			int httpCode = jsonObject.optInt("code");
			if (httpCode == 200) {
				JSONObject data = jsonObject.optJSONObject("data");
				if (data != null && data.optInt("result") == 1) {
					JSONObject msg = data.optJSONObject("msg");
					if (msg != null) {
						isOK = true;
						int planStatus = msg.optInt("status", 0);
						if (planStatus == 0) {
							showPlanWithStatus(msg, "方案审核中，不可修改");
						} else if (planStatus == 1) {
							showPlanWithStatus(msg, "方案已过审，不可修改");
							showDeleteAction();
						} else if (planStatus == 2) {
							showRefusedPlan(msg);
							showDeleteAction();
						}
					}
				}
			}
		}
		if (!isOK) {
			ApplicationUtil.showToast(this, status ? jsonObject.optString("desc") : "网络连接不可用");
		}
	}

	/**
	 * Photos become tagged, clickable image views and are also appended to photoPaths, so the
	 * preview can find each view by its URL tag.
	 */
	private void showPlanWithStatus(JSONObject planObject, String status) {
		addOrRefuseLayout.setVisibility(View.GONE);
		checkingOrPassLayout.setVisibility(View.VISIBLE);
		// A single 81dp square params object is shared by every thumbnail in the row.
		int unit = ApplicationUtil.dip2px(81.0F);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(unit, unit);
		JSONArray pictures = planObject.optJSONArray("photos");
		if (pictures != null) {
			if (pictures.length() > 0) {
				for (int i = 0, size = pictures.length(); i < size; i++) {
					String curUrl = pictures.optString(i, "");
					ImageView pictureImage = new ImageView(this);
					pictureImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					pictureImage.setLayoutParams(layoutParams);
					pictureImage.setTag(curUrl);
					pictureImage.setOnClickListener(previewClickListener);
					ImageHelper.loadRoundImage(curUrl, pictureImage, 8, R.drawable.ic_album_default_small);
					picsLayout2.addView(pictureImage);
					photoPaths.add(curUrl);
				}
			}
		}
		String content = planObject.optString("content");
		String img = planObject.optString("img", "");
		// A missing count is shown as x0.
		String num = "x" + planObject.optString("num", "0");
		statusText.setText(status);
		contentText.setText(content);
		ImageHelper.loadImage(img, presentImage2, R.drawable.ic_present_placehold);
		numText2.setText(num);
	}

	/**
	 * Refills the editable form for a resubmit. Pictures go through addPicture, so they get delete
	 * buttons and count toward the five-photo limit.
	 */
	private void showRefusedPlan(JSONObject planObject) {
		checkingOrPassLayout.setVisibility(View.GONE);
		addOrRefuseLayout.setVisibility(View.VISIBLE);
		tipsLayout.setVisibility(View.GONE);
		JSONArray pictures = planObject.optJSONArray("photos");
		if (pictures != null) {
			if (pictures.length() > 0) {
				for (int i = 0, size = pictures.length(); i < size; i++) {
					String curUrl = pictures.optString(i, "");
					addPicture(curUrl);
				}
			}
		}
		// Replaces the id from the intent with the id in the response; editPlan and deletePlan
		// both send this value.
		planId = planObject.optString("id");
		String content = planObject.optString("content");
		String img = planObject.optString("img", "");
		String reason = "方案被拒理由：\n";
		reason += planObject.optString("reason");
		int presentId = planObject.optInt("gid");
		// A missing count defaults to 1 here, unlike the read-only view.
		int num = planObject.optInt("num", 1);
		refuseReasonText.setVisibility(View.VISIBLE);
		refuseReasonText.setText(reason);
		contentEdit.setText(content);
		// onClick reads this label to route the submit tap to editPlan instead of submitPlan.
		submitText.setText("重新提交");
		// With the add button hidden, onClick can still open the gift panel from tv_reset.
		if (addPresentButton.getVisibility() != View.GONE) {
			addPresentButton.setVisibility(View.GONE);
		}
		ImageHelper.loadImage(img, (ImageView) findViewById(R.id.iv_present), R.drawable.ic_present_placehold);
		String numText = "x" + num;
		((TextView) findViewById(R.id.tv_num)).setText(numText);
		findViewById(R.id.layout_present).setVisibility(View.VISIBLE);
		// Rebuilt from the plan so validatePlanInput passes and the same gid and num are sent
		// again without reopening the panel.
		selectedPresent = new Present();
		selectedPresent.setId(presentId);
		selectedPresent.setImg(img);
		selectedPresent.setCount(num);
	}

	/**
	 * Built once and reused; item 0 starts the camera path and any other item opens the gallery.
	 */
	private void showPhotoChooser() {
		if (photoDialog == null) {
			photoDialog = new PhotoDialog(this)
					.setTitle("选择图片")
					.setItems(new String[]{"拍照", "相册"})
					.setOnActionClickListener(new PhotoDialog.OnActionClickListener() {
						@Override
						public void onActionClick(int which) {
							if (which == 0) {
								checkCameraPermissionAndShoot();
							} else {
								pickFromGallery();
							}
						}
					});
		}
		photoDialog.show();
	}

	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new CircleLoadingDialog(this);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * The picked image comes back asynchronously, through onActivityResult to CameraCore, then to
	 * onSuccess or onFail.
	 */
	private void pickFromGallery() {
		if (ApplicationUtil.hasSDCard()) {
			cameraCore.takeGalleryPhoto();
		} else {
			ApplicationUtil.showToast(this, "请检查SD卡是否可用");
		}
	}

	private void takeCameraPhoto() {
		if (ApplicationUtil.hasSDCard()) {
			photoUri = ImageHelper.createOriginalImageUri();
			cameraCore.takeCameraPhoto(photoUri);
		} else {
			ApplicationUtil.showToast(this, "请检查SD卡是否可用");
		}
	}

	/**
	 * Three paths: already granted shoots at once; if a rationale is due, a dialog asks first and
	 * requests on Allow; otherwise it requests directly. The answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkCameraPermissionAndShoot() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				new AlertDialog.Builder(this)
						.setMessage("You need to allow access to Camera")
						.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(ThanksSubActivity.this,
										new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
							}
						})
						.setNegativeButton("Cancel", null)
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}
		} else {
			takeCameraPhoto();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// A denial, or an empty result from a cancelled request, does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takeCameraPhoto();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * The item root is tagged with the path so removal and preview can find it again. Example:
	 * with four photos, adding one makes the size 5 and hides the add button.
	 */
	private void addPicture(String path) {
		photoPaths.add(path);
		View itemView = LayoutInflater.from(this).inflate(R.layout.activity_thanks_sub_picture_item, picsLayout, false);
		itemView.setTag(path);
		itemView.findViewById(R.id.iv_del).setOnClickListener(removePicListener);
		ImageView pictureImage = (ImageView) itemView.findViewById(R.id.iv_pic);
		pictureImage.setOnClickListener(previewClickListener);
		ImageHelper.loadRoundImage(path, pictureImage, 8, R.drawable.ic_album_default_small);
		picsLayout.addView(itemView);
		if (photoPaths.size() >= 5) {
			addPicButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Expects the delete icon to be a direct child of the tagged item root, because it reads its
	 * parent's tag.
	 */
	private View.OnClickListener removePicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String path = null;
			try {
				path = (String) ((View) v.getParent()).getTag();
				if (path != null) {
					View viewItem = picsLayout.findViewWithTag(path);
					// Both checks keep the list and the row in step; the add button reappears
					// because the count is now below five.
					if (viewItem != null && photoPaths.contains(path)) {
						picsLayout.removeView(viewItem);
						photoPaths.remove(path);
						if (addPicButton.getVisibility() != View.VISIBLE) {
							addPicButton.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens ImageWatcher on the tapped thumbnail with the whole list so the user can swipe between
	 * photos; nothing opens when no thumbnail is found.
	 */
	private View.OnClickListener previewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (collectPreviewViews()) {
				imageWatcher.show((ImageView) v, previewViews, photoPaths);
			}
		}
	};

	/**
	 * Editable rows tag the item root and hold the image in iv_pic, while read-only rows tag the
	 * ImageView itself, so each branch reads the views differently. Returns false when nothing
	 * matched, for example when photoPaths is empty.
	 */
	private boolean collectPreviewViews() {
		View itemView;
		previewViews.clear();
		if (addOrRefuseLayout.getVisibility() == View.VISIBLE) {
			for (String url : photoPaths) {
				itemView = picsLayout.findViewWithTag(url);
				if (itemView != null) {
					previewViews.add((ImageView) itemView.findViewById(R.id.iv_pic));
				}
			}
		} else if (checkingOrPassLayout.getVisibility() == View.VISIBLE) {
			for (String url : photoPaths) {
				itemView = picsLayout2.findViewWithTag(url);
				if (itemView != null) {
					previewViews.add((ImageView) itemView);
				}
			}
		}
		return previewViews.size() > 0;
	}


	/**
	 * The gift list is fetched once and later taps reopen the cached adapter; a failed load leaves
	 * presentAdapter null, so the next tap tries again.
	 */
	private void showPresentPanel() {
		if (presentAdapter == null) {
			loadPresentList();
		} else {
			presentPanel.showPanel();
		}
	}

	private void loadPresentList() {
		showLoading();
		AppAsyncHttpHelper.httpsGet("/app/paycall/gift_list.php", null, new AsyncHttpHelper.OnHttpListener() {
			@Override
			public void onHttpListener(boolean status, Object object) {
				handleResponse(status, (JSONObject) object);
			}

			public void handleResponse(boolean status, JSONObject jsonObject) {
				hideLoading();
				boolean isOK = false;
				if (status) {
					int httpCode = jsonObject.optInt("code");
					if (httpCode == 200) {
						JSONObject data = jsonObject.optJSONObject("data");
						if (data != null && data.optInt("result") == 1) {
							JSONArray msg = data.optJSONArray("msg");
							if (msg != null) {
								List<Present> presentList = parsePresents(msg);
								if (presentList != null && presentList.size() > 0) {
									isOK = true;
									// The panel is configured only here, with this activity as
									// listener, so picks arrive in onPresent.
									presentAdapter = new PresentAdapter(ThanksSubActivity.this, presentList);
									presentPanel.setAdapter(presentAdapter,
											PresentPanel.UserMode.FEMALE,
											LokApp.getInstance().getUserConfigManager().getRatio(),
											"确定");
									presentPanel.setOnItemClickListener(ThanksSubActivity.this);
									presentPanel.showPanel();
								}
							}
						}
					}
				}
				if (!isOK) {
					ApplicationUtil.showToast(ThanksSubActivity.this, status ? jsonObject.optString("desc") : "网络连接不可用");
				}
			}
		});
	}

	/**
	 * Skips entries that are not objects and leaves the count unset. An empty array gives an empty
	 * list, which the caller treats as failure; null comes back only for a null array.
	 */
	private List<Present> parsePresents(JSONArray jsonArray) {
		List<Present> presentList = null;
		if (jsonArray != null) {
			presentList = new ArrayList<>();
			int jsonLength = jsonArray.length();
			for (int i = 0; i < jsonLength; i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if (jsonObject != null) {
					Present present = new Present();
					present.setId(jsonObject.optInt("id"));
					present.setName(jsonObject.optString("name"));
					present.setPrice(jsonObject.optInt("price"));
					present.setImg(jsonObject.optString("img"));
					presentList.add(present);
				}
			}
		}
		return presentList;
	}

	/**
	 * Checks in order and toasts only the first problem: at least one photo, a non-blank trimmed
	 * message, then a chosen gift.
	 */
	private boolean validatePlanInput() {
		if (photoPaths.size() == 0) {
			ApplicationUtil.showToast(this, "至少需要添加一张相片");
			return false;
		}
		String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ApplicationUtil.showToast(this, "请添加消息内容");
			return false;
		}
		if (selectedPresent == null) {
			ApplicationUtil.showToast(this, "请选择礼物");
			return false;
		}
		return true;
	}

	/**
	 * Sends the trimmed content, gid, num and every photo as file fields photo_0 to photo_n-1, in
	 * photoPaths order.
	 */
	private void submitPlan() {
		if (!validatePlanInput()) {
			return;
		}
		int totalPictures = photoPaths.size();
		int gid = selectedPresent.getId();
		int num = selectedPresent.getCount();
		try {
			showLoading();
			String content = contentEdit.getText().toString().trim();
			AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
			params.put("content", content);
			params.put("gid", "" + gid);
			params.put("num", "" + num);
			for (int i = 0; i < totalPictures; i++) {
				// Each entry is parsed as a URI and its path used as the file path; for a new plan
				// every entry comes from onSuccess.
				File photo = new File(Uri.parse(photoPaths.get(i)).getPath());
				params.put("photo_" + i, photo);
			}
			AppAsyncHttpHelper.httpsPost("/app/earn/add_plan.php", params, new AsyncHttpHelper.OnHttpListener() {
				@Override
				public void onHttpListener(boolean status, Object object) {
					handleResponse(status, (JSONObject) object);
				}

				public void handleResponse(boolean status, JSONObject jsonObject) {
					hideLoading();
					handleSubmitResponse(status, jsonObject);
				}
			});
		} catch (Exception e) {
			// An exception while building the request, such as a bad photo file, hides the dialog
			// and asks the user to choose the pictures again.
			hideLoading();
			e.printStackTrace();
			ApplicationUtil.showToast(this, "图片读取失败，请重新选择");
		}
	}

	/**
	 * Result 1 opens the result dialog; whenever the request completed, the server's desc is also
	 * toasted, including on success.
	 */
	private void handleSubmitResponse(boolean status, JSONObject jsonObject) {
		if (status) {
			int httpCode = jsonObject.optInt("code");
			if (httpCode == 200) {
				JSONObject data = jsonObject.optJSONObject("data");
				if (data != null && data.optInt("result") == 1) {
					showResultDialog("您的方案已提交审核");
				}
			}
		}
		ApplicationUtil.showToast(this, status ? jsonObject.optString("desc") : "网络连接不可用");
	}

	/**
	 * Works like submitPlan but also sends planId, and photos already on the server are sent back
	 * as URLs instead of files.
	 */
	private void editPlan() {
		if (!validatePlanInput()) {
			return;
		}
		int totalPictures = photoPaths.size();
		int gid = selectedPresent.getId();
		int num = selectedPresent.getCount();
		try {
			showLoading();
			String content = contentEdit.getText().toString().trim();
			StringBuilder photoUri = new StringBuilder("");
			AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
			params.put("pid", planId);
			params.put("content", content);
			params.put("gid", "" + gid);
			params.put("num", "" + num);
			for (int i = 0; i < totalPictures; i++) {
				// Example: paths [remote A, local B, remote C] give photo_1 = file B and a URL
				// list of A and C. The field index follows the position in the whole list, so gaps
				// in the numbering are possible.
				String path = photoPaths.get(i);
				if (path.startsWith("http")) {
					photoUri.append(path).append(",");
				} else {
					File photo = new File(Uri.parse(path).getPath());
					params.put("photo_" + i, photo);
				}
			}
			// already uploaded photos are sent as a comma separated list of their urls
			params.put("photo_uri", "".equals(photoUri.toString()) ? "" : photoUri.substring(0, photoUri.length() - 1));
			AppAsyncHttpHelper.httpsPost("/app/earn/edit_plan.php", params, new AsyncHttpHelper.OnHttpListener() {
				@Override
				public void onHttpListener(boolean status, Object object) {
					handleResponse(status, (JSONObject) object);
				}

				public void handleResponse(boolean status, JSONObject jsonObject) {
					hideLoading();
					handleEditResponse(status, jsonObject);
				}
			});
		} catch (Exception e) {
			hideLoading();
			e.printStackTrace();
			ApplicationUtil.showToast(this, "图片读取失败，请重新选择");
		}
	}

	private void handleEditResponse(boolean status, JSONObject jsonObject) {
		if (status) {
			int httpCode = jsonObject.optInt("code");
			if (httpCode == 200) {
				JSONObject data = jsonObject.optJSONObject("data");
				if (data != null && data.optInt("result") == 1) {
					showResultDialog("您的方案已重新提交审核");
				}
			}
		}
		ApplicationUtil.showToast(this, status ? jsonObject.optString("desc") : "网络连接不可用");
	}

	/**
	 * Shared by create, edit and delete: confirming sets RESULT_OK with ACTION=MODIFY for the
	 * caller and closes this screen.
	 */
	private void showResultDialog(String message) {
		SingleThemeDialog singleThemeDialog = new SingleThemeDialog(this);
		singleThemeDialog.setMsg(message);
		singleThemeDialog.setOnActionClickListener(new SingleThemeDialog.OnActionClickListener() {
			@Override
			public void onActionClick(View view) {
				Intent data = new Intent();
				data.putExtra("ACTION", "MODIFY");
				setResult(RESULT_OK, data);
				finish();
			}
		});
		singleThemeDialog.show();
	}

	/**
	 * Only item 1 starts the delete; any other choice sends no request.
	 */
	private void confirmDelete() {
		ThemeDialog themeDialog = new ThemeDialog(this);
		themeDialog.setMessageTips("确定删除该方案吗？")
				.setItems(new String[]{"取消", "删除"})
				.setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
					@Override
					public void onActionClick(int which) {
						if (which == 1) {
							deletePlan();
						}
					}

				});
		themeDialog.show();
	}

	/**
	 * Sends planId, which for a refused plan is the id set in showRefusedPlan.
	 */
	private void deletePlan() {
		showLoading();
		AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
		params.put("pid", planId);
		AppAsyncHttpHelper.httpsGet("/app/earn/delete_plan.php", params, new AsyncHttpHelper.OnHttpListener() {
			@Override
			public void onHttpListener(boolean status, Object object) {
				handleResponse(status, (JSONObject) object);
			}

			public void handleResponse(boolean status, JSONObject jsonObject) {
				hideLoading();
				handleDeleteResponse(status, jsonObject);
			}
		});
	}

	private void handleDeleteResponse(boolean status, JSONObject jsonObject) {
		if (status) {
			int httpCode = jsonObject.optInt("code");
			if (httpCode == 200) {
				JSONObject data = jsonObject.optJSONObject("data");
				if (data != null && data.optInt("result") == 1) {
					showResultDialog("您的方案已成功删除");
				}
			}
		}
		ApplicationUtil.showToast(this, status ? jsonObject.optString("desc") : "网络连接不可用");
	}

	/**
	 * Forwards camera and gallery results so CameraCore can call onSuccess or onFail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (cameraCore != null) {
			cameraCore.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Lets CameraCore read its own entries from the restored bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (cameraCore != null) {
			cameraCore.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * Lets CameraCore write its own entries into the same bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraCore != null) {
			cameraCore.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle persistentState) {
		super.onSaveInstanceState(outState, persistentState);
		if (cameraCore != null) {
			cameraCore.onSaveInstanceState(outState);
		}
	}

	/**
	 * Both the add-gift button and tv_reset open the gift panel.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_img_btn_back:
				finish();
				break;
			case R.id.header_tv_confirm:
				confirmDelete();
				break;
			case R.id.iv_add:
				showPhotoChooser();
				break;
			case R.id.iv_add_present:
			case R.id.tv_reset:
				showPresentPanel();
				break;
			case R.id.tv_submit:
				// Routes by the current label: the plain submit label creates a plan, and the
				// resubmit label set in showRefusedPlan edits it; any other text does nothing.
				String action = submitText.getText().toString().trim();
				if ("提交".equals(action)) {
					submitPlan();
				} else if ("重新提交".equals(action)) {
					editPlan();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the gift panel, then lets ImageWatcher close its preview, and only
		// then leaves the screen.
		if (presentPanel != null) {
			if (presentPanel.getVisibility() == View.VISIBLE) {
				presentPanel.hidePanel();
				return;
			}
		}
		if (imageWatcher.handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onShowStart() {
		// The panel balance is set to 0 each time it starts showing.
		presentPanel.setBalance(0);
	}

	@Override
	public void onCharge() {

	}

	@Override
	public void onPresent(Present present) {
		if (present != null) {
			selectedPresent = present;
			if (addPresentButton.getVisibility() != View.GONE) {
				addPresentButton.setVisibility(View.GONE);
			}
			ImageHelper.loadImage(present.getImg(), (ImageView) findViewById(R.id.iv_present), R.drawable.ic_present_placehold);
			String num = "x" + present.getCount();
			((TextView) findViewById(R.id.tv_num)).setText(num);
			findViewById(R.id.layout_present).setVisibility(View.VISIBLE);
			presentPanel.hidePanel();
		}
	}

	@Override
	public void onHideEnd() {

	}

	@Override
	public void onSuccess(Uri uri, int rotatedDegree) {
		Uri thumbUri = ImageHelper.compressOriginalImage(uri);
		addPicture(thumbUri.toString());
	}

	@Override
	public void onFail(String msg) {
		ApplicationUtil.showToast(this, msg);
	}
}
