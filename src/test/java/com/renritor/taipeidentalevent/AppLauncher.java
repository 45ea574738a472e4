/*
 * Launches the app under Robolectric and prints its effects to the console. Nothing is asserted.
 * Background tasks wait on a paused executor until runAll, and each runAll is followed by idling
 * the main looper so that results posted back are shown before printing. The toast count is taken
 * before the token service starts, so the second printout shows only the toasts that the service
 * caused.
 */
package com.renritor.taipeidentalevent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import appapi.AppApiServer;

import java.util.List;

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
 * as the launcher would, and the token service as Firebase would, and prints what they show. Not a
 * test: run it with
 * mvn -B test -Dtest=AppLauncher [-Dtype=301] [-Dlatest=13 -Dlowest=13].
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads the latest and lowest properties and uses 12 for either one
        // when it is absent.
        AppApiServer server = new AppApiServer(Integer.getInteger("latest", 12), Integer.getInteger("lowest", 12));
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The type extra is added only when the property is set; a value that is not a number
        // makes parseInt throw and the run fails.
        if (System.getProperty("type") != null) {
            intent.putExtra("type", Integer.parseInt(System.getProperty("type")));
        }
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webview1);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        printToasts(0);
        // getNextStartedActivity removes each intent it returns, so the loop prints every started
        // activity once and stops at null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.getDataString());
        }

        int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        Robolectric.buildService(MyFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("token for the page: " + activity.my_androidjsinterface.getAndroidDeviceToken());
        printToasts(toasts);
        server.stop();
    }

    private static void printToasts(int from) {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(from, toasts.size())) {
            // The toast text is read by reflection from the shadow's text field.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }
}
