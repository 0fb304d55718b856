/*
 * A plain SurfaceView with the two constructors needed to create it in code and from a layout; it
 * adds no behaviour of its own.
 */
package com.mivitro.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Surface that the native XRender draws into.
 */
public class XSurfaceView extends SurfaceView {

    public XSurfaceView(Context context) {
        super(context);
    }

    public XSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
