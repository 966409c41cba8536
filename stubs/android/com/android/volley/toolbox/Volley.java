/*
 * Stands in the served Volley library's place for this one class: the app calls
 * Volley.newRequestQueue(Context, String), which the served Volley lacks. The queue is the served
 * one, over a disk cache in that folder under the app's cache dir.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

    public static RequestQueue newRequestQueue(Context context, String cacheDir) {
        // Volley's own newRequestQueue always caches in a folder named volley.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cacheDir)), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
