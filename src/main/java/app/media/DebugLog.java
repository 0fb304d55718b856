/*
 * Forwards a tag and message to Android's debug-level log.
 */
package app.media;

import android.util.Log;

/**
 * Debug logging for the PIP view.
 */
public class DebugLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
