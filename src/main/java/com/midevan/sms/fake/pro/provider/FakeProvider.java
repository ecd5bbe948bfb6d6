/*
 * Exposes the FAKE_MESSAGE table as a content provider under Fake.AUTHORITY. The bare authority
 * URI addresses the whole table, and an appended numeric id narrows query, update and delete to
 * that row by joining an _id clause onto the caller's selection. Writes that change at least one
 * row notify observers of the request URI, and query cursors watch Fake.CONTENT_URI so they can
 * refresh. The database comes from the shared FakeHelper taken in onCreate.
 */
package com.midevan.sms.fake.pro.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.midevan.sms.fake.pro.Log;
import com.midevan.sms.fake.pro.util.DBUtils;

public class FakeProvider extends ContentProvider {

    public static final String TABLE_NAME = "FAKE_MESSAGE";

    /**
     * Any unmatched URI gives NO_MATCH and falls to the default branch.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes: 0 for the bare table URI, 1 for the table URI followed by a numeric id.
     */
    private static final int FAKE_MESSAGE_ALL = 0;
    private static final int FAKE_MESSAGE_ALL_ID = 1;

    static {
        sURLMatcher.addURI(Fake.AUTHORITY, null, FAKE_MESSAGE_ALL);
        // "#" matches only a numeric segment, so a non-numeric last segment gives NO_MATCH.
        sURLMatcher.addURI(Fake.AUTHORITY, "#", FAKE_MESSAGE_ALL_ID);
    }

    private FakeHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        Log.d(null);
        mOpenHelper = FakeHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String groupBy = null;
        String having = null;
        final String tableName = TABLE_NAME;

        switch (sURLMatcher.match(uri)) {
            case FAKE_MESSAGE_ALL:
                break;
            case FAKE_MESSAGE_ALL_ID:
                String idStr = uri.getLastPathSegment();
                // The id comes from the last path segment; for a URI ending in /5 the caller's
                // selection is joined with _id=5, so the caller's own filters still apply.
                selection = DBUtils.concatenateWhere(selection, "_id="
                        + idStr);
                break;
            default:
                throw new IllegalArgumentException("unknow uri:" + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor ret = db.query(tableName, projection, selection, selectionArgs,
                groupBy, having, sortOrder,
                null);

        // Cursors watch the base URI, so they can refresh after the notifications that insert,
        // update and delete send.
        ret.setNotificationUri(getContext().getContentResolver(),
                Fake.CONTENT_URI);
        return ret;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        switch (sURLMatcher.match(uri)) {
            case FAKE_MESSAGE_ALL:
                break;
            case FAKE_MESSAGE_ALL_ID:
                String idStr = uri.getLastPathSegment();
                where = DBUtils.concatenateWhere(where, "_id=" + idStr);
                break;
            // Unlike query and update, an unknown URI is not rejected here; the delete runs with
            // the caller's where clause unchanged.
            default:
                break;
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null where clause deletes every row; the returned count decides whether observers are
        // notified.
        count = db.delete(TABLE_NAME, where, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The URI is not matched here, so every insert goes into the same table;
        // SQLiteDatabase.insert returns -1 on failure, which skips the notification.
        long rowId = db.insert(TABLE_NAME, null, values);
        if (rowId > 0) {
            notifyChange(uri);
        }

        // Builds the single-row form matched by "#", for example a URI ending in /12 for rowId 12.
        Uri newUri = Uri.withAppendedPath(Fake.CONTENT_URI,
                Long.toString(rowId));

        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        int count = 0;
        switch (sURLMatcher.match(uri)) {
            case FAKE_MESSAGE_ALL:
                break;
            case FAKE_MESSAGE_ALL_ID:
                String idStr = uri.getLastPathSegment();
                where = DBUtils.concatenateWhere(where, "_id=" + idStr);
                break;
            default:
                throw new IllegalArgumentException("unknow uri:" + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        count = db.update(TABLE_NAME, values, where, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    private void notifyChange(Uri uri) {
        // A null observer argument means no registered observer is left out of the notification,
        // including cursors returned by query.
        getContext().getContentResolver().notifyChange(uri, null);
    }

}
