/*
 * Keeps an online covariance of (x, y) pairs. Two Accumulators track count, mean and sum of
 * squared deltas per coordinate, and comoment holds the running sum of products of deltas. add and
 * merge update comoment after x is added but before y, so they read the new x mean and the old y
 * mean. Covariances, correlation and a line fit are derived from comoment and the two sums of
 * squares; a non-finite input makes comoment NaN for good.
 */
package app.media;

@ExperimentalApi
@PlatformSpecific
public final class RunningCovariance {
    private final Accumulator xStats;
    private final Accumulator yStats;
    /**
     * Sum over all points of (x - mean x)(y - mean y); it is divided by n or n - 1 to give the
     * covariances.
     */
    private double comoment;

    public CovarianceSnapshot snapshot() {
        return new CovarianceSnapshot(this.xStats.snapshot(), this.yStats.snapshot(), this.comoment);
    }

    public double populationCovariance() {
        Preconditions.checkState(count() != 0);
        return this.comoment / ((double) count());
    }

    public void merge(CovarianceSnapshot other) {
        if (other.count() == 0) {
            return;
        }
        this.xStats.addAll(other.xStats());
        // An empty side has no meaningful means, so other's comoment is taken as it is.
        if (this.yStats.count() == 0) {
            this.comoment = other.sumOfProductsOfDeltas();
        } else {
            // Example: this holds (1,2) and (3,6) with comoment 4 and y mean 4, other holds
            // (5,10). The combined x mean is 3, so 0 + (5-3)(10-4)·1 = 12 is added, giving 16, the
            // same as computing over all three points directly.
            this.comoment = this.comoment + (other.sumOfProductsOfDeltas() + (((other.xStats().mean() - this.xStats.mean()) * (other.yStats().mean() - this.yStats.mean())) * ((double) other.count())));
        }
        this.yStats.addAll(other.yStats());
    }

    public RunningCovariance() {
        this.xStats = new Accumulator();
        this.yStats = new Accumulator();
        this.comoment = 0;
    }

    /**
     * Needs two or more points. Gives the least-squares line through both means with slope
     * comoment / Sxx, a horizontal line when y never varies, or a vertical line when x never
     * varies; both constant fails the last check.
     */
    public final CorrelationResult toCorrelation() {
        Preconditions.checkState(count() > 1);
        if (Double.isNaN(this.comoment)) {
            return CorrelationResult.invalid();
        }
        double xSumOfSquaresOfDeltas = this.xStats.sumOfSquaresOfDeltas();
        if (xSumOfSquaresOfDeltas > 0.0d) {
            if (this.yStats.sumOfSquaresOfDeltas() > 0.0d) {
                return CorrelationResult.throughPoint(this.xStats.mean(), this.yStats.mean()).withSlope(this.comoment / xSumOfSquaresOfDeltas);
            }
            return CorrelationResult.horizontal(this.yStats.mean());
        }
        Preconditions.checkState(this.yStats.sumOfSquaresOfDeltas() > 0.0d);
        return CorrelationResult.vertical(this.xStats.mean());
    }

    public Statistics xStatistics() {
        return this.xStats.snapshot();
    }

    public Statistics yStatistics() {
        return this.yStats.snapshot();
    }

    public final double sampleCovariance() {
        Preconditions.checkState(count() > 1);
        return this.comoment / ((double) (count() - 1));
    }

    public void add(double x, double y) {
        this.xStats.add(x);
        if (!NumberUtils.isFinite(x) || !NumberUtils.isFinite(y)) {
            this.comoment = Double.NaN;
        } else if (this.xStats.count() > 1) {
            // Example: after (1,2), adding (3,6) gives x mean 2 and old y mean 2, so (3-2)(6-2) =
            // 4 is added; sampleCovariance is then 4/1 and populationCovariance 4/2.
            this.comoment += (x - this.xStats.mean()) * (y - this.yStats.mean());
        }
        this.yStats.add(y);
    }

    public final double correlation() {
        Preconditions.checkState(count() > 1);
        if (Double.isNaN(this.comoment)) {
            return Double.NaN;
        }
        double xSumOfSquaresOfDeltas = this.xStats.sumOfSquaresOfDeltas();
        double ySumOfSquaresOfDeltas = this.yStats.sumOfSquaresOfDeltas();
        boolean z = true;
        Preconditions.checkState(xSumOfSquaresOfDeltas > 0.0d);
        if (ySumOfSquaresOfDeltas <= 0.0d) {
            z = false;
        }
        Preconditions.checkState(z);
        // safeProduct keeps the root above zero if the product underflows, and clampToUnit cuts
        // off rounding that lands beyond -1 or 1.
        return clampToUnit(this.comoment / Math.sqrt(safeProduct(xSumOfSquaresOfDeltas * ySumOfSquaresOfDeltas)));
    }

    public long count() {
        return this.xStats.count();
    }

    private double safeProduct(double value) {
        if (value > 0.0d) {
            return value;
        }
        return Double.MIN_VALUE;
    }

    private static double clampToUnit(double value) {
        if (value >= 1.0d) {
            return 1.0d;
        }
        if (value <= -1.0d) {
            return -1.0d;
        }
        return value;
    }
}
