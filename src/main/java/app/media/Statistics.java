/*
 * Holds three precomputed summary figures; the constructor stores them without any check, so a
 * zero count with any mean is accepted.
 */
package app.media;

/**
 * Immutable count, mean and sum of squares of deltas of a set of values.
 */
public final class Statistics {
    private final long count;
    private final double mean;
    private final double sumOfSquaresOfDeltas;

    public Statistics(long count, double mean, double sumOfSquaresOfDeltas) {
        this.count = count;
        this.mean = mean;
        this.sumOfSquaresOfDeltas = sumOfSquaresOfDeltas;
    }

    public long count() {
        return count;
    }

    public double mean() {
        return mean;
    }

    public double sumOfSquaresOfDeltas() {
        return sumOfSquaresOfDeltas;
    }
}
