/*
 * Checks two kinds of overlay. EffectManager.loadPreset builds the moving MotionSticker layers of
 * a numbered preset, whose positions scaledTo maps from the 1280x720 layout to an output size.
 * SpriteAnimation picks a cell of a sprite sheet from the draw time, and only within its start and
 * end times. The EffectManager singleton carries the loaded layers from one loadPreset call to the
 * next.
 */
package com.mivitro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The moving effect layers and the animated sprite stickers drawn over the slides. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Test
    public void effectPresetLoadsItsMovingLayers() {
        EffectManager effects = EffectManager.getInstance();
        effects.loadPreset(RuntimeEnvironment.getApplication(), 2);
        List<MotionSticker> layers = effects.getEffects();
        // Preset 2 has two layers, each with a decoded bitmap.
        assertEquals(2, layers.size());
        assertNotNull(layers.get(0).bitmap);

        // Presets are laid out on 1280x720; the renderers scale them to the output size. The
        // layer falls from above the frame to below it in 5 s, then starts again.
        MotionSticker layer = layers.get(0).scaledTo(1920, 1080);
        assertEquals(1920, layer.width);
        // At the start the layer is one frame height above the top, at half of its 5 s run it
        // reaches y = 0, and at 5000 ms the run restarts, so y is back at −1080 rather than at the
        // end point.
        assertEquals(-1080f, layer.positionAt(layer.startTime).y, 0.5f);
        assertEquals(0f, layer.positionAt(layer.startTime + 2500).y, 0.5f);
        assertEquals(-1080f, layer.positionAt(layer.startTime + 5000).y, 0.5f);

        // On a frame of another shape the layer still runs straight to its scaled end point.
        MotionSticker diagonal = new MotionSticker(layer.bitmap, new PointF(0, 0), new PointF(1280, 720), 1000, 100, 0)
                .scaledTo(720, 1280);
        // x and y scale separately: 1280 → 720 and 720 → 1280, so the end point becomes (720,
        // 1280) and the midpoint at 500 ms is (360, 640), still on the straight line from (0, 0).
        assertEquals(360f, diagonal.positionAt(500).x, 0.5f);
        assertEquals(640f, diagonal.positionAt(500).y, 0.5f);

        effects.loadPreset(RuntimeEnvironment.getApplication(), 1);
        assertEquals(6, effects.getCount());
        effects.loadPreset(RuntimeEnvironment.getApplication(), 0);
        // Preset 0 has no layers, so loading it leaves the manager empty, whatever the earlier
        // preset held.
        assertTrue(effects.getEffects().isEmpty());
    }

    @Test
    public void spriteAnimationStepsThroughItsSheetOnlyInItsTimeRange() {
        // A 4 x 3 sheet of 10 x 10 frames at 12 fps, shown from 1 s to 3 s.
        SpriteAnimation sprite = new SpriteAnimation(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888),
                0, 0, 10, 10, 4, 3, 12);
        sprite.matrix = new Matrix();
        sprite.startTime = 1000;
        sprite.endTime = 3000;
        // The copy keeps the sheet's own 40 x 30 pixels; scaledCopy does not resize the bitmap.
        SpriteAnimation copy = sprite.scaledCopy(540, 960, 1080);
        assertEquals(40, copy.bitmap.getWidth());
        assertEquals(30, copy.bitmap.getHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        // 250 ms after the 1 s start at 12 fps is frame 250 × 12 / 1000 = 3. With 4 columns that
        // is column 3 of row 0, so left = 30 and top = 0.
        copy.draw(canvas, 1250);  // frame 3: row 0, column 3
        assertEquals(30, copy.srcRect.left);
        assertEquals(0, copy.srcRect.top);
        // 500 ms gives frame 6, which is column 6 % 4 = 2 of row 6 / 4 = 1, so left = 20 and top =
        // 10.
        copy.draw(canvas, 1500);  // frame 6: row 1, column 2
        assertEquals(20, copy.srcRect.left);
        assertEquals(10, copy.srcRect.top);
        // At the 3000 ms end, still inside the range, 2000 ms gives frame 24. The sheet holds 4 ×
        // 3 = 12 cells, so 24 wraps to cell 0.
        copy.draw(canvas, 3000);  // frame 24 wraps to 0
        assertEquals(0, copy.srcRect.left);
        assertEquals(0, copy.srcRect.top);
        copy.draw(canvas, 3001);  // past the end: nothing drawn, frame kept
        copy.draw(canvas, 999);
        assertEquals(0, copy.srcRect.left);
    }
}
