/*
 * A static helper that tells whether a double is an ordinary number, not NaN or infinite.
 */
package app.media;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
