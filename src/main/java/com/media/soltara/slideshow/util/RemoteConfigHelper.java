/*
 * Every getter returns a hard-coded value, and initRemoteConfig does nothing, so results never
 * depend on call order or on whether init ran. The values cover the default video preset, ad unit
 * names, ad frequency and flags, unlock days, layout flags, watermark and export-stop switches,
 * and two JSON strings for transitions.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;

/** Feature switches and ad settings; with no remote config service these are fixed local values. */
public class RemoteConfigHelper {
    public static void initRemoteConfig(Context context) {
    }

    public static String getDefaultVideoPreset() {
        return AppConstants.PRESET_FAST;
    }

    public static String getFullAdmobIdA() {
        return "full-ad-unit";
    }

    public static String getRewardedAdId() {
        return "rewarded-ad-unit";
    }

    public static boolean isAlwaysShowFullAds() {
        return false;
    }

    public static boolean isDisplayDoNotShowAgain() {
        return false;
    }

    public static long getSplashShowFullAdFrequency() {
        return 3;
    }

    public static boolean isEnableVideoFrame() {
        return true;
    }

    public static long getUnlockAllFeatureDay() {
        return 7;
    }

    public static boolean isBannerAtTop() {
        return false;
    }

    public static boolean hasStopExport() {
        return true;
    }

    public static boolean isDisplayImageFront() {
        return false;
    }

    public static boolean isDisplayVideoFront() {
        return false;
    }

    public static String getListTransEffectLock() {
        // This parses to an object whose "trans_lock" array is empty, so no transition is listed
        // as locked.
        return "{\"trans_lock\":[]}";
    }

    public static String getPriorityTrans() {
        // This parses to an object whose "trans_prior" array is empty, so no transition is given
        // priority.
        return "{\"trans_prior\":[]}";
    }

    public static boolean hasWatermark() {
        return true;
    }
}
