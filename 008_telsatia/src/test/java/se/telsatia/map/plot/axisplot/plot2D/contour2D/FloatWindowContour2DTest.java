package se.telsatia.map.plot.axisplot.plot2D.contour2D;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandEllipse;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * An Ellipse drawn over the image plot of a 40 x 30 image (made as Pixel Explore makes it: the
 * lines folded into a contour plot) selects the cells whose centres lie inside it.
 */
public class FloatWindowContour2DTest extends EvinceTestSetUp {
	/**
	 * 40 samples per line, 30 lines.
	 */
	private static final int SAMPLES = 40, LINES = 30;

	@Test(timeout = 60000)
	public void ellipseSelectsTheCellsWhoseCentresLieInside() throws Exception {
		List<ByteFrame> lines = new ArrayList<>();
		for (int line = 0; line < LINES; line++) {
			// Each line is a one-band frame of 40 pixels.
			lines.add(new ByteFrame(new BandCount(1), new PixelWidth(SAMPLES), BandNames.fromIndex(1)));
		}
		Properties properties = new Properties();
		// fold turns the lines into the rows of the contour plot. show keeps the plot from opening
		// its own window.
		properties.put("fold", "true");
		properties.put("show", "false");
		JFrame frame = new JFrame();
		FloatWindowContour2D[] contour = new FloatWindowContour2D[1];
		SwingUtilities.invokeAndWait(() -> {
			AbstractPlotLayout plot = (AbstractPlotLayout) EvinceScriptCommands.createPlot(null, null, "Contour2D", new FrameMatrix(lines), null, properties);
			plot.setCreated(new Plot_GUI(null, null), false);
			plot.setContentReady(true);
			frame.add(plot);
			// The plot must have a size before points are translated to the screen.
			frame.setBounds(0, 0, 600, 500);
			frame.setVisible(true);
			contour[0] = (FloatWindowContour2D) plot.getMainWindow();
		});

		// over columns 8-29 and lines 4-16 (line 0 at the top)
		Ellipse2D ellipse = new Ellipse2D.Double(8, 4, 22, 13);
		SwingUtilities.invokeAndWait(() -> {
			RubberbandEllipse band = new RubberbandEllipse(contour[0]);
			// The band is spanned by the corners of the ellipse's bounding box, x 8 to 30 and y 4
			// to 17.
			band.anchor(screenPoint(contour[0], ellipse.getMinX(), ellipse.getMinY()));
			band.stretch(screenPoint(contour[0], ellipse.getMaxX(), ellipse.getMaxY()));
			contour[0].rubberbandEnded(band, 0, null);
		});
		int inside = 0;
		for (int sample = 0; sample < SAMPLES; sample++) {
			for (int line = 0; line < LINES; line++) {
				// The expected count uses each cell's centre, half a step in from its corner.
				inside += ellipse.contains(sample + 0.5, line + 0.5) ? 1 : 0;
			}
		}
		assertEquals(inside, contour[0].getSelectedObjectCount());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/** The point of the plot at an image column and line; the plot's y axis runs up from the last line. */
	private static Point screenPoint(FloatWindowContour2D contour, double sample, double line) {
		int[] point = contour.translateToScreenInt(sample, LINES - line);
		return new Point(point[0], point[1]);
	}
}
