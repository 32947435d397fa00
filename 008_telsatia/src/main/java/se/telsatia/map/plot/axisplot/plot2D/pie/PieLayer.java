/*
 * Pie-chart layer for an axis plot: it builds settings combo boxes for axis value, colour, label
 * and comment, registers each in settingsBoxMap under its type, and wraps them in panels. A layer
 * is either built fresh from a PlotInit or restored from a stream, where a saved "sum" is read
 * back; SaveProperty writes that sum after the superclass properties. Axis values and missing
 * checks go to the pie axis box and fall back to 0 or false until that box exists. jbinit adds
 * panels for boxAxis, boxColor, boxDescription and boxComment, which InitLayer and InitLayerChild
 * create.
 */
package se.telsatia.map.plot.axisplot.plot2D.pie;

import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class PieLayer extends AbstractAxisLayer {

	private ComboBoxPie boxAxis;
	private ComboBoxDescription boxDescription;
	private final Font labelFont = new Font("SansSerif", Font.PLAIN, 12);

	/**
	 * Stays 0 until setSum is called or a restored stream supplies a "sum" property.
	 */
	private double sum = 0;

	public PieLayer(AbstractAxisPlot initAxisPlot, PlotInit plotInit,
			LeafList zoneList, LeafList subZoneList, int layerNr) {

		super(plotInit, initAxisPlot, zoneList, subZoneList, layerNr);

		// A layer number of 2 gives "Sub 2" for a sublayer and "Layer 2" otherwise.
		if (isSubLayer())
			layerName = "Sub " + layerNr;
		else
			layerName = "Layer " + layerNr;

		jbinit();
	}

	public PieLayer(RandomInputStream ris, MapProperty prop) throws IOException {
		super(ris, prop);

		// The value is read only when the property is present; otherwise sum keeps its default of
		// 0.
		if (prop.hasProperty("sum"))
			sum = prop.getLVDouble();

		jbinit();
	}

	public AbstractAxisLayer createSubLayer(LeafList subZoneList, int subLayerNr, PlotInit plotInit) {
		// The sublayer shares this layer's plot and zone list but gets its own sub-zone list and
		// number.
		return new PieLayer(axisPlot, plotInit, zoneList, subZoneList, subLayerNr);
	}

	/**
	 * The axis argument is ignored, so every axis reads from the single pie axis box.
	 */
	public double getAxisValue(byte axis, int original, int leaf) {
		if (boxAxis == null)
			return 0;

		return boxAxis.getAxisValue(original, leaf);
	}

	@Override
	public Font getDescriptionFont() {
		return labelFont;
	}

	/**
	 * Every axis gets the same fixed range of -1 to 1, whatever the data holds.
	 */
	public double[] getMinmax(int axis) {
		return new double[] { -1, 1 };
	}

	public double getSum() {
		return sum;
	}

	public byte getTreeType() {
		return 8;
	}

	/**
	 * Only the original index is checked; axis and leaf do not affect the result.
	 */
	public boolean isMissing(byte axis, int original, int leaf) {
		if (boxAxis == null)
			return false;

		return boxAxis.isMissingPrimary(original);
	}

	/**
	 * Lines are never shown for this layer, and setShowLines below discards its argument.
	 */
	public boolean isShowLines() {
		return false;
	}

	@Override
	public void SaveProperty(RandomOutputStream ros) throws IOException {
		super.SaveProperty(ros);
		// Written after the superclass properties, the order in which the stream constructor reads
		// them back.
		ros.writePropertyDouble("sum", sum);
	}

	public void setShowLines(boolean showLines) {
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// boxDescription is the only field this class clears beyond what the superclass clears.
		boxDescription = null;
	}

	@Override
	protected void InitLayer() {
		// Matrix 0 is the only matrix passed to the colour and comment boxes.
		AbstractDataMatrix primaryMatrix = getPlotInit().getMatrix(0);

		boxColor = new ComboBoxColor(primaryMatrix, this);
		boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
		boxColor.addItem(new ComboItem(INDEXSTRING, 4));
		boxColor.addItem(new ComboItem(VALUESTRING, 0));
		boxColor.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxColor.getType(), boxColor);

		boxComment = new ComboBoxComment(primaryMatrix, this);
		boxComment.addItem(new ComboItem(NONESTRING, 2));
		boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
		boxComment.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxComment.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxComment.getType(), boxComment);

		// Runs after the colour and comment boxes so the axis and description boxes are added to
		// settingsBoxMap last.
		InitLayerChild();
	}

	@Override
	protected void InitLayerChild() {
		boxAxis = new ComboBoxPie(this);
		boxAxis.addItem(new ComboItem(VALUESTRING, 0));
		boxAxis.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxAxis.getType(), boxAxis);

		boxDescription = new ComboBoxDescription(this, (byte) 0);
		boxDescription.addItem(new ComboItem(NONESTRING, 2));
		boxDescription.addItem(new ComboItem(INDEXSTRING, 4));
		boxDescription.addItem(new ComboItem(DESCRIPTIONSTRING, 5));
		boxDescription.addItem(new ComboItem(VALUESTRING, 0));
		boxDescription.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxDescription.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxDescription.addItem(new ComboItem("%SEPARATOR#", 3));
		// Index 2 is the third item added above, the DESCRIPTIONSTRING entry.
		boxDescription.setSelectedIndex(2);
		settingsBoxMap.put(boxDescription.getType(), boxDescription);
	}

	private void jbinit() {
		add(SettingsBoxHelper.createAxisPanel(boxAxis, null, null));
		add(SettingsBoxHelper.createColorPanel(boxColor));
		add(SettingsBoxHelper.createLabelPanel(boxDescription));
		add(SettingsBoxHelper.createCommentPanel(boxComment));
	}

}
