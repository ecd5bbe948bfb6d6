/*
 * Opens the FAKE.db SQLite database through one process-wide helper and creates the FAKE_MESSAGE
 * table the first time it is opened. FakeProvider keeps the helper from getInstance, while the
 * static getters let other code reach the same database through the application context.
 */
package com.midevan.sms.fake.pro.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.Log;

public class FakeHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "FAKE.db";
    static final int DATABASE_VERSION = 1;

    /**
     * Created lazily and kept for the life of the process, so every caller shares one helper and
     * its open connection.
     */
    private static FakeHelper mInstance = null;

    private FakeHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling this for the first time cannot each build a helper; the
     * context passed on later calls is ignored.
     */
    public static synchronized FakeHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FakeHelper(context);
        }
        
        return mInstance;
    }

    public static SQLiteDatabase getWritableDB() {
        Context context = App.getApp();
        return getInstance(context).getWritableDatabase();
    }

    public static SQLiteDatabase getReadableDB() {
        Context context = App.getApp();
        return getInstance(context).getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("db:" + db);
        createFakeMessageTable(db);
    }

    /**
     * Nothing is migrated; raising DATABASE_VERSION would call this with the old table left as it
     * is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
    }

    private void createFakeMessageTable(SQLiteDatabase db) {
        Log.d(null);
        // Column defaults follow Fake.Type: a row inserted without type is an inbox message, one
        // without show_notification shows a notification, and one without date gets 0.
        db.execSQL(
                "CREATE TABLE FAKE_MESSAGE (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "recipients TEXT," +
                        "body TEXT," +
                        "date INTEGER DEFAULT 0," +
                        "type INTEGER DEFAULT 1," +
                        "show_notification INTEGER DEFAULT 1" +
                        ");");
    }
}
