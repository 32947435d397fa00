/*
 * Draws summary numbers for a histogram plot as text in the plot area. Only draw does any work: it
 * converts the axis minimums to screen coordinates and places seven labelled values from the first
 * HistogramClass relative to that point. supportData limits the info to FloatWindowHistogram
 * plots. calculate, drawInBg, load and save do nothing, and there is no settings panel.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.statistic;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.FloatWindowHistogram;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.HistogramClass;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

/**
 * Displays some statistics about the currently selected histogram
 */
public class HistogramStatisticsInfo extends AbstractStatisticsInfo {
	/**
	 * Output buffers reused by translateToScreenInt on every draw, index 0 for x and 1 for y, so
	 * no arrays are allocated per repaint.
	 */
	private final int[] screenmin = new int[2], screenmax = new int[2];
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#setProperties(java.util.Properties)
	 */
	@Override
	public void setProperties(Properties pro) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#calculate(se.telsatia.map.plot.axisplot.AbstractAxisLayer,
	 *      se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix, int)
	 */
	@Override
	  public void calculate(AbstractAxisLayer layer, AbstractDataMatrix matrix,
	      int nObject) {
	  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#createSettingsPanel()
	 */
	@Override
	public AbstractSettingsPanel createSettingsPanel() {
		// There is nothing to configure, matching the empty load and save.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo
	 *      #draw(java.awt.Graphics2D, se.telsatia.map.plot.axisplot.AbstractAxisPlot,
	 *      se.telsatia.map.plot.axisplot.AbstractAxisLayer,
	 *      se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix, int, double, double)
	 */
	@Override
	  public void draw(Graphics2D g2d, AbstractAxisPlot awin,
			AbstractAxisLayer layer, AbstractDataMatrix matrix,
			int nObject, double xFactor, double yFactor) {
		// Any other plot type gets no text.
		if (awin instanceof FloatWindowHistogram) {
			FloatWindowHistogram fw = (FloatWindowHistogram) awin;
			AxisRange xr = fw.getRange(0, 0);
			AxisRange yr = fw.getRange(1, 0);
			// screenmin receives the screen point of the x and y axis minimums; all text positions
			// below are derived from it.
			fw.translateToScreenInt(screenmin, xr.getMin(), yr.getMin());
			fw.translateToScreenInt(screenmax, yr.getMin(), yr.getMax());
			
			// Draw highlighted histogram uppe in left corner
			Font oldFont = g2d.getFont();
			ArrayList hist = fw.getHistogramClassList();
			// With an empty class list nothing is drawn and the font and colour are never changed.
			if(hist.size() > 0) {
				HistogramClass hc = (HistogramClass) hist.get(0); // Assume only one histogram, find the highlighted here later...
				Color oldColor = g2d.getColor();
				g2d.setColor(awin.getAxisColor());
				// Font size scales with yFactor at half strength, e.g. a 12 pt font with yFactor 2
				// gives 12*2*0.5 = 12 pt.
				g2d.setFont(new Font(oldFont.getName(), oldFont.getStyle(), (int)(oldFont.getSize()*yFactor*0.5)));
				// Line spacing grows with yFactor. With yFactor 1 and screenmin[1] = 400, the
				// first line lands at 400*0.1 = 40 and the second at 400*0.115 = 46.
				double yDelta = yFactor*0.015;
				int cnt = 0;
				// cnt++ is post-increment, so the first line uses offset 0. Positions are
				// multiples of screenmin rather than offsets from it, so if screenmin is 0 in
				// either axis every line collapses onto that coordinate.
				g2d.drawString("Number = "+NiceDataFormat.toString(hc.getNumber(),5), (int)(screenmin[0]*1.1), (int)(screenmin[1]*(0.1+yDelta*cnt++)));
				g2d.drawString("Min = "+NiceDataFormat.toString(hc.getMin(),5), (int)(screenmin[0]*1.1), (int)(screenmin[1]*(0.1+yDelta*cnt++)));
				g2d.drawString("Max = "+NiceDataFormat.toString(hc.getMax(),5), (int)(screenmin[0]*1.1), (int)(screenmin[1]*(0.1+yDelta*cnt++)));
				g2d.drawString("Mean = "+NiceDataFormat.toString(hc.getMean(),5), (int)(screenmin[0]*1.1), (int)(screenmin[1]*(0.1+yDelta*cnt++)));
				g2d.drawString("Median = "+NiceDataFormat.toString(hc.getMedian(),5), (int)(screenmin[0]*1.1), (int)(screenmin[1]*(0.1+yDelta*cnt++)));
				g2d.drawString("Std = "+NiceDataFormat.toString(hc.getSd(),5), (int)(screenmin[0]*1.1), (int)(screenmin[1]*(0.1+yDelta*cnt++)));
				g2d.drawString("Skew = "+NiceDataFormat.toString(hc.getSkew(),5), (int)(screenmin[0]*1.1), (int)(screenmin[1]*(0.1+yDelta*cnt++)));
				// Restoring font and colour keeps these settings from leaking into drawing that
				// shares this Graphics2D afterwards.
				g2d.setFont(oldFont);
				g2d.setColor(oldColor);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo #drawInBg(java.awt.Graphics2D,
	 *      se.telsatia.map.plot.axisplot.AbstractAxisPlot,
	 *      se.telsatia.map.plot.axisplot.AbstractAxisLayer,
	 *      se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix, int, double, double)
	 */
	@Override
	  public void drawInBg(Graphics2D g2d, AbstractAxisPlot awin,
			AbstractAxisLayer layer, AbstractDataMatrix matrix,
			int nObject, double xFactor, double yFactor) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#load(se.telsatia.map.common.MapProperty)
	 */
	@Override
	public void load(MapProperty prop) throws IOException {
		// No settings, nothing to be loaded
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#save(se.telsatia.map.common.RandomOutputStream)
	 */
	@Override
	public void save(RandomOutputStream out) throws IOException {
		// No settings, nothing to be saved			
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#supportData(se.telsatia.map.datasetcontainer.DataTreeInterface)
	 */
	@Override
	public boolean supportData(DataTreeInterface data) {
		// Accepts only a FloatWindowHistogram, the same plot type draw requires before it outputs
		// anything.
		if (data instanceof FloatWindowHistogram) {
			return true;
		} else 
			return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#toNiceString()
	 */
	@Override
	public String toNiceString() {
		return "Histogram Statistics";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#getType()
	 */
	@Override
	protected int getType() {
		return 31;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#toString()
	 */
	@Override
	public String toString() {
		return "[HISTOGRAM STATISTICS]";
	}
	
}
