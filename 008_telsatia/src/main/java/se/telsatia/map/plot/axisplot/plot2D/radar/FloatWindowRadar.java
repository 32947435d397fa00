/*
 * Draws a radar chart from the main layers of the plot panel. Each paint first runs
 * calculateScale, which sets the shared fields spokes, minValue and valueRange and stores each
 * RadarLayer's sum. translateToScreenInt then reads those fields to place an object: its angle
 * comes from its index in its layer's list, its radius from its value. Painting, lasso selection
 * and hit tests all go through translateToScreenInt. The scale fields are refreshed only by paint,
 * so any position computed before the first paint, while spokes is still 0, lands at the centre.
 */
package se.telsatia.map.plot.axisplot.plot2D.radar;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlotRadius2D;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;

/**
 * Radar chart: each object of a layer gets its own spoke, in the order of the layer, starting
 * straight up and going counter-clockwise; its distance from the centre is its value divided by
 * the largest value of the visible layers. Objects of a layer are joined by lines when the layer
 * shows lines.
 */
public class FloatWindowRadar extends FloatWindowPlotRadius2D {

	/**
	 * Plot ground that draws the circular grid through PlotRadiusGrid and then overlays the
	 * objects. It is an inner class so it can read the window's spokes, selectionList and layer
	 * panel directly.
	 */
	private class RadarChart extends PlotRadiusGrid {

		public RadarChart(double cx, double cy, Color color) {
			super(color, cx, cy);
		}

		/**
		 * Selects by each object's anchor point only. A zone is taken when its screen position
		 * lies inside the rectangle from (mx, my) to (mx+dx, my+dy), edges included; mustBeBounded
		 * and method are ignored. With a negative dx or dy no point can match, so the list comes
		 * back empty.
		 */
		@Override
		public LinkedList<ZoneLeaf> collectRectangleFromScreen(int mx, int my, int dx, int dy, boolean mustBeBounded,
				AbstractRubberband.RubberType method) {
			LinkedList<ZoneLeaf> zones = new LinkedList<ZoneLeaf>();
			int[] pos = new int[2];
			for (ZoneLeaf zone : visibleLeaves()) {
				FloatWindowRadar.this.translateToScreenInt(pos, zone);
				if (pos[0] >= mx && pos[0] <= mx + dx && pos[1] >= my && pos[1] <= my + dy)
					zones.add(zone);
			}
			return zones;
		}

