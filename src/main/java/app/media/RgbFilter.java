/*
 * Builds a ColorMatrix that scales red, green and blue and leaves alpha alone. Only the red part
 * can change after construction.
 */
package app.media;

import android.graphics.ColorMatrix;

/**
 * Channel gains. The first value is an amount added to the red gain of 1 (0 = none); the
 * second and third are the green and blue gains.
 */
public class RgbFilter extends Filter {
    private float redBoost;
    private final float green;
    private final float blue;

    public RgbFilter(float redBoost, float green, float blue) {
        this.redBoost = redBoost;
        this.green = green;
        this.blue = blue;
    }

    public void setRedBoost(float redBoost) {
        this.redBoost = redBoost;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        // For example, redBoost 0.2, green 1 and blue 0.9 give R×1.2, G×1 and B×0.9.
        matrix.setScale(1 + redBoost, green, blue, 1);
        return matrix;
    }
}
