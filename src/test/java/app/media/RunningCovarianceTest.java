/*
 * Checks RunningCovariance against a five-point data set whose results can be worked by hand. It
 * then checks that merging a snapshot of one part into another gives the same figures as the
 * whole, and covers NaN input, zero spread and too few values. of() builds an accumulator from a
 * slice of the data, and assertKnownData holds the expected figures for all five points.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RunningCovarianceTest {
    /**
     * Both means are 3. The x deltas are -2,-1,0,1,2 and the y deltas are -1,-2,1,0,2. Their
     * products sum to 8, so the population covariance is 8/5 = 1.6 and the sample covariance is
     * 8/4 = 2.0. Both sums of squared deltas are 10, so the correlation is 8/sqrt(10*10) = 0.8.
     */
    private static final double[] XS = {1, 2, 3, 4, 5};
    private static final double[] YS = {2, 1, 4, 3, 5};

    /**
     * The range is half-open, so of(0, 2) holds points 0 and 1 and of(2, 5) holds the other three.
     */
    private static RunningCovariance of(int from, int to) {
        RunningCovariance stats = new RunningCovariance();
        for (int i = from; i < to; i++) {
            stats.add(XS[i], YS[i]);
        }
        return stats;
    }

    private static void assertKnownData(RunningCovariance stats) {
        assertEquals(5, stats.count());
        assertEquals(1.6, stats.populationCovariance(), 1e-12);
        assertEquals(2.0, stats.sampleCovariance(), 1e-12);
        assertEquals(0.8, stats.correlation(), 1e-12);
        // The fitted line passes through the means (3, 3), and its slope is the products sum over
        // the x squares sum, 8/10 = 0.8.
        CorrelationResult line = stats.toCorrelation();
        assertEquals(3.0, line.x, 1e-12);
        assertEquals(3.0, line.y, 1e-12);
        assertEquals(0.8, line.slope, 1e-12);
        assertEquals(3.0, stats.xStatistics().mean(), 1e-12);
        assertEquals(10.0, stats.yStatistics().sumOfSquaresOfDeltas(), 1e-12);
    }

    @Test
    public void covarianceCorrelationAndFitOfKnownData() {
        assertKnownData(of(0, 5));
    }

    @Test
    public void mergedPartsGiveTheSameResultAsTheWhole() {
        RunningCovariance left = of(0, 2);
        // Each merge case must reproduce every figure of the whole: two parts, a full snapshot
        // into an empty accumulator, and an empty snapshot into a full one.
        left.merge(of(2, 5).snapshot());
        assertKnownData(left);

        RunningCovariance empty = new RunningCovariance();
        empty.merge(of(0, 5).snapshot());
        assertKnownData(empty);

        RunningCovariance whole = of(0, 5);
        whole.merge(new RunningCovariance().snapshot());
        assertKnownData(whole);
    }

    @Test
    public void nonFiniteValueMakesTheResultInvalid() {
        RunningCovariance stats = of(0, 3);
        // The NaN goes in as an x value; correlation and slope then come out NaN instead of
        // throwing.
        stats.add(Double.NaN, 1);
        assertTrue(Double.isNaN(stats.correlation()));
        assertTrue(Double.isNaN(stats.toCorrelation().slope));
    }

    @Test
    public void zeroSpreadGivesStraightLinesAndNoCorrelation() {
        RunningCovariance constantX = new RunningCovariance();
        RunningCovariance constantY = new RunningCovariance();
        for (int i = 1; i <= 3; i++) {
            // constantX has no x spread, so its fit is the vertical line x = 2 with an infinite
            // slope. constantY has no y spread, so its fit is the flat line y = 7 with slope 0.
            // Correlation is undefined in both cases and throws.
            constantX.add(2, i);
            constantY.add(i, 7);
        }
        CorrelationResult vertical = constantX.toCorrelation();
        assertEquals(2.0, vertical.x, 0);
        assertTrue(Double.isInfinite(vertical.slope));
        CorrelationResult horizontal = constantY.toCorrelation();
        assertEquals(7.0, horizontal.y, 0);
        assertEquals(0.0, horizontal.slope, 0);
        assertFails(constantX::correlation);
        assertFails(constantY::correlation);
    }

    @Test
    public void tooFewValuesFailTheStateCheck() {
        RunningCovariance stats = new RunningCovariance();
        assertFails(stats::populationCovariance);
        // With one value the population covariance is 0, but the sample covariance divides by n -
        // 1 = 0, so it fails along with correlation and the fit.
        stats.add(1, 2);
        assertEquals(0.0, stats.populationCovariance(), 0);
        assertFails(stats::sampleCovariance);
        assertFails(stats::correlation);
        assertFails(stats::toCorrelation);
    }

    private static void assertFails(Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally still fails the test.
            fail("expected IllegalStateException");
        } catch (IllegalStateException expected) {
        }
    }
}
