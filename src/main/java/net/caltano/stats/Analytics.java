/*
 * Writes app events and errors to the Android log under the tag Analytics. The event methods all
 * end in logEvent, which joins their values with commas. The error methods all end in logError.
 * onResume and onPause log the context's class name at debug level.
 */
package net.caltano.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Events and errors of the app, written to the log. Nothing is sent anywhere.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * Logs the event name and its values, e.g. logEvent("download", "start", name).
     */
    public static void logEvent(String... values) {
        // For example, trackCount("buy", "gold") arrives here and logs "count,buy,gold".
        Log.i(TAG, TextUtils.join(",", values));
    }

    public static void onEvent(String event, String value) {
        logEvent(event, value);
    }

    public static void trackEvent(String category, String action, String label, String value) {
        logEvent(category, action, label, value);
    }

    public static void trackCount(String event, String key) {
        logEvent("count", event, key);
    }

    public static void logError(Throwable e) {
        // String.valueOf turns a missing message into "null", and the stack trace is still logged
        // with it.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void onError(Throwable e) {
        logError(e);
    }

    public static void reportError(Throwable e) {
        logError(e);
    }

    public static void reportException(Throwable e) {
        logError(e);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }
}
