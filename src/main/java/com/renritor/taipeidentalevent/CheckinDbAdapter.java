/*
 * Wraps a single SQLite table, my_storage in checkin.db, that holds text values addressed by a
 * (myflag, mykey) pair plus a creation time. Callers must call open() before any query method,
 * since db is only assigned there, and close() releases the helper's connection until the next
 * open(). The schema has no uniqueness constraint on the pair, so update and delete act on every
 * matching row and a lookup may see several.
 */
package com.renritor.taipeidentalevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.util.Date;

public class CheckinDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_MYFLAG = "myflag";
    public static final String KEY_MYKEY = "mykey";
    public static final String KEY_MYVALUE = "myvalue";
    public static final String KEY_CREATEDON = "createdon";


    /**
     * createdon holds milliseconds since the epoch, as written by insertMyValueDB.
     */
    private static final String DATABASE_CREATE_valuestorage =
            "create table my_storage(_id INTEGER PRIMARY KEY," +
                    "myflag TEXT not null," +
                    "mykey TEXT not null ," +
                    "myvalue TEXT ," +
                    "createdon INTEGER);";

    private static final String DATABASE_NAME = "checkin.db";
    private static final String DATABASE_TABLE_valuestorage = "my_storage";

    /**
     * Raising this makes onUpgrade run on existing installs, which drops and recreates the table
     * and so loses every stored value.
     */
    private static final int DATABASE_VERSION = 9;

    public static String[][] UserList;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    String dbfilename = Environment.getExternalStorageDirectory() + "/checkin_trackA.db";
    private Context mCtx = null;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_valuestorage);

        }

        /**
         * Any version change discards all data instead of migrating it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS  my_storage");

            onCreate(db);
        }
    }

    public CheckinDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public CheckinDbAdapter open() throws SQLException {
        // The first call builds the helper; later calls reuse it, and getWritableDatabase returns
        // the open database or reopens it after close().
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(mCtx);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Needs a prior open(), since dbHelper is created there.
     */
    public void close() {
        dbHelper.close();
    }

    public void deleteDB() {
        db.execSQL("drop table " + DATABASE_TABLE_valuestorage + " ; ");
    }

// ----------------------------------------------------------------------------------------------
// insert , get, delete , update

    public Cursor getMyValueDB(String myflag, String mykey) throws SQLException {

        // A distinct query returning _id and myvalue for rows that match both the flag and the
        // key; the cursor is moved to its first row here, and an empty result gives a cursor with
        // count 0.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE_valuestorage, new String[]{
                                KEY_ROWID,
                                KEY_MYVALUE
                        }, KEY_MYFLAG + "=?"
                                + " and " + KEY_MYKEY + "=? ",
                        new String[]{
                                myflag,
                                mykey
                        }, null, null, null, null);


        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public int insertMyValueDB(String myflag ,String mykey, String myvalue) {
        int returnstatus = 0;
        Date currdate = new Date();

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_MYFLAG, myflag);
        initialValues.put(KEY_MYKEY, mykey);
        initialValues.put(KEY_MYVALUE, myvalue);
        // Records the current time in epoch milliseconds.
        initialValues.put(KEY_CREATEDON, currdate.getTime());

        long insertResult = db.insert(DATABASE_TABLE_valuestorage, null, initialValues);


        // insert reports failure as -1; this maps that to 0 and any new row id to 1.
        if (insertResult != -1 ) {
            returnstatus = 1;
        } else
            returnstatus  = 0;

        return returnstatus;

    }


    public boolean deletetoDB(long rowId) {

        // Returns true when at least one row with that _id was removed.
        return db.delete(DATABASE_TABLE_valuestorage, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public int deleteMyValueDB(String myflag,String mykey) {

        return db.delete(DATABASE_TABLE_valuestorage, KEY_MYFLAG + "=?"
                + " and " + KEY_MYKEY + "=? ",
                new String[]{
                        myflag,
                        mykey
                });
    }

    public int deleteAllValueDB() {

        // A where clause of 1 matches every row, so the call empties the table and still returns
        // the number of rows removed.
        return db.delete(DATABASE_TABLE_valuestorage, "1",null);
    }


    /**
     * Changes only myvalue, leaving createdon at its insert time, and returns how many rows
     * matched.
     */
    public int updateMyValueDB(String myflag, String mykey, String myvalue)  {

        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_MYVALUE, myvalue);

        return db.update(DATABASE_TABLE_valuestorage, updateValues, KEY_MYFLAG + "=?"
                + " and " + KEY_MYKEY + "=? "
                , new String[]{myflag,mykey});


    }

}
