/*
 * Builds a hue-rotation colour matrix from value on each apply, so setValue takes effect on the
 * next apply.
 */
package app.media;

import android.graphics.ColorMatrix;

/**
 * Hue, 0..360 degrees (0 = none): the colours are turned about the grey axis.
 */
public class HueFilter extends Filter {
    private float value;

    public HueFilter(float value) {
        this.value = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        float c = (float) Math.cos(Math.toRadians(value));
        float s = (float) Math.sin(Math.toRadians(value));
        // Each row's weights sum to 1 at every angle, because lr+lg+lb is 1 and the sine and
        // cosine terms cancel, so greys stay grey. At 0 degrees the matrix is the identity.
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        return new ColorMatrix(new float[]{
                lr + c * (1 - lr) - s * lr, lg - c * lg - s * lg, lb - c * lb + s * (1 - lb), 0, 0,
                lr - c * lr + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb - c * lb - s * 0.283f, 0, 0,
                lr - c * lr - s * (1 - lr), lg - c * lg + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
                0, 0, 0, 1, 0});
    }
}
