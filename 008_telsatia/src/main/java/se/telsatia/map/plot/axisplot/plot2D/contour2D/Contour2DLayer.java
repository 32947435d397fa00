/*
 * Provides the settings layer of a contour 2D plot, made of a range box plus colour, comment and
 * statistics combo boxes. Each box is registered in settingsBoxMap under its own type. InitLayer
 * fills the boxes from the PlotInit, and InitLayerChild adds the range box. jbinit, run at the end
 * of both constructors, wraps the four boxes into panels, so it expects them to exist already. The
 * object counts walk zoneList and each zone's children. includePoints moves tagged points into
 * this layer, then recalculates and repaints.
 */
package se.telsatia.map.plot.axisplot.plot2D.contour2D;

import java.awt.Font;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import se.telsatia.map.common.ComplexName;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRangeSurface;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

public class Contour2DLayer extends AbstractAxisLayer {

	/**
	 * Created in InitLayerChild, cleared in cleanUpChild and read by getMinmax.
	 */
	private ComboBoxRangeSurface boxRange;

	public Contour2DLayer(AbstractAxisPlot parentAxisPlot, PlotInit plotinit, LeafList m,
			LeafList l, int noInColorList) {

		super(plotinit, parentAxisPlot, m, l, noInColorList);
		// The name follows the colour index; for example, noInColorList 2 gives "Layer 2".
		this.layerName = "Layer " + noInColorList;

		jbinit();
	}

	public Contour2DLayer(RandomInputStream f, MapProperty prop) throws IOException {
		super(f, prop);

		jbinit();
	}

	protected void cleanUpChild() {
		super.cleanUpChild();
		boxRange = null;
	}

	public void calculatePlotShapeFixed(byte shapeType) {
		// Every root must be a ZoneLeaf; each one gets the same shape type.
		List roots = getRootList();

		for (int b = 0; b < roots.size(); b++) {
			ZoneLeaf zr = (ZoneLeaf)roots.get(b);
			zr.setShapeType(shapeType);
		}

	}

	/**
	 * Creates a sub layer of this type
	 */
	public AbstractAxisLayer createSubLayer(LeafList parentLayer,
			int noInColorList, PlotInit plotinit) {
		// The sub layer shares this layer's axisPlot and zoneList, and the given parentLayer
		// becomes its second list.
		return new Contour2DLayer(axisPlot, plotinit, zoneList, parentLayer,
				noInColorList);
	}

