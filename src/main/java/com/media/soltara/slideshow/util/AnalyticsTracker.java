/*
 * Forwards analytics calls to LogUtils under the "Analytics" tag: init is logged at debug level
 * and each event name at info level.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;

/** Screen and action events; with no analytics service they go to the log. */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";

    public static void init(Context context) {
        LogUtils.logDebug(TAG, "init");
    }

    public static void logEvent(String event) {
        LogUtils.logInfo(TAG, event);
    }
}
