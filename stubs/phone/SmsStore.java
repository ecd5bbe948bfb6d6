/*
 * Stand-in for the phone's SMS store, which Robolectric lacks: content://sms, and
 * content://mms-sms/threadID that Telephony.Threads asks for a conversation's thread, backed by
 * SQLite. The start and the tests register it for both authorities; on a phone it is the system's,
 * so the app's manifest never declares it.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.TreeSet;

public class SmsStore extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = openHelper(getContext(), "sms_store.db",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, read INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT,"
                        + " error_code INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)");
        return true;
    }

    /** A database that the statements create on first open. */
    static SQLiteOpenHelper openHelper(Context context, String name, final String... schema) {
        return new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority())) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { threadId(uri) });
            return cursor;
        }
        if (uri.getPathSegments().size() > 0) {
            String[] id = new String[] { String.valueOf(ContentUris.parseId(uri)) };
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        }
        Cursor cursor = mHelper.getReadableDatabase().query("sms", projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** The same set of recipients, in any order, always gets the same thread. */
    private long threadId(Uri uri) {
        String key = TextUtils.join(" ", new TreeSet<String>(uri.getQueryParameters("recipient")));
        return idFor(mHelper.getWritableDatabase(), "threads", "recipient_ids", key);
    }

    /** The _id of the row whose column holds the value, made on first use. */
    static long idFor(SQLiteDatabase db, String table, String column, String value) {
        long id = DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(_id), 0) FROM " + table + " WHERE " + column + "=?", new String[] { value });
        if (id == 0) {
            ContentValues values = new ContentValues();
            values.put(column, value);
            id = db.insert(table, null, values);
        }
        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert("sms", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
