/*
 * Runs a Filter over a bitmap on the caller's thread and hands the result to the listener before
 * returning.
 */
package com.soltara.filter.gpu;

import android.graphics.Bitmap;

import app.media.BitmapResultListener;
import app.media.Filter;

/**
 * Renders a whole bitmap through a filter (on the CPU) and hands the new bitmap to the listener.
 */
public class FilterRenderer {
    public static void applyFilter(Bitmap src, Filter filter, BitmapResultListener listener) {
        listener.onResult(filter.apply(src));
    }
}
