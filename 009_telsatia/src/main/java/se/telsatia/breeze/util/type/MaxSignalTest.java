/*
 * Checks how MaxSignal finds the peak value in a list of frames. With the last constructor flag
 * false, it reports the largest sample as is. With the flag true, it raises that sample to one of
 * three ceilings. Each case uses createFrames to build one frame with a single sample and a single
 * band.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.Matchers.is;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.jblas.FloatMatrix;
import org.junit.Test;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RgbBands;

public class MaxSignalTest
{
    @Test
    public void testMaxSignalFromData()
    {
        // With the flag false, the one sample passes through unchanged, so 250, 9550 and 50_123
        // come back as the maximum.
        MatcherAssert.assertThat(new MaxSignal(createFrames( new float[][] {{250}}), RgbBands.fromBandCount( new BandCount(1)), false).value, is(250.0f));
        MatcherAssert.assertThat(new MaxSignal(createFrames( new float[][] {{9550}}), RgbBands.fromBandCount( new BandCount(1)), false).value, is(9550.0f));
        MatcherAssert.assertThat(new MaxSignal(createFrames( new float[][] {{50_123}}), RgbBands.fromBandCount( new BandCount(1)), false).value, is(50_123.0f));
        
        MatcherAssert.assertThat(new MaxSignal(createFrames( new float[][] {{250}}), RgbBands.fromBandCount( new BandCount(1)), true).value, is(255.0f)); // We scale everything <= 255 to 255  
        // 9550 is above 255 but not above 16_383, so it lands on the middle ceiling.
        MatcherAssert.assertThat(new MaxSignal(createFrames( new float[][] {{9550}}), RgbBands.fromBandCount( new BandCount(1)), true).value, is(16_383.0f)); // We scale everything > 255 to 2^14-1
        MatcherAssert.assertThat(new MaxSignal(createFrames( new float[][] {{50_123}}), RgbBands.fromBandCount( new BandCount(1)), true).value, is(65_535.0f)); // We scale everything > 2^14-1 to 2^16-1
    }

    /**
     * Each row of values becomes one RtFrame. jblas builds a column vector from a float array, so
     * the transpose turns it into a single-row matrix.
     */
    private List<? extends Frame> createFrames(float[][] lines)
    {
        List<Frame> frames = new ArrayList<>();
        for (float[] line : lines)
        {
            frames.add(new RtFrame(new FloatMatrix(line).transpose(), 1));
        }
        return frames;
    }
}
