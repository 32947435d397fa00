/*
 * Spectral view for runtime use: the titles of the white and dark reference plots show the date of
 * the camera's current reference, and the maximum signal comes from the active camera, with a
 * fixed fallback.
 */
package se.telsatia.breeze.frontend.client.select.active;

import javax.swing.JFrame;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.map.common.error.Logg;

public class RuntimeSpectralPanel extends SpectralPanel {

	public RuntimeSpectralPanel(BreezeMainPanel parent, Camera camera) {
		super(parent, camera);
	}

	@Override
	protected boolean isRuntime() {
		return true;
	}

	@Override
	protected void updatePlotTitles() {
		// Without a camera, both reference plots fall back to their original titles and the
		// combined plot gets a title without a camera type.
		if (camera != null) {
			updatePlotTile(getWhiteRefLinePlot(), getWhiteReference(camera));
			updatePlotTile(getDarkRefLinePlot(), getDarkReference(camera));
			getDarkWhitePlot().setTitle("Dark and white reference (" + Camera.getCameraTypeName(camera) + ")");
		} else {
			updatePlotTile(getWhiteRefLinePlot(), null);
			updatePlotTile(getDarkRefLinePlot(), null);
			getDarkWhitePlot().setTitle("Dark and white reference");
		}
	}

	protected SpectralReference.DarkReference getDarkReference(Camera camera) {
		return ReferenceHelper.getDarkReference(camera);
	}

	protected SpectralReference.WhiteReference getWhiteReference(Camera camera) {
		return ReferenceHelper.getWhiteReference(camera);
	}

	/**
	 * Appends the reference date, formatted by the inherited sdf, only when a reference exists and
	 * is not empty. Otherwise it resets to the original title, so an old date does not stay.
	 */
	private void updatePlotTile(ReferenceLineAverage linePlot, SpectralReference ref) {
		if (ref != null && !ref.isEmpty()) {
			linePlot.setTitle(linePlot.getOrigTitle() + "  (" + sdf.format(ref.getDate()) + ")");
		} else {
			linePlot.setTitle(linePlot.getOrigTitle());
		}
	}

	/**
	 * Uses the registry's active camera, not the camera field. When there is none, it is not
	 * connected or the call throws, 65000 is returned and the error is logged at debug level.
	 */
	@Override
	protected MaxSignal getMaxSignal(Measurement measureMent) {
		try {
			final Camera camera = HardwareRegistry.getInstance().getActiveCamera();
			if (camera != null && camera.isConnected())
				return camera.getMaxSignal();
		} catch (Exception e) {
			Logg.debug("Cannot get max signal from camera", e);
		}
		return new MaxSignal(65000f);
	}

	/**
	 * Standalone check: shows the panel with no camera and an empty RuntimeWorkflow in an 800 by
	 * 800 frame.
	 */
	public static void main(String[] args) {
		Breeze.initForTest();
		final JFrame frame = new JFrame("Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		EntryMainPanel parent = new EntryMainPanel() {
		};
		RuntimeSpectralPanel panel = new RuntimeSpectralPanel(parent, null);
		panel.showEntry(new RuntimeWorkflow(), null);
		frame.getContentPane().add(panel);
		frame.setSize(800, 800);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
