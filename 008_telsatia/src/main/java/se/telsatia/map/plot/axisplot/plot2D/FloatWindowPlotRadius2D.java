/*
 * Base for plot windows that draw a radial grid: a regular polygon with one corner per
 * description, starting at angle pi/2 and stepping by 2pi/descriptionCount. The inner
 * PlotRadiusGrid paints a background fill, then a polygon per tick, then an outline with labels,
 * taking the ranges, tick list and description texts from the enclosing window. Description texts
 * and font come from a SpectralAccessorPanel, which both constructors build and which is saved,
 * restored and cleaned up together with the window. getMinmax gives fixed axis bounds and caches
 * them in localminmax, which is also persisted under the key lmm.
 */
package se.telsatia.map.plot.axisplot.plot2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.util.List;

import javax.swing.ToolTipManager;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.plot2D.spectral.SpectralAccessorPanel;
import se.telsatia.map.plot.axisplot.windows.PlotZoneText;

public abstract class FloatWindowPlotRadius2D extends FloatWindowPlot2D {

	public class PlotRadiusGrid extends PlotGrid {

		public PlotRadiusGrid(Color color, double vX, double vY) {
			super(color, vX, vY);
		}

		public void paint(Graphics2D g, byte xAxis, double scaleReal, int functionCall, int descriptionCount,
				boolean border) {
			AxisRange xAxisRange = FloatWindowPlotRadius2D.this.getRange(0, functionCall);
			AxisRange yAxisRange = FloatWindowPlotRadius2D.this.getRange(1, functionCall);
			// Dessa koordinater ska egentligen användas
			int[] pos = new int[2];
			translateToScreenInt(pos, 0, 0, xAxisRange, yAxisRange);
			List<TickInfo> ticks = this.getTickList();
			// localminmax is null after loading a window stored without lmm, and getMinmax
			// allocates and refills it.
			if (localminmax == null) {
				getMinmax(0, 0);
				getMinmax(1, 0);
			}
			// Layers are drawn in order: the last tick's polygon is filled with the background
			// first, the tick grid is stroked over it, and the last tick's outline with its ticks
			// and labels goes on top.
			this.draw(true, g, ticks.get(ticks.size() - 1), descriptionCount, border, false, scaleReal);
			g.setFont(AxisFont);
			if (showGrid()) {
				g.setStroke(gridStroke);
				g.setColor(getGridColor());
				drawGrid(g, descriptionCount, ticks, scaleReal);
			}
			this.draw(false, g, ticks.get(ticks.size() - 1), descriptionCount, border, true, scaleReal);
			g.setColor(getBorderColor());
		}

