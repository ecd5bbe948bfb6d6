package com.midevan.sms.fake.pro.util;

import android.text.format.DateUtils;

import com.midevan.sms.fake.pro.App;

import java.util.Calendar;

public class TimeUtils {

	public static String formatTimeStampString(long when) {
		return formatTimeStampString(when, false);
	}

	/**
	 * The short form gives the time of day for today, month and day within this year, else the
	 * numeric date. The full form always gives the date and the time.
	 */
	public static String formatTimeStampString(long when, boolean fullFormat) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(when);
		Calendar now = Calendar.getInstance();

		int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
				| DateUtils.FORMAT_CAP_AMPM;
		if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
		} else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			flags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			flags |= DateUtils.FORMAT_SHOW_TIME;
		}
		if (fullFormat) {
			flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(App.getApp(), when, flags);
	}
}
