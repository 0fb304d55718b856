/*
 * Base of the CPU filters: apply draws the source through getColorMatrix, which subclasses
 * override. The default identity matrix yields an unchanged copy.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * An image filter computed on the CPU. By default it draws the source through its colour matrix.
 */
public abstract class Filter {

    /** Returns a new bitmap: src drawn through this filter. src is left unchanged. */
    public Bitmap apply(Bitmap src) {
        // The output is always a new ARGB_8888 bitmap of the source's size, whatever the source's
        // config.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    protected ColorMatrix getColorMatrix() {
        return new ColorMatrix();
    }

    /** Scales each colour channel by scale and adds offset (0..255 units). */
    protected static ColorMatrix scaleAndOffset(float scale, float offset) {
        // The last row leaves alpha as it is. Channel results are clamped to 0..255, so scale 1
        // with offset 51 turns 230 into 255.
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0});
    }
}
