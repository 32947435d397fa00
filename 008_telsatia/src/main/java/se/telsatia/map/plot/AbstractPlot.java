/*
 * Base for plot windows: it adds a plot init (PlotInit), plot popup entries, interaction rules
 * between plots, and output to images, SVG and the printer on top of AbstractWindow. Subclasses
 * supply the drawing through the six-argument makeScreenShot and the saved state through
 * SaveProperty. Image, SVG and print output all go through that one drawing method with different
 * sizes and flags. The inherited init and window_gui fields are cast to PlotInit and Plot_GUI, so
 * they must hold those types.
 */
package se.telsatia.map.plot;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.awt.SVGExtensionHandler;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.axisplot.windows.TagHelper;

public abstract class AbstractPlot extends AbstractWindow {

	public static final byte XAXIS = 0;
	public static final byte YAXIS = 1;
	public static final byte ZAXIS = 2;

	/**
	 * Shared by every plot and loaded once from Main_GUI's class resources; getIcon returns it
	 * whatever the node type.
	 */
	public static ImageIcon plotIcon = new ImageIcon(Main_GUI.class
			.getResource("gif/plot_layout_button.png"));
	private PlotPopupMenu plotPopupMenu = new PlotPopupMenu(this);

	/**
	 * @param mainGUI
	 * @param init
     */
	public AbstractPlot(Plot_GUI mainGUI, PlotInit init) {
		// The window label is built from the init title, or "Null" when there is no init.
		super("AbstractPlot[" + (init == null ? "Null" : init.title) + "]",
				mainGUI, init);
	}

	/**
	 * Loads the plot from a stream.
	 * 
	 * @param in
	 * @param property
	 * @throws IOException
     */
	public AbstractPlot(RandomInputStream in, MapProperty property)
			throws IOException {
		super(in, property);
	}

	/**
	 * @param projectGUI
	 * @param tree
	 * @param point
	 * @param popup
	 * @param multiSelect
     */
	@Override
	public boolean addToPopup(Project_GUI projectGUI, DataTreeInterface tree,
			Point point, JPopupMenu popup, boolean multiSelect) {
		// Parent entries come first and the plot entries follow; the method returns true in every
		// case.
		super.addToPopup(projectGUI, tree, point, popup, multiSelect);

		plotPopupMenu.addToWindowPopup(this, popup);
		return true;
	}

	/**
	 * 
	 * @param selectedColumn
     */
	public void changeInteractiveSelection(byte selectedColumn) {
	}

	@Override
    public String getGUI_Name() {
		PlotInit plotInit = getPlotInit();
		if (plotInit != null && plotInit.title != null) {
			// Multi-line titles are flattened for one-line display, so "Scores\nPC1" becomes
			// "Scores - PC1", before TagHelper resolves tags against the init's data tree.
			String name = plotInit.title.replace("\n", " - ");
			return TagHelper.formatText(plotInit.getDataTreeInterface(), name);
		}
		return "No title";
	}

	@Override
    public ImageIcon getIcon(byte nodeType) {
		return plotIcon;
	}

	@Override
    public byte getNodeType() {
		return 2;
	}

	/**
	 * @return the Plot_GUI
	 */
    public Plot_GUI getPlot_GUI() {
		return (Plot_GUI) window_gui;
	}

	public PlotInit getPlotInit() {
		return (PlotInit) init;
	}

	/**
	 * @param index
	 * @return the init matrix, or null without init.
     */
	public AbstractDataMatrix getInitMatrix(int index) {

		PlotInit plotInit = getPlotInit();
		if (plotInit != null) {
			return plotInit.getMatrix(index);
		}
		return null;
	}

	public int getPlotMatrixType() {
		if (init == null) {
			// -1 marks a plot without an init, so the cast below is never reached with a null
			// init.
			return -1;
		}
		return getPlotInit().plotType;
	}

	/**
	 * @param window
	 * @return boolean
     */
	@Override
	public boolean hasInteractionWith(AbstractWindow window) {
		// Checks run in order: another plot without an init never interacts; interactive tags that
		// share no bit (for example 0b01 and 0b10) together with an equal range_plot rule it out;
		// this plot must be interactive; a project-wide flag allows interaction between cases;
		// otherwise the two inits must be related.
		if (window instanceof AbstractPlot) {
			PlotInit initWindow = (PlotInit) window.getAbstractInit();
			if (initWindow == null) {
				return false;
			}

			if ((initWindow.getInteractiveTag() & getInteractiveTag()) == 0) {
				if (initWindow.range_plot == getPlotInit().range_plot) {
					return false;
				}
			}

			if (!hasInteractivity()) {
				return false;
			}

			if (getProject_GUI().hasInteractionBetweenCases()) {
				return true;
			}

			return init.isRelatedTo(initWindow);
		}
		return super.hasInteractionWith(window);
	}

	/**
	 * @param width
	 * @param height
	 * @param useSelectionBox
	 * @return the screen shot image.
     */
	public BufferedImage makeBufferedImageScreenShot(int width, int height,
			boolean useSelectionBox) {
		// ARGB keeps undrawn pixels transparent, and the graphics are disposed before the image is
		// returned.
		BufferedImage bi = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D graphics = bi.createGraphics();
		makeScreenShot(graphics, width, height, useSelectionBox);
		graphics.dispose();
		return bi;
	}

