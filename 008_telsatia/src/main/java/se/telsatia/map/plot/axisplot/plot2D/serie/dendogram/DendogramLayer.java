/*
 * Series layer for the dendrogram whose axis box is a ComboBoxMST holding the tree's last node;
 * the whole clustering tree is reached from it through getLeft and getRight. Saving writes that
 * tree recursively. Loading rebuilds it in the same order, refills the zone list with the leaves
 * and puts selected leaves back into the plot's selection list. The settings shown are a range
 * panel for the tree box plus the shared color, label and comment panels.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.dendogram;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneTree;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractSerieLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.mst.ComboBoxMST;
import se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.mst.ZoneMST;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class DendogramLayer extends AbstractSerieLayer {
	private ComboBoxDescription boxDescription;

	public DendogramLayer(AbstractAxisPlot axisplot, PlotInit init, LeafList zonelist, LeafList rownumberList, int variableDimension) {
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
	public DendogramLayer(RandomInputStream input, MapProperty property) throws IOException {
		super(input, property);

		jbinit();
	}

	@Override
	public AbstractAxisLayer createSubLayer(LeafList list, int index, PlotInit init) {
		return new DendogramLayer(axisPlot, init, zoneList, list, index);
	}

	@Override
	public Font getLabelFont() {
		return boxDescription.getLabelFont();
	}

	public ZoneMST getLastNode() {
		// Works only once InitLayerChild has installed a ComboBoxMST as boxAxis; the cast fails
		// for any other box type.
		return ((ComboBoxMST) boxAxis).getLastNode();
	}

	@Override
	public double[] getMinmax(int axis) {
		// Before the axis box exists, the range {1, -1} is returned, with the minimum above the
		// maximum.
		if (boxAxis != null) {
			return boxAxis.getMinmax(axis);
		}
		return new double[] { 1, -1 };
	}

	@Override
	public byte getTreeType() {
		return 7;
	}

	public void setLastNode(ZoneMST selectednodes) {
		((ComboBoxMST) boxAxis).setLastNode(selectednodes);
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		boxDescription = null;
	}

	@Override
	protected void InitLayerChild() {
		// Series get a fixed black color. boxColor must already exist here, since this method does
		// not create it.
		boxColor.setContinuesColor(new PlotContinuousColor("Fixed", Color.black));

		boxAxis = new ComboBoxMST(this, (byte) 1);
		// The tree box has a single entry, code 10.
		boxAxis.addItem(new ComboItem("[MATRIX]", 10));
		settingsBoxMap.put(boxAxis.getType(), boxAxis);

		boxDescription = new ComboBoxDescription(this, (byte) 0);
		boxDescription.addItem(new ComboItem(NONESTRING, 2));
		boxDescription.addItem(new ComboItem(INDEXSTRING, 4));
		boxDescription.addItem(new ComboItem(DESCRIPTIONSTRING, 5));
		boxDescription.addItem(new ComboItem(VALUESTRING, 0));
		boxDescription.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxDescription.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxDescription.addItem(new ComboItem("%SEPARATOR#", 3));

		// Defaults the label to the third entry, the description.
		boxDescription.setSelectedIndex(2);

		settingsBoxMap.put(boxDescription.getType(), boxDescription);
	}

	@Override
	protected void loadZoneList(RandomInputStream input, byte version) throws IOException {
		// The version is not consulted. The list starts empty because loadLeaf adds every leaf it
		// reads.
		zoneList = new LeafList();
		setLastNode(loadLeaf(input));
	}

	@Override
	protected void saveZoneList(RandomOutputStream output) throws IOException {
		// The last node must be set before saving, since saveLeaf reads its children without a
		// null check.
		saveLeaf(output, getLastNode());
	}

	private void jbinit() {
		if (isSubLayer()) {
			boxAxis.setEnabled(false);
		}

		add(SettingsBoxHelper.createRangePanel((ComboBoxMST) boxAxis));
		add(SettingsBoxHelper.createColorPanel(boxColor));
		add(SettingsBoxHelper.createLabelPanel(boxDescription));
		add(SettingsBoxHelper.createCommentPanel(boxComment));
	}

	private ZoneMST loadLeaf(RandomInputStream input) throws IOException {
		// Reads the stream in the order saveLeaf wrote it: a presence flag and subtree for the
		// left child, then for the right child, then the node's own data. ZoneMST reads that data
		// with both children already built.
		ZoneMST left = null;
		ZoneMST right = null;

		boolean b = input.ReadBlockBoolean();
		if (b) {
			left = loadLeaf(input);
		}

		b = input.ReadBlockBoolean();
		if (b) {
			right = loadLeaf(input);
		}

		ZoneMST node = new ZoneMST(input, left, right);
		// Selected nodes without children are put back into the plot's selection list as they
		// load.
		if (node.isSelected() && !node.hasChildren()) {
			axisPlot.addToSelectionlist(node);
		}
		// Nodes with no children are the leaves; they refill zoneList in stream order, left
		// subtree before right.
		if (left == null && right == null) {
			zoneList.add(node);
		}

		return node;
	}

	private void saveLeaf(RandomOutputStream output, ZoneTree zone) throws IOException {
		// Children are written before the node itself, each preceded by a boolean flag, and
		// loadLeaf depends on this exact order. Example: a root with leaf children A and B writes
		// true, false, false, A, true, false, false, B, then the root.
		boolean b = zone.getLeft() != null;

		output.WriteBlockBoolean(b);
		if (b) {
			saveLeaf(output, zone.getLeft());
		}

		b = zone.getRight() != null;
		output.WriteBlockBoolean(b);
		if (b) {
			saveLeaf(output, zone.getRight());
		}

		zone.Save(output);
	}

}
