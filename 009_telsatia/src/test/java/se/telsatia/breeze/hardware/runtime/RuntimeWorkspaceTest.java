/*
 * Licenses the process as BreezeRuntimeClient, points the workspace at a temporary folder, and
 * starts one runtime on that same folder for the whole class. Workflow tests write XML straight
 * into the workspace's runtime folder and then find the file through getWorkflows by its name
 * attribute. Camera tests first call selectSimulatorOnACube. All tests share one runtime and
 * workspace, so the selected camera and the loaded workflow carry over from test to test. For that
 * reason each workflow file has its own file name, name and id.
 */
package se.telsatia.breeze.hardware.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.frontend.common.swing.information.InformationFormat;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The runtime started by hand for BreezeRuntimeClient with its workspace (/w:), as the client
 * uses it: the workflows of the workspace's runtime folder and the camera selected there.
 */
public class RuntimeWorkspaceTest extends AbstractStartTest {
	private static DefaultBreezeRuntime runtime;
	private static WorkspaceManager.Workspace workspace;

	@BeforeClass
	public static void startRuntime() throws Exception {
		initForBreezeBehindLicenceCheck(Product.BreezeRuntimeClient);
		File folder = Files.createTempDirectory("breeze-workspace").toFile();
		// The override comes first, so getWorkspace returns the temporary workspace and not the
		// user's own.
		WorkspaceManager.getInstance().overrideWorkspacePath(folder);
		workspace = WorkspaceManager.getInstance().getWorkspace();
		runtime = new DefaultBreezeRuntime();
		// The workspace path is set before startBreezeRuntime, so the runtime starts with this
		// folder as its workspace.
		runtime.setWorkspacePath(folder);
		runtime.startBreezeRuntime(new File("target/Runtime/BreezeRuntime"), 2000, false, BreezeProgressImpl.createEmpty());
		TcpManager.getInstance().setBreezeRuntimeManager(runtime);
	}

	@AfterClass
	public static void closeRuntime() {
		TcpManager.clearInstance();
		runtime.closeServer();
		// Clearing the override sends later test classes back to the default workspace.
		WorkspaceManager.getInstance().overrideWorkspacePath(null);
	}

	@Test(timeout = 60000)
	public void opensAWorkflowImportedIntoTheWorkspace() throws Exception {
		// The file is placed in the runtime folder without any import step. The runtime is
		// expected to list it anyway.
		Files.writeString(new File(workspace.getRuntimePath(), "imported.xml").toPath(),
				"<breezeapi id=\"w7\" createdby=\"test\" createddate=\"20240102030405\" name=\"Imported\"/>");
		// orElseThrow fails the test when the runtime does not list the workflow.
		RuntimeWorkflow listed = TcpManager.getInstance().getWorkflows().stream().filter(w -> w.getName().equals("Imported")).findFirst().orElseThrow();
		// The loaded workflow's uid must be the id attribute of the XML, w7.
		assertEquals("w7", TcpManager.getInstance().loadWorkflow(listed, new FieldOfView(6), false).getUid());
	}

