/*
 * Draws a flare group onto a copy of the bitmap on the caller's thread and passes that copy to the
 * listener.
 */
package com.soltara.filter.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.soltara.editimage.customview.flares.LineFlareGroup;

import app.media.BitmapResultListener;

/**
 * Draws a light flare over a copy of the source bitmap (on the CPU) and hands the copy on.
 */
public class GpuFilterRenderer {
    /** The two extra arguments are unused; callers pass null. */
    public static void applyFilter(Context context, Bitmap src, LineFlareGroup flare, Object extra1, Object extra2,
            BitmapResultListener listener) {
        // A mutable ARGB_8888 copy leaves src unchanged and can be drawn on through a Canvas.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        // The flare is given the copy's size right before drawing.
        flare.setSize(out.getWidth(), out.getHeight());
        flare.draw(new Canvas(out));
        listener.onResult(out);
    }
}
