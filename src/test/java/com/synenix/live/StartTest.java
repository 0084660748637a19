package com.synenix.live;

import android.content.Intent;
import android.view.View;

import com.synenix.live.fragment.MailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: SplashActivity asks the server for the session and leads on from its answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void newDeviceStartsAtQuickRegistration() {
        Host host = new Host();
        host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(host.follow(NavActivity.class, 15000, null));
    }

    @Test
    public void loggedInDeviceReachesMainWithItsTabsFilled() {
        MainActivity main = new Host().login("seed-device-10001");
        View root = main.getWindow().getDecorView();
        Host.idle(2000);
        // Home lists the anchors of the other sex from index/user_list.
        assertTrue(Host.showsText(root, "小雪"));
        // Mine shows the user's own profile from user/my_info.
        main.findViewById(R.id.rl_setting).performClick();
        Host.idle(2000);
        assertTrue(Host.showsText(root, "阿伟"));
        main.findViewById(R.id.rl_mail).performClick();
        Host.idle(1000);
        assertTrue(main.getSupportFragmentManager()
                .findFragmentByTag(MailFragment.class.getName()).isVisible());
    }
}
