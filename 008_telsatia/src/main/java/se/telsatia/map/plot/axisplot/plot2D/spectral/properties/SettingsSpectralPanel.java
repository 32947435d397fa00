/*
 * Swing panel that edits a spectral plot's layout: one or several plots, how many plots are
 * visible, vector label size, line width, and whether all vectors share one y-axis range. Values
 * are loaded either from an existing plot in the two-argument constructor or from plot settings in
 * beginWizard, and written back to a plot by applyChanges. Once beginWizard has stored the
 * settings object, the ItemChanged listener and the spinner callback copy the stacked size and
 * y-range choice into it as the user edits. The listener also enables the multi-plot controls only
 * while multiple plots are chosen.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral.properties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.properties.AxisProperties;

public class SettingsSpectralPanel extends JPanel {
	private final JRadioButton radioSingleSpectral = new JRadioButton();
	private final JRadioButton radioMultiSpectral = new JRadioButton();
	private final JTextFieldButtonUppDown nrSpectra = new JTextFieldButtonUppDown(1.0, 30.0, false);
	private final JTextFieldButtonUppDown textSize = new JTextFieldButtonUppDown(5.0, 30.0, false);
	private final JTextFieldButtonUppDown lineWidth = new JTextFieldButtonUppDown(1.0, 10.0, false);
	private final JRadioButton radioSameYaxisRange = new JRadioButton();
	private final JRadioButton radioStretch = new JRadioButton();

	/**
	 * Null until beginWizard runs; while null, control changes are not copied into plot settings.
	 */
	private PlotInit plotInit;
	/**
	 * Set only by the two-argument constructor; it receives the enable state of the y-axis panel.
	 */
	private AxisProperties axisProperties = null;

	public SettingsSpectralPanel() {
		super(new BorderLayout());
		this.textSize.setNumber(8.0);
		this.nrSpectra.setNumber(4.0);
		// Defaults before any plot is loaded: text size 8, four plots, shared y range.
		this.radioSameYaxisRange.setSelected(true);

		JPanel bigPanel = new JPanel(new GridBagLayout());
		this.radioSingleSpectral.setText("Show all vectors in the same plot");
		this.radioMultiSpectral.setText("Use multiple plots to separate each vector");
        ItemChanged itemChanged = new ItemChanged();
        // Only the multi button gets the listener; both buttons share one ButtonGroup, so
        // selecting single deselects multi and still fires it.
        this.radioMultiSpectral.addItemListener(itemChanged);
		bigPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Layout settings"));
		this.nrSpectra.setPreferredSize(new Dimension(80, 21));

        // Keeps the stacked size in the settings in step with the spinner: 0 in single-plot mode,
        // otherwise the spinner value truncated to int, so 4.0 becomes 4.
        this.nrSpectra.setNumberChangedInterface((index, value) -> {
            if (plotInit != null) {
                // Pick up changes for plot settings
                plotInit.spektral_stacked_size = showMultiSpectral() ? (int) nrSpectra.getNumber() : 0;
            }
        });
		this.radioSameYaxisRange.setText("Use same y-axis range for all vectors");
		// The stretch button shares this group, so switching to it also fires this listener.
		this.radioSameYaxisRange.addItemListener(itemChanged);
		this.radioStretch.setText("Stretch y-axis for each vector");
		this.lineWidth.setPreferredSize(new Dimension(80, 20));

		ButtonGroup groupA = new ButtonGroup();
		groupA.add(this.radioSingleSpectral);
		groupA.add(this.radioMultiSpectral);
		add(bigPanel, BorderLayout.CENTER);
		ButtonGroup groupY = new ButtonGroup();
		groupY.add(this.radioSameYaxisRange);
		groupY.add(this.radioStretch);

		// Grid rows: 0 line width, 1 single plot, 2 multiple plots, 3 plot count, 4 label size, 5
		// and 6 the two y-range choices.
		bigPanel.add(this.radioMultiSpectral, new GridBagConstraints(0, 2, 3, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		bigPanel.add(new JLabel("Line width:"),
				new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		bigPanel.add(this.radioSingleSpectral,
				new GridBagConstraints(0, 1, 3, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 0, 0), 0, 0));
		bigPanel.add(this.lineWidth, new GridBagConstraints(1, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		bigPanel.add(this.radioSameYaxisRange,
				new GridBagConstraints(0, 5, 2, 1, 0.0D, 0.0D, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 28, 0, 62), 0, 0));
		bigPanel.add(this.radioStretch, new GridBagConstraints(0, 6, 2, 1, 0.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 28, 0, 31), 0, 0));
		bigPanel.add(this.textSize, new GridBagConstraints(2, 4, 1, 4, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-2, -15, 8, 3), 56, -4));
		bigPanel.add(this.nrSpectra, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-1, -15, 3, 3), 112,
				-4));
		bigPanel.add(
				new JLabel("Vector label text size:"),
				new GridBagConstraints(0, 4, 2, 1, 0.0D, 0.0D, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 50, 0, 0), 30, 0));
		bigPanel.add(
				new JLabel("Number of visible plots:"),
				new GridBagConstraints(0, 3, 2, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 50, 0, 0), 0, 0));
		// Calling the listener with null applies the initial enable state; the listener never
		// reads the event.
		itemChanged.itemStateChanged(null);
	}

	public SettingsSpectralPanel(FloatWindowSpectral axisPlot, AxisProperties axisProperties) {
		this();
		this.axisProperties = axisProperties;
		if (axisPlot != null) {
			this.textSize.setNumber(axisPlot.getSpectralFontSize());
			// Both radios of each group are set from one plot flag, so exactly one of them ends up
			// selected.
			this.radioSingleSpectral.setSelected(!axisPlot.showMultiSpectral());
			this.radioMultiSpectral.setSelected(axisPlot.showMultiSpectral());
			this.nrSpectra.setNumber(axisPlot.getVisibleRowCount());
			this.radioSameYaxisRange.setSelected(axisPlot.spectrasHaveSameAxisRangeY());
			this.radioStretch.setSelected(!axisPlot.spectrasHaveSameAxisRangeY());
			this.lineWidth.setNumber(axisPlot.getSpectralLineWidth());
		}
	}

	/**
	 * Spinner values are cast to int, so any fraction is truncated.
	 */
	public void applyChanges(FloatWindowSpectral spectralPlot) {
		spectralPlot.setSpectralFontSize((int) this.textSize.getNumber());
		spectralPlot.setSpectralLineWidth((int) this.lineWidth.getNumber());

		spectralPlot.setSpectrasHaveSameAxisRangeY(this.radioSameYaxisRange.isSelected());
		spectralPlot.setVisibleRowCount((int) this.nrSpectra.getNumber());
		spectralPlot.setShowMultiSpectral(this.radioMultiSpectral.isSelected());
	}

	/** Updates the view from the given plot settings and keeps them for later changes. */
	public void beginWizard(PlotInit plotInit) {
		// A stacked size of 0 means single-plot mode; any other value selects multiple plots and
		// becomes the plot count.
		if (plotInit.spektral_stacked_size != 0) {
			this.radioMultiSpectral.setSelected(true);
			this.nrSpectra.setNumber(plotInit.spektral_stacked_size);
		} else {
			this.radioSingleSpectral.setSelected(true);
		}
		if (plotInit.spektral_same_yaxis_range) {
			this.radioSameYaxisRange.setSelected(true);
		} else {
			this.radioStretch.setSelected(true);
		}
		// plotInit is stored last, so listener events fired by the selections above do not write
		// back into the settings being read.
		this.plotInit = plotInit;
	}

	private boolean hasSameYaxisRange() {
		return this.radioSameYaxisRange.isSelected();
	}

	private boolean showMultiSpectral() {
		return this.radioMultiSpectral.isSelected();
	}

	class ItemChanged implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The plot count, y-range choices and label size only matter for multiple plots.
			SettingsSpectralPanel.this.nrSpectra.setEnabled(showMultiSpectral());
			SettingsSpectralPanel.this.radioSameYaxisRange.setEnabled(showMultiSpectral());
			SettingsSpectralPanel.this.radioStretch.setEnabled(showMultiSpectral());
			SettingsSpectralPanel.this.textSize.setEnabled(showMultiSpectral());

			if (plotInit != null) {
				// Pick up changes for plot settings
				plotInit.spektral_stacked_size = showMultiSpectral() ? (int) nrSpectra.getNumber() : 0;
				plotInit.spektral_same_yaxis_range = radioSameYaxisRange.isSelected();
                }
			if (axisProperties != null) {
				// The y-axis panel is enabled unless multiple plots each stretch their own y
				// range.
				axisProperties.setAxisPanelEnabled(1, !showMultiSpectral() || hasSameYaxisRange());
			}
		}
	}
}
