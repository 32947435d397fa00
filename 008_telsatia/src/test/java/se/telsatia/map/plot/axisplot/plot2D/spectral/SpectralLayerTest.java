/*
 * Builds a small stacked line plot on the event thread and reads its value range before and after
 * moving the selection of its first main layer into a new layer. It then checks the layer count
 * and both ranges after the event-thread work has finished.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Moving the selection of a stacked line plot into a new layer adds a sub layer under the first
 * layer, and the plot keeps its value range.
 */
public class SpectralLayerTest extends EvinceTestSetUp {

	@Test(timeout = 60000)
	public void selectionMovesIntoASubLayer() throws Exception {
		// Row i is the same sine curve lifted by i, so the four rows are distinct lines over a
		// range of about -1 to 4.
		double[][] data = new double[4][20];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 20; j++)
				data[i][j] = i + Math.sin(j / 3.0);
		Properties properties = new Properties();
		properties.put("show", "false");
		FloatWindowSpectral[] spectral = new FloatWindowSpectral[1];
		double[][] range = new double[2][];
		// The one-element arrays carry the window and both ranges out of the lambda, which can
		// only capture effectively final locals.
		SwingUtilities.invokeAndWait(() -> {
			AbstractPlotLayout plot = (AbstractPlotLayout) EvinceScriptCommands.createPlot(null, null, "Line Stacked", new MVmatrix(data), null, properties);
			plot.setCreated(new Plot_GUI(null, null), false);
			spectral[0] = (FloatWindowSpectral) plot.getMainWindow();
			range[0] = spectral[0].getMinmax(1, -1);
			spectral[0].moveSelectionIntoNewLayer(spectral[0].getSettingsPanel().getMainLayer(0), "Sub", 1);
			range[1] = spectral[0].getMinmax(1, -1);
		});
		assertEquals(2, spectral[0].getSettingsPanel().getLayerCount());
		assertArrayEquals(range[0], range[1], 0.0);
	}
}
