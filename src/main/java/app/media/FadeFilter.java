/*
 * A colour-matrix Filter whose matrix is rebuilt from value on every apply, so setValue acts on
 * the next apply.
 */
package app.media;

import android.graphics.ColorMatrix;

/**
 * Fade, -0.2..0.2 (0 = none): a positive value lifts the blacks towards white, a negative one
 * pulls the whites towards black.
 */
public class FadeFilter extends Filter {
    private float value;

    public FadeFilter(float value) {
        this.value = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        // Example: 0.2 gives scale 0.8 and offset 51, so black 0 becomes 51 and white stays 255.
        // -0.2 gives offset 0, so white becomes 204.
        return scaleAndOffset(1 - Math.abs(value), Math.max(value, 0) * 255);
    }
}
