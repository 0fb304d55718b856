/*
 * Owns the lifetime of one Bitmap: freeing recycles it, and scaling swaps it for a scaled copy and
 * recycles the old one.
 */
package com.mivitro.core.bmp;

import android.graphics.Bitmap;

/**
 * Holds one Bitmap for the renderers; getBitmap returns the same object until it is freed.
 */
public class JniBitmapHolder {

    public enum ScaleMethod {
        BilinearInterpolation
    }

    private Bitmap bitmap;

    public JniBitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void freeBitmap() {
        // A second call finds bitmap null and does nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public void recycle() {
        freeBitmap();
    }

    public void scaleBitmap(int width, int height, ScaleMethod method) {
        if (bitmap == null) {
            return;
        }
        // The method argument is not read; filtering is always on. createScaledBitmap can return
        // the same object when the size already matches, and the check below then keeps the held
        // bitmap from being recycled.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        bitmap = scaled;
    }

    public void resize(int width, int height, ScaleMethod method) {
        scaleBitmap(width, height, method);
    }
}
