package com.synenix.live;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synenix.live.db.utils.DaoUtils;
import com.synenix.live.util.PreferenceHelper;
import com.synenix.live.util.UserBehaviorScriptManager;
import com.synenix.live.util.UserScriptManager;
import com.synenix.live.util.UserSettingManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host for tests and the launcher: starts the stand-in server, runs the main looper in
 * step with real time (so answers from the server arrive), starts each activity the app asks for,
 * keeps the started ones as a stack that it moves through their lives as Android does (pause,
 * stop, restart, resume, destroy, a result back to the one that asked for it) and saves pictures
 * of screens. It holds no logic of the app.
 */
public final class Host {

    private static final long STEP_MS = 50;

    /** The started activities, the one in front first. */
    private final Deque<Screen> stack = new ArrayDeque<>();
    /** The activities the app asked for, the earliest first, that Host has still to start. */
    private final Deque<Intent> started = new ArrayDeque<>();

    public Host() {
        StubServer.ensureStarted();
        // Each test is a new device: the app's singletons that keep an earlier test's preferences
        // (its user among them) or database let go of them,
        forget(AppUser.class, "instance");
        forget(PreferenceHelper.class, "instance");
        forget(UserSettingManager.class, "settings");
        forget(DaoUtils.class, "chatTargetManager");
        forget(DaoUtils.class, "chatMessageManager");
        // the behaviour script, which keeps its switch and pending replies, starts anew,
        set(holder(UserBehaviorScriptManager.class), "instance", new UserBehaviorScriptManager());
        // and the timers of the earlier test's app stop, as its process would.
        UserScriptManager.getInstance().stopTimer();
        com.synenix.live.config.PayConfig.setSESSION_ID(null);
        // The device plays any sound it is handed (the ring tone among them) for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static void forget(Class<?> cls, String field) {
        set(cls, field, null);
    }

