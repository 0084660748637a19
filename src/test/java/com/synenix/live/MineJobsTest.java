package com.synenix.live;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cj.lib.app.util.AppUtil;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.synenix.live.adatper.VisitorAdapter;
import com.synenix.live.util.UpgradeIntentService;
import com.synenix.live.widget.TaskAwardDialog;
import com.synenix.live.widget.UpgradeDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.synenix.live.Host.click;
import static com.synenix.live.Host.fetch;
import static com.synenix.live.Host.text;
import static com.synenix.live.Host.type;
import static com.synenix.live.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mine tab jobs: the mine tab and avatar, the level explanation, the profile,
 * follows, fans, visitors and friend requirements, sign-in, anchor tasks, upgrade, and the push
 * token's run reports. Seeded users 1501 to 1505 are theirs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MineJobsTest {

    private final Host host = new Host();

    /** A device with storage. */
    @Before
    public void newDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void mineTabShowsProfileAndUploadsAvatar() {
        MainActivity main = openMine("seed-device-1501");
        View root = main.getWindow().getDecorView();
        assertTrue(Host.showsText(root, "阿明"));
        assertTrue(Host.showsText(root, "ID:1501"));
        assertTrue(Host.showsText(root, "800金币"));
        click(main, R.id.img_personal_user_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_photo).performClick();
        assertTrue(waitFor(15000, () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast())));
        // The new avatar waits for review.
        assertEquals("审核中", text(main, R.id.tv_avatar_status));
    }

    /** 拍照 without the camera permission: the person allows it when asked, and the photo goes up. */
    @Test
    public void avatarFromTheCameraOnceItIsAllowed() {
        MainActivity main = openMine("seed-device-1501");
        click(main, R.id.img_personal_user_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(waitFor(15000, () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void rankBadgeExplainsTheLevelsOfTheUsersSex() throws Exception {
        click(openMine("seed-device-1505"), R.id.iv_rank_level);
        String page = Host.page(host.follow(AboutRankActivity.class, 3000, null), R.id.wb_about_rank);
        assertTrue(page.contains("魅力等级") && page.contains("<td>Lv.4</td><td>2000魅力值</td>"));
    }

    @Test
    public void editProfileAndSignature() throws Exception {
        click(openMine("seed-device-1502"), R.id.rl_parent_info);
        PersonalActivity personal = host.follow(PersonalActivity.class, 3000, null);
        click(personal, R.id.rl_info_nick);
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.edt_nick)).setText("");
        nick.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) nick.findViewById(R.id.edt_nick)).setText("刚子");
        nick.findViewById(R.id.dialog_confirm).performClick();
        click(personal, R.id.rl_info_height);
        Dialog height = ShadowDialog.getLatestDialog();
        ((NumberPicker) height.findViewById(R.id.numberPicker)).setValue(41);
        height.findViewById(R.id.dialog_confirm).performClick();
        click(personal, R.id.rl_details_birthday);
        Dialog birthday = ShadowDialog.getLatestDialog();
        ((DatePicker) birthday.findViewById(R.id.birthday_picker)).updateDate(1991, 9, 20);
        birthday.findViewById(R.id.dialog_confirm).performClick();
        click(personal, R.id.rl_living_place);
        Dialog area = ShadowDialog.getLatestDialog();
        ((NumberPicker) area.findViewById(R.id.picker_city)).setValue(2);
        area.findViewById(R.id.dialog_confirm).performClick();
        click(personal, R.id.rl_qq);
        Dialog qq = ShadowDialog.getLatestDialog();
        ((RadioButton) qq.findViewById(R.id.rb_contact_secret)).setChecked(true);
        qq.findViewById(R.id.dialog_confirm).performClick();
        // The signature is edited on its own screen, which saves it and hands it back.
        click(personal, R.id.tv_signature);
        SignatureActivity signature = host.follow(SignatureActivity.class, 3000, null);
        type(signature, R.id.editTxt_sign_content, "周末一起去爬山");
        click(signature, R.id.tv_top_right);
        assertSame(personal, host.follow(PersonalActivity.class, 15000, null));
        assertEquals("周末一起去爬山", text(personal, R.id.tv_signature));
        click(personal, R.id.header_tv_confirm);
        assertTrue(waitFor(15000, personal::isFinishing));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(15000, () -> "刚子".equals(AppUser.getInstance().getUser().getNickName())));
        PersonalActivity again = host.start(PersonalActivity.class, new Intent());
        assertEquals("刚子", text(again, R.id.tv_info_nick));
        assertEquals("181cm", text(again, R.id.tv_info_height));
        assertEquals("北京|朝阳", text(again, R.id.tv_info_living_place));
        assertEquals("1991-10-20", text(again, R.id.tv_details_birthday));
        assertEquals("天秤座", text(again, R.id.tv_details_constellation));
        assertEquals("保密", text(again, R.id.tv_contact_qq));
        assertEquals("周末一起去爬山", text(again, R.id.tv_signature));
    }

    @Test
    public void friendRequirements() {
        click(openMine("seed-device-1502"), R.id.rl_parent_require);
        AboutFriendActivity friend = host.follow(AboutFriendActivity.class, 3000, null);
        assertTrue(waitFor(15000, () -> friend.findViewById(R.id.ll_friend_container).isShown()));
        click(friend, R.id.rl_require_height);
        Dialog height = ShadowDialog.getLatestDialog();
        ((NumberPicker) height.findViewById(R.id.picker_former)).setValue(21);
        height.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("160cm以上", text(friend, R.id.tv_require_height));
        click(friend, R.id.rl_require_income);
        Dialog income = ShadowDialog.getLatestDialog();
        ((NumberPicker) income.findViewById(R.id.numberPicker)).setValue(3);
        income.findViewById(R.id.dialog_confirm).performClick();
        click(friend, R.id.footer_btn_confirm);
        assertTrue(waitFor(15000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        AboutFriendActivity again = host.start(AboutFriendActivity.class, new Intent());
        assertTrue(waitFor(15000, () -> "160 cm以上".equals(text(again, R.id.tv_require_height))));
        assertEquals("5000-8000", text(again, R.id.tv_require_income));
        assertEquals("不限", text(again, R.id.tv_require_age));
    }

    @Test
    public void visitorsAndFansFollowedBack() {
        // 1504 follows 1503 and opens her profile from his list of the people he follows.
        click(openMine("seed-device-1504"), R.id.tv_parent_follower);
        AboutFollowActivity follows = host.follow(AboutFollowActivity.class, 3000, null);
        click(follows, R.id.tv_followed);
        Host.idle(1500);
        ListView idols = list(follows, 1);
        View her = row(idols, "雯雯");
        idols.performItemClick(her, idols.indexOfChild(her), 0);
        assertNotNull(host.follow(UserDetailsActivity.class, 3000, null));
        Host.idle(1500);
        // 1503 sees him among her visitors and her fans, and follows him back.
        MainActivity main = new Host().login("seed-device-1503");
        click(main, R.id.rl_setting);
        Host.idle(1000);
        click(main, R.id.tv_parent_visitor);
        AboutVisitorActivity visitors = host.follow(AboutVisitorActivity.class, 3000, null);
        assertTrue(waitFor(15000, () -> text(visitors, R.id.tv_visitor_num).matches("最近7天有\\d+位用户来看过你")));
        VisitorAdapter grid = (VisitorAdapter) ((PullToRefreshGridView) visitors.findViewById(R.id.grid_view_visitors))
                .getRefreshableView().getAdapter();
        assertEquals("1504", grid.getVisitorId(0));
        click(main, R.id.tv_parent_follower);
        AboutFollowActivity fans = host.follow(AboutFollowActivity.class, 3000, null);
        Host.idle(1500);
        View fan = row(list(fans, 0), "大伟");
        fan.findViewById(R.id.tv_follow_action).performClick();
        assertTrue(waitFor(15000, () -> "关注成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.showsText(fan, "已关注"));
        AboutFollowActivity again = host.start(AboutFollowActivity.class, new Intent());
        Host.idle(1500);
        assertTrue(Host.showsText(list(again, 1), "大伟"));
    }

    /** The phone-fare check-in of a noble: 我的 → 我的贵族 → 签到领话费 (index/phone_fare, index/sign_in). */
    @Test
    public void nobleChecksInForThePhoneFare() throws Exception {
        MainActivity noble = host.login("seed-device-1506");
        click(noble, R.id.rl_setting);
        Host.idle(1500);
        click(noble, R.id.ll_identification);
        NobleActivity nobleScreen = host.follow(NobleActivity.class, 3000, null);
        Host.idle(1500);
        click(nobleScreen, R.id.ll_checkin);
        Host.idle(1000);
        Dialog checkIn = ShadowDialog.getLatestDialog();
        View button = checkIn.findViewById(R.id.btn_checkin);
        button.performClick();
        assertTrue(waitFor(15000, () -> "签到成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("已连续签到1天", ((TextView) checkIn.findViewById(R.id.tv_has_checkin_day)).getText().toString());
        button.performClick();
        assertTrue(waitFor(15000, () -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void taskDoneIsToldAndItsRewardClaimed() throws Exception {
        MainActivity main = host.login("seed-device-1505");
        int coins = myInfo("seedsession1505").getInt("gift_count");
        click(main, R.id.rl_assist);
        Host.idle(1500);
        click(main, R.id.rl_task);
        TaskActivity tasks = host.follow(TaskActivity.class, 3000, null);
        assertTrue(waitFor(15000, () -> Host.showsText(tasks.getWindow().getDecorView(), "今日在线满30分钟，奖励2元")));
        // Seconds short of the goal at the start: the server tells the app when it is reached.
        assertTrue(waitFor(15000, () -> ShadowDialog.getLatestDialog() instanceof TaskAwardDialog));
        Dialog award = ShadowDialog.getLatestDialog();
        assertEquals("￥2", ((TextView) award.findViewById(R.id.tv_award_money)).getText().toString());
        award.findViewById(R.id.iv_award).performClick();
        assertTrue(waitFor(15000, () -> "领取成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(15000, () -> Host.showsText(tasks.getWindow().getDecorView(), "已领取")));
        assertEquals(coins + 20, myInfo("seedsession1505").getInt("gift_count"));
    }

    @Test
    public void upgradeDownloadsTheServedPackage() throws Exception {
        // An older install of the app: the start offers the newest version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 230;
        host.login("seed-device-1501");
        // The start may offer other dialogs too (one-key hello): the upgrade one is looked for.
        assertTrue(waitFor(15000, () -> shown(UpgradeDialog.class) != null));
        Dialog upgrade = shown(UpgradeDialog.class);
        assertEquals("最新版本：2.4.0", ((TextView) upgrade.findViewById(R.id.tv_version)).getText().toString());
        upgrade.findViewById(R.id.tv_upgrade).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent download;
        do {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UpgradeIntentService.class.getName().equals(download.getComponent().getClassName()));
        Robolectric.buildService(UpgradeIntentService.class, download).create().startCommand(0, 1);
        assertTrue(waitFor(15000, () -> ((TextView) progress.findViewById(R.id.tv_install)).isShown()));
        File apk = new File(Constants.LOCAL_ROOT + "download/", AppUtil.getAppName(RuntimeEnvironment.getApplication()) + ".apk");
        assertArrayEquals(fetch("http://static.example/files/app/latest.apk"), Files.readAllBytes(apk.toPath()));
        // The file is whole, but it is no package signed as this app: it is not offered to install.
        assertEquals("下载失败", ((TextView) progress.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("重新下载", ((TextView) progress.findViewById(R.id.tv_install)).getText().toString());
        // The upgrade is not forced, so the failed download offers cancel, which closes it.
        assertTrue(((TextView) progress.findViewById(R.id.tv_cancel)).isShown());
        progress.findViewById(R.id.tv_cancel).performClick();
        assertFalse(progress.isShowing());
    }

    private static Dialog shown(Class<? extends Dialog> cls) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void pushTokenCarriesTheRunReports() {
        final List<Activity> started = new ArrayList<>();
        Host.setDeviceId("seed-device-1501");
        started.add(host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertNotNull(host.follow(MainActivity.class, 15000, new Host.Listener() {
            @Override
            public void shown(Activity activity) {
                started.add(activity);
            }

            @Override
            public void leaving(Activity activity) {
            }
        }));
        // The push stand-in's token for this install carries the report that the app is in front.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("xg_push_stand_in", 0).getString("token", null);
        String accepted = "token" + token + "  postAppRunStatu";
        assertTrue(waitFor(15000, () -> logged("status", "0" + token) && logged(accepted, "\"code\":200")));
        int before = ShadowLog.getLogsForTag(accepted).size();
        // Every screen stops: the app is behind.
        for (Activity activity : started) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        }
        assertTrue(logged("status", "1" + token));
        assertTrue(waitFor(15000, () -> ShadowLog.getLogsForTag(accepted).size() == before + 1
                && logged(accepted, "\"code\":200")));
    }

    // ---------------------------------------------------------------- helpers

    /** Whether the app logged this message under this tag. */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    private MainActivity openMine(String deviceId) {
        MainActivity main = host.login(deviceId);
        click(main, R.id.rl_setting);
        Host.idle(1000);
        return main;
    }

    /** The list of the follow screen's page 0 (fans) or 1 (followed). */
    private static ListView list(AboutFollowActivity activity, int page) {
        View pages = activity.findViewById(R.id.follow_viewPager);
        return ((PullToRefreshListView) ((android.view.ViewGroup) pages).getChildAt(page)
                .findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The row of a list that shows this text. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The caller's profile as user/my_info answers it. */
    private static JSONObject myInfo(String session) throws Exception {
        return new JSONObject(new String(fetch("https://api-one.example/app/user/my_info.php?session_id=" + session), "UTF-8"))
                .getJSONObject("data").getJSONObject("msg");
    }
}
