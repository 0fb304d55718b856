/*
 * Returns fixed badge numbers with no inputs or state: a base count of 1 (as a long), an export
 * threshold of 3 and a bonus count of 1.
 */
package com.media.soltara.slideshow.util;

/** Counts for the launcher badge: a base count, plus a bonus once enough exports are done. */
public class BadgeConfig {
    public static long getBaseCount() {
        return 1;
    }

    public static int getExportThreshold() {
        return 3;
    }

    public static int getBonusCount() {
        return 1;
    }
}
