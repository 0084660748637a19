package com.synenix.live;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.synenix.live.bean.AVideo;
import com.synenix.live.bean.Call;
import com.synenix.live.bean.ChatUser;
import com.synenix.live.widget.FirstChatGiftDialog;
import com.synenix.live.widget.RechargeDialog;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.StubServer;

import static com.synenix.live.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat and messages jobs, with a second person acting on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatJobsTest {

    @Test
    public void chatWithAnAnchorGoesBothWaysAndIsKept() throws Exception {
        Host host = new Host();
        host.login("seed-device-1101");
        int gold = myInfo("seedsession1101").getInt("gift_count");
        Other anchor = new Other(20001, "seedsession20001");
        try {
            ChatActivity chat = openChat(host, 20001, "小雪");
            ((EditText) chat.findViewById(R.id.et_chat_input)).setText("你好，小雪");
            chat.findViewById(R.id.tv_chat_send).performClick();
            final View root = chat.getWindow().getDecorView();
            assertTrue(waitFor(3000, () -> Host.showsText(root, "你好，小雪") && anchor.received("你好，小雪")));
            assertEquals(gold - 10, myInfo("seedsession1101").getInt("gift_count"));

            anchor.send(1101, "你好呀");
            anchor.send(1101, "http://api-one.example/files/seed/voice_20001.amr", 2, 5);
            assertTrue(waitFor(3000, () -> Host.showsText(root, "你好呀") && Host.showsText(root, "5''")));

            // Closed and opened again, the chat shows what the local store kept.
            chat.findViewById(R.id.header_img_btn_back).performClick();
            final View again = openChat(host, 20001, "小雪").getWindow().getDecorView();
            assertTrue(waitFor(2000, () -> Host.showsText(again, "你好，小雪") && Host.showsText(again, "你好呀")));
        } finally {
            anchor.close();
        }
    }

    @Test
    public void emptyTextIsNotSentAndNoGoldOffersRecharge() throws Exception {
        Host host = new Host();
        host.login("seed-device-1102");
        ChatActivity chat = openChat(host, 20002, "Lily");
        chat.findViewById(R.id.tv_chat_send).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        ((EditText) chat.findViewById(R.id.et_chat_input)).setText("在吗");
        chat.findViewById(R.id.tv_chat_send).performClick();
        assertTrue(waitFor(3000, () -> ShadowDialog.getLatestDialog() instanceof RechargeDialog));
        assertEquals("金币不足，请充值", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) chat.findViewById(R.id.lv_chat_messages)).getCount());
        assertEquals(0, myInfo("seedsession1102").getInt("gift_count"));
    }

    @Test
    public void rechargeLeavesTheChatOpenToScreenshots() throws Exception {
        Host host = new Host();
        host.login("seed-device-1102");
        ChatActivity chat = openChat(host, 20002, "Lily");
        ((EditText) chat.findViewById(R.id.et_chat_input)).setText("在吗");
        chat.findViewById(R.id.tv_chat_send).performClick();
        assertTrue(waitFor(3000, () -> ShadowDialog.getLatestDialog() instanceof RechargeDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).performClick();
        // Only the recharge dialog's own window was kept from screenshots.
        assertEquals(0, chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void arrivingMessageIsNotifiedCountedAndListed() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-10001");
        Other anchor = new Other(20002, "seedsession20002");
        final View tip = main.findViewById(R.id.main_message);
        try {
            Host.idle(1000);
            anchor.send(10001, "晚上好");
            // The heads-up tip shows for three seconds.
            assertTrue(waitFor(3000, () -> tip.isShown() && Host.showsText(tip, "Lily") && Host.showsText(tip, "晚上好")));
        } finally {
            anchor.close();
        }
        assertTrue(Host.showsText(main.findViewById(R.id.tv_total_unread_num), "1"));

        main.findViewById(R.id.rl_mail).performClick();
        Host.idle(500);
        ListView mails = (ListView) main.findViewById(R.id.lv_mail);
        assertTrue(Host.showsText(mails, "Lily") && Host.showsText(mails, "晚上好"));
        assertTrue(Host.showsText(mails.findViewById(R.id.tv_usermail_unread_num), "1"));

        mails.performItemClick(mails.getChildAt(0), 0, 0);
        ChatActivity chat = host.follow(ChatActivity.class, 3000, null);
        assertTrue(Host.showsText(chat.getWindow().getDecorView(), "晚上好"));
        assertFalse(main.findViewById(R.id.tv_total_unread_num).isShown());
    }

    @Test
    public void oneKeyHelloGreetsThePeopleOffered() throws Exception {
        Host host = new Host();
        Other anchor = new Other(20003, "seedsession20003");
        try {
            // Once a day the app offers the people of index/greet_list to greet at one tap.
            host.login("seed-device-1104");
            Host.idle(1500);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            offer.findViewById(R.id.onekey_open).performClick();
            assertFalse(offer.isShowing());
            assertTrue(waitFor(3000, () -> !anchor.received.isEmpty()));
        } finally {
            anchor.close();
        }
    }

    @Test
    public void scriptedGreetingAsksAndTheAnswerGoesOut() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1103");
        int gold = myInfo("seedsession1103").getInt("gift_count");
        main.findViewById(R.id.rl_mail).performClick();
        Host.idle(500);
        final ListView mails = (ListView) main.findViewById(R.id.lv_mail);
        assertTrue(waitFor(20000, () -> Host.showsText(mails, "在吗？想认识一下你")));

        mails.performItemClick(mails.getChildAt(0), 0, 0);
        ChatActivity chat = host.follow(ChatActivity.class, 3000, null);
        final View root = chat.getWindow().getDecorView();
        assertTrue(Host.showsText(root, "你好呀"));
        ListView list = (ListView) chat.findViewById(R.id.lv_chat_messages);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tv_chat_answer_one).performClick();
        // The answer goes out as a message of his; the question then offers no answers.
        assertTrue(waitFor(3000, () -> Host.showsText(root, "在的") && !Host.showsText(root, "你好呀")));
        assertEquals(gold - 10, myInfo("seedsession1103").getInt("gift_count"));
    }

    @Test
    public void heldRecordButtonSendsTheVoiceAndItIsKept() throws Exception {
        Host host = new Host();
        host.login("seed-device-1101");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Other anchor = new Other(20002, "seedsession20002");
        try {
            ChatActivity chat = openChat(host, 20002, "Lily");
            chat.findViewById(R.id.tv_chat_voice_switch).performClick();
            View button = chat.findViewById(R.id.btn_chat_record);
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // The microphone writes the recording where the app told it to.
            Field recordPath = ChatActivity.class.getDeclaredField("recordPath");
            recordPath.setAccessible(true);
            byte[] voice = Files.readAllBytes(Paths.get("src/main/res/raw/shake_start.wav"));
            Files.write(Paths.get((String) recordPath.get(chat)), voice);
            Host.idle(1100);
            button.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 10, 10, 0));
            assertTrue(waitFor(20000, () -> !anchor.received.isEmpty()));
            assertArrayEquals(voice, Host.fetch(anchor.received.get(0)));
            // The length the app measured is what the other side got and what the chat shows.
            int seconds = anchor.audioTimes.get(0);
            assertTrue(seconds >= 1);
            final View root = chat.getWindow().getDecorView();
            assertTrue(waitFor(5000, () -> Host.showsText(root, seconds + "''")));

            chat.findViewById(R.id.header_img_btn_back).performClick();
            final View again = openChat(host, 20002, "Lily").getWindow().getDecorView();
            assertTrue(waitFor(5000, () -> Host.showsText(again, seconds + "''")));
        } finally {
            anchor.close();
        }
    }

    @Test
    public void robotAlbumShowsThePhotosAndLeadsToChat() throws Exception {
        Host host = new Host();
        host.login("seed-device-10001");
        AVideo lily = new AVideo();
        lily.setId("20002");
        lily.setName("Lily");
        lily.setSex(2);
        RobotAlbumActivity album = host.start(RobotAlbumActivity.class, new Intent().putExtra("AVideo", lily));
        final GridView photos = (GridView) album.findViewById(R.id.robot_album);
        assertTrue(waitFor(3000, () -> photos.getCount() == 3));
        assertTrue(Host.showsText(album.getWindow().getDecorView(), "Lily的相册"));

        album.findViewById(R.id.ll_userInfo).performClick();
        ChatActivity chat = host.follow(ChatActivity.class, 3000, null);
        assertTrue(chat.isCurrTarget(20002));
    }

    @Test
    public void viewedAnchorAnswersWhenTheBehaviourScriptIsOn() throws Exception {
        Host host = new Host();
        // The operator switched the behaviour script (session's trusteeship) on for 1105.
        MainActivity main = host.login("seed-device-1105");
        UserDetailsActivity details = host.start(UserDetailsActivity.class, new Intent().putExtra("USER_ID", "20003"));
        assertTrue(waitFor(3000, () -> Host.showsText(main.findViewById(R.id.tv_total_unread_num), "1")));
        details.findViewById(R.id.header_img_btn_back).performClick();
        main.findViewById(R.id.rl_mail).performClick();
        Host.idle(500);
        ListView mails = (ListView) main.findViewById(R.id.lv_mail);
        assertTrue(Host.showsText(mails, "晓晓") && Host.showsText(mails, "慢热"));
    }

    @Test
    public void callInviteNeedsGoldToAcceptAndCanBeRefused() throws Exception {
        Host host = new Host();
        host.login("seed-device-1102");
        AVideo xue = new AVideo();
        xue.setId("20001");
        xue.setName("小雪");
        xue.setVideoPrice(60);
        Call call = new Call();
        call.setAVideo(xue);
        call.setType(1);
        call.setCallMass(1);
        NotificationActivity invite = host.start(NotificationActivity.class, new Intent().putExtra("CALL", call));
        View root = invite.getWindow().getDecorView();
        assertTrue(Host.showsText(root, "小雪") && Host.showsText(root, "邀请你视频..."));

        invite.findViewById(R.id.btn_ip_voice_accept).performClick();
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals(MembershipActivity.class.getName(),
                shadowOf(invite).getNextStartedActivity().getComponent().getClassName());

        invite.findViewById(R.id.btn_ip_voice_refuse).performClick();
        assertTrue(invite.isFinishing());
    }

    @Test
    public void firstChatGiftIsOfferedAndRunsUpToTheGoldCheck() throws Exception {
        Host host = new Host();
        JSONObject rose = new JSONObject().put("id", 1).put("name", "玫瑰").put("img", "").put("count", 1).put("price", 10);
        String before = StubServer.setSessionBlock("firstGift", new JSONObject().put("active", 1)
                .put("firstGift", rose.toString()).put("sendToUsers", "[20001]").put("force_vip", 0).toString());
        try {
            host.login("seed-device-1102");
            Host.idle(500);
            openChat(host, 20001, "小雪");
            assertFalse(ShadowDialog.getLatestDialog() instanceof FirstChatGiftDialog);
            openChat(host, 20003, "晓晓");
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer instanceof FirstChatGiftDialog && offer.isShowing());
            assertTrue(Host.showsText(offer.getWindow().getDecorView(), "玫瑰"));
            offer.findViewById(R.id.tv_yes).performClick();
            assertEquals("呀~余额不足了呢~", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog() instanceof RechargeDialog);
        } finally {
            StubServer.setSessionBlock("firstGift", before);
        }
    }

    /** Photo messages from two women, past the sixty that the kept list of senders holds. */
    @Test
    public void photoSendersPastSixtyStayWellFormed() {
        new Host().login("seed-device-1101");
        AppUser me = AppUser.getInstance();
        for (int i = 0; i < 70; i++) {
            // As ChatManager notes each photo message (type 10).
            me.setPhotoUserId(i % 2 == 0 ? "20001" : "1202");
            me.addPhotoNum();
        }
        assertTrue(me.getPhotoUserId().matches("(\\[\\d+\\],)+"));
    }

    private static ChatActivity openChat(Host host, int id, String nickname) {
        ChatUser target = new ChatUser();
        target.mId = id;
        target.mNickname = nickname;
        Intent intent = new Intent().putExtra("jsonChatTarget", new Gson().toJson(target));
        ChatActivity chat = host.start(ChatActivity.class, intent);
        Host.idle(300);
        return chat;
    }

    private static JSONObject myInfo(String session) throws Exception {
        return get("/app/user/my_info.php", "session_id=" + session).getJSONObject("data").getJSONObject("msg");
    }

    /** A request to the stand-in as another app would send it. */
    static JSONObject get(String path, String query) throws Exception {
        URL url = new URL("https://api-one.example" + path + "?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** A second person with the app open: on the stand-in's web socket, sending as ChatActivity does. */
    static final class Other extends WebSocketClient {
        private final String session;
        private final List<String> received = new CopyOnWriteArrayList<>();
        private final List<Integer> audioTimes = new CopyOnWriteArrayList<>();

        Other(int id, String session) throws Exception {
            super(new URI("wss://api-one.example:7272"));
            this.session = session;
            connectBlocking();
            send(new JSONObject().put("event", "login").put("uid", id).put("session_id", session).toString());
        }

        @Override
        public void onMessage(String text) {
            try {
                JSONObject event = new JSONObject(text);
                JSONArray list = event.optJSONArray("msg");
                for (int i = 0; "user_conn".equals(event.optString("event")) && i < list.length(); i++) {
                    audioTimes.add(list.getJSONObject(i).optInt("audio_time"));
                    received.add(list.getJSONObject(i).getString("content"));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        boolean received(String content) {
            return received.contains(content);
        }

        void send(int to, String content) throws Exception {
            send(to, content, 1, 0);
        }

        void send(int to, String content, int contentType, int audioTime) throws Exception {
            String query = "session_id=" + session + "&type=1&user_id=" + to + "&content_type=" + contentType
                    + "&audio_time=" + audioTime + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8.name());
            get("/app/mailbox/send_message.php", query + "&single_message_cost_type=1");
            get("/app/im/send.php", query);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
