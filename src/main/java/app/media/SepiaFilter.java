/*
 * Builds a colour matrix that blends the identity matrix toward a fixed sepia matrix, and
 * recomputes it from the current amount on every getColorMatrix call.
 */
package app.media;

import android.graphics.ColorMatrix;

/**
 * Sepia tone: the first value (0..1) is how much of it is mixed in, the second its strength.
 * A first value of 0 leaves the image unchanged.
 */
public class SepiaFilter extends Filter {
    private static final float[] SEPIA = {
            0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0};
    private float amount;
    private final float strength;

    public SepiaFilter(float amount, float strength) {
        this.amount = amount;
        this.strength = strength;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        // The blend weight is the product, so amount 0.5 with strength 0.8 gives 0.4, and either
        // value at 0 yields the plain identity.
        float mix = amount * strength;
        float[] identity = new ColorMatrix().getArray();
        float[] m = new float[20];
        for (int i = 0; i < 20; i++) {
            // Each entry is mixed linearly: with mix 0.5, m[0] = 1 × 0.5 + 0.393 × 0.5 = 0.6965;
            // the alpha row and offset column are equal in both matrices, so alpha and offsets
            // never change.
            m[i] = identity[i] * (1 - mix) + SEPIA[i] * mix;
        }
        return new ColorMatrix(m);
    }
}
