package com.synenix.live;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.live.fragment.DiscoveryFragment;
import com.synenix.live.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.synenix.live.Host.clickRow;
import static com.synenix.live.Host.find;
import static com.synenix.live.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The discovery, videos, dates and album jobs, each from its screen against the stand-in server.
 * What changes the store runs as the seeded 1301 (a member), 1302 and 1303, whom no other test
 * relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {

    /** Discovery: a man's fourth tab holds it; its date entry lists the dates of date/index. */
    @Test
    public void discoveryTabOpensNearbyDates() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-10001");
        main.findViewById(R.id.rl_assist).performClick();
        Host.idle(500);
        assertTrue(main.getSupportFragmentManager()
                .findFragmentByTag(DiscoveryFragment.class.getName()).isVisible());
        main.findViewById(R.id.rl_date_content).performClick();
        DatingActivity dating = host.follow(DatingActivity.class, 3000, null);
        Host.idle(1000);
        assertTrue(Host.showsText(dating.getWindow().getDecorView(), "主题：周末一起看电影"));
    }

    /**
     * Dates, publish and mine: a member fills the new date (an area, a template) and publishes it
     * (date/start); it heads the list as his own, his 我的约会 shows it (date/my) and cancels it
     * (date/cancel).
     */
    @Test
    public void datePublishedFromATemplateShowsAsMineUntilCancelled() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1301");
        main.findViewById(R.id.rl_assist).performClick();
        Host.idle(300);
        main.findViewById(R.id.rl_date_content).performClick();
        DatingActivity dating = host.follow(DatingActivity.class, 3000, null);
        Host.idle(1000);
        dating.findViewById(R.id.btn_publish_dating).performClick();
        PublishActivity publish = host.follow(PublishActivity.class, 3000, null);
        ((EditText) publish.findViewById(R.id.et_title)).setText("一起吃火锅");
        publish.findViewById(R.id.et_place).performClick();
        AreaSelectActivity areas = host.follow(AreaSelectActivity.class, 3000, null);
        clickRow(areas, "四川");
        clickRow(areas, "成都");
        Host.idle(1000);
        clickRow(areas, "锦江区");
        assertSame(publish, host.follow(PublishActivity.class, 3000, null));
        publish.findViewById(R.id.ll_content).performClick();
        TemplateActivity template = host.follow(TemplateActivity.class, 3000, null);
        clickRow(template, "你好，很高兴认识你");
        assertSame(publish, host.follow(PublishActivity.class, 3000, null));
        assertEquals("你好，很高兴认识你", text(publish, R.id.et_content));
        publish.findViewById(R.id.btn_publish).performClick();
        // No one chosen for a direct invitation: the code asks first.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Host.idle(1000);
        assertEquals("发起约会成功！", ShadowToast.getTextOfLatestToast());
        assertSame(dating, host.follow(DatingActivity.class, 3000, null));
        Host.idle(500);
        assertEquals("我的约会", text(dating, R.id.btn_publish_dating));
        assertTrue(Host.showsText(dating.getWindow().getDecorView(), "主题：一起吃火锅"));

        dating.findViewById(R.id.btn_publish_dating).performClick();
        MinePublishActivity mine = host.follow(MinePublishActivity.class, 3000, null);
        Host.idle(1000);
        assertEquals("锦江区", text(mine, R.id.tv_place));
        mine.findViewById(R.id.header_tv_confirm).performClick();
        // 坚决取消
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
        Host.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertSame(dating, host.follow(DatingActivity.class, 3000, null));
        Host.idle(300);
        assertEquals("发起约会", text(dating, R.id.btn_publish_dating));
        assertFalse(Host.showsText(dating.getWindow().getDecorView(), "主题：一起吃火锅"));
    }

    /** A new date without a title: the code's own check, nothing is sent. */
    @Test
    public void dateWithoutTitleAsksForOne() throws Exception {
        Host host = new Host();
        host.login("seed-device-1301");
        PublishActivity publish = host.start(PublishActivity.class, new Intent());
        publish.findViewById(R.id.btn_publish).performClick();
        assertEquals("标题需要填写", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Dates, browse and mine: a member accepts a date (date/invite); the dates he accepted
     * (date/my_date), reached through the home banner 我的约会, take a flower for its publisher
     * (user/send_gift), paid in coins.
     */
    @Test
    public void acceptedDateTakesAFlowerFromMyDates() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1301");
        DatingActivity dating = host.start(DatingActivity.class, new Intent());
        Host.idle(1000);
        row(dating, "小雪").findViewById(R.id.btn_accept).performClick();
        Host.idle(1000);
        assertEquals("应邀成功，可在我的约会中查看进展！！", ShadowToast.getTextOfLatestToast());
        int coins = AppUser.getInstance().getUser().getGiftCount();
        dating.findViewById(R.id.header_img_btn_back).performClick();
        MoneyJobsTest.clickBanner(main, 3);
        MineDateActivity mine = host.follow(MineDateActivity.class, 3000, null);
        Host.idle(1000);
        TextView gift = row(mine, "小雪").findViewById(R.id.tv_gift);
        assertEquals("送花", gift.getText().toString());
        gift.performClick();
        // 赠送
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Host.idle(1000);
        assertEquals("送礼成功，您将在对方应邀列表中优先显示", ShadowToast.getTextOfLatestToast());
        assertEquals("已送", ((TextView) row(mine, "小雪").findViewById(R.id.tv_gift)).getText().toString());
        assertEquals(coins - 10, AppUser.getInstance().getUser().getGiftCount());
    }

    /** Accepting a date is for members: a man without membership is offered it, nothing is sent. */
    @Test
    public void acceptingADateAsksForMembership() throws Exception {
        Host host = new Host();
        host.login("seed-device-1303");
        DatingActivity dating = host.start(DatingActivity.class, new Intent());
        Host.idle(1000);
        row(dating, "Lily").findViewById(R.id.btn_accept).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.showsText(dialog.getWindow().getDecorView(),
                "只有会员才可以应邀哦，赶紧开通会员，和周围的美眉开启浪漫的约会吧！"));
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        assertNotNull(host.follow(MembershipActivity.class, 3000, null));
    }

    /**
     * Watching videos: a woman's details list her reviewed videos (mailbox/video_list); the player
     * (mailbox/video_visit) takes a like (mailbox/dian_zan) and a follow (user/follow).
     */
    @Test
    public void videoOfAWomanTakesALikeAndAFollow() throws Exception {
        Host host = new Host();
        host.login("seed-device-1301");
        VideoActivity video = firstVideoOfXue(host);
        int likes = Integer.parseInt(text(video, R.id.tv_like_count));
        video.findViewById(R.id.iv_like).performClick();
        Host.idle(1000);
        assertEquals(String.valueOf(likes + 1), text(video, R.id.tv_like_count));
        video.findViewById(R.id.iv_follow).performClick();
        Host.idle(1000);
        assertEquals("您已成功关注", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.iv_follow).getVisibility());
    }

    /** 20001's details list her two videos; the first opens in the player. */
    private static VideoActivity firstVideoOfXue(Host host) {
        UserDetailsActivity details = host.start(UserDetailsActivity.class, new Intent().putExtra("USER_ID", "20001"));
        Host.idle(1000);
        find(details.getWindow().getDecorView(), "视频").performClick();
        Host.idle(1000);
        GridView grid = details.findViewById(R.id.gv_video);
        assertEquals(2, grid.getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        VideoActivity video = host.follow(VideoActivity.class, 3000, null);
        Host.idle(1000);
        return video;
    }

    /** A like still on its way when the next video comes up counts for the video liked. */
    @Test
    public void likeSwipedAwayFromStaysWithItsVideo() throws Exception {
        Host host = new Host();
        host.login("seed-device-1303");
        VideoActivity video = firstVideoOfXue(host);
        ViewPager pager = video.findViewById(R.id.cvp_video);
        String liked = String.valueOf(Integer.parseInt(text(video, R.id.tv_like_count)) + 1);
        video.findViewById(R.id.iv_like).performClick();
        pager.setCurrentItem(1);
        String next = text(video, R.id.tv_like_count);
        Host.idle(1000);
        assertEquals(next, text(video, R.id.tv_like_count));
        pager.setCurrentItem(0);
        assertEquals(liked, text(video, R.id.tv_like_count));
    }

    /**
     * My videos: a woman picks a video over 8 MB from the phone; it is compressed (VideoCompress),
     * uploaded to the cloud in chunks and reported (mailbox/video_upload); her list
     * (mailbox/video_list) then holds it, under review.
     */
    @Test
    public void pickedVideoIsCompressedUploadedAndListedForReview() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1302");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1000);
        main.findViewById(R.id.rl_mine_videos).performClick();
        MineVideosActivity videos = host.follow(MineVideosActivity.class, 3000, null);
        Host.idle(1000);
        assertEquals(View.VISIBLE, videos.findViewById(R.id.rl_no_video).getVisibility());
        videos.findViewById(R.id.header_tv_confirm).performClick();
        Intent pick = shadowOf(videos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The phone's side: a 9 MB, 15 s clip in its media store, chosen in the picker.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        Uri picked = videos.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = videos.getContentResolver().openOutputStream(picked)) {
            out.write(new byte[9 * 1024 * 1024]);
        }
        String path;
        try (Cursor cursor = videos.getContentResolver().query(picked,
                new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(15000, 0));
        shadowOf(videos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        VideoUploadActivity upload = host.follow(VideoUploadActivity.class, 10000, null);
        assertNotNull(upload);
        upload.findViewById(R.id.tv_upload).performClick();
        for (int i = 0; i < 100 && !upload.isFinishing(); i++) {
            Host.idle(200);
        }
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        videos = host.start(MineVideosActivity.class, new Intent());
        Host.idle(1000);
        GridView grid = videos.findViewById(R.id.gv_mine_video);
        assertEquals(1, grid.getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.rl_video_checking).getVisibility());
    }

    /**
     * Recording, as female verification's video tile opens it: a full 10 s take from the front
     * camera goes up to the cloud, which serves it back; the screen hands back its address.
     */
    @Test
    public void recordedTakeIsUploadedToTheCloud() throws Exception {
        Host host = new Host();
        host.login("seed-device-1302");
        // The phone's side: a back and a front camera, and leave to use them.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        RecordActivity record = startRecording(host);
        // The recorder writes the take into the screen's file while the seconds run.
        File[] takes = new File(FileUtils.getAppPath()).listFiles();
        File take = null;
        for (File file : takes) {
            if (file.getName().startsWith("recording") && (take == null || file.lastModified() > take.lastModified())) {
                take = file;
            }
        }
        byte[] data = new byte[200 * 1024];
        new Random(13).nextBytes(data);
        try (OutputStream out = new FileOutputStream(take)) {
            out.write(data);
        }
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals("10s", text(record, R.id.tv_time));
        assertEquals(View.VISIBLE, record.findViewById(R.id.tv_upload).getVisibility());
        record.findViewById(R.id.tv_upload).performClick();
        for (int i = 0; i < 50 && !record.isFinishing(); i++) {
            Host.idle(200);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        URL url = new URL(shadowOf(record).getResultIntent().getStringExtra("video_qiniu_path"));
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                kept.write(buffer, 0, n);
            }
            assertArrayEquals(data, kept.toByteArray());
        }
    }

    /** The front camera and leave to use it; RecordActivity starts a take. */
    private static RecordActivity startRecording(Host host) {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecordActivity record = host.start(RecordActivity.class, new Intent());
        shadowOf((SurfaceView) record.findViewById(R.id.sv_record)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
        record.findViewById(R.id.iv_record_control).performClick();
        return record;
    }

    /** Recording: a take stopped by the button after 3 s can be uploaded too. */
    @Test
    public void takeStoppedEarlyCanBeUploaded() throws Exception {
        Host host = new Host();
        host.login("seed-device-1302");
        RecordActivity record = startRecording(host);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        record.findViewById(R.id.iv_record_control).performClick();
        assertEquals(View.VISIBLE, record.findViewById(R.id.tv_upload).getVisibility());
    }

    /**
     * Album: a picture from the phone's album goes up to the cloud and into the album
     * (user/photos insert), under review; the gallery shows it and deletes it (user/photos
     * delete), and the album, loaded again (user/photos view), no longer holds it.
     */
    @Test
    public void albumTakesAPictureAndTheGalleryDeletesIt() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1303");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1000);
        main.findViewById(R.id.rl_parent_photos).performClick();
        AlbumActivity album = host.follow(AlbumActivity.class, 3000, null);
        Host.idle(1000);
        GridView grid = album.findViewById(R.id.grid_view_album);
        int before = grid.getCount();
        // The phone's side: its storage is there to keep the picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // 相册
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_photo).performClick();
        for (int i = 0; i < 50 && grid.getCount() == before; i++) {
            Host.idle(200);
        }
        Host.idle(300);
        assertEquals(before + 1, grid.getCount());
        assertEquals("审核中", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_album_item_status)).getText().toString());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        GalleryActivity gallery = host.follow(GalleryActivity.class, 3000, null);
        assertEquals("相册 1/" + before, text(gallery, R.id.header_tv_title));
        gallery.findViewById(R.id.header_tv_confirm).performClick();
        // 确定
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
        Host.idle(1000);
        assertEquals("相册 1/" + (before - 1), text(gallery, R.id.header_tv_title));
        gallery.findViewById(R.id.header_img_btn_back).performClick();
        assertSame(album, host.follow(AlbumActivity.class, 3000, null));
        Host.idle(1000);
        assertEquals(before, grid.getCount());
        assertEquals("", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_album_item_status)).getText().toString());
    }

    /** The row of a list on screen that shows this text. */
    private static View row(Activity activity, String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
