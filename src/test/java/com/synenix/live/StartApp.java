package com.synenix.live;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

/**
 * The start, as the host does it: creates the app (LokApp, from the manifest), starts the launcher
 * activity SplashActivity, then each activity the app asks for, printing each screen's class and
 * saving its picture under target/screens/.
 *
 * Run (see README): mvn -q test -Dtest=StartApp [-Dstart.device=ID] [-Dstart.seconds=N]
 * start.device sets the device's id; a device a user logged in on starts that user's session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        String device = System.getProperty("start.device");
        if (device != null && !device.isEmpty()) {
            Host.setDeviceId(device);
        }
        long seconds = Long.getLong("start.seconds", 20);
        final int[] count = {0};
        Host.Listener listener = new Host.Listener() {
            @Override
            public void shown(Activity activity) {
                System.out.println("screen: " + activity.getClass().getName());
            }

            @Override
            public void leaving(Activity activity) {
                save(activity, ++count[0]);
            }
        };
        Activity splash = host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        listener.shown(splash);
        host.follow(null, seconds * 1000, listener);
        if (host.current() != null) {
            save(host.current(), ++count[0]);
        }
    }

    private static void save(Activity activity, int index) {
        try {
            System.out.println("picture: " + Host.save(activity,
                    String.format("%02d-%s", index, activity.getClass().getSimpleName())));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