		protected void draw(boolean filled, Graphics2D g, TickInfo info, int descriptionCount, boolean border,
				boolean grid, double scaleReal) {
			AxisRange xAxisRange = FloatWindowPlotRadius2D.this.getRange(0, 0);
			AxisRange yAxisRange = FloatWindowPlotRadius2D.this.getRange(1, 0);
			int[] pos;
			int[] pos2;
			int[] posTemp;
			pos = new int[2];
			pos2 = new int[2];
			posTemp = new int[2];
			double value = info.pos;

			boolean first = true;
			double angle = Math.PI / 2.0;
			double x1 = 0.0;
			double y1 = 0.0;
			GeneralPath path = new GeneralPath();
			// There are descriptionCount + 1 steps because the first only records the start corner
			// and the last returns to it, which gives descriptionCount edges. Example: 3
			// descriptions give corners at 90, 210 and 330 degrees and then 90 again.
			for (int i = 0; i < descriptionCount + 1; i++) {
				if (first) {
					x1 = Math.cos(angle) * value;
					y1 = Math.sin(angle) * value;
					first = false;
				} else {
					double x2 = Math.cos(angle) * value;
					double y2 = Math.sin(angle) * value;

					translateToScreenInt(posTemp, x1, y1, xAxisRange, yAxisRange);

					translateToScreenInt(pos, x2, y2, xAxisRange, yAxisRange);
					if (grid) {
						g.setColor(getBorderColor());
						if (showTicks())
							drawAxisTick(g, x1, y1, x2, y2, scaleReal);
					}
					if (border) {
						// With border set, each step draws the circle through -value and value on
						// both axes instead of adding a polygon edge, so the path stays empty.
						translateToScreenInt(posTemp, value, value, xAxisRange, yAxisRange);
						translateToScreenInt(pos2, -value, -value, xAxisRange, yAxisRange);
						g.drawOval(pos2[0], posTemp[1], posTemp[0] - pos2[0], pos2[1] - posTemp[1]);
					} else {
						if (path.getCurrentPoint() == null)
							path.moveTo(posTemp[0], posTemp[1]);
						path.lineTo(pos[0], pos[1]);
					}
					if (grid)
						drawDescription(g, i, x1, y1, x2, y2, angle, descriptionCount, value, scaleReal);
					x1 = x2;
					y1 = y2;
				}
				angle += 2.0 * Math.PI / descriptionCount;
			}
			// Only a non-empty path is closed. In border mode nothing is added to it, so the fill
			// or stroke below draws nothing.
			if (path.getCurrentPoint() != null)
				path.closePath();
			if (filled) {
				g.setColor(getPlotBgColor());
				g.fill(path);
			} else {
				g.setColor(getZeroColor());
				g.draw(path);
			}
		}

		/**
		 * Empty hook, called for each edge when ticks are shown; subclasses can override it to
		 * draw tick marks.
		 */
		protected void drawAxisTick(Graphics2D g, double x1, double y1, double x2, double y2, double scaleReal) {
		}

		protected void drawDescription(Graphics2D g, int i, double x1, double y1, double x2, double y2, double angle,
				int descriptionCount, double value, double scaleReal) {
			AxisRange xAxisRange = FloatWindowPlotRadius2D.this.getRange(0, 0);
			AxisRange yAxisRange = FloatWindowPlotRadius2D.this.getRange(1, 0);
			int[] pos = new int[2];
			Font font = g.getFont();
			g.setFont(new Font(font.getName(), Font.BOLD, (int) ((font.getSize() + 2) * scaleReal)));
			final FontMetrics fm = g.getFontMetrics();
			// Labels sit outside the polygon, pushed 10% further out horizontally and 20% further
			// out vertically.
			double x2_ = Math.cos(angle) * value * 1.1;
			double y2_ = Math.sin(angle) * value * 1.2;
			translateToScreenInt(pos, x2_, y2_, xAxisRange, yAxisRange);
			// i runs from 1 to descriptionCount, and the modulo maps the final step, which is back
			// at the start angle, to description 0.
			String descript = FloatWindowPlotRadius2D.this.getDescription(i % descriptionCount);
			AffineTransform transform = g.getTransform();
			int w = fm.stringWidth(descript);
			// The horizontal anchor depends on the side. On the left w is 0, so the text starts at
			// the point; near the vertical axis the text is centred; on the right it is shifted
			// left by its full width, so it ends at the point.
			if (x2_ < -0.001)
				w = 0;
			else if (x2_ > 0.001)
				w = w * 2;
			g.setColor(FloatWindowPlotRadius2D.this.getAxisColor());
			g.translate(pos[0] - w / 2, pos[1] + fm.getHeight());
			g.drawString(descript, 0, 0);
			// Restoring the transform and the font keeps the label style from carrying over into
			// later drawing.
			g.setTransform(transform);
			g.setFont(font);
		}

		protected void drawGrid(Graphics2D g, int descriptionCount, List<TickInfo> ticks, double scaleReal) {
			for (TickInfo info : ticks) {
				this.draw(false, g, info, descriptionCount, false, false, scaleReal);
			}
		}

		protected List<TickInfo> getTickList() {
			return FloatWindowPlotRadius2D.this.getRange(0, 0).getTickList();
		}

	}

