package se.telsatia.breeze.hardware.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Capture › Start and Stop of the runtime demo with the simulator camera on the runtime stand-in:
 * the camera captures continuously into the folder chosen until it is stopped, and the folder's
 * measurement holds the frames, the lines of the camera's raw file over and over.
 */
public class SimulatorCaptureTest extends AbstractStartTest {

	@Test(timeout = 120000)
	public void captureWritesTheSimulatorsLinesIntoTheFolder() throws Exception {
		// This runs as the runtime demo product, unlike the other runtime tests.
		Product.setRunningProduct(Product.BreezeRuntimeDemo);
		File folder = Files.createTempDirectory("simulator").toFile();
		// Same 6 × 5 × 4 size as the other tests, so a frame is 48 bytes and the cube 240.
		byte[] cube = new byte[6 * 5 * 4 * 2];
		for (int i = 0; i < cube.length; i++) {
			cube[i] = (byte) (i * 7);
		}
		Files.write(new File(folder, "measurement.raw").toPath(), cube);
		Files.writeString(new File(folder, "measurement.hdr").toPath(),
				"ENVI\nsamples = 6\nlines = 5\nbands = 4\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
		File capture = new File(folder, "capture");

		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		runtime.startBreezeRuntime(new File("target/Runtime/BreezeRuntime"), BreezeProperties.getInstance().getCommandPort(), false, BreezeProgressImpl.createEmpty());
		TcpManager tcpManager = TcpManager.getInstance();
		tcpManager.setBreezeRuntimeManager(runtime);
		try {
			TelsatiaSimulatorCamera camera = new TelsatiaSimulatorCamera();
			camera.getSettings().setDirectory(new TelsatiaSimulatorCamera.ListItem("Cube", folder.getPath()));
			camera.connect(BreezeProgressImpl.createEmpty(), null);

			// Camera 0 captures without a frame limit until stopped, here about a second.
			tcpManager.startCapture(0, FrameCount.Continuously, capture, false, null);
			Thread.sleep(1000);
			tcpManager.stopCapture(0);
			// stopped twice: the camera is no longer capturing
			tcpManager.stopCapture(0);

			byte[] frames = Files.readAllBytes(new File(capture, "measurement.raw").toPath());
			// The capture must run past one pass of the cube so that the wrap-around is checked.
			assertTrue(frames.length > cube.length);
			// Frame by frame, each 48-byte frame equals the cube line at offset i mod 240. 240 is
			// a multiple of 48, so no slice runs past the cube's end.
			for (int i = 0; i < frames.length; i += 48) {
				assertArrayEquals(Arrays.copyOfRange(cube, i % cube.length, i % cube.length + 48), Arrays.copyOfRange(frames, i, i + 48));
			}
		} finally {
			TcpManager.clearInstance();
			runtime.closeServer();
		}
	}
}
