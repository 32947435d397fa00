package se.telsatia.image.plot;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

/**
 * A spectral plot zone paints the spectrum of its row inside its border.
 */
public class PlotZoneSpectralTest {

	@Test
	public void repaintDrawsTheSpectrum() {
		double[][] data = new double[2][50];
		for (int i = 0; i < 50; i++)
			data[0][i] = Math.sin(i / 5.0);
		PlotZoneSpectral zone = new PlotZoneSpectral(1, 0.5, new MVmatrix(data), 0);
		zone.setPlotSize(10, 10, 200, 100);
		zone.setBackgroundColor(Color.white);

		BufferedImage image = new BufferedImage(220, 120, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		zone.paintZone(g, (byte) 1, 72);
		g.dispose();

		// The columns in the middle of the zone, clear of the plot frame, hold the curve.
		int curve = 0;
		for (int x = 20; x < 200; x++)
			for (int y = 14; y < 106; y++)
				if (image.getRGB(x, y) != Color.white.getRGB())
					curve++;
		assertTrue("curve pixels: " + curve, curve > 100);
	}
}
