/*
 * Base for Robolectric tests that makes each test look like a first start. Before each test it
 * starts a ServerStub on port 8765 over a temporary folder and clears the application's static
 * fields. After each test it stops that server. Subclasses launch AppsBuilderMain, drive the main
 * looper in real-time steps with idleUntil, and read or tap the visible TextViews, which a
 * depth-first walk of the decor view collects.
 */
package gml.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerStub;

/** The app as a fresh install starts it, its back end, and what a test needs to watch its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    AppsBuilderApplication app;
    ServerStub server;

    @Before
    public void freshInstall() throws Exception {
        // StartTest expects the app to talk to localhost:8765, so this port must match; the
        // TemporaryFolder rule has created its root before @Before runs.
        server = new ServerStub(8765, served.getRoot());
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        freshProcess();
    }

    /** Static fields outlive a test: a fresh process has none of them set. */
    static void freshProcess() throws Exception {
        for (String name : new String[] {"jsonApp", "APP_ID", "mLocationClient", "requestImgQueue", "mImageLoader"}) {
            Field field = AppsBuilderApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            // APP_ID gets a boxed 0 rather than null, which also fits a primitive int field, where
            // setting null would throw IllegalArgumentException.
            field.set(null, name.equals("APP_ID") ? (Object) 0 : null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static final String BLUETOOTH = "Please turn Bluetooth on to use the beacons.";

    static AppsBuilderMain launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static AppsBuilderMain launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // before any test reads it.
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    /** Runs the main looper, its clock going with the real one, until done or the time is out. */
    static boolean idleUntil(long millis, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Each pass moves the looper's clock 20 ms and runs what falls due, then sleeps 20 ms
            // of real time so background threads can finish; 10000 ms thus allows at most about
            // 250 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    static boolean idleUntil(BooleanSupplier done) {
        return idleUntil(10000, done);
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The texts on screen, one a line; an empty field shows its hint. */
    static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        for (TextView view : shownTexts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // A TextView of length 0 contributes its hint, and a missing hint appends the text
            // null.
            texts.append(view.length() > 0 ? view.getText() : view.getHint()).append('\n');
        }
        return texts.toString();
    }

    /** Taps the text on screen, the one laid on top where there are several. */
    static void click(Activity activity, String text) {
        TextView tapped = null;
        for (TextView view : shownTexts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Keeping the last match in pre-order picks the latest-drawn view, since later
            // siblings and descendants draw over earlier ones.
            tapped = text.contentEquals(view.getText()) ? view : tapped;
        }
        // With no match tapped stays null and this throws NullPointerException.
        tapped.performClick();
    }

    private static List<TextView> shownTexts(View view, List<TextView> texts) {
        if (view.isShown() && view instanceof TextView) {
            texts.add((TextView) view);
        }
        // Children of a view that isn't shown are skipped, since isShown is false for all of them
        // too.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
