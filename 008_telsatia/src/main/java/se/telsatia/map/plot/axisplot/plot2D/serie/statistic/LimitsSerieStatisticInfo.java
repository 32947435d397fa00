/*
 * Draws shaded limit boxes around the data mean on a FloatWindowPlot2D background. calculate turns
 * the value from the inherited calculateMeanAndVariance into two scale factors held in climits.
 * drawInBg later reads those factors together with the inherited xMean, yMean, xVariance and
 * yVariance, so calculate must run first or nothing is drawn. The load, save, adjustMinMax and
 * foreground draw methods do nothing, so limits are not persisted.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.statistic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class LimitsSerieStatisticInfo extends AbstractStatisticsInfo{
	/**
	 * Scratch buffers for the screen positions of the plot's corners; they are refilled on every
	 * drawInBg call.
	 */
	int[] screenmin=new int[2];
	int[] screenmax=new int[2];
	/**
	 * Fill colour per limit index: index 0 (the wider box) is red and index 1 is yellow.
	 */
	Color[] colors=new Color[]{Color.red,Color.yellow};
	/**
	 * One half-width multiplier per factor, scaled by the variance in drawInBg; null until
	 * calculate sees a ratio above 2.
	 */
	double[] climits;
	
	public LimitsSerieStatisticInfo() {
		super();
	}
	
	public void adjustMinMax(AbstractAxisLayer plot, int mode, double scale[]) {		
	}
	
	public void calculate(AbstractAxisLayer layer, AbstractDataMatrix data, int type) {
		double relative;
		relative= calculateMeanAndVariance(layer);
		// Limits are rebuilt only when the ratio exceeds 2; otherwise climits keeps its previous
		// value, and stays null until the first such call.
		if(relative>2){
			double[] factors=new double[]{4.0,1.5};
			climits=new double[factors.length];
			for (int i = 0; i < factors.length; i++) {
				// Worked example with relative=3: 2*(9-1)/(3*1)=5.33, so the factor 4 gives
				// sqrt(21.3)≈4.62 and the factor 1.5 gives sqrt(8)≈2.83. As relative grows, the
				// values tend to sqrt(8) and sqrt(3).
				climits[i]=Math.sqrt(factors[i]*2.0*(relative*relative-1)/(relative*(relative-2)));
			}
		}
	}
	
	public AbstractSettingsPanel createSettingsPanel() {
		return new AbstractSettingsPanel() {
			
		};
	}
	
	public void draw(Graphics2D g,AbstractAxisPlot axisPlot, AbstractAxisLayer zone, AbstractDataMatrix data, int mode, double scalex, double scaley) {
	}
	
	
	@Override
	public void drawInBg(Graphics2D g, AbstractAxisPlot axisPlot,AbstractAxisLayer zone, AbstractDataMatrix data, int mode,double scalex, double scaley) {
		if (climits == null) {
			return;
		}
		if (axisPlot instanceof FloatWindowPlot2D == false) {
			return;
		}
		// Axis 0 gives the x range and axis 1 gives the y range. The min x is paired with the max
		// y so that the first translated point is the upper-left corner on screen.
		AxisRange range = ((FloatWindowPlot2D)axisPlot).getRange(0, 0);
		double min=range.getMin();
		double max=range.getMax();
		range = ((FloatWindowPlot2D)axisPlot).getRange(1, 0);
		double min2=range.getMin();
		double max2=range.getMax();
		((FloatWindowPlot2D)axisPlot).translateToScreenInt(screenmin, min, max2);
		((FloatWindowPlot2D)axisPlot).translateToScreenInt(screenmax, max, min2);
		// Shade everything outside each limit box, outermost limit first
		for (int i = climits.length-1; i >= 0; i--) {
			double minx,miny,maxx,maxy;
			// Each box spans mean ± variance*climits[i] on both axes. Index 1 (the tighter box) is
			// handled first, then index 0 paints outside the wider box over it.
			minx=xMean-xVariance*climits[i];
			miny=yMean-yVariance*climits[i];
			maxx=xMean+xVariance*climits[i];
			maxy=yMean+yVariance*climits[i];		
			// The caller's colour is saved here and restored at the end of each pass.
			Color color=g.getColor();
			g.setColor(Color.black);
			int[] screenPositionmin=new int[2];
			int[] screenPositionmax=new int[2];
			((FloatWindowPlot2D)axisPlot).translateToScreenInt(screenPositionmin, minx, maxy);	
			((FloatWindowPlot2D)axisPlot).translateToScreenInt(screenPositionmax, maxx, miny);
			// The second corner becomes a width and height relative to the first, as Rectangle2D
			// needs.
			screenPositionmax[0]-=screenPositionmin[0];
			screenPositionmax[1]-=screenPositionmin[1];
			Rectangle2D minRect=new Rectangle2D.Double(screenmin[0]+1,screenmin[1]+1,screenmax[0],screenmax[1]);
			Rectangle2D maxRect=new Rectangle2D.Double(screenPositionmin[0],screenPositionmin[1],screenPositionmax[0],screenPositionmax[1]);
			Area area = new Area(minRect);			
			Area area2=new Area(maxRect);
			area.subtract(area2);
			// Alpha 150 keeps the shading translucent, so the plot behind it stays visible and
			// overlapping passes blend.
			g.setColor(new Color(colors[i].getRed(),colors[i].getGreen(),colors[i].getBlue(),150));
			g.fill(area);		
			g.setColor(Color.black);
			g.draw(maxRect);
			g.setColor(color);		
		}
	}
	@Override
	public void load(MapProperty properties) throws IOException {
		
	}
	
	@Override
	public void save(RandomOutputStream output) throws IOException {
		
	}

	public boolean supportData(DataTreeInterface dti) {
		// && binds tighter than ||, so a FloatWindowSpectral is accepted under any license, while
		// a FloatWindowSerie needs the development license.
		if(RegisterKeyManager.isTelsatiaDevelopmentLicense()&&dti instanceof FloatWindowSerie||dti instanceof FloatWindowSpectral){
			return true;
		}
		return false;
	}
	
	@Override
	public String toNiceString() {
		return "Limits";
	}
	
	@Override
	public String toString() {
		return "[LIMITS]";
	}
	
	protected int getType() {
		return 25;
	}

}
