/*
 * A flare piece placed around an explicit center point instead of by canvas fractions. Its size is
 * the location's width and height multiplied by the values from setWidth and setHeight, not by the
 * canvas size.
 */
package com.soltara.editimage.customview.flares;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The flare's light source: drawn about its centre point, sized by the width and height of its
 * location as fractions of the view size.
 */
public class HeadFlare extends ShapeFlare {
	private int width;
	private int height;
	private PointF center = new PointF();

	public HeadFlare(RectF location, int rotate, int alpha) {
		super(location, rotate, alpha);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setCenter(PointF center) {
		// Stores the caller's PointF itself, so later changes to that object move the flare.
		this.center = center;
	}

	@Override
	public void draw(Canvas canvas, Matrix matrix) {
		// Only the location's size is used; its left and top are ignored. Example: location width
		// 0.2 with width 1000 gives halfW 100, so the rect spans 100 on each side of center.x.
		float halfW = location.width() * width / 2f;
		float halfH = location.height() * height / 2f;
		drawAt(canvas, matrix, new RectF(center.x - halfW, center.y - halfH, center.x + halfW, center.y + halfH));
	}
}
