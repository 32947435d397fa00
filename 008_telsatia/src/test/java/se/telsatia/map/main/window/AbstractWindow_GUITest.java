/*
 * Starts the full application with user.home pointed at a temporary folder, waits for the import
 * wizard that it opens and closes that wizard. Next it loads a small CSV into the first project,
 * makes a scatter plot, shows group 1 and saves, then loads the file as a second project and
 * expects switch index 1, the plot window in group 1 and its frame on the desktop. It then saves
 * that project while group 0 is shown and checks that the reloaded window still has a frame, which
 * is on the desktop once group 1 is shown. user.home is put back at the end.
 */
package se.telsatia.map.main.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;

/**
 * Plot windows in switch groups, saved in a project and opened again.
 */
public class AbstractWindow_GUITest {

	/**
	 * A plot in group 1, saved while group 1 is shown, opens again in group 1 with group 1 shown;
	 * saved while group 0 is shown, it opens hidden in group 1.
	 */
	@Test
	public void loadedWindowKeepsItsGroup() throws Exception {
		String home = System.getProperty("user.home");
		Path dir = Files.createTempDirectory("evince-home");
		// Any files the application keeps under user.home now go to the temporary folder.
		System.setProperty("user.home", dir.toString());
		File csv = dir.resolve("m.csv").toFile();
		// Three named rows with two numeric columns, A and B.
		Files.writeString(csv.toPath(), "Name,A,B\nO1,1,2\nO2,2,3\nO3,3,1\n");
		Evince.setLookAndFeel();
		ErrorHandler.setProductType(ErrorHandler.ProductType.EVINCE);
		Product.setRunningProduct(Product.Evince);
		IniManager.LoadIni(Product.Evince);
		Evince.initExtended();
		Main_GUI frame = new Main_GUI(Product.Evince, false);
		frame.initHelp();
		// showNow is queued on the event thread without waiting, so this thread can poll for the
		// wizard.
		SwingUtilities.invokeLater(() -> frame.showNow(null, new ArrayList<String>(), null));
		Dialog wizard = null;
		// Polls every 100 ms, up to 600 times (about a minute), for a showing dialog whose title
		// starts with Data Import Wizard.
		for (int i = 0; i < 600 && wizard == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof Dialog d && w.isShowing() && d.getTitle().startsWith("Data Import Wizard"))
					wizard = d;
		}
		assertNotNull("no import wizard", wizard);
		// a project with a file stays open when its import is cancelled
		Project_GUI project = frame.getProjectsContainer().getProjectAt(0);
		project.setProjectFile(dir.resolve("first.map").toFile());
		SwingUtilities.invokeAndWait(wizard::dispose);

		// The last child of the loaded node is taken as the matrix to plot.
		DataTreeInterface data = EvinceScriptCommands.load(project, ProgressManager.createEmpty(), csv.getPath(), null, null, null, null, null);
		DataTreeInterface matrix = data.getTreeNodeAt(data.getTreeNodeCount() - 1);
		EvinceScriptCommands.createPlot(project, null, "Scatter 2D", matrix, 1.0, null);
		// Group 1 is the group shown when the project is saved.
		SwingUtilities.invokeAndWait(() -> project.getPlot_GUI().switchIndex(1));
		File file = dir.resolve("groups.map").toFile();
		project.setProjectFile(file);
		// Saving runs on the event thread; a checked exception is wrapped so that invokeAndWait
		// passes it on and the test fails.
		SwingUtilities.invokeAndWait(() -> {
			try {
				project.save(false, false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// The saved file opens as a second project in the same frame.
		Project_GUI second = frame.loadProject(ProgressManager.createEmpty(), file, false);
		Plot_GUI loaded = second.getPlot_GUI();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(1, loaded.getSwitchIndex());
			// The plot window is the first node of the window container.
			AbstractWindow w = (AbstractWindow) loaded.windowContainer.getTreeNodeAt(0);
			assertEquals(1, w.getGroupIndexLocal());
			// The frame is on the desktop because group 1 is the one shown.
			assertTrue(loaded.desktop.hasFrame(w.getAssociatedFrame()));
		});

		// saved again while group 0 is shown, the plot of the hidden group 1 is kept
		File file2 = dir.resolve("hidden.map").toFile();
		second.setProjectFile(file2);
		SwingUtilities.invokeAndWait(() -> {
			// The switch to group 0 runs in the same event-thread task as the save, so the save
			// sees group 0 shown.
			loaded.switchIndex(0);
			try {
				second.save(false, false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Plot_GUI hidden = frame.loadProject(ProgressManager.createEmpty(), file2, false).getPlot_GUI();
		SwingUtilities.invokeAndWait(() -> {
			AbstractWindow w = (AbstractWindow) hidden.windowContainer.getTreeNodeAt(0);
			// The frame exists after loading; it is only expected on the desktop after group 1 is
			// shown.
			assertNotNull(w.getAssociatedFrame());
			hidden.switchIndex(1);
			assertTrue(hidden.desktop.hasFrame(w.getAssociatedFrame()));
		});
		SwingUtilities.invokeAndWait(frame::dispose);
		// Restoring user.home after the frame is disposed undoes the test's change to a global
		// property.
		System.setProperty("user.home", home);
	}
}
