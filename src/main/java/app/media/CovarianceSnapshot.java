/*
 * Holds the two Statistics and the sum of products of the deltas from the means. count is taken
 * from xStats alone, so it relies on both sides having been fed the same pairs.
 */
package app.media;

/**
 * Immutable state of a RunningCovariance: both sides' statistics and the co-moment.
 */
public final class CovarianceSnapshot {
    private final Statistics xStats;
    private final Statistics yStats;
    private final double sumOfProductsOfDeltas;

    public CovarianceSnapshot(Statistics xStats, Statistics yStats, double sumOfProductsOfDeltas) {
        this.xStats = xStats;
        this.yStats = yStats;
        this.sumOfProductsOfDeltas = sumOfProductsOfDeltas;
    }

    public long count() {
        return xStats.count();
    }

    public Statistics xStats() {
        return xStats;
    }

    public Statistics yStats() {
        return yStats;
    }

    public double sumOfProductsOfDeltas() {
        return sumOfProductsOfDeltas;
    }
}
