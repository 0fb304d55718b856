/*
 * Stateless helpers that scale a bitmap to fit a box and recycle bitmaps only while they are still
 * valid, so null or already recycled bitmaps are passed over without error.
 */
package app.media;

import android.graphics.Bitmap;

/**
 * Small bitmap helpers for the photo editor and the picture-in-picture view.
 */
public class BitmapUtils {

    /** Scales to the largest size that fits maxWidth x maxHeight, keeping the aspect ratio. */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        // Each side is rounded and kept at least 1; e.g. 1000x4 into 100x100 scales to 100x0.4,
        // which rounds to 0 and is raised to 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /** Recycles a valid bitmap; returns null for the caller to store. */
    public static Bitmap recycle(Bitmap bitmap) {
        if (isValid(bitmap)) {
            bitmap.recycle();
        }
        return null;
    }

    public static void recycleAll(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            recycle(bitmap);
        }
    }
}
