package com.synenix.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.bean.AlbumUser;
import com.synenix.live.widget.QNumberPicker;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.synenix.live.Host.clickRow;
import static com.synenix.live.Host.find;
import static com.synenix.live.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The home and people jobs, each from its screen against the stand-in server. Following,
 * greeting and reporting run as the seeded 1001 and 1002, whom no other test relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleJobsTest {

    /** Home: people from index/user_list and banners from index/banner; a banner opens its screen. */
    @Test
    public void homeListsRecommendedPeopleAndBannerOpensItsScreen() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-10001");
        Host.idle(1500);
        View root = main.getWindow().getDecorView();
        assertTrue(Host.showsText(root, "Lily"));
        assertTrue(Host.showsText(root, "今天最能聊"));
        // The banner in front: the first of the server's, which links to the noble screen.
        ViewPager banners = main.findViewById(R.id.vp_ad);
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                banners.getChildAt(i).performClick();
            }
        }
        assertNotNull(host.follow(NobleActivity.class, 5000, null));
    }

    /** Same city: the 同城 tab lists the user's city first; a row opens that person's details. */
    @Test
    public void sameCityTabListsTheCityFirstAndOpensDetails() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-10001");
        click(main, "同城");
        Host.idle(1500);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Position 0 is the list's header row; 北京 people come first, nearest first.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        UserDetailsActivity details = host.follow(UserDetailsActivity.class, 5000, null);
        Host.idle(1500);
        assertEquals("小雪", text(details, R.id.tv_user_nick));
        assertEquals("北京", text(details, R.id.tv_female_location));
    }

    /** Nearby (暗送秋波): index/nearby lists people of the other sex with their distance. */
    @Test
    public void eyesOnListsNearbyPeople() throws Exception {
        Host host = new Host();
        host.login("seed-device-10001");
        // As DiscoveryFragment's 暗送秋波 entry opens it.
        EyesOnActivity eyesOn = host.start(EyesOnActivity.class, new Intent());
        Host.idle(1500);
        // The page asked for is random, so who is on screen varies: the list's rows are read.
        android.widget.ListAdapter rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                eyesOn.findViewById(R.id.pull_refresh_nearby)).getRefreshableView().getAdapter();
        java.util.Map<String, String> distances = new java.util.HashMap<>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof com.synenix.live.bean.NearbyUser) {
                com.synenix.live.bean.NearbyUser user = (com.synenix.live.bean.NearbyUser) rows.getItem(i);
                distances.put(user.getNickname(), user.getDistance());
            }
        }
        assertEquals("1.2km", distances.get("小雪"));
        assertTrue(distances.containsKey("小桃"));
        assertEquals(View.VISIBLE, eyesOn.findViewById(R.id.btn_one_key_say_hi).getVisibility());
    }

    /** Area choice: provinces and cities from the app's list, districts from misc/address_list. */
    @Test
    public void areaSelectTakesTheDistrictFromTheServer() throws Exception {
        Host host = new Host();
        host.login("seed-device-10001");
        // As DatingActivity opens the new-date screen, whose place field asks for an area.
        PublishActivity publish = host.start(PublishActivity.class, new Intent());
        publish.findViewById(R.id.et_place).performClick();
        AreaSelectActivity areas = host.follow(AreaSelectActivity.class, 3000, null);
        clickRow(areas, "广东");
        clickRow(areas, "广州");
        Host.idle(1500);
        clickRow(areas, "天河区");
        assertSame(publish, host.follow(PublishActivity.class, 3000, null));
        assertEquals("天河区", text(publish, R.id.et_place));
    }

    /** The area picker of the friend requirements: Chinese province names from the app's list. */
    @Test
    public void areaPickerOffersProvincesAndTheirCities() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-10001");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1000);
        main.findViewById(R.id.rl_parent_require).performClick();
        AboutFriendActivity friend = host.follow(AboutFriendActivity.class, 3000, null);
        friend.findViewById(R.id.rl_require_place).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        QNumberPicker provinces = picker.findViewById(R.id.picker_province);
        assertEquals("北京", provinces.getDisplayedValues()[1]);
        // Where a swipe would stop (不限, 北京, 天津, 上海), told to the listeners as a swipe does.
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        turn.invoke(provinces, 3, true);
        picker.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("上海|黄浦", text(friend, R.id.tv_require_place));
    }

    /** Search: user_search finds a person by id; follow (user/follow) and hello (mailbox/say_hello). */
    @Test
    public void searchFindsAPersonToFollowAndGreet() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1002");
        main.findViewById(R.id.imgv_home_right).performClick();
        HomeSearchActivity search = host.follow(HomeSearchActivity.class, 3000, null);
        EditText keyword = search.findViewById(R.id.edit_text_id);
        keyword.setText("1001");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idle(1500);
        assertEquals("阿杰", text(search, R.id.tv_nick));
        assertEquals("176cm", text(search, R.id.tv_height));
        String before = text(search, R.id.img_follow);
        search.findViewById(R.id.img_follow).performClick();
        Host.idle(1500);
        assertEquals(before.equals("关注") ? "已关注" : "关注", text(search, R.id.img_follow));
        search.findViewById(R.id.img_say_hi).performClick();
        Host.idle(1500);
        assertEquals("已招呼", text(search, R.id.img_say_hi));
        assertEquals("招呼已送达", ShadowToast.getTextOfLatestToast());
    }

    /** Search with nothing typed: the code's own check, nothing is sent. */
    @Test
    public void searchWithoutKeywordAsksForOne() throws Exception {
        Host host = new Host();
        host.login("seed-device-10001");
        HomeSearchActivity search = host.start(HomeSearchActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.edit_text_id)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.progress_loading).getVisibility());
    }

    /**
     * Details: index/user_info fills the profile; follow (user/follow) counts a fan; a photo opens
     * the gallery.
     */
    @Test
    public void detailsShowTheProfileFollowAndPhotos() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1001");
        Host.idle(1500);
        click(main, "Lily");
        UserDetailsActivity details = host.follow(UserDetailsActivity.class, 5000, null);
        Host.idle(1500);
        assertEquals("ID：20002", text(details, R.id.tv_user_id));
        assertEquals("80金币/分钟", text(details, R.id.tv_video_price));
        assertTrue(Host.showsText(details.getWindow().getDecorView(), "爱笑的女孩"));
        int fans = Integer.parseInt(text(details, R.id.tv_fans_num));
        details.findViewById(R.id.iv_follow).performClick();
        Host.idle(1500);
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(fans + 1), text(details, R.id.tv_fans_num));
        details.findViewById(R.id.iv_follow).performClick();
        Host.idle(1500);
        assertEquals(String.valueOf(fans), text(details, R.id.tv_fans_num));
        ViewPager photos = details.findViewById(R.id.vp_ad);
        for (int i = 0; i < photos.getChildCount(); i++) {
            if (photos.getChildAt(i).getLeft() == photos.getScrollX()) {
                photos.getChildAt(i).performClick();
            }
        }
        String shown = text(details, R.id.tv_photo_page);
        UserDetailGalleryActivity gallery = host.follow(UserDetailGalleryActivity.class, 3000, null);
        assertEquals(shown, text(gallery, R.id.tv_photo_page));
        assertTrue(shown.endsWith("/3"));
    }

    /** The picture viewers: a chat picture (PhotoViewActivity) and the own album (GalleryActivity). */
    @Test
    public void pictureViewersShowPhotosFromTheServer() throws Exception {
        Host host = new Host();
        host.login("seed-device-10001");
        String photo = AppUser.getInstance().getUser().getAvatarUrl().replace("avatar_10001.png", "photo_10001_");
        // As ChatActivity opens a picture message.
        PhotoViewActivity viewer = host.start(PhotoViewActivity.class, new Intent().putExtra("picUrl", photo + "1.png"));
        Host.idle(1500);
        assertTrue(isPhoto((ImageView) viewer.findViewById(R.id.img_big_photo)));
        // As AlbumActivity opens its second tile: the list with its add tile first, position 1.
        ArrayList<AlbumUser> album = new ArrayList<>();
        for (int i = 0; i <= 2; i++) {
            AlbumUser tile = new AlbumUser();
            tile.setId(String.valueOf(i));
            tile.setPath(i == 0 ? "" : photo + i + ".png");
            tile.setStatus("3");
            album.add(tile);
        }
        GalleryActivity gallery = host.start(GalleryActivity.class,
                new Intent().putExtra("position", 1).putExtra("album", album));
        Host.idle(1500);
        assertEquals("相册 2/2", text(gallery, R.id.header_tv_title));
        ViewPager pages = gallery.findViewById(R.id.gallery);
        assertEquals(1, pages.getCurrentItem());
        assertTrue(isPhoto((ImageView) pages.getChildAt(1).findViewById(R.id.zoom_image_view)));
    }

    /** A seeded photo (240 x 320) rather than the square placeholder. */
    private static boolean isPhoto(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() > ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** Report: from a profile's 更多 through ReportActivity (report/tipoff2) with the screenshot. */
    @Test
    public void reportFromDetailsIsSentOnce() throws Exception {
        Host host = new Host();
        host.login("seed-device-1001");
        Intent intent = new Intent().putExtra("USER_ID", "1002");
        UserDetailsActivity details = host.start(UserDetailsActivity.class, intent);
        Host.idle(1500);
        details.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_report).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        ReportActivity report = host.follow(ReportActivity.class, 3000, null);
        report.findViewById(R.id.tv_disgust).performClick();
        report.findViewById(R.id.tv_submit).performClick();
        Host.idle(1500);
        assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
        details.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_report).performClick();
        assertEquals("你已经举报过该用户了", ShadowToast.getTextOfLatestToast());
    }

    /** Report without a reason: the code's own check. */
    @Test
    public void reportWithoutReasonAsksForOne() throws Exception {
        Host host = new Host();
        host.login("seed-device-1001");
        Intent intent = new Intent().putExtra("USER_ID", "1002").putExtra("SHOT", "");
        ReportActivity report = host.start(ReportActivity.class, intent);
        report.findViewById(R.id.tv_submit).performClick();
        assertEquals("请选择您的举报原因", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());
    }

    /** Complaint: Settings → 投诉及咨询 → the deposit entry offers the service QQ (config 1). */
    @Test
    public void complaintOffersTheServiceQq() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-10001");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1000);
        main.findViewById(R.id.rl_parent_settings).performClick();
        SettingActivity settings = host.follow(SettingActivity.class, 3000, null);
        settings.findViewById(R.id.setting_complaint).performClick();
        ComplaintActivity complaint = host.follow(ComplaintActivity.class, 3000, null);
        complaint.findViewById(R.id.rl_complaint_deposit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.showsText(dialog.getWindow().getDecorView(), "将为您转接客服QQ"));
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("您还未安装QQ,请先安装QQ", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the shown view with this text (or the nearest clickable view holding it). */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
