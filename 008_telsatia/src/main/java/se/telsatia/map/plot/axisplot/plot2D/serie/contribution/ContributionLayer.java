/*
 * Builds the settings layer of a contribution series: four linked axis-contribution combo boxes
 * and a label description box are created in InitLayerChild and registered in settingsBoxMap under
 * their type keys. jbinit then lays them out in "Observations" and "Weights" panels, followed by
 * color, label and comment panels. Both constructors run the superclass constructor and then
 * jbinit, so jbinit depends on those box fields already being set at that point.
 * getDataDescription reads a box back out of the same map by key, and createSubLayer produces more
 * layers of this class that share the plot and zone list.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.contribution;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractSerieLayer;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class ContributionLayer extends AbstractSerieLayer {
	/**
	 * First weight selector. It offers only a value entry, so unlike boxWeight2 it has no empty
	 * choice.
	 */
	private ComboBoxAxisContribution boxWeight1;
	private ComboBoxAxisContribution boxWeight2;
	/**
	 * Observation selector shown as "1:" in the Observations panel; boxAxis sits below it as "2:".
	 */
	private ComboBoxAxisContribution boxContrib;
	private ComboBoxDescription boxDescription;

	public ContributionLayer(AbstractAxisPlot axisplot, PlotInit init, LeafList zonelist, LeafList rownumberList, int variableDimension) {
		super(axisplot, init, zonelist, rownumberList, variableDimension, "Series");

		jbinit();
	}

	/**
	 * Read serialized instance
	 * 
	 * @param input
	 *            Input stream
	 * @param property
	 * @throws IOException
	 */
	public ContributionLayer(RandomInputStream input, MapProperty property) throws IOException {
		super(input, property);

		jbinit();
	}

	@Override
	public AbstractAxisLayer createSubLayer(LeafList list, int index, PlotInit init) {
		// The sub-layer shares this layer's plot and zone list but gets its own row-number list
		// and dimension index. jbinit disables the axis box of any layer that reports itself as a
		// sub-layer.
		return new ContributionLayer(axisPlot, init, zoneList, list, index);
	}

	@Override
	public String getDataDescription(byte dim, boolean usePretext) {
		// Only dimension 1 gets a description; every other dimension yields an empty string, not
		// null.
		if (dim != 1) {
			return "";
		}

		StringBuilder s = new StringBuilder();

		// Prefixes the superclass text with the selection of the box registered under key 11, when
		// that box exists and has a selection. Example: a selection "Sum" and a superclass text
		// "Price" give "Sum - Price". Without such a box the result is the superclass text alone.
		AbstractPlotSettingsBox box = settingsBoxMap.get((byte) 11);
		if (box != null && box.getSelectedItem() != null) {
			s.append(box.getSelectedItem().toString());
			s.append(" - ");
		}

		s.append(super.getDataDescription(dim, usePretext));

		return s.toString();
	}

	@Override
	public Font getLabelFont() {
		return boxDescription.getLabelFont();
	}

	@Override
	public byte getTreeType() {
		return 10;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		boxDescription = null;
		boxWeight1 = null;

	}

	@Override
	protected void InitLayerChild() {
		// The main axis box and the observation box offer the same five entries, and the entry
		// with code 3 closes every list built in this method.
		boxAxis = new ComboBoxAxisContribution(this, (byte) 1, true, false, true);
		boxAxis.addItem(new ComboItem(VALUESTRING, 0));
		boxAxis.addItem(new ComboItem(AVERAGESTRING, 12));
		boxAxis.addItem(new ComboItem(SUMSTRING, 13));
		boxAxis.addItem(new ComboItem(CATEGORYSTRING, 101));
		boxAxis.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxAxis.getType(), boxAxis);

		boxContrib = new ComboBoxAxisContribution(this, (byte) 0, false, false, true);
		boxContrib.addItem(new ComboItem(VALUESTRING, 0));
		boxContrib.addItem(new ComboItem(AVERAGESTRING, 12));
		boxContrib.addItem(new ComboItem(SUMSTRING, 13));
		boxContrib.addItem(new ComboItem(CATEGORYSTRING, 101));
		boxContrib.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxContrib.getType(), boxContrib);

		// The weight boxes use a different flag pattern from the two observation boxes. boxWeight2
		// begins with a none entry, so a second weight can stay unset.
		boxWeight1 = new ComboBoxAxisContribution(this, (byte) 2, false, true, false);
		boxWeight1.addItem(new ComboItem(VALUESTRING, 0));
		boxWeight1.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxWeight1.getType(), boxWeight1);

		boxWeight2 = new ComboBoxAxisContribution(this, (byte) 2, false, true, false);
		boxWeight2.addItem(new ComboItem(NONESTRING, 2));
		boxWeight2.addItem(new ComboItem(VALUESTRING, 0));
		boxWeight2.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxWeight2.getType(), boxWeight2);

		((ComboBoxAxisContribution) boxAxis).setOtherContributionBoxes(boxWeight1, boxWeight2, boxContrib);
		boxContrib.setOtherContributionBoxes(boxWeight1, boxWeight2, ((ComboBoxAxisContribution) boxAxis));
		boxWeight1.setOtherContributionBoxes(null, boxWeight2, ((ComboBoxAxisContribution) boxAxis));
		boxWeight2.setOtherContributionBoxes(boxWeight1, null, ((ComboBoxAxisContribution) boxAxis));

		boxDescription = new ComboBoxDescription(this, (byte) 0);
		boxDescription.addItem(new ComboItem(NONESTRING, 2));
		boxDescription.addItem(new ComboItem(INDEXSTRING, 4));
		boxDescription.addItem(new ComboItem(DESCRIPTIONSTRING, 5));
		boxDescription.addItem(new ComboItem(VALUESTRING, 0));
		boxDescription.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxDescription.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxDescription.addItem(new ComboItem("%SEPARATOR#", 3));

		// Index 2 selects the third entry, the description entry, as the default label.
		boxDescription.setSelectedIndex(2);

		settingsBoxMap.put(boxDescription.getType(), boxDescription);
	}

	private void jbinit() {
		// Sub-layers cannot change the main axis selection.
		if (isSubLayer()) {
			boxAxis.setEnabled(false);
		}

		JPanel contributionPanel = new JPanel(new GridBagLayout());
		contributionPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Observations"));

		add(contributionPanel, null);
		// Labels sit in column 0 with no horizontal weight, and the boxes in column 1 have weightx
		// 1.0, so the boxes take all extra width. Each observation box spans two grid rows.
		contributionPanel.add(new JLabel("1:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(2, 2, 0, 2), 8, 0));
		contributionPanel.add(boxContrib, new GridBagConstraints(1, 1, 1, 2, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 2, 0, 2), 0, 0));
		contributionPanel.add(new JLabel("2:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(2, 2, 0, 2), 8, 0));
		contributionPanel.add(boxAxis, new GridBagConstraints(1, 3, 1, 2, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2,
				2, 2, 2), 0, 0));

		// Both weight boxes go into a second bordered panel, one grid row each. Only the bottom
		// row gets a 2-pixel lower inset, as the last observation row does.
		JPanel weightPanel = new JPanel(new GridBagLayout());
		weightPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Weights"));

		add(weightPanel, null);
		weightPanel.add(new JLabel("1:"), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(2, 2, 0, 2), 8, 0));
		weightPanel.add(boxWeight1, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2,
				2, 0, 2), 0, 0));
		weightPanel.add(new JLabel("2:"), new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(2, 2, 2, 2), 8, 0));
		weightPanel.add(boxWeight2, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2,
				2, 2, 2), 0, 0));

		// The shared helper panels follow the two contribution panels in this order: color, label
		// description, comment.
		add(SettingsBoxHelper.createColorPanel(boxColor));
		add(SettingsBoxHelper.createLabelPanel(boxDescription));
		add(SettingsBoxHelper.createCommentPanel(boxComment));
	}
}