    private static Class<?> holder(Class<?> cls) {
        try {
            return Class.forName(cls.getName() + "$SingletonHolder");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> cls, String field, Object value) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's id, as Settings.Secure.ANDROID_ID reports it to the app. */
    public static void setDeviceId(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
    }

    /**
     * Starts the app on a device that the user with this device id is logged in on (seed.json
     * gives each seeded user one, e.g. seed-device-10001) and follows it to MainActivity.
     */
    public MainActivity login(String deviceId) {
        setDeviceId(deviceId);
        start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        MainActivity main = follow(MainActivity.class, 15000, null);
        if (main == null) {
            throw new IllegalStateException("no MainActivity for " + deviceId + " but " + current());
        }
        return main;
    }

    /**
     * Starts the activity over the one in front, as Android does: that one pauses, the new one
     * comes up, then the one below stops.
     */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        return start(cls, intent, -1);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent, int requestCode) {
        Screen below = stack.peek();
        if (below != null) {
            below.pause();
        }
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode, below);
        stack.push(screen);
        if (below != null) {
            below.stop();
        }
        return cls.cast(screen.activity());
    }

    /** The activity in front, or null when none is left. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().activity();
    }

    /**
     * Runs for at most maxMillis of real time, starting each activity the app asks for and
     * finishing each one the app finished, and returns as soon as a live activity of the class
     * `until` is in front (null: runs the whole time).
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Class<T> until, long maxMillis, Listener listener) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            if (inFront(until)) {
                return (T) current();
            }
            // A finished activity under the one in front is stopped already: Android destroys it
            // before it starts the next one.
            if (finishOne(listener, false)) {
                continue;
            }
            Intent next = nextStarted();
            if (next != null && next.getComponent() != null) {
                if (listener != null && current() != null) {
                    listener.leaving(current());
                }
                start(activityClass(next), next, requestCode(next));
                if (listener != null) {
                    listener.shown(current());
                }
                continue;
            }
            if (next == null && finishOne(listener, true)) {
                continue;
            }
            idle(STEP_MS);
        }
        return until == null || inFront(until) ? (T) current() : null;
    }

    /** Whether a live activity of this class is in front. */
    private boolean inFront(Class<? extends Activity> cls) {
        Activity front = current();
        return cls != null && cls.isInstance(front) && !front.isFinishing();
    }

    /** The earliest of the activities the app asked for and Host has not started yet, or null. */
    private Intent nextStarted() {
        List<Intent> earliestFirst = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            earliestFirst.add(0, intent);
        }
        started.addAll(earliestFirst);
        return started.poll();
    }

    /**
     * Takes the lowest activity the app finished off the stack, as Android does: when it is the
     * one in front, it pauses, the one below restarts, gets its result when it asked for one and
     * resumes; then the finished one stops and is destroyed. The one in front goes only withFront.
     */
    private boolean finishOne(Listener listener, boolean withFront) {
        for (Iterator<Screen> lowestFirst = stack.descendingIterator(); lowestFirst.hasNext(); ) {
            Screen screen = lowestFirst.next();
            if (!screen.activity().isFinishing() || !withFront && screen == stack.peek()) {
                continue;
            }
            boolean front = screen == stack.peek();
            stack.remove(screen);
            screen.pause();
            if (listener != null && front) {
                listener.leaving(screen.activity());
            }
            Screen starter = screen.requestCode >= 0 && stack.contains(screen.starter) ? screen.starter : null;
            if (front && !stack.isEmpty()) {
                stack.peek().restart();
            }
            if (starter != null) {
                shadowOf(starter.activity()).receiveResult(screen.intent,
                        shadowOf(screen.activity()).getResultCode(), shadowOf(screen.activity()).getResultIntent());
            }
            if (front && !stack.isEmpty()) {
                stack.peek().resume();
                if (listener != null) {
                    listener.shown(current());
                }
            }
            screen.stop();
            screen.controller.destroy();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request code the app started this intent with (-1: no result asked for). */
    private static int requestCode(Intent intent) {
        try {
            ShadowInstrumentation instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation());
            Method lookup = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            lookup.setAccessible(true);
            Object target = lookup.invoke(instrumentation, intent);
            Field code = target.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            return code.getInt(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A started activity and where it stands in its life. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Screen starter;
        boolean resumed = true;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen starter) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.starter = starter;
        }

        Activity activity() {
            return controller.get();
        }

        void pause() {
            if (resumed) {
                controller.pause();
                resumed = false;
            }
        }

        void stop() {
            if (!stopped) {
                controller.stop();
                stopped = true;
            }
        }

        void restart() {
            if (stopped) {
                controller.restart();
                stopped = false;
            }
        }

        void resume() {
            if (!resumed) {
                controller.resume();
                resumed = true;
            }
        }
    }

    /** Lets maxMillis of real time pass with the main looper running. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(Math.min(STEP_MS, millis));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            ShadowLooper.idleMainLooper(STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }

    /** Saves a picture of the activity's window as target/screens/NAME.png. */
    public static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The shown TextView under root with this text, or null. */
    public static View find(View root, String text) {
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

    /** Whether a view under root shows this text. */
    public static boolean showsText(View root, String text) {
        return find(root, text) != null;
    }

    /** Taps the list row on screen that shows this text, as a person would. */
    public static void clickRow(Activity activity, String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        if (row == null) {
            throw new AssertionError("no row shows " + text);
        }
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(200);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Lets the app run until the condition holds, for at most millis. */
    public static boolean waitFor(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                idle(100);
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes at a URL, fetched from the stand-in as the app's own client would. */
    public static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(url + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The page the app's WebView was given, fetched as the WebView would (Robolectric's loads none). */
    public static String page(Activity activity, int webViewId) throws IOException {
        return new String(fetch(shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl()), "UTF-8");
    }

    /** Told when a screen comes to the front and when it is about to be left. */
    public interface Listener {
        void shown(Activity activity);

        default void leaving(Activity activity) {
        }
    }
}
