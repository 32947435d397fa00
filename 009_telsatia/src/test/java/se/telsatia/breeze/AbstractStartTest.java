package se.telsatia.breeze;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;

/**
 * Base of the program start tests: each test class starts in a fresh user.home (a first start),
 * and begins where Evince.initForBreeze goes on once its licence check has passed (there is no
 * licence file here; the register manager then falls back to its demo licence).
 */
public abstract class AbstractStartTest {
	/**
	 * Holds the real user.home, so it can be restored after the class and later test classes see
	 * it again.
	 */
	private static String home;

	@BeforeClass
	public static void freshHome() throws Exception {
		home = System.getProperty("user.home");
		// Each class gets a new, empty home, so no ini or settings file exists yet, as on a first
		// start.
		System.setProperty("user.home", Files.createTempDirectory("breeze-home").toString());
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
	}

	/**
	 * Evince.initForBreeze without its check: what the check sets up (running product, ini and
	 * settings files), then what follows it.
	 */
	public static void initForBreezeBehindLicenceCheck(Product product) {
		Evince.setLookAndFeel();
		// The running product is set before the ini is loaded, in the same order the check uses.
		Product.setRunningProduct(product);
		IniManager.LoadIni(product);
		IniManager.getOrCreateTelsatiaDir(product);
		// From here on, this is what follows the check in initForBreeze.
		Evince.initExtended();
		new Main_GUI(product, false);
	}

	/**
	 * Breeze.startBreeze behind the check, up to its frame, on a new workspace.
	 */
	public static BreezeFrame createFrameBehindLicenceCheck() throws IOException {
		String workspace = Files.createTempDirectory("breeze-workspace").toString();
		initForBreezeBehindLicenceCheck(Product.Breeze);
		// The workspace argument is read before the frame takes WorkspaceManager.getInstance().
		AbstractBreeze.readGeneralCommandLineArgs(new Breeze.CommandLineBreezeArgs(new String[] {"-workspace=" + workspace}));
		return new BreezeFrame(WorkspaceManager.getInstance(), new DefaultBreezeRuntime(), AbstractBreeze.getGraphicsDevice(), Breeze::createMainPanel, Product.Breeze, false, false, false);
	}
}
