/*
 * Draws PLS-DA cutoff limits and class intervals on a Y-versus-Ycalc scatter, and lets the user
 * drag the two cutoffs. supportData admits a FloatWindowScatter whose data comes from a PLSDAModel
 * and whose plot settings contain "ycalc". draw resolves the model and paints red vertical lines
 * at the low and high cutoffs, caching their values in minmax. It then draws mean ± std bars for
 * class 0 and class 1. hasStatisticAt hit-tests those cached cutoffs and records which one was hit
 * in yindex. setValue then moves that cutoff and reclassifies the model, so draw must have run
 * before a drag can hit anything.
 */
package se.telsatia.mda.model.info.statistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.mda.model.PLS.PLSpredictionNode;
import se.telsatia.mda.model.PLSDA.PLSDAModel;

public class YvsYcalcStatisticsInfo extends AbstractStatisticsInfo implements
		SettingsBoxInterface {
	/**
	 * One 2-pixel butt-capped stroke is shared by every line this class draws.
	 */
	private static final BasicStroke stroke = new BasicStroke(2, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER);
	/**
	 * Reset by both calculate and draw; while it is null, draw and setValue do nothing.
	 */
	private PLSDAModel plsDAModel = null;
	/**
	 * Cutoff data values from the last draw, low at 0 and high at 1; both are 0 before the first
	 * draw.
	 */
	private final double[] minmax = new double[2];
	private int comp, classIndex;

	@Override
	public void adjustMinMax(AbstractAxisLayer layer, int axis, double[] minmax) {
		// Resolves the model from the plot's data tree interface if calculate or draw has not
		// already set one.
		if (plsDAModel == null)
			setPLSDAModel(layer.getPlotInit().getDataTreeInterface());
		if (axis == 0 && plsDAModel != null) {
			// Only the x axis is widened so that both cutoffs fit and the upper end reaches at
			// least 1.5, e.g. range [0, 1] with cutoffs -0.2 and 0.8 becomes [-0.2, 1.5].
			if (minmax[0] > plsDAModel.getCutOffLow())
				minmax[0] = plsDAModel.getCutOffLow();
			if (minmax[1] < Math.max(1.5, plsDAModel.getCutOffHigh()))
				minmax[1] = Math.max(1.5, plsDAModel.getCutOffHigh());
		}
	}

	@Override
	public void calculate(AbstractAxisLayer layer, AbstractDataMatrix m, int axis) {
		// check if the matrix belongs to a PLS-DA model
		plsDAModel = null;
		// Only a direct PLSDAModel parent counts here; prediction parents are handled by
		// setPLSDAModel.
		if (m.getTreeParent() instanceof PLSDAModel)
			plsDAModel = (PLSDAModel) m.getTreeParent();
	}

	@Override
	public AbstractSettingsPanel createSettingsPanel() {
		// Empty anonymous panel: this statistic has no settings of its own.
		return new AbstractSettingsPanel() {

		};
	}

	@Override
	public void draw(Graphics2D g, AbstractAxisPlot plot, AbstractAxisLayer layer,
			AbstractDataMatrix m, int axis, double dataPoint_s, double dataPoint_e) {
		// Clearing first stops a matrix with no PLS-DA parent from drawing with a model left over
		// from an earlier call.
		plsDAModel = null;
		setPLSDAModel(m);
		if (plsDAModel == null)
			return;
		final FloatWindowScatter scatter = (FloatWindowScatter) plot;
		scatter.setPlotGroundClip(g);
		g.setColor(Color.red);
		// The caller's stroke is saved here and restored at the end of the method.
		final Stroke oldstroke = g.getStroke();
		g.setStroke(stroke);
		// The assignments cache the cutoffs in minmax so that hasStatisticAt can find them later.
		drawMinMax(g, scatter, minmax[0] = plsDAModel.getCutOffLow());
		drawMinMax(g, scatter, minmax[1] = plsDAModel.getCutOffHigh());

		// The axis indices picked in combo boxes 0 and 1 select the row (comp1) and column (comp2)
		// of the mean and std arrays.
		final int x = layer.getComboBox((byte) 0).getAxisIndex(), y = layer
				.getComboBox((byte) 1).getAxisIndex();

		// Class 0 and class 1 bars are drawn at y values 0 and 1, which matches the class index
		// passed to drawConfInterval.
		drawConfInterval(g, scatter, plsDAModel.getMeanZeroArray(),
				plsDAModel.getStdZeroArray(), 0, x, y);

		drawConfInterval(g, scatter, plsDAModel.getMeanOneArray(),
				plsDAModel.getStdOneArray(), 1, x, y);

		g.setStroke(oldstroke);
	}

	@Override
	public int hasStatisticAt(double x, double y, AbstractAxisPlot plot) {
		final AxisRange x_axis = plot.getRange(0, 0);
		final AxisRange y_axis = plot.getRange(1, 0);
		final double[] tmp = new double[2];
		for (int i = 0; i < 2; i++) {
			// Each cutoff is mapped to screen at y = 0 and only x is compared, within ±2 px; e.g.
			// a line at x = 120 is hit for x in 118..122. The low cutoff is tested first, so it
			// wins when both lines are that close.
			plot.translateToScreenDouble(tmp, minmax[i], 0, x_axis, y_axis);
			if (tmp[0] - 2 <= x && tmp[0] + 2 >= x) {
				yindex = i;
				return 0;
			}
		}
		return -1;
	}

	@Override
	public void load(MapProperty node) throws IOException {
	}

	/**
	 * Which cutoff the last hit found: 0 for low, 1 for high; setValue reads it.
	 */
	private int yindex;

	@Override
	public void save(RandomOutputStream stream) throws IOException {
	}

	@Override
	public void setValue(int index, double dataPoint_s, double dataPoint_e,
			boolean firstTime) {
		// Only dataPoint_e is used, clamped so the limits cannot cross; e.g. with high at 0.6,
		// dragging low to 0.9 sets low to 0.6.
		if (plsDAModel == null)
			return;
		if (yindex == 0) {
			if (plsDAModel.getCutOffHigh() < dataPoint_e)
				dataPoint_e = plsDAModel.getCutOffHigh();
			plsDAModel.setCutOffLow(dataPoint_e);
		} else {
			if (plsDAModel.getCutOffLow() > dataPoint_e)
				dataPoint_e = plsDAModel.getCutOffLow();
			plsDAModel.setCutOffHigh(dataPoint_e);
		}
		// Classification is recomputed after every move so the results follow the new cutoffs.
		plsDAModel.updatePLSDAclassification();
	}

	@Override
	public boolean supportData(DataTreeInterface dataTreeInterface) {
		if (dataTreeInterface instanceof FloatWindowScatter) {
			final FloatWindowScatter scatter = (FloatWindowScatter) dataTreeInterface;
			// A null ancestor simply fails the instanceof test below and falls through to false.
			final AbstractModel model = (AbstractModel) DataTreeManager.getAncestorNull(scatter
					.getPlotInit().getDataTreeInterface(), AbstractModel.class);
			if (model instanceof PLSDAModel)
				return scatter.getPlotInit().plotSettings.contains("ycalc");
		}
		return false;
	}

	@Override
	public String toNiceString() {
		return "Min/max limits";
	}

	@Override
	public String toString() {
		return "[MIN/MAX LIMITS]";
	}

	@Override
	protected int getType() {
		return 17;
	}

	private void drawConfInterval(Graphics2D g, FloatWindowScatter scatter,
			double[][] ymean, double[][] ystd, int classIndex, int comp1, int comp2) {
		// comp1 is 1-based, so row comp1 - 1 is read; e.g. comp1 = 2 and comp2 = 0 read
		// ymean[1][0] and ystd[1][0].
		if (ymean != null && comp1 - 1 < ymean.length
				&& comp2 < ymean[0].length && ystd != null) {
			comp = comp1;
			this.classIndex = comp2;
			final double yy[] = new double[2];
			final double xx[] = new double[2];
			final double mean = ymean[comp1 - 1][comp2], std = ystd[comp1 - 1][comp2];
			// yy is the screen point of (mean - std, class) and xx is that of (mean + std, class +
			// 0.05); y_pos is the pixel height of 0.05 data units and gives the half-length of the
			// end ticks.
			scatter.translateToScreenDouble(yy, mean - std, classIndex);
			scatter.translateToScreenDouble(xx, mean + std, classIndex + 0.05);
			final int y_pos = (int) (xx[1] - yy[1]);

			g.drawLine((int) yy[0], (int) yy[1], (int) xx[0], (int) yy[1]);
			g.drawLine((int) yy[0], (int) yy[1] - y_pos, (int) yy[0], (int) yy[1]
					+ y_pos);
			g.drawLine((int) xx[0], (int) yy[1] - y_pos, (int) xx[0], (int) yy[1]
					+ y_pos);
		}
	}

	private void drawMinMax(Graphics2D g, FloatWindowScatter scatter, double value) {
		final double yy[] = new double[2];
		final double xx[] = new double[2];
		// Spans y from -0.05 to 1.05 at x = value, so the line crosses both class rows with a
		// small margin.
		scatter.translateToScreenDouble(yy, value, -0.05);
		scatter.translateToScreenDouble(xx, value, 1.05);
		g.drawLine((int) yy[0], (int) yy[1], (int) xx[0], (int) xx[1]);
	}

	/**
	 * Uses a direct PLSDAModel parent, or the model of a non-external PLSpredictionNode; otherwise
	 * the field is left unchanged, which is why draw clears it first.
	 */
	private void setPLSDAModel(DataTreeInterface dti) {
		if (dti.getTreeParent() instanceof PLSDAModel)
			plsDAModel = (PLSDAModel) dti.getTreeParent();
		if (dti.getTreeParent() instanceof PLSpredictionNode) {
			final PLSpredictionNode pr = (PLSpredictionNode) dti
					.getTreeParent();
			if (!pr.isExternal()) {
				final PLSDAModel mdl = (PLSDAModel) ((PLSpredictionNode) dti
						.getTreeParent()).getModel();
				plsDAModel = mdl;
			}
		}
	}
}
