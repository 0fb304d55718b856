// Stand-in for Google Mobile Ads' MediaView: an empty frame where an ad's media would go.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the SDK's MediaView applies the scale type to the ad's image.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) {
    }
}
