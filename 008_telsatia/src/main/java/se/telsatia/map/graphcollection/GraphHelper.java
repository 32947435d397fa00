/*
 * Exports the graph shown in an mxGraphComponent to a file. showSaveDialog lets the user pick a
 * file and filter, asks whether the background should be transparent, and passes the file's
 * extension to saveGraph. saveGraph then picks the writer: SVG, VML, HTML, encoded model XML, or a
 * raster image through ImageIO. Any failure during the save is logged and shown in an error
 * dialog.
 */
package se.telsatia.map.graphcollection;

import com.mxgraph.canvas.mxICanvas;
import com.mxgraph.canvas.mxSvgCanvas;
import com.mxgraph.io.mxCodec;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxCellRenderer;
import com.mxgraph.util.mxDomUtils;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.mxXmlUtils;
import com.mxgraph.view.mxGraph;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.ExtensionFilter;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.IniManager;

public class GraphHelper {

	/**
	 * Saves the current graph to the specified file in the specified format.
	 * 
	 * @param graphComponent
	 *            mxGraphComponent that contains the graph
	 * @param file
	 *            File to save the graph to.
	 * @param format
	 *            Format of the file, such as png, gif, svg, mxe,
	 *            xml, html and txt.
	 * @param vml
	 *            Specifies if VML should be used.
	 * @param transparent
	 *            Specifies if the background should be transparent.
	 * @throws IOException
	 */
	public static void saveGraph(mxGraphComponent graphComponent, File file, String format, boolean vml, boolean transparent)
			throws IOException {
		mxGraph graph = graphComponent.getGraph();
		// Stays null for a transparent PNG or GIF, so the image is rendered without a background
		// fill.
		Color bg = null;
		String filename = file.getAbsolutePath();

		// SVG is tested before vml, so an .svg file is written as SVG even when vml is true.
		if (format.equalsIgnoreCase("svg")) {

			// Renders the whole graph at scale 1 into a new SVG document whose size the factory
			// receives from the renderer.
			mxSvgCanvas canvas = (mxSvgCanvas) mxCellRenderer
					.drawCells(
							graph,
							null,
							1,
							null,
							new mxCellRenderer.CanvasFactory() {
								public mxICanvas createCanvas(int width, int height) {
									mxSvgCanvas canvas = new mxSvgCanvas(mxDomUtils.createSvgDocument(width, height));

									canvas.setEmbedded(true);
									return canvas;
								}
							});

			mxUtils.writeFile(mxXmlUtils.getXml(canvas.getDocument()), filename);
		} else if (vml) {
			// VML is chosen by the dialog's filter, not the extension, and takes precedence over
			// every format except SVG.
			Document doc = mxCellRenderer.createVmlDocument(graph, null, 1, null, null);

			Element root = doc.getDocumentElement();
			String xml = mxXmlUtils.getXml(root);

			mxUtils.writeFile(xml, filename);
		} else if (format.equalsIgnoreCase("html")) {
			Document doc = mxCellRenderer.createHtmlDocument(graph, null, 1, null, null);

			Element root = doc.getDocumentElement();
			String xml = mxXmlUtils.getXml(root);

			mxUtils.writeFile(xml, filename);
		} else if (format.equalsIgnoreCase("mxe") || format.equalsIgnoreCase("xml")) {
			// Both mxe and xml save the encoded graph model rather than a drawing, so the file
			// holds the model's cells and their values.
			mxCodec codec = new mxCodec();
			Node node = codec.encode(graph.getModel());

			mxUtils.writeFile(mxXmlUtils.getXml(node), filename);
		} else if (!format.equalsIgnoreCase("txt")) {
			// A background is painted unless the format is GIF or PNG and transparency was
			// requested; for example a JPG always gets the component's background colour.
			if (!format.equalsIgnoreCase("gif") && !format.equalsIgnoreCase("png") || !transparent)
				bg = graphComponent.getBackground();

			BufferedImage image = mxCellRenderer.createBufferedImage(graph, null, 1, bg, graphComponent.isAntiAlias(),
					null, graphComponent.getCanvas());

			// createBufferedImage can return null, and then the user sees a message and no file is
			// written.
			if (image != null) {
				ImageIO.write(image, format, new File(filename));
			} else {
				JOptionPane.showMessageDialog(graphComponent, "No Image Data");
			}

		}
	}

	/**
	 * Offers txt, SVG, VML, HTML and every ImageIO reader format as filters, with SVG preselected.
	 */
	static public void showSaveDialog(mxGraphComponent graphComponent) {

		FileFilter selectedFilter = null;
		// Kept in a variable so the chosen filter can be compared by identity; it shares the html
		// extension with the HTML filter, so only identity tells the two apart.
		ExtensionFilter vmlFileFilter = new ExtensionFilter("html",
				"VML File (.html)");

		jopensaveDialog fileChooser = new jopensaveDialog(
				"Choose name for save",
				IniManager.getMainFrame());
		fileChooser.addChoosableFileFilter(new ExtensionFilter("txt", "Graph Drawing File (.txt)"));

		ExtensionFilter svgFileFilter = new ExtensionFilter("svg", "SVG File (.svg)");
		fileChooser.addChoosableFileFilter(svgFileFilter);
		fileChooser.addChoosableFileFilter(vmlFileFilter);
		fileChooser.addChoosableFileFilter(new ExtensionFilter("html", "HTML File (.html)"));

		// ImageIO lists names in several cases, e.g. "png" and "PNG"; lowercasing them into a set
		// leaves one filter per format.
		String[] readerFormats = ImageIO.getReaderFormatNames();

		// Adds all distinct lowercase formats to the file chooser
		Set<String> formats = new HashSet<String>();

		for (String format : readerFormats) {
			formats.add(format.toString().toLowerCase());
		}

		Object[] sortedFormats = formats.toArray();

		for (Object format : sortedFormats){
			fileChooser.addChoosableFileFilter

			(new ExtensionFilter(format.toString(),
					format.toString().toUpperCase() + " File (." + format.toString() + ")"));
		}

		fileChooser.setFileFilter(svgFileFilter);

		if (fileChooser.saveshow()) {
			File file = fileChooser.getSelectedFile();
			FileFilter fileFilter = fileChooser.getFileFilter();

			// The format passed on is the selected file's extension as returned by
			// getFileExtension, so the filter itself matters only for the VML check.
			String fext = jopensaveDialog.getFileExtension(file);
			try {
				boolean vml = (fileFilter == vmlFileFilter);
				// Any answer but Yes, including No, Cancel or closing the dialog, saves with a
				// background.
				int rc = JOptionPane.showConfirmDialog(graphComponent, "Transparent Background");

				boolean transparent = rc == JOptionPane.YES_OPTION;
				saveGraph(graphComponent, file, fext, vml, transparent);
			} catch (Throwable ex) {
				// Catching Throwable means any failure, including an IOException while writing, is
				// logged and also shown to the user.
				ErrorHandler.logAndReportException(ex);
				JOptionPane.showMessageDialog(graphComponent, ex.toString(), "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
