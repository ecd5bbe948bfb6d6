/*
 * Static helpers that reach resources and system services through the application context from
 * App.getApp(). They work without an Activity, but the App instance must already exist. They cover
 * dip-to-pixel conversion, opening market and web pages, SDK level checks, call state, vibration
 * and hiding the soft keyboard.
 */
package com.midevan.sms.fake.pro.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.midevan.sms.fake.pro.App;

public class SysUtils {

	public static int getPixByDip(int dip) {
		// Rounds to the nearest pixel: at density 1.5, 10 dip gives 15 px and 3 dip gives 4.5,
		// rounded to 5.
		return Math.round(dip * App.getApp().getResources().getDisplayMetrics().density);
	}

	public static void viewMarketAppDetail(String pkgName) {
		viewUri("market://details?id=" + pkgName);
	}

	public static void viewMarketTeamApp(String teamName) {
		viewUri("market://search?q=pub:" + teamName);
	}

	public static void viewWebpage(String url) {
		viewUri(url);
	}

	/** Throws as startActivity does when nothing handles the page. */
	private static void viewUri(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// The application context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getApp().startActivity(intent);
	}

	public static void sleep(long millis) {
		try {
			// An interrupt only ends the wait early; the caller is not told of it.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static boolean isFroyoSDK() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isGBSDK() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static AlarmManager getAlarmManager() {
		return (AlarmManager) App.getApp().getSystemService(Context.ALARM_SERVICE);
	}

	public static PackageManager getPackageManager() {
		return App.getApp().getPackageManager();
	}

	public static Vibrator getVibrator() {
		return (Vibrator) App.getApp().getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static boolean isPhoneEngaged() {
		TelephonyManager tm = (TelephonyManager) App.getApp().getSystemService(Context.TELEPHONY_SERVICE);
		// Any state but idle counts as engaged, so both ringing and off-hook give true.
		return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	public static void hideInputKeyBoard(View view) {
		InputMethodManager imm = (InputMethodManager) App.getApp().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The view's window token chooses whose keyboard to hide; flags 0 hide it whether it was
		// shown explicitly or implicitly.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
