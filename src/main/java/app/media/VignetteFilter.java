/*
 * Darkens a bitmap's edges by painting a centred radial gradient over the copy that the base
 * Filter's apply returns: clear up to the set fraction, black at the corners.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * Darkens the corners. The value is where the darkening starts, as a fraction of the distance
 * from the centre to a corner: 0.75 is light, 0.3 strong.
 */
public class VignetteFilter extends Filter {
    private float value = 0.75f;

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        Bitmap out = super.apply(src);
        float cx = out.getWidth() / 2f;
        float cy = out.getHeight() / 2f;
        Paint paint = new Paint();
        // The radius is the half-diagonal, so the corners sit exactly at stop 1. For example, a
        // 1000×600 bitmap gives a radius of about 583, and at value 0.75 the darkening starts
        // about 437 px from the centre.
        paint.setShader(new RadialGradient(cx, cy, (float) Math.hypot(cx, cy),
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK},
                new float[]{0, value, 1}, Shader.TileMode.CLAMP));
        new Canvas(out).drawRect(0, 0, out.getWidth(), out.getHeight(), paint);
        return out;
    }
}