	/**
	 * 
	 * @param g
	 * @param width
	 * @param height
	 * @param useSelectionBox
     */
	public void makeScreenShot(Graphics2D g, int width, int height,
			boolean useSelectionBox) {
		// Dashing is turned on for raster targets and off when drawing into an SVGGraphics2D, and
		// forcePrintout is false.
		makeScreenShot(g, width, height, useSelectionBox, !(g instanceof SVGGraphics2D), false);
	}

	/**
	 * @param g
	 * @param width
	 * @param height
	 * @param useSelectionBox
	 * @param dash
	 * @param forcePrintout
     */
	abstract public void makeScreenShot(Graphics2D g, int width, int height, boolean useSelectionBox, boolean dash, boolean forcePrintout);


	public SVGGraphics2D makeSVGScreenShot() {
		DOMImplementation impl = GenericDOMImplementation
				.getDOMImplementation();
		Document document = impl.createDocument(null, "svg", null);
		SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(document);
		// Coordinates keep four digits of precision, and passing false to SVGGraphics2D keeps text
		// as SVG text elements instead of shapes; the canvas takes the window's current size, and
		// the filled graphics object is returned to the caller for streaming.
		ctx.setPrecision(4);
		ctx.setComment("Created with Evince");
		ctx.setExtensionHandler(new SVGExtensionHandler());
		SVGGraphics2D graphics = new SVGGraphics2D(ctx, false);
		Dimension svgCanvasSize = new Dimension(getWidth(), getHeight());
		graphics.setSVGCanvasSize(svgCanvasSize);
		makeScreenShot(graphics, svgCanvasSize.width, svgCanvasSize.height,
				false);
		return graphics;
	}

	@Override
	public int print(Graphics graphics, PageFormat pf, int pageIndex) {
		// Only page 0 exists: the origin moves to the printable area and the plot is drawn as a
		// square whose side is the smaller printable dimension, so 451 by 697 points gives 451.
		if (pageIndex == 0) {
			Graphics2D g = (Graphics2D) graphics;

			g.translate(pf.getImageableX(), pf.getImageableY());
			double gw = pf.getImageableWidth();
			double gh = pf.getImageableHeight();

			int width = (int) (gw < gh ? gw : gh);

			// When a subclass turns direct printing off, the plot is drawn into an ARGB image of
			// that side and the image is printed at the origin; otherwise it is drawn straight
			// onto the printer graphics with forcePrintout true.
			if (!handleDirectPrintout()) {

				// Render to an image first and print the image.
				BufferedImage bi = new BufferedImage(width, width,
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics2 = (Graphics2D) bi.getGraphics();
				makeScreenShot(graphics2, width, width, false, false, false);
				graphics2.dispose();
				g.drawRenderedImage(bi, new AffineTransform());
			} else {
				makeScreenShot(g, width, width, false, false, true);
			}

			return PAGE_EXISTS;
		} else {
			return NO_SUCH_PAGE;
		}

	}

	/**
	 * @param out
	 * @throws IOException
     */
	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		// Saving locally delegates entirely to the subclass's SaveProperty.
		SaveProperty(out);
	}

	/**
	 *
	 * @param windowGUI
	 * @param isSelected
     */
	@Override
	public void setCreated(AbstractWindow_GUI windowGUI, boolean isSelected) {
		super.setCreated(windowGUI, isSelected);
		// A selection dialog is attached only when UpdateHelper reports that product as running,
		// and it is built through the overridable createSelectionDialog.
		if (UpdateHelper.Product.isRunningProductEvince()) {
			setSelectionDialog(createSelectionDialog());
		}
	}

	/**
	 * @return if window supports SVG exports.
     */
	public boolean supportSVG() {
		// SVG export is supported by default; a subclass overrides this to refuse it.
		return true;

	}

	/**
	 * @return the String representation of the object.
     */
	@Override
	public String toString() {
		return getGUI_Name();
	}

	@Override
    protected void cleanUpChild() {
		super.cleanUpChild();
		// Clearing the field after cleanUp means a second call skips the popup menu.
		if (plotPopupMenu != null) {
			plotPopupMenu.cleanUp();
			plotPopupMenu = null;
		}
	}

	/**
	 * Hook that lets subclasses supply their own selection dialog.
	 */
	protected PlotSelectionDialog createSelectionDialog() {
		return new PlotSelectionDialog(this);
	}

	protected boolean handleDirectPrintout() {
		return true;
	}

	/**
	 * 
	 * Load Init until property.
	 * 
	 * @param in
	 * @param property
	 * @throws IOException
     */
	@Override
    protected AbstractInit loadInit(RandomInputStream in, MapProperty property)
			throws IOException {
		// Returns a PlotInit so that getPlotInit's cast also holds for plots loaded from a stream.
		return new PlotInit(in, property);
	}

	/**
	 *
	 * @param stream
	 * @throws IOException
     */
	abstract protected void SaveProperty(RandomOutputStream stream)
			throws IOException;

}
