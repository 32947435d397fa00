/*
 * Settings layer for a series plot. It builds combo boxes for the value axis, label text and
 * statistics, registers each one in settingsBoxMap under its type, and lays them out as panels
 * together with the inherited color and comment boxes. The min and max for axis 1 pass through the
 * statistics box, and a change of axis reselects the current statistic for the new axis.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D;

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

public class SerieLayer extends AbstractSerieLayer {

	/**
	 * getLabelFont reads from this box, so the box must be set before that call and is null after
	 * cleanUpChild.
	 */
	private ComboBoxDescription boxDescription;

	public SerieLayer(AbstractAxisPlot axisPlot, PlotInit init, LeafList zoneList, LeafList subZoneList, int subLayerType) {
		super(axisPlot, init, zoneList, subZoneList, subLayerType, "Series");
		// jbinit reads boxAxis, boxDescription, boxStatistics, boxColor and boxComment, so these
		// must already be filled when it runs.
		jbinit();
	}

	public SerieLayer(RandomInputStream in, MapProperty ioList) throws IOException {
		super(in, ioList);
		jbinit();
	}

	@Override
	public AbstractAxisLayer createSubLayer(LeafList subList, int axis, PlotInit init) {
		// The axis argument becomes the new layer's subLayerType. The sub layer reuses this
		// layer's plot and zone list.
		return new SerieLayer(axisPlot, init, zoneList, subList, axis);
	}

	@Override
	public Font getLabelFont() {
		return boxDescription.getLabelFont();
	}

	@Override
	public double[] getMinmax(int axis) {
		double[] minmax = super.getMinmax(axis);
		// Only axis 1 is adjusted by the selected statistic. Other axes get the superclass range
		// unchanged.
		if (axis == 1) {
			return boxStatistics.adjustMinMax(axis, minmax);
		}

		return minmax;
	}

	@Override
	public byte getTreeType() {
		return 1;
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
		// When the axis choice changes, the current statistic type is selected again for the new
		// axis index.
		if (box instanceof ComboBoxAxis) {
			boxStatistics.setSelected(boxStatistics.getSelectedType(), box.getAxisIndex());
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// Drops the box references after the superclass cleanup.
		boxDescription = null;
		boxStatistics = null;
	}

	@Override
	protected void InitLayerChild() {

		int plotAxisType = getPlotInit().axisType;

		boxAxis = new ComboBoxAxis(this, (byte) 1);

		// Axis type 0 offers index, value, average and sum. Any other type offers only value. A
		// separator entry closes the list in both cases.
		if (plotAxisType == 0) {
			boxAxis.addItem(new ComboItem(INDEXSTRING, 4));
			boxAxis.addItem(new ComboItem(VALUESTRING, 0));
			boxAxis.addItem(new ComboItem(AVERAGESTRING, 12));
			boxAxis.addItem(new ComboItem(SUMSTRING, 13));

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
		// Index 2 is the third entry added, so the description option is selected by default.
		boxDescription.setSelectedIndex(2);
		settingsBoxMap.put(boxDescription.getType(), boxDescription);

		boxStatistics = new ComboBoxStatistics(this, (byte) 0);
		boxStatistics.addItem(new ComboItem(NONESTRING, 2));
		settingsBoxMap.put(boxStatistics.getType(), boxStatistics);
	}

	private void jbinit() {
		// A sub layer's axis box is disabled, so its axis cannot be changed from this panel.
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
