/*
 * Reports whether a package name contains "com.ow." anywhere, and treats null or empty as false.
 */
package com.midevan.sms.fake.pro.util;

import android.text.TextUtils;

public class OWUtils {

	public static boolean isOWApp(String packageName) {
		return TextUtils.isEmpty(packageName) ? false : packageName
				.contains("com.ow.");
	}
}
