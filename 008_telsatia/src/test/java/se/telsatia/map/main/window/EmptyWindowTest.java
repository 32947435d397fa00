package se.telsatia.map.main.window;

import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The empty window shown when no window is open.
 */
public class EmptyWindowTest {

	@Test
	public void settingsPanelIsTheWelcomePanel() throws Exception {
		SwingUtilities.invokeAndWait(() -> assertTrue(new EmptyWindow(null).getSettingsPanel() instanceof EmptySettingsPanel));
	}
}
