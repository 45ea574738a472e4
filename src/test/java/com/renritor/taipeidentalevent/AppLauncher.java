package com.renritor.taipeidentalevent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import appapi.AppApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the API server stand-in (-Dlatest, -Dlowest: its versions), then the app in Robolectric
 * as the launcher would, and prints what it shows. Not a test: run it with
 * mvn -B test -Dtest=AppLauncher [-Dtype=301] [-Dlatest=13 -Dlowest=13].
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        AppApiServer server = new AppApiServer(Integer.getInteger("latest", 12), Integer.getInteger("lowest", 12));
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("type") != null) {
            intent.putExtra("type", Integer.parseInt(System.getProperty("type")));
        }
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webview1);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.getDataString());
        }
        server.stop();
    }
}
