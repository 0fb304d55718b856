/*
 * Singleton Glide cache key that adds nothing to the disk cache digest, so it leaves the resulting
 * cache key unchanged; the private constructor keeps INSTANCE as the only instance.
 */
package app.media;

import java.security.MessageDigest;

public final class EmptySignature implements com.bumptech.glide.load.Key {
    private static final EmptySignature INSTANCE = new EmptySignature();

    @androidx.annotation.NonNull
    public static EmptySignature getInstance() {
        return INSTANCE;
    }
    private EmptySignature() {}

    @Override
    public void updateDiskCacheKey(@androidx.annotation.NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
