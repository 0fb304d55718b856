/*
 * Two static helpers for the PIP view: the current display size in pixels, and a reset that
 * returns transform matrices and touch points to neutral values in place.
 */
package app.media;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * Screen size and layout reset for the PIP view.
 */
public class PipLayoutUtils {

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Index 0 is the width and index 1 the height, in pixels for the current configuration.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Non-null matrices go back to identity and points to (0,0); the other arguments are left as
     * they are.
     */
    public static void resetLayout(Matrix background, Matrix image, Matrix maskImage, Matrix maskShape,
                                   PipSettings settings, RectF viewRect, Paint basePaint, Paint xferPaint,
                                   RectF touchRect, Matrix savedMatrix, PointF downPoint, PointF midPoint) {
        // A temporary array lets null entries be skipped. Matrices are reset in place, so the
        // caller's own references now hold identity.
        for (Matrix m : new Matrix[]{background, image, maskImage, maskShape, savedMatrix}) {
            if (m != null) m.reset();
        }
        for (PointF p : new PointF[]{downPoint, midPoint}) {
            if (p != null) p.set(0, 0);
        }
    }
}
