package com.midevan.sms.fake.pro.util;

import android.database.DatabaseUtils;

public class DBUtils {

	/** "(a) AND (b)"; when one side is empty, the other. */
	public static String concatenateWhere(String a, String b) {
		return DatabaseUtils.concatenateWhere(a, b);
	}
}
