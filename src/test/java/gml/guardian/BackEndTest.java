/*
 * Robolectric tests that run the app against a local back end. They cover device registration,
 * login and logout, the promo popup and mailing list, and the Facebook login. Each test drives the
 * real activity and uses idleUntil until a view, stored state or recorded server request changes,
 * because most of the work finishes on worker threads.
 */
package gml.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackEndTest extends RunningApp {

    /**
     * Text of the mailing list prompt. Seeing it means the chain got past the promo popup.
     */
    static final String MAILING_LIST = "Join our mailing list";

    @Test
    public void deviceRegistersOnceWithTheIdThatTheServerGives() {
        launch();
        assertTrue(idleUntil(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty()));
        String id = AppsBuilderApplication.getAppsBuilderId(app);
        assertTrue(server.devices.contains(id));
        // A second launch with the id already stored must not add a second registration request
        // within the wait.
        launch();
        assertFalse(idleUntil(500, () -> Collections.frequency(server.requests, "POST /register_device/1") > 1));
        assertEquals(id, AppsBuilderApplication.getAppsBuilderId(app));
    }

    /**
     * Fills the login form and taps OK. The answer arrives later, so callers wait for its effect.
     */
    static void logIn(AppsBuilderMain activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.ok).performClick();
    }

    @Test
    public void loginRetriesUntilTheServerKnowsTheUser() {
        AppsBuilderMain activity = launch();
        assertTrue(idleUntil(() -> shown(activity, R.id.password)));
        // An empty password is refused on the device, before any request is sent.
        logIn(activity, "guardian", "");
        assertTrue(idleUntil(() -> texts(activity).contains("Please insert username and password.")));
        logIn(activity, "guardian", "wrong");
        assertTrue(idleUntil(() -> texts(activity).contains("Wrong username or password.")));
        // A refused login stores nothing, so the timeout still reads -1.
        assertEquals(-1, app.getTimeoutAuthentication(app));
        logIn(activity, "guardian", "s3cret");
        assertTrue(idleUntil(() -> shown(activity, R.id.main)));
        assertNotEquals(-1, app.getTimeoutAuthentication(app));
        assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
        assertTrue(app.enabledUserProfile(app));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(AppsBuilderApplication.MENU_LOGOUT));
    }

    @Test
    public void logoutFromTheMenuAsksForTheLoginAgain() {
        // A login stored before launch makes the chain skip the form and show the content.
        app.setTimeoutAuthentication(app);
        app.setButtonLogout(app, true, true);
        AppsBuilderMain activity = launch();
        assertTrue(idleUntil(() -> shown(activity, R.id.main)));
        assertTrue(shadowOf(activity).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT));
        assertTrue(idleUntil(() -> server.requests.contains("POST /logout/1")));
        // Logout clears local state before sending its request, so once the request is seen the
        // state must already be cleared.
        assertEquals(-1, app.getTimeoutAuthentication(app));
        assertFalse(app.getButtonLogoutEnabled(app));
        // The activity starts again, in a new window, and asks for the login.
        assertTrue(idleUntil(() -> WindowManagerGlobal.getInstance().getWindowViews().stream().map(root -> root.<View>findViewById(R.id.password)).anyMatch(password -> password != null && password.isShown())));
    }

    /** A GET of the back end, or a POST when a form is given. */
    String request(String path, Map<String, String> form) {
        // The download runs with sync true, so the lambda has written answer[0] before this method
        // returns.
        String[] answer = {null};
        Utilities.getRemoteFile(app, "http://localhost:8765" + path, form == null ? null : new HashMap<>(form), response -> answer[0] = response._result, true);
        return answer[0];
    }

    @Test
    public void promoPopupShowsTheStoredPromoThenTheChainGoesOn() {
        app.setTimeoutAuthentication(app);
        // The POST stores the promo message that the next launch shows.
        request("/promo_popup/1", Map.of("message", "<h1>Two for one</h1>"));
        AppsBuilderMain activity = launch();
        assertTrue(idleUntil(() -> shown(activity, R.id.promopopupContainer)));
        assertEquals("<h1>Two for one</h1>", shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
        // The chain waits on the popup, so the mailing list prompt appears only after OK.
        assertFalse(texts(activity).contains(MAILING_LIST));
        click(activity, "OK");
        assertTrue(idleUntil(() -> texts(activity).contains(MAILING_LIST)));

        // An empty message means no popup: the chain goes straight to the mailing list, and the
        // container is never made.
        request("/promo_popup/1", Map.of("message", ""));
        AppsBuilderMain noPromo = launch();
        assertTrue(idleUntil(() -> texts(noPromo).contains(MAILING_LIST)));
        assertNull(noPromo.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void mailingListTakesAValidEmailOrADecline() {
        app.setTimeoutAuthentication(app);
        AppsBuilderMain activity = launch();
        assertTrue(idleUntil(() -> texts(activity).contains(MAILING_LIST)));
        EditText email = activity.findViewById(R.id.username);
        // What the back end should list after the single valid sign-up.
        String annListed = "{\"emails\": [\"ann@example.com\"]}";
        // A domain with no dot is refused on the device, and nothing is registered.
        email.setText("ann@example");
        click(activity, "OK");
        assertTrue(idleUntil(() -> texts(activity).contains("Please insert a valid email.")));
        assertFalse(app.getMailingListRegistered());
        email.setText("ann@example.com");
        click(activity, "OK");
        assertTrue(idleUntil(() -> texts(activity).contains("Thank you for joining")));
        assertTrue(app.getMailingListRegistered());
        assertTrue(idleUntil(() -> request("/mailing_list_register", null).equals(annListed)));
        // The chain goes on to the beacons, which ask for Bluetooth, only after the thank-you OK.
        assertFalse(texts(activity).contains(BLUETOOTH));
        click(activity, "OK");
        assertTrue(idleUntil(() -> texts(activity).contains(BLUETOOTH)));

        // Clearing the flag makes the mailing list ask again on the next launch.
        app.setMailingListRegistered(false);
        AppsBuilderMain declined = launch();
        assertTrue(idleUntil(() -> texts(declined).contains(MAILING_LIST)));
        // Cancel marks the list as handled and lets the chain go on, but sends no sign-up, so the
        // back end's list is unchanged.
        click(declined, "Cancel");
        assertTrue(app.getMailingListRegistered());
        assertTrue(idleUntil(() -> texts(declined).contains(BLUETOOTH)));
        assertEquals(annListed, request("/mailing_list_register", null));
    }

    @Test
    public void facebookLoginStoresTheProfileThatTheServerGives() {
        AppsBuilderMain activity = launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the Facebook login shows a bar, never calls the result listener
        // and stays unauthenticated.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "42", null, result -> fail());
        assertTrue(idleUntil(() -> texts(activity).contains("Check your internet connection")));
        assertFalse(app.getFacebookAuthenticate());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppsBuilderApplication.ABResult[] result = {null};
        // Online, the result arrives before facebookLoginClicked returns, while the profile
        // carrying the session token is stored later.
        app.facebookLoginClicked(activity, "42", null, answer -> result[0] = answer);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);
        assertTrue(app.getFacebookAuthenticate());
        String token = Session.getActiveSession().getAccessToken();
        assertTrue(idleUntil(() -> app.getUserProfile(app).contains("\"token\":\"" + token + "\"")));
        // onClickLogout clears the Facebook login flag.
        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate());
    }
}
