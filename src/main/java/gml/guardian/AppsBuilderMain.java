/*
 * Launcher activity. The application's init reports a mode, and the activity either shows a pushed
 * message or runs the startup chain. The chain checks the app content, then the login. Only after
 * a successful login does it run the promo popup, then the mailing list, then the beacons, each
 * started from the previous job's callback. The options menu gets a Logout item when the stored
 * flags allow it. Choosing it logs out, then recreates the activity so the login is asked for
 * again.
 */
package gml.guardian;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import gml.guardian.AppsBuilderApplication.ABMode;
import gml.guardian.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

/*
 * AppsBuilder launcher: starts the application services and the startup jobs
 */
public class AppsBuilderMain extends Activity {

    /**
     * AppsBuilderApplication.init reports the launch mode here, and onCreate uses it to choose
     * between the push message and the startup jobs.
     */
    public interface OnABModeListener {

        public void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(ABMode mode) {
                // A launch from a push notification shows only the message carried in the intent
                // extra, and the startup chain does not run.
                if (mode == ABMode.PUSH) {
                    app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                } else {
                    startJobs(app);
                }
            }
        });
    }

    /*
     * Startup chain: integrity, login, promo popup, mailing list, beacons. Each job starts from
     * the callback of the one before, which may come on a worker thread.
     */
    private void startJobs(final AppsBuilderApplication app) {
        final Activity activity = this;
        JSONObject json = AppsBuilderApplication.getJsonApp(activity);
        // Content that fails the integrity check stops the chain here, so no login form is ever
        // inflated.
        if (app.checkForIntegrity(activity, json) == ABResult.FAILED) {
            app.getAbMessageBar(activity, true).show("This app has no content.", "OK", -1, null);
            return;
        }
        app.checkForAuth(activity);
        app.checkAuthApp(activity, findViewById(R.id.main), json, new AppsBuilderApplication.OnABAuthListener() {
            @Override
            public void onAuthListener(ABResult result) {
                if (result == ABResult.FAILED) {
                    finish();
                    return;
                }
                // The login may have changed the logout flags, so the menu is rebuilt to add or
                // drop the Logout item.
                invalidateOptionsMenu();
                app.promoPopup(activity, new AppsBuilderApplication.OnJobCompleteListener() {
                    @Override
                    public void callback(ABResult result) {
                        app.mailingList(activity, new AppsBuilderApplication.OnJobCompleteListener() {
                            @Override
                            public void callback(ABResult result) {
                                // Beacons close the chain, and their result is not used.
                                app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {
                                    @Override
                                    public void callback(ABResult result) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        // The item needs both flags: the logout button enabled and placed in the home menu.
        if (app.getButtonLogoutEnabled(this) && app.isButtonMenuLogoutHome(this)) {
            menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != AppsBuilderApplication.MENU_LOGOUT) {
            return super.onOptionsItemSelected(item);
        }
        AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        if (app.getFacebookAuthenticate()) {
            app.onClickLogout(this);
        }
        // Once the server has the logout, the screen starts again and asks for the login.
        app.logout(this, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                // Logout downloads with sync false, so this listener runs on a worker thread,
                // while recreate must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                });
            }
        });
        return true;
    }
}
