/*
 * Stand-in for Umeng's analytics and online-config SDK (com.mobclick.android), which no registry
 * serves. Events, resume and pause, error reporting and the report policy go to the Android log
 * under the tag MobclickAgent; nothing is sent. The online config is read from the app's
 * SharedPreferences file "umeng_online_config": with no server here, updateOnlineConfig leaves it
 * as it is, and whoever runs the app puts values there.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    public static final String ONLINE_CONFIG = "umeng_online_config";

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "onEvent " + eventId + ": " + label);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }

    public static void onError(Context context) {
        Log.i(TAG, "onError: error reporting on");
    }

    public static void setDefaultReportPolicy(Context context, int policy) {
        Log.i(TAG, "setDefaultReportPolicy " + policy);
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig: no server, the stored config stays");
    }

    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(ONLINE_CONFIG, Context.MODE_PRIVATE).getString(key, "");
    }
}
