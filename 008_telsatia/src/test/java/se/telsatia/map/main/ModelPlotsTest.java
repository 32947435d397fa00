package se.telsatia.map.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandRectangle;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxLines;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.axisplot.windows.PlotZone;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Imports a 10x4 matrix as a user does (Evince behind its licence check, Text Files, the Standard
 * template with a PCA model and its plots, then the same with D as Y and a PLS model) and paints
 * the plots into images as the screen and Save As PNG do.
 */
public class ModelPlotsTest {
	/**
	 * Ten observations of four variables. The setup writes them to a CSV with the header
	 * Name,A,B,C,D and rows named Obs1 to Obs10.
	 */
	private static final double[][] DATA = { { 1.028, 9.875, 0.284, 7.992 }, { 2.922, 8.422, 2.200, 7.158 },
			{ 4.987, 7.719, 2.313, 6.969 }, { 7.176, 6.208, 2.067, 6.562 }, { 8.600, 5.047, 1.937, 6.761 },
			{ 10.948, 4.404, 3.285, 5.664 }, { 12.976, 3.571, 4.126, 6.154 }, { 14.880, 1.895, 3.998, 4.803 },
			{ 16.574, 1.830, 3.649, 7.799 }, { 19.098, 0.406, 5.480, 7.527 } };

	/**
	 * Kept so that restoreHome can put user.home back after the class has run.
	 */
	private static String home;
	private static File csv;
	private static Main_GUI frame;

	@BeforeClass
	public static void importWithModels() throws Exception {
		home = System.getProperty("user.home");
		// Files the program keeps under user.home go to a fresh folder for this run.
		Path dir = Files.createTempDirectory("evince-home");
		System.setProperty("user.home", dir.toString());
		StringBuilder sb = new StringBuilder("Name,A,B,C,D\n");
		for (int i = 0; i < DATA.length; i++) {
			sb.append("Obs").append(i + 1);
			for (double v : DATA[i])
				sb.append(',').append(v);
			sb.append('\n');
		}
		csv = dir.resolve("m.csv").toFile();
		Files.writeString(csv.toPath(), sb);

		// as EvinceStartTest: behind the licence check
		Evince.setLookAndFeel();
		ErrorHandler.setProductType(ErrorHandler.ProductType.EVINCE);
		Product.setRunningProduct(Product.Evince);
		IniManager.LoadIni(Product.Evince);
		Evince.initExtended();
		frame = new Main_GUI(Product.Evince, false);
		frame.initHelp();
		// The CSV given at start opens the import wizard, which runImportWizard then drives.
		// invokeLater lets the test thread go on and wait for the frame.
		SwingUtilities.invokeLater(() -> frame.showNow(null, List.of(csv.getPath()), null));
		assertNotNull(waitFor(() -> frame.isShowing() ? frame : null));
		SwingUtilities.invokeAndWait(() -> {
			// no window manager under Xvfb: the maximized frame keeps its first size
			frame.setExtendedState(0);
			// A fixed size so the plots have room to paint before any test takes their images.
			frame.setBounds(0, 0, 1280, 1000);
			frame.validate();
		});
		runImportWizard(false);
		// The other tests look these four plots up by title, so the setup waits until all of them
		// exist.
		waitForImport("PCA Model - Score", "PCA Model - Loading", "PCA Model - Overview", "PCA Model - Distance to Model");
	}

	@AfterClass
	public static void restoreHome() throws Exception {
		// dispose is called on the event thread. user.home goes back only after that.
		SwingUtilities.invokeAndWait(frame::dispose);
		System.setProperty("user.home", home);
	}

