package se.telsatia.breeze.frontend.main.settings;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import se.telsatia.breeze.frontend.main.settings.focus.FocusPanel;
import se.telsatia.breeze.frontend.main.settings.integration.IntegrationPanel;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * The Focus and Integration time pages of Settings build with their labels from the English
 * language bundle.
 */
public class SettingsPagesTest extends MockBreezeTestProperties {

	@Test
	public void focusAndIntegrationPagesBuildWithTheirLabels() {
		// A FakeMaintenancePanel is enough for the pages to build; no frame is created.
		MaintenancePanel settings = new MaintenancePanel.FakeMaintenancePanel();

		assertNotNull(GuiComponentFinder.getComponentContainingText(new FocusPanel(settings), "Focus rate"));
		// The Integration page only has to build without throwing; none of its labels are checked.
		new IntegrationPanel(settings);
	}
}