		/**
		 * Bit 1 paints the grid, the lines and the objects, bit 2 the selected objects.
		 */
		@Override
		public void paint(Graphics2D gd, byte flg, double dim) {
			// The scale is recomputed on every paint, so spokes, minValue, valueRange and the
			// layer sums match the current layers before any position below is computed.
			calculateScale();
			boolean base = (flg & 1) == 1;
			// The base pass asks the grid for at least three spokes, so one or two objects still
			// get a polygon grid. A selection-only pass with an empty selection returns before
			// touching any layer.
			if (base)
				super.paint(gd, flg, dim, 0, Math.max(spokes, 3), false);
			else if (selectionList.isEmpty())
				return;

			// No objects are drawn when no main layer is visible, or when no ready, visible
			// RadarLayer holds any object, which leaves spokes at 0.
			if (plotAxisLayerPanel.visibleMainLayers() <= 0 || spokes == 0)
				return;

			int[] pos = new int[2];
			int[] prev = new int[2];
			int[] first = new int[2];
			boolean border = showBorders();
			int nl = plotAxisLayerPanel.getMainLayerCount();
			// Layers are walked from last to first, so layer 0 is painted last and ends up on top.
			for (int l = nl - 1; l >= 0; l--) {
				RadarLayer layer = (RadarLayer) plotAxisLayerPanel.getMainLayer(l);
				if (!layer.isLayerReady() || !layer.isLayerVisible())
					continue;
				// Each layer's drawing is bracketed by beginCalculations and endCalculations. The
				// readiness and visibility test comes before this call, so every begin is matched
				// by an end.
				layer.beginCalculations();
				List<ZoneLeaf> list = layer.getRootList();
				// Lines are drawn only in the base pass. Each visible, non-missing object is
				// joined to the previous one in list order, and the last is joined back to the
				// first to close the polygon. Hidden objects are bridged: for A, B (missing), C
				// the lines are A–C and C–A.
				if (base && layer.isShowLines()) {
					boolean started = false;
					for (ZoneLeaf zone : list) {
						if (!zone.isVisibleAndNotMissing())
							continue;
						FloatWindowRadar.this.translateToScreenInt(pos, zone);
						if (started) {
							layer.drawLineNoSet(gd, prev[0], prev[1], pos[0], pos[1]);
						} else {
							first[0] = pos[0];
							first[1] = pos[1];
							started = true;
						}
						prev[0] = pos[0];
						prev[1] = pos[1];
					}
					// started is still false when no object was visible, so no closing line is
					// drawn. With exactly one visible object the closing line starts and ends at
					// the same point.
					if (started)
						layer.drawLineNoSet(gd, prev[0], prev[1], first[0], first[1]);
				}
				// Markers and descriptions are drawn after the lines, so they sit on top.
				// Selection marks are drawn in the same loop whenever bit 2 is set, whether or not
				// bit 1 is set as well.
				for (ZoneLeaf zone : list) {
					if (!zone.isVisibleAndNotMissing())
						continue;
					FloatWindowRadar.this.translateToScreenInt(pos, zone);
					if (base) {
						PlotImages.drawAccelerated(getResourceNode(zone), gd, zone, pos, dim, border);
						zone.paintDescription(gd, pos[0], pos[1], dim, getAxisColor());
					}
					if ((flg & 2) == 2 && zone.isSelected()) {
						PlotImages.drawSelection(gd, zone, pos, dim, selectionColor, true);
					}
				}
				layer.endCalculations();
			}
		}
	}

	/**
	 * Number of spokes: the objects of the largest visible layer.
	 */
	private int spokes = 0;

	/**
	 * Smallest value and range of the values of the visible layers.
	 */
	private double minValue = 0;
	/**
	 * Starts at 1 so that a radius computed before the first paint never divides by zero.
	 */
	private double valueRange = 1;

	public FloatWindowRadar(AbstractPlotBaseWindow wind, PlotInit init, double tlx, double tly, double brx, double bry) {
		super(wind, init, tlx, tly, brx, bry);
	}

	/**
	 * Restores a saved window from the stream. spokes, minValue and valueRange keep their defaults
	 * until the next paint recomputes them.
	 */
	public FloatWindowRadar(RandomInputStream rin, MapProperty prop) throws IOException {
		super(rin, prop);
	}

	/**
	 * Every new layer is a RadarLayer. paint and getToolTip cast layers to RadarLayer without
	 * checking, so they depend on this.
	 */
	@Override
	public AbstractAxisLayer createLayer(PlotInit pinit, int lid) {
		return new RadarLayer(this, pinit, null, null, lid);
	}

	/**
	 * Builds the plain-text info for a screen point. When no layer is given, layer 0 is searched.
	 */
	@Override
	public String getInfoAtCords(AbstractAxisLayer layer, int x, int y) {
		if (layer == null)
			layer = getLayer(0);
		ZoneLeaf zone = getLeafAtIndex(layer, x, y);
		StringBuilder buf = new StringBuilder(20);
		// Zones of type 0 get the layer name, optional comment, every description, the value and
		// its share of the layer sum. Zones of any other type get only their first two values,
		// labelled X and Y.
		if (zone != null && zone.getType() == 0) {
			RadarLayer radarLayer = (RadarLayer) layer;
			buf.append(layer).append("\n");
			String cmt = layer.getComment(zone);
			if (cmt != null)
				buf.append(cmt).append("\n");
			int nl = layer.getDescriptionCount();
			for (int i = 0; i < nl; i++) {
				buf.append(layer.getDescriptionTitle(i)).append(": ");
				buf.append(layer.getDescription(i, zone)).append("\n");
			}
			double value = zone.getValue((byte) 0);
			buf.append("Value: ").append(NiceDataFormat.toString(value)).append("\n");
			// The share is the value as a percentage of the layer sum stored by the last
			// calculateScale: a value of 5 in a layer summing to 20 shows 25%. That sum leaves out
			// missing and non-finite values. A sum of 0 gives an infinite or NaN percentage
			// through double division.
			buf.append("Size: ").append(NiceDataFormat.toString(100 * value / radarLayer.getSum(), 4)).append("%\n");
		} else if (zone != null) {
			buf.append("X: ").append(NiceDataFormat.toString(zone.getValue((byte) 0))).append("\n");
			buf.append("Y: ").append(NiceDataFormat.toString(zone.getValue((byte) 1))).append("\n");
		}
		return buf.toString();
	}

