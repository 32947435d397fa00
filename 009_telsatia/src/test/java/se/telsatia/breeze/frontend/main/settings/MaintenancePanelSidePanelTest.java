package se.telsatia.breeze.frontend.main.settings;

import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * Settings, opened as the start page opens it, shows its hardware side panel on the right of the
 * page, where the Test scan page puts its Scan switch.
 */
public class MaintenancePanelSidePanelTest extends AbstractStartTest {

	@Test(timeout = 120000)
	public void openedSettingsShowTheHardwareSidePanel() throws Exception {
		BreezeFrame frame = createFrameBehindLicenceCheck();

		MaintenancePanel settings = new MaintenancePanel(BreezeProgressManager.createEmpty(), frame);
		// Opened with showSelectedEntry(true), as the start page opens it.
		settings.showSelectedEntry(true);

		MainViewPanel view = GuiComponentFinder.getComponent(settings, MainViewPanel.class);
		// The hardware side panel is the main view's right settings panel.
		assertTrue(view.getRightSettingsPanel().isVisible());
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
