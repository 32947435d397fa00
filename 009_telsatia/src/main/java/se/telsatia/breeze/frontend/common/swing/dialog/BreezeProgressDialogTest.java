/*
 * Checks that startProgressAndWait with no parent frame runs an empty action and calls
 * actionFinished before it returns.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class BreezeProgressDialogTest {

	@Test
	public void shouldFinishWithoutFrame() throws Exception {
		AtomicBoolean finished = new AtomicBoolean();
		BreezeProgressDialog.startProgressAndWait(null, new ProgressAction() {
			@Override
			public void runAction() {
			}

			@Override
			public void actionFinished() {
				finished.set(true);
			}
		}, "Working", 0);
		// The flag is read right after the call, so it must already be set.
		assertTrue(finished.get());
	}
}
