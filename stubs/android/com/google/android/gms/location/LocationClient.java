/*
 * Stand-in for Google Play services' LocationClient (not served by any reachable registry): the
 * app only makes one, connects it and asks whether it is connected.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

    private boolean connected;

    public LocationClient(Context context) {
    }

    /**
     * Connects at once; the real client connects asynchronously.
     */
    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }
}
