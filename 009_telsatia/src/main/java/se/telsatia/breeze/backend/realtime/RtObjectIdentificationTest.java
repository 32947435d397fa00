/*
 * Unit tests feed RtObjectIdentification one frame at a time, through workflows whose sample
 * detection segmentation the test controls, and check when a measurement is reported as ended, how
 * many frames it holds and whether a measurement is in progress. Five of the seven tests build the
 * object through a helper. The helper wraps a segmentation stub that marks pixel 0 only for the
 * HAS_SAMPLE stack, paired with either the object identification strategy or a length strategy
 * overridden to stop on a frame count. The two pixel-count tests instead use a stub whose per-line
 * count is changed between frames, against a min area of 50. Frames are always applied in order
 * with rising indices, and every expectation depends on that sequence.
 */
package se.telsatia.breeze.backend.realtime;

import static org.hamcrest.CoreMatchers.is;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.realtime.RtObjectIdentification;
import se.telsatia.breeze.common.realtime.RtObjectIdentification.FrameStacksAndSamplePixelCount;
import se.telsatia.breeze.common.realtime.RtObjectIdentification.MeasurementEndInformation;
import se.telsatia.breeze.common.realtime.RtObjectIdentification.SampleInLine;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.segmentation.RealtimeSampleDetectionSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.RealtimeSampleDetectionSegmentation.RealtimeSampleDetectionSegmentationList;
import se.telsatia.breeze.common.realtime.strategy.MeasurementStrategy;
import se.telsatia.breeze.common.realtime.strategy.MeasurementStrategy.ByLengthMeasurementStrategy;
import se.telsatia.breeze.common.realtime.strategy.MeasurementStrategy.ByObjectIdentificationMeasurementStrategy;
import se.telsatia.breeze.common.util.datacreation.FrameStackCreator;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezeTestProperties;

public class RtObjectIdentificationTest extends MockBreezeTestProperties
{
    /**
     * Both stacks are built with identical arguments, so nothing in their content tells them
     * apart; the segmentation stub separates them only by reference identity.
     */
    private final RtFrameStack NO_SAMPLE = FrameStackCreator
            .frameStackWith_EmptyRawRefAndAbsFrame_NoModelFrames(new BandCount(10), new PixelWidth(10),
                    BandNames.fromIndex(10));
    /**
     * A distinct instance from NO_SAMPLE; passing this one is what makes the helper's stub report
     * a sample pixel.
     */
    private final RtFrameStack HAS_SAMPLE = FrameStackCreator
            .frameStackWith_EmptyRawRefAndAbsFrame_NoModelFrames(new BandCount(10), new PixelWidth(10),
                    BandNames.fromIndex(10));

    /**
     * The helper reassigns this for each test that calls it, so each test starts from a fresh
     * identification; the two pixel-count tests use a local variable of the same name instead.
     */
    private RtObjectIdentification identificationStub;

    /**
     * Builds identificationStub from an anonymous Workflow whose segmentation list is recreated on
     * every call, so the identification sees the same stub behaviour whenever it asks for
     * segmentation.
     */
    private void createRealtimeObjectIdentificationStub(final MeasurementStrategy measurementStrategy)
    {
        final Workflow workflow = new Workflow("workflowuid", null)
        {
            @Override
            public RealtimeSampleDetectionSegmentationList getSampleDetectionSegmentation()
            {
                return new RealtimeSampleDetectionSegmentationList(new RealtimeSampleDetectionSegmentation()
                {
                    @Override
                    public void pixelCountWithSampleInLine(RtFrameStack frameStack, SampleInLine line)
                    {
                        // Marks pixel 0 as sample only when the exact HAS_SAMPLE object is passed;
                        // any other stack, including an equal-looking one, is reported as having
                        // no sample in that line.
                        line.set(0, frameStack == HAS_SAMPLE);
                    }

                    @Override
                    public int getMinArea()
                    {
                        // A min area of 1 lets the single pixel marked above be enough for a
                        // sample frame to count.
                        return 1;
                    }

					@Override
					public RealtimeSampleDetectionSegmentation CreateCloneForThreadSafety() 
					{
						// Returns the same instance rather than a copy, which is harmless here
						// because this stub keeps no state.
						return this;
					}
                });
            }
        };

        identificationStub = new RtObjectIdentification(workflow, measurementStrategy);
    }

