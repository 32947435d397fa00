/*
 * Modal dialog that edits settings for a selection of plot leaves. While it is built, each
 * settings box of the plot's selection layer that returns settings adds its rows to one shared
 * grid, filled in from the first selected leaf. Applying writes every collected settings object to
 * every selected leaf and then calls contentPaint on the plot. OK applies and closes, Apply only
 * applies, and Close shuts the dialog without applying.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneLeaf;

public class SettingsBoxDialog extends CleanUpDialog {
    private AbstractAxisPlot axisPlot;
    /**
     * Leaves that receive the settings. Only the first one supplies the values shown at start.
     */
    private List<ZoneLeaf> selectionList;
    /**
     * Kept in the order the boxes were iterated, and applied in that same order.
     */
    private final LinkedList<AbstractSettings> settingsList = new LinkedList<AbstractSettings>();

    public SettingsBoxDialog(AbstractAxisPlot axisPlot, AbstractAxisPlot.SelectionList selectionList) {
	super(IniManager.getMainFrame(), "Adjust settings", true);
	this.axisPlot = axisPlot;
	this.selectionList = selectionList;

	JPanel contentPane = (JPanel) this.getContentPane();
	contentPane.setLayout(new BorderLayout());

	JButton ok = new JButton("OK");
	ok.setPreferredSize(new Dimension(73, 27));
	ok.addActionListener(evt -> {
	    applyAdjustment();
	    dispose();
	});
	JButton apply = new JButton("Apply");
	apply.setPreferredSize(new Dimension(73, 27));
	apply.addActionListener(evt -> {
	    applyAdjustment();
	});
	JButton closeButton = new JButton("Close");
	closeButton.setPreferredSize(new Dimension(73, 27));
	closeButton.addActionListener(evt -> {
	    dispose();
	});

	JPanel settingsBoxPanel = new JPanel(new GridBagLayout());
	settingsBoxPanel.setBorder(BorderFactory.createRaisedBevelBorder());
	int nr = 0;
	JLabel headerLabel = new JLabel("Change Settings for Selection:");
	settingsBoxPanel.add(headerLabel, new GridBagConstraints(0, nr++, 2, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 6, 6), 0, 0));

	// The Settings.
	ZoneLeaf root = selectionList.getFirst();
	Iterator<AbstractPlotSettingsBox> panelsIter = axisPlot.getSelectionMainLayer().getSettingsBoxMap().values().iterator();
	while (panelsIter.hasNext()) {
	    AbstractPlotSettingsBox panel = panelsIter.next();
	    AbstractSettings settings = panel.getSettings();
	    if (settings != null) {
		settingsList.add(settings);
		// The returned count is added to the row index, so the next box starts below this one. For
		// example, with the header on row 0, a box that returns 3 starts at row 1 and the next box
		// starts at row 4.
		nr = nr + settings.initSettings(settingsBoxPanel, nr, root);
	    }
	}

	JLabel emptyLabel = new JLabel("");
	// Occupies the row after the last settings row and adds the bottom margin.
	settingsBoxPanel.add(emptyLabel, new GridBagConstraints(0, nr, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 12, 12), 0, 0));

	JPanel buttonPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
	buttonPanel.add(ok, null);
	buttonPanel.add(apply, null);
	buttonPanel.add(closeButton, null);

	contentPane.add(settingsBoxPanel, BorderLayout.CENTER);
	contentPane.add(buttonPanel, BorderLayout.SOUTH);

	this.pack();
	// The packed size becomes the minimum, so the dialog cannot shrink below its content.
	this.setMinimumSize(this.getSize());
	this.setLocationRelativeTo(null);
    }

    @Override
    protected void cleanUpChild() {
	settingsList.clear();
	selectionList = null;
	axisPlot = null;
    }

    /**
     * The outer loop runs over settings and the inner loop over leaves, so each settings object
     * reaches each leaf. contentPaint runs once, after all leaves are updated.
     */
    private void applyAdjustment() {
	Iterator<AbstractSettings> inputsIter = settingsList.iterator();
	while (inputsIter.hasNext()) {
	    AbstractSettings ai = inputsIter.next();
	    Iterator<ZoneLeaf> slIter = selectionList.iterator();
	    while (slIter.hasNext()) {
		ZoneLeaf lf = slIter.next();
		ai.applySettings(lf);
	    }
	}
	axisPlot.contentPaint((byte) 7);
    }
}
