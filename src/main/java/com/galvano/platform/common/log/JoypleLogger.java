/*
 * Writes every SDK log line to logcat under the single tag "Joyple", at debug, info, verbose or
 * error level. Each message goes through format, which leaves it unchanged when there are no
 * arguments or when String.format rejects it.
 */
package com.galvano.platform.common.log;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log lines. A message is formatted only when arguments are given, so URLs and
 * %-encoded text can be logged as they are.
 */
public class JoypleLogger {

    private static final String TAG = "Joyple";

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    /**
     * The caller's tag is not used as the logcat tag; it is joined to the front of the message,
     * and the message is never formatted.
     */
    public static void v(String tag, String msg) {
        Log.v(TAG, tag + msg);
    }

    public static void e(Throwable throwable, String format, Object... args) {
        Log.e(TAG, format(format, args), throwable);
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps numbers and decimal points the same whatever the device language is.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // A bad pattern, such as "%d" with a string argument, logs the raw pattern instead of
            // throwing out of a log call.
            return format;
        }
    }
}
