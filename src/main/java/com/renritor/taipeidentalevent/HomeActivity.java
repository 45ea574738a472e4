/*
 * Hosts the app's single-page web UI from the bundled assets in a WebView and wires it to native
 * code. onCreate reads the installed versionCode and starts checkVersionUpdateTask, which fetches
 * the latest version on a background thread and then, back on the UI thread, reports errors or
 * prompts an update and may open the store listing. It then configures the WebView, registers
 * AndroidJsInterface under the name myjs1 before loading index.html, creates the notification
 * channel, and installs a client that hands web, phone and mail links to other apps. The bridge's
 * database is closed in onPause.
 */
package com.renritor.taipeidentalevent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeActivity extends AppCompatActivity {

    String error_msg;
    String TAG = "HomeActivity";
    WebView my_webview;

    AndroidJsInterface my_androidjsinterface;


    /**
     * Holds versionCode as decimal text, e.g. 12 becomes "12", and stays empty if the package
     * lookup fails; the version check sends it and compares the server's reply against it.
     */
    String current_versionCode = "";
    /**
     * Set to 1 when a check starts and back to 0 on most failure paths; it is read only in
     * onCreate.
     */
    int checkversionalready = 0;
    /**
     * Host name only; the task adds the https scheme and the API path.
     */
    String ip_str = "app-api.example";

    /**
     * The static block below loads native-lib when the class is initialised, before any call can
     * reach this method.
     */
    public native String stringFromJNI();

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Hides the support action bar when the theme provides one, leaving the screen to the
        // WebView.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        //check version
        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info = null;
        current_versionCode = "";
        try {
            info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            current_versionCode = "" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        checkversionalready = 0;
        // The flag is cleared on the line above, so every onCreate shows the notice and starts a
        // new check, including when a configuration change recreates the activity.
        if(checkversionalready == 0) {
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.msg_check_version), Toast.LENGTH_LONG).show();
            checkVersionUpdateTask checkversiontask = new checkVersionUpdateTask();
            // Params are (host, versionCode), read as params[0] and params[1] in doInBackground.
            checkversiontask.execute(ip_str, current_versionCode);
        }



        my_webview = findViewById(R.id.webview1);
        WebSettings mywebsetting = my_webview.getSettings();


        //set html cache setting , the follow three judgemnst is used to combine html cache and session cache.
        mywebsetting.setAppCachePath(getFilesDir().getAbsolutePath() + "/cache/");   //set APP cache directory
        mywebsetting.setAppCacheMaxSize(1024 * 1024 * 20);                      //set cache size
        mywebsetting.setAppCacheEnabled(false);                                  //set loading cache or not
        mywebsetting.setDomStorageEnabled(true);                                //enable html5 local storage while
        mywebsetting.setDatabaseEnabled(true);                                  //enable database storage

        // Needed both for the page's scripts and for the myjs1 bridge registered below.
        mywebsetting.setJavaScriptEnabled(true);  //enable JS

        //set cache mode
        // Uses cached resources whenever present, even if stale, and goes to the network only when
        // nothing is cached.
        mywebsetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mywebsetting.setUseWideViewPort(true);
        mywebsetting.setLoadWithOverviewMode(true);

        mywebsetting.setSupportZoom(true);
        mywebsetting.setBuiltInZoomControls(true);

        mywebsetting.setUseWideViewPort(true);

        mywebsetting.setLoadWithOverviewMode(true);
        mywebsetting.setSupportZoom(true);

        mywebsetting.setBuiltInZoomControls(true);
        mywebsetting.setDisplayZoomControls(false);

        my_webview.requestFocusFromTouch();
        // This default client is replaced by the custom one installed later in onCreate.
        my_webview.setWebViewClient(new WebViewClient());

        //load location javascript(create r);
        my_androidjsinterface = new AndroidJsInterface(this, my_webview);
        // Registered before loadUrl so the page's scripts can reach the bridge as window.myjs1
        // from the first load.
        my_webview.addJavascriptInterface(my_androidjsinterface, "myjs1");

        //load the webpage
        my_webview.loadUrl("file:///android_asset/www/index.html");


        //Firebase notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library

            CharSequence name = getString(R.string.default_notification_channel_name);
            String description = "預設";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id comes from the default_notification_channel_id string, and the channel is
            // created with high importance.
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel delChannel = notificationManager.getNotificationChannel(getString(R.string.default_notification_channel_name));
            if (delChannel != null) {
                notificationManager.deleteNotificationChannel(getString(R.string.default_notification_channel_name));
            }
            notificationManager.createNotificationChannel(channel);
        }



        //使用WebViewClient的处理
        // override the webview request about
        my_webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在这里拦截url
                Uri uri = Uri.parse(url);
                // The js scheme is consumed here and never loaded; the authority only decides
                // whether the log line is printed.
                if(uri.getScheme().equals("js")){
                    if(uri.getAuthority().equals("webview")){
                        System.out.println("js调用了Android的方法");
                    }
                    return true;

                }else if (uri.getScheme().equals("http") || uri.getScheme().equals("https") ){

                    // http and https links are handed to another activity such as a browser, so
                    // web pages reached by tapping links never load inside this WebView.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;

                } else if (uri.getScheme().equals("tel") ){
                    // Opens the dialer prefilled with the number instead of placing a call; if no
                    // app handles it, the error is logged and the link is still consumed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;

                } else if (uri.getScheme().equals("mailto") ){
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Any other scheme, such as file links between asset pages, falls through to the
                // default handling and loads in the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        //NotificationReceiver
        Bundle bundle =  getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so a launch without this extra keeps the
            // plain index page.
            int val = bundle.getInt("type");

            // Replaces the load started above with the page's notifications route.
            if (val == 301 ) {
                // redirect
                my_webview.loadUrl("file:///android_asset/www/index.html#/notifications");
            }


        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is claimed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

       // Released on every pause, while the bridge object itself stays registered with the
       // WebView.
       if ( my_androidjsinterface != null)
            my_androidjsinterface.closeDbHelper();
    }

    //Links to Google Play to update the apk file
    private void go2GooglePlay(){
        //Get package name here
        String pkgName = getPackageName();
        // Tries the market scheme first; if no installed app handles it, the same listing opens at
        // its https address instead.
        try {
            //Direct go to Google Play
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + pkgName));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            //Did not have Google Play installed, open through browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + pkgName));
            startActivity(intent);
        }
    }

    /**
     * Fetches the server's version record off the UI thread and returns one string for
     * onPostExecute to classify: the response body on HTTP 200, the status code as text otherwise,
     * or the exception's toString when the request fails.
     */
    class checkVersionUpdateTask extends AsyncTask<String, Void, String> {

        private Exception exception;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            checkversionalready = 1;

            String ip_str = params[0];
            String current_version = params[1];

            try {

                error_msg = "";

                String req_string;
                req_string = "v=" + current_version + "&t=i" ;

                URL url = new URL("https://"+ ip_str + "/api/v2/App/CheckVersion?" + req_string);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                String resp_string = "";

                try {

                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

                    int status_code = urlConnection.getResponseCode();
                    Log.i("STATUS", String.valueOf(status_code));

                    if (status_code == HttpURLConnection.HTTP_OK)
                    {
                        Log.i("MSG" , urlConnection.getResponseMessage());
                    }
                    else
                    {
                        // E.g. a 401 reply returns "401", which onPostExecute matches by exact
                        // text.
                        return String.valueOf(status_code);
                    }


                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Each line keeps a trailing newline, which JSON parsing ignores.
                        stringBuilder.append(line + "\n");
                    }

                    reader.close();
                    resp_string = stringBuilder.toString();
                    return resp_string;

                } finally {
                    // Runs on every return path, including the early status-code return.
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("checkVersionUpdateTask", e.toString());
                // The text starts with the exception's class name, e.g.
                // java.net.UnknownHostException: followed by details, which the contains checks in
                // onPostExecute rely on.
                return e.toString();
            }

        }

        /**
         * Runs on the UI thread; each failure branch shows a toast, resets checkversionalready and
         * returns before any JSON parsing.
         */
        @Override
        protected void onPostExecute(final String result) {

            if (result == null) {
                // Falls back to the generic failure text when no message was recorded.
                if (error_msg.equals("")) error_msg = getApplicationContext().getResources().getString(R.string.msg_check_version_fail);
                Toast.makeText(HomeActivity.this, error_msg, Toast.LENGTH_SHORT).show();

                checkversionalready = 0;

                return;
            } else
            {
                if (result.equals("401"))
                {
                    Toast.makeText(HomeActivity.this, getApplicationContext().getResources().getString(R.string.msg_check_version_fail) + getApplicationContext().getResources().getString(R.string.msg_401), Toast.LENGTH_LONG).show();

                    checkversionalready = 0;
                    return;
                }

                if (result.equals("403"))
                {
                    Toast.makeText(HomeActivity.this, getApplicationContext().getResources().getString(R.string.msg_check_version_fail) + getApplicationContext().getResources().getString(R.string.msg_403), Toast.LENGTH_LONG).show();

                    checkversionalready = 0;
                    return;
                }

                if (result.equals("500"))
                {
                    Toast.makeText(HomeActivity.this, getApplicationContext().getResources().getString(R.string.msg_check_version_fail) + getApplicationContext().getResources().getString(R.string.msg_500), Toast.LENGTH_LONG).show();

                    checkversionalready = 0;
                    return;
                }

                // Must come before the broader Exception test below, which would also match this
                // text and show the generic notice instead.
                if (result.contains("java.net.UnknownHostException"))
                {
                    Toast.makeText(HomeActivity.this, getApplicationContext().getResources().getString(R.string.msg_check_version_fail) + getApplicationContext().getResources().getString(R.string.msg_UnknownHostException), Toast.LENGTH_LONG).show();

                    checkversionalready = 0;
                    return;
                }

                // Catches any other failure text from doInBackground and appends that raw text to
                // the notice.
                if (result.contains("Exception"))
                {
                    Toast.makeText(HomeActivity.this, getApplicationContext().getResources().getString(R.string.msg_check_version_fail) + getApplicationContext().getResources().getString(R.string.msg_exception_notice) + result, Toast.LENGTH_LONG).show();

                    checkversionalready = 0;
                    return;
                }


                try {
                    // A status code other than 401, 403 or 500, e.g. "404", also reaches here,
                    // fails to parse and ends in the JSONException branch.
                    JSONObject json_response = new JSONObject(new JSONTokener(result));
                    String result_version = json_response.getString("version");

                    // Compares as strings, so any difference prompts an update, including a server
                    // version lower than the installed one, e.g. local "12" against server "11".
                    if ( ! result_version.equals(current_versionCode))
                    {
                        Toast.makeText(HomeActivity.this,
                                R.string.msg_need_update_app,
                                Toast.LENGTH_LONG).show();

                        // Only a true mustBeUpdated opens the store; otherwise the toast is the
                        // only prompt, and a missing key throws JSONException.
                        if (json_response.getBoolean("mustBeUpdated"))
                            go2GooglePlay();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("CheckSetting", e.getMessage());

                    checkversionalready = 0;
                }
            }

        }

    }

}
