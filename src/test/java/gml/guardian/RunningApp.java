package gml.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as a fresh install starts it, and what a test needs to watch its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    AppsBuilderApplication app;

    @Before
    public void freshInstall() throws Exception {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // Static fields outlive a test: a fresh process has none of them set.
        for (String name : new String[] {"jsonApp", "APP_ID", "mLocationClient"}) {
            Field field = AppsBuilderApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("APP_ID") ? (Object) 0 : null);
        }
    }

    static AppsBuilderMain launch(Intent intent) {
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    /** Runs the main looper, while worker threads go on, until done or the time is out. */
    static boolean idleUntil(long millis, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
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
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            texts.append(text.length() > 0 ? text.getText() : text.getHint()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
