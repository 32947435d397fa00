/*
 * Builds a Swing settings panel for choosing a continuous color scale and its options: the scale
 * itself, an optional min/max range, reversal and the number of colors. Each scheme gets a radio
 * button that holds a cloned color and a ScalePanel preview; all buttons share one ButtonGroup.
 * `defaultContinues` and `selindex` track the chosen scheme and are updated by listeners, by
 * `copySettings` and by `setProperties`. Settings can come from a MapProperty or from arguments,
 * be written with `Save`, or be changed by script properties. The constructors set field state
 * before `setContinuesCard`, because layout and default selection read that state.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;

public class ColorScalePanel extends AbstractSettingsPanel
		implements AbstractColorInterface {

	/**
	 * Radio button tied to one scale preview; its label is the color's `toString()`, and `index`
	 * is the position given at creation.
	 */
	private static class ContinuesRadioButton extends JRadioButton {

		private final ScalePanel scalePanel;
		private final ContinuousColorInterface continuesColor;
		private final int index;

		public ContinuesRadioButton(int index, PlotContinuousColor plotContinuousColor) {
			this(index, new ScalePanel(plotContinuousColor));
		}

		public ContinuesRadioButton(int index, ScalePanel scalePanel2) {
			super(scalePanel2.getContinuesColor().toString());
			this.index = index;
			continuesColor = scalePanel2.getContinuesColor();
			scalePanel = scalePanel2;
		}

		public ContinuousColorInterface getContinuesColor() {
			return continuesColor;
		}

		public int getIndex() {
			return index;
		}

		public ScalePanel getScalePanel() {
			return scalePanel;
		}
	}

	/**
	 * Runs on both SELECTED and DESELECTED events, so the remembered button and index come from
	 * whichever event arrives last.
	 */
	private class ContinuesListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent ie) {
			defaultContinues = (ContinuesRadioButton) ie.getSource();
			selindex=defaultContinues.getIndex();
		}
	}

	/**
	 * Clicking a ScalePanel preview selects the radio button that owns that preview's color.
	 */
	private class ContinuousButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() instanceof ScalePanel) {
				setContinuousColor(((ScalePanel) ae.getSource()).getContinuesColor());
			}
		}
	}

	/**
	 * Button whose ScalePanel supplies `getContinuesColor()`; set during layout, then kept current
	 * by the listener and by the setters.
	 */
	private ContinuesRadioButton defaultContinues = null;
	private final ButtonGroup colorScaleGroup = new ButtonGroup();
	/**
	 * Index of the chosen scheme, or -1 when none was loaded; written by `Save` as "indx".
	 */
	private int selindex=-1;
	public JTextFieldButtonUppDown minField = new JTextFieldButtonUppDown(true);
	public JTextFieldButtonUppDown maxField = new JTextFieldButtonUppDown(true);
	public final JCheckBox rangeCheckBox = new JCheckBox("Range Limits", false);
	private final JCheckBox reverseCheckbox = new JCheckBox("Reverse color scale");
	public JTextFieldButtonUppDown noColorsField = new JTextFieldButtonUppDown(1.0, 256.0, false);

	private String defaultColorScale;

	/**
	 * Creates a new instance of ColorScalePanel
	 * 
	 * @param property
	 * @param colors
	 */
	public ColorScalePanel(MapProperty property, java.util.List<PlotContinuousColor> colors)
			throws IOException {
		this(property, colors, true);
	}
	/**
	 * Creates a new instance of ColorScalePanel
	 * 
	 * @param property
	 * @param colors
	 * @param createRange
	 */
	public ColorScalePanel(MapProperty property, List<PlotContinuousColor> colors, boolean createRange)
			throws IOException {

		// If both "auto" and "range" are present, "range" is checked later and wins; "auto" holds
		// the inverse of the range flag.
		if (property.hasProperty("indx")) {
			selindex = property.getLVInt();
		}
		if (property.hasProperty("auto")) {
			rangeCheckBox.setSelected(!property.getLVBoolean());
		}

		if (property.hasProperty("range")) {
			rangeCheckBox.setSelected(property.getLVBoolean());
		}
		if (property.hasProperty("min")) {
			minField.setNumber(property.getLVDouble());
		}
		if (property.hasProperty("max")) {
			maxField.setNumber(property.getLVDouble());
		}
		if (property.hasProperty("rev")) {
			reverseCheckbox.setSelected(property.getLVBoolean());
		}
		// Without a stored count the panel defaults to 256 colors.
		if (property.hasProperty("number")) {
			noColorsField.setNumber(property.getLVInt());
		} else {
			noColorsField.setNumber(256.0);
		}

		setContinuesCard(colors, createRange);
	}

	/**
	 * Creates a new instance of ColorScalePanel
	 * 
	 * @param colors
	 */
	public ColorScalePanel(java.util.List<PlotContinuousColor> colors,
			String defaultColorScale2, boolean reverse) {
		this(colors, true, defaultColorScale2, reverse);
	}

	/**
	 * Creates a new instance of ColorScalePanel
	 * 
	 * @param colors
	 * @param createRange
	 */
	public ColorScalePanel(java.util.List<PlotContinuousColor> colors, boolean createRange,
			String defaultColorScale2, boolean reverse) {
		defaultColorScale = defaultColorScale2;
		noColorsField.setNumber(256.0);
		reverseCheckbox.setSelected(reverse);
		setContinuesCard(colors, createRange);
	}

	/**
	 * Writes the label of the selected button under "colorscheme", the same key that
	 * `setProperties` reads back.
	 */
	public void addProperties(Properties preprop) {
		Enumeration<AbstractButton> buttons = colorScaleGroup.getElements();
		while (buttons.hasMoreElements()) {
			ContinuesRadioButton prb = (ContinuesRadioButton) buttons.nextElement();
			if (prb.isSelected()) {
				preprop.put("colorscheme", prb.getText());
			}
		}
	}

	/**
	 * Copy settings from a continues panel
	 * 
	 * @param panel
	 */
	public void copySettings(AbstractSettingsPanel panel) {
		// The cast requires another ColorScalePanel; any other panel type throws
		// ClassCastException.
		ColorScalePanel plotContinousScalePanel = (ColorScalePanel) panel;
		rangeCheckBox.setSelected(!plotContinousScalePanel.hasAutoScale());
		minField.setNumber(plotContinousScalePanel.getMinScale());
		maxField.setNumber(plotContinousScalePanel.getMaxScale());
		Enumeration<AbstractButton> buttons = plotContinousScalePanel.colorScaleGroup.getElements();
		ContinuesRadioButton prb;
		// Finds the other panel's selected scheme, then selects the first local button whose color
		// has the same name and stops there. Reverse and color-count settings are not copied.
		while (buttons.hasMoreElements()) {
			prb = (ContinuesRadioButton) buttons.nextElement();
			if (prb.isSelected()) {
				String name = prb.getContinuesColor().toString();
				buttons = colorScaleGroup.getElements();
				while (buttons.hasMoreElements()) {
					prb = (ContinuesRadioButton) buttons.nextElement();
					if (prb.getContinuesColor().toString().equals(name)) {
						if (!prb.isSelected()) {
							prb.setSelected(true);
							defaultContinues = prb;
							selindex=defaultContinues.getIndex();
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * @return color
	 */
	@Override
	public ContinuousColorInterface getContinuesColor() {
		// Used as a fallback before any button is chosen.
		if (defaultContinues == null) {
			return new PlotContinuousColor("Fixed",Color.red); //Should not happen
		}
		return defaultContinues.getScalePanel().getContinuesColor();
	}

	/**
	 * @return min and max range abs[0]=min, abs[1]=max
	 */
	@Override
	public double[] getContinuesMinMax() {
		// A null return means auto scaling; otherwise index 0 is min and index 1 is max.
		if (rangeCheckBox.isSelected()) {
			return new double[] { minField.getNumber(), maxField.getNumber() };
		}
		return null;
	}

	/**
	 * @return max scale
	 */
	public double getMaxScale() {
		return maxField.getNumber();
	}

	/**
	 * @return min scale
	 */
	public double getMinScale() {
		return minField.getNumber();
	}
	/**
	 * @return number of colors
	 */
	public int getNoColors() {
		return (int)noColorsField.getNumber();
	}

	/**
	 * @return true if autoscale
	 */
	public boolean hasAutoScale() {
		return !rangeCheckBox.isSelected();
	}
	/**
	 * Save Settings
	 * 
	 * @param ros
	 * @throws IOException
	 */
	public void Save(RandomOutputStream ros) throws IOException {
		// These keys are the ones the MapProperty constructor reads; the color count is stored
		// truncated to an int.
		ros.writePropertyInt("indx", selindex);
		ros.writePropertyBoolean("range", rangeCheckBox.isSelected());
		ros.writePropertyDouble("min", minField.getNumber());
		ros.writePropertyDouble("max", maxField.getNumber());
		ros.writePropertyBoolean("rev", reverseCheckbox.isSelected());
		ros.writePropertyInt("number", (int)noColorsField.getNumber());
	}

	/**
	 * Set autoscale
	 * 
	 * @param b
	 */
	public void setAutoScale(boolean b) {
		rangeCheckBox.setSelected(!b);
	}

	/**
	 * Set position of continues color.
	 * 
	 * @param selIndex
	 * @throws Exception
	 */
	public void setContinouesColorIndex(int selIndex) throws Exception {
		// Counts buttons in the order they were added to the group, which is the order they were
		// created.
		int indx = 0;
		if (selIndex >= colorScaleGroup.getButtonCount()) {
			throw new Exception("Parameter exceeded maximum length: "
					+ colorScaleGroup.getButtonCount());
		}
		Enumeration<AbstractButton> buttons = colorScaleGroup.getElements();
		ContinuesRadioButton cpb;
		while (buttons.hasMoreElements()) {
			cpb = (ContinuesRadioButton) buttons.nextElement();

			if (indx++ == selIndex) {
				cpb.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Set continuous color
	 * 
	 * @param color
	 */
	public void setContinuousColor(ContinuousColorInterface color) {
		Enumeration<AbstractButton> buttons = colorScaleGroup.getElements();
		ContinuesRadioButton cpb;
		while (buttons.hasMoreElements()) {
			cpb = (ContinuesRadioButton) buttons.nextElement();

			// Compares by identity, so only the exact color object held by a button matches.
			// Layout stores clones, so the caller's original list entries never match.
			if (cpb.getContinuesColor() == color) {
				cpb.setSelected(true);
				break;
			}
		}
	}

	/**
	 * @param max
	 *            The max scale to set.
	 */
	public void setMaxScale(double max) {
		maxField.setNumber(max);
	}

	/**
	 * @param min
	 *            The min scale to set.
	 */
	public void setMinScale(double min) {
		minField.setNumber(min);
	}
	/**
	 * @param ncolor  The number of colors.
	 */
	public void setNoColors(int ncolor) {
		noColorsField.setNumber(ncolor);
	}

	public void setProperties(Properties properties) {
		// Scheme names match case-insensitively, with spaces removed on both sides.
		if (ScriptHelper.hasKey(properties, "colorscheme")) {
			String scheme = EvinceScriptCommands
					.removeSpace(ScriptHelper.getProperty(properties, "colorscheme"));
			Enumeration<AbstractButton> buttons = colorScaleGroup.getElements();
			while (buttons.hasMoreElements()) {
				ContinuesRadioButton prb = (ContinuesRadioButton) buttons.nextElement();
				if (EvinceScriptCommands.removeSpace(prb.getText())
						.equalsIgnoreCase(scheme)) {
					prb.setSelected(true);
					break;
				}
			}
			// "[custom]" builds a new scheme from properties "color1" to "colorN", where N comes
			// from "colors"; absent or unparsed entries are skipped.
			if (scheme.equalsIgnoreCase("[custom]")) {
				int n = ScriptHelper.getPropertyInt(properties, "colors");
				PlotContinuousColor plotCont = new PlotContinuousColor("custom");
				Color color;
				for (int i = 0; i < n; i++) {
					if (ScriptHelper.hasKey(properties, "color" + (i + 1))) {
						color = PerfectSpread.getColorFromString(ScriptHelper
								.getProperty(properties, "color" + (i + 1)));
						if (color != null)
							plotCont.addColor(color);
					}
				}
				ContinuesRadioButton newButton = new ContinuesRadioButton(100, plotCont);
				colorScaleGroup.add(newButton);
				newButton.setSelected(true);
				// The custom button has no ItemListener, so the chosen button is set here
				// directly.
				defaultContinues = newButton;

			}
		}
		if (ScriptHelper.hasKey(properties, "min")) {
			rangeCheckBox.setSelected(true);
			minField.setNumber(ScriptHelper.getPropertyDouble(properties, "min"));
		}
		if (ScriptHelper.hasKey(properties, "max")) {
			rangeCheckBox.setSelected(true);
			maxField.setNumber(ScriptHelper.getPropertyDouble(properties, "max"));
		}
		// Runs after "min" and "max", so it scales the updated span. For example, min 0, max 10
		// and maxscale 0.5 give max = 0 + 10 × 0.5 = 5.
		if (ScriptHelper.hasKey(properties, "maxscale")) {
			rangeCheckBox.setSelected(true);
			double range = maxField.getNumber() - minField.getNumber();
			maxField.setNumber(minField.getNumber()
					+ range * ScriptHelper.getPropertyDouble(properties, "maxscale"));
		}
		if (ScriptHelper.hasKey(properties, "reverse")) {
			reverseCheckbox.setSelected(ScriptHelper.getPropertyBool(properties, "reverse"));
		}
		if (ScriptHelper.hasKey(properties, "nocolor")) {
			noColorsField.setNumber(ScriptHelper.getPropertyInt(properties, "nocolor"));
			// Pushes the new count to every preview right away.
			setNoColors();
		}
	}

	/**
	 * A null list leaves the panel empty. Otherwise the first row holds Min and Max labels above
	 * the previews, and each scheme takes row n+1, with its button in column 0 and its preview in
	 * column 1.
	 */
	private void setContinuesCard(List<PlotContinuousColor> colors, boolean createRange) {
		if (colors != null) {
			JLabel minlabel = new JLabel("Min");
			JLabel maxLabel = new JLabel("Max");
			maxLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			maxLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			centerPanel.add(minlabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0,
					0));
			centerPanel.add(maxLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 12), 0,
					0));

			ContinuesListener plotContinoousPanelListener = new ContinuesListener();
			ContinuousButtonListener continuousBottonListener = new ContinuousButtonListener();

			PlotContinuousColor plotContinousColor;
			ContinuesRadioButton continuesButton;
			int n = 0;
			for (n = 0; n < colors.size(); n++) {
				// Cloning lets reversal or count changes affect only this panel and not the shared
				// list entries.
				plotContinousColor = (PlotContinuousColor) colors.get(n).cloneColors();
				continuesButton = new ContinuesRadioButton(n, plotContinousColor);
				// The button label is already taken from `toString()`, so reversing afterwards
				// does not change the label.
				if (reverseCheckbox.isSelected()) {
					plotContinousColor.reverseColors();
				}
				String name = continuesButton.getText();
				continuesButton.getScalePanel().addActionListener(continuousBottonListener);
				continuesButton.addItemListener(plotContinoousPanelListener);
				colorScaleGroup.add(continuesButton);
				centerPanel.add(continuesButton, new GridBagConstraints(0, n + 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0,
						0));
				centerPanel.add(continuesButton.getScalePanel(), new GridBagConstraints(1, n + 1, 1, 1,
						1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 6, 0, 12), 0, 0));
				// The first button is the fallback. A later button replaces it when its position
				// equals a loaded `selindex`, or, when nothing was loaded, when its label matches
				// `defaultColorScale`.
				if (defaultContinues == null) {
					defaultContinues = continuesButton;
				}else if (selindex >= 0 && selindex == n) {
					defaultContinues = continuesButton;
				}
				else if (selindex == -1 && name.equalsIgnoreCase(defaultColorScale)) {
					defaultContinues = continuesButton;
				}
			}
			// An empty label with vertical weight 1.0 takes up leftover height, which pushes the
			// rows to the top.
			JLabel label = new JLabel("");
			centerPanel.add(label, new GridBagConstraints(1, n + 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
					0));
			defaultContinues.setSelected(true);
			// Toggling reverse redraws every preview with the checkbox's new state.
			reverseCheckbox.addItemListener(r -> {
				Enumeration<AbstractButton> elements = colorScaleGroup.getElements();
				while (elements.hasMoreElements()) {
					((ContinuesRadioButton) elements.nextElement()).getScalePanel()
							.reverseColors(((JCheckBox) r.getItem()).isSelected());
				}
			});
			int row = 0;
			if (createRange) {
				// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the checkbox spans the rest
				// of its row.
				northPanel.add(rangeCheckBox, new GridBagConstraints(0, row++, 0, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0,
						0));
				northPanel.add(new JLabel("Min:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 24, 0, 0), 0,
						0));
				minField.setEnabled(rangeCheckBox.isSelected());
				northPanel.add(minField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 60, 0));
				northPanel.add(new JLabel("Max:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 24, 6, 0), 0,
						0));
				northPanel.add(maxField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 0), 60,
						0));
				northPanel.add(new JLabel("Number of colors:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 6, 0), 0,
						0));
				northPanel.add(noColorsField, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 0), 60,
						0));
				// Editing the color count updates every preview.
				noColorsField.setNumberChangedInterface((id, val)->{setNoColors();});
			}
			maxField.setEnabled(rangeCheckBox.isSelected());
			northPanel.add(reverseCheckbox,
					new GridBagConstraints(0, row, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
			// The min and max fields are editable only while range limits are checked.
			rangeCheckBox.addItemListener(r -> {
				minField.setEnabled(r.getStateChange() == ItemEvent.SELECTED);
				maxField.setEnabled(r.getStateChange() == ItemEvent.SELECTED);
			});
		}
	}
	private void setNoColors() {
		Enumeration<AbstractButton> elements = colorScaleGroup.getElements();
		while (elements.hasMoreElements()) {
			((ContinuesRadioButton) elements.nextElement()).
			getScalePanel().setNoVisibleColors((int)noColorsField.getNumber());
		}
	}
}
