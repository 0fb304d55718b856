/*
 * Static wrappers that pass tag and message straight to android.util.Log at debug and info level.
 */
package com.media.soltara.slideshow.util;

import android.util.Log;

public class LogUtils {
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
