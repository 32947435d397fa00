/*
 * Launches the runtime process and checks that TcpManager lists no workflows before any is loaded.
 * It then loads one workflow from a minimal XML file and checks that the single listed workflow
 * carries the file's id and name.
 */
package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.samplemover.tray.CameraIndexSampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The workflows the runtime client lists on its Connect page: none at first, then the ones
 * loaded on the runtime.
 */
public class RuntimeWorkflowListTest extends AbstractStartTest {

	@Test(timeout = 60000)
	public void workflowsListedAreTheLoadedOnes() throws Exception {
		initForBreezeBehindLicenceCheck(Product.BreezeRuntimeClient);
		File workflowXml = Files.createTempFile("workflow", ".xml").toFile();
		// A bare breezeapi element; its id w1 and name Flow are what the list must report after
		// loading.
		Files.writeString(workflowXml.toPath(), "<breezeapi id=\"w1\" createdby=\"test\" createddate=\"20240102030405\" name=\"Flow\"/>");
		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		TcpManager tcpManager = TcpManager.getInstance();
		tcpManager.setBreezeRuntimeManager(runtime);
		// Started from target/Runtime/BreezeRuntime relative to the working directory, sharing
		// this process's console output.
		Process process = new ProcessBuilder("target/Runtime/BreezeRuntime").inheritIO().start();
		try {
			ThreadUtil.awaitOrThrow(() -> BreezeRuntimeProcess.isSocketAlive("localhost", 2000), new Time.Seconds(10.0), "no runtime");
			// An empty list at this point shows that the entry seen later comes from loadWorkflow
			// and not from state already in the runtime.
			assertTrue(tcpManager.getWorkflows().isEmpty());

			// Loads with sample mover index 0, reference type None, one frame count of 1 and
			// single camera mode; the other flags are false and the two object arguments null.
			tcpManager.loadWorkflow(BreezeProgressImpl.createEmpty(), workflowXml, new CameraIndexSampleMover(0), false, RtFramePredictor.ReferenceType.None,
					null, null, false, List.of(new FrameCount(1)), false, "test", 1, false, Camera.MultiCameraMode.Single);
			List<RuntimeWorkflow> workflows = tcpManager.getWorkflows();
			assertEquals(1, workflows.size());
			// The uid comes from the id attribute w1, and the name from the name attribute.
			assertEquals("w1", workflows.getFirst().getUid());
			assertEquals("Flow", workflows.getFirst().getName());
		} finally {
			// Closes the runtime's server and destroys the process even after a failed assertion.
			runtime.closeServer();
			process.destroy();
		}
	}
}
