/*
 * Drives EvaluateWorker with a job of ten identical frames of 3 bands and 4 pixels, and checks the
 * evaluation passed to the job's callback. On success this is a root sample with no children whose
 * average profile equals the band values. When evaluation is forced to throw, the exception
 * reaches the caller waiting for the queue and no result is delivered. The test sees a result only
 * through the callback that stores it in the shared AtomicReference.
 */
package se.telsatia.breeze.common.realtime;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import se.telsatia.breeze.common.realtime.evaluate.EvaluateJob;
import se.telsatia.breeze.common.realtime.evaluate.RtSettings;
import se.telsatia.breeze.common.realtime.evaluate.WorkflowEvaluation;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.datacreation.FrameStackCreator;
import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread.ExceptionHandlingThreadException;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.entry.sample.BreezeSampleCreator;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.breeze.util.datacreation.FrameStackListCreator;

public class EvaluateWorkerTest {

    /**
     * Filled only by a job's callback; JUnit creates a new instance for each test, so it starts as
     * null every time.
     */
    private final AtomicReference<WorkflowEvaluation> result = new AtomicReference<>();

    @After
    public void tearDown() {
        // The static flag is reset after each test so the forced exception cannot reach other
        // tests.
        WorkflowEvaluation.INTEGRATION_TEST_THROW_NPE_ON_NEXT = false;
    }

    /** 10 frames of 4 pixels whose band b holds the value b + 1 in every pixel. */
    private EvaluateJob job() {
        RtFrame frame = new RtFrame(new BandCount(3), new PixelWidth(4), BandNames.fromIndex(3), 1);
        for (int band = 0; band < 3; band++) {
            for (int pixel = 0; pixel < 4; pixel++) {
                // Band 0 holds 1, band 1 holds 2 and band 2 holds 3 in all four pixels.
                frame.setFrameValue(band, pixel, band + 1);
            }
        }
        // The same frame is used in all ten stacks, so every average equals the per-band value.
        RtFramesAndRefs frames = new RtFramesAndRefs(FrameStackListCreator.frameStackListWith_SpecificFrameStack(10,
                FrameStackCreator.frameStackWith_SpecificRawRefAndAbsFrame(frame)));
        // result::set is the callback that receives the finished evaluation.
        return new EvaluateJob(new RtSettings(), frames, null, null, result::set, new BreezeSampleCreator());
    }

    @Test
    public void queuedJobGivesRootSampleWithAverageOverTheWholeFrameSet() {
        EvaluateWorker worker = new EvaluateWorker(new WorkflowWithoutIO(), new Resolution(1));
        worker.queueJob(job());
        // Stopping and waiting makes sure the queued job is finished before result is read.
        worker.stopAndWaitUntilFinished();

        WorkflowEvaluation evaluation = result.get();
        // No segmentation in the tree counts as samples found.
        assertThat(evaluation.foundSamples(), is(true));
        assertThat(evaluation.rootSample(), instanceOf(RootSample.class));
        assertThat(evaluation.rootSample().getChildCount(), is(0));
        // Ten copies of one frame over four pixels average to exactly 1, 2 and 3 per band.
        assertThat(evaluation.rootSample().getAverageProfiles()[0], is(new float[] {1, 2, 3}));
    }

    @Test
    public void exceptionInEvaluationIsRethrownToTheWaitingCaller() {
        EvaluateWorker worker = new EvaluateWorker(new WorkflowWithoutIO(), new Resolution(1));
        // Set before queuing, so this job's evaluation throws a NullPointerException.
        WorkflowEvaluation.INTEGRATION_TEST_THROW_NPE_ON_NEXT = true;
        worker.queueJob(job());
        try {
            // The exception from the worker's thread surfaces here, wrapped in
            // ExceptionHandlingThreadException.
            worker.waitForQueueToEmpty();
            fail("the evaluation's exception was not rethrown");
        } catch (ExceptionHandlingThreadException e) {
            assertThat(e.hasCause(NullPointerException.class), is(true));
        }
        // The failed evaluation never reached the callback, so result stays null.
        assertThat(result.get(), is(nullValue()));
    }
}
