/*
 * Wraps android.util.Log and prefixes every tag with "TOSHC_", so tag "kms" is logged as
 * "TOSHC_kms".
 */
package com.ralravan.toshealthcalc.debug;

public class Log {
    private static final String PREFIX = "TOSHC_";

    /**
     * Silent unless Config.DEBUG is true, whereas e, w and i always log.
     */
    public static void d(String tag, String msg) {
        if (Config.DEBUG) {
            android.util.Log.d(PREFIX + tag, msg);

        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(PREFIX + tag, msg);
    }
}
