/*
 * Draws a histogram of point densities of a scatter window, with two draggable red lines marking
 * the minimum and maximum thresholds. `doBucketing` fills the 100 buckets and stores the density
 * range; the thresholds stay in bucket units from 0 to 100. The `Real` getters map those units
 * onto the stored range. Mouse handlers move the line grabbed on press and push both values to the
 * parent `IntensitySelection`; `setThreshold` accepts values coming the other way.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.intensity;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.WritableRaster;
import java.util.List;

import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.spectral.AbstractPlotPanel;

public class IntensityHistogramPlot extends AbstractPlotPanel {
	/**
	 * One bucket per percent of the density range, so bucket positions and threshold values share
	 * the 0 to 100 axis.
	 */
	private final int[] histogram = new int[100];
	private double minThreshold = 0;
	private double maxThreshold = 100;
	/**
	 * `min` and `max` stay 0 until `doBucketing` runs, and the `Real` threshold getters return 0
	 * until then.
	 */
	private double min = 0;
	private double max = 0;
	private byte selected = 0; // 0-nothing, 1-min, 2-max

	private final IntensitySelection parent;

	/**
	 * Makes two passes over every leaf of every layer. The first finds the lowest and highest
	 * density; the second adds each leaf to a bucket. For example, with min 2, max 6 and 100
	 * buckets, a density of 5 gives (5-2)/4*100 = 75, and a density of 6 gives 100, which is
	 * clamped to 99. Counts are added to whatever the array already holds. The result is {min,
	 * max, largest bucket count}; with no leaves it is {0, 0, 0}.
	 */
	protected static double[] doBucketingAlgorithm(AbstractAxisPlot window, int[] histogram) {
		int numBuckets = histogram.length;
		int maxValue = 0;
		double min = 0;
		double max = 0;
		boolean init = true;

		for (int layerPos = 0, layerMax = window.getLayerCount(); layerPos < layerMax; layerPos++) {
			AbstractAxisLayer layer = window.getLayer(layerPos);
			AbstractDensityField df = layer.calcDensity();
			List vertexMap = layer.getRootList();
			for (int i = 0; i < vertexMap.size(); i++) {
				ZoneLeaf zl = (ZoneLeaf) vertexMap.get(i);
				double d = df.getDensityAt(zl);
				if (init) {
					min = max = d;
					init = false;
				} else {
					if (min > d) {
						min = d;
					}
					if (max < d) {
						max = d;
					}
				}
			}
		}
		double diff = max - min;

		for (int layerPos = 0, layerMax = window.getLayerCount(); layerPos < layerMax; layerPos++) {
			// Do the bucketing
			AbstractAxisLayer layer = window.getLayer(layerPos);
			AbstractDensityField df = layer.calcDensity();
			List vertexMap = layer.getRootList();
			for (int i = 0; i < vertexMap.size(); i++) {
				ZoneLeaf zl = (ZoneLeaf) vertexMap.get(i);
				double d = df.getDensityAt(zl);
				// If every density is equal, `diff` is 0 and 0/0 is NaN, which the int cast turns
				// into 0, so all points land in bucket 0.
				int bucket = (int) ((d - min) / diff * numBuckets);
				if (bucket >= numBuckets) {
					bucket = numBuckets - 1;
				}
				histogram[bucket]++;
				if (maxValue < histogram[bucket]) {
					maxValue = histogram[bucket];
				}
			}
		}

		return new double[] { min, max, maxValue };
	}

	public IntensityHistogramPlot(IntensitySelection parent) {
		this.parent = parent;
	}

	/**
	 * Do the bucketing algorithm. This will iterate all layers and sort their
	 * densities into the buckets. The value maxValue is the max value of any
	 * of the buckets.
	 */
	public void doBucketing(AbstractAxisPlot window) {
		int numBuckets = histogram.length;

		double[] resArray = doBucketingAlgorithm(window, histogram);

		min = resArray[0];
		max = resArray[1];
		double maxValue = resArray[2];

		// Adds a 5% margin on every side: with 100 buckets the x range is -5 to 105, and y runs
		// from -5% to 105% of the tallest bucket.
		setMinMax(0 - (double) numBuckets * 0.05, (double) numBuckets * 1.05, 0 - maxValue * 0.05, maxValue * 1.05,
				1.0);
	}

	public double getMaxThreshold() {
		return maxThreshold;
	}

	public double getMaxThresholdReal() {
		// Maps the percent threshold linearly onto the density range; with min 2, max 6 and a
		// threshold of 50, this gives 4.0.
		return maxThreshold / 100 * (max - min) + min;
	}

	public double getMinThreshold() {
		return minThreshold;
	}

	public double getMinThresholdReal() {
		return minThreshold / 100 * (max - min) + min;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		if (selected > 0) {
			Point m = e.getPoint();
			double[] pos = new double[2];
			Screen2Real(pos, m.x, m.y);
			// The position is cut to a whole bucket and clamped to 0..100, so a line can only sit
			// on bucket boundaries.
			double nPos = (int) pos[0];
			if (nPos < 0) {
				nPos = 0;
			} else if (nPos > 100) {
				nPos = 100;
			}
			if (selected == 1) {
				minThreshold = nPos;
			} else {
				maxThreshold = nPos;
			}
			// The parent receives both values so its text fields follow the drag.
			parent.setThreshold(minThreshold, maxThreshold);
			repaint();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		Point m = e.getPoint();
		double[] pos = new double[2];
		Screen2Real(pos, m.x, m.y);
		if (isInside(pos[0], minThreshold) || isInside(pos[0], maxThreshold)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		} else {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		Point m = e.getPoint();
		double[] pos = new double[2];
		Screen2Real(pos, m.x, m.y);
		// When the two lines are within a unit of each other, the press grabs the minimum line
		// first.
		if (isInside(pos[0], minThreshold)) {
			selected = 1;
		} else if (isInside(pos[0], maxThreshold)) {
			selected = 2;
		} else {
			selected = 0;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
	}

	@Override
	public void paintLocal(Graphics2D g2, PlotArea pa) {
		g2.setColor(Color.red);
		g2.setStroke(AbstractPaint.stroke2);

		double[] pos = new double[2];
		Real2Screen(pos, minThreshold, 0);
		// Each line runs from the top inset `sy` down to the bottom inset `ey` of the panel.
		g2.drawLine(((int) pos[0]), sy, ((int) pos[0]), getHeight() - ey - 1);
		Real2Screen(pos, maxThreshold, 0);
		g2.drawLine(((int) pos[0]), sy, ((int) pos[0]), getHeight() - ey - 1);
	}

	public void setThreshold(double minValue, double maxValue) {
		minThreshold = minValue;
		maxThreshold = maxValue;
		repaint();
	}

	protected String getNoSpectraDesc() {
		return "No spectra available";
	}

	@Override
	protected String getXaxisDesc() {
		return "Bins";
	}

	@Override
	protected String getYaxisDesc() {
		return "Frequency";
	}

	@Override
	protected void paint(WritableRaster raster, Graphics2D g2, PlotArea pa, ContentType type) {
		if (type.equals(ContentType.Base)) {
			g2.setColor(Color.black);

			double[] pos = new double[2];
			double[] pos2 = new double[2];
			double[] pos3 = new double[2];
			Real2Screen(pos2, 0, 0);
			// The screen length of one real unit gives the bar width, rounded up so adjacent bars
			// leave no gaps.
			Real2ScreenLength(pos3, 1, 1);
			for (int i = 0; i < histogram.length; i++) {
				Real2Screen(pos, i, (double) histogram[i]);
				// Each bar spans from its bucket count down to the screen position of y = 0.
				g2.fillRect((int) pos[0], (int) pos[1], (int) Math.ceil(pos3[0]), ((int) pos2[1]) - (int) pos[1]);
			}
		}
	}

	/**
	 * A hit counts when the position is strictly within one unit on either side of the threshold.
	 */
	private boolean isInside(double pos, double threshold) {
		return pos > threshold - 1 && pos < threshold + 1;
	}
}
