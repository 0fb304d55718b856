/*
 * One bitmap piece of a flare, drawn into a rectangle inside a saved canvas state. The shared
 * matrix is applied first, then a rotation by rotate degrees about the rectangle's own center. The
 * starting alpha is kept as baseAlpha so intensity changes can rescale from it.
 */
package com.soltara.editimage.customview.flares;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One flare image. Its location is given in fractions of the canvas (0..1 on each side).
 */
public class ShapeFlare {
	protected final RectF location;
	protected final int rotate;
	private final int baseAlpha;
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled into the destination rectangle.
	 */
	protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected Bitmap bitmap;

	public ShapeFlare(RectF location, int rotate, int alpha) {
		this.location = location;
		this.rotate = rotate;
		this.baseAlpha = alpha;
		paint.setAlpha(alpha);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void releaseBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			// Cleared after recycling, so a second call does nothing.
			bitmap = null;
		}
	}

	public int getBaseAlpha() {
		return baseAlpha;
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public void draw(Canvas canvas, Matrix matrix) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Example: location (0.1, 0.2, 0.5, 0.6) on a 1000 x 500 canvas gives (100, 100, 500,
		// 300).
		drawAt(canvas, matrix, new RectF(location.left * w, location.top * h, location.right * w, location.bottom * h));
	}

	protected void drawAt(Canvas canvas, Matrix matrix, RectF dst) {
		// save and restore keep the matrix and the rotation from carrying over to later drawing on
		// the same canvas.
		canvas.save();
		canvas.concat(matrix);
		canvas.rotate(rotate, dst.centerX(), dst.centerY());
		canvas.drawBitmap(bitmap, null, dst, paint);
		canvas.restore();
	}
}
