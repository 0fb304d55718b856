/*
 * Decodes photo files at a reduced sample size and draws them onto fixed-size ARGB canvases for
 * the slideshow, wrapping the result in a JniBitmapHolder. A photo is either cropped to fill the
 * canvas or letterboxed on black with an optional blurred background. Resource images are scaled
 * to an exact size, or to one side with the aspect ratio kept. decodeSampled is the shared first
 * step and drawCentered the shared last one. The decoded photo is recycled once drawn, so only the
 * output bitmap remains.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivitro.core.bmp.JniBitmapHolder;

/**
 * Decodes photos and drawables at the sizes the slideshow renderers and pickers need.
 */
public class BitmapLoaderUtil {

    /** Decodes a file with the largest power-of-two sample that keeps it at least reqW x reqH; null if unreadable. */
    public static Bitmap decodeSampled(String path, int reqW, int reqH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample stops before either side would drop below the request; e.g. 4000x3000 for
        // 1080x1080: 2000x1500 still passes, 1000x750 does not, so the sample is 2.
        while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadScaledToSize(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // The result is exactly width x height, whatever the resource's aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap loadScaledToWidth(Context context, int resId, int width) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // The height comes from the aspect ratio in integer math and is at least 1; e.g. a 400x300
        // resource at width 200 gives a height of 150.
        int height = Math.max(1, width * bitmap.getHeight() / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap loadScaledToHeight(Context context, int resId, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // This is the width-from-height counterpart; e.g. a 400x300 resource at height 150 gives a
        // width of 200.
        int width = Math.max(1, height * bitmap.getWidth() / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The image centre-cropped to width x height; null if unreadable. */
    public static JniBitmapHolder loadHolder(String path, int width, int height) {
        Bitmap photo = decodeSampled(path, width, height);
        if (photo == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The larger scale makes the photo cover both sides, and the canvas clips the overflow;
        // e.g. 2000x1500 into 1080x1080 scales by 0.72 to 1440x1080, losing 180 px on each side.
        float scale = Math.max(width / (float) photo.getWidth(), height / (float) photo.getHeight());
        drawCentered(new Canvas(out), photo, scale, width, height);
        photo.recycle();
        return new JniBitmapHolder(out);
    }

    /** The photo fitted and centred on black, exactly width x height; null if unreadable. */
    public static JniBitmapHolder loadSlideBitmap(Context context, String path, int width, int height) {
        return loadSlideBitmapWithBackground(context, path, null, width, height, 0);
    }

    /** As loadSlideBitmap, drawn over the background blurred by blurRadius. */
    public static JniBitmapHolder loadSlideBitmapWithBackground(Context context, String path, Bitmap background,
                                                                int width, int height, int blurRadius) {
        Bitmap photo = decodeSampled(path, width, height);
        if (photo == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Black shows wherever neither the background nor the photo covers the canvas.
        canvas.drawColor(Color.BLACK);
        if (background != null && !background.isRecycled()) {
            // Shrinking by the radius and drawing back up with filtering blurs the background.
            int step = Math.max(1, blurRadius);
            // A radius of 0 or less gives step 1, a full-size copy, so the background is drawn
            // unblurred; e.g. radius 10 at 1080x1920 shrinks it to 108x192.
            Bitmap small = Bitmap.createScaledBitmap(background, Math.max(1, width / step), Math.max(1, height / step), true);
            canvas.drawBitmap(small, null, new RectF(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            // createScaledBitmap can return the source itself when the size is unchanged, and
            // recycling it then would destroy the caller's background.
            if (small != background) {
                small.recycle();
            }
        }
        // The smaller scale fits the whole photo inside the canvas; e.g. 2000x1500 into 1080x1920
        // scales by 0.54 to 1080x810, with 555 px of bars above and below.
        float scale = Math.min(width / (float) photo.getWidth(), height / (float) photo.getHeight());
        drawCentered(canvas, photo, scale, width, height);
        photo.recycle();
        return new JniBitmapHolder(out);
    }

    private static void drawCentered(Canvas canvas, Bitmap bitmap, float scale, int width, int height) {
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        // The left and top are negative when the scaled image is larger than the output, which
        // centres the crop.
        RectF dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        canvas.drawBitmap(bitmap, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
