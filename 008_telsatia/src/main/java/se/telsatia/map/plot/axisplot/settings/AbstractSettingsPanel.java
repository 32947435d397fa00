package se.telsatia.map.plot.axisplot.settings;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.telsatia.map.common.cleanup.CleanUpPanel;

/**
 * A settings card of an advanced settings frame: fields go in northPanel (top, grid bag) and
 * centerPanel (rest of the card, grid bag).
 */
public abstract class AbstractSettingsPanel extends CleanUpPanel {

	protected JPanel northPanel = new JPanel(new GridBagLayout());

	protected JPanel centerPanel = new JPanel(new GridBagLayout());

	protected JPanel southPanel = new JPanel(new GridBagLayout());

	private JScrollPane centerScroll = new JScrollPane(centerPanel);

	public AbstractSettingsPanel() {
		super(new BorderLayout());
		centerScroll.setBorder(null);
		add(northPanel, BorderLayout.NORTH);
		add(centerScroll, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Called when the card is shown for the given radio button constraint.
	 */
	public void pageShown(String constrains) {
	}

	/**
	 * Shows centerPanel as it is, without the scroll pane around it.
	 */
	protected void removeScrolling() {
		if (centerScroll != null) {
			remove(centerScroll);
			centerScroll = null;
			add(centerPanel, BorderLayout.CENTER);
		}
	}

	@Override
	protected void cleanUpChild() {
		northPanel.removeAll();
		centerPanel.removeAll();
		southPanel.removeAll();
	}
}
