/*
 * Robolectric tests of the jobs that run on the device: the app content and its integrity check,
 * the category tree, handing a feed on, beacon rows and Bluetooth, image loading through the
 * cache, first start and the server setting. They read the shared preferences and the beacons
 * database directly to see what the code stored.
 */
package gml.guardian;

import static gml.guardian.AppsBuilderApplication.ABResult.FAILED;
import static gml.guardian.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends RunningApp {

    SharedPreferences preferences() {
        return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
    }

    /**
     * Builds the list of child indexes that getABCategory follows from the root.
     */
    static ArrayList<Integer> path(Integer... position) {
        return new ArrayList<Integer>(Arrays.asList(position));
    }

    @Test
    public void appContentComesFromTheAssetsAndIsKeptOnceTheAppIdIsSet() throws Exception {
        // Before any launch, the content is read from the assets and nothing is stored under the
        // json key.
        JSONObject shipped = new JSONObject(Utilities.getCacheJsonFile(app));
        assertEquals(shipped.toString(), AppsBuilderApplication.getJsonApp(app).toString());
        assertFalse(preferences().contains("json"));
        freshProcess();
        AppsBuilderMain activity = launch();
        // A launch in a new process stores the shipped content under json.
        assertEquals(shipped.toString(), preferences().getString("json", ""));
        assertTrue(AppsBuilderApplication.hasBeacons(activity));

        JSONObject empty = new JSONObject("{\"categories\": []}");
        // setJsonApp keeps this very object in memory and writes its text to the preferences.
        AppsBuilderApplication.setJsonApp(app, empty);
        assertSame(empty, AppsBuilderApplication.getJsonApp(app));
        assertEquals(empty.toString(), preferences().getString("json", ""));
        assertFalse(AppsBuilderApplication.hasBeacons(activity));
        // Integrity fails for null, for an object without categories and for an empty categories
        // array.
        assertEquals(FAILED, app.checkForIntegrity(activity, null));
        assertEquals(FAILED, app.checkForIntegrity(activity, new JSONObject()));
        assertEquals(FAILED, app.checkForIntegrity(activity, empty));
        assertEquals(SUCCESS, app.checkForIntegrity(activity, shipped));
        AppsBuilderMain noContent = launch();
        assertTrue(texts(noContent).contains("This app has no content."));
        // With content that fails the check, the chain stops before the login form is inflated.
        assertNull(noContent.findViewById(R.id.login));

        // Stored json that can't be parsed also ends in the no-content bar after a restart.
        preferences().edit().putString("json", "{").commit();
        freshProcess();
        assertTrue(texts(launch()).contains("This app has no content."));
    }

    @Test
    public void categoryTreeFollowsThePathAndTakesNewChildren() throws Exception {
        AppsBuilderMain activity = launch();
        // An empty path gives the root itself, path(1) gives the second top-level category, and
        // path(0, 1) gives the second child of the first category.
        assertSame(AppsBuilderApplication.getJsonApp(activity), AppsBuilderApplication.getABCategory(activity, path()));
        assertEquals("Contacts", AppsBuilderApplication.getABCategory(activity, path(1)).getString("title"));
        assertEquals("Archive", AppsBuilderApplication.getABCategory(activity, path(0, 1)).getString("title"));
        // A path into a category without children, or past the last index, gives null rather than
        // an exception.
        assertNull(AppsBuilderApplication.getABCategory(activity, path(1, 0)));
        assertNull(AppsBuilderApplication.getABCategory(activity, path(7)));
        app.addContentToTree(activity, path(0, 1), new JSONArray("[{\"title\": \"2013\"}]"));
        assertEquals("2013", AppsBuilderApplication.getABCategory(activity, path(0, 1, 0)).getString("title"));
    }

    @Test
    public void feedIsHandedOnOnce() throws Exception {
        AppsBuilderMain activity = launch();
        // setNextFeed returns a preference key, and getFeed removes that key, so a feed can be
        // read only once.
        String key = app.setNextFeed(activity, new JSONObject("{\"feed\": \"news\"}"));
        assertEquals("news", app.getFeed(activity, key).getString("feed"));
        assertFalse(preferences().contains(key));
    }

    /**
     * Lists each beacon row as id, on or off, and message, reading an enabled value of 1 as on.
     */
    static String rows(AppsBuilderApplication app) {
        DBBeaconsAdapter db = new DBBeaconsAdapter(app);
        db.open();
        StringBuilder rows = new StringBuilder();
        Cursor cursor = db.getAllBeacons();
        while (cursor.moveToNext()) {
            rows.append(cursor.getInt(cursor.getColumnIndex("_id"))).append(cursor.getInt(cursor.getColumnIndex("enabled")) == 1 ? " on " : " off ").append(cursor.getString(cursor.getColumnIndex("message"))).append(';');
        }
        cursor.close();
        db.close();
        return rows.toString();
    }

    @Test
    public void beaconsSyncIntoTheTableThenWaitForBluetooth() throws Exception {
        AppsBuilderMain activity = launch();
        AppsBuilderApplication.ABResult[] result = {null};
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on, the result arrives within the call, and both content beacons are
        // stored as enabled.
        app.beacons(activity, answer -> result[0] = answer);
        assertEquals(SUCCESS, result[0]);
        assertEquals("1 on Welcome to the entrance;2 on Welcome to the hall;", rows(app));

        JSONArray beacons = AppsBuilderApplication.getJsonApp(app).getJSONArray("beacons");
        beacons.getJSONObject(0).put("message", "Moved to the door");
        beacons.remove(1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        result[0] = null;
        app.beacons(activity, answer -> result[0] = answer);
        // After the second beacon leaves the content, the sync updates the first row and turns the
        // missing one off instead of deleting it.
        assertEquals("1 on Moved to the door;2 off Welcome to the hall;", rows(app));
        // With Bluetooth off, the result waits for the bar's OK and is SUCCESS all the same.
        assertNull(result[0]);
        assertTrue(idleUntil(() -> texts(activity).contains(BLUETOOTH)));
        click(activity, "OK");
        assertEquals(SUCCESS, result[0]);

        AppsBuilderApplication.getJsonApp(app).remove("beacons");
        result[0] = null;
        // Content without beacons completes at once with SUCCESS.
        app.beacons(activity, answer -> result[0] = answer);
        assertEquals(SUCCESS, result[0]);
    }

    @Test
    public void imagesComeFromTheServerThroughTheAppCache() throws Exception {
        // A 3 by 2 image written to the served folder lets the size check prove that the bitmap
        // came from this file.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(served.getRoot(), "logo.png"));
        AppsBuilderMain activity = launch();
        Bitmap[] loaded = {null, null};
        AppsBuilderApplication.getImageLoader(activity).get("http://localhost:8765/logo.png", new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                loaded[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        assertTrue(idleUntil(() -> loaded[0] != null));
        assertEquals(3, loaded[0].getWidth());
        assertEquals(2, loaded[0].getHeight());
        // The loader also keeps images on disk under the app's cache folder.
        assertTrue(new File(activity.getCacheDir(), "app_1/images").list().length > 0);

        // A width and height of 0 ask Volley for the image at its full size.
        ImageRequest request = new ImageRequest("http://localhost:8765/logo.png", bitmap -> loaded[1] = bitmap, 0, 0, Bitmap.Config.ARGB_8888, null);
        AppsBuilderApplication.addImageRequest(activity, request);
        assertTrue(idleUntil(() -> loaded[1] != null));
        // A queue numbers the requests that it takes: this one comes after the image loader's.
        assertEquals(2, request.getSequence());
    }

    @Test
    public void firstStartIsTrueOnceAndAReleaseBuildKeepsItsServer() {
        // Only the first call returns true, so calling isFirstStart uses up the flag.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));
        AppsBuilderMain activity = launch();
        // setServer leaves the server as it was, so the local back end stays in use.
        app.setServer(activity, "http://localhost:9");
        assertEquals("http://localhost:8765", app.getServer());
    }
}
