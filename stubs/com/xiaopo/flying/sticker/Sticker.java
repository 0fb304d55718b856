// Stand-in for com.xiaopo.flying.sticker.Sticker (sticker library, not served): a movable item with a
// matrix, an alpha and a horizontal flip, drawn by StickerView.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    protected int alpha = 255;
    private boolean flipped;

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix m) {
        matrix.set(m);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean isFlippedHorizontally() {
        return flipped;
    }

    public void setFlippedHorizontally(boolean flipped) {
        this.flipped = flipped;
    }

    /** The centre of the sticker as its matrix maps it. */
    public PointF getMappedCenterPoint() {
        float[] p = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * The library's getDrawable is abstract and subclasses return their drawable; here it gives
     * null unless a subclass overrides it.
     */
    public Drawable getDrawable() {
        return null;
    }

    public abstract void draw(Canvas canvas);

    /** Applies the matrix and flip; false when hidden (alpha 0). */
    protected boolean begin(Canvas canvas) {
        if (alpha == 0) {
            return false;
        }
        canvas.save();
        canvas.concat(matrix);
        // The flag mirrors the drawing here, while the library's flip mirrors the matrix itself
        // and uses the flag only as a record of that state.
        if (flipped) {
            canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        }
        return true;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= getWidth() && p[1] <= getHeight();
    }

    /** The four corners (left-top, right-top, left-bottom, right-bottom) as x,y pairs. */
    float[] corners() {
        float[] p = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(p);
        return p;
    }
}