	/**
	 * The unit circle plus room for the labels of the spokes.
	 */
	public double[] getMinmax(int dim, int axis) {
		return new double[] { -1.5, 1.5 };
	}

	@Override
	public byte getTreeType() {
		return DataTreeManager.RADARPLOTWINDOW;
	}

	/**
	 * Left empty, so nearest-object selection has no effect in this chart; selection works through
	 * the rectangle test in RadarChart.
	 */
	@Override
	public void selectNnearest(int x, int y) {
	}

	/**
	 * The ground is centred at the origin (0, 0), the point where every radius of 0 lands, and
	 * uses white as its grid colour.
	 */
	@Override
	protected FloatWindowPlot2D.PlotGrid createPlotGround() {
		return new RadarChart(0, 0, Color.white);
	}

	/**
	 * Label of a spoke: the description of the object on it.
	 */
	@Override
	protected String getDescription(int index) {
		// Takes the first ready, visible layer that is long enough to hold the index, so spoke i
		// is named after the i-th object of the earliest such layer. Returns an empty string when
		// no layer has that many objects.
		int nl = plotAxisLayerPanel.getMainLayerCount();
		for (int l = 0; l < nl; l++) {
			AbstractAxisLayer layer = plotAxisLayerPanel.getMainLayer(l);
			if (layer == null || !layer.isLayerReady() || !layer.isLayerVisible())
				continue;
			List<ZoneLeaf> list = layer.getRootList();
			if (index < list.size())
				return list.get(index).getDescription();
		}
		return "";
	}

	/**
	 * Only zones of type 0 get a tooltip; null and any other type return null, so no tooltip is
	 * shown.
	 */
	@Override
	protected String getToolTip(ZoneLeaf zone) {
		if (zone == null || zone.getType() != 0)
			return null;
		RadarLayer layer = (RadarLayer) zone.getLayer();
		StringBuilder buf = new StringBuilder();
		// An HTML table with a header row holding the layer name, an optional comment row with its
		// line breaks as <br>, one row per description and a final Value row. Unlike
		// getInfoAtCords it shows no percentage.
		buf.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		buf.append("<tr><th colspan=\"2\">").append(layer).append("</th></tr>");
		String cmt = layer.getComment(zone, "<br>");
		if (cmt != null)
			buf.append("<tr><td colspan=\"2\">").append(cmt).append("</td></tr>");
		int nl = layer.getDescriptionCount();
		for (int i = 0; i < nl; i++) {
			buf.append("<tr><td>").append(layer.getDescriptionTitle(i)).append(":</td><td>");
			buf.append(layer.getDescription(i, zone)).append("</td></tr>");
		}
		buf.append("<tr><td>Value:</td><td>").append(NiceDataFormat.toString(zone.getValue((byte) 0))).append("</td></tr>");
		buf.append("</table></html>");
		return buf.toString();
	}

	/**
	 * Objects need not lie wholly inside the lasso; the rectangle test in RadarChart checks only
	 * each object's anchor point anyway.
	 */
	@Override
	protected boolean mustBeBoundedInSelection() {
		return false;
	}

