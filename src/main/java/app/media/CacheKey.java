/*
 * Implements a Glide cache key built from a URL, a timestamp and a version. Two keys match only
 * when all three are equal, and the disk cache digest covers all three.
 */
package app.media;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class CacheKey implements Key {
    @NonNull
    private final String url;

    private final long timestampMs;

    private final int version;

    /**
     * A null URL is stored as empty, so a null URL and an empty URL with the same timestamp and
     * version give equal keys.
     */
    public CacheKey(@Nullable String url, long timestampMs, int version) {
        if (url == null) {
            url = "";
        }
        this.url = url;
        this.timestampMs = timestampMs;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CacheKey cacheKey = (CacheKey) o;

        if (timestampMs != cacheKey.timestampMs) {
            return false;
        }
        if (version != cacheKey.version) {
            return false;
        }
        return url.equals(cacheKey.url);
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves.
        result = 31 * result + ((int) (timestampMs ^ (timestampMs >>> 32)));
        result = 31 * result + version;
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Builds 12 bytes (8 for the long, then 4 for the int) in ByteBuffer's default big-endian
        // order; the URL bytes are hashed after them.
        byte[] timestampAndVersion =
                ByteBuffer.allocate(Long.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE)
                        .putLong(timestampMs)
                        .putInt(version)
                        .array();
        messageDigest.update(timestampAndVersion);
        messageDigest.update(url.getBytes(CHARSET));
    }
}
