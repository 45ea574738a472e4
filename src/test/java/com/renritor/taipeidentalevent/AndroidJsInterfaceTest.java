/*
 * Exercises the JavaScript bridge that HomeActivity registers on its WebView under the name myjs1,
 * calling it straight from Java. Before each test a fresh activity is built and the bridge is
 * pulled from the WebView's shadow, so every test talks to the same object the page would. The
 * tests cover the value store keyed by flag and key, reopening after pause, closing of cursors and
 * the database, the device ID and token getters, and whether the bundled page calls the bridge.
 */
package com.renritor.taipeidentalevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AndroidJsInterfaceTest {

    private ActivityController<HomeActivity> controller;
    private AndroidJsInterface bridge;

    @Before
    public void startWithTheBridge() {
        // AsyncTasks are queued on a paused executor, and nothing in these tests runs them, so
        // background work started by the activity never interferes with the store checks.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webview1);
        bridge = (AndroidJsInterface) shadowOf(webView).getJavascriptInterface("myjs1");
    }

    @Test
    public void storeSavesUpdatesReadsAndDeletes() {
        String uuid = bridge.getAndroidDeviceID();

        // A save returns 1 whether it inserts or overwrites. The third call rewrites key a, so a
        // then reads 3 while b keeps 2, and the same key under another flag reads null.
        assertEquals(1, bridge.saveMyValue("event", "a", "1", uuid));
        assertEquals(1, bridge.saveMyValue("event", "b", "2", uuid));
        assertEquals(1, bridge.saveMyValue("event", "a", "3", uuid));
        assertEquals("3", bridge.getMyValue("event", "a", uuid));
        assertEquals("2", bridge.getMyValue("event", "b", uuid));
        assertNull(bridge.getMyValue("other", "a", uuid));

        // After a is deleted only b is left; deleteAll reports 1 and removes it.
        assertEquals(1, bridge.deleteMyValue("event", "a", uuid));
        assertNull(bridge.getMyValue("event", "a", uuid));
        assertEquals(1, bridge.deleteAll(uuid));
        assertNull(bridge.getMyValue("event", "b", uuid));
    }

    @Test
    public void nextCallAfterPauseReopensTheStore() {
        bridge.saveMyValue("event", "a", "1", "");
        // Pausing the activity closes the store. The next calls must reopen it themselves: a read
        // after the pause still sees the value saved before it, and a new save still returns 1.
        controller.pause();

        assertEquals("1", bridge.getMyValue("event", "a", ""));
        assertEquals(1, bridge.saveMyValue("event", "a", "2", ""));
        assertEquals("2", bridge.getMyValue("event", "a", ""));
    }

    @Test
    public void lookupsCloseTheirCursorsAndPauseClosesTheDatabase() {
        List<Cursor> cursors = new ArrayList<>();
        // The bridge's mDbHelper is replaced by a subclass that records every cursor getMyValueDB
        // hands out, so the test can inspect those cursors after the bridge is done with them.
        bridge.mDbHelper = new CheckinDbAdapter(controller.get()) {
            @Override
            public Cursor getMyValueDB(String myflag, String mykey) {
                Cursor cursor = super.getMyValueDB(myflag, mykey);
                cursors.add(cursor);
                return cursor;
            }
        };
        bridge.saveMyValue("event", "a", "1", "");
        assertEquals("1", bridge.getMyValue("event", "a", ""));
        controller.pause();

        // One save and one read are expected to produce two lookups between them.
        assertEquals(2, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
            // getDatabase gives the database the cursor was read from, so this also checks that
            // pause closed the adapter's database, not only the cursors.
            assertFalse(((SQLiteCursor) cursor).getDatabase().isOpen());
        }
    }

    @Test
    public void deviceIdFallsBackToAndroidIdAndTokenComesFromPreferences() {
        Context context = controller.get();
        // With ANDROID_ID set in secure settings, the device ID is expected to equal it. The token
        // is an empty string until a value is stored under Pref_notifytoken in Pref_setting;
        // commit writes before returning, so the next read sees it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");

        assertEquals("android-id-1", bridge.getAndroidDeviceID());
        assertEquals("", bridge.getAndroidDeviceToken());
        context.getSharedPreferences("Pref_setting", Context.MODE_PRIVATE).edit()
                .putString("Pref_notifytoken", "token-1").commit();
        assertEquals("token-1", bridge.getAndroidDeviceToken());
    }

    @Test
    public void pageOpensFromTheAppAssets() throws Exception {
        // Finding the text myjs1.saveMyValue in the asset page ties the bridge name to what the
        // page script calls.
        try (InputStream page = controller.get().getAssets().open("www/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("myjs1.saveMyValue"));
        }
    }
}
