/*
 * Mutable global flags; Log reads DEBUG and VERBOSE before writing anything.
 */
package com.midevan.sms.fake.pro;

final public class DevConfig {
    public static boolean TEST = false;
    public static boolean DEBUG = false;
    public static boolean VERBOSE = false;
}
