/*
 * Starts a location client for the app, but only when the build has GPS enabled. The client lives
 * in a static field of AppsBuilderApplication, so other code reads it from there.
 */
package gml.guardian;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/*
 * AppsBuilder optional services: user location
 */
public class AppsBuilderExtra {

    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        // The location client is only started when the build enables GPS.
        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context);
        AppsBuilderApplication.mLocationClient.connect();
    }
}
