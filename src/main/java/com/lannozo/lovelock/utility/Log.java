/*
 * Each method passes the message through String.valueOf, so a null message is logged as the text
 * "null" instead of reaching android.util.Log.
 */
package com.lannozo.lovelock.utility;

/**
 * android.util.Log that also takes null messages.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }
}
