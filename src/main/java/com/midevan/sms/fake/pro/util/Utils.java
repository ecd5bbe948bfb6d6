/*
 * Shows a titled message dialog whose OK button only dismisses it; the context must be able to
 * host a dialog.
 */
package com.midevan.sms.fake.pro.util;

import android.app.AlertDialog;
import android.content.Context;

public class Utils {

	public static void alert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