	/**
	 * The score and loading plots paint one point per observation and variable, at the model's
	 * t[1], t[2] and p[1], p[2], on screen and in the PNG export.
	 */
	@Test
	public void scoreAndLoadingPlotsPaintEachPointWhereTheModelPutsIt() throws Exception {
		for (String name : new String[] { "PCA Model - Score", "PCA Model - Loading" }) {
			AbstractPlotLayout layout = plot(name);
			AbstractAxisLayer layer = layout.getLayer(1);
			// Key 0 of the settings box map is the x axis and key 1 is the y axis.
			AbstractPlotSettingsBox x = layer.getSettingsBoxMap().get((byte) 0);
			AbstractPlotSettingsBox y = layer.getSettingsBoxMap().get((byte) 1);
			AbstractDataMatrix matrix = x.getMatrix();
			// Index 0 and 1 are the first two components, t[1] and t[2] or p[1] and p[2].
			assertEquals(name, 0, x.getAxisIndex());
			assertEquals(name, 1, y.getAxisIndex());
			FloatWindowScatter scatter = (FloatWindowScatter) layout.getMainWindow();
			// Each point is checked both in a plain paint of the layout and in the export image.
			for (BufferedImage image : new BufferedImage[] { screen(layout), export(layout) }) {
				// a row a component, a column an observation (variable)
				for (int i = 0; i < matrix.getK(); i++) {
					// The screen offset is relative to the plot origin. Adding getTryOrigoX and
					// getTryOrigoY gives the pixel in the image.
					int[] p = scatter.translateToScreenInt(matrix.getValue(0, i), matrix.getValue(1, i));
					Color c = new Color(image.getRGB((int) scatter.getTryOrigoX() + p[0], (int) scatter.getTryOrigoY() + p[1]));
					assertTrue(name + " point " + i + " " + c, RED.test(c));
				}
			}
		}
	}

	/**
	 * The overview and distance to model plots read their series (DModX of the last component)
	 * and paint their bars.
	 */
	@Test
	public void seriesPlotsPaintTheirSeries() throws Exception {
		// This is the y box of the distance plot, the series it draws.
		AbstractPlotSettingsBox dmodx = plot("PCA Model - Distance to Model").getLayer(1).getSettingsBoxMap().get((byte) 1);
		// the third, last component of the model
		assertEquals(2, dmodx.getAxisIndex());
		for (String name : new String[] { "PCA Model - Overview", "PCA Model - Distance to Model" }) {
			AbstractPlotSettingsBox y = plot(name).getLayer(1).getSettingsBoxMap().get((byte) 1);
			// A series with max above min is not flat, so the plot has something to draw.
			assertTrue(name, y.getMinmax()[1] > y.getMinmax()[0]);
			// More than 100 red pixels are taken as the bars being painted.
			assertTrue(name, count(export(plot(name)), RED) > 100);
		}
	}

	/**
	 * A PLS model of D, made by the import as the PCA model, opens its plots: observed against
	 * calculated D of the last component.
	 */
	@Test
	public void plsModelPlotsOpen() throws Exception {
		// This uses invokeLater because importData shows the wizard. The test thread must be free
		// to click through it.
		SwingUtilities.invokeLater(() -> {
			Project_GUI project = Project_GUI.createNewProject(false);
			if (ImportHelper.importData(project, project.getPrimaryCase(), null, List.of(csv), null, true))
				frame.addProjectToDesktop(project, false);
		});
		runImportWizard(true);
		waitForImport("PLS Model - Observed vs Calculated");
		AbstractPlotLayout layout = plot("PLS Model - Observed vs Calculated");
		AbstractPlotSettingsBox x = layout.getLayer(1).getSettingsBoxMap().get((byte) 0);
		// K - 1 is the last component of the model.
		assertEquals(x.getMatrix().getK() - 1, x.getAxisIndex());
		// The shown item must be the one at the selected index.
		assertEquals(x.getSelectedItem().toString(), x.getItemAt(x.getSelectedIndex()).toString());
		assertTrue(count(export(layout), RED) > 100);
	}

	/**
	 * A histogram of the X data opens and paints its bins.
	 */
	@Test
	public void histogramOpens() throws Exception {
		AbstractPlotLayout layout = create("Histogram", "X Training");
		assertTrue(count(export(layout), RED) > 100);
	}

	/**
	 * On screen the plot has white margins with the tick labels, as in the export.
	 */
	@Test
	public void screenPlotHasWhiteMarginsWithTickLabels() throws Exception {
		AbstractPlotLayout layout = plot("PCA Model - Score");
		FloatWindowScatter scatter = (FloatWindowScatter) layout.getMainWindow();
		BufferedImage image = screen(layout);
		int x0 = (int) scatter.getTryOrigoX();
		int y0 = (int) scatter.getTryOrigoY();
		// Just inside the origin corner the background is white.
		assertEquals(Color.white, new Color(image.getRGB(x0 + 2, y0 + 2)));
		// the y tick labels in the margin left of the plot area
		int left = scatter.translateToScreenInt(scatter.getRange(0, 0).getDataMin(), 0)[0];
		BufferedImage margin = image.getSubimage(x0, y0, left - 1, (int) scatter.getTryHeight());
		// Pixels with red below 160 are the dark pixels of the labels.
		int labels = count(margin, c -> c.getRed() < 160);
		// Label pixels must be present, but white must still make up most of the margin.
		assertTrue(labels + " label pixels", labels > 20 && count(margin, Color.white::equals) > labels);
	}