    /**
     * Uses the pattern empty, sample, empty, sample, sample, empty; the test expects an end
     * exactly on the first empty frame after each run of sample frames, and never on a leading
     * empty frame.
     */
    @Test
    public void shouldReturnCorrectMeasurementEndedWithObjectIdentificationStrategy()
    {
        // The helper must run before any apply call, because identificationStub is only assigned
        // inside it.
        createRealtimeObjectIdentificationStub(new ByObjectIdentificationMeasurementStrategy());
        int frameCount = 0;

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        // First empty frame after the single sample frame, so the first measurement is expected to
        // end here.
        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(true));

        // A sample frame right after an end is expected to start a new measurement rather than
        // report another end.
        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(true));
    }

    /**
     * Feeds the same frame pattern as the previous test, but through the length strategy built
     * from a length of 3, and expects the same end points.
     */
    @Test
    public void shouldReturnCorrectMeasurementEndedWithLengthStrategy()
    {
        createRealtimeObjectIdentificationStub(createLengthStrategy(new LengthValue(3)));
        int frameCount = 0;

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(true));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(false));

        MatcherAssert.assertThat(identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++)
                .measurementEnded(), CoreMatchers.equalTo(true));
    }

    /**
     * Runs of sample frames have lengths 1, 2 and 1. The test expects each finished measurement to
     * hold one more frame than its run: 2, 3 and 2. The trailing empty frames at indices 6 and 8
     * are each expected to end at most the measurement before them, not to add one.
     */
    @Test
    public void shouldMake1FrameMeasurementTwiceWithObjectIdentificationStrategy()
    {
        createRealtimeObjectIdentificationStub(new ByObjectIdentificationMeasurementStrategy());
        final boolean[] framesWithSample = { false, true, false, true, true, false, false, true, false };
        final List<Integer> measurementLengthsMade = new ArrayList<Integer>();

        for (int i = 0; i < framesWithSample.length; i++)
        {
            final MeasurementEndInformation endStatus =
                    identificationStub.applyFrameAndReturnMeasurementEnd(
                            framesWithSample[i] ? HAS_SAMPLE : NO_SAMPLE, i);
            // Lengths are recorded only for calls that report an end; frameStackList is not read
            // on other calls.
            if (endStatus.measurementEnded())
            {
                measurementLengthsMade.add(endStatus.frameStackList().frameCount().value);
            }
        }

        // expect lengths: 2, 3, 2
        MatcherAssert.assertThat("queued 3 'buffers'", measurementLengthsMade.size(), CoreMatchers.equalTo(3));

        MatcherAssert.assertThat("thinks measurement 1 has correct number of frames",
                measurementLengthsMade.get(0), CoreMatchers.equalTo(2));

        MatcherAssert.assertThat("thinks measurement 2 has correct number of frames",
                measurementLengthsMade.get(1), CoreMatchers.equalTo(3));

        MatcherAssert.assertThat("thinks measurement 3 has correct number of frames",
                measurementLengthsMade.get(2), CoreMatchers.equalTo(2));
    }

    /**
     * Mirrors the end pattern of the first test: isInMeasurement is expected to be true after each
     * sample frame and false after each empty frame, including the one that ends a measurement.
     */
    @Test
    public void shouldBeInSampleWhenInSampleWithObjectIdentificationStrategy()
    {
        createRealtimeObjectIdentificationStub(new ByObjectIdentificationMeasurementStrategy());
        int frameCount = 0;

        identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++);
        MatcherAssert.assertThat(identificationStub.isInMeasurement(), CoreMatchers.equalTo(false));

        identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++);
        MatcherAssert.assertThat(identificationStub.isInMeasurement(), CoreMatchers.equalTo(true));

        identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++);
        MatcherAssert.assertThat(identificationStub.isInMeasurement(), CoreMatchers.equalTo(false));

        identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++);
        MatcherAssert.assertThat(identificationStub.isInMeasurement(), CoreMatchers.equalTo(true));

        identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, frameCount++);
        MatcherAssert.assertThat(identificationStub.isInMeasurement(), CoreMatchers.equalTo(true));

        identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, frameCount++);
        MatcherAssert.assertThat(identificationStub.isInMeasurement(), CoreMatchers.equalTo(false));
    }

    /**
     * The overridden length strategy stops once the collected stacks reach the frame count derived
     * from a length of 2. Each NO_SAMPLE then HAS_SAMPLE pair is therefore expected to end a
     * measurement of exactly 2 frames, even though the sample frame is still present.
     */
    @Test
    public void shouldMake2FrameMeasurementTwiceWithLengthStrategy()
    {
        createRealtimeObjectIdentificationStub(createLengthStrategy(new LengthValue(2)));
        int i = 0;

        // The result of this first call is discarded; only the state it leaves behind matters for
        // the next call.
        MeasurementEndInformation endStatus = identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, i++);
        endStatus = identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, i++);

        MatcherAssert.assertThat("measurement ended on second frame", endStatus.measurementEnded());
        MatcherAssert.assertThat("measurement length is 2", endStatus.frameStackList().frameCount(),
                CoreMatchers.equalTo(new FrameCount(2)));

        // After the first measurement ends, counting is expected to restart, so this empty frame
        // opens the next 2-frame measurement.
        endStatus = identificationStub.applyFrameAndReturnMeasurementEnd(NO_SAMPLE, i++);
        endStatus = identificationStub.applyFrameAndReturnMeasurementEnd(HAS_SAMPLE, i++);

        MatcherAssert.assertThat("measurement ended on forth frame", endStatus.measurementEnded());
        MatcherAssert.assertThat("measurement length is 2", endStatus.frameStackList().frameCount(),
                CoreMatchers.equalTo(new FrameCount(2)));
    }

    /**
     * Three frames report 1 sample pixel each, 3 in total, well below the stub's min area of 50.
     * The empty frame that follows is therefore expected not to signal an end.
     */
    @Test
    public void shouldSkipMeasurementWithTooFewPixelsInLine()
    {
        final RealtimeSampleDetectionSegmentationWithNumber rsd = new RealtimeSampleDetectionSegmentationWithNumber();
        // Returns a new list around the same rsd instance each time, so later setValue calls
        // change what the identification sees.
        Workflow workflow = new Workflow("workflowuid", null) 
        {
        	@Override
        	public RealtimeSampleDetectionSegmentationList getSampleDetectionSegmentation() 
        	{
        		return new RealtimeSampleDetectionSegmentationList(rsd);
        	}
        };
        
        RtObjectIdentification identificationStub = new RtObjectIdentification(workflow, new ByObjectIdentificationMeasurementStrategy());
        RtFrameStack stack = FrameStackCreator
        		.frameStackWith_EmptyRawRefAndAbsFrame_NoModelFrames(new BandCount(10), new PixelWidth(10), BandNames.fromIndex(10));

        // The same stack object is reused for every frame, so only the count set on rsd differs
        // between calls.
        rsd.setValue(1); // 1 pixel of sample per line
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 0);
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 1);
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 2);
        
        rsd.setValue(0); // 0 pixels of sample per line
        // The first frame with 0 sample pixels, where an end would be reported if enough pixels
        // had been seen before it.
        final MeasurementEndInformation endInformation = identificationStub.applyFrameAndReturnMeasurementEnd(stack, 3);

        MatcherAssert.assertThat("measurement end was not signaled because pixels with sample are less then 50", endInformation.measurementEnded(), is(false));
    }

    /**
     * Five frames of 11 sample pixels add up to 55, which reaches the min area of 50 even though
     * no single line does. The following empty frame is therefore expected to signal an end.
     */
    @Test
    public void shouldAcceptMeasurementWithEnoughPixelsInLine()
    {
        final RealtimeSampleDetectionSegmentationWithNumber rsd = new RealtimeSampleDetectionSegmentationWithNumber();
        Workflow workflow = new Workflow("workflowuid", null) 
        {
        	@Override
        	public RealtimeSampleDetectionSegmentationList getSampleDetectionSegmentation() 
        	{
        		return new RealtimeSampleDetectionSegmentationList(rsd);
        	}
        };
        
        RtObjectIdentification identificationStub = new RtObjectIdentification(workflow, new ByObjectIdentificationMeasurementStrategy());
        RtFrameStack stack = FrameStackCreator.frameStackWith_EmptyRawRefAndAbsFrame_NoModelFrames(new BandCount(10), new PixelWidth(10), BandNames.fromIndex(10));

        rsd.setValue(11); // 11 pixels of sample per line
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 0);
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 1);
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 2);
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 3);
        identificationStub.applyFrameAndReturnMeasurementEnd(stack, 4);
        
        // Dropping to 0 pixels is what closes the measurement built from the five preceding
        // frames.
        rsd.setValue(0); // 0 pixels of sample per line
        final MeasurementEndInformation endInformation = identificationStub.applyFrameAndReturnMeasurementEnd(stack, 5);

        MatcherAssert.assertThat("measurement end was signaled because pixels were more then 50", endInformation.measurementEnded(), is(true));
    }

    /** Create a {@link MeasurementStrategy} with desired length. */
    private MeasurementStrategy createLengthStrategy(final LengthValue measurementLength)
    {
        // Converts the requested length into a line count through a resolution with a field of
        // view of 10.0 and a pixel width of 10; the tests rely only on the resulting count.
        final FrameCount lines =
                new FrameCount(measurementLength, new Resolution(new FieldOfView(10.0f), new PixelWidth(10)));
        // The anonymous subclass replaces the stop rule, so the null constructor argument and the
        // maxLines, line and minArea parameters play no part in when it stops.
        return new ByLengthMeasurementStrategy(null) {
            @Override
            public boolean shouldStopMeasurement(final int maxLines,
                    final FrameStacksAndSamplePixelCount currentFrameStacks, SampleInLine line, int minArea)
            {
                // Stops as soon as the collected frame stacks reach the converted line count; a
                // larger size also stops, so an overshoot still ends the measurement.
                return currentFrameStacks.size() >= lines.value;
            }
        };
    }

    /**
     * Segmentation stub that reports a test-chosen number of sample pixels for every line,
     * whatever the frame stack, with a fixed min area.
     */
    private static class RealtimeSampleDetectionSegmentationWithNumber implements RealtimeSampleDetectionSegmentation
    {
        /**
         * Current per-line sample pixel count; it starts at 0 until setValue is called.
         */
        private int number;

        public void setValue(int number)
        {
            this.number = number;
        }

        @Override
        public void pixelCountWithSampleInLine(RtFrameStack frameStack, SampleInLine line)
        {
            // Sets only the count on the line; unlike the helper's stub, no individual pixel index
            // is marked.
            line.setCount(number);
        }

        @Override
        public int getMinArea()
        {
            // Fixed threshold the two pixel-count tests are sized around: 3 falls below it and 55
            // reaches it.
            return 50;
        }

		@Override
		public RealtimeSampleDetectionSegmentation CreateCloneForThreadSafety() 
		{
			// Returns itself so that any clone the identification requests shares number, and
			// setValue calls made between frames still take effect.
			return this;
		}	        
    }
}
