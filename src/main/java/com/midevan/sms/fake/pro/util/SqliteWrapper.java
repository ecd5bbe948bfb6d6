/*
 * Wraps the content resolver's query, insert and delete so that an SQLiteException from the
 * provider is logged with its URI and turned into null or 0. Callers must treat null or 0 as
 * failure. Other exceptions are not caught and still reach the caller.
 */
package com.midevan.sms.fake.pro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.midevan.sms.fake.pro.Log;

/**
 * Content resolver calls that log an SQLiteException and answer null (or 0) instead of throwing.
 */
public final class SqliteWrapper {

	public static Cursor query(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		try {
			return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			Log.e("query " + uri + ": " + e);
			// A null here looks the same as a provider that returned no cursor.
			return null;
		}
	}

	public static Uri insert(Context context, Uri uri, ContentValues values) {
		try {
			return context.getContentResolver().insert(uri, values);
		} catch (SQLiteException e) {
			Log.e("insert " + uri + ": " + e);
			return null;
		}
	}

	public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
		try {
			return context.getContentResolver().delete(uri, where, selectionArgs);
		} catch (SQLiteException e) {
			Log.e("delete " + uri + ": " + e);
			// 0 is also the count for "nothing matched", so a failure reads as no rows deleted.
			return 0;
		}
	}
}
