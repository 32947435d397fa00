/*
 * Writes two small uint16 cubes as the VNIR and SWIR white-focus data, builds the two-camera image
 * setup from that folder, starts the runtime and hands it to TcpManager. It then connects both
 * cameras and the tray, loads a workflow that records 10 frames per camera into separate files,
 * and runs one remote scan. The assertions compare each camera's output byte for byte with a slice
 * of its source cube. The finally block clears the TcpManager singleton, closes the runtime server
 * and drops the workspace override, so later tests do not inherit this global state.
 */
package se.telsatia.breeze.hardware.camera;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.BreezeMultiSimulator;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.samplemover.tray.CameraIndexSampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * A scan of the simulator tray that -multiSimulator sets up (a VNIR camera and a SWIR camera 30 mm
 * further on), on the runtime stand-in: each camera records one line of its raw file a millimetre,
 * from the scan's start plus its offset.
 */
public class TrayScanTest extends AbstractStartTest {

	/**
	 * FRAME is the byte size of one line: 2 samples × 2 bands × 2 bytes = 8. A 150-line cube is
	 * therefore 1200 bytes, and line n starts at byte n × 8.
	 */
	private static final int SAMPLES = 2, LINES = 150, BANDS = 2, FRAME = SAMPLES * BANDS * 2;

	/** A cube whose every value is its line number plus base. */
	private static byte[] writeCube(File raw, int base) throws Exception {
		byte[] data = new byte[LINES * FRAME];
		for (int i = 0; i < data.length; i += 2) {
			data[i] = (byte) (i / FRAME + base);
		}
		Files.write(raw.toPath(), data);
		// The header sits beside the raw file under the same name with .hdr. ENVI data type 12 is
		// unsigned 16-bit, byte order 0 is little-endian, and bil stores each line band by band.
		Files.writeString(new File(raw.getParentFile(), raw.getName().replace(".raw", ".hdr")).toPath(), "ENVI\nsamples = " + SAMPLES
				+ "\nlines = " + LINES + "\nbands = " + BANDS + "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
		return data;
	}

	@Test(timeout = 120000)
	public void eachCameraRecordsTheLinesItsOffsetNames() throws Exception {
		initForBreezeBehindLicenceCheck(Product.Breeze);
		File folder = Files.createTempDirectory("tray").toFile(), group = new File(folder, "group"), workflowXml = new File(folder, "workflow.xml");
		group.mkdir();
		Files.writeString(workflowXml.toPath(), "<breezeapi id=\"w1\" createdby=\"test\" createddate=\"20240102030405\" name=\"Flow\"/>");
		// The bases 0 and 100 give the two cubes different values on every line, so a SWIR file
		// filled from VNIR data, or the reverse, fails the comparison.
		byte[] vnir = writeCube(new File(folder, "whiteFocusDataVNIR.raw"), 0), swir = writeCube(new File(folder, "whiteFocusDataSWIR.raw"), 100);
		WorkspaceManager.getInstance().overrideWorkspacePath(new File(folder, "workspace"));
		BreezeProperties.getInstance().setNumberOfCameras(2);
		HardwareRegistry.getInstance().switchToCamera(new CameraIndexSampleMover(0));
		BreezeMultiSimulator.createImageSetup(new Breeze.CommandLineBreezeArgs(new String[] {"-multiSimulator=" + folder}));

		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		// The runtime executable is started from target/Runtime. TcpManager reaches it only after
		// setBreezeRuntimeManager.
		runtime.startBreezeRuntime(new File("target/Runtime/BreezeRuntime"), 2000, false, BreezeProgressImpl.createEmpty());
		TcpManager.getInstance().setBreezeRuntimeManager(runtime);
		try {
			List<Camera> cameras = List.of(HardwareRegistry.getInstance().getFirstCamera(), HardwareRegistry.getInstance().getSecondCamera());
			cameras.forEach(camera -> camera.connect(BreezeProgressImpl.createEmpty(), null));
			// The cast to the driver type is needed for remoteScan and fails if the setup did not
			// register a CameraIndexSampleMover.
			CameraIndexSampleMover.CameraIndexSampleMoverDriver tray = (CameraIndexSampleMover.CameraIndexSampleMoverDriver) HardwareRegistry.getInstance().getSampleMover();
			tray.connect(BreezeProgressImpl.createEmpty(), null);
			// Each camera records 10 frames, which is the length of each expected slice.
			List<FrameCount> frameCounts = List.of(new FrameCount(10), new FrameCount(10));
			TcpManager.getInstance().loadWorkflow(BreezeProgressImpl.createEmpty(), workflowXml, cameras.getFirst(), false, RtFramePredictor.ReferenceType.None,
					group, "Sample", true, frameCounts, false, "test", 1, true, Camera.MultiCameraMode.SeparateFiles);
			tray.remoteScan(BreezeProgressImpl.createEmpty(), 100, new LengthValue(15), SampleMover.ScanMode.Measurement, cameras.getFirst(), cameras, frameCounts, false, true, true);

			// The expected VNIR slice is bytes 800 to 880 of its cube, where every value is
			// between 100 and 109.
			assertArrayEquals(Arrays.copyOfRange(vnir, 100 * FRAME, 110 * FRAME), Files.readAllBytes(new File(group, "Sample_VNIR/measurement.raw").toPath()));
			assertArrayEquals(Arrays.copyOfRange(swir, 130 * FRAME, 140 * FRAME), Files.readAllBytes(new File(group, "Sample_SWIR/measurement.raw").toPath()));
		} finally {
			TcpManager.clearInstance();
			runtime.closeServer();
			WorkspaceManager.getInstance().overrideWorkspacePath(null);
		}
	}
}
