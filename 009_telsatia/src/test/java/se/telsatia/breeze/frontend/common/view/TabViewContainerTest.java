/*
 * On the event thread, checks a tab container of a project page. An unknown panel is not found,
 * and removing it does not throw. A panel added under the group "Other" is still not found by
 * hasPanel. A panel added with the short addTab form is found.
 */
package se.telsatia.breeze.frontend.common.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeMainPanel;

public class TabViewContainerTest {

	/**
	 * This is a minimal view panel with a fixed type and a showEntry that does nothing.
	 */
	private static class TestViewPanel extends AbstractViewPanel {
		@Override
		public String getType() {
			return "Test";
		}

		@Override
		public void showEntry(Object entryData, Object viewData) {
		}
	}

	@Test
	public void panelLookupAndRemovalWithoutTheDefaultGroup() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TabViewContainer container = new TabViewContainer(new BreezeMainPanel(null) {
				@Override
				public BreezeType getPageType() {
					return BreezeType.Project;
				}
			});
			TestViewPanel panel = new TestViewPanel();
			assertFalse(container.hasPanel(panel));
			container.removeTab(panel);

			container.addTab("Other", "Tab", null, panel);
			assertFalse(container.hasPanel(panel));
			container.removeTab(panel);

			container.addTab("Tab", panel);
			assertTrue(container.hasPanel(panel));
		});
	}
}
