/*
 * Computes an even width and height from a ratio code and a short-side resolution.
 */
package media;

/**
 * Output frame size of a slideshow export: the ratio code (0 = 16:9, 1 = 4:3, 2 = 1:1, 3 = 9:16)
 * with the resolution as the short side, both sides rounded down to even values.
 */
public class VideoSize {
    public int width;
    public int height;

    /**
     * Integer arithmetic multiplies before dividing: ratio 1 at 481 gives a long side of 641,
     * cleared to 640, and a short side of 480. Ratio 3 takes the 16:9 long side and swaps the two
     * sides.
     */
    public VideoSize(int ratio, int resolution) {
        int longSide;
        switch (ratio) {
            case 1:
                longSide = resolution * 4 / 3;
                break;
            case 2:
                longSide = resolution;
                break;
            default:
                longSide = resolution * 16 / 9;
                break;
        }
        longSide &= ~1;
        int shortSide = resolution & ~1;
        width = ratio == 3 ? shortSide : longSide;
        height = ratio == 3 ? longSide : shortSide;
    }
}
