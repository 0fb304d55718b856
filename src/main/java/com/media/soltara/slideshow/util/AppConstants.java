/*
 * Holds the fixed names, limits, media settings and relative folder paths the app shares.
 * PreferenceStore reads several of these as fallbacks when nothing has been saved.
 */
package com.media.soltara.slideshow.util;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AppConstants {
    // === App Settings ===
    public static final String APP_FOLDER_NAME = "Slideshow";
    public static final String DRAFT_VIDEO_FILE_NAME = "draft_video.mp4";
    public static final String DEFAULT_MUSIC_FILE_NAME ="Default music.mp3";

    public static final String NUMERIC_SEQUENCE = "987654321";


    // === Limits ===
    public static final int MAX_ITEM_COUNT = 200;
    public static final int MAX_FRAME_COUNT = 10;
    /**
     * Fallback for PreferenceStore.getSortBy when no sort choice has been stored.
     */
    public static final int SORT_BY_DATE = 1;
    public static final int SORT_ASCENDING = 0;
    public static final int NO_OPTION = 0;
    /**
     * 5000 ms is 5 seconds.
     */
    public static final long FRAME_DURATION_MS = 5000;

    // === Server URLs ===
    public static final String  AUDIO_API_URL = "http://api.vendor.example/w_demo/audios/";
    public static final String SERVER_URL_DDNS = "http://backend.example:5000/";
    public static final String SERVER_URL_HUNTER = "http://tracker.vendor.example:8080/";

    // === Ad Settings ===
    public static final long AD_INTERVAL_MS = 10 * 60 * 1000; // 10 minutes

    // === File Extensions ===
    public static final String MP3_EXTENSION = ".mp3";
    public static final String MP4_EXTENSION = ".mp4";
    public static final String WALLPAPER_IMAGE_URL = "https://images.wallpaperscraft.com/image/";
    public static final String CHRISTMAS_AUDIO_URL = "http://api.vendor.example/w_demo/audios/Chrismas/";
    public static final int ICON_SIZE_SMALL = 70;
    public static final int ICON_SIZE_LARGE = 110;
    public static final int TRANSITION_DURATION_SECONDS = 3;
    /**
     * PreferenceStore.getTransitionDuration falls back to TRANSITION_DURATION_SECONDS, not this
     * constant; both are 3.
     */
    public static final int DEFAULT_TRANSITION_SECONDS = 3;
    public static final String DEFAULT_VIDEO_FRAME_FILE_NAME ="Default Video Frame.mp4";

    /**
     * The same 600,000 ms as AD_INTERVAL_MS, derived through TimeUnit instead of literal
     * arithmetic.
     */
    public static final long TEN_MINUTES_MS = TimeUnit.MINUTES.toMillis(10); // 10 minutes
    /**
     * These paths are relative and joined with the platform separator, so "Slideshow" plus "Music"
     * gives "Slideshow/Music" on Android; they carry no base directory.
     */
    public static final String TEMP_FOLDER_PATH = APP_FOLDER_NAME + File.separator + ".temp";
    public static final String MUSIC_FOLDER_PATH = APP_FOLDER_NAME + File.separator + "Music";
    public static final String BACKGROUND_FOLDER_PATH = APP_FOLDER_NAME + File.separator + "Background";
    public static final String VIDEO_FRAME_FOLDER_PATH = APP_FOLDER_NAME + File.separator + "VideoFrame";
    public static final String PHOTO_FOLDER_PATH = APP_FOLDER_NAME + File.separator + "Photo";
    /**
     * Fallback for PreferenceStore.getLastSelectedResolution; equal to HD_HEIGHT.
     */
    public static final int RESOLUTION_HEIGHT_720 = 720;

    // resolution
    public static final int HD_WIDTH = 1280;
    public static final int HD_HEIGHT = 720;

    public static final int BITRATE_OPTION_COUNT = 11;

    /**
     * Fallback for PreferenceStore.getVideoBitrate, whose setter names the unit Mbps.
     */
    public static final int DEFAULT_BITRATE = 30;
    public static final String PRESET_FAST = "fast";
    public static final int DEFAULT_FRAME_RATE = 30;
    /**
     * Fallback for PreferenceStore.getAudioBitrate.
     */
    public static final int AUDIO_BITRATE_KBPS = 256;
}
