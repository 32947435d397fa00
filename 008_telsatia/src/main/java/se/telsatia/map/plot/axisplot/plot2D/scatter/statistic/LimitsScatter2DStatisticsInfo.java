package se.telsatia.map.plot.axisplot.plot2D.scatter.statistic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Displays Hotelling's T2 confidence limits as ellipses in a Scatter2D plot.
 * The limits are calculated based on the mean and variance in the plot; the
 * area outside each ellipse is shaded.
 */
public class LimitsScatter2DStatisticsInfo extends AbstractStatisticsInfo {
	/**
	 * Screen-coordinate buffers that are overwritten on each background draw.
	 */
	int[] screenmin = new int[2], screenmax = new int[2];
	/**
	 * Index i colors the shading of climits[i]: red for the first limit, yellow for the second.
	 */
	Color[] colors = { Color.red, Color.yellow }; 
	
	/**
	 * Stays null until calculate has seen ell > 2. drawInBg draws nothing while it is null.
	 */
	double[] climits; // One limit for each limit visualised

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#adjustMinMax(se.telsatia.map.plot.axisplot.AbstractAxisLayer, int,
	 *      double[])
	 */
	@Override
	public void adjustMinMax(AbstractAxisLayer layer, int nAxis, double[] minMax) {
		// Won't do anything
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#calculate(se.telsatia.map.plot.axisplot.AbstractAxisLayer,
	 *      se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix, int)
	 */
	@Override
	public void calculate(AbstractAxisLayer layer, AbstractDataMatrix matrix,
			int nColumn) {
		// First calculate mean and variance of points in scatter class
		double ell  = calculateMeanAndVariance(layer); 
		// When ell is 2 or less, climits is left as it was. Limits from an earlier calculation
		// therefore remain in place.
		if (ell > 2) {
			double dofs[] = { 4.,1.5}; // d1 and d2 in formula Hoteling's T2
			climits = new double[dofs.length];
			for (int i = 0; i < dofs.length; i++) {
				// Worked example with ell = 4: for d = 4, sqrt(2·4·15/(4·2)) = sqrt(15) ≈ 3.87.
				// For d = 1.5, sqrt(5.625) ≈ 2.37. A larger d gives a wider ellipse.
				climits[i] = Math.sqrt(2.0*dofs[i]*(ell*ell-1.)/(ell*(ell-2.)));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#createSettingsPanel()
	 */
	@Override
	public AbstractSettingsPanel createSettingsPanel() {
		// An empty anonymous panel, since there are no settings to edit.
		AbstractSettingsPanel panel = new AbstractSettingsPanel() {
		};
		return panel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo #draw(java.awt.Graphics2D,
	 *      se.telsatia.map.plot.axisplot.AbstractAxisPlot,
	 *      se.telsatia.map.plot.axisplot.AbstractAxisLayer,
	 *      se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix, int, double, double)
	 */
	@Override
	public void draw(Graphics2D g2d, AbstractAxisPlot abstractWindow,
			AbstractAxisLayer layer, AbstractDataMatrix matrix,
			int nObject, double xFactor, double yFactor) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo
	 * #drawInBg(java.awt.Graphics2D, 
	 * se.telsatia.map.plot.axisplot.AbstractAxisPlot, 
	 * se.telsatia.map.plot.axisplot.AbstractAxisLayer, 
	 * se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix, 
	 * int, double, double)
	 */
	@Override
	  public void drawInBg(Graphics2D g2d, AbstractAxisPlot awin,
			AbstractAxisLayer layer, AbstractDataMatrix matrix,
			int nObject, double xFactor, double yFactor) {
		// Nothing is drawn until limits exist, and nothing is drawn on plots other than scatter
		// plots.
		if (climits == null || !(awin instanceof FloatWindowScatter))
			return;
		FloatWindowScatter fw = (FloatWindowScatter) awin;
		AxisRange r = fw.getRange(0, 0);
		double xmin = r.getMin(), xmax = r.getMax();
		r = fw.getRange(1, 0);
		double ymin = r.getMin(), ymax = r.getMax();
			
		// Y is passed as max for screenmin, because screen y grows downward. This gives the
		// top-left corner of the plot area.
		fw.translateToScreenInt(screenmin, 
				xmin, ymax);
		fw.translateToScreenInt(screenmax, 
				xmax, ymin);
		// screenmax[1] means ymin and screenmin[1] means ymax, due to transformation of axis...
		for(int i = climits.length - 1; i >= 0; i--) {
			double millis = climits[i]; 
			double x1 = xMean - millis*xVariance;
			double y2 = yMean - millis*yVariance;
			double x2 = xMean + millis*xVariance;
			double y1 = yMean + millis*yVariance;
			Color oldColor = g2d.getColor();
			g2d.setColor(Color.black);
			int[] vmin = new int[2], vmax = new int[2];
			fw.translateToScreenInt(vmin, 
					x1, y1);
			fw.translateToScreenInt(vmax, 
					x2, y2);
			// The second corner becomes width and height, which is the form Ellipse2D expects.
			vmax[0] -= vmin[0];
			vmax[1] -= vmin[1];
			// The rectangle covers the plot area, offset 1 pixel so the axis line stays visible.
			// The ellipse is cut out of it, so only the area outside the limit is shaded.
			java.awt.geom.Rectangle2D.Double rec = new Rectangle2D.Double(screenmin[0]+1, screenmin[1]+1, screenmax[0], 
					screenmax[1]);
			java.awt.geom.Ellipse2D.Double ell = new Ellipse2D.Double(vmin[0], vmin[1], vmax[0], vmax[1]);
			Area area = new Area(rec);
			area.subtract(new Area(ell));						
			// Alpha 150 keeps the points behind the shading partly visible.
			g2d.setColor(new Color(colors[i].getRed(),colors[i].getGreen(),colors[i].getBlue(),150));
			g2d.fill(area);
			g2d.setColor(Color.black);
			// The outline is drawn after the fill so the ellipse edge stays black on top of the
			// shading.
			g2d.draw(ell);
			g2d.setColor(oldColor);
		}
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
	public boolean supportData(DataTreeInterface dts) {
		// Offered only under a development license, and only when the first matrix of the plot is
		// a ModelMatrix whose name is "T".
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			if (dts instanceof FloatWindowScatter) {
				AbstractDataMatrix am = ((FloatWindowScatter)dts).getPlotInit().getMatrix(0);
				if(am instanceof ModelMatrix && // Only on models
						am.toString().equals("T")) // Only if T2 is defined
					return true;
			} 
			return false;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#toNiceString()
	 */
	@Override
	public String toNiceString() {
		return "Limits";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#getType()
	 */
	@Override
	protected int getType() {
		return 25;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.plot.axisplot.settings.AbstractInfo#toString()
	 */
	@Override
	public String toString() {
		return "[LIMITS]";
	}
}
