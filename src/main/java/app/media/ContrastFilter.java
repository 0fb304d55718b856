/*
 * The offset 128*(1-value) keeps 128 fixed while scaling; e.g. 1.4 maps 128 to 128 and 255 to
 * about 306 before clamping.
 */
package app.media;

import android.graphics.ColorMatrix;

/**
 * Contrast, 0.6..1.4 (1 = none): each channel is scaled about mid-grey.
 */
public class ContrastFilter extends Filter {
    private float value;

    public ContrastFilter(float value) {
        this.value = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        return scaleAndOffset(value, 128 * (1 - value));
    }
}
