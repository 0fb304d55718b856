/*
 * Wraps one private SharedPreferences file named "slideshow" behind static getters and setters,
 * and every method reaches it through getPreferences. Generic methods take a caller-chosen key,
 * while typed pairs fix their own key and fall back to defaults from AppConstants, MediaUtils or
 * literals when nothing is stored. Writes use apply(), which updates the in-memory values at once
 * and persists to disk in the background, so a read right after a write sees the new value.
 * isFeatureUnlocked measures a stored start time against a remote day count, and
 * setPremiumUnlocked sets five entitlement flags together.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    /**
     * Every accessor opens the store under this name, so changing it would leave all previously
     * saved values unreachable.
     */
    private static final String PREFS_NAME ="slideshow";


    public static void saveString(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(key, value).apply();
    }


    public static void saveLong(Context context, String key, long value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putLong(key, value).apply();
    }

    // ----- Getters -----

    public static String getStringOrEmpty(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        // A missing key yields an empty string rather than null; getStringOrNull is the variant
        // that lets callers detect absence.
        return prefs.getString(key, "");
    }

    public static String getStringOrNull(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(key, null);
    }

    public static int getIntValue(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(key, value).apply();
    }


    public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public static long getLongValue(Context context, String key, long defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getLong(key, defaultValue);
    }

    // ----- Shared Preferences -----

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE restricts the file to this app, and the framework caches the instance per
        // name, so repeated lookups here share one in-memory map.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    private static final String KEY_TRANSITION_DURATION = "pref_transition_duration";

    public static void setTransitionDuration(Context context, int seconds) {
        getPreferences(context).edit().putInt(KEY_TRANSITION_DURATION, seconds).apply();
    }

    public static int getTransitionDuration(Context context) {
        // Falls back to AppConstants.TRANSITION_DURATION_SECONDS (3) until setTransitionDuration
        // has stored a value.
        return getPreferences(context).getInt(KEY_TRANSITION_DURATION, AppConstants.TRANSITION_DURATION_SECONDS);
    }


    private static final String KEY_AUDIO_BITRATE = "pref_audio_bitrate";

    public static void setAudioBitrate(Context context, int bitrateKbps) {
        getPreferences(context).edit().putInt(KEY_AUDIO_BITRATE, bitrateKbps).apply();
    }

    public static int getAudioBitrate(Context context) {
        return getPreferences(context).getInt(KEY_AUDIO_BITRATE, AppConstants.AUDIO_BITRATE_KBPS);
    }


    private static final String KEY_VIDEO_FRAME_RATE = "pref_video_frame_rate";

    public static void setVideoFrameRate(Context context, int fps) {
        getPreferences(context).edit().putInt(KEY_VIDEO_FRAME_RATE, fps).apply();
    }

    public static int getVideoFrameRate(Context context) {
        return getPreferences(context).getInt(KEY_VIDEO_FRAME_RATE, AppConstants.DEFAULT_FRAME_RATE);
    }


    private static final String KEY_VIDEO_BITRATE = "pref_video_bitrate";

    public static void setVideoBitrate(Context context, int mbps) {
        // Stored as a plain int with no range check; getVideoBitrate returns it unchanged, or 30
        // if nothing was saved.
        getPreferences(context).edit().putInt(KEY_VIDEO_BITRATE, mbps).apply();
    }

    public static int getVideoBitrate(Context context) {
        return getPreferences(context).getInt(KEY_VIDEO_BITRATE, AppConstants.DEFAULT_BITRATE);
    }


    private static final String KEY_VIDEO_PRESET = "pref_video_preset";

    public static void setVideoPreset(Context context, String preset) {
        getPreferences(context).edit().putString(KEY_VIDEO_PRESET, preset).apply();
    }

    /**
     * The caller supplies the fallback preset here, rather than it coming from AppConstants.
     */
    public static String getVideoPreset(Context context, String defaultPreset) {
        return getPreferences(context).getString(KEY_VIDEO_PRESET, defaultPreset);
    }


    private static final String KEY_OUTPUT_PATH = "pref_output_path";

    public static void setOutputPath(Context context, String path) {
        getPreferences(context).edit().putString(KEY_OUTPUT_PATH, path).apply();
    }

    public static String getOutputPath(Context context) {
        // The default argument is evaluated by MediaUtils.getSlideshowFolderPath() on every call,
        // even when a path has already been saved.
        return getPreferences(context).getString(KEY_OUTPUT_PATH, MediaUtils.getSlideshowFolderPath());
    }

    private static final String KEY_VIDEO_ENCODER_TYPE = "pref_video_encoder_type";

    public static void setVideoEncoderType(Context context, int encoderType) {
        getPreferences(context).edit().putInt(KEY_VIDEO_ENCODER_TYPE, encoderType).apply();
    }

    public static int getVideoEncoderType(Context context) {
        // Defaults to 0, while the separate legacy key further down defaults to 1; the keys are
        // independent, so a value written through one pair is not seen by the other.
        return getPreferences(context).getInt(KEY_VIDEO_ENCODER_TYPE, 0);
    }

    private static final String KEY_NEW_FEATURE_TEXT = "new_feature_text";

    public static boolean isNewTextFeature(Context context) {
        // Defaults to true, so the flag reads as new until false is stored through
        // setNewTextFeature. The sticker, video-frame and anim-frame flags follow the same
        // pattern, each under its own key.
        return getPreferences(context).getBoolean(KEY_NEW_FEATURE_TEXT, true);
    }

    public static void setNewTextFeature(Context context, boolean isNew) {
        getPreferences(context).edit().putBoolean(KEY_NEW_FEATURE_TEXT, isNew).apply();
    }


    private static final String KEY_NEW_FEATURE_STICKER = "new_feature_sticker";

    public static boolean isNewStickerFeature(Context context) {
        return getPreferences(context).getBoolean(KEY_NEW_FEATURE_STICKER, true);
    }

    public static void setNewStickerFeature(Context context, boolean isNew) {
        getPreferences(context).edit().putBoolean(KEY_NEW_FEATURE_STICKER, isNew).apply();
    }


    private static final String KEY_NEW_FEATURE_VIDEO_FRAME = "new_feature_video_frame";

    public static boolean isNewVideoFrameFeature(Context context) {
        return getPreferences(context).getBoolean(KEY_NEW_FEATURE_VIDEO_FRAME, true);
    }

    public static void setNewVideoFrameFeature(Context context, boolean isNew) {
        getPreferences(context).edit().putBoolean(KEY_NEW_FEATURE_VIDEO_FRAME, isNew).apply();
    }


    private static final String KEY_NEW_FEATURE_ANIM_FRAME= "new_feature_anim_frame";

    public static boolean isNewAnimFrameFeature(Context context) {
        return getPreferences(context).getBoolean(KEY_NEW_FEATURE_ANIM_FRAME, true);
    }

    public static void setNewAnimFrameFeature(Context context, boolean isNew) {
        getPreferences(context).edit().putBoolean(KEY_NEW_FEATURE_ANIM_FRAME, isNew).apply();
    }


    private static final String KEY_PREF_SORT_BY= "pref_sort_by";

    public static void setSortBy(Context context, int sortBy) {
        getPreferences(context).edit().putInt(KEY_PREF_SORT_BY, sortBy).apply();
    }

    public static int getSortBy(Context context) {
        // Defaults to AppConstants.SORT_BY_DATE (1).
        return getPreferences(context).getInt(KEY_PREF_SORT_BY, AppConstants.SORT_BY_DATE);
    }

    public static void setSortOrder(Context context, int sortDesc) {
        // KEY_PREFERENCE_SORT_ORDER is declared further down; a static field referenced inside a
        // method body resolves regardless of declaration order.
        getPreferences(context).edit().putInt(KEY_PREFERENCE_SORT_ORDER, sortDesc).apply();
    }

    public static int getSortOrder(Context context) {
        // Defaults to 1 when no order has been saved, which differs from
        // AppConstants.SORT_ASCENDING (0).
        return getPreferences(context).getInt(KEY_PREFERENCE_SORT_ORDER, 1);
    }


    private static final String KEY_LAST_RESOLUTION = "last_selected_resolution";

    public static void setLastSelectedResolution(Context context, int maxHeight) {
        getPreferences(context).edit().putInt(KEY_LAST_RESOLUTION, maxHeight).apply();
    }

    public static int getLastSelectedResolution(Context context) {
        return getPreferences(context).getInt(KEY_LAST_RESOLUTION, AppConstants.RESOLUTION_HEIGHT_720);
    }


    private static final String KEY_VIDEO_ENCODER_TYPE_LEGACY = "video_encoder_type";

    // Setter
    public static void setLegacyVideoEncoderType(Context context, int encoderType) {
        getPreferences(context).edit().putInt(KEY_VIDEO_ENCODER_TYPE_LEGACY, encoderType).apply();
    }

    // Getter
    public static int getLegacyVideoEncoderType(Context context) {
        // Reads "video_encoder_type", not the "pref_video_encoder_type" key used by
        // getVideoEncoderType, and defaults to 1 instead of 0.
        return getPreferences(context).getInt(KEY_VIDEO_ENCODER_TYPE_LEGACY, 1);
    }


    private static final String KEY_OPEN_APP_COUNT = "pref_open_app_count";

    public static void setOpenAppCount(Context context, int count) {
        // Stores the count exactly as given, so the caller does any incrementing, unlike the
        // export counter below, which increments itself.
        getPreferences(context).edit().putInt(KEY_OPEN_APP_COUNT, count).apply();
    }

    public static int getOpenAppCount(Context context) {
        return getPreferences(context).getInt(KEY_OPEN_APP_COUNT, 1); // Default: 1
    }

    private static final String KEY_EXPORT_DONE_COUNT = "export_done_count";

    public static void incrementExportDoneCount(Context context) {
        // Reads and then writes in two separate steps: with nothing stored, the first call reads 0
        // and saves 1, and the next reads 1 and saves 2.
        int current = getExportDoneCount(context);
        getPreferences(context).edit().putInt(KEY_EXPORT_DONE_COUNT, current + 1).apply();
    }

    public static int getExportDoneCount(Context context) {
        return getPreferences(context).getInt(KEY_EXPORT_DONE_COUNT, 0); // Default: 0
    }

    private static final String KEY_PREFERENCE_SORT_ORDER= "pref_sort_order";

    public static void saveStringPreference(Context context, String key, String value) {
        // Performs the same write as saveString, under the caller's key.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static final String KEY_UNLOCK_FEATURE_START_TIME ="pref_unlock_feature_start_time";

    /**
     * isFeatureUnlocked subtracts this from System.currentTimeMillis(), so the value is read as
     * epoch milliseconds.
     */
    public static void setUnlockFeatureStartTime(Context context, long time) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putLong(KEY_UNLOCK_FEATURE_START_TIME, time).apply();
    }

    /**
     * Returns whether the unlock period started at the stored time is still running;
     * resets the stored start time once the period has passed.
     */
    public static boolean isFeatureUnlocked(Context context) {
        SharedPreferences prefs = getPreferences(context);


        // A missing key reads as 0, so the elapsed time equals the current epoch time and the
        // check below returns false unless the configured duration is larger.
        long startTime = prefs.getLong(KEY_UNLOCK_FEATURE_START_TIME, 0);

        long currentTime = System.currentTimeMillis();
        long unlockDays = RemoteConfigHelper.getUnlockAllFeatureDay();
        // Converts days to milliseconds in long arithmetic because unlockDays is a long. For
        // example, 3 days gives 3 * 86,400,000 = 259,200,000 ms. A count of 0 gives a duration of
        // 0, so any non-negative elapsed time reads as expired.
        long unlockDuration = unlockDays * 24 * 60 * 60 * 1000;

        // Reaching the duration exactly already counts as expired. For example, with start 1,000
        // and a duration of 259,200,000, the period ends once the current time reaches
        // 259,201,000.
        if (currentTime - startTime >= unlockDuration) {
            // Writing 0 keeps later calls in this expired branch until a new start time is set.
            prefs.edit().putLong(KEY_UNLOCK_FEATURE_START_TIME,0).apply();
            return false;
        }

        return true;
    }

    private static final String KEY_PREF_PREMIUM = "pref_premium";
    private static final String KEY_PREF_REMOVE_ADS = "pref_remove_ads";
    private static final String KEY_PREF_REMOVE_WATERMARK = "pref_remove_watermark";
    private static final String KEY_PREF_UNLOCK_ALL_TRANSITION = "pref_unlock_all_transition";
    private static final String KEY_PREF_UNLOCK_VIDEO_RESOLUTION = "pref_unlock_video_resolution";


    public static void setPremiumUnlocked(Context context,boolean  isUnlocked) {
        // Chains all five puts on one editor with a single apply(), so the flags are written
        // together and hold the same value after this call.
        getPreferences(context).edit().putBoolean(KEY_PREF_PREMIUM, isUnlocked)
                .putBoolean(KEY_PREF_REMOVE_ADS, isUnlocked)
                .putBoolean(KEY_PREF_REMOVE_WATERMARK, isUnlocked)
                .putBoolean(KEY_PREF_UNLOCK_ALL_TRANSITION, isUnlocked)
                .putBoolean(KEY_PREF_UNLOCK_VIDEO_RESOLUTION, isUnlocked)
                .apply();
    }
}
