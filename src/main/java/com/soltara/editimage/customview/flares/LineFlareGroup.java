/*
 * Draws a group of shape flares as one rotated layer, with a head flare on top, both placed by the
 * inherited matrix, position and center. Rotation is kept as an angle applied at draw time rather
 * than stored in the matrix. Intensity, size and bitmap release are passed on to the head flare as
 * well.
 */
package com.soltara.editimage.customview.flares;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

public class LineFlareGroup extends FlareBase {
	private HeadFlare headFlare;

	private float rotation;

	@Override
	public void scale(float sx, float sy) {
		matrix.postScale(sx, sy);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
	}

	@Override
	public void releaseBitmaps() {
		for (ShapeFlare flare : flares) {
			flare.releaseBitmap();
		}
		if (headFlare != null) {
			headFlare.releaseBitmap();
		}
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		if (headFlare != null) {
			headFlare.setWidth(width);
			headFlare.setHeight(height);
		}
	}

	@Override
	public void scaleAt(float sx, float sy, float cx, float cy) {
		matrix.postScale(1.0f, sy, cy, cy);
	}

	@Override
	public void applyIntensity(int intensity) {
		super.applyIntensity(intensity);
		if (headFlare != null) {
			// Base alpha 200 at intensity 50 gives 100.
			headFlare.setAlpha((int) (headFlare.getBaseAlpha() * intensity / 100.0f));
		}
	}

	@Override
	public void rotateBy(float rotate, float pivotX, float pivotY) {
		// Angles accumulate negated: rotateBy(30) twice leaves rotation at -60. Draw always pivots
		// on the canvas center plus position.
		rotation -= rotate;
	}

	public void setHeadFlare(HeadFlare headFlare) {
		this.headFlare = headFlare;
	}

	public HeadFlare getHeadFlare() {
		return headFlare;
	}

	@Override
	public void draw(Canvas canvas) {
		final int saved = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
		canvas.rotate(rotation, canvas.getWidth() / 2 + position.x, canvas.getHeight() / 2 + position.y);
		for (ShapeFlare flare : flares) {
			final Matrix m = new Matrix(matrix);
			m.postTranslate(position.x, position.y);
			flare.draw(canvas, m);
		}
		canvas.restoreToCount(saved);

		// The head flare is drawn after the layer is restored, so the group rotation does not
		// apply to it.
		if (headFlare != null) {
			if (centered) {
				headFlare.setCenter(new PointF(center.x + position.x, center.y + position.y));
			} else {
				headFlare.setCenter(center);
			}
			headFlare.draw(canvas, matrix);
		}
	}

}
