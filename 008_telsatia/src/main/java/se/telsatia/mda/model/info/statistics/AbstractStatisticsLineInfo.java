/*
 * Draws and edits statistic reference lines on 2D axis plots. Subclasses supply calculate, which
 * fills the three-entry axis array (x, y, z) and may set basedcrit. adjustMinMax and draw call it
 * before reading those values, so the plot range widens to keep the lines in view and the painted
 * lines match current data. hasStatisticAt lets a pointer grab the x or y line when editing is
 * allowed, and load and save persist the axis array under "sdata". The layer field must be set
 * before isEditable or getModelFromPlotInit run, and cleanUpChild clears it.
 */
package se.telsatia.mda.model.info.statistics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

public abstract class AbstractStatisticsLineInfo extends AbstractStatisticsInfo {

	/**
	 * Set by subclass calculate and read by isEditable and getModelFromPlotInit, which dereference
	 * it without a null check.
	 */
	protected AbstractAxisLayer layer;
	/**
	 * One statistic value per axis index: 0 is x, 1 is y, 2 is z.
	 */
	protected double[] axis = new double[3];
	/**
	 * Only a positive value is drawn as a critical line or raises the y maximum; the initial -1
	 * disables both.
	 */
	protected double basedcrit = -1;
	/**
	 * Per-axis flags that decide which lines are drawn, hit-tested and used to widen the range.
	 */
	protected boolean[] included;
	private boolean editable = true;

	public AbstractStatisticsLineInfo(boolean[] included) {
		this.included = included;
	}

	/**
	 * @param minMax
	 *            is the initial minMax value
	 */
	@Override
	public void adjustMinMax(AbstractAxisLayer layer, int axis, double[] minMax) {

		// Extend max min if line out of viewpoint value
		if (0 <= axis && axis < 3 && this.axis != null && included[axis]) {
			// Recalculates against the first matrix with color index 0 so the value reflects
			// current data before it is compared with the range.
			calculate(layer, layer.getPlotInit().getMatrix(0), 0);
			double v = this.axis[axis];
			// Widens the range to contain the value, e.g. minMax {0, 5} with a value of 7 becomes
			// {0, 7}.
			if (minMax[0] > v)
				minMax[0] = v;

			if (minMax[1] < v)
				minMax[1] = v;
		}
		if (axis == 1) {
			// For the y axis a positive critical value raises the maximum, so a critical line
			// above all data stays visible.
			if (basedcrit > 0) {
				if (minMax[1] < basedcrit) {
					minMax[1] = basedcrit;
				}
			}
		}
	}

