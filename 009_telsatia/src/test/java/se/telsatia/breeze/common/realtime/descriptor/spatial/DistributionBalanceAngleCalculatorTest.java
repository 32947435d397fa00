/*
 * Checks how splitLength divides a span into consecutive buckets, using an anonymous calculator
 * whose other hooks do nothing.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class DistributionBalanceAngleCalculatorTest {

    @Test
    public void splitLengthGivesBucketsThatMeetWithoutOverlap() {
        // Both overrides are stubs that return 0 or do nothing; only splitLength is exercised.
        DistributionBalanceAngleCalculator calculator = new DistributionBalanceAngleCalculator() {
            @Override
            protected float getNormalizedValue(int y, int x) {
                return 0;
            }

            @Override
            protected void prepare(BreezeProgress progress, BasicSample sample, RtFrameStackList frames, RtSpatialObject object) {
            }
        };
        // Each pair is a start and a length. Splitting 10 into 3 gives lengths 3, 3 and 4 starting
        // at 0, 3 and 6, so each bucket starts where the previous one ends and the last takes the
        // remainder, 10 - 2*3 = 4.
        assertThat(calculator.splitLength(0, 10, 3), is(new int[][] {{0, 3}, {3, 3}, {6, 4}}));
    }
}
