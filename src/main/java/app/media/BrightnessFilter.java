/*
 * Builds its matrix through the Filter base's scaleAndOffset with the scale fixed at 1; e.g. a
 * value of 0.1 adds 25.5 to each channel.
 */
package app.media;

import android.graphics.ColorMatrix;

/**
 * Brightness, -0.2..0.2 (0 = none): the value times 255 is added to each channel.
 */
public class BrightnessFilter extends Filter {
    private float value;

    public BrightnessFilter(float value) {
        this.value = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        return scaleAndOffset(1, value * 255);
    }
}
