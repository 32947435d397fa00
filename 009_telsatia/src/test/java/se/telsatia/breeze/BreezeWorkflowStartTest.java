/*
 * Creates a workflow named Sorting in a temporary workspace and starts Breeze on it with -workflow
 * and -groupName. It then waits until the recording lands as a single measurement folder in the
 * group Run1. Setup runs in order: licence-free init, reading the command line, creating and
 * saving the workflow, connecting to the runtime, then pointing the simulator camera at a tiny
 * generated cube. The workflow starts on its own daemon thread while the test thread watches the
 * GUI. When the mode from recordMode() is not a measurement mode, the test stops the recording by
 * hand; subclasses override recordMode to change this.
 */
package se.telsatia.breeze;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.breeze.util.automation.GuiNavigationHelper;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Starts Breeze with -workflow=NAME -groupName=G as Breeze.startBreeze does (behind the licence
 * check) and checks that the named workflow records, from the start page, into a new group of that
 * name with the simulator camera: the record wizard takes the white reference, frames stream, and
 * the stopped recording is a measurement of the group.
 */
public class BreezeWorkflowStartTest extends AbstractStartTest {

	/** The workflow's record mode: continuous, stopped by hand. */
	protected BreezeRecorder.RecordMode recordMode() {
		return BreezeRecorder.RecordMode.Play;
	}

	@Test(timeout = 180000)
	public void workflowOptionRecordsIntoTheNamedGroup() throws Exception {
		File workspace = Files.createTempDirectory("breeze-workspace").toFile();
		// Run1 is the group folder checked at the end; -saveRaw=false is passed along unchanged.
		Breeze.CommandLineBreezeArgs args = new Breeze.CommandLineBreezeArgs(new String[] {"-workspace=" + workspace,
				"-workflow=Sorting", "-groupName=Run1", "-saveRaw=false"});

		initForBreezeBehindLicenceCheck(Product.Breeze);
		AbstractBreeze.readGeneralCommandLineArgs(args);
		// The workflow's folder is built from the workspace's play path, read after the arguments
		// are processed.
		Workflow workflow = new Workflow("Sorting", WorkspaceManager.getInstance().getWorkspace().getPlayPath());
		EvaluationTree tree = new EvaluationTree();
		// The evaluation tree gets a single default function named None as its root before it is
		// added to the workflow's function tree list named workflow.
		tree.setRoot(FunctionHelper.createDefaultFunction("None"));
		workflow.getContextHolder().getFunctionTreeList("workflow").addChild(tree);
		// as after an earlier recording: a comment, and measurements saved
		workflow.getComments().add(new Comment(""));
		workflow.getProperties().setPropertyBoolLocal("measure/saveMeasurements", true);
		workflow.setRecordMode(recordMode());
		// The record mode and properties are set before saving, so the saved workflow carries the
		// mode chosen by recordMode().
		workflow.save();
		workflow.createDefaultGroup();

		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		BreezeFrame frame = new BreezeFrame(WorkspaceManager.getInstance(), runtime, AbstractBreeze.getGraphicsDevice(), Breeze::createMainPanel, Product.Breeze, args.showCursor(), args.isTouchScreen(), args.isDevelopment());
		Breeze breeze = new Breeze(frame, new Breeze.BreezeErrorHandlingSetup(), runtime, new LicenseManager(), WorkspaceManager.getInstance(), args.isFullscreen());
		breeze.connectToRuntime();
		// the simulator camera replays a small cube
		File cube = Files.createTempDirectory("cube").toFile();
		// One cube serves as the measurement, the dark reference and the white reference.
		for (String name : new String[] {"measurement", "darkref_measurement", "whiteref_measurement"}) {
			// 6 samples x 5 lines x 4 bands x 2 bytes = 240 zero bytes, matching the header's
			// sizes and ENVI data type 12, a 16-bit unsigned value.
			Files.write(new File(cube, name + ".raw").toPath(), new byte[6 * 5 * 4 * 2]);
			Files.writeString(new File(cube, name + ".hdr").toPath(), "ENVI\nsamples = 6\nlines = 5\nbands = 4\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
		}
		// Takes the first record camera from the registry; the cast throws ClassCastException
		// unless that camera is the simulator.
		TelsatiaSimulatorCamera camera = (TelsatiaSimulatorCamera) HardwareRegistry.getInstance().getCamerasForRecord().getFirst();
		camera.getSettings().setDirectory(new TelsatiaSimulatorCamera.ListItem("Cube", cube.getPath()));

		// A daemon thread leaves the test thread free to drive the GUI and cannot keep the JVM
		// running after a timeout.
		Thread start = new Thread(() -> Breeze.startWorkflow(frame, args));
		start.setDaemon(true);
		start.start();
		// Blocks until a BreezeRecorder shows up in the frame's component tree.
		BreezeRecorder recorder = GuiComponentFinder.awaitComponent(frame, BreezeRecorder.class);
		// Without a measurement mode the recording does not end by itself, so the test waits up to
		// 60 seconds for the Recording status and then clicks the enabled stop button.
		if (!recordMode().isMeasurement()) {
			recorder.awaitOrThrow(MeasurementTaker.MeasurementStatus.Recording, new Time.Seconds(60));
			GuiNavigationHelper.awaitEnabledButtonAndClick(GuiComponentFinder.awaitButton(recorder, "stop"));
		}
		File group = new File(workflow.getFolder(), "Run1");
		// Done when Run1 exists and holds exactly one subfolder, taken as the one recorded
		// measurement; the wait lasts up to 60 seconds.
		GuiComponentFinder.waitForGuiState(() -> group.isDirectory() && group.listFiles(File::isDirectory).length == 1, new Time.Seconds(60));
		assertTrue(camera.isConnected());
		// The frame is disposed on the event thread before the runtime server is closed.
		SwingUtilities.invokeAndWait(frame::dispose);
		runtime.closeServer();
	}
}
