/*
 * Writes a small ENVI cube to a temporary folder, starts DefaultBreezeRuntime from
 * target/Runtime/BreezeRuntime and hands it to TcpManager, then connects a TelsatiaSimulatorCamera
 * that reads from that folder. It shows a FocusPanel built on a FakeMaintenancePanel that returns
 * the test's frame and camera, clicks its focusCamera button, and waits up to 30 seconds for the
 * focus rate label to leave 0. The finally block resets TcpManager, closes the runtime server and
 * disposes the frame even when the wait fails.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.automation.GuiNavigationHelper;

/**
 * Settings › Focus with the simulator camera on the runtime stand-in: the Camera switch starts the
 * camera's stream and the page rates the focus of the lines it shows.
 */
public class FocusPageSimulatorTest extends AbstractStartTest {

	@Test(timeout = 120000)
	public void cameraSwitchShowsTheFocusOfTheSimulatorsLines() throws Exception {
		BreezeFrame frame = createFrameBehindLicenceCheck();
		File folder = Files.createTempDirectory("focus").toFile();
		// 16 samples times 5 lines times 4 bands, 2 bytes each, matching the header's 16-bit data
		// type 12 and its little-endian byte order 0.
		ByteBuffer cube = ByteBuffer.allocate(16 * 5 * 4 * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; cube.hasRemaining(); i++) {
			// Values step by 4000 through 16 levels, so neighbouring pixels differ sharply. With i
			// = 15 this gives 60000, which turns negative as a signed short but keeps its bits, so
			// it reads back as 60000 in the unsigned type.
			cube.putShort((short) (i % 16 * 4000));
		}
		Files.write(new File(folder, "measurement.raw").toPath(), cube.array());
		Files.writeString(new File(folder, "measurement.hdr").toPath(),
				"ENVI\nsamples = 16\nlines = 5\nbands = 4\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");

		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		runtime.startBreezeRuntime(new File("target/Runtime/BreezeRuntime"), BreezeProperties.getInstance().getCommandPort(), false, BreezeProgressImpl.createEmpty());
		TcpManager.getInstance().setBreezeRuntimeManager(runtime);
		try {
			TelsatiaSimulatorCamera camera = new TelsatiaSimulatorCamera();
			camera.getSettings().setDirectory(new TelsatiaSimulatorCamera.ListItem("Cube", folder.getPath()));
			camera.connect(BreezeProgressImpl.createEmpty(), null);
			FocusPanel focus = new FocusPanel(new MaintenancePanel.FakeMaintenancePanel() {
				@Override
				public BreezeFrame getFrame() {
					return frame;
				}

				@Override
				public Camera getSelectedCamera() {
					return camera;
				}
			});
			focus.showEntry(null, null);

			GuiNavigationHelper.awaitAndClickDescriptionButton(focus, "focusCamera");
			ThreadUtil.awaitOrThrow(() -> !focus.getFocusRateDescLabel().getText().equals("0"), new Time.Seconds(30.0), "No focus rate");
			// Leaves the page while the runtime is still running, before the finally block closes
			// it.
			focus.leaveEntry(null);
		} finally {
			TcpManager.clearInstance();
			runtime.closeServer();
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
