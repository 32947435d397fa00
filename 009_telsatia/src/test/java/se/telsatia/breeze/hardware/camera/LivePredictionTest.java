/*
 * Runs the runtime executable from the build output as a separate process and feeds it a small
 * synthetic cube through the simulator camera. The PLS model in WORKFLOW has coefficient 0.5 on
 * the first band and zero on the rest, so each pixel's expected prediction is half its first band,
 * which prediction recomputes in Java. play loads the workflow, copies each frame's first
 * prediction line into a list and waits for the session to finish. The Apply Changes tests instead
 * predict saved measurements and compare the files written with values derived here.
 */
package se.telsatia.breeze.hardware.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.backend.measure.state.MeasurementGrabState;
import se.telsatia.breeze.backend.measure.state.TcpPredictSession;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.average.FileAverageSpectrum;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.application.RuntimeStreamFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * A workflow with a PLS model plays on the runtime stand-in with the simulator camera, in the
 * pixel prediction lines mode: the workflow announces the model's line, the stream carries each
 * pixel's prediction, and a capture on predict keeps the predicted frames as a measurement of the
 * runtime's workspace. Apply Changes averages and predicts a measurement with references on its
 * data converted as the program converts it (the average is what a model trains on).
 */
public class LivePredictionTest extends AbstractStartTest {

	/**
	 * Pixels per line, lines and bands of every cube written here; all byte offsets below derive
	 * from these three.
	 */
	private static final int SAMPLES = 6, LINES = 5, BANDS = 4;
	private static final String WORKFLOW = "<breezeapi id=\"w1\" createdby=\"test\" createddate=\"20240102030405\" name=\"Flow\">"
			+ "<settings><predictionMode chunks=\"1\">Normal</predictionMode></settings>"
			+ "<graph type=\"workflow\"><function id=\"F1\" type=\"PlsPred\"><param name=\"analyse\">A1</param></function></graph>"
			+ "<analyse name=\"Fat\" id=\"A1\" version=\"1\" method=\"QuantificationPls\"><variables><quantitative id=\"q1\" name=\"Fat\" unit=\"%\"/></variables>"
			+ "<models variableIndex=\"0,1,2,3\" variables=\"4\"><model name=\"Fat\"><module name=\"Pls\" type=\"model\">"
			+ "<parameter name=\"bprim\" type=\"matrix\">[1,4]0.5,0,0,0</parameter></module></model></models></analyse></breezeapi>";

	/** Descriptors of the predictions: of the PLS's y, of a PLS-DA's classes (B is 2) and a Saturation node's. */
	private static final String DESCRIPTORS = "<function id=\"S1\" type=\"PlsPredSpatial\" output=\"std\"><param name=\"analyse\">A1</param></function>"
			+ "<function id=\"S2\" type=\"PlsPredStatistics\" output=\"absoluteError\"><param name=\"analyse\">A1</param><param name=\"factor\">q1</param></function>"
			+ "<function id=\"C1\" type=\"PlsClassificationArea\" output=\"value\"><param name=\"analyse\">A2</param><param classParameterId=\"cb\" name=\"class\">B</param><param name=\"percent\">true</param></function>"
			+ "<function id=\"D1\" type=\"PlsPredDistribution\" output=\"distribution\"><param name=\"analyse\">A1</param></function>"
			+ "<function id=\"T1\" type=\"SaturationDescriptor\" output=\"intensity\"><param name=\"analyse\">A3</param></function></graph>";
	/**
	 * Replaces the workflow's closing tag to add the PLS-DA analysis A2, with classes A and B, and
	 * the saturation analysis A3 that the C1 and T1 descriptors refer to.
	 */
	private static final String MODELS = "<analyse name=\"Class\" id=\"A2\" version=\"1\" method=\"ClassificationPlsDa\"><variables><qualitative id=\"c\" name=\"Class\">"
			+ "<class id=\"ca\" name=\"A\"/><class id=\"cb\" name=\"B\"/></qualitative></variables><models variableIndex=\"0,1,2,3\" variables=\"4\"><model name=\"Class\">"
			+ "<module name=\"Pls\" type=\"model\"><parameter name=\"bprim\" type=\"matrix\">[2,4]0.001,0,0,0,0,0.001,0,0</parameter></module><module name=\"PlsDA\" type=\"model\"/></model></models></analyse>"
			+ "<analyse name=\"Saturation\" id=\"A3\" version=\"1\" method=\"QuantificationSaturation\"></analyse></breezeapi>";

