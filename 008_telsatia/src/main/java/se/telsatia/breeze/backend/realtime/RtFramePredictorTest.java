/*
 * Checks that RtFramePredictor splits a small 10-band, 10-pixel frame with no references into more
 * than one block.
 */
package se.telsatia.breeze.backend.realtime;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class RtFramePredictorTest {
    @Test
    public void shouldUseMoreThanOneBlock() {
        // With 10 pixels the block count is min(min(p,10)*2, 10), which is at least 2 for any
        // processor count p of one or more, so this holds even on a single core.
        MatcherAssert.assertThat("Rt frame predictor should use more than one thread", new RtFramePredictor(BreezeProgressManager.createEmpty(),
                new BandCount(10),
                new PixelWidth(10),
                BandNames.fromIndex(10),
                new MaxSignal(1),
                new RtFramePredictor.FramePoolSettings(false),
                new WorkflowWithoutIO(),
                new RtFramePredictor.RefSettings(RtFramePredictor.ReferenceUsage.None)).getBlocks() > 1, CoreMatchers.is(true));
    }
}