	protected void InitLayer() {
		PlotInit plotinit = getPlotInit();
		// plsda puts observation categories first in the lists. With plotType 2, as Contour2DInfo
		// sets, and dofold false, colorset1 is VARCATEGORYSTRING.
		boolean plsda = plotinit.plotType == 1 || plotinit.dofold;

		ComplexName colorset1 = plsda ? OBSCATEGORYSTRING : VARCATEGORYSTRING;
		ComplexName colorset2 = plsda ? VARCATEGORYSTRING : OBSCATEGORYSTRING;

		AbstractDataMatrix matrix = plotinit.getMatrix(0);
		boxColor = new ComboBoxColor(matrix, this);
		boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
		boxColor.addItem(new ComboItem(OBSVALUESTRING, 0));
		boxColor.addItem(new ComboItem(VARVALUESTRING, 100));
		// Unfolded data gets colorset1 (7), plus colorset2 (101) when the secondary matrix is
		// tagged; folded data gets a single CATEGORYSTRING entry (7).
		if (!plotinit.dofold) {
			boxColor.addItem(new ComboItem(colorset1, 7));
			if (plotinit.isSecondaryMatrixTagObsVar())
				boxColor.addItem(new ComboItem(colorset2,
						101));
		} else
			boxColor.addItem(new ComboItem(CATEGORYSTRING,
					7));
		// Prediction categories are offered only when plsda is true.
		if (plsda)
			boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,
					19));
		boxColor.addItem(new ComboItem(AMPLITUDESTRING, 11));
		boxColor.addItem(new ComboItem(MISSINGVALUESTRING, 14));
		// Each box list here ends with a "%SEPARATOR#" item of value 3.
		boxColor.addItem(new ComboItem("%SEPARATOR#",
				3));
		boxColor.setAltitudeAxis((byte) 2);
		settingsBoxMap.put(boxColor.getType(), boxColor);

		boxComment = new ComboBoxComment(matrix, this);

		boxComment.addItem(new ComboItem(NONESTRING, 2));
		boxComment
				.addItem(new ComboItem(CUSTOMSTRING, 1));
		// colorset1 is added whether or not the data is folded; only the colorset2 entry depends
		// on dofold.
		boxComment.addItem(new ComboItem(colorset1,
				7));

		if (!plotinit.dofold) {
			if (plotinit.isSecondaryMatrixTagObsVar())
				boxComment.addItem(new ComboItem(colorset2,
						101));
		}
		boxComment.addItem(new ComboItem("%SEPARATOR#",
				3));
		settingsBoxMap.put(boxComment.getType(), boxComment);

		boxStatistics = new ComboBoxStatistics(this,
				(byte) 0);
		boxStatistics
				.addItem(new ComboItem(NONESTRING, 2));
		settingsBoxMap.put(boxStatistics.getType(), boxStatistics);

		// The range box is created and registered last, after the other three.
		InitLayerChild();
	}

	protected void InitLayerChild() {
		boxRange = new ComboBoxRangeSurface(this, false);
		boxRange.addItem(new ComboItem("[MATRIX]",
				10));
		boxRange.addItem(new ComboItem("%SEPARATOR#",
				3));
		settingsBoxMap.put(boxRange.getType(), boxRange);

		// Only a top-level layer keeps the range box enabled.
		if (isSubLayer()) { 
			boxRange.setEnabled(false);
		}
	}

	/**
	 * This counts the non-missing children of non-missing zones. For example, two zones of 3
	 * children, where the first has one missing child and the second zone is missing, give 2. A
	 * null zoneList gives 0.
	 */
	public int getNrObjects() {
		int nrObs = 0;

		if (zoneList != null) {
			
			Iterator iterator = zoneList.iterator();
			while (iterator.hasNext()) {
				ZoneArray zone = (ZoneArray) iterator.next();
				if (!zone.isMissing()) {
					int max2 = zone.getNoChildren();
					for (int b = 0; b < max2; b++) {
						if (!zone.isMissing(b))
							nrObs++;
					}
				}
			}
		}
		return nrObs;
	}

	public int getNrVisibleObjects() {
		int nrObs = 0;

		// A hidden layer returns 0 without walking the zones.
		if (!isLayerVisible())
			return 0;

		if (zoneList != null) {
			
			Iterator iterator = zoneList.iterator();
			while (iterator.hasNext()) {
				ZoneArray zone = (ZoneArray) iterator.next();
				if (zone.isVisibleAndNotMissing()) {
					int max2 = zone.getNoChildren();
					for (int b = 0; b < max2; b++) {
						if (zone.isVisibleAndNotMissing(b))
							nrObs++;
					}
				}
			}
		}
		return nrObs;

	}

	public byte getTreeType() {
		return 9;
	}

	private void jbinit() {
		add(SettingsBoxHelper.createRangePanel(boxRange));
		add(SettingsBoxHelper.createColorPanel(boxColor));
		add(SettingsBoxHelper.createCommentPanel(boxComment));
		add(SettingsBoxHelper.createStatisticsPanel(boxStatistics));
	}

	public void reCalc() {

	}

	/**
	 * Does nothing
	 */
	public void setShowLines(boolean sl) {

	}

	/**
	 * Dummy function it doesn't make sense in Contour2D
	 */
	public boolean isShowLines() {
		return false;
	}

	public double[] getMinmax(int dir) {
		// The range box is asked for the other direction (0 becomes 1, 1 becomes 0). The upper end
		// of the returned array is then raised by 1 in place, so {0, 3} becomes {0, 4}.
		double[] ret = boxRange.getMinmax(1 - dir);
		ret[1] = ret[1] + 1;
		return ret;
	}

	public Font getDescriptionFont() {
		// This layer supplies no description font.
		return null;
	}

	public String toString() {
		return layerName;
	}

	public void includePoints(List<ZoneLeaf> list, AbstractAxisLayer a) {
		for (int i = 0; i < list.size(); i++) {
			ZoneArray points = (ZoneArray) list.get(i);
			// This walks the tagged indices from getFirstTagged until getNextTagged returns a
			// negative value. Each list element must be a ZoneArray.
			for (int b = points.getFirstTagged(); b >= 0; b = points
					.getNextTagged(b)) {
				points.setLayer(b, this);
			}
			points.checkLayerArray();
		}

		// Calculations are updated for every call, but the repaint with code 7 happens only after
		// the layer has been created.
		updateCalculations(null, true);

		if (isCreated)
			axisPlot.contentPaint((byte) 7);

	}
}
