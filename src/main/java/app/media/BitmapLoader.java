/*
 * Decodes files in two passes: the first reads only the bounds, and the second decodes at a sample
 * size chosen from them. Asset images are decoded directly, with optional options. Read failures
 * become null rather than exceptions.
 */
package app.media;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes image files bounded to a size, and asset images.
 */
public class BitmapLoader {

    public BitmapLoader(Context context) {
    }

    /**
     * Decodes the file at a power-of-2 sample size that makes it fit in maxWidth x maxHeight.
     * Returns null when the file is not a readable image.
     */
    public Bitmap decodeSampled(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        // A failed bounds pass leaves the out sizes non-positive, which is how an unreadable file
        // is recognised.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // The size doubles until both sides fit; e.g. 4000x3000 into 1080x1080 tries 1, 2 and 4
        // and stops at 4, giving 1000x750.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        // The same options are reused, so bounds mode must be switched off or the second pass
        // would again return only the sizes.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decodeFile(path, options);
    }

    /** BitmapFactory.decodeFile through a stream opened here: under Robolectric on JDK 17+ decodeFile fails. */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadBitmap(Resources resources, String assetPath) {
        return loadBitmapWithOptions(resources, assetPath, null);
    }

    /** Returns null when the asset cannot be read. */
    public static Bitmap loadBitmapWithOptions(Resources resources, String assetPath, BitmapFactory.Options options) {
        try (InputStream in = resources.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
