/*
 * Takes a white and then a dark reference with the runtime demo on a simulator camera in a fresh
 * temporary workspace. It then checks that the reference files the runtime reports for the camera
 * are the newest white and dark references found in that folder.
 */
package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.measure.ReferenceFile;
import se.telsatia.breeze.hardware.runtime.RuntimeWorkspaceTest;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The runtime demo's Take White and Take Dark reference(s) on the simulator camera of its
 * workspace: the demo checks the quality of the newest reference the runtime keeps in the
 * workspace, the reference just taken.
 */
public class BreezeRuntimeDemoReferenceTest extends AbstractStartTest {

	@Test(timeout = 120000)
	public void takenReferencesAreKeptInTheWorkspace() throws Exception {
		initForBreezeBehindLicenceCheck(Product.BreezeRuntimeDemo);
		// A new empty folder, so any reference found afterwards can only be one this test took.
		File folder = Files.createTempDirectory("breeze-workspace").toFile();
		// The folder becomes the workspace before the simulator is selected and the runtime is
		// built on it.
		WorkspaceManager.getInstance().overrideWorkspacePath(folder);
		RuntimeWorkspaceTest.selectSimulatorOnACube(folder);
		BreezeRuntimeWithSampleMoverAndCamera runtime = new BreezeRuntimeWithSampleMoverAndCamera(BreezeProgressImpl.createEmpty(), folder, false, false, false);
		try {
			runtime.takeWhiteReference(TcpManager.ReferenceAction.Take, runtime.getCamera(), 0);
			runtime.takeDarkReference(runtime.getCamera(), 0);

			ReferenceFile.ReferenceFiles kept = ReferenceFile.getLastDarkAndWhiteReferencesFromWorkspace(folder);
			// The camera property held by the runtime must name the same path as the newest white
			// reference in the folder.
			assertEquals(kept.white.getFile().getPath(), TcpManager.getInstance().getCameraProperty(runtime.getCamera(), "WhiteReferenceFile"));
			assertEquals(kept.dark.getFile().getPath(), TcpManager.getInstance().getCameraProperty(runtime.getCamera(), "DarkReferenceFile"));
		} finally {
			// Clears the TcpManager singleton, closes the runtime, then resets the workspace
			// override to null so later tests do not work in this temporary folder.
			TcpManager.clearInstance();
			runtime.close();
			WorkspaceManager.getInstance().overrideWorkspacePath(null);
		}
	}
}
