package com.renritor.taipeidentalevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

    @Before
    public void holdBackgroundTasks() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private HomeActivity start(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void startLoadsThePageWithTheBridge() {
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
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.org/a"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0227001234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "js://webview?arg=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/index.html#/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void optionsMenuInflatesAndConsumesSettings() {
        HomeActivity activity = start(null);
        RoboMenu menu = new RoboMenu(activity);

        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
