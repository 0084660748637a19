package com.synenix.live;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.live.fragment.DiscoveryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        Host.idle(1500);
        Host.save(dating, "dating");
        assertTrue(Host.showsText(dating.getWindow().getDecorView(), "主题：周末一起看电影"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
