/*
 * Drives HomeActivity under Robolectric: page loading and bridge registration at start, the route
 * for a notification launch, how the WebView client handles links, the options menu, and the
 * version check against a local API server. Before every test, AsyncTasks are routed to a paused
 * executor. A check's network work therefore runs only when a test calls finishBackgroundTasks,
 * which then idles the main looper so that onPostExecute turns results into toasts or started
 * activities. Tests that need the server create it themselves, and stopServer shuts it afterwards.
 */
package com.renritor.taipeidentalevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import appapi.AppApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private PausedExecutorService background;
    private AppApiServer server;

    @Before
    public void holdBackgroundTasks() {
        background = new PausedExecutorService();
        // Set before any activity is built, so tasks the activity starts wait on this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        // Only some tests create a server; without the null check the other tests would fail here.
        if (server != null) {
            server.stop();
        }
    }

    /** Lets the version check tasks run and their results reach the main thread. */
    private void finishBackgroundTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomeActivity start(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void startLoadsThePageWithTheBridge() {
        // A null intent loads index.html with no route. The msg_check_version toast is already
        // shown even though no background task has run.
        HomeActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview1);

        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertSame(activity.my_androidjsinterface, shadowOf(webView).getJavascriptInterface("myjs1"));
        assertFalse(activity.getSupportActionBar().isShowing());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
        assertEquals(activity.getString(R.string.msg_check_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationLaunchOpensTheNotificationsRoute() {
        // Type 301 appends the #/notifications route to the page URL.
        Intent intent = new Intent().putExtra("type", 301);
        WebView webView = start(intent).findViewById(R.id.webview1);

        assertEquals("file:///android_asset/www/index.html#/notifications", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheirAppsOrStayInTheWebView() {
        HomeActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0227001234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "js://webview?arg=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/index.html#/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities(true), startActivity throws when no activity matches. tel and
        // mailto must still return true, so the client is expected to keep that exception from
        // escaping.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0227001234"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"));
    }

    @Test
    public void optionsMenuInflatesAndConsumesSettings() {
        HomeActivity activity = start(null);
        RoboMenu menu = new RoboMenu(activity);

        assertTrue(activity.onCreateOptionsMenu(menu));
        // Returning true for action_settings means the item is consumed.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void sameVersionAsTheServerNeedsNoUpdate() throws Exception {
        // Here a lowest of 12 forces no update: the last toast is still the start message and
        // nothing is started.
        server = new AppApiServer(12, 12);
        HomeActivity activity = start(null);
        finishBackgroundTasks();

        assertEquals(activity.getString(R.string.msg_check_version), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void olderThanTheLowestSupportedVersionOpensTheStore() throws Exception {
        // Raising lowest to 13 makes the server answer mustBeUpdated true. The activity then
        // toasts msg_need_update_app and opens the app's store page with ACTION_VIEW.
        server = new AppApiServer(13, 13);
        HomeActivity activity = start(null);
        finishBackgroundTasks();

        assertEquals(activity.getString(R.string.msg_need_update_app), ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.renritor.taipeidentalevent"), store.getData());
    }

    @Test
    public void failedChecksToastTheirReason() {
        HomeActivity activity = start(null);
        String fail = activity.getString(R.string.msg_check_version_fail);
        // The task is an inner class, so it is made from the activity instance. Calling
        // onPostExecute directly checks each failure message without any network call.
        HomeActivity.checkVersionUpdateTask task = activity.new checkVersionUpdateTask();

        // Each code gives the fail prefix plus its own message: 401 gives msg_401, 403 gives
        // msg_403 and 500 gives msg_500.
        task.onPostExecute("401");
        assertEquals(fail + activity.getString(R.string.msg_401), ShadowToast.getTextOfLatestToast());
        task.onPostExecute("403");
        assertEquals(fail + activity.getString(R.string.msg_403), ShadowToast.getTextOfLatestToast());
        task.onPostExecute("500");
        assertEquals(fail + activity.getString(R.string.msg_500), ShadowToast.getTextOfLatestToast());

        // A host that can't be resolved ends the toast with msg_UnknownHostException.
        activity.new checkVersionUpdateTask().execute("no-such-host.example", "12");
        finishBackgroundTasks();
        assertEquals(fail + activity.getString(R.string.msg_UnknownHostException), ShadowToast.getTextOfLatestToast());

        // Nothing listens on port 1, so the connection is refused and the toast carries
        // msg_exception_notice followed by the exception's class name.
        activity.new checkVersionUpdateTask().execute("app-api.example:1", "12");
        finishBackgroundTasks();
        String refused = ShadowToast.getTextOfLatestToast();
        assertTrue(refused, refused.startsWith(fail + activity.getString(R.string.msg_exception_notice) + "java.net.ConnectException"));

        int toasts = ShadowToast.shownToastCount();
        // With checkversionalready at 1, a JSON body without a version and an unlisted 404 show no
        // toast and start nothing, and the flag ends at 0.
        activity.checkversionalready = 1;
        task.onPostExecute("{\"message\":\"maintenance\"}");
        task.onPostExecute("404");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(0, activity.checkversionalready);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
