/*
 * Wraps ColorMatrix.setSaturation around an adjustable value, and each getColorMatrix call builds
 * a new matrix from the current value.
 */
package app.media;

import android.graphics.ColorMatrix;

/**
 * Saturation, 0..2 (1 = none, 0 = grey).
 */
public class SaturationFilter extends Filter {
    private float value;

    public SaturationFilter(float value) {
        this.value = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(value);
        return matrix;
    }
}
