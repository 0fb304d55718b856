/*
 * Accumulates values one at a time with add, or merges a whole Statistics with addAll, keeping
 * only the count, the mean and the sum of squared deltas; snapshot freezes these three into a
 * Statistics.
 */
package app.media;

/**
 * Running count, mean and sum of squares of deltas from the mean of a stream of values
 * (Welford's update; Chan's merge for addAll).
 */
public final class Accumulator {
    private long count;
    private double mean;
    private double sumOfSquaresOfDeltas;

    public Accumulator() {
    }

    public void add(double value) {
        count++;
        double delta = value - mean;
        mean += delta / count;
        // Multiplies the delta from the old mean by the delta from the new mean; e.g. values 2
        // then 4: after 4, delta is 2, mean becomes 3, and the sum gains 2*(4-3)=2.
        sumOfSquaresOfDeltas += delta * (value - mean);
    }

    public void addAll(Statistics values) {
        if (values.count() == 0) {
            return;
        }
        // Copying here avoids merging into an empty state and simply takes over the other group's
        // state.
        if (count == 0) {
            count = values.count();
            mean = values.mean();
            sumOfSquaresOfDeltas = values.sumOfSquaresOfDeltas();
            return;
        }
        count += values.count();
        double delta = values.mean() - mean;
        // The mean moves toward the other group in proportion to its share of the combined count.
        mean += delta * values.count() / count;
        sumOfSquaresOfDeltas += values.sumOfSquaresOfDeltas() + delta * (values.mean() - mean) * values.count();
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

    public Statistics snapshot() {
        return new Statistics(count, mean, sumOfSquaresOfDeltas);
    }
}