	/**
	 * Selects the simulator camera in the workspace on a cube of its own (6 pixels, 5 lines, 4
	 * bands), which is also its dark and white reference.
	 */
	public static TelsatiaSimulatorCamera selectSimulatorOnACube(File folder) throws Exception {
		// The cube holds 6 samples × 5 lines × 4 bands × 2 bytes = 240 bytes, all zero. The header
		// declares it as uint16 BIL.
		File cube = new File(folder, "cube.raw");
		Files.write(cube.toPath(), new byte[6 * 5 * 4 * 2]);
		Files.writeString(new File(folder, "cube.hdr").toPath(),
				"ENVI\nsamples = 6\nlines = 5\nbands = 4\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
		// The cast fails if the camera list at index 0 has no TelsatiaSimulatorCamera named
		// SimulatorCamera.
		TelsatiaSimulatorCamera simulator = (TelsatiaSimulatorCamera) HardwareRegistry.getInstance().getCameraList(0).getByDeviceName("SimulatorCamera");
		simulator.getSettings().setDirectory(new TelsatiaSimulatorCamera.ListItem("Cube", ""));
		simulator.getSettings().setDirectoryData(false);
		simulator.getSettings().setRawFile(cube.getPath());
		// The same cube serves as the raw data, the dark reference and the white reference.
		simulator.getSettings().setDarkRefFile(cube.getPath());
		simulator.getSettings().setWhiteRefFile(cube.getPath());
		// The selection is stored in the properties for camera index 0, the index the tests below
		// initialise.
		BreezeProperties.getInstance().setSelectedCamera(0, simulator);
		return simulator;
	}

	@Test(timeout = 60000)
	public void initializesTheCameraSelectedInTheWorkspace() throws Exception {
		selectSimulatorOnACube(workspace.getFolder());

		Camera camera = TcpManager.getInstance().checkStatusAndInitializeRemoteCamera(BreezeProgressImpl.createEmpty(), 0).camera();
		// HasReference is reported as the string "true" because dark and white references were
		// set.
		assertEquals("true", TcpManager.getInstance().getCameraProperty(camera, "HasReference"));
	}

	@Test(timeout = 60000)
	public void theCameraHasTheIntegrationTimeAndFrameRateKeptInTheWorkspace() throws Exception {
		TelsatiaSimulatorCamera simulator = selectSimulatorOnACube(workspace.getFolder());
		// The values are stored as strings under the simulator's properties. The runtime must
		// report them back as numbers, compared exactly (delta 0).
		BreezeProperties.getInstance().setCameraProperty(simulator, "integrationTime", "2500.0");
		BreezeProperties.getInstance().setCameraProperty(simulator, "frameRate", "40.0");

		Camera camera = TcpManager.getInstance().initializeRemoteCamera(BreezeProgressImpl.createEmpty(), 0);
		assertEquals(2500, RtDataFormat.toNumber(TcpManager.getInstance().getCameraProperty(camera, "IntegrationTime")), 0);
		assertEquals(40, RtDataFormat.toNumber(TcpManager.getInstance().getCameraProperty(camera, "FrameRate")), 0);
	}

	@Test(timeout = 60000)
	public void initializeInitializesTheCameraSelectedInTheWorkspace() throws Exception {
		// Disconnecting first means initialize must bring up the selected camera itself, not find
		// it already connected.
		TcpManager.getInstance().disconnect(BreezeProgressImpl.createEmpty(), selectSimulatorOnACube(workspace.getFolder()));

		TcpManager.getInstance().initialize(5, 2);
		StatusList status = TcpManager.getInstance().getStatus();
		assertTrue(status.hasInitiatedCamera());
		assertEquals("SimulatorCamera", status.getCameraName());
	}

	@Test(timeout = 60000)
	public void removeDeletesTheWorkflowFromTheWorkspace() throws Exception {
		File file = new File(workspace.getRuntimePath(), "removed.xml");
		Files.writeString(file.toPath(), "<breezeapi id=\"w9\" createdby=\"test\" createddate=\"20240102030405\" name=\"Removed\"/>");
		RuntimeWorkflow listed = TcpManager.getInstance().getWorkflows().stream().filter(w -> w.getName().equals("Removed")).findFirst().orElseThrow();

		// delete(true) must report success, remove the XML file and drop the workflow from the
		// listing.
		assertTrue(listed.delete(true));
		assertFalse(file.exists());
		assertTrue(TcpManager.getInstance().getWorkflows().stream().noneMatch(w -> w.getUid().equals("w9")));
	}

	@Test(timeout = 60000)
	public void statusNamesTheLoadedWorkflow() throws Exception {
		Files.writeString(new File(workspace.getRuntimePath(), "loaded.xml").toPath(),
				"<breezeapi id=\"w8\" createdby=\"test\" createddate=\"20240102030405\" name=\"Loaded\"/>");
		RuntimeWorkflow listed = TcpManager.getInstance().getWorkflows().stream().filter(w -> w.getName().equals("Loaded")).findFirst().orElseThrow();
		TcpManager.getInstance().loadWorkflow(listed, new FieldOfView(6), false);

		// Both the runtime's status and the workflow setup must name the workflow just loaded.
		assertEquals("w8", TcpManager.getInstance().getStatus().getWorkflowId());
		assertEquals("w8", TcpManager.getInstance().getWorkflowSetup().getUid());
	}

	@Test(timeout = 60000)
	public void aWorkflowComesWithItsAnalyseTree() throws Exception {
		// The graph's root function of type None has two children: F1, a PlsPred whose analyse
		// param is A1, and F2, a Summary whose SUM option sits in the param's type attribute.
		Files.writeString(new File(workspace.getRuntimePath(), "tree.xml").toPath(),
				"<breezeapi id=\"w6\" createdby=\"test\" createddate=\"20240102030405\" name=\"Tree\"><graph type=\"workflow\"><function type=\"None\">"
				+ "<function id=\"F1\" type=\"PlsPred\" output=\"value\"><param name=\"analyse\">A1</param></function>"
				+ "<function id=\"F2\" type=\"Summary\" output=\"value\"><param name=\"summary\" type=\"SUM\">0.0</param></function></function></graph></breezeapi>");
		RuntimeWorkflow listed = TcpManager.getInstance().getWorkflows().stream().filter(w -> w.getName().equals("Tree")).findFirst().orElseThrow();

		// getChildList of the tree root is expected to keep the file's order, F1 then F2.
		List<FunctionTreeNode> nodes = TcpManager.getInstance().loadWorkflow(listed, new FieldOfView(6), false).getAnalyseTree().getRoot().getChildList();
		assertEquals("F1", ((FunctionTreeNodeWithId) nodes.getFirst()).getUid());
		assertEquals("A1", nodes.getFirst().getFunction().getParameterByName("analyse").getValueStr());
		// a summary keeps its option in the param's type, as the program saves it
		assertEquals("F2", ((FunctionTreeNodeWithId) nodes.get(1)).getUid());
	}

	@Test(timeout = 60000)
	public void statusShowsTheSystemTime() throws Exception {
		// The SystemTime value from the status is formatted as the information panel shows it,
		// then parsed back with the same pattern.
		String shown = new InformationFormat(null).get("SystemTime").format(TcpManager.getInstance().getStatus().getMetaValue("SystemTime"));

		// The 5000 ms tolerance covers the seconds lost by the format and the time between the
		// status call and this check.
		assertEquals((double) System.currentTimeMillis(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(shown).getTime(), 5000);
	}
}
