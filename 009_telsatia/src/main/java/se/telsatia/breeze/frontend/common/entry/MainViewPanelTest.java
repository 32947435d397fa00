/*
 * Checks that making a settings panel visible moves its split pane's divider to fit the panel's
 * preferred width.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Dimension;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;

public class MainViewPanelTest {
	@Test
	public void leftPanelShouldBeShownInButtonClicked() {
		MainViewPanel panel = createMainViewPanel();
		EntrySettingsPanel left = panel.getLeftSettingsPanel();
		left.setPreferredSize(new Dimension(200, 600));
		left.toggleVisible(true);

		// A preferred width of 200 on the left side gives a divider at 200.
		MatcherAssert.assertThat(panel.getDividerLocation(), CoreMatchers.is(200));
	}

	@Test
	public void rightPanelShouldBeShownInButtonClicked() {
		MainViewPanel panel = createMainViewPanel();
		panel.getRightSplitPane().setSize(600, 600);
		EntrySettingsPanel right = panel.getRightSettingsPanel();
		right.setPreferredSize(new Dimension(200, 600));
		right.toggleVisible(true);

		// The inner pane is 600 wide and the right panel wants 200, so the divider should sit at
		// 600 - 200 = 400.
		MatcherAssert.assertThat(panel.getRightSplitPane().getDividerLocation(), CoreMatchers.is(400));
	}

	/**
	 * Sets a 600x600 size directly, so the panel never needs to be shown on screen.
	 */
	private MainViewPanel createMainViewPanel() {
		MainViewPanel entrySettingsPanel = new MainViewPanel(new EmptyViewPanel());
		entrySettingsPanel.setSize(600, 600);
		return entrySettingsPanel;
	}

	/**
	 * A minimal view panel whose showEntry does nothing.
	 */
	private static class EmptyViewPanel extends AbstractViewPanel {

		@Override
		public String getType() {
			return "Empty";
		}

		@Override
		public void showEntry(Object listEntry, Object viewClass) {

		}

	}
}
