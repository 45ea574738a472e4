/*
 * Keeps the push token stored on the device and on the API server in step with the one Firebase
 * issues. On each token refresh it reads the previous token from the shared preferences file that
 * AndroidJsInterface also reads, stores the new one, and starts updateTokenTask to POST both
 * tokens to the server. The task returns the response body, a status message or an exception text,
 * and onPostExecute turns failures and a non-zero status in the JSON reply into toasts.
 * showToastfromService posts those toasts to the main looper.
 */
package com.renritor.taipeidentalevent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    String ip_str = "app-api.example";

    SharedPreferences pref_mysettings;
    /**
     * Must match AndroidJsInterface.PREF and PREF_NOTIFYTOKEN, since the page reads the token that
     * this service stores.
     */
    public static final String PREF = "Pref_setting";
    public static final String PREF_NOTIFYTOKEN = "Pref_notifytoken";
    String pref_notifytoken ;

    String TAG = "FirebaseInstanceId";
    String refreshedToken = "" ;

    public MyFirebaseInstanceIdService() {
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        //get the old token
        pref_mysettings = getSharedPreferences(PREF, MODE_PRIVATE);
        // On the first refresh nothing is stored yet, so the expired token sent to the server is
        // the empty string.
        pref_notifytoken = pref_mysettings.getString(PREF_NOTIFYTOKEN, "");

        //rewrite the old token
        pref_mysettings.edit()
                .putString(PREF_NOTIFYTOKEN, refreshedToken)
                .commit();

        //Update the new device token to the server
        updateTokenTask updateTokenTaskInstance = new updateTokenTask();
        // commit() above has already written the token synchronously before this upload starts.
        // Params are (expiredToken, newToken): the old token read above, then the new one.
        updateTokenTaskInstance.execute(pref_notifytoken, refreshedToken);
    }

    /**
     * Posts to the main looper, so the toast is shown on the main thread whichever thread calls
     * this.
     */
    private void showToastfromService(final String str) {
        Handler handler_tmp = new Handler(Looper.getMainLooper());
        handler_tmp.post(new Runnable(){
            public void run(){
                Context appcontext = getApplicationContext();
                Toast.makeText(appcontext, str, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Takes (expiredToken, newToken), sends them as one JSON object, and hands back a single
     * result string that onPostExecute classifies.
     */
    class updateTokenTask extends AsyncTask<String, Void, String> {

        private Exception exception;
        /**
         * Starts empty and is overwritten by each error branch before its toast.
         */
        private String error_msg = "";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            String expiredToken = params[0];
            String newToken = params[1];

            try {

                URL url = new URL("https://"+ ip_str +"/api/v1/devicetoken");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                String resp_string = "";

                try {

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json-patch+json;charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    // setDoOutput(true) is required before getOutputStream below, which would
                    // otherwise throw.
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    //Json Modification
                    JSONObject json_info = new JSONObject();
                    json_info.put("deviceType", "android");
                    json_info.put("expiredToken", expiredToken);
                    // The body carries deviceType android plus both tokens.
                    json_info.put("newToken", newToken);

                    DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());

                    // Encoded as UTF-8 to match the charset declared in Content-Type.
                    byte[] outputBytes = json_info.toString().getBytes("UTF-8");
                    os.write(outputBytes);

                    os.flush();
                    os.close();

                    // Reading the response code completes the request after the body has been
                    // written and closed.
                    int status_code = urlConnection.getResponseCode();
                    Log.i("STATUS", String.valueOf(status_code));

                    if (status_code == HttpURLConnection.HTTP_OK) {


                    } else {
                        Log.i("Server Exception:", "updateTokenTask" + String.valueOf(status_code));
                        // For example, a 400 reply returns "Server Exception: 400".
                        return "Server Exception: " + String.valueOf(status_code);
                    }


                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }

                    reader.close();
                    resp_string = stringBuilder.toString();
                    return resp_string;

                } finally {
                    // Disconnects on every path, including the early return for a non-200 status.
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("RetrieveInitTask", e.toString());
                // Exception text, e.g. java.net.UnknownHostException followed by details, is what
                // the contains checks in onPostExecute look for.
                return e.toString();
            }

        }

        @Override
        protected void onPostExecute(final String result) {

            if (result == null) {
                if (error_msg.equals(""))error_msg = "";
                showToastfromService("response is null : " + error_msg);
                return;
            } else
            {
                if (result.equals("400"))
                {
                    error_msg = getApplicationContext().getResources().getString(R.string.msg_400);
                    showToastfromService("response is null : " + error_msg);
                    return;
                }

                if (result.equals("500"))
                {
                    error_msg = getApplicationContext().getResources().getString(R.string.msg_500);
                    showToastfromService("response is null : " + error_msg);
                    return;
                }

                // Tested before the broader Exception check, which would also match this text.
                if (result.contains("java.net.UnknownHostException"))
                {
                    error_msg = getApplicationContext().getResources().getString(R.string.msg_UnknownHostException);
                    showToastfromService("response is null : " + error_msg);
                    return;
                }

                // Matches both exception texts and the "Server Exception: " strings built for
                // non-200 replies, so those show the generic notice.
                if (result.contains("Exception"))
                {
                    error_msg = getApplicationContext().getResources().getString(R.string.msg_exception_notice);
                    showToastfromService("response is null : " + error_msg);
                    return;
                }


                Log.i("INFO", result);




                try {
                    JSONObject json_response = new JSONObject(result);
                    // A 200 reply must carry an integer status; 0 means success and shows nothing,
                    // any other value shows errorNo and message joined by a dash, e.g. 7 and
                    // Invalid token give 7-Invalid token.
                    int status = json_response.getInt("status");

                    if (status == 0) {

                    } else {
                        error_msg = json_response.getString("errorNo") + "-" + json_response.getString("message");
                        showToastfromService("response is null : " + error_msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures, including a missing status, errorNo or message key, are only
                    // logged and show no toast.
                    Log.i("PullDataTask", e.getMessage());
                }
            }

        }

    }

}
