/*
 * An ImageView that keeps the unfiltered image and the filter apart and shows filter.apply(image)
 * on demand. setImage renders at once, but setFilter only stores the filter, so a new filter shows
 * only after requestRender.
 */
package com.soltara.filter.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.media.Filter;

/**
 * Shows an image through a filter. The filter is computed on the CPU each time it is rendered.
 */
public class GPUImageView extends ImageView {
    private Bitmap image;
    private Filter filter;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        requestRender();
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    /** Applies the filter to the image again and shows the result. */
    public void requestRender() {
        setImageBitmap(filter.apply(image));
    }
}