	/**
	 * A legend added on the right of a plot takes its own width from the plot area, which keeps
	 * the rest.
	 */
	@Test
	public void legendOnTheRightLeavesThePlotArea() throws Exception {
		AbstractPlotLayout layout = plot("PCA Model - Overview");
		SwingUtilities.invokeAndWait(() -> layout.addLegend("color", "right"));
		// After the legend takes its width, more than half of the layout is still plot area.
		assertTrue(layout.getMainWindow().getRelativeWidth() > 0.5);
	}

	/**
	 * A script thread's repaint is painted on the event thread, where the painters keep their
	 * shared drawing state.
	 */
	@Test
	public void scriptThreadRepaintPaintsOnTheEventThread() throws Exception {
		FloatMainWindow window = create("Scatter 2D", "X Training").getMainWindow();
		List<Boolean> onEventThread = new ArrayList<>();
		// Handle 7 links this zone to the contentPaint call below. Each paint records whether it
		// ran on the event thread.
		SwingUtilities.invokeAndWait(() -> window.addPlotZone(new PlotZone(Color.white, 0.1, 0.1, (byte) 7) {
			@Override
			protected void paint(Graphics2D g, byte contentHandle, double screenResolution) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}

			@Override
			protected void SavePropertyLocal(RandomOutputStream out) {
			}
		}, 0));
		SwingUtilities.invokeAndWait(() -> {
			// The resize paints the zone too. Those records are cleared so that only the script
			// thread's repaint is judged.
			window.componentResized(1, 1, true, true);
			onEventThread.clear();
		});
		// contentPaint is called from a thread other than the event thread, as a script would call
		// it.
		Thread script = new Thread(() -> window.contentPaint((byte) 7));
		script.start();
		script.join();
		// The empty task runs only after everything contentPaint queued, so those paints are done
		// before the check.
		SwingUtilities.invokeAndWait(() -> {
		});
		// The zone must have painted at least once, and never off the event thread.
		assertTrue(!onEventThread.isEmpty() && !onEventThread.contains(false));
	}

	/**
	 * The option names the scripts pass are taken: the lines of a spectral plot drawn "vector"
	 * with width 5, as Breeze sets them.
	 */
	@Test
	public void spectralPlotTakesVectorLines() throws Exception {
		Properties width = new Properties();
		width.put("width", "5");
		AbstractPlotLayout layout = create("Spectral", "X Training");
		SwingUtilities.invokeAndWait(() -> layout.setLine("vector", width));
		// Settings box 7 holds the line settings of the layer.
		assertEquals(5.0, ((ComboBoxLines) layout.getLayer(1).getSettingsBoxMap().get((byte) 7)).getLineWidthBox().getNumber(), 0);
	}

	/**
	 * A plot is coloured by a category of the observations, as Breeze colours a model's plots by
	 * its class.
	 */
	@Test
	public void plotIsColouredByACategory() throws Exception {
		AbstractPlotLayout layout = create("Scatter 2D", "X Training");
		SwingUtilities.invokeAndWait(() -> {
			// The matrix of settings box 3, the colour box, points to the data set that gets the
			// new category.
			DataSet dataSet = layout.getLayer(1).getSettingsBoxMap().get((byte) 3).getMatrix().getDataInfo(0).getDataSet();
			((Category) dataSet.createModification(ProgressManager.createEmpty(), "obs", "Category")).setName("Class");
			// The category is made and chosen in one task on the event thread, so the box already
			// lists it.
			layout.setColor("category", "Class");
		});
		assertEquals("Class", layout.getLayer(1).getSettingsBoxMap().get((byte) 3).getSelectedItem().toString());
	}

	/**
	 * An axis is set to a column of another matrix, as Breeze puts the observed Y against the
	 * calculated Y: the axis shows that column.
	 */
	@Test
	public void axisTakesTheColumnOfTheMatrixGiven() throws Exception {
		AbstractPlotLayout layout = create("Scatter 2D", "X Training");
		AbstractDataMatrix dmodx = plot("PCA Model - Distance to Model").getLayer(1).getSettingsBoxMap().get((byte) 1).getMatrix();
		// The value 2.0 names the second column of dmodx, which is index 1.
		SwingUtilities.invokeAndWait(() -> layout.getLayer(1).setDataRange("y", "value", dmodx, 2.0));
		AbstractPlotSettingsBox y = layout.getLayer(1).getSettingsBoxMap().get((byte) 1);
		assertEquals(dmodx, y.getMatrix());
		assertEquals(1, y.getAxisIndex());
	}

	/**
	 * A new contour plot leaves the range blocks of its layer to the advanced dialog, so a matrix
	 * that later grows (a measurement read in after the plot is made) is drawn whole.
	 */
	@Test
	public void contourPlotMakesNoRangeBlocksUntilAsked() throws Exception {
		AbstractPlotLayout layout = create("Contour 2D", "X Training");
		// Box 9 keeps its advanced settings uncreated until the dialog asks for them.
		assertFalse(layout.getLayer(1).getSettingsBoxMap().get((byte) 9).isAdvanceSettingsCreated());
	}

	/**
	 * A rectangle drawn over a contour plot selects all its cells, and the plot marks them on the
	 * image.
	 */
	@Test
	public void contourPlotMarksTheCellsOfARectangleSelection() throws Exception {
		AbstractPlotLayout layout = create("Contour 2D", "X Training");
		FloatWindowContour2D contour = (FloatWindowContour2D) layout.getMainWindow();
		BufferedImage before = export(layout);
		SwingUtilities.invokeAndWait(() -> {
			RubberbandRectangle band = new RubberbandRectangle(contour);
			band.anchor(new Point(0, 0));
			// From the origin to the full plot width and height the rectangle covers every cell.
			band.stretch(new Point((int) contour.getTryWidth(), (int) contour.getTryHeight()));
			contour.rubberbandEnded(band, 0, null);
		});
		// 40 cells, ten observations by four variables, means every cell is selected.
		assertEquals(40, contour.getSelectedObjectCount());
		BufferedImage after = export(layout);
		// (0.5, 0.5) is the centre of the first cell. Its colour must change once it is selected.
		int[] cell = contour.translateToScreenInt(0.5, 0.5);
		int x = (int) contour.getTryOrigoX() + cell[0], y = (int) contour.getTryOrigoY() + cell[1];
		assertFalse(new Color(before.getRGB(x, y)).equals(new Color(after.getRGB(x, y))));
	}

	/**
	 * The import has made its plots when they are there and no dialog has shown for a second.
	 */
	private static void waitForImport(String... plots) throws Exception {
		// quiet counts 100 ms rounds in a row with no dialog showing and every plot found. Ten
		// rounds is one second. The loop gives up after 600 rounds, about a minute.
		int quiet = 0;
		for (int i = 0; i < 600 && quiet < 10; i++) {
			Thread.sleep(100);
			boolean busy = false;
			for (Window w : Window.getWindows())
				busy |= w instanceof Dialog && w.isShowing();
			for (String p : plots)
				busy |= plot(p) == null;
			quiet = busy ? 0 : quiet + 1;
		}
		assertEquals("import not done", 10, quiet);
	}

	private static void runImportWizard(boolean pls) throws Exception {
		Dialog wizard = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog d && w.isShowing() && d.getTitle().startsWith("Data Import Wizard"))
					return d;
			return null;
		});
		assertNotNull("no import wizard", wizard);
		// Back to the page with the file chooser, where the Text Files filter and the CSV are set.
		click(wizard, "< Back");
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = find(wizard, JFileChooser.class);
			// If more than one filter starts with Text Files, the last one wins.
			for (FileFilter f : chooser.getChoosableFileFilters())
				if (f.getDescription().startsWith("Text Files"))
					chooser.setFileFilter(f);
			chooser.setSelectedFile(csv);
		});
		click(wizard, "Next >");
		click(wizard, "Next >");
		if (pls) {
			// column D (the fifth) as Y Data, as the Set button does
			SwingUtilities.invokeAndWait(() -> find(wizard, ImportWizard.class).getCellIdentifierModel().addInterval(1, 4, (byte) 10));
		}
		click(wizard, "Next >");
		// The PLS button is pressed only for the PLS import. Otherwise the wizard keeps its
		// default PCA model.
		if (pls)
			click(wizard, "PLS");
		click(wizard, "Finish");
	}

	private static void click(Container c, String text) throws Exception {
		// The wait gives the page a second to change after the previous click.
		Thread.sleep(1000);
		AbstractButton button = waitFor(() -> {
			List<AbstractButton> buttons = new ArrayList<>();
			all(c, AbstractButton.class, buttons);
			for (AbstractButton b : buttons)
				if (text.equals(b.getText()) && b.isShowing() && b.isEnabled())
					return b;
			return null;
		});
		assertNotNull("no button " + text, button);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Titles match by prefix. If several layouts match, the last one found is returned. Null means
	 * none matched.
	 */
	private static AbstractPlotLayout plot(String title) throws Exception {
		AtomicReference<AbstractPlotLayout> found = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			List<AbstractPlotLayout> layouts = new ArrayList<>();
			all(frame, AbstractPlotLayout.class, layouts);
			for (AbstractPlotLayout l : layouts)
				if (l.getMainWindow() != null && l.getMainWindow().toString().startsWith(title))
					found.set(l);
		});
		return found.get();
	}

	/**
	 * A plot of the PCA project's matrix made as the scripts make it.
	 */
	private static AbstractPlotLayout create(String plotName, String matrixName) throws Exception {
		AbstractPlotLayout score = plot("PCA Model - Score");
		Project_GUI project = score.getPlot_GUI().getProject_GUI();
		AtomicReference<AbstractPlotLayout> layout = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			// The matrix is looked for only under the parent of the PCA Model node.
			DataTreeInterface matrix = find(find(project.getRootNode(), "PCA Model").getTreeParent(), matrixName);
			layout.set((AbstractPlotLayout) EvinceScriptCommands.createPlot(project, null, plotName, matrix, null, null));
		});
		return layout.get();
	}

	/**
	 * Depth-first search by toString. Returns the first match, or null when no node matches.
	 */
	private static DataTreeInterface find(DataTreeInterface node, String name) {
		if (name.equals(node.toString()))
			return node;
		for (int i = 0; i < node.getTreeNodeCount(); i++) {
			DataTreeInterface found = find(node.getTreeNodeAt(i), name);
			if (found != null)
				return found;
		}
		return null;
	}

	private static BufferedImage screen(AbstractPlotLayout layout) throws Exception {
		// The layout painted straight into an RGB image, as it appears on screen.
		BufferedImage image = new BufferedImage(layout.getWidth(), layout.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			var g = image.createGraphics();
			layout.paint(g);
			g.dispose();
		});
		return image;
	}

	private static BufferedImage export(AbstractPlotLayout layout) throws Exception {
		AtomicReference<BufferedImage> image = new AtomicReference<>();
		// The image Save As PNG writes, at the layout's own size.
		SwingUtilities.invokeAndWait(() -> image.set(layout.makeBufferedImageScreenShot(layout.getWidth(), layout.getHeight(), false)));
		return image.get();
	}

	/**
	 * Pure red is matched, and so are shades that keep red above 150 with green and blue below
	 * 100.
	 */
	private static final Predicate<Color> RED = c -> c.getRed() > 150 && c.getGreen() < 100 && c.getBlue() < 100;

	private static int count(BufferedImage image, Predicate<Color> kind) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (kind.test(new Color(image.getRGB(x, y))))
					n++;
		return n;
	}

	/**
	 * Polls every 100 ms, up to 600 times, about a minute. Returns null on timeout, and callers
	 * assert on it.
	 */
	private static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			T t = condition.call();
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * The first match in depth-first order. c itself counts, and the result is null when nothing
	 * matches.
	 */
	private static <T> T find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		all(c, type, found);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * c itself is tested before its children.
	 */
	private static <T> void all(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container container)
			for (Component child : container.getComponents())
				all(child, type, found);
	}
}
