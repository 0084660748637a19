/*
 * Shows the user's album photos in a ViewPager and lets them delete the current photo through
 * "/app/user/photos.php". initViews reads the starting index and the photo list from the intent
 * and drops the list's first entry. It keeps the "相册 n/total" title in step with page changes and
 * deletions. A delete goes through a confirmation dialog, the post, and handleDeleteResult, which
 * removes the photo from the list the adapter also uses. On back, finishWithResult reports
 * resultCode, which differs depending on whether a delete succeeded.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.AppLog;
import com.synenix.live.adatper.GalleryAdapter;
import com.synenix.live.application.LokApp;
import com.synenix.live.bean.AlbumUser;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.StatusBarUtil;
import com.synenix.live.widget.ThemeDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity implements View.OnClickListener{

    private View statusBarView;
    private ImageView backButton;
    private TextView titleView;
    private TextView confirmView;
    private ViewPager viewPager;

    private GalleryAdapter adapter;
    private List<AlbumUser> albums;
    private int position;

    /**
     * Starts at -1 and becomes 1 after any successful delete. In Activity, -1 is the value of
     * RESULT_OK and 1 is the value of RESULT_FIRST_USER.
     */
    private int resultCode = -1;
    private final String deleteAction = "delete";

    /**
     * Built on first use and reused afterwards. Its listener reads the current page at confirm
     * time, so the reused dialog deletes the page being shown.
     */
    private ThemeDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        pageName = "画廊页";

        initViews();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.status_bar_view);
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        confirmView = (TextView) findViewById(R.id.header_tv_confirm);

        confirmView.setText("删除");
        confirmView.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.gallery);
        confirmView.setOnClickListener(this);
        // 获取意图
        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        albums = (List<AlbumUser>) intent.getSerializableExtra("album");
        // Without an album extra the list is empty and position is -1, which makes the title read
        // "相册 0/0".
        if (albums == null) {
            albums = new ArrayList<>();
            position = -1;
        }

        // The first entry of the passed list is removed before display, and the incoming position
        // indexes the shortened list. For example, an extra of 5 items with position 2 shows 4
        // photos, starts on the third of them, and is titled "相册 3/4".
        if (albums.size() >= 1) {
            albums.remove(0);
        }

        titleView.setText("相册 " + (position + 1) + "/" + albums.size());

        adapter = new GalleryAdapter(GalleryActivity.this, albums);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                titleView.setText("相册 " + (i + 1) + "/" + albums.size());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor());
        } else {
            setCustomStatusBar();
        }

        StatusBarUtil.setStatusBarDarkMode(this);
    }

    public int initStatusBarColor() {
        //返回状态栏颜色 子类可以重写
        return 0;
    }

    public void setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
            statusBarView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) statusBarView.getLayoutParams()).height = statusBarHeight;
            statusBarView.requestLayout();

            StatusBarUtil.immersiveStatusBar(this, 0.0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                finishWithResult();
                break;
            case R.id.header_tv_confirm:
                // Deletion goes ahead when the user's sex value is 1, or when more than 6 photos
                // have status "3". Otherwise a toast refuses it.
                if (AppUser.getInstance().getUser().getSex() == 1 || countApproved() > 6) {
                    if (deleteDialog == null) {
                        deleteDialog = new ThemeDialog(this)
                                .setMessageTips("确定从相册中删除该照片吗?")
                                .setItems(new String[]{"确定", "取消"})
                                .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                                    @Override
                                    public void onActionClick(int index) {
                                        if (index == 0) {
                                            // This local shadows the position field, which holds
                                            // only the starting index.
                                            int position = viewPager.getCurrentItem();
                                            deletePhoto(position);
                                        }
                                    }
                                });

                        deleteDialog.show();
                    } else {
                        deleteDialog.show();
                    }
                } else {
                    ApplicationUtil.showToastCenter(this, "删除失败，通过审核的图片不能少于6张");
                }
                break;
        }
    }

    private void deletePhoto(final int position) {
        // The loading dialog opened here is closed in handleDeleteResult. The id sent is that of
        // the photo at the pager's current index.
        if (albums.size() != 0 && albums != null) {
            ApplicationUtil.createLoadingDialog(GalleryActivity.this).show();
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            params.put("action", deleteAction);
            params.put("id", "" + albums.get(position).getId());

            AppAsyncHttpHelper.httpsPost("/app/user/photos.php", params,
                    new AsyncHttpHelper.OnHttpListener() {
                        @Override
                        public void onHttpListener(boolean isSuccess, Object obj) {
                            handleDeleteResult(isSuccess, (JSONObject) obj, position);
                        }
                    });
        } else {
            ApplicationUtil.showToast(this, "没有可删除的图片");
        }
    }

    private void handleDeleteResult(boolean isSuccess, JSONObject obj, int curPosition) {
        AppLog.e("aaa","delete_USER_PHOTOS:" + obj);
        ApplicationUtil.dismissLoadingDialog();
        if (!isSuccess) {
            ApplicationUtil.showToast(this,"网络异常");
        } else {
            if (obj.optInt("code") != 200) {
                ApplicationUtil.showToast(this, obj.optString("desc", "服务器异常"));
            } else {
                try {
                    // Only a data.result of 1 counts as deleted. Any other value, or a missing
                    // field, leaves the list and resultCode unchanged with the loading dialog
                    // already closed.
                    if (obj.getJSONObject("data").optInt("result", -1) == 1) {
                        albums.remove(curPosition);
                        adapter.notifyDataSetChanged();
                        // The pager is moved to the deleted index, which now holds the next photo.
                        // The title shows that index plus one, except after the last photo is
                        // deleted. Example: deleting index 2 of 5 leaves 4; since 2 is not 4, the
                        // title reads "相册 3/4". Deleting index 4 of 5 leaves 4; page stays 4 and
                        // the title reads "相册 4/4".
                        int page = curPosition;
                        viewPager.setCurrentItem(page);
                        if (curPosition != albums.size()) {
                            page++;
                        }
                        titleView.setText("相册 " + page + "/" + albums.size());
                        resultCode = 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // The intent carries no extras, so only the result code tells the caller whether a delete
        // happened.
        setResult(resultCode, intent);
        LokApp.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Returns the same list the adapter displays, so changes made by a caller appear after the
     * adapter is next notified.
     */
    public List<AlbumUser> getList(){
        return albums;
    }

    /**
     * Counts the photos whose status string equals "3". A null status would throw here.
     */
    private int countApproved() {
        int count = 0;
        for (AlbumUser user: albums) {
            count = user.getStatus().equals("3") ? count + 1 : count;
        }

        return count;
    }
}
