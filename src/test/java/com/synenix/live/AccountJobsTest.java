package com.synenix.live;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.synenix.live.application.LokApp;
import com.synenix.live.bean.User;
import com.synenix.live.util.FileUtils;
import com.synenix.live.widget.CircleLoadingDialog;
import com.synenix.live.widget.AccountDialog;
import com.synenix.live.widget.NoNobleDisturbDialog;

import org.json.JSONObject;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

import static com.synenix.live.Host.click;
import static com.synenix.live.Host.page;
import static com.synenix.live.Host.text;
import static com.synenix.live.Host.type;
import static com.synenix.live.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs: register, log in, complete the profile, bind a phone, female
 * verification, settings and log-out, and the session ended elsewhere. Seeded users 901 to 906
 * are theirs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    private final Host host = new Host();

    /** A device with storage. */
    @Before
    public void newDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void registerManFromNavigation() throws Exception {
        NavActivity nav = startNav("new-man");
        click(nav, R.id.iv_fast_login);
        RegisterActivity register = host.follow(RegisterActivity.class, 5000, null);
        Host.idle(500);
        click(register, R.id.ll_register_male);
        click(register, R.id.tv_register);
        MainActivity main = host.follow(MainActivity.class, 10000, null);
        assertNotNull(main);
        User user = AppUser.getInstance().getUser();
        assertTrue(user.getId() > 20004);
        assertEquals(1, user.getSex());
        assertTrue(user.getNickName().length() > 0);
        // He logs out and in again with his account: the profile he has yet to fill in takes his
        // avatar under the new session.
        String account = String.valueOf(user.getId());
        String password = user.getPassword();
        click(main, R.id.rl_setting);
        Host.idle(500);
        click(main, R.id.rl_parent_settings);
        click(host.follow(SettingActivity.class, 3000, null), R.id.setting_logout);
        click(host.follow(NavActivity.class, 5000, null), R.id.tv_welcome);
        RegisterPerfectInformationActivity perfect = logInToPerfect(account, password);
        // Where registration is limited for his group, he goes on once his avatar is up.
        JSONObject config = ChatJobsTest.get("/app/misc/config.php", "").getJSONObject("data");
        config.getJSONObject("config").put("limit_register", new JSONObject().put("man", "1"));
        LokApp.getInstance().getUserConfigManager().parseConfig(config);
        click(perfect, R.id.footer_btn_confirm);
        assertEquals("请先上传头像!", ShadowToast.getTextOfLatestToast());
        click(perfect, R.id.img_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_photo).performClick();
        assertTrue(waitFor(10000, () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast())
                && !AppUser.getInstance().getUser().getAvatarUrl().isEmpty()));
        click(perfect, R.id.footer_btn_confirm);
        assertNotNull(host.follow(RegisterRichInformationActivity.class, 10000, null));
    }

    @Test
    public void phoneLoginWithTextedCode() {
        click(startNav("phone"), R.id.iv_phone_login);
        PhoneLoginActivity login = host.follow(PhoneLoginActivity.class, 3000, null);
        type(login, R.id.edt_mobile_verify_num, "13800000905");
        click(login, R.id.btn_mobile_verify_begin);
        assertTrue(waitFor(10000, () -> StubServer.smsCode("13800000905") != null));
        type(login, R.id.edt_mobile_verify_code, "1" + StubServer.smsCode("13800000905"));
        click(login, R.id.tv_mobile_verify);
        assertTrue(waitFor(10000, () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(login, R.id.edt_mobile_verify_code, StubServer.smsCode("13800000905"));
        click(login, R.id.tv_mobile_verify);
        assertNotNull(host.follow(MainActivity.class, 10000, null));
        assertEquals(905, AppUser.getInstance().getUser().getId());
    }

    @Test
    public void accountLoginAndWechatNotInstalled() {
        NavActivity nav = startNav("account");
        click(nav, R.id.iv_wechat_login);
        assertEquals("您还未安装微信哦", ShadowToast.getTextOfLatestToast());
        click(nav, R.id.tv_welcome);
        LoginActivity login = host.follow(LoginActivity.class, 3000, null);
        type(login, R.id.et_login_account, "905");
        type(login, R.id.et_login_password, "123456");
        click(login, R.id.tv_login);
        assertTrue(waitFor(10000, () -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(login, R.id.et_login_password, "905905");
        click(login, R.id.tv_login);
        assertNotNull(host.follow(MainActivity.class, 10000, null));
        assertEquals(905, AppUser.getInstance().getUser().getId());
    }

    @Test
    public void completeProfileAfterAccountLogin() throws Exception {
        click(startNav("perfect"), R.id.tv_welcome);
        RegisterPerfectInformationActivity perfect = logInToPerfect("906", "906906");
        for (int row : new int[] {R.id.rl_career, R.id.rl_degree, R.id.rl_earning, R.id.rl_height, R.id.rl_married}) {
            click(perfect, row);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        }
        assertEquals("学生", ((TextView) perfect.findViewById(R.id.tv_career_text)).getText().toString());
        click(perfect, R.id.img_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_photo).performClick();
        assertTrue(waitFor(10000, () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast())));
        click(perfect, R.id.footer_btn_confirm);
        // The stand-in hands the registration questions on with the saved profile.
        RegisterRichInformationActivity rich = host.follow(RegisterRichInformationActivity.class, 10000, null);
        assertNotNull(rich);
        User user = AppUser.getInstance().getUser();
        assertEquals("1", user.getJob());
        assertEquals("140", user.getHeight());
        assertTrue(user.getAvatarUrl().contains("/files/headImg_"));
        for (int option : new int[] {R.id.rb_1, R.id.rb_2}) {
            List<Fragment> pages = rich.getSupportFragmentManager().getFragments();
            View page = pages.get(pages.size() - 1).getView();
            page.findViewById(option).performClick();
            page.findViewById(R.id.tv_next).performClick();
            Host.idle(100);
        }
        assertTrue(waitFor(10000, () -> "提交成功，正在为您匹配符合的对象...".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(host.follow(MainActivity.class, 5000, null));
    }

    /** A server that asks one registration question: its answer submits. */
    @Test
    public void singleRegistrationQuestionSubmits() {
        host.login("seed-device-901");
        Intent questions = new Intent().putExtra("questions",
                "{\"idea\": {\"question\": \"理想的约会是？\", \"answer\": [\"看电影\", \"吃美食\"]}}");
        RegisterRichInformationActivity rich = host.start(RegisterRichInformationActivity.class, questions);
        View page = rich.getSupportFragmentManager().getFragments().get(0).getView();
        page.findViewById(R.id.rb_2).performClick();
        page.findViewById(R.id.tv_next).performClick();
        assertTrue(waitFor(10000, () -> "提交成功，正在为您匹配符合的对象...".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void bindPhoneFromAccountSecurity() {
        AccountSecurityActivity security = openFromMine("seed-device-902", R.id.rl_account_security, AccountSecurityActivity.class);
        assertEquals("立即绑定", text(security, R.id.tv_phone_status));
        click(security, R.id.rl_wechat);
        assertEquals("您还未安装微信哦", ShadowToast.getTextOfLatestToast());
        click(security, R.id.rl_phone);
        BindPhoneActivity bind = host.follow(BindPhoneActivity.class, 3000, null);
        type(bind, R.id.edt_mobile_verify_num, "13800000912");
        click(bind, R.id.btn_mobile_verify_begin);
        assertTrue(waitFor(10000, () -> StubServer.smsCode("13800000912") != null));
        type(bind, R.id.edt_mobile_verify_code, "x");
        click(bind, R.id.tv_mobile_verify);
        assertTrue(waitFor(10000, () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        type(bind, R.id.edt_mobile_verify_code, StubServer.smsCode("13800000912"));
        click(bind, R.id.tv_mobile_verify);
        assertTrue(waitFor(10000, () -> "绑定成功".equals(ShadowToast.getTextOfLatestToast())));
        security = host.start(AccountSecurityActivity.class, new Intent());
        assertEquals("修改绑定", text(security, R.id.tv_phone_status));
        assertEquals("13800000912", text(security, R.id.tv_phone_txt));
    }

    /** A bound WeChat shows as bound in 账号安全 again when a new process loads the user from the preferences. */
    @Test
    public void wechatBindingOutlivesTheProcess() {
        AccountSecurityActivity security = openFromMine("seed-device-901", R.id.rl_account_security, AccountSecurityActivity.class);
        assertEquals("已绑定", text(security, R.id.tv_wechat_status));
        // The system ends the app's process and brings 账号安全 back in a new one.
        assertEquals("已绑定", text(new Host().start(AccountSecurityActivity.class, new Intent()), R.id.tv_wechat_status));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerWomanWithVerification() throws Exception {
        click(startNav("new-woman"), R.id.iv_fast_login);
        RegisterActivity register = host.follow(RegisterActivity.class, 5000, null);
        Host.idle(500);
        click(register, R.id.ll_register_female);
        click(register, R.id.tv_register);
        FemaleVerifyActivity verify = host.follow(FemaleVerifyActivity.class, 3000, null);
        click(verify, R.id.tv_submit);
        assertEquals("姓名格式不正确", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.et_name, "王小丽");
        type(verify, R.id.et_id_number, "11010519491231002X");
        type(verify, R.id.et_aliplay_id, "xiaoli@example.com");
        for (int photo : new int[] {R.id.img_1, R.id.img_2, R.id.img_3}) {
            click(verify, photo);
            pickFromAlbum();
        }
        GridView photos = (GridView) verify.findViewById(R.id.gv_photos);
        for (int i = 0; i < 6; i++) {
            photos.performItemClick(null, 0, 0);
            pickFromAlbum();
        }
        assertEquals(7, photos.getAdapter().getCount());
        ((GridView) verify.findViewById(R.id.gv_video)).performItemClick(null, 0, 0);
        recordVideo(host.follow(RecordActivity.class, 3000, null));
        assertSame(verify, host.follow(FemaleVerifyActivity.class, 3000, null));
        ((CheckBox) verify.findViewById(R.id.cb_statement)).setChecked(true);
        click(verify, R.id.tv_submit);
        assertNotNull(host.follow(BindPhoneActivity.class, 10000, null));
        assertEquals(2, AppUser.getInstance().getUser().getSex());
        // The verification waits for review: the screen shows it locked.
        FemaleVerifyActivity again = host.start(FemaleVerifyActivity.class, new Intent());
        assertTrue(waitFor(10000, () -> "提交完成，等待审核".equals(text(again, R.id.tv_submit))));
    }

    @Test
    public void settingsDisturbPagesAndFeedback() throws Exception {
        SettingActivity setting = openSettings("seed-device-901");
        Switch disturb = (Switch) setting.findViewById(R.id.switch_disturb);
        disturb.setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_open).performClick();
        assertTrue(waitFor(10000, () -> "1".equals(AppUser.getInstance().getUser().getmIsDisturb())));
        click(setting, R.id.setting_about);
        AboutUsActivity about = host.follow(AboutUsActivity.class, 3000, null);
        click(about, R.id.tv_protocol);
        assertTrue(page(host.follow(ProtocolActivity.class, 3000, null), R.id.wb_protocol_content).contains("用户协议"));
        click(about, R.id.tv_statement);
        ProtocolActivity disclaimer = host.start(ProtocolActivity.class, shadowOf(about).getNextStartedActivity());
        assertTrue(page(disclaimer, R.id.wb_protocol_content).contains("免责声明"));
        click(setting, R.id.setting_feedback);
        FeedBackActivity feedback = host.follow(FeedBackActivity.class, 3000, null);
        type(feedback, R.id.edt_suggest_message, "太慢了");
        click(feedback, R.id.footer_btn_confirm);
        assertEquals("反馈意见字数不少于10个", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.edt_suggest_message, "视频通话偶尔会卡顿，希望能改进一下");
        type(feedback, R.id.edt_suggest_contact, "13800000901");
        click(feedback, R.id.footer_btn_confirm);
        assertTrue(Host.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "非常感谢您宝贵的意见！"));
        ServiceWebActivity service = host.start(ServiceWebActivity.class, new Intent());
        assertTrue(page(service, R.id.wb_service_web_content).contains("在线客服"));
        Intent banner = new Intent().putExtra("LINK", "http://static.example/public/html/disclaimer.html")
                .putExtra("TITLE", "免责声明");
        assertTrue(page(host.start(BaseWebActivity.class, banner), R.id.web_view).contains("免责声明"));
    }

    @Test
    public void disturbNeedsNobleAndLogout() {
        SettingActivity setting = openSettings("seed-device-903");
        Switch disturb = (Switch) setting.findViewById(R.id.switch_disturb);
        disturb.setChecked(true);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof NoNobleDisturbDialog);
        offer.findViewById(R.id.tv_cancel).performClick();
        assertFalse(disturb.isChecked());
        click(setting, R.id.setting_logout);
        assertNotNull(host.follow(NavActivity.class, 5000, null));
        // The server ended the session: the device starts logged out.
        host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(host.follow(NavActivity.class, 15000, null));
    }

    /** Back on the splash before its session check: the app opens no screen after that. */
    @Test
    public void splashLeftAtOnceOpensNothing() {
        Host.setDeviceId("splash-left");
        host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).onBackPressed();
        assertNull(host.follow(null, 5000, null));
    }

    @Test
    public void sessionEndedElsewhere() throws Exception {
        MainActivity main = host.login("seed-device-904");
        String session = AppUser.getInstance().getUser().getSessionId();
        // The app's web socket is told to log out.
        loginOnAnotherPhone();
        assertTrue(waitFor(10000, AccountJobsTest::accountDialogShows));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_again).performClick();
        assertTrue(waitFor(10000, () -> !session.equals(AppUser.getInstance().getUser().getSessionId())));
        assertTrue(host.current() instanceof MainActivity);
        // The new session serves what sends it on its own: a hello from search.
        click(main, R.id.imgv_home_right);
        HomeSearchActivity search = host.follow(HomeSearchActivity.class, 3000, null);
        ((EditText) search.findViewById(R.id.edit_text_id)).setText("1001");
        ((EditText) search.findViewById(R.id.edit_text_id)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(10000, () -> "阿杰".equals(text(search, R.id.tv_nick))));
        click(search, R.id.img_say_hi);
        assertTrue(waitFor(10000, () -> "招呼已送达".equals(ShadowToast.getTextOfLatestToast())));
        click(search, R.id.img_back);
        assertSame(main, host.follow(MainActivity.class, 3000, null));
        // Ended again: the mine tab's next request finds the session gone.
        loginOnAnotherPhone();
        click(main, R.id.rl_setting);
        assertTrue(waitFor(10000, AccountJobsTest::accountDialogShows));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
        assertNotNull(host.follow(NavActivity.class, 10000, null));
    }

    /** The same account logs in on another phone. */
    private static void loginOnAnotherPhone() throws Exception {
        HttpURLConnection other = (HttpURLConnection) new URL("https://api-one.example/app/user/login.php").openConnection();
        other.setDoOutput(true);
        other.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        other.getOutputStream().write("uid=904&password=904904&device_id=other-phone".getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());
    }

    private static boolean accountDialogShows() {
        return ShadowDialog.getLatestDialog() instanceof AccountDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private SettingActivity openSettings(String deviceId) {
        return openFromMine(deviceId, R.id.rl_parent_settings, SettingActivity.class);
    }

    /** The screen that this row of the mine tab opens, for the user logged in on the device. */
    private <T extends Activity> T openFromMine(String deviceId, int row, Class<T> screen) {
        MainActivity main = host.login(deviceId);
        click(main, R.id.rl_setting);
        Host.idle(500);
        click(main, row);
        return host.follow(screen, 3000, null);
    }

    /** Records ten seconds on RecordActivity and uploads them. */
    private void recordVideo(RecordActivity record) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        SurfaceView surface = (SurfaceView) record.findViewById(R.id.sv_record);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1080, 1920);
        click(record, R.id.iv_record_control);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        TextView upload = (TextView) record.findViewById(R.id.tv_upload);
        assertEquals(ShadowToast.getTextOfLatestToast(), View.VISIBLE, upload.getVisibility());
        // What the camera recorded.
        for (File file : new File(FileUtils.getAppPath()).listFiles()) {
            Files.write(file.toPath(), new byte[4096]);
        }
        upload.performClick();
        assertTrue(waitFor(10000, record::isFinishing));
    }

    private static void pickFromAlbum() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_photo).performClick();
        Host.idle(300);
        assertTrue(waitFor(10000, () -> !ShadowDialog.getLatestDialog().isShowing()
                || !(ShadowDialog.getLatestDialog() instanceof CircleLoadingDialog)));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in on LoginActivity with an account whose profile is not filled in, which leads there. */
    private RegisterPerfectInformationActivity logInToPerfect(String account, String password) {
        LoginActivity login = host.follow(LoginActivity.class, 3000, null);
        type(login, R.id.et_login_account, account);
        type(login, R.id.et_login_password, password);
        click(login, R.id.tv_login);
        RegisterPerfectInformationActivity perfect = host.follow(RegisterPerfectInformationActivity.class, 10000, null);
        assertNotNull(perfect);
        return perfect;
    }

    private NavActivity startNav(String deviceId) {
        Host.setDeviceId(deviceId);
        return host.start(NavActivity.class, new Intent());
    }
}
