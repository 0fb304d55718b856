/*
 * Loads flare groups from asset folders with FlareLoader and draws them onto a bitmap. A line
 * flare is dragged and its drawn pixels are checked, and a folder without a description yields no
 * flare at all.
 */
package com.soltara.editimage.customview.flares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes the Canvas really rasterize, so getPixel reads what the flare drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlareLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lineFlareHeadFollowsTheDraggedFlare() {
        LineFlareGroup flare = (LineFlareGroup) new FlareLoader().load(context, "filter/flare/0/1/");
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        flare.setSize(100, 100);
        // A drag from (10, 10) to (40, 10) on a 100 x 100 flare. The test then expects the pixel
        // at (80, 50) to be drawn with an alpha of about 220 and the one at (50, 50) to stay fully
        // transparent.
        flare.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        flare.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 10, 0));
        flare.draw(new Canvas(image));
        assertEquals(220, Color.alpha(image.getPixel(80, 50)), 2);
        assertEquals(0, Color.alpha(image.getPixel(50, 50)));
        flare.setHeadFlare(null);
        flare.releaseBitmaps();
    }

    @Test
    public void folderWithoutDescriptionGivesNoFlare() {
        // load gives null for a folder that has no description.
        assertNull(new FlareLoader().load(context, "filter/flare/none/"));
    }
}
