/*
 * Blurs a 12 x 3 bitmap that is black in columns 0–5 and white in 6–11, with radius 1 and with
 * radius 4. Radius 1 leaves column 3 black but lightens column 5, next to the edge. Radius 4
 * reaches column 3 and keeps it opaque, while column 11 stays pure white. The source must be
 * unchanged afterwards.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilTest {

    @Test
    public void aWiderRadiusSpreadsAnEdgeFurtherAndTheSourceStays() {
        Bitmap src = Bitmap.createBitmap(12, 3, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 3; y++) {
                src.setPixel(x, y, x < 6 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap small = BlurUtil.blur(RuntimeEnvironment.getApplication(), src, 1, true);
        Bitmap wide = BlurUtil.blur(RuntimeEnvironment.getApplication(), src, 4, true);

        assertEquals(Color.BLACK, src.getPixel(5, 1));
        assertEquals(Color.BLACK, small.getPixel(3, 1));
        assertTrue(Color.red(small.getPixel(5, 1)) > 0);
        assertTrue(Color.red(wide.getPixel(3, 1)) > 0);
        assertEquals(255, Color.alpha(wide.getPixel(3, 1)));
        assertEquals(Color.WHITE, wide.getPixel(11, 1));
    }
}
