/*
 * An immutable result built only through factories: invalid, horizontal, vertical, or throughPoint
 * followed by withSlope, where the Builder holds the point until the slope is known. horizontal
 * puts its point at x 0 with slope 0, so y is the line's value everywhere.
 */
package app.media;

/**
 * A straight line y = y0 + slope * (x - x0) through the point (x, y). A vertical line has an
 * infinite slope and no y; an invalid one is all NaN.
 */
public final class CorrelationResult {
    public final double x;
    public final double y;
    public final double slope;

    private CorrelationResult(double x, double y, double slope) {
        this.x = x;
        this.y = y;
        this.slope = slope;
    }

    public static CorrelationResult invalid() {
        return new CorrelationResult(Double.NaN, Double.NaN, Double.NaN);
    }

    public static Builder throughPoint(double x, double y) {
        return new Builder(x, y);
    }

    public static CorrelationResult horizontal(double y) {
        return new CorrelationResult(0, y, 0);
    }

    public static CorrelationResult vertical(double x) {
        return new CorrelationResult(x, Double.NaN, Double.POSITIVE_INFINITY);
    }

    public static final class Builder {
        private final double x;
        private final double y;

        private Builder(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public CorrelationResult withSlope(double slope) {
            return new CorrelationResult(x, y, slope);
        }
    }
}
