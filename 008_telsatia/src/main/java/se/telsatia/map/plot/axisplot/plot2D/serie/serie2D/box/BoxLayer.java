/*
 * Settings layer for a box plot, set up like the series layer. Axis, label and statistics combo
 * boxes are registered in settingsBoxMap and shown as panels alongside the inherited color and
 * comment boxes. The range of axis 1 passes through the statistics box, and an axis change
 * reselects the current statistic. Sub layers share the plot and zone list and get a disabled axis
 * box.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box;

import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractSerieLayer;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class BoxLayer extends AbstractSerieLayer {

	private ComboBoxDescription boxDescription;

	public BoxLayer(AbstractAxisPlot axisPlot, PlotInit init, LeafList zoneList, LeafList subZoneList, int subLayerType) {
		super(axisPlot, init, zoneList, subZoneList, subLayerType, "Series");
		// jbinit reads the combo boxes, so they must already be set when it runs.
		jbinit();
	}

	public BoxLayer(RandomInputStream in, MapProperty ioList) throws IOException {
		super(in, ioList);
		jbinit();
	}

	@Override
	public AbstractAxisLayer createSubLayer(LeafList subList, int axis, PlotInit init) {
		// The axis argument becomes the new layer's subLayerType, and the sub layer reuses this
		// plot and zone list.
		return new BoxLayer(axisPlot, init, zoneList, subList, axis);
	}

	@Override
	public Font getLabelFont() {
		return boxDescription.getLabelFont();
	}

	@Override
	public double[] getMinmax(int axis) {
		double[] minmax = super.getMinmax(axis);
		// Only axis 1 is adjusted by the selected statistic. Other axes keep the superclass range.
		if (axis == 1) {
			return boxStatistics.adjustMinMax(axis, minmax);
		}

		return minmax;
	}

	@Override
	public byte getTreeType() {
		return 16;
	}

	@Override
	public void setCreated(AbstractWindow_GUI plotWindow_GUI, boolean resetGUI) {
		boolean prevState = isCreated;
		super.setCreated(plotWindow_GUI, resetGUI);
		if (!prevState && boxStatistics.getItemCount() < 3) {
		}
	}

	@Override
	public void SettingsBoxChangeEvent(AbstractPlotSettingsBox box, boolean isWarning) {
		super.SettingsBoxChangeEvent(box, isWarning);
		// After an axis change, the current statistic type is selected again for the new axis
		// index.
		if (box instanceof ComboBoxAxis) {
			boxStatistics.setSelected(boxStatistics.getSelectedType(), box.getAxisIndex());
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// getLabelFont reads boxDescription, so it must not be called after this cleanup.
		boxDescription = null;
		boxStatistics = null;
	}

	@Override
	protected void InitLayerChild() {

		int plotAxisType = getPlotInit().axisType;

		boxAxis = new ComboBoxAxis(this, (byte) 1);

		// Axis type 0 offers only the average here, and other types offer only the value. A
		// separator follows in both cases.
		if (plotAxisType == 0) {
			boxAxis.addItem(new ComboItem(AVERAGESTRING, 12));
		} else {
			boxAxis.addItem(new ComboItem(VALUESTRING, 0));
		}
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
		// Index 2 is the third entry added, so the description option starts selected.
		boxDescription.setSelectedIndex(2);
		settingsBoxMap.put(boxDescription.getType(), boxDescription);

		boxStatistics = new ComboBoxStatistics(this, (byte) 0);
		// The statistics box starts with a single none entry.
		boxStatistics.addItem(new ComboItem(NONESTRING, 2));
		settingsBoxMap.put(boxStatistics.getType(), boxStatistics);
	}

	private void jbinit() {
		// A sub layer's axis box is disabled.
		if (isSubLayer()) {
			boxAxis.setEnabled(false);
		}

		add(SettingsBoxHelper.createAxisPanel(null, (ComboBoxAxis) boxAxis, null));

		add(SettingsBoxHelper.createColorPanel(boxColor));
		add(SettingsBoxHelper.createLabelPanel(boxDescription));
		add(SettingsBoxHelper.createStatisticsPanel(boxStatistics));
		add(SettingsBoxHelper.createCommentPanel(boxComment));
	}
}
