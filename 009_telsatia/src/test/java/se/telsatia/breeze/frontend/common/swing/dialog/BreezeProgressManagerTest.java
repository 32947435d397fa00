/*
 * Runs a one-second job through a progress manager, with a delay argument of 10 and a holder panel
 * that records its adds. It checks that exactly one component was added, on the event thread.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class BreezeProgressManagerTest {

	/**
	 * Work that outlasts the delay, run from a loading thread, puts its progress into the holder
	 * panel on the event thread.
	 */
	@Test
	public void holderPanelIsFilledOnTheEventThread() throws Exception {
		// For each component added to the holder, this records whether the add ran on the event
		// thread.
		List<Boolean> addedOnEventThread = new ArrayList<>();
		JPanel holder = new JPanel() {
			@Override
			protected void addImpl(Component comp, Object constraints, int index) {
				addedOnEventThread.add(SwingUtilities.isEventDispatchThread());
				super.addImpl(comp, constraints, index);
			}
		};
		new BreezeProgressManager(holder, 10) {
			@Override
			public Object doWork() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.invokeNowAndWaitFinish();
		// An empty task is queued and waited for, so any add the manager queued on the event
		// thread has run before the asserts.
		SwingUtilities.invokeAndWait(() -> {
		});

		assertEquals(1, addedOnEventThread.size());
		assertTrue(addedOnEventThread.get(0));
	}
}