	/**
	 * No preparation is needed, because paint itself calls calculateScale before drawing.
	 */
	@Override
	protected void preparePaint(Graphics2D gd, double dimWidth) {
	}

	/**
	 * Places the object on its spoke.
	 */
	@Override
	protected void translateToScreenInt(int[] pos, ZoneLeaf zone) {
		// The spoke is the object's position in its own layer's list. An object with no layer, one
		// not in its list, or any object while spokes is 0 is placed at the centre.
		AbstractAxisLayer layer = zone.getLayer();
		int index = layer != null ? layer.getRootList().indexOf(zone) : -1;
		if (index < 0 || spokes == 0) {
			plotGround.translateToScreenInt(pos, 0, 0, 0);
			return;
		}
		// The radius maps minValue to 0 and the largest value to 1. Values 2, 4 and 8 give
		// minValue 0, valueRange 8, and radii 0.25, 0.5 and 1.
		double radius = (zone.getValue((byte) 0) - minValue) / valueRange;
		// Spoke 0 points straight up, at π/2, and later spokes follow counter-clockwise in equal
		// steps of 2π/max(spokes, 3). With 4 spokes, index 1 sits at π, on the negative x side.
		double angle = Math.PI / 2.0 + 2.0 * Math.PI * index / Math.max(spokes, 3);
		// The x and y ranges of axis set 0 let the ground turn the unit-circle point into pixels.
		AxisRange xax = getRange(0, 0);
		AxisRange yax = getRange(1, 0);
		plotGround.translateToScreenInt(pos, Math.cos(angle) * radius, Math.sin(angle) * radius, xax, yax);
	}

	/**
	 * Finds the number of spokes and the value range, and keeps each layer's sum of values.
	 */
	private void calculateScale() {
		// min and max both start at 0, so the range always includes zero: values from 3 to 7 give
		// minValue 0 and valueRange 7, and minValue is negative only when some value is.
		spokes = 0;
		double min = 0;
		double max = 0;
		int nl = plotAxisLayerPanel.getMainLayerCount();
		for (int l = 0; l < nl; l++) {
			AbstractAxisLayer layer = plotAxisLayerPanel.getMainLayer(l);
			if (!(layer instanceof RadarLayer) || !layer.isLayerReady() || !layer.isLayerVisible())
				continue;
			List<ZoneLeaf> list = layer.getRootList();
			// The spoke count uses the full list size, so missing objects still take up a spoke
			// even though they are left out of the sum and the range.
			spokes = Math.max(spokes, list.size());
			double sum = 0;
			for (ZoneLeaf zone : list) {
				if (zone.isMissing())
					continue;
				double value = zone.getValue((byte) 0);
				// NaN and infinite values are skipped, so one bad value cannot turn the range or
				// the layer sum into NaN or infinity.
				if (Double.isNaN(value) || Double.isInfinite(value))
					continue;
				sum += value;
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
			((RadarLayer) layer).setSum(sum);
		}
		minValue = min;
		// max equals min only when both are still 0, as with no values or all zeros. The range
		// then falls back to 1, so the radius division stays finite.
		valueRange = max > min ? max - min : 1;
	}

	/**
	 * Collects the visible, non-missing objects of every ready, visible main layer, in layer
	 * order. Unlike calculateScale it does not check for RadarLayer.
	 */
	private List<ZoneLeaf> visibleLeaves() {
		List<ZoneLeaf> leaves = new LinkedList<ZoneLeaf>();
		int nl = plotAxisLayerPanel.getMainLayerCount();
		for (int l = 0; l < nl; l++) {
			AbstractAxisLayer layer = plotAxisLayerPanel.getMainLayer(l);
			if (layer == null || !layer.isLayerReady() || !layer.isLayerVisible())
				continue;
			for (ZoneLeaf zone : layer.getRootList()) {
				if (zone.isVisibleAndNotMissing())
					leaves.add(zone);
			}
		}
		return leaves;
	}
}
