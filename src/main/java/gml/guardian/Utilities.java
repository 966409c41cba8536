/*
 * Helpers shared by the AppsBuilder screens. getRemoteFile is the single network path, and device
 * registration, login and logout all reach the server through it, using getServer plus a format
 * string. The login form is a view laid over the activity content: checkForAppAuth fills it, and
 * prepareRunnableAuth wires its OK and Cancel buttons. The listener hears SUCCESS once the server
 * returns a user profile, or FAILED on Cancel.
 */
package gml.guardian;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gml.guardian.AppsBuilderApplication.ABResult;
import gml.guardian.AppsBuilderApplication.DownloadData;
import gml.guardian.AppsBuilderApplication.OnABAuthListener;
import gml.guardian.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import gml.guardian.AppsBuilderApplication.OnSuccessListener;
import gml.guardian.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * AppsBuilder shared helpers: downloads, device registration, login and dialogs
 */
public class Utilities {

    /*
     * Queue of file downloads
     */
    public static class FileRequestQueue {
    }

    /**
     * Download a remote file: a GET, or a form POST of data when it is not null. The listener is
     * called on a worker thread, or on the calling thread when sync is true.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean sync) {
        // The same runnable serves both modes. With sync true, the network call runs on the
        // caller's thread and the listener runs before getRemoteFile returns.
        Runnable download = new Runnable() {
            @Override
            public void run() {
                DownloadData response = new DownloadData();
                // The form fields are also copied into _args, so the listener can see what was
                // sent next to the answer.
                response._args = new Bundle();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A non-null map turns the request into a POST with URL-encoded key=value
                    // pairs joined by & in the map's iteration order. For example, a=1 and b=x y
                    // give a=1&b=x+y.
                    if (data != null) {
                        StringBuilder body = new StringBuilder();
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            response._args.putString(entry.getKey(), entry.getValue());
                            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    }
                    // An IOException skips this assignment, but the listener is still called with
                    // the response as built so far.
                    response._result = read(connection.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onAsyncDownloadComplete(response);
                }
            }
        };
        if (sync) {
            download.run();
        } else {
            new Thread(download).start();
        }
    }

    /**
     * Reads the whole stream in 4096-byte chunks and decodes it once as UTF-8, so a multi-byte
     * character split across chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /*
     * Register the device once, and keep the id that the server gives
     */
    public static void registerDevice(final Activity activity) {
        // The stored id is the only guard. A failed or unparsable answer leaves it empty, so the
        // next call registers again.
        if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
            AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("model", Build.MODEL);
            data.put("version", Build.VERSION.RELEASE);
            // The format string gets the app id from resources, and the test back end records this
            // as POST /register_device/1.
            String url = app.getServer() + String.format(activity.getString(R.string.register_device), activity.getString(R.string.app_id));
            getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
                @Override
                public void onAsyncDownloadComplete(DownloadData response) {
                    try {
                        // The answer must be a JSON object with an id field, and any parse error
                        // is printed with nothing stored.
                        AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, false);
        }
    }

