/*
 * Blurs an ARGB bitmap with two one-dimensional box passes, across rows and then down columns,
 * which together give a square box average. blur copies all pixels into one array, boxBlur writes
 * the row pass into a second array and the column pass back into the first, and the result is
 * written into the output bitmap.
 */
package media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java: a box blur across rows, then down columns.
 */
public class BlurUtil {

    /**
     * radius 1..25. With copy the result is a new bitmap and src stays as it is.
     */
    public static Bitmap blur(Context context, Bitmap src, int radius, boolean copy) {
        // Without copy, setPixels writes into src itself, so src must then be mutable.
        Bitmap out = copy ? src.copy(Bitmap.Config.ARGB_8888, true) : src;
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, rows, w, h, radius, 1, w);
        // The second pass swaps roles: each column is a line of length h whose pixels are w apart,
        // and consecutive columns start 1 apart.
        boxBlur(rows, pixels, h, w, radius, w, 1);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each pixel with the radius pixels on each side along its line (edges repeated).
     * Pixel k of line l is at l * lineStep + k * step.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int size = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int[] sum = new int[4];
            for (int k = -radius; k <= radius; k++) {
                add(sum, in[base + clamp(k, length) * step], 1);
            }
            for (int k = 0; k < length; k++) {
                // Integer division truncates. With radius 1 and one channel 0, 30, 60, the primed
                // window (0, 0, 30) gives 10, then (0, 30, 60) gives 30, then (30, 60, 60) gives
                // 50.
                out[base + k * step] = (sum[0] / size) << 24 | (sum[1] / size) << 16 | (sum[2] / size) << 8 | sum[3] / size;
                // Slides the window by adding the pixel entering at k + radius + 1 and removing
                // the one leaving at k - radius, so each output costs two updates whatever the
                // radius.
                add(sum, in[base + clamp(k + radius + 1, length) * step], 1);
                add(sum, in[base + clamp(k - radius, length) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * (color >> 16 & 0xff);
        sum[2] += sign * (color >> 8 & 0xff);
        sum[3] += sign * (color & 0xff);
    }

    private static int clamp(int k, int length) {
        return Math.max(0, Math.min(length - 1, k));
    }
}
