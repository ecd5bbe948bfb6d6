/*
 * Keeps the app's notification settings in the default shared preferences and caches each value in
 * a static field after its first read. Each getter reads storage only while its cache is null.
 * Each setter commits synchronously and then clears the cache, so the next get rereads storage.
 * init() seeds the ringtone with the system default notification sound once, marked by a stored
 * flag.
 */
package com.midevan.sms.fake.pro.pref;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.midevan.sms.fake.pro.App;

public class Prefer {
	
	// Constants.
	private final static String KEY_INITED = "key_inited";
	private final static String KEY_USE_SYSTEM_MMS_NOTIFICATION = "key_use_system_mms_notification";
	private final static String KEY_NEED_VIBRATE = "key_need_vibrate";
	private final static String KEY_RINGTONE_URI = "key_ringtone_uri";
	
	// Cache for all settings.
    private static SharedPreferences sDefaultPref = null;
    /**
     * Null means not loaded yet; the getters fill these and the setters reset them to null.
     */
    private static Boolean sUseSystemMmsNotification = null;
    private static Boolean sNeedVibrate = null;
    private static Uri sRingtoneUri = null;

    public static SharedPreferences getPref() {
    	if (sDefaultPref == null) {
    		// Built on first use, so App.getApp() must already return the application by the first
    		// call.
    		sDefaultPref = PreferenceManager.getDefaultSharedPreferences(App.getApp());
    	}
    	
    	return sDefaultPref;
    }

    /** Inits the preference. */
    public static void init() {
    	final boolean inited = getPref().getBoolean(KEY_INITED, false);
    	// The stored flag means the default is written only once, so a ringtone changed later is
    	// not reset on later calls.
    	if (!inited) {
    		// Set default ringtoneUri.
    		setRingtoneUri(Settings.System.DEFAULT_NOTIFICATION_URI);
    		
    		// Write inited as true.
    		getPref().edit().putBoolean(KEY_INITED, true).commit();
    	}
    }

    /** Default to true. */
    public static boolean isUseSystemMmsNotification() {
    	if (sUseSystemMmsNotification == null) {
    		sUseSystemMmsNotification = getPref().getBoolean(KEY_USE_SYSTEM_MMS_NOTIFICATION, true);
    	}
    	
    	return sUseSystemMmsNotification;
    }
    
    public static boolean setUseSystemMmsNotification(final boolean useSystemMmsNotification) {
    	final boolean success = getPref().edit().putBoolean(KEY_USE_SYSTEM_MMS_NOTIFICATION, useSystemMmsNotification)
    			.commit();
    	
    	// Cleared rather than set to the argument, so the next read reflects what was actually
    	// stored, even if the commit failed.
    	sUseSystemMmsNotification = null;
    	
    	return success;
    }
    
    /** Default to true. */
    public static boolean isNeedVibrate() {
    	if (sNeedVibrate == null) {
    		sNeedVibrate = getPref().getBoolean(KEY_NEED_VIBRATE, true);
    	}
    	
    	return sNeedVibrate;
    }
    
    public static boolean setNeedVibrate(final boolean needVibrate) {
    	final boolean success = getPref().edit().putBoolean(KEY_NEED_VIBRATE, needVibrate).commit();
    	
    	sNeedVibrate = null;
    	
    	return success;
    }
    
    public static Uri getRingtoneUri() {
    	if (sRingtoneUri == null) {
    		final String uriStr = getPref().getString(KEY_RINGTONE_URI, null);
    		// A missing or empty string yields null, so callers must handle a null ringtone.
    		sRingtoneUri = TextUtils.isEmpty(uriStr) ? null : Uri.parse(uriStr);
    	}
    	
    	return sRingtoneUri;
    }
    
    public static boolean setRingtoneUri(final Uri ringtoneUri) {
    	// A null Uri stores a null string, which getRingtoneUri() reads back as null.
    	final boolean success = getPref().edit().putString(KEY_RINGTONE_URI,
    			ringtoneUri == null ? null : ringtoneUri.toString()).commit();
    	
    	sRingtoneUri = null;
    	
    	return success;
    }
}
