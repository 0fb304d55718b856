package com.media.soltara.slideshow.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

/**
 * Video facts as one int array: {width, height, rotationDeg, durationMs}, width and height as
 * displayed (swapped for a 90 or 270 degree rotation).
 */
public class MediaUtils2 {

    public static int[] getVideoInfo(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width == null || height == null) {
                throw new IllegalArgumentException("No video track in " + path);
            }
            int rotationDeg = rotation == null ? 0 : Integer.parseInt(rotation);
            int w = Integer.parseInt(width);
            int h = Integer.parseInt(height);
            if (rotationDeg % 180 != 0) {
                int t = w;
                w = h;
                h = t;
            }
            return new int[]{w, h, rotationDeg, duration == null ? 0 : Integer.parseInt(duration)};
        } finally {
            retriever.release();
        }
    }

    public static int getWidth(int[] info) {
        return info[0];
    }

    public static int getHeight(int[] info) {
        return info[1];
    }

    public static long getDuration(int[] info) {
        return info[3];
    }

    /**
     * The frame of the given width/height ratio whose long side is the video's long side, both
     * sides even: 1920x1080 at 1.0 gives 1920x1920, at 9/16 gives 1080x1920.
     */
    public static int[] getEvenDimensions(int width, int height, float ratio) {
        int longSide = Math.max(width, height);
        int outW = ratio >= 1 ? longSide : Math.round(longSide * ratio);
        int outH = ratio >= 1 ? Math.round(longSide / ratio) : longSide;
        return new int[]{outW & ~1, outH & ~1};
    }

    /** The number of tracks in the file, 0 when it cannot be read. */
    public static int getTrackCount(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return extractor.getTrackCount();
        } catch (Exception e) {
            return 0;
        } finally {
            extractor.release();
        }
    }

    /** The sample rate of the first audio track; 44100 when there is none or it cannot be read. */
    public static int getAudioSampleRate(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/") && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
            }
        } catch (Exception e) {
            // no readable audio track
        } finally {
            extractor.release();
        }
        return 44100;
    }
}
