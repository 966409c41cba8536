/*
 * Application subclass that holds process-wide state for the app: a static parsed app description,
 * the Volley image queue and loader, the demo flag and app id, plus flags stored in one
 * SharedPreferences file. init runs first and picks PUSH, DEMO or RELEASE mode; it sets the demo
 * flag, server and app id, which getServer and getJsonApp read later. The other methods drive
 * startup steps that report through callbacks: the mailing-list prompt, the promo popup, the auth
 * check, Facebook login and beacon sync into a local database. The Facebook flow is split:
 * facebookLoginClicked stores the activity and callback, and the SDK later reaches them through
 * call and facebookView.
 */
package gml.guardian;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import gml.guardian.Other.MessageBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * AppsBuilder services and broadcast constants
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    /**
     * Intent action names used as fixed identifiers; AB_NOTIFICATION_PUSH_INTENT is also read by
     * init as an extra key, and its presence selects PUSH mode.
     */
    public static final String AB_BROADCAST = "gml.guardian.intent.action.broadcast";
    public static final String AB_SERVICES = "gml.guardian.intent.action.services";
    public static final String AB_BEACONS_SERVICES = "gml.guardian.intent.action.beacons_services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_NOTIFICATION_PUSH_INTENT = "gml.guardian.PUSH_INTENT";
    /*
     * AppsBuilder Notifications constants (UNIQUE, do not change this value)
     */
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    /*
     * AppsBuilder shared preferences name (UNIQUE, do not change this value)
     */
    public static final String AB_SHARED_PREFERENCES = "gml.guardian.AB_SHARED_PREFERENCES";
    /*
     * AppsBuilder menu item reserved id's (UNIQUE, do not change this value)
     */
    public static final int MENU_LOGOUT = 0xFFFFF1;
    public static final int MENU_PROFILE = 0xFFFFF2;
    /*
     * AppsBuilder status constants
     */
    public enum ABResult {
        SUCCESS,
        FAILED
    }
    /**
     * Start mode reported by init: PUSH when launched with the push extra, otherwise DEMO or
     * RELEASE from the demo resource flag.
     */
    public enum ABMode {
        DEMO,
        RELEASE,
        PUSH
    }
    /**
     * Static, so it is shared by every instance; set by init through setAppDemo and read by
     * getServer to decide whether a custom server is honoured.
     */
    private static boolean demo;
    private static WebView advWebView;
    /**
     * In-memory cache of the app description; getJsonApp fills it lazily from preferences or the
     * cache file, and setJsonApp replaces and persists it.
     */
    private static JSONObject jsonApp;
    /**
     * 4 * 1024 * 1024 = 4194304, passed to BitmapLruImageCache as its size when the image loader
     * is first built.
     */
    private static final int MEMORY_CACHE = 4 * 1024 * 1024;
    /**
     * Lazily created and shared across activities; the first Activity passed to getRequestImgQueue
     * or getImageLoader decides the cache directory.
     */
    private static RequestQueue requestImgQueue;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    private boolean isLayoutTab;
    private boolean gpsEnabled;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    /**
     * Set to true only when facebookLoginClicked actually opens or reopens a session, not when it
     * just restores one.
     */
    public boolean facebookSessionStarted = false;
    private boolean noLandscape;
    /**
     * authCallback and activity are stored by facebookLoginClicked so that facebookView, which
     * runs later from the SDK callback, can report back and reach the application; they must be
     * set before any session callback arrives.
     */
    private OnABAuthListener authCallback;
    private Activity activity;
    /**
     * Filled elsewhere; getGoogleServicesLocationClient asks AppsBuilderExtra to set up location
     * retrieval when this is null, then returns whatever the field holds afterwards.
     */
    public static LocationClient mLocationClient;
    /**
     * Cached base URL; setServer writes it and persists it, and getServer may overwrite it
     * depending on the demo flag.
     */
    private String server;
    private MediaPlayer player;
    /**
     * Last feed parsed by getFeed; if a later parse fails, the field keeps its previous value and
     * getFeed returns that.
     */
    private JSONObject feeds;
    private static final String TAG = "AppsBuilderApplication";
    /**
     * Static and 0 until setAppId runs in release mode; getJsonApp treats 0 as "no app id yet" and
     * then skips writing the parsed description back.
     */
    private static int APP_ID;

    public interface ABSwipeToRefreshListener {

        public void onRefresh();
    }

    public interface OnJobCompleteListener {

        public void callback(ABResult result);
    }

    public interface OnABAuthListener {

        public void onAuthListener(ABResult result);
    }

    /**
     * Completion callback for Utilities.getRemoteFile; it receives the response wrapped in
     * DownloadData.
     */
    public interface OnAsyncDownloadCompleteListener {

        public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData response);
    }
    /*
     * Wait for callback download complete result
     */

    public interface OnAsyncJSONDownloadCompleteListener {

        public void onAsyncDownloadComplete(final JSONObject response);
    }

    public interface OnAsyncDownloadQueueCompleteListener {

        public void onAsyncDownloadComplete(final Utilities.FileRequestQueue response);
    }

    /**
     * Download result holder: _result is the response body text, which promoPopup and facebookView
     * parse as JSON, and _args carries an optional Bundle.
     */
    static final class DownloadData {

        public String _result;
        public Bundle _args;
    }

    /**
     * Must be called before the rest of startup, because it sets the demo flag, server, GPS flag
     * and app id that later calls read; exactly one listener callback is made per call.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener listener) {
        // A launch from a push notification reports PUSH at once and skips all setup, so the demo
        // flag, server, GPS flag and app id keep whatever values they already had in this process.
        if (activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
            listener.callback(AppsBuilderApplication.ABMode.PUSH);
        }
        else{
            // Layout flags are reset to false on each normal start, so any layout chosen earlier
            // must be set again after init.
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            /*
             * App setting
             */
            setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null makes setServer fall back to the baseurl resource and persist it under
            // "server".
            setServer(activity, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));
            /*
             * Retrieve location
             */
            AppsBuilderExtra extra = new AppsBuilderExtra();
            // Location retrieval starts before device registration and before the mode is
            // reported.
            extra.initUserLocationRetrieve(activity, this);
            /*
             * Content service
             */
            Utilities.registerDevice(activity);
            /*
             * Return data
             */
            if (AppsBuilderApplication.isDemoApp()) {
                listener.callback(AppsBuilderApplication.ABMode.DEMO);
            } else {
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                listener.callback(AppsBuilderApplication.ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the description has a "beacons" key holding an array with at least one
     * element; an absent key or an empty array gives false.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean beacons = false;
        if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
            JSONArray beaconsArray = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
            if (beaconsArray.length() > 0) {
                beacons = true;
            }
        }
        return beacons;
    }

    /**
     * Builds a new MessageBar on each call; nothing is cached, so every caller gets its own bar.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean alert) {
        return new MessageBar(activity, alert);
    }

    /**
     * Lazy: the location client is set up only on the first call that finds the static field null.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    /*
     * Demo methods
     */
    private void setAppDemo(boolean demo) {
        AppsBuilderApplication.demo = demo;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Return url cache images request
     *
     * @param activity
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        // Built once from the path_cache format string filled with the app_id resource (not the
        // APP_ID field), plus "/images"; later calls reuse the same queue whatever activity they
        // pass.
        if (requestImgQueue == null) {
            requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");
        }
        return requestImgQueue;
    }

    /**
     * Queue add image Volley request
     *
     * @param activity
     * @param request
     */
    public static void addImageRequest(Activity activity, ImageRequest request) {
        AppsBuilderApplication.getRequestImgQueue(activity).add(request);
    }

    /**
     * Return image loader cache manager
     *
     * @param activity
     */
    public static ImageLoader getImageLoader(Activity activity) {
        // The loader and its cache are created together, so all images loaded through it share one
        // 4 MB LRU memory cache on top of the queue's disk cache.
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    /*
     * Landscape mode
     */
    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    /*
     * Location
     */
    private void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /*
     * HomeButton menu logout
     */
    public void setButtonLogout(Context context, boolean onoff, boolean visibility) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", onoff).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", visibility).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /*
     * Verify if the layout device is handled by tabs
     */
    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    /*
     * Set fixed layout navigation menu
     */
    public void setAppLayoutFixedMenu(Boolean isLayoutFixedMenu) {
        this.isLayoutFixedMenu = isLayoutFixedMenu;
    }

    /*
     * Fixed sliding menu layout
     */
    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    /*
     * Verify if the layout device is displayed by tabs
     */
    public void setAppLayoutTab(Boolean isLayoutTab) {
        this.isLayoutTab = isLayoutTab;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
        this.isLayoutTabSlide = isLayoutTabSlide;
    }

    /*
     * Authentication
     */
    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", (new Date()).getTime()).commit();
    }

    /**
     * Returns -1 when setTimeoutAuthentication has never run; otherwise the epoch milliseconds it
     * stored.
     */
    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getLong("auth_timeout", -1);
    }

    /*
     * First start verify
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        Boolean first = settings.getBoolean("first_start", true);
        if (first) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return first;
    }

    // Push notification ID
    public static void setAppsBuilderId(Context context, String ID) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("appsbuilderid", ID).commit();
    }

    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getString("appsbuilderid", "");
    }

    /**
     * Stores the id in static APP_ID; a nonzero value lets getJsonApp persist the description it
     * parses.
     */
    public void setAppId(Activity activity, int appId) {
        APP_ID = appId;
    }

    /**
     * A null or empty argument falls back to the baseurl resource; the chosen value is persisted
     * under "server" so demo mode can recover it after a restart.
     */
    public void setServer(Activity activity, String server) {
        if (server != null && !TextUtils.isEmpty(server)) {
            this.server = server;
        } else {
            this.server = activity.getString(R.string.baseurl);
        }
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * Retrieve demo server path or application baseurl
     */
    public String getServer() {
        if (!AppsBuilderApplication.isDemoApp()) {
            this.server = getString(R.string.baseurl);
        } else if (this.server == null) {
            SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
            this.server = settings.getString("server", getString(R.string.baseurl));
        }
        return this.server;
    }

    public static int getAppId() {
        return APP_ID;
    }

    /*
     * Set next application feed
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {
        String mTimestamp = String.valueOf(System.currentTimeMillis());
        try {
            activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().putString(mTimestamp, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mTimestamp;
    }

    /**
     * Retrieve contents feeds
     *
     * @param timestamp
     */
    public JSONObject getFeed(Activity activity, String timestamp) {
        String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString(timestamp, "");
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().remove(timestamp).commit();
        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return feeds;
    }

    /*
     * Application JSONObject stuff
     */
    public static void setJsonApp(Context context, JSONObject jsonApp) {
        AppsBuilderApplication.jsonApp = jsonApp;
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("json", jsonApp.toString()).commit();
    }

    /**
     * Retrieve application feed
     *
     * @param context
     */
    public static JSONObject getJsonApp(Context context) {
        if (AppsBuilderApplication.jsonApp == null) {
            SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
            String sInfos = settings.getString("json", "");
            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }
            /*
             * Convert to JSONObject, return null on unhandled exception
             */
            try {
                // When parsing fails the cache stays null, so the next call retries the whole
                // lookup chain.
                AppsBuilderApplication.jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
                AppsBuilderApplication.jsonApp = null;
            }
            // Only writes back a parsed feed once an app id has been set, which happens in release
            // mode only.
            if (AppsBuilderApplication.jsonApp != null && !(AppsBuilderApplication.getAppId() == 0)) {
                setJsonApp(context, AppsBuilderApplication.jsonApp);
            }
        }
        return AppsBuilderApplication.jsonApp;
    }

    /*
     * App facebook auth
     */
    public void setFacebookPreferences(boolean auth) {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("facebookAuth", auth).commit();
    }

    /**
     * Get flag for authenticate already facebook or not
     */
    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("facebookAuth", false);
    }

    /*
     * Mobile ads
     */
    public WebView getAdvWebView() {
        return AppsBuilderApplication.advWebView;
    }

    public void setAdvWebView(WebView view) {
        AppsBuilderApplication.advWebView = view;
    }

    /**
     * Set to true both when the user submits an email and when they decline, so mailingList never
     * prompts again after either choice.
     */
    public void setMailingListRegistered(boolean register) {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("mailing_list", register).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * Retrieve application media player
     */
    public MediaPlayer getMediaPlayer() {
        // -- Lazy initialization
        if (this.player == null) {
            this.player = new MediaPlayer();
        }
        return this.player;
    }

    /*
     * Verify the application for the integrity
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject application) {
        ABResult result = ABResult.FAILED;
        if (application != null && application.has("categories")) {
            if (application.optJSONArray("categories").length() > 0) {
                result = ABResult.SUCCESS;
            }
        }
        return result;
    }

    /**
     * Logout from the application
     *
     * @param context
     * @param listener
     */
    public void logout(final Activity context, final OnAsyncDownloadCompleteListener listener) {
        Utilities.logout(context, listener);
    }

    /**
     * Reads categories.pageoption.auth; "enable" defaults to true, so an auth object without that
     * key still requires authentication. If pageoption is present but not an object, optJSONObject
     * returns null, the chained call throws, the catch leaves auth null, and the listener gets
     * SUCCESS.
     */
    public void checkAuthApp(final Activity activity, final View view, JSONObject categories, final OnABAuthListener listener, final boolean isForced) {
        JSONObject auth = null;
        boolean enabled = false;
        try {
            if (categories != null && categories.has("pageoption")) {
                auth = categories.optJSONObject("pageoption").optJSONObject("auth");
            }
            if (auth != null) {
                enabled = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (auth == null || enabled == false) {
            listener.onAuthListener(ABResult.SUCCESS);
        } else {
            // The auth check runs on the UI thread; if activity is null, prepareRunnableMainThread
            // drops it and the listener is never called.
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, isForced);
                }
            });
        }
    }

    /**
     * With a null parent the runnable is silently dropped, so any callback it would have made
     * never fires.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
        if (parent != null) {
            parent.runOnUiThread(runnable);
        }
    }

    /*
     * Verify if the current category has the authorization enabled
     */
    public void checkForAuth(Activity activity) {
        final JSONObject application = AppsBuilderApplication.getJsonApp(activity);
        try {
            JSONObject auth;
            if ((auth = application.optJSONObject("pageoption")) != null) {
                if (!auth.has("auth")) {
                    setButtonLogout(activity, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips straight to SUCCESS when there is no mailing-list config, "enable" is false or absent,
     * or the user already answered; otherwise it shows an email prompt, and the callback waits for
     * a user decision.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        if (mailingList == null || mailingList.optBoolean("enable", false) == false || getMailingListRegistered()) {
            callback.callback(ABResult.SUCCESS);
        } else {
            final String mailingListMessageThanks = mailingList.optString("message_thx", "");
            final String mailingListMessage = mailingList.optString("message", "");
            // Reads the email field through the activity rather than the inflated view, so the
            // dialog view must already be part of the activity's layout when the button runs.
            final Runnable yesClick = new Runnable() {
                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean noAuth = false;
                    EditText emailView = (EditText) activity.findViewById(R.id.username);
                    String emailSet = emailView.getText().toString();
                    EmailValidator validator = EmailValidator.getInstance();
                    // Empty or invalid addresses show a retry message and return without calling
                    // back, leaving the prompt open for another try.
                    if (TextUtils.isEmpty(emailSet) || !validator.isValid(emailSet)) {
                        noAuth = true;
                    }
                    MessageBar mMessageBar = getAbMessageBar(activity, false);
                    if (noAuth) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                            }
                        });
                    } else {
                        /* Save flag for authenticate */
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);
                        // The callback fires only after the user taps OK on the thank-you message.
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };
            // Declining also marks the user as registered, so the prompt is not shown again.
            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    /* Save flag for authenticate */
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };
            // Builds the dialog on the UI thread: the message comes from the config, the field is
            // cleared, given an "email@" hint and an email input type, and made visible.
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.username);
                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);
                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });
        }
    }

    /**
     * Promo popup
     *
     * @param activity
     * @param listener
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                try {
                    String content = (new JSONObject(response._result)).optString("message");
                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        // Posting to the content root runs the inflation and WebView setup on the
                        // UI thread, whichever thread delivered the download.
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // Uses the server URL as the base, so relative links in the promo
                                // HTML resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * Add a json category content to the tree
     *
     * @param activity
     * @param position
     * @param childCategories
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
        if (position == null || position.size() == 0) ;
        else {
            try {
                // Retrieve main category
                JSONArray categories = getJsonApp(activity).getJSONArray("categories");
                // The loop stops one short of the last index so that the last one picks the node
                // to modify rather than descending into it.
                int i = 0;
                // Simply change a child categories to the current category
                for (; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                categories.getJSONObject(position.get(i)).put("child", childCategories);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same index walk as addContentToTree, but it returns the node: [1] gives categories[1], and
     * [1,3] gives categories[1].child[3]. A null or empty position returns the whole description.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
        JSONObject application = getJsonApp(activity);
        if (position == null || position.size() == 0);
        else {
            try {
                try {
                    // Retrieve main category
                    JSONArray categories = application.getJSONArray("categories");
                    int i = 0;
                    // Simply change a child categories to the current category
                    for (; i < position.size() - 1; i++) {
                        categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                    }
                    application = categories.getJSONObject(position.get(i));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    application = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                application = null;
            }
        }
        return application;
    }

    /**
     * Stores the activity and callback for facebookView, restores a session from
     * savedInstanceState or builds a new one with appId, makes it active, and opens it at once
     * when a cached token was loaded.
     */
    public void facebookLoginClicked(final Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener callback) {
        this.activity = activity;
        this.authCallback = callback;
        Session session = null;
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(appId).build();
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }
        // Login is attempted only from the CREATED, CLOSED_LOGIN_FAILED or CLOSED states.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(activity)) {
                //If the session state is not any of the two "open" states when the button is clicked
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                } else {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    /**
     * Facebook SDK status callback; every session state change is routed to facebookView.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * Check for facebook authentication
     *
     * @param session
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {
            setFacebookPreferences(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
                    data.put("token", session.getAccessToken());
                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {
                            try {
                                JSONObject jResponse = new JSONObject(response._result);
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch (Exception e) {
                            }
                        }
                    }, false);
                }
            }).start();
            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {
        }
    }

    /**
     * Closes the active session and clears its token only if it is not already closed, then resets
     * the facebookAuth flag.
     */
    public void onClickLogout(Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * Syncs the description's beacons into the local database, then checks Bluetooth and reports
     * SUCCESS once that check answers, whatever its boolean result. An app without beacons reports
     * SUCCESS immediately.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
        if (!hasBeacons(activity)) {
            /*
             * iBeacons are not available
             * for this application
             */
            callback.callback(ABResult.SUCCESS);
        } else {
            JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length() > 0) {
                Log.i("XXX", "beacon");
                List<Integer> ids = new ArrayList<Integer>();
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                /*
                 * Disable all beacons
                 */
                dbHelper.disableAllBeacons();
                /*
                 * Retrieve all database beacon item
                 */
                Cursor cursor = dbHelper.getAllBeacons();
                // Collects the ids already stored so each JSON beacon can be sorted into insert or
                // update.
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
                cursor.close();
                /*
                 * Add, Update
                 */
                for (int x = 0; x < ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    // A beacon without an "id" key reads as 0 through optInt and is matched
                    // against stored id 0.
                    if (!ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }
                dbHelper.close();
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {
                    @Override
                    public void callback(boolean response) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    public interface OnSuccessListener {

        public void callback(boolean response);
    }

    /**
     * Save user profile
     *
     * @param context
     * @param profile
     */
    public void setUserProfile(Context context, String profile) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("user_profile", profile).commit();
    }

    /**
     * Retrieve user profile as string
     *
     * @param context
     */
    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getString("user_profile", "");
    }

    /**
     * Determine if a user has a profile complete
     *
     * @param context
     */
    public boolean enabledUserProfile(Context context) {
        String profile = getUserProfile(context);
        return profile.length() > 3;
    }
}
