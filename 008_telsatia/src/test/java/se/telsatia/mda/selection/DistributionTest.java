package se.telsatia.mda.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class DistributionTest {

    /**
     * Every sample lands in a bin, the largest one too when float rounding puts the last bin
     * edge just below it (3 * (6.7000003f / 3) is 6.7f).
     */
    @Test
    public void largestSampleIsInTheLastBin() {
        ArrayList<MtSample> samples = new ArrayList<>();
        samples.add(new MtSample(0, new float[] { 0f }));
        samples.add(new MtSample(1, new float[] { 2f }));
        // This exact value is needed: the computed top edge rounds to just below it, which is the
        // case under test.
        MtSample largest = new MtSample(2, new float[] { 6.7000003f });
        samples.add(largest);
        Distribution distribution = new Distribution(samples, 0, 3);
        int count = 0;
        for (int i = 0; i < 3; i++) {
            count += distribution.getBin(i).getSamples().size();
        }
        assertEquals(3, count);
        assertTrue(distribution.getBin(2).getSamples().contains(largest));
    }

    /** With a given interval, a value maps to the bin whose edges hold it: 5.5 lies in [3, 6]. */
    @Test
    public void binIndexFollowsTheInterval() {
        ArrayList<MtSample> samples = new ArrayList<>();
        samples.add(new MtSample(0, new float[] { 0f }));
        samples.add(new MtSample(1, new float[] { 5.5f }));
        samples.add(new MtSample(2, new float[] { 10f }));
        // The float 3f selects the interval overload; an int 3, as in the test above, asks for
        // three bins instead.
        Distribution distribution = new Distribution(samples, 0, 3f);
        assertEquals(1, distribution.getBinIdx(5.5));
    }
}
