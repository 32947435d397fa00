/*
 * Checks that a predictor over 10 columns with no references splits frames into more than one
 * block.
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
  public void shouldUseMoreThanOneBlock(){
    RtFramePredictor framePredictor = new RtFramePredictor(
        BreezeProgressManager.createEmpty(), new BandCount(10),
        new PixelWidth(10),
        BandNames.fromIndex(10),
        new MaxSignal(1.0F),
        new RtFramePredictor.FramePoolSettings(false),
        new WorkflowWithoutIO(),
        new RtFramePredictor.RefSettings(RtFramePredictor.ReferenceType.None)
    );
    // With width 10, blocks = min(min(cpus,10)*2,10). One CPU already gives min(2,10)=2, so the
    // check holds on any machine.
    MatcherAssert.assertThat("Rt frame predictor should use more than one thread",framePredictor.getBlocks()>1,CoreMatchers.is(true));
  }
}
