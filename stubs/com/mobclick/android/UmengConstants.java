/*
 * Stand-in for the Umeng SDK's settings class: the one switch that the app sets.
 */
package com.mobclick.android;

public class UmengConstants {
    public static boolean enableCacheInUpdate = false;
}
