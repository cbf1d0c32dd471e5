/*
 * Sends every debug message to Android's log under one fixed tag.
 */
package util;

import android.util.Log;

/** Writes the app's debug messages to Android's log. */
public class Logger {

    private static final String TAG = "Logger";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
