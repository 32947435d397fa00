package se.telsatia.breeze;

import se.telsatia.breeze.recorder.BreezeRecorder;

/**
 * BreezeWorkflowStartTest with a fixed-length workflow, whose recording ends by itself.
 */
public class BreezeWorkflowFixedLengthStartTest extends BreezeWorkflowStartTest {

	@Override
	protected BreezeRecorder.RecordMode recordMode() {
		// A Measurement recording ends by itself, so the test never clicks stop.
		return BreezeRecorder.RecordMode.Measurement;
	}
}
