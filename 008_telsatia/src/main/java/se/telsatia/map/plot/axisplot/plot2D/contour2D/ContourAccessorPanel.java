/*
 * Serves as the axis-label layer of a contour plot. It holds an X and a Y description box, which
 * supply label text, counts and fonts to the plot. The boxes are built in InitLayer and shown as
 * two axis-label panels. Their properties are loaded and saved under a prefix made from each box's
 * type. Sub layers it creates are Contour2DLayer instances.
 */
package se.telsatia.map.plot.axisplot.plot2D.contour2D;

import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription2;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

/**
 * 
 * Contour accessor panel
 *
 */
public class ContourAccessorPanel extends AbstractAxisLayer implements
		SettingsBoxInterface {

	/**
	 * Built in InitLayer, registered in settingsBoxMap under its type and set to null in
	 * cleanUpChild.
	 */
	protected ComboBoxDescription boxLabelX;

	/**
	 * Declared as ComboBoxDescription but built as a ComboBoxDescription2.
	 */
	protected ComboBoxDescription boxLabelY;

	public ContourAccessorPanel(AbstractAxisPlot parentAxisPlot,
			PlotInit plotinit) {
		// Both leaf lists are null and the colour index is 1.
		super(plotinit, parentAxisPlot, null, null, 1);

		initAccessorPanel();
	}

	public ContourAccessorPanel(RandomInputStream f, MapProperty prop)
			throws IOException {
		super(f, prop);

		// The stream constructor relies on the boxes existing once super returns. Each box reads
		// under its type as prefix; for example, type 0 gives "0". The order is X then Y, the same
		// as SaveProperty, and the prefix is reset to "" afterwards.
		prop.setPrefix(String.valueOf(boxLabelX.getType()));
		boxLabelX.LoadProperty(f, prop);
		prop.setPrefix(String.valueOf(boxLabelY.getType()));
		boxLabelY.LoadProperty(f, prop);
		prop.setPrefix("");

		// The panels are built only after both boxes have loaded their saved settings.
		initAccessorPanel();
	}

	protected void cleanUpChild() {
		super.cleanUpChild();

		boxLabelX = null;
		boxLabelY = null;
	}

	protected void InitLayer() {
		PlotInit plotinit = getPlotInit();
		// normal x - label
		boxLabelX = new ComboBoxDescription(this, (byte) 0);
		boxLabelX.addItem(new ComboItem(NONESTRING, 2));
		boxLabelX.addItem(new ComboItem(INDEXSTRING, 4));
		// Folded data offers only NONESTRING and INDEXSTRING; the description, category (7) and
		// value (0) entries need unfolded data.
		if (!plotinit.dofold) {
			boxLabelX.addItem(new ComboItem(DESCRIPTIONSTRING,
					5));
			boxLabelX.addItem(new ComboItem(CATEGORYSTRING,
					7));
			boxLabelX.addItem(new ComboItem(VALUESTRING,
					0));
		}
		boxLabelX.addItem(new ComboItem("%SEPARATOR#",
				3));

		settingsBoxMap.put(boxLabelX.getType(), boxLabelX);

		// normal y - label
		boxLabelY = new ComboBoxDescription2(this, (byte) 1);
		boxLabelY.addItem(new ComboItem(NONESTRING, 2));
		boxLabelY.addItem(new ComboItem(INDEXSTRING, 4));
		// The Y box uses 101 and 100 for category and value, where the X box uses 7 and 0.
		if (!plotinit.dofold) {
			boxLabelY.addItem(new ComboItem(DESCRIPTIONSTRING,
					5));
			boxLabelY.addItem(new ComboItem(CATEGORYSTRING,
					101));
			boxLabelY.addItem(new ComboItem(VALUESTRING,
					100));
		}
		boxLabelY.addItem(new ComboItem("%SEPARATOR#",
				3));
		settingsBoxMap.put(boxLabelY.getType(), boxLabelY);
	}

	/**
	 * Creates a sub layer of this type
	 */
	public AbstractAxisLayer createSubLayer(LeafList parentLayer,
			int noInColorList, PlotInit plotinit) {
		return new Contour2DLayer(axisPlot, plotinit, zoneList, parentLayer,
				noInColorList);
	}

	protected void InitLayerChild() {
	}

	/**
	 * The count is taken from the box's primary coordinate size.
	 */
	public int getDescriptionCountX() {
		return boxLabelX.getCoordSizePrimary();
	}

	public int getDescriptionCountY() {
		return boxLabelY.getCoordSizePrimary();
	}

	public Font getDescriptionFont() {
		return boxLabelX.getLabelFont();
	}

	public String getDescriptionX(int i) {
		// After cleanUpChild the box is null, so this returns "" instead of throwing. X labels are
		// read at (i, 0) and Y labels at (0, j).
		if (boxLabelX != null)
			return boxLabelX.getDescription(i, 0);
		return "";
	}

	public String getDescriptionY(int j) {
		if (boxLabelY != null)
			return boxLabelY.getDescription(0, j);
		return "";
	}

	public double[] getMinmax(int dir) {
		// This returns the fixed pair {1, -1} for every direction.
		double[] retval = { 1, -1 };
		return retval;
	}

	public Font getDescriptionFontY() {
		return boxLabelY.getLabelFont();
	}

	public byte getTreeType() {
		return 11;
	}

	private void initAccessorPanel() {
		add(SettingsBoxHelper.createAxisLabelPanel(boxLabelX, "X"));
		add(SettingsBoxHelper.createAxisLabelPanel(boxLabelY, "Y"));
	}

	/**
	 * Does nothing
	 */
	public void setShowLines(boolean sl) {

	}

	public void SaveProperty(RandomOutputStream f) throws IOException {
		super.SaveProperty(f);

		// Writing follows the load order, X then Y, each under its type prefix, and the prefix is
		// reset afterwards.
		f.setPrefix(String.valueOf(boxLabelX.getType()));
		boxLabelX.SaveProperty(f);
		f.setPrefix(String.valueOf(boxLabelY.getType()));
		boxLabelY.SaveProperty(f);
		f.setPrefix("");
	}

	public void setCreated(AbstractWindow_GUI guiClazz, boolean plotOptions) {
		super.setCreated(guiClazz, plotOptions);
		// When plotOptions is false, both boxes get setSelected(4, 0); 4 is also the value of
		// their INDEXSTRING items.
		if (!plotOptions) {
			boxLabelX.setSelected(4, 0);
			boxLabelY.setSelected(4, 0);
		}
	}
}
