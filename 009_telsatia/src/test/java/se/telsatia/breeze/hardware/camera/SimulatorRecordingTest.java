package se.telsatia.breeze.hardware.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import se.telsatia.breeze.backend.measure.state.MeasurementGrabState;
import se.telsatia.breeze.backend.measure.state.TcpPredictSession;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.application.RuntimeMeasurement;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Records one sample as the recorder does, with the simulator camera on the runtime stand-in: the
 * camera connects on the raw file of a folder, the references are taken, the workflow is loaded with a group
 * folder and the prediction stream runs to its frame count; the saved raw file holds the replayed
 * frames, the file's lines over and over.
 */
public class SimulatorRecordingTest {

	private static final int SAMPLES = 6, LINES = 5, BANDS = 4;

	private static byte[] writeCube(File raw) throws Exception {
		byte[] data = new byte[SAMPLES * LINES * BANDS * 2];
		for (int i = 0; i < data.length; i += 2) {
			data[i] = (byte) (i * 7);
			data[i + 1] = (byte) (i / 97);
		}
		Files.write(raw.toPath(), data);
		Files.writeString(new File(raw.getParentFile(), raw.getName().replace(".raw", ".hdr")).toPath(),
				"ENVI\nsamples = " + SAMPLES + "\nlines = " + LINES + "\nbands = " + BANDS
						+ "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\ndefault bands = {3, 2, 0}\n");
		return data;
	}

	@Test(timeout = 120000)
	public void recordsTheSimulatorsFramesIntoTheSample() throws Exception {
		Product.setRunningProduct(Product.Breeze);
		File folder = Files.createTempDirectory("simulator").toFile();
		byte[] cube = writeCube(new File(folder, "measurement.raw"));
		writeCube(new File(folder, "darkref_measurement.raw"));
		writeCube(new File(folder, "whiteref_measurement.raw"));
		File group = new File(folder, "group");
		group.mkdir();
		File workflowXml = new File(folder, "workflow.xml");
		Files.writeString(workflowXml.toPath(), "<breezeapi id=\"w1\" createdby=\"test\" createddate=\"20240102030405\" name=\"Flow\"/>");

		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		runtime.startBreezeRuntime(new File("target/Runtime/BreezeRuntime"), BreezeProperties.getInstance().getCommandPort(), false, BreezeProgressImpl.createEmpty());
		TcpManager tcpManager = TcpManager.getInstance();
		tcpManager.setBreezeRuntimeManager(runtime);
		try {
			TelsatiaSimulatorCamera camera = new TelsatiaSimulatorCamera();
			// the simulator's default mode: the measurement.raw of a folder, with the references beside it
			camera.getSettings().setDirectory(new TelsatiaSimulatorCamera.ListItem("Cube", folder.getPath()));
			camera.connect(BreezeProgressImpl.createEmpty(), null);
			assertTrue(camera.useReferencesWhenRecordingWithThisCamera());
			ReferenceHelper.takeDarkReference(BreezeProgressImpl.createEmpty(), camera);
			ReferenceHelper.takeWhiteReference(BreezeProgressImpl.createEmpty(), camera);

			CountDownLatch saved = new CountDownLatch(1), finished = new CountDownLatch(1);
			tcpManager.addListener(event -> {
				if (event.isMeasurement() && RuntimeMeasurement.fromJSON(event.getMessage()).getName().equals("Sample 1")) {
					saved.countDown();
				}
			});
			List<FrameCount> frameCounts = List.of(new FrameCount(12));
			RuntimeWorkflow workflow = tcpManager.loadWorkflow(BreezeProgressImpl.createEmpty(), workflowXml, camera, true,
					RtFramePredictor.ReferenceType.Both, group, "Sample 1", true, frameCounts, false, "test", 1, true, Camera.MultiCameraMode.Single);
			AtomicInteger shown = new AtomicInteger();
			new TcpPredictSession(new TcpPredictSession.RealtimeTarget() {
				@Override
				public PixelWidth getCameraWidth() {
					return camera.getWidth();
				}

				@Override
				public void apply(RuntimeWorkflowFrameStack frameStack) {
					shown.incrementAndGet();
				}
			}, frameCounts.getFirst(), new MeasurementGrabState.MeasurementCallback() {
				@Override
				public void onFrame(int ix) {
				}

				@Override
				public void onFinish() {
					finished.countDown();
				}
			}, workflow, BreezeProperties.getInstance().getDataStreamPort());
			tcpManager.startPredict(frameCounts, true);
			assertTrue(finished.await(60, TimeUnit.SECONDS));
			tcpManager.stopPredict(BreezeProgressImpl.createEmpty());
			assertTrue(saved.await(10, TimeUnit.SECONDS));

			assertEquals(12, shown.get());
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			int frameSize = SAMPLES * BANDS * 2;
			for (int i = 0; i < 12; i++) {
				frames.write(cube, (i % LINES) * frameSize, frameSize);
			}
			assertArrayEquals(frames.toByteArray(), Files.readAllBytes(new File(group, "Sample 1/measurement.raw").toPath()));
		} finally {
			TcpManager.clearInstance();
			runtime.closeServer();
		}
	}
}
