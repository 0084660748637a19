package com.synenix.live;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The membership, noble, income and rewards jobs, each from its screen against the stand-in
 * server, as the seeded 1401 to 1405, whom no other test relies on. Orders stay unpaid; where a
 * test marks one paid it does so to show what the app does on "pay_success".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoneyJobsTest {

    /** Mine > 金币: the config's coin packs and pay_switch's ways; recharging ends at the unpaid cashier page. */
    @Test
    public void buyingCoinsStopsAtTheUnpaidOrderUntilPaySuccess() throws Exception {
        Host host = new Host();
        MainActivity main = host.login("seed-device-1401");
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(1500);
        main.findViewById(R.id.rl_gold).performClick();
        MembershipActivity membership = host.follow(MembershipActivity.class, 3000, null);
        Host.idle(1500);
        Host.save(membership, "job14_membership");
        int coins = Integer.parseInt(text(membership, R.id.tv_gold));
        membership.findViewById(R.id.btn_recharge).performClick();
        PayActivity pay = host.follow(PayActivity.class, 3000, null);
        String page = page(pay, R.id.wv_pay);
        assertTrue(page.contains("300金币") && page.contains("待支付"));
        Host.save(pay, "job14_pay");
        pay.findViewById(R.id.header_img_btn_back).performClick();
        Host.idle(1000);
        assertEquals(String.valueOf(coins), text(membership, R.id.tv_gold));
        // The payment service's callback, which only a test may stand in for.
        assertTrue(StubServer.markOrderPaid(StubServer.lastOrderId(1401)));
        Host.idle(1500);
        assertEquals(String.valueOf(coins + 330), text(membership, R.id.tv_gold));
        assertTrue(text(membership, R.id.tv_recharge_history).contains("小周充值30元"));
    }

    // ---------------------------------------------------------------- helpers

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page the app's WebView was given, fetched as the WebView would (Robolectric's loads none). */
    private static String page(Activity activity, int webViewId) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
