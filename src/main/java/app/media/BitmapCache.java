/*
 * A process-wide map from key to bitmap, guarded by the class lock; saving under an existing key
 * replaces the old entry, and load returns null for an unknown key.
 */
package app.media;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * One bitmap per key, kept in memory. Stored bitmaps are never recycled here.
 */
public class BitmapCache {
    private static final Map<String, Bitmap> CACHE = new HashMap<>();

    public static synchronized void save(String key, Bitmap bitmap) {
        CACHE.put(key, bitmap);
    }

    public static synchronized Bitmap load(String key) {
        return CACHE.get(key);
    }
}
