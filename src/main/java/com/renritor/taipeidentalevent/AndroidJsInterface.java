/*
 * Bridges the WebView page's JavaScript to a local SQLite key-value store and to device
 * identifiers. Each storage method first makes sure the CheckinDbAdapter exists and is open,
 * because the hosting activity closes it in onPause, then runs one query and returns a row count
 * or a value to the page. saveMyValue acts as an upsert by calling getMyValue first and then
 * choosing update or insert. The push token handed to the page is read from the same preferences
 * file and key that the Firebase token service writes.
 */
package com.renritor.taipeidentalevent;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

//analysis JS during web load
// JS to Java
public class AndroidJsInterface {
    /**
     * Created and opened in the constructor; each bridge method still calls open() again before
     * using it.
     */
    CheckinDbAdapter mDbHelper;

    Context context;
    WebView my_webview;

    SharedPreferences pref_mysettings;
    public static final String PREF = "Pref_setting";
    public static final String PREF_NOTIFYTOKEN = "Pref_notifytoken";
    String pref_notifytoken;

    public static String[][] ImportUserList;

    public void closeDbHelper() {
        // Closes the database; the next bridge call reopens it.
        mDbHelper.close();
    }

    /**
     * Opens the database at once and loads the preferences file that the token service writes the
     * push token into.
     */
    public AndroidJsInterface(Context mContext, WebView webview)
    {
        context = mContext;
        my_webview = webview;
        mDbHelper = new CheckinDbAdapter(context);
        mDbHelper.open();
        pref_mysettings = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Returns the updated-row count when the (myflag, mykey) pair already exists, otherwise 1 or 0
     * from the insert; e.g. saving a new pair returns 1, and saving the same pair again returns 1
     * from the update.
     */
    @JavascriptInterface
    public int saveMyValue(String myflag , String mykey , String myvalue , String uuid )
                {
                    System.out.println("JS调用了Android的saveMyValue方法");

                    if(mDbHelper == null)
                    {
                        mDbHelper = new CheckinDbAdapter(context);
                        mDbHelper.open();
                    }
                    else {
                        mDbHelper.open();
                    }

                    // Null here means no row exists for the pair, which keeps each pair to one row
                    // as long as writes go through this method; the lookup also shows getMyValue's
                    // toast.
                    String check_String = this.getMyValue(myflag , mykey, null);

                    if(check_String != null)
                    {
                        return mDbHelper.updateMyValueDB(myflag, mykey, myvalue);
                    }
                    else
                    {
                        return mDbHelper.insertMyValueDB(myflag, mykey, myvalue);
                    }
                }

    /**
     * Reads only the first matching row's myvalue and returns null, not an empty string, when the
     * pair is absent; a toast is shown in both cases.
     */
    @JavascriptInterface
    public String getMyValue( String myflag  , String mykey , String uuid )
    {
        System.out.println("JS调用了Android的 getMyValue 方法");

        String value= "";
        if(mDbHelper == null)
        {
            mDbHelper = new CheckinDbAdapter(context);
            mDbHelper.open();
        }
        else {
            mDbHelper.open();
        }
        Cursor cur= mDbHelper.getMyValueDB(myflag, mykey);
        cur.moveToFirst();

        if(cur.getCount() == 0)
        {
            cur.close();
            Toast.makeText(context , "沒有資料" ,Toast.LENGTH_SHORT).show();
            return null;
        }
        else
        {

            value = value + cur.getString(cur.getColumnIndex("myvalue"));
            cur.close();

            Toast.makeText(context , "有資料 : " + value ,Toast.LENGTH_SHORT).show();
            return value;
        }
    }

    /**
     * Removes every stored row, whatever its flag, and returns how many rows were deleted.
     */
    @JavascriptInterface
    public int deleteAll( String uuid )
    {
        System.out.println("JS调用了Android的 deleteaall 方法");

        if(mDbHelper == null)
        {
            mDbHelper = new CheckinDbAdapter(context);
            mDbHelper.open();
        }
        else {
            mDbHelper.open();
        }
        int returnstatus = mDbHelper.deleteAllValueDB();
        Toast.makeText(context , "資料清除" ,Toast.LENGTH_SHORT).show();
        return returnstatus;
    }

    /**
     * Deletes every row matching both myflag and mykey and returns the count, which is 0 if none
     * matched.
     */
    @JavascriptInterface
    public int deleteMyValue(String myflag , String mykey , String uuid)
    {
        System.out.println("JS调用了Android的 deleteaall 方法");

        if(mDbHelper == null)
        {
            mDbHelper = new CheckinDbAdapter(context);
            mDbHelper.open();
        }
        else {
            mDbHelper.open();
        }
        int returnstatus = mDbHelper.deleteMyValueDB(myflag , mykey);
        Toast.makeText(context , "資料清除" ,Toast.LENGTH_SHORT).show();
        return returnstatus;
    }


    /**
     * Prefers Build.SERIAL and falls back to the secure ANDROID_ID only when the serial reads as
     * the literal text unknown.
     */
    @JavascriptInterface
    public String getAndroidDeviceID()
    {
        String mDeviceID = android.os.Build.SERIAL ;
        if(mDeviceID.equals("unknown"))
            mDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return mDeviceID;
    }

    /**
     * Returns an empty string until the token service has stored a token.
     */
    @JavascriptInterface
    public String getAndroidDeviceToken()
    {
        pref_notifytoken = pref_mysettings.getString(PREF_NOTIFYTOKEN, "");

        return pref_notifytoken;
    }


}