	private File folder;
	private byte[] cube;
	/**
	 * The runtime process; it is destroyed and awaited after each test.
	 */
	private Process process;
	private DefaultBreezeRuntime runtime;
	private TcpManager tcpManager;
	private TelsatiaSimulatorCamera camera;

	/**
	 * Each test gets its own temp folder holding the cube, its ENVI header and the workflow. It
	 * also gets a freshly started runtime process whose workspace is inside that folder, and a
	 * simulator camera connected to the folder.
	 */
	@Before
	public void startRuntimeWithTheSimulatorCamera() throws Exception {
		Product.setRunningProduct(Product.Breeze);
		folder = Files.createTempDirectory("live").toFile();
		// Two bytes per value, low byte first as the header's byte order 0 says. At i = 100 the
		// low byte is 700 mod 256 = 188 and the high byte is 100 / 97 = 1, so the value is 256 +
		// 188 = 444.
		cube = new byte[SAMPLES * LINES * BANDS * 2];
		for (int i = 0; i < cube.length; i += 2) {
			cube[i] = (byte) (i * 7);
			cube[i + 1] = (byte) (i / 97);
		}
		Files.write(new File(folder, "measurement.raw").toPath(), cube);
		Files.writeString(new File(folder, "measurement.hdr").toPath(), "ENVI\nsamples = " + SAMPLES + "\nlines = " + LINES + "\nbands = " + BANDS
				+ "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
		Files.writeString(new File(folder, "workflow.xml").toPath(), WORKFLOW);
		// inheritIO sends the runtime's output to the test's console; the /w: argument places its
		// workspace inside the temp folder.
		process = new ProcessBuilder("target/Runtime/BreezeRuntime", "/w:" + new File(folder, "workspace")).inheritIO().start();
		// Polls until the runtime accepts connections on localhost port 2000, and fails with "no
		// runtime" after ten seconds.
		ThreadUtil.awaitOrThrow(() -> BreezeRuntimeProcess.isSocketAlive("localhost", 2000), new Time.Seconds(10.0), "no runtime");
		runtime = new DefaultBreezeRuntime();
		tcpManager = TcpManager.getInstance();
		// Binds the TcpManager singleton to this runtime; loadWorkflow, predict and applyChanges
		// below all go through that singleton.
		tcpManager.setBreezeRuntimeManager(runtime);
		camera = new TelsatiaSimulatorCamera();
		// Points the simulator at the temp folder before connect, so the camera reads the cube
		// just written.
		camera.getSettings().setDirectory(new TelsatiaSimulatorCamera.ListItem("Cube", folder.getPath()));
		camera.connect(BreezeProgressImpl.createEmpty(), null);
	}

	@After
	public void stopRuntime() throws InterruptedException {
		// The singleton is cleared first so the next test's setup gets a new manager. After that
		// the server is closed and the process is stopped.
		TcpManager.clearInstance();
		runtime.closeServer();
		process.destroy();
		process.waitFor(); // the next test's runtime takes the same ports
	}

	/**
	 * Writes a reference cube the size of the measurement, with a copy of measurement.hdr, so
	 * measurement.hdr must already be in folder. Each value is offset + (i mod 13) * 10. For
	 * offset 5 the values run 5, 15, …, 125 and then repeat.
	 */
	private static void writeCube(File folder, String name, int offset) throws Exception {
		ByteBuffer data = ByteBuffer.allocate(SAMPLES * LINES * BANDS * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < SAMPLES * LINES * BANDS; i++) {
			data.putShort((short) (offset + i % 13 * 10));
		}
		Files.write(new File(folder, name + ".raw").toPath(), data.array());
		Files.copy(new File(folder, "measurement.hdr").toPath(), new File(folder, name + ".hdr").toPath());
	}

	/** Plays the workflow for the given frames; each frame's first prediction line goes to lines. */
	private RuntimeWorkflow play(int frames, List<float[]> lines, Runnable beforeStart) throws Exception {
		// One frame count, so the session and startPredict both run to exactly frames frames.
		List<FrameCount> frameCounts = List.of(new FrameCount(frames));
		// Loads the workflow for the simulator camera with reference type None and single-camera
		// mode.
		RuntimeWorkflow workflow = tcpManager.loadWorkflow(BreezeProgressImpl.createEmpty(), new File(folder, "workflow.xml"), camera, false,
				RtFramePredictor.ReferenceType.None, null, null, false, frameCounts, false, "test", 1, true, Camera.MultiCameraMode.Single);
		CountDownLatch finished = new CountDownLatch(1);
		// The target reads frame 0 of every frame stack, one value per pixel, into lines. The
		// callback releases the latch when the session finishes.
		new TcpPredictSession(new TcpPredictSession.RealtimeTarget() {
			@Override
			public PixelWidth getCameraWidth() {
				return camera.getWidth();
			}

			@Override
			public void apply(RuntimeWorkflowFrameStack frameStack) {
				float[] line = new float[SAMPLES];
				for (int x = 0; x < SAMPLES; x++) {
					line[x] = frameStack.getFrame(0).getFrameValue(0, x);
				}
				lines.add(line);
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
		// beforeStart runs once the session exists but before prediction starts, which is where
		// the capture test arms its capture on predict.
		beforeStart.run();
		tcpManager.startPredict(frameCounts, false);
		// Fails if the session has not finished within 60 seconds; predict is stopped only after
		// that.
		assertTrue(finished.await(60, TimeUnit.SECONDS));
		tcpManager.stopPredict(BreezeProgressImpl.createEmpty());
		return workflow;
	}

	/** The PLS prediction of each pixel of a line of the cube: half its first band. */
	private float[] prediction(int line) {
		ByteBuffer data = ByteBuffer.wrap(cube).order(ByteOrder.LITTLE_ENDIAN);
		float[] values = new float[SAMPLES];
		for (int x = 0; x < SAMPLES; x++) {
			values[x] = 0.5f * (data.getShort((line * BANDS * SAMPLES + x) * 2) & 0xffff);
		}
		return values;
	}

	@Test(timeout = 120000)
	public void thePlsModelsPredictionOfEachPixelStreamsWhileTheWorkflowPlays() throws Exception {
		// The list is thread-safe because the session's target may add lines on a thread other
		// than the test's.
		List<float[]> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
		RuntimeWorkflow workflow = play(LINES, lines, () -> {});

		// The first stream type describes the model's line: a quantification vector of analysis A1
		// and its factor q1.
		RuntimeStreamFormat.StreamType line = workflow.getStreamFormat().getStreamTypes().getFirst();
		assertEquals(RuntimeStreamFormat.PredictionLineType.QuantificationVector, line.getLineType());
		assertEquals("A1", line.getAnalyse().getUid());
		assertEquals("q1", line.getFactor().getUid());
		// play was asked for LINES frames, so there is one line per cube line. Each line is
		// compared with the prediction computed from the cube's bytes.
		assertEquals(LINES, lines.size());
		for (int y = 0; y < LINES; y++) {
			assertArrayEquals(prediction(y), lines.get(y), 0.001f);
		}
	}

	@Test(timeout = 120000)
	public void aCaptureOnPredictKeepsThePredictedFramesAsARecording() throws Exception {
		// Eight frames play while a three-frame capture named Run, armed before predict starts,
		// records from the stream.
		play(8, new java.util.concurrent.CopyOnWriteArrayList<>(), () -> tcpManager.startCaptureOnPredict("Run", new FrameCount(3), false, true, true));
		tcpManager.stopCaptureOnPredict();

		// The recording is written under the runtime's workspace, and exactly one measurement
		// folder is expected there.
		File[] recordings = new File(folder, "workspace/Data/Runtime/Measurements/Run").listFiles();
		assertEquals(1, recordings.length);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// The cube's first three frames are 3 lines × 6 samples × 4 bands × 2 bytes = 144 bytes,
		// and they must equal the recorded raw file byte for byte.
		frames.write(cube, 0, 3 * SAMPLES * BANDS * 2);
		assertArrayEquals(frames.toByteArray(), Files.readAllBytes(new File(recordings[0], "measurement.raw").toPath()));
		ByteBuffer predicted = ByteBuffer.wrap(Files.readAllBytes(new File(recordings[0], "measurement_prediction.raw").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The prediction file holds one little-endian float per pixel per frame. Frame 2, pixel 5
		// is float 2*6 + 5 = 17, at byte 68.
		assertEquals(prediction(2)[5], predicted.getFloat((2 * SAMPLES + 5) * 4), 0.001f);
		assertTrue(new File(recordings[0], "measurement.xml").isFile());
		assertTrue(new File(recordings[0], "measurement.jpg").isFile());
	}

	@Test(timeout = 120000)
	public void applyChangesAveragesAndPredictsTheDataConvertedWithTheMeasurementsReferences() throws Exception {
		// The base class prepares the program for Breeze before any workflow or measurement is
		// created here.
		initForBreezeBehindLicenceCheck(Product.Breeze);
		Workflow flow = new Workflow("Flow", folder);
		// The project converts with references to absorbance, as does the exported XML written
		// below.
		flow.setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo.Absorbance);
		flow.save();
		Group group = flow.createDefaultGroup();
		Measurement measurement = new Measurement("Sample", group);
		measurement.save();
		File sample = measurement.getFolder();
		Files.copy(new File(folder, "measurement.raw").toPath(), new File(sample, "measurement.raw").toPath());
		Files.copy(new File(folder, "measurement.hdr").toPath(), new File(sample, "measurement.hdr").toPath());
		// Dark values run 5…125 and white values 500…620, written beside the measurement's copied
		// raw data.
		writeCube(sample, "darkref_measurement", 5);
		writeCube(sample, "whiteref_measurement", 500);
		File xml = new File(folder, "absorbance.xml");
		// The exported workflow is WORKFLOW with absorbance added both to its settings and to its
		// PLS analysis.
		Files.writeString(xml.toPath(), WORKFLOW.replace("<settings>", "<settings><referenceConvertTo>Absorbance</referenceConvertTo>").replace("method=\"QuantificationPls\"", "method=\"QuantificationPls\" convertTo=\"Absorbance\""));

		tcpManager.applyChanges(BreezeProgressImpl.createEmpty(), xml, List.of(measurement), true, true, false, false, false);

		// A new Measurement read from the same folder sees what applyChanges saved. Its average
		// profile must equal FileAverageSpectrum over the whole 6×5 area.
		float[] average = new Measurement(sample, group).getRootSample().getSamplePath().getAverageProfile();
		assertArrayEquals(FileAverageSpectrum.perform(BreezeProgressImpl.createEmpty(), measurement, new Rectangle(SAMPLES, LINES)), average, 0.0001f);
		// the measurement's spectra as the program converts them
		FrameMatrix converted = FrameMatrix.readReferenceOrRawFrameMatrix(BreezeProgressImpl.createEmpty(), measurement, measurement.getRefSettings(null));
		// With 0.5 on band 0 only, each pixel's prediction is half its converted first-band value,
		// stored row by row as one float per pixel.
		ByteBuffer predicted = ByteBuffer.wrap(Files.readAllBytes(measurement.getPredictionRawFile().toPath())).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < LINES; y++) {
			for (int x = 0; x < SAMPLES; x++) {
				assertEquals(0.5 * converted.getMatrixAt(0).getValue(y, x), predicted.getFloat((y * SAMPLES + x) * 4), 0.0001);
			}
		}
	}

	@Test(timeout = 120000)
	public void applyChangesGivesEachDescriptorOfThePredictionsItsOutputAndTheDistributionNone() throws Exception {
		initForBreezeBehindLicenceCheck(Product.Breeze);
		Workflow flow = new Workflow("Flow", folder);
		// The project's factor has id fat; the exported variable q1 names it as origId below.
		PropertyFactor fat = flow.getPropertyFactors().add(new PropertyFactor("Fat", "fat", "%"));
		Measurement measurement = new Measurement("Sample", flow.createDefaultGroup());
		// The sample's Fat value of 300 is what S2's absolute error is measured against.
		fat.setValue("300", measurement.replaceRootSample(new RootSample()));
		measurement.save();
		File sample = measurement.getFolder(), xml = new File(folder, "descriptors.xml");
		Files.copy(new File(folder, "measurement.raw").toPath(), new File(sample, "measurement.raw").toPath());
		Files.copy(new File(folder, "measurement.hdr").toPath(), new File(sample, "measurement.hdr").toPath());
		// the exported model names its variable anew, with the project's id as origId
		Files.writeString(xml.toPath(), WORKFLOW.replace("</graph>", DESCRIPTORS).replace("</breezeapi>", MODELS).replace("id=\"q1\" name", "id=\"q1\" origId=\"fat\" name"));

		tcpManager.applyChanges(BreezeProgressImpl.createEmpty(), xml, List.of(measurement), true, true, false, false, false);

		// the bands: F1, S1, S2, C1, D1 and T1's two
		ByteBuffer predicted = ByteBuffer.wrap(Files.readAllBytes(measurement.getPredictionRawFile().toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// pixels is 6 × 5 = 30. The sums cover F1's band, the C1 band counted where it equals 2
		// (class B), and the first T1 band.
		double sum = 0, squares = 0, inB = 0, intensity = 0, pixels = SAMPLES * LINES;
		for (int y = 0; y < LINES; y++) {
			for (int x = 0; x < SAMPLES; x++) {
				// Each line holds 7 bands of SAMPLES floats, so band b of pixel x in line y is
				// float (y*7 + b)*6 + x. Band 0 is F1, band 3 is C1 and band 5 is T1's first.
				double v = predicted.getFloat((y * 7 * SAMPLES + x) * 4);
				sum += v;
				squares += v * v;
				inB += predicted.getFloat(((y * 7 + 3) * SAMPLES + x) * 4) == 2 ? 1 : 0;
				intensity += predicted.getFloat(((y * 7 + 5) * SAMPLES + x) * 4);
			}
		}
		String values = Files.readString(new File(sample, "measurement.xml").toPath());
		// S1 is F1's population standard deviation: the square root of the mean of squares minus
		// the squared mean.
		assertEquals(Math.sqrt(squares / pixels - sum * sum / pixels / pixels), descriptorValue(values, "S1"), 0.001);
		// S2 is the distance between F1's mean and the sample's Fat of 300.
		assertEquals(Math.abs(sum / pixels - 300), descriptorValue(values, "S2"), 0.001);
		// Some pixels but not all must be in B, so the C1 comparison below is not a trivial 0 or
		// 1.
		assertTrue(inB > 0 && inB < pixels);
		// C1's stored value is the fraction of pixels in B.
		assertEquals(inB / pixels, descriptorValue(values, "C1"), 0.0001);
		assertEquals(intensity / pixels, descriptorValue(values, "T1"), 0.0001);
		// F1 gets a value while D1, the distribution, gets none; the XML itself is the failure
		// message.
		assertTrue(values, values.contains("<value id=\"F1\">") && !values.contains("\"D1\""));
	}

	/**
	 * Returns the number inside the first value element with the given id, and fails with the
	 * whole XML as the message if there is none.
	 */
	private static double descriptorValue(String measurementXml, String id) {
		java.util.regex.Matcher value = java.util.regex.Pattern.compile("<value id=\"" + id + "\">([^<]*)</value>").matcher(measurementXml);
		assertTrue(measurementXml, value.find());
		return Double.parseDouble(value.group(1));
	}
}
