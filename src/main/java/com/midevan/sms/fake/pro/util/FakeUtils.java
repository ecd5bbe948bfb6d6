/*
 * Helpers that cancel a scheduled send alarm for a message URI, read a message's date column, and
 * pick an icon for notifications. cancelAlarmTimed rebuilds the intent aimed at CoreService so
 * that AlarmManager can match the pending alarm. queryDate reads Fake.DATE through SqliteWrapper.
 * getNotificationIconRes borrows the system messaging app's icon when that app can be resolved.
 */
package com.midevan.sms.fake.pro.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.midevan.sms.fake.pro.App;
import com.midevan.sms.fake.pro.DevConfig;
import com.midevan.sms.fake.pro.R;
import com.midevan.sms.fake.pro.provider.Fake;
import com.midevan.sms.fake.pro.trans.CoreService;

import java.util.List;

public class FakeUtils {
	/**
	 * AlarmManager.cancel removes only an alarm whose PendingIntent matches this one: request code
	 * 0, and an intent with the same component, action ACTION_SEND and data uri. If any of these
	 * differ from when the alarm was set, nothing is cancelled.
	 */
	public static void cancelAlarmTimed(Uri uri) {
		Context context = App.getApp();
		Intent intent = new Intent(context, CoreService.class);
		intent.setAction(CoreService.ACTION_SEND);
		intent.setData(uri);

		AlarmManager am = SysUtils.getAlarmManager();
		am.cancel(PendingIntent.getService(context, 0, intent, 0));
	}
	
	/**
	 * A null uri throws IllegalArgumentException. A null cursor, no rows or a read error returns
	 * 0. Otherwise the Fake.DATE value of the first row is returned.
	 */
	public static long queryDate(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}
		Cursor cursor = SqliteWrapper.query(App.getApp(), uri, new String[] { Fake.DATE }, null, null, null);
		if (cursor == null) {
			return 0;
		}
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} catch (Exception e) {
			if (DevConfig.DEBUG) {
				e.printStackTrace();
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	/**
	 * Tries the com.android.mms conversation list first and then its compose screen, and uses the
	 * icon of the first match. If neither resolves, the app's own stat_notify_sms drawable is
	 * used.
	 */
	public static Drawable getNotificationIconRes() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList"));
		List<ResolveInfo> resolves = SysUtils.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (resolves == null || resolves.size() < 1) {
			intent.setComponent(new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"));
			resolves = SysUtils.getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
		}

		Drawable drawable;
		if (!resolves.isEmpty()) {
			drawable = resolves.get(0).loadIcon(SysUtils.getPackageManager());
		} else {
			Resources res = App.getApp().getResources();
			drawable = res.getDrawable(R.drawable.stat_notify_sms);
		}

		return drawable;
	}
}
