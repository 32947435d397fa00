/*
 * Checks that the propagation wizard panel, given a DataInit through beginWizard, reports the flag
 * stored in that init and writes later changes back into the same init, so the panel and the init
 * share one flag.
 */
package se.telsatia.map.common.propagation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.telsatia.map.data.DataInit;

/**
 * The wizard panel shows the stored propagation flag and keeps it.
 */
public class PropagationPropertiesTest {

	@Test
	public void beginWizardKeepsTheStoredFlag() {
		// Flags 0, 1 and 2 each get a fresh init and panel, so nothing carries from one round to
		// the next.
		for (byte flag = 0; flag <= 2; flag++) {
			DataInit init = new DataInit(null);
			init.propagationFlag = flag;
			PropagationProperties panel = new PropagationProperties(null);
			panel.beginWizard(init);
			assertEquals(flag, init.propagationFlag);
			assertEquals(flag, panel.getPropagationFlag());
		}
	}

	@Test
	public void uncheckingProtectGivesTheModeFlag() {
		DataInit init = new DataInit(null);
		init.propagationFlag = 0;
		PropagationProperties panel = new PropagationProperties(null);
		panel.beginWizard(init);
		// Starting from flag 0, clearing the protect option must leave 1 in the init object
		// itself, not only in the panel.
		panel.setProtected(false);
		assertEquals(1, init.propagationFlag);
	}
}
