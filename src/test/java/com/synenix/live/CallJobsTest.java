package com.synenix.live;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.util.AsyncHttpHelper;
import com.synenix.live.util.GuideUtil;
import com.synenix.live.widget.FreeCallTipsDialog;
import com.synenix.live.widget.RandomLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import io.agora.rtc.RtcEngine;
import stub.server.StubServer;

import static com.synenix.live.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls, matching and rankings. The app runs as seeded user 1201 (a man) or 1202 (an anchor), or
 * as a man who has just registered; the other side of a call is played through the stand-in's API
 * as the other of the two, and the media service's report that the other side joined the channel
 * is given to the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallJobsTest {

    private final Host host = new Host();

    @Test
    public void videoCallWithGiftAndRankEndsInTheBill() throws Exception {
        host.login("seed-device-1201");
        int coins = coins(1201);
        VideoChatViewActivity chat = host.start(VideoChatViewActivity.class, callIntent(1));
        int callId = waitForCallId(chat);
        // The anchor takes the call and joins the channel.
        assertEquals(1, result(peer(1202, "/app/paycall/answer.php", "call_id", callId, "user_id", 1201, "type", 1)));
        remoteJoins(1202);
        click(chat, R.id.iv_present);
        Host.idle(1500);
        click(chat, R.id.tv_present);
        Host.idle(1500);
        assertTrue(Host.showsText(root(chat), "礼物收益：10金币"));
        click(chat, R.id.tv_present_income);
        Host.idle(1500);
        assertNotNull(chat.getSupportFragmentManager().findFragmentByTag("RANK"));
        Host.idle(1000);
        click(chat, R.id.iv_cancel);
        PaymentActivity bill = host.follow(PaymentActivity.class, 5000, null);
        assertNotNull(bill);
        assertTrue(Host.showsText(root(bill), "60金币"));
        assertEquals(coins - 60 - 10, coins(1201));
    }

    @Test
    public void voiceCallEndedByTheAnchorShowsTheBill() throws Exception {
        host.login("seed-device-1201");
        int coins = coins(1201);
        AudioChatViewActivity chat = host.start(AudioChatViewActivity.class, callIntent(2));
        for (int i = 0; i < 60 && chat.getCallId() <= 0; i++) {
            Host.idle(100);
        }
        int callId = chat.getCallId();
        assertEquals(1, result(peer(1202, "/app/paycall/answer.php", "call_id", callId, "user_id", 1201, "type", 2)));
        remoteJoins(1202);
        Host.idle(1000);
        assertEquals(1, result(peer(1202, "/app/paycall/hang_up.php", "call_id", callId, "user_id", 1201, "type", 2)));
        // The caller's next keep-alive brings the end and the bill.
        PaymentActivity bill = host.follow(PaymentActivity.class, 9000, null);
        assertNotNull(bill);
        assertTrue(Host.showsText(root(bill), "30金币"));
        assertEquals(coins - 30, coins(1201));
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        host.login("seed-device-1201");
        int coins = coins(1201);
        int callId = ring(1202, 1201);
        RingRingActivity ring = host.follow(RingRingActivity.class, 5000, null);
        assertNotNull(ring);
        assertTrue(Host.showsText(root(ring), "安安"));
        click(ring, R.id.tv_accept);
        VideoChatViewActivity chat = host.follow(VideoChatViewActivity.class, 3000, null);
        assertNotNull(chat);
        Host.idle(1500);
        assertEquals(1, result(peer(1202, "/app/paycall/start.php", "call_id", callId)));
        assertEquals(coins - 60, coins(1201));
        assertEquals(1, result(peer(1202, "/app/paycall/hang_up.php", "call_id", callId, "user_id", 1201, "type", 1)));
        assertNotNull(host.follow(PaymentActivity.class, 9000, null));
    }

    @Test
    public void incomingCallRefused() throws Exception {
        host.login("seed-device-1201");
        int callId = ring(1202, 1201);
        RingRingActivity ring = host.follow(RingRingActivity.class, 5000, null);
        click(ring, R.id.tv_refuse);
        Host.idle(1500);
        assertTrue(ring.isFinishing());
        JSONObject state = peer(1202, "/app/paycall/start.php", "call_id", callId);
        assertEquals(3, state.getJSONObject("data").getJSONObject("msg").getInt("state"));
    }

    @Test
    public void incomingCallWithoutCoinsLeadsToRecharge() throws Exception {
        host.login("seed-device-1203");
        int callId = ring(1202, 1203);
        RingRingActivity ring = host.follow(RingRingActivity.class, 5000, null);
        click(ring, R.id.tv_accept);
        assertNotNull(host.follow(MembershipActivity.class, 3000, null));
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals(10, coins(1203));
        peer(1202, "/app/paycall/hang_up.php", "call_id", callId, "user_id", 1203, "type", 1);
    }

    /** His coins are still his when the app's process ends and the ringing screen comes back. */
    @Test
    public void incomingCallAnsweredAfterTheProcessCameBack() throws Exception {
        host.login("seed-device-1201");
        int callId = ring(1202, 1201);
        RingRingActivity ring = host.follow(RingRingActivity.class, 5000, null);
        // The system ends the app's process and brings the ringing screen back in a new one.
        Host again = new Host();
        click(again.start(RingRingActivity.class, ring.getIntent()), R.id.tv_accept);
        assertNotNull(again.follow(VideoChatViewActivity.class, 3000, null));
        peer(1202, "/app/paycall/hang_up.php", "call_id", callId, "user_id", 1201, "type", 1);
    }

    @Test
    public void anchorMassCallIsTakenAndEarns() throws Exception {
        MainActivity main = host.login("seed-device-1202");
        openGlEs2(main);
        int coins = coins(1202);
        int callId = massCallAnswered(main, 1, "4.8元/分钟");
        Host.idle(1000);
        // 截图: the other side's video, which the engine reported, goes to the report screen.
        click(host.current(), R.id.tv_charge);
        assertNotNull(host.follow(ReportActivity.class, 3000, null));
        Host.idle(7000);
        assertEquals(1, result(peer(1201, "/app/paycall/hang_up.php", "call_id", callId, "user_id", 1202, "type", 1)));
        PaymentActivity bill = host.follow(PaymentActivity.class, 9000, null);
        assertNotNull(bill);
        assertTrue(Host.showsText(root(bill), "4.8元"));
        assertEquals(coins + 48, coins(1202));
    }

    @Test
    public void anchorVoiceMassCallIsTakenAndEarns() throws Exception {
        MainActivity main = host.login("seed-device-1202");
        int coins = coins(1202);
        int callId = massCallAnswered(main, 2, "2.4元/分钟");
        Host.idle(1000);
        assertTrue(Host.showsText(root(host.current()), "阿强"));
        assertEquals(1, result(peer(1201, "/app/paycall/hang_up.php", "call_id", callId, "user_id", 1202, "type", 2)));
        assertTrue(Host.showsText(root(host.follow(PaymentActivity.class, 9000, null)), "2.4元"));
        assertEquals(coins + 24, coins(1202));
    }

    @Test
    public void earnSettingsChangeSwitchAndPrice() throws Exception {
        MainActivity main = host.login("seed-device-1202");
        click(main, R.id.rl_assist);
        Host.idle(2000);
        assertTrue(Host.showsText(root(main), "48金币/分钟"));
        click(main, R.id.iv_audio_switch);
        Host.idle(1500);
        assertEquals(0, earning(1202).getInt("accept_audio"));
        assertEquals(0, result(peer(1201, "/app/paycall/call.php", "user_id", 1202, "type", 2)));
        click(main, R.id.iv_audio_switch);
        Host.idle(1500);
        assertEquals(1, earning(1202).getInt("accept_audio"));
        click(main, R.id.rl_edit_price);
        EditPriceActivity edit = host.follow(EditPriceActivity.class, 3000, null);
        ((EditText) edit.findViewById(R.id.et_video_price)).setText("70");
        click(edit, R.id.header_tv_confirm);
        Host.idle(1500);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(70, earning(1202).getInt("video_price"));
        peer(1202, "/app/paycall/price_switch.php", "video_price", 60, "audio_price", 30);
        click(main, R.id.rl_chat_model);
        ChatModelActivity model = host.follow(ChatModelActivity.class, 3000, null);
        ((EditText) model.findViewById(R.id.et_model_2)).setText("晚上好呀");
        click(model, R.id.header_tv_confirm);
        assertEquals("晚上好呀", AppUser.getInstance().getSettings().getString("char_model_2", ""));
    }

    @Test
    public void audioGreetingIsRecordedAndSentForReview() throws Exception {
        MainActivity main = host.login("seed-device-1202");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main, R.id.rl_assist);
        Host.idle(2000);
        click(main, R.id.rl_audio_model);
        AudioModelActivity model = host.follow(AudioModelActivity.class, 3000, null);
        Host.idle(1000);
        View record = model.findViewById(R.id.btn_record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.idle(3500);
        // What the microphone recorded into the recorder's file.
        Field path = AudioModelActivity.class.getDeclaredField("localVoicePath");
        path.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) path.get(model))) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[32 * 150]);
        }
        record.dispatchTouchEvent(MotionEvent.obtain(0, 3500, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.idle(500);
        click(model, R.id.tv_upload);
        Host.idle(3000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JSONObject earning = earning(1202);
        assertEquals("0", earning.getString("audio_greeting_status"));
        assertTrue(earning.getString("audio_greeting_url").contains("/files/"));
    }

    /**
     * An anchor with no greeting yet taps the empty bar, then presses and lets go of record before
     * she allows the microphone: the screen asks for it.
     */
    @Test
    public void audioGreetingAsksForTheMicrophoneFirst() throws Exception {
        host.login("seed-device-1202");
        AudioModelActivity model = host.start(AudioModelActivity.class, new Intent());
        click(model, R.id.rl_progress);
        View record = model.findViewById(R.id.btn_record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.idle(500);
        assertTrue(Host.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "需要开启【麦克风】和【存储】权限才能正常使用哦"));
    }

    @Test
    public void priceAboveTheLimitIsRefused() throws Exception {
        host.login("seed-device-1202");
        Intent intent = new Intent().putExtra("video_price", 60).putExtra("audio_price", 30)
                .putExtra("video_limit_upper", 200).putExtra("voice_limit_upper", 100);
        EditPriceActivity edit = host.start(EditPriceActivity.class, intent);
        ((EditText) edit.findViewById(R.id.et_video_price)).setText("999");
        click(edit, R.id.header_tv_confirm);
        Host.idle(1500);
        assertEquals("视频收费需在1到200金币之间", ShadowToast.getTextOfLatestToast());
        assertEquals(60, earning(1202).getInt("video_price"));
    }

    @Test
    public void guidedMatchingCallsAFreeAnchor() throws Exception {
        // The operator gives new men a free video call.
        String before = StubServer.setSessionBlock("call", "{\"call_force_vip\": 0, \"free_video_switch\": 1,"
                + " \"call_mass_client_timer\": 30, \"call_mass_client_num\": 3, \"click_num_cancel\": 3}");
        try {
            Host.setDeviceId("calls-free-video-man");
            click(host.start(NavActivity.class, new Intent()), R.id.iv_fast_login);
            RegisterActivity register = host.follow(RegisterActivity.class, 5000, null);
            Host.idle(500);
            click(register, R.id.ll_register_male);
            click(register, R.id.tv_register);
            assertNotNull(host.follow(MainActivity.class, 10000, null));
        } finally {
            StubServer.setSessionBlock("call", before);
        }
        // The home tab tells of the free call; closing the tip leads to the guide.
        assertTrue(Host.waitFor(5000, () -> ShadowDialog.getLatestDialog() instanceof FreeCallTipsDialog));
        ShadowDialog.getLatestDialog().cancel();
        GuideMatchActivity guide = host.follow(GuideMatchActivity.class, 3000, null);
        click(guide, R.id.tv_start_matching);
        // The matching screen finds her, and the call screen with her comes up; the call itself
        // is paid, and the new man has no coins, so it closes again.
        List<Activity> screens = new ArrayList<>();
        assertNotNull(host.follow(MainActivity.class, 9000, activity -> {
            if (activity instanceof MatchingActivity || Host.showsText(root(activity), "小雪")) {
                screens.add(activity);
            }
        }));
        assertTrue(screens.get(0) instanceof MatchingActivity && screens.get(1) instanceof VideoChatViewActivity);
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void randomMatchWithoutCoinsLeadsToRecharge() throws Exception {
        MainActivity main = host.login("seed-device-1203");
        AVideo anchor = new AVideo();
        anchor.setId("1202");
        new GuideUtil(main, anchor, 1).showGuideDialog(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertNotNull(host.follow(MembershipActivity.class, 3000, null));
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callWithoutNobleLeadsToNoble() {
        host.login("seed-device-1201");
        CallWithoutNobleActivity prompt = host.start(CallWithoutNobleActivity.class, new Intent());
        click(prompt, R.id.tv_become_noble);
        assertTrue(prompt.isFinishing());
        assertEquals(NobleActivity.class.getName(),
                shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callLogListsTheCalls() throws Exception {
        MainActivity main = host.login("seed-device-1201");
        int callId = ring(1202, 1201);
        peer(1202, "/app/paycall/hang_up.php", "call_id", callId, "user_id", 1201, "type", 1);
        click(main, R.id.rl_setting);
        Host.idle(1500);
        click(main, R.id.rl_call_log_info);
        CallLogActivity log = host.follow(CallLogActivity.class, 3000, null);
        assertNotNull(log);
        Host.idle(2000);
        assertTrue(Host.showsText(root(log), "ID：" + callId));
        assertTrue(Host.showsText(root(log), "对方昵称：安安"));
    }

    @Test
    public void rankingsShowTheGivers() throws Exception {
        MainActivity main = host.login("seed-device-1201");
        assertEquals(1, result(peer(1201, "/app/paycall/send_gift.php", "user_id", 1202, "gid", 1, "num", 1)));
        click(main, R.id.rl_rank);
        Host.idle(2000);
        assertTrue(Host.showsText(root(main), "安安"));
        click(main, R.id.tv_fortune);
        Host.idle(2000);
        assertTrue(Host.showsText(root(main), "阿强"));
    }

    @Test
    public void radarFindsNearbyWomenAndOpensAChat() throws Exception {
        MainActivity main = host.login("seed-device-1201");
        click(main, R.id.rl_assist);
        Host.idle(500);
        click(main, R.id.rl_match_content);
        RadarActivity radar = host.follow(RadarActivity.class, 3000, null);
        RandomLayout heads = (RandomLayout) radar.findViewById(R.id.random_layout);
        // The first head found shows after two seconds; he taps it.
        assertTrue(Host.waitFor(6000, () -> heads.getChildCount() > 0));
        View head = heads.getChildAt(0);
        // Each head is measured to fill its square.
        assertEquals(head.getWidth(), head.getMeasuredWidth());
        int x = (head.getLeft() + head.getRight()) / 2;
        int y = (head.getTop() + head.getBottom()) / 2;
        heads.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        heads.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(Host.waitFor(3000, () -> !Host.text(radar, R.id.tv_age).isEmpty()));
        String line = Host.text(radar, R.id.tv_age);
        click(radar, R.id.btn_chat);
        ChatActivity chat = host.follow(ChatActivity.class, 3000, null);
        JSONObject woman = nearby(Host.text(chat, R.id.header_tv_title));
        assertEquals(woman.getString("age") + "   " + woman.getString("bust") + "罩", line);
    }

    @Test
    public void shakeMatchesANearbyWomanAndOpensAChat() throws Exception {
        MainActivity main = host.login("seed-device-1201");
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        click(main, R.id.rl_assist);
        Host.idle(500);
        click(main, R.id.rl_shake_content);
        ShakeActivity shake = host.follow(ShakeActivity.class, 3000, null);
        View searching = shake.findViewById(R.id.shake_searching);
        View matcher = shake.findViewById(R.id.shake_matcher);
        // Some shakes find no one shaking at the same moment; he shakes until one does.
        for (int i = 0; i < 12 && !(matcher.isShown() && !searching.isShown()); i++) {
            for (float x : new float[] {-30, 30}) {
                Host.idle(100);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).build());
            }
            assertTrue(searching.isShown());
            assertTrue(Host.waitFor(8000, () -> !searching.isShown()));
        }
        assertTrue(matcher.isShown());
        JSONObject woman = nearby(Host.text(shake, R.id.tv_shake_nick));
        assertEquals(woman.getString("age"), Host.text(shake, R.id.tv_shake_age));
        click(shake, R.id.shake_matcher);
        ChatActivity chat = host.follow(ChatActivity.class, 3000, null);
        assertEquals(woman.getString("nickname"), Host.text(chat, R.id.header_tv_title));
    }

    // ---- helpers

    /** The call UserDetailsActivity builds for anchor 1202 (type 1 video, 2 voice). */
    private static Intent callIntent(int type) {
        AVideo anchor = new AVideo();
        anchor.setId("1202");
        anchor.setName("安安");
        anchor.setSex(2);
        anchor.setVideoPrice(60);
        anchor.setAudioPrice(30);
        anchor.setAvatar("http://" + AsyncHttpHelper.getInstance().getServerUrl() + "/files/seed/avatar_1202.png");
        Call call = new Call();
        call.setCallId(-1);
        call.setAVideo(anchor);
        call.setReceiver(false);
        call.setType(type);
        return new Intent().putExtra("CALL", call);
    }

    /**
     * Anchor 1202 starts a mass call of this type (1 video, 2 voice) on her earn tab; its waiting
     * screen shows her price a minute, and man 1201's call rings there, is answered and he joins.
     * Returns the call's id.
     */
    private int massCallAnswered(MainActivity main, int type, String price) throws Exception {
        click(main, R.id.rl_assist);
        Host.idle(2000);
        click(main, type == 1 ? R.id.tv_video_call : R.id.tv_audio_call);
        Class<? extends Activity> screen = type == 1 ? VideoCallActivity.class : AudioCallActivity.class;
        Activity wait = host.follow(screen, 5000, null);
        assertNotNull(wait);
        assertTrue(Host.showsText(root(wait), price));
        JSONObject call = peer(1201, "/app/paycall/call.php", "user_id", 1202, "type", type, "is_call_mass", 1);
        int callId = call.getJSONObject("data").getJSONObject("msg").getInt("call_id");
        assertTrue(Host.waitFor(5000, () -> result(peer(1201, "/app/paycall/start.php", "call_id", callId)) == 1));
        remoteJoins(1201);
        return callId;
    }

    private static int waitForCallId(VideoChatViewActivity chat) {
        for (int i = 0; i < 60 && chat.getCallId() <= 0; i++) {
            Host.idle(100);
        }
        assertTrue(chat.getCallId() > 0);
        return chat.getCallId();
    }

    /** The device draws with OpenGL ES 2.0, so the call screens use the video renderer. */
    private static void openGlEs2(Activity activity) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
    }

    /** The media service reports to the engine that the other side joined the channel. */
    private static void remoteJoins(int uid) throws Exception {
        Field instance = RtcEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method joined = RtcEngine.class.getDeclaredMethod("userJoined", int.class);
        joined.setAccessible(true);
        joined.invoke(instance.get(null), uid);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The other side's request to the stand-in, as seeded user uid. */
    private static JSONObject peer(int uid, String path, Object... params) throws Exception {
        StringBuilder query = new StringBuilder("?uid=" + uid + "&session_id=seedsession" + uid);
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("https://"
                + AsyncHttpHelper.getInstance().getServerUrl() + path + query).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** A call placed by uid to the app's user, as the other side's app would place it. */
    private static int ring(int from, int to) throws Exception {
        JSONObject call = peer(from, "/app/paycall/call.php", "user_id", to, "type", 1);
        // The app's web socket may still be logging in.
        for (int i = 0; i < 30 && result(call) == 0; i++) {
            Host.idle(200);
            call = peer(from, "/app/paycall/call.php", "user_id", to, "type", 1);
        }
        assertEquals(1, result(call));
        return call.getJSONObject("data").getJSONObject("msg").getInt("call_id");
    }

    /** The person of this nickname among those the stand-in lists near man 1201. */
    private static JSONObject nearby(String nickname) throws Exception {
        JSONArray people = peer(1201, "/app/index/nearby.php").getJSONObject("data").getJSONArray("msg");
        for (int i = 0; i < people.length(); i++) {
            if (people.getJSONObject(i).getString("nickname").equals(nickname)) {
                return people.getJSONObject(i);
            }
        }
        throw new AssertionError(nickname + " is not near 1201");
    }

    private static int result(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getInt("result");
    }

    private static JSONObject earning(int uid) throws Exception {
        return peer(uid, "/app/paycall/earning.php").getJSONObject("data").getJSONObject("msg");
    }

    private static int coins(int uid) throws Exception {
        return peer(uid, "/app/user/my_info.php").getJSONObject("data").getJSONObject("msg").getInt("gift_count");
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
