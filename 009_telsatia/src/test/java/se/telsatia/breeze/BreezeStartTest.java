package se.telsatia.breeze;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.main.AbstractMainPanel;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Starts Breeze as Breeze.startBreeze does with -workspace on its command line, from the point
 * behind the licence check of Evince.initForBreeze (no licence file here: the register manager
 * falls back to its demo licence), and checks the first screen: the main frame with its main panel
 * on the given workspace.
 */
public class BreezeStartTest extends AbstractStartTest {

	@Test(timeout = 180000)
	public void firstStartShowsTheMainPanelOnTheGivenWorkspace() throws Exception {
		File workspace = Files.createTempDirectory("breeze-workspace").toFile();
		Breeze.CommandLineBreezeArgs args = new Breeze.CommandLineBreezeArgs(new String[] {"-workspace=" + workspace});

		initForBreezeBehindLicenceCheck(Product.Breeze);

		// startBreeze up to the connection to the runtime
		AbstractBreeze.readGeneralCommandLineArgs(args);
		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		// The same runtime instance goes to the frame and to Breeze.
		BreezeFrame frame = new BreezeFrame(WorkspaceManager.getInstance(), runtime, AbstractBreeze.getGraphicsDevice(), Breeze::createMainPanel, Product.Breeze, args.showCursor(), args.isTouchScreen(), args.isDevelopment());
		new Breeze(frame, new Breeze.BreezeErrorHandlingSetup(), runtime, new LicenseManager(), WorkspaceManager.getInstance(), args.isFullscreen());

		// The path from -workspace must have been written to Settings.yaml under the temporary
		// user.home.
		File settings = new File(System.getProperty("user.home"), ".Telsatia/Breeze/Settings.yaml");
		assertTrue(Files.readString(settings.toPath()).contains(workspace.getAbsolutePath()));
		// The Breeze constructor must have shown the frame by the time it returns.
		assertTrue(frame.isShowing());
		assertTrue(frame.getTitle(), frame.getTitle().startsWith("Vendor Breeze"));
		assertNotNull(GuiComponentFinder.getComponent(frame, AbstractMainPanel.class));
		// The workspace path can appear after the frame is shown, so the test waits for the text.
		assertTrue(GuiComponentFinder.awaitComponentTreeContainsText(frame, workspace.getAbsolutePath()));
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
