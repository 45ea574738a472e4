/*
 * Checks the token service. Starting it must store the refreshed token where the page's bridge
 * reads it and report that token to the local API server, which drops the old token.
 * updateTokenTask failures must toast "response is null :" followed by the reason. A new server
 * and service are made before each test, and the server is stopped after it. The task's work runs
 * only through finishBackgroundTasks, which runs the paused executor and then idles the main
 * looper.
 */
package com.renritor.taipeidentalevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import appapi.AppApiServer;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    private final PausedExecutorService background = new PausedExecutorService();
    private AppApiServer server;
    private ServiceController<MyFirebaseInstanceIdService> controller;
    private MyFirebaseInstanceIdService service;

    @Before
    public void startServerAndService() throws Exception {
        // Set before the service is created, so its tasks queue on this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new AppApiServer(12, 12);
        controller = Robolectric.buildService(MyFirebaseInstanceIdService.class).create();
        service = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void finishBackgroundTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshedTokenIsStoredForThePageAndReplacesTheOldOneOnTheServer() {
        // The old token is saved both in preferences and on the server, so the test can tell
        // whether the refresh replaces it or adds a second entry.
        service.getSharedPreferences("Pref_setting", Context.MODE_PRIVATE).edit()
                .putString("Pref_notifytoken", "old-token").commit();
        server.tokens().put("old-token", "android");

        controller.startCommand(0, 1);
        finishBackgroundTasks();
        // A successful report shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        String token = FirebaseInstanceId.getInstance().getToken();
        WebView webView = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.webview1);
        AndroidJsInterface page = (AndroidJsInterface) shadowOf(webView).getJavascriptInterface("myjs1");
        assertEquals(token, page.getAndroidDeviceToken());
        // The server now holds only the new token, with device type android, so old-token was
        // removed rather than kept.
        assertEquals(Collections.singletonMap(token, "android"), server.tokens());
    }

    @Test
    public void refusedOrFailedReportsToastTheirReason() {
        // Empty arguments reach the server, which refuses an empty newToken with error 2. The
        // toast joins the error number and message with a hyphen.
        service.new updateTokenTask().execute("", "");
        finishBackgroundTasks();
        assertEquals("response is null : 2-newToken is empty", ShadowToast.getTextOfLatestToast());

        // Setting ip_str to a name that can't be resolved gives the msg_UnknownHostException text.
        service.ip_str = "no-such-host.example";
        service.new updateTokenTask().execute("", "token");
        finishBackgroundTasks();
        assertEquals("response is null : " + service.getString(R.string.msg_UnknownHostException),
                ShadowToast.getTextOfLatestToast());

        // With the server stopped, the connection fails and only msg_exception_notice follows the
        // prefix. Unlike the version check's toast, no exception name is added.
        server.stop();
        service.ip_str = "app-api.example";
        service.new updateTokenTask().execute("", "token");
        finishBackgroundTasks();
        assertEquals("response is null : " + service.getString(R.string.msg_exception_notice),
                ShadowToast.getTextOfLatestToast());
    }
}
