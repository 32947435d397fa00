/*
 * Computes a symmetric band around zero on the y axis of serie plots and draws it as two
 * horizontal lines. calculate sets each axis entry to its mean plus 1.95996 times the field named
 * for that axis's variance, or to zero when calculateMeanAndVariance reports at most one value.
 * draw reads only the y entry and paints lines at plus and minus that value. Only serie plots
 * whose first matrix is a ModelMatrix named "T" are supported, and the array is saved under
 * "sdata".
 */
package se.telsatia.mda.model.info.statistics;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

public class ConfidenceRegionInfo extends AbstractStatisticsInfo {

	// 1.96*Std
	private double[] axis = new double[3];

	public ConfidenceRegionInfo() {
		super();
	}

	@Override
	public void calculate(AbstractAxisLayer layer, AbstractDataMatrix dataMatrix, int plotColorIndex) {
		// A count of one or less zeroes all three entries, which draw takes as a signal to paint
		// nothing.
		if (calculateMeanAndVariance(layer) <= 1)
			axis[2] = axis[1] = axis[0] = 0;
		else {
			axis[0] = xMean + 1.95996 * xVariance;
			axis[1] = yMean + 1.95996 * yVariance;
			axis[2] = zMean + 1.95996 * zVariance;
		}
	}

	@Override
	public AbstractSettingsPanel createSettingsPanel() {
		return new AbstractSettingsPanel() {
		};
	}

	@Override
	public void draw(Graphics2D g, AbstractAxisPlot plot, AbstractAxisLayer layer, AbstractDataMatrix dataMatrix,
			int plotColorIndex, double plotColorMin, double plotColorMax) {

		// draw does not recalculate; it uses whatever calculate or load last left in axis.
		if (!(plot instanceof FloatWindowSerie))
			return;

		FloatWindowSerie fwScatter = (FloatWindowSerie) plot;
		// Exactly zero means no band was computed, so nothing is drawn.
		if (Double.compare(axis[1], 0.0) == 0)
			return;

		Color oldColor = g.getColor();
		g.setColor(Color.black);
		FontMetrics fontMetrics = g.getFontMetrics();
		AxisRange rx = plot.getRange(0, 0);
		AxisRange ry = plot.getRange(1, 0);

		int[] s2 = new int[2];
		int[] s3 = new int[2];

		// Draw Y statistic line
		fwScatter.translateToScreenInt(s2, rx.getMin(), axis[1]);
		fwScatter.translateToScreenInt(s3, rx.getMax(), -axis[1]);

		// Each line is drawn only when its value lies strictly inside the visible y range, so
		// either half can show alone.
		if (axis[1] > ry.getMin() && axis[1] < ry.getMax()) {
			g.drawString("1.96*Std (" + NiceDataFormat.toString(axis[1]) + ")", s2[0] + 3,
					s2[1] - fontMetrics.getHeight() / 2);
			g.setStroke(AbstractPaint.stroke2);
			g.drawLine(s2[0], s2[1], s3[0], s2[1]);
		}

		if (-axis[1] > ry.getMin() && -axis[1] < ry.getMax()) {
			g.drawString("1.96*Std (" + NiceDataFormat.toString(-axis[1]) + ")", s2[0] + 3,
					s3[1] - fontMetrics.getHeight() / 2);
			g.setStroke(AbstractPaint.stroke2);
			g.drawLine(s2[0], s3[1], s3[0], s3[1]);
		}

		g.setStroke(AbstractPaint.stroke);
		g.setColor(oldColor);
	}

	/**
	 * Numeric type identifier 17 for this statistic.
	 */
	@Override
	protected int getType() {
		return 17;
	}

	@Override
	public void load(MapProperty prop) throws IOException {
		axis = prop.getPropertyDoubleArray("sdata", axis);
	}

	@Override
	public void save(RandomOutputStream ros) throws IOException {
		ros.writePropertyDoubleArray("sdata", axis);
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// Accepted only for a serie plot whose first matrix is a ModelMatrix whose string form is
		// "T".
		if (dti instanceof FloatWindowSerie) {
			FloatWindowSerie fw = (FloatWindowSerie) dti;
			AbstractDataMatrix dm = fw.getPlotInit().getMatrix(0);
			return dm instanceof ModelMatrix && dm.toString().equals("T");
		}
		return false;
	}

	@Override
	public String toNiceString() {
		return "Confidence Region";
	}

	@Override
	public String toString() {
		return "[CONFIDENCE REGION]";
	}
}