	@Override
	public void draw(Graphics2D g, AbstractAxisPlot plot, AbstractAxisLayer layer, AbstractDataMatrix dataMatrix,
			int plotColorIndex, double plotColorMin, double plotColorMax) {

		// Skips recalculation when the plot has no layers and draws the last computed values.
		if (plot.getLayerCount() > 0)
			calculate(layer, dataMatrix, plotColorIndex);

		// Screen translation below needs FloatWindowPlot2D; other plot types get nothing drawn.
		if (!(plot instanceof FloatWindowPlot2D))
			return;

		FloatWindowPlot2D plot2D = (FloatWindowPlot2D) plot;

		Font oldFont = g.getFont();
		g.setFont(new Font(oldFont.getName(), Font.PLAIN, 12));

		FontMetrics fontMetrics = g.getFontMetrics();
		AxisRange rx = plot.getRange(0, 0);
		AxisRange ry = plot.getRange(1, 0);
		Color oldColor = g.getColor();

		int[] s = new int[2];
		int[] s2 = new int[2];

		// Draw critical distance line
		if (basedcrit > 0) {
			// The critical line spans the whole visible range: vertical at x = basedcrit when
			// isBaseX is true, otherwise horizontal at y = basedcrit.
			g.setColor(plot.getAxisColor());

			if (isBaseX()) {
				plot2D.translateToScreenInt(s, basedcrit, ry.getMin());
				plot2D.translateToScreenInt(s2, basedcrit, ry.getMax());
			} else {
				plot2D.translateToScreenInt(s, rx.getMin(), basedcrit);
				plot2D.translateToScreenInt(s2, rx.getMax(), basedcrit);
			}

			String critString = String.valueOf(NiceDataFormat.toString(basedcrit, 4));
			String text = getName() + " 95% (" + critString + ")";

			// The label is right-aligned 3 px before the line's far end and appears only when the
			// y line is included.
			if (included[1])
				g.drawString(text, s2[0] - 3 - fontMetrics.stringWidth(text), s[1] - fontMetrics.getHeight() / 2);

			g.setStroke(AbstractPaint.stroke2);
			g.drawLine(s[0], s[1], s2[0], s2[1]);
		}

		// Draw X statistic line
		g.setColor(plot.getAxisColor());
		// The x line is drawn only while its value lies inside the visible x range, bounds
		// inclusive.
		if (included[0] && axis[0] >= rx.getMin() && axis[0] <= rx.getMax()) {
			plot2D.translateToScreenInt(s, axis[0], ry.getMin());
			plot2D.translateToScreenInt(s2, axis[0], ry.getMax());

			String xString = String.valueOf(NiceDataFormat.toString(axis[0], 4));

			int midLeft = s[0];
			int baseLine = fontMetrics.getHeight() / 2;

			g.drawString(getName() + " (" + xString + ")", midLeft + 3, s[1] - baseLine);

			g.setStroke(isXdashed() ? AbstractPaint.dashed : AbstractPaint.stroke2);
			if (isEditable())
				g.setColor(Color.red);
			else
				g.setColor(plot.getAxisColor());

			// Drawn as a filled bar centred on the line, 3 px wide or 6 px on a touchscreen, so it
			// is easier to see and grab.
			int len = 3;
			if (Evince.touchscreen)
				len *= 2;
			g.fillRect(s[0] - len / 2, s2[1], len, s[1] - s2[1]);
		}

		// Draw Y statistic line
		g.setColor(plot.getAxisColor());
		// The y line is drawn only while its value lies inside the visible y range; it uses the
		// dashed stroke when isYdashed is true.
		if (included[1] && axis[1] >= ry.getMin() && axis[1] <= ry.getMax()) {
			plot2D.translateToScreenInt(s, rx.getMin(), axis[1]);
			plot2D.translateToScreenInt(s2, rx.getMax(), axis[1]);

			String yString = String.valueOf(NiceDataFormat.toString(axis[1], 4));
			int midLeft = s[0];
			int baseLine = fontMetrics.getHeight() / 2;
			g.drawString(getName() + " (" + yString + ")", midLeft + 3, s[1] - baseLine);

			g.setStroke(isYdashed() ? AbstractPaint.dashed : AbstractPaint.stroke2);
			if (isEditable())
				g.setColor(Color.red);
			else
				g.setColor(plot.getAxisColor());

			g.drawLine(s[0], s[1], s2[0], s2[1]);
		}

		// Restores the stroke, color and font so later painting on the shared Graphics2D is not
		// affected.
		g.setStroke(AbstractPaint.stroke);
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	protected boolean isXdashed() {
		return false;
	}

	protected boolean isYdashed() {
		return false;
	}

	/**
	 * Prefix for every line label; subclasses override it to show their own name.
	 */
	protected String getName() {
		return "Dcrit";
	}

	@Override
	public void drawInBg(Graphics2D g, AbstractAxisPlot plot, AbstractAxisLayer layer, AbstractDataMatrix dataMatrix,
			int plotColorIndex, double plotColorMin, double plotColorMax) {
	}

	/**
	 * Returns 0 when the pointer is near the x line, 1 near the y line and -1 otherwise; x is
	 * checked first, so it wins where both match. Example: a line at screen x 100 and scx 104 is
	 * within the 5 px tolerance, giving 0.
	 */
	@Override
	public int hasStatisticAt(double scx, double scy, AbstractAxisPlot plot) {

		if (!isEditable())
			return -1;

		int tol = 5;
		// The tolerance grows to 25 px on a touchscreen.
		if (Evince.touchscreen)
			tol *= 5;

		AxisRange rx = plot.getRange(0, 0);
		AxisRange ry = plot.getRange(1, 0);

		double[] s = new double[2];

		// Check X statistic line
		if (included[0]) {
			plot.translateToScreenDouble(s, axis[0], 0, rx, ry);
			if (s[0] - tol <= scx && s[0] + tol >= scx)
				return 0;
		}
		// Check Y statistic line
		if (included[1]) {
			plot.translateToScreenDouble(s, 0, axis[1], rx, ry);
			if (s[1] - tol <= scy && s[1] + tol >= scy)
				return 1;
		}

		return -1;
	}

	// --- Abstract implementations ---

	@Override
	public void load(MapProperty prop) throws IOException {
		axis = prop.getPropertyDoubleArray("sdata", axis);
	}

	@Override
	public void save(RandomOutputStream ros) throws IOException {
		ros.writePropertyDoubleArray("sdata", axis);
	}

	// --- utils ---

	@Override
	protected void cleanUpChild() {
		// Runs parent cleanup before dropping the layer reference.
		super.cleanUpChild();

		layer = null;
	}

	/**
	 * Resolves the model behind the layer's data: the model of a ModelMatrix, the data itself when
	 * it is an AbstractModel, or null.
	 */
	protected AbstractModel getModelFromPlotInit() {
		DataTreeInterface dti = layer.getPlotInit().getDataTreeInterface();
		if (dti instanceof ModelMatrix) {
			ModelMatrix mm = (ModelMatrix) dti;
			return mm.getModel();
		} else if (dti instanceof AbstractModel) {
			return (AbstractModel) dti;
		}
		return null;
	}

	protected boolean isBaseX() {
		return false;
	}

	@Override
	public void setProperties(Properties prop) {
		if (prop == null)
			return;

		if (ScriptHelper.hasKey(prop, "editable"))
			editable = ScriptHelper.getPropertyBool(prop, "editable");
	}

	/**
	 * Editing needs the flag to be on and the data to belong to a model: a ModelMatrix under a
	 * prediction or a model, or a model itself.
	 */
	protected boolean isEditable() {
		if (!editable)
			return false;

		DataTreeInterface dti = layer.getPlotInit().getDataTreeInterface();
		if (dti instanceof ModelMatrix) {
			ModelMatrix mm = (ModelMatrix) dti;
			if (mm.getTreeParent() instanceof AbstractPrediction) {
				AbstractPrediction pred = (AbstractPrediction) mm.getTreeParent();
				return pred != null;
			}

			if (mm.getTreeParent() instanceof AbstractModel)
				return true;

		} else if (dti instanceof AbstractModel) {
			return true;
		}

		return false;
	}
}
