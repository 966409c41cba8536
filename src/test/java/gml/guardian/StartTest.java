/*
 * Checks two first starts against the stub back end. A plain launch must run in release mode with
 * app id 1 and the local server, connect the location client, and show the login form. A launch
 * carrying a push text must show that text, show no login, and store no server preference.
 */
package gml.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends RunningApp {

    @Test
    public void launchTakesTheReleasePathAndAsksForTheLogin() {
        AppsBuilderMain activity = launch();
        assertFalse(AppsBuilderApplication.isDemoApp());
        assertEquals(1, AppsBuilderApplication.getAppId());
        assertEquals("http://localhost:8765", app.getServer());
        assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(app).isConnected());
        assertTrue(idleUntil(() -> shown(activity, R.id.username) && shown(activity, R.id.password)));
        assertFalse(shown(activity, R.id.main));
    }

    @Test
    public void pushLaunchShowsItsTextAndNoLogin() {
        AppsBuilderMain activity = launch(new Intent(Intent.ACTION_MAIN).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Your parcel has left"));
        assertTrue(idleUntil(() -> texts(activity).contains("Your parcel has left")));
        assertNull(activity.findViewById(R.id.login));
        // Robolectric gives each test a fresh application, so any server key here could only come
        // from this launch.
        assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).contains("server"));
    }
}
