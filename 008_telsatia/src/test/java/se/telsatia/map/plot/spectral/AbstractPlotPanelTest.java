package se.telsatia.map.plot.spectral;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * New data give the zoom axes the scale of the new range on the panel.
 */
public class AbstractPlotPanelTest {

	@Test
	public void newDataScaleTheZoomAxesToTheNewRange() {
		SpectralPlot plot = new SpectralPlot();
		plot.setSize(400, 300);
		plot.setData(Arrays.asList(new DataWrapper(new float[] { 1f, 2f, 3f }, "a")));
		plot.setData(Arrays.asList(new DataWrapper(new float[] { 10f, 200f, 30f, 40f, 50f, 60f }, "b")));

		assertEquals(plot.getScale(), plot.getZoomHandler().getXZoom().relative(), 1e-9);
		assertEquals(plot.getScale(), plot.getZoomHandler().getYZoom().relative(), 1e-9);
	}
}
