/*
 * Base for a flare made of ShapeFlare pieces; subclasses share its list, matrix, position and
 * center. draw copies the matrix, appends the drag position as a translation and hands the result
 * to every piece. Scaling and rotation therefore build up in matrix while the drag stays separate
 * in position. Intensity rescales each piece's alpha from its own base value.
 */
package com.soltara.editimage.customview.flares;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of shape flares drawn through one matrix, offset by a position that a drag moves.
 */
public abstract class FlareBase {
	protected Matrix matrix = new Matrix();
	/**
	 * Pieces are drawn in list order, so later ones paint over earlier ones.
	 */
	protected List<ShapeFlare> flares = new ArrayList<>();
	protected PointF position = new PointF();
	protected PointF center = new PointF();
	protected boolean centered = true;
	/**
	 * Updated on every event, including the touch-down, so the first MOVE of a drag is measured
	 * from the point where the finger went down.
	 */
	private float lastX;
	private float lastY;

	public void addFlare(ShapeFlare flare) {
		flares.add(flare);
	}

	public void scale(float sx, float sy) {
		// post calls apply after the transforms already in matrix, so each call composes onto the
		// earlier ones.
		matrix.postScale(sx, sy);
	}

	public void scaleAt(float sx, float sy, float cx, float cy) {
		matrix.postScale(sx, sy, cx, cy);
	}

	public void rotateBy(float rotate, float pivotX, float pivotY) {
		matrix.postRotate(rotate, pivotX, pivotY);
	}

	public void onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			position.offset(event.getX() - lastX, event.getY() - lastY);
		}
		lastX = event.getX();
		lastY = event.getY();
	}

	public void setSize(int width, int height) {
		center.set(width / 2f, height / 2f);
	}

	/** Sets each shape flare's alpha to its base alpha times percent / 100. */
	public void applyIntensity(int percent) {
		for (ShapeFlare flare : flares) {
			// Example: base alpha 200 at 50 percent gives 100. The base never changes, so repeated
			// calls do not compound.
			flare.setAlpha((int) (flare.getBaseAlpha() * percent / 100.0f));
		}
	}

	public void releaseBitmaps() {
		for (ShapeFlare flare : flares) {
			flare.releaseBitmap();
		}
	}

	public void draw(Canvas canvas) {
		// Copied so the position offset is not added into matrix on every draw.
		Matrix m = new Matrix(matrix);
		m.postTranslate(position.x, position.y);
		for (ShapeFlare flare : flares) {
			flare.draw(canvas, m);
		}
	}
}
