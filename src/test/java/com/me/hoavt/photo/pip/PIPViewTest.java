/*
 * Renders a PIPView with real native graphics and reads pixel colours to show how its layers
 * stack. The background shows everywhere, the mask shape covers it, and the image sits on top
 * inside the shape. A touch drag then moves the image, and a second render checks that the image
 * followed the finger.
 */
package com.me.hoavt.photo.pip;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PIPViewTest {

    /**
     * Returns a bitmap of one colour, used both as layer content and as a render target.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static Bitmap drawn(View view) {
        // The target starts black. Any pixel the view leaves unpainted therefore reads black and
        // fails the colour checks, instead of passing for a layer.
        Bitmap out = solid(320, 320, Color.BLACK);
        view.draw(new Canvas(out));
        return out;
    }

    @Test
    public void composesTheLayersAndDragsTheImageInsideTheShape() {
        PIPView view = new PIPView(RuntimeEnvironment.getApplication());
        // The width is exactly 320 and the height spec 0 is UNSPECIFIED. The layout call then
        // fixes the view at 320 by 320.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, 320, 320);
        Bitmap shape = solid(320, 320, Color.TRANSPARENT);
        Canvas shapeCanvas = new Canvas(shape);
        // Clipping before drawColor fills only the top-left 200 by 200 square, leaving the rest of
        // the shape transparent.
        shapeCanvas.clipRect(0, 0, 200, 200);
        shapeCanvas.drawColor(Color.GREEN);
        view.setBitmapBackgroundBlured(solid(320, 320, Color.BLUE));
        view.setBitmapMaskShape(shape);
        view.setBitmapImage(solid(100, 100, Color.RED));
        view.setBitmapMaskImage(solid(320, 320, Color.TRANSPARENT));

        Bitmap before = drawn(view);
        // (50,50) lies in the 100-pixel image at the top left. (150,150) lies in the shape but
        // outside the image. (250,250) lies outside the shape, where only the background shows.
        assertEquals(Color.RED, before.getPixel(50, 50));
        assertEquals(Color.GREEN, before.getPixel(150, 150));
        assertEquals(Color.BLUE, before.getPixel(250, 250));

        // Down at (50,50), then move and up at (150,150): a drag of 100 pixels on each axis that
        // starts on the image.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 150, 0));

        Bitmap after = drawn(view);
        // The image has moved 100 pixels right and down, uncovering the shape where it used to be.
        assertEquals(Color.GREEN, after.getPixel(50, 50));
        assertEquals(Color.RED, after.getPixel(150, 150));
        // The image is clipped by the shape: its part below the shape's edge does not show.
        assertEquals(Color.BLUE, after.getPixel(220, 220));
    }
}
