package se.telsatia.map.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Starts Evince as Evince.main and showGUI do, from the point behind the licence check (no
 * licence file: the register manager falls back to its demo licence), and checks the main window.
 */
public class EvinceStartTest {
	private static String home;

	@BeforeClass
	public static void freshHome() throws Exception {
		home = System.getProperty("user.home");
		// A fresh home means no ini or licence file exists, so the demo licence applies. The real
		// home is restored after the class.
		System.setProperty("user.home", Files.createTempDirectory("evince-home").toString());
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void firstStartBuildsMainWindowWithNewProject() throws Exception {
		Evince.setLookAndFeel();
		ErrorHandler.setProductType(ErrorHandler.ProductType.EVINCE);
		// what checkLicense sets up before it checks
		Product.setRunningProduct(Product.Evince);
		IniManager.LoadIni(Product.Evince);
		// LoadIni has created the ini under .Telsatia in the fresh home.
		assertTrue(new File(System.getProperty("user.home"), ".Telsatia/evince.ini").isFile());

		// showGUI behind the check, in debug mode (no splash screen)
		Evince.initExtended();
		Main_GUI frame = new Main_GUI(Product.Evince, false);
		frame.initHelp();
		SwingUtilities.invokeLater(() -> frame.showNow(null, new ArrayList<String>(), null));

		// the first screen: the main window with a new project, whose import wizard is open
		Dialog wizard = null;
		// This polls every 100 ms for at most 600 tries, about a minute, because showNow runs
		// later on the Swing thread.
		for (int i = 0; i < 600 && wizard == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && "Data Import Wizard".equals(((Dialog) w).getTitle())) {
					wizard = (Dialog) w;
				}
			}
		}
		assertNotNull("no import wizard", wizard);
		assertTrue(frame.isVisible());
		// Without a licence file, the title ends with the demo marker.
		assertTrue(frame.getTitle(), frame.getTitle().startsWith("Telsatia Evince") && frame.getTitle().endsWith("[Demo]"));
		assertTrue(frame.getJMenuBar().getMenuCount() > 3);
		assertEquals(1, frame.getProjectsContainer().getNumberOfProject());
		// a project with a file is not closed and started again when its import is cancelled
		frame.getProjectsContainer().getProjectAt(0).setProjectFile(new File(System.getProperty("user.home"), "first.map"));
		// Both windows are disposed on the Swing thread and waited for, so they are gone before
		// the test ends.
		SwingUtilities.invokeAndWait(wizard::dispose);
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
