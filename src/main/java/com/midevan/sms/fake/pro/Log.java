/*
 * Wraps android.util.Log so that messages are written only when DevConfig.DEBUG is true, tagged
 * with the calling file and prefixed with the caller's method and line. Each one-letter method
 * picks a level and passes it to debug, which reads the stack to find the caller.
 */
package com.midevan.sms.fake.pro;

final public class Log {
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int VERBOSE = 3;
    public static final int ERROR = 4;

    public static void d(String msg) {
        debug(DEBUG, msg);
    }

    public static void i(String msg) {
        debug(INFO, msg);
    }

    public static void w(String msg) {
        debug(WARN, msg);
    }

    public static void v(String msg) {
        // Writes only when VERBOSE is on, and then at INFO level rather than VERBOSE; DEBUG must
        // also be true.
        if (DevConfig.VERBOSE) {
            debug(INFO, msg);
        }
    }

    public static void e(String msg) {
        debug(ERROR, msg);
    }

    public static void debug(int type, String msg) {
        if (DevConfig.DEBUG) {
            // For calls through the wrappers, element 0 of a fresh stack trace is debug, 1 is the
            // wrapper and 2 is the code that called it.
            Exception e = new Exception();
            StackTraceElement[] ss = e.getStackTrace();
            if (ss.length >= 3) {
                String fileName = ss[2].getFileName();
                // Drops the last five characters, so "App.java" becomes the tag "App".
                String tag = fileName.substring(0, fileName.length() - 5);
                String method = ss[2].getMethodName();
                int line = ss[2].getLineNumber();

                switch (type) {
                case DEBUG:
                    android.util.Log.d(tag, method + "() [line:" + line + "]"
                            + (msg == null ? "" : " --> " + msg));
                    break;
                case INFO:
                    android.util.Log.i(tag, method + "() [line:" + line + "]"
                            + (msg == null ? "" : " --> " + msg));
                    break;
                case WARN:
                    android.util.Log.w(tag, method + "() [line:" + line + "]"
                            + (msg == null ? "" : " --> " + msg));
                    break;
                case VERBOSE:
                    android.util.Log.v(tag, method + "() [line:" + line + "]"
                            + (msg == null ? "" : " --> " + msg));
                    break;
                case ERROR:
                    android.util.Log.e(tag, method + "() [line:" + line + "]"
                            + (msg == null ? "" : " --> " + msg));
                    break;
                // Type values outside the five constants are logged at debug level.
                default:
                    android.util.Log.d(tag, method + "() [line:" + line + "]"
                            + (msg == null ? "" : " --> " + msg));
                    break;
                }
            }
        }
    }
}