	/**
	 * Per-axis [min, max] pairs that getMinmax fills; the array may be replaced by the loaded lmm
	 * value.
	 */
	protected double[][] localminmax = new double[3][2];
	protected final Line2D line = new Line2D.Double();
	private final SpectralAccessorPanel accessorPanel;

	public FloatWindowPlotRadius2D(AbstractPlotBaseWindow instance, PlotInit init, double x, double y, double width,
			double height) {
		super(instance, init, x, y, width, height);
		accessorPanel = new SpectralAccessorPanel(this, init, null, null);
		setAccessorPanel(accessorPanel);
	}

	public FloatWindowPlotRadius2D(RandomInputStream raf, MapProperty property) throws IOException {
		super(raf, property);
		accessorPanel = new SpectralAccessorPanel(this, this.getPlotInit(), raf, property);
		setAccessorPanel(accessorPanel);
		// lmm is read after the superclass and the accessor panel have taken their data, in the
		// same order SaveProperty writes it. null is passed as the fallback when the key is
		// absent.
		localminmax = property.getPropertyDoubleArray2d("lmm", null);
	}

	public SpectralAccessorPanel getAccessorPanel() {
		return accessorPanel;
	}

	@Override
	public Font getDescriptionFontX() {
		return accessorPanel.getDescriptionFont();
	}

	@Override
	public double[] getMinmax(int i, int j) {
		if (localminmax == null)
			localminmax = new double[3][2];
		// The returned array is the cached row itself, so later calls overwrite what callers hold.
		// j is not used.
		double[] result = localminmax[i];
		double angle = Math.PI / 2.0;
		boolean first = true;
		// Four steps at 120 degree spacing from 90 degrees, the last repeating the first, bound a
		// triangle of radius 0.5. Example: axis 0 gives cos values 0, -0.433 and 0.433, so
		// [-0.433, 0.433]; axis 1 gives sin values 0.5, -0.25 and -0.25, so [-0.25, 0.5].
		for (int i2 = 0; i2 < 4; i2++) {
			double value = 0;
			// Any index other than 0 uses the sine, so indices 1 and 2 both get the vertical
			// bounds.
			if (i == 0)
				value = Math.cos(angle) * 0.5;
			else
				value = Math.sin(angle) * 0.5;
			if (first) {
				result[0] = result[1] = value;
				first = false;
			}
			if (result[0] > value)
				result[0] = value;
			if (result[1] < value)
				result[1] = value;
			angle += 2.0 * Math.PI / 3.0;
		}

		return result;
	}

	@Override
	public void SaveProperty(RandomOutputStream raf) throws IOException {
		super.SaveProperty(raf);
		accessorPanel.SaveProperty(raf);
		raf.writePropertyDoubleArray("lmm", localminmax);
	}

	@Override
	public void setCreated(AbstractWindow_GUI wD, boolean createdTypoWindow) {
		super.setCreated(wD, createdTypoWindow);
		accessorPanel.setCreated(wD, createdTypoWindow);
	}

	@Override
	protected void cleanUpChild() {
		if (accessorPanel != null)
			accessorPanel.cleanUp();
		super.cleanUpChild();
	}

	protected String getDescription(int i) {
		return accessorPanel.getDescription(i);
	}

	protected int getDescriptionCount() {
		return accessorPanel.getDescriptionCount();
	}

	@Override
	protected void init() {
		// The plot area takes slot 4, and the four text zones fill slots 0 to 3 with 5% margins.
		// Registering with the ToolTipManager lets Swing ask this component for tooltips.
		addPlotZone(plotGround = createPlotGround(), 4);
		addPlotZone(new PlotZoneText(Color.white, 0.05, 0.0, false), 2);
		addPlotZone(new PlotZoneText(Color.white, 0.0, 0.05, false), 1);
		addPlotZone(new PlotZoneText(Color.white, 0.05, 0.0, false), 3);
		addPlotZone(new PlotZoneText(Color.white, 0.0, 0.05, false), 0);
		ToolTipManager.sharedInstance().registerComponent(this);
	}

}