    /*
     * Application content shipped with the build
     */
    public static String getCacheJsonFile(Context context) {
        try {
            // On failure it returns an empty string rather than null.
            return read(context.getAssets().open("app.json"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /*
     * Ask for the app login, unless the user is already logged in and the login is not forced
     */
    public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, boolean isForced) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // A timeout of -1 means no login is stored. Any other value counts as logged in unless the
        // login is forced.
        if (!isForced && app.getTimeoutAuthentication(activity) != -1) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        final EditText username = (EditText) login.findViewById(R.id.username);
        final EditText password = (EditText) login.findViewById(R.id.password);
        ((TextView) login.findViewById(R.id.message)).setText("Please log in.");
        // inflateLoginView hides the password field, because the same form also serves one-field
        // prompts, so the login use shows it again.
        password.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        Runnable yesClick = new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                // Empty fields stop here with a RETRY bar, and no request is sent.
                if (TextUtils.isEmpty(username.getText()) || TextUtils.isEmpty(password.getText())) {
                    app.getAbMessageBar(activity, true).show("Please insert username and password.", "RETRY", -1, null);
                    return;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("username", username.getText().toString());
                data.put("password", password.getText().toString());
                String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId());
                getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(final DownloadData response) {
                        // The download listener runs on a worker thread, so views and the auth
                        // listener are touched only inside this runnable.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject answer;
                                try {
                                    // A null or malformed answer becomes an empty object, which
                                    // falls to the error branch with the connection message.
                                    answer = new JSONObject(response._result);
                                } catch (Exception e) {
                                    answer = new JSONObject();
                                }
                                // Success is judged only by the user_profile key. Setting the
                                // timeout makes later launches skip the form, and the logout
                                // button is enabled for the home menu.
                                if (answer.has("user_profile")) {
                                    app.setTimeoutAuthentication(activity);
                                    app.setButtonLogout(activity, true, true);
                                    app.setUserProfile(activity, answer.optString("user_profile"));
                                    login.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);
                                    listener.onAuthListener(ABResult.SUCCESS);
                                } else {
                                    // The server's error text is shown when present. The form
                                    // stays up so the user can try again.
                                    app.getAbMessageBar(activity, true).show(answer.optString("error", "Check your internet connection"), "RETRY", -1, null);
                                }
                            }
                        });
                    }
                }, false);
            }
        };
        Runnable noClick = new Runnable() {
            @Override
            public void run() {
                // AppsBuilderMain finishes the activity on this FAILED.
                listener.onAuthListener(ABResult.FAILED);
            }
        };
        prepareRunnableAuth(activity, login, yesClick, noClick, isForced);
    }

    /*
     * Forget the login, then tell the server
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // Local login state is cleared before the request is sent, so the user is logged out here
        // even when the server can't be reached.
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().remove("auth_timeout").commit();
        app.setButtonLogout(activity, false, false);
        app.setUserProfile(activity, "");
        HashMap<String, String> data = new HashMap<String, String>();
        // The id saved at registration tells the server which device logs out.
        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId());
        getRemoteFile(activity, url, data, listener, false);
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        // Null when the content has no mailing_list object.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        // Both no active network and a network that is not connected count as offline.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /*
     * Login form laid over the activity content, reused when it is already there
     */
    public static View inflateLoginView(Activity activity) {
        // The login layout is inflated into the content view once per activity. Later calls reuse
        // it and only reset it to visible with the password hidden.
        View login = activity.findViewById(R.id.login);
        if (login == null) {
            // inflate with a root attaches the layout and returns the root, so the login view is
            // picked out of it.
            login = activity.getLayoutInflater().inflate(R.layout.login, (ViewGroup) activity.findViewById(android.R.id.content)).findViewById(R.id.login);
        }
        login.setVisibility(View.VISIBLE);
        login.findViewById(R.id.password).setVisibility(View.GONE);
        return login;
    }

    /*
     * Dim what lies under the dialog view and keep taps from reaching it
     */
    public static void prepareDialogStyle(Activity activity, View view) {
        view.setBackgroundColor(0xCC000000);
        view.setClickable(true);
    }

    /**
     * OK only runs yes, which decides itself when to hide the view. Cancel hides the keyboard and
     * the view before no runs.
     */
    public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no, boolean forced) {
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes.run();
            }
        });
        View cancel = view.findViewById(R.id.cancel);
        // A forced dialog can't be dismissed.
        cancel.setVisibility(forced ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftwareKeyboard(activity);
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    /*
     * Beacons need Bluetooth: ask to turn it on when it is off
     */
    public static void verifyBluetooth(Activity activity, final OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device without Bluetooth, and that case takes the same
        // path as Bluetooth turned off.
        if (adapter != null && adapter.isEnabled()) {
            listener.callback(true);
        } else {
            ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Please turn Bluetooth on to use the beacons.", "OK", -1, new MessageBar.OnMessageClickListener() {
                @Override
                public void onMessageClick() {
                    listener.callback(false);
                }
            });
        }
    }
}
