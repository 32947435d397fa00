/*
 * Builds the right-click menu for plot panels and carries out the export actions behind it:
 * copying to the clipboard, saving as PNG, JPEG, TIFF, GIF or SVG, and printing. Menu items call
 * the static helpers. These take an image from an AbstractPlot or an ImageSaveCallback through
 * makeBufferedImageScreenShot at a chosen width and height. The image then goes to a per-format
 * writer chosen by the extension of the selected file filter. Layout plots also get template
 * entries that load or store the layout's script through ScriptManager. An instance holds only the
 * plot it was built for, and cleanUpChild drops that reference.
 */
package se.telsatia.map.plot;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.TIFFTranscoder;

import se.telsatia.map.com.bitmap.BmpEncoder;
import se.telsatia.map.com.gif.GifEncoder;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.ExtensionFilter;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class PlotPopupMenu extends CleanUpClass implements ClipboardOwner {

	/**
	 * Used by the format writers when the file cannot be written, so the user sees the full path
	 * that failed; errors not tied to I/O go to ErrorHandler instead.
	 */
	private static void saveFailed(File file) {
		JOptionPane.showMessageDialog(Main_GUI.get(),"Failed to save " + file.getAbsolutePath() + "\n" +
				"Please check file write permission or the chosen save path.",
				"Failed to save file", JOptionPane.ERROR_MESSAGE);
	}
	
	private AbstractPlot myPanel;
	
	public PlotPopupMenu(AbstractPlot panel) {
		myPanel = panel;
	}

	public void addToWindowPopup(final AbstractPlot plot,final JPopupMenu popupMenu) {
		
	    // Only layout plots get template entries; the plot name with its spaces removed is used as
	    // the script sub type, so templates saved here are the ones Apply Template lists for the
	    // same kind of plot.
	    if(myPanel instanceof AbstractPlotLayout){
	    	PlotInit plotInit = myPanel.getPlotInit();
			final DataTreeInterface cluster = plotInit.getDataTreeInterface();
			final String plotName = EvinceScriptCommands.removeSpace(plotInit.plotName);
			CMenu applyTemplate = new CMenu("Apply Template", true);
			ScriptManager.addScriptToMenu(applyTemplate, myPanel, cluster, "plot", plotName);
			popupMenu.add(applyTemplate);
			popupMenu.add(new CMenuItem("Save As Template",true)
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					String templateName = JOptionPane.showInputDialog(myPanel, "Enter template name:");
					// A cancelled input dialog returns null, and an empty name is skipped too, so
					// neither case writes a script file.
					if (templateName != null && templateName.length() > 0) {
						ScriptFile sf = new ScriptFile();
						sf.setName(templateName);
						sf.setScriptInfo("Plot Template");
						sf.setType("plot");
						sf.setSubType(plotName);
						sf.setScript(((AbstractPlotLayout)myPanel).getMainWindow().getScript(true));
						ScriptManager.saveScriptFile(sf);
					}
				}
			});
			popupMenu.addSeparator();
	    }
	    
		CMenuItem item = new CMenuItem("Copy Plot to Clipboard",true)
		{
			public void actionPerformed(ActionEvent e) {
				// The dialog starts from the panel's current on-screen size, and the image is only
				// rendered and copied if the user confirms.
				ResolutionDialog dialog = new ResolutionDialog(myPanel.getWidth(), myPanel.getHeight(), "Copy");
				if (dialog.showModal()) {
					copyToClipboard(myPanel.makeBufferedImageScreenShot(dialog.getResolutionWidth(), dialog.getResolutionHeight(), dialog.isIncludeSelection()));
				}
			}
		};
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		popupMenu.add(item);
		
		ImageIcon icon5 = new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png"));
		popupMenu.add(new CMenuItem("Save As...",icon5)
		{
			public void actionPerformed(ActionEvent e) {
				// Passing null leaves no file name preselected in the save dialog.
				showSaveDialog(plot, null);
			}
		});
		
		popupMenu.addSeparator();

		popupMenu.add(new CMenuItem("Properties",true)
		{
			public void actionPerformed(ActionEvent e) {
				myPanel.showProperties();
			}
		});
    
	}

	@Override
	public void cleanUpChild() {
		// Dropping the plot reference keeps this menu from holding the panel after cleanup.
		myPanel = null;
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	public static void copyToClipboard(AbstractPlot callback) {
		// Uses the plot's current on-screen size and always includes the selection.
		copyToClipboard(callback.makeBufferedImageScreenShot(callback.getWidth(), callback.getHeight(), true));
	}
	
	public static void copyToClipboard(ImageSaveCallback callback, int width, int height, boolean includeSelection) {
		copyToClipboard(callback.makeBufferedImageScreenShot(width, height, includeSelection));
	}

	public static void copyToClipboard(BufferedImage screenShot) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
	    Clipboard clipboard = toolkit.getSystemClipboard();
	    // The owner argument is null, so no ownership callback is registered for this copy.
	    clipboard.setContents(new ImgSel(screenShot), null);
	}
	
	public static void showSaveDialog(final AbstractPlot plot, String defaultF) {
		// Adapts the plot to ImageSaveCallback so the generic dialog can ask for either SVG or a
		// bitmap of any size; askRes is true, so the resolution panel is shown.
		showSaveDialog(IniManager.getMainFrame(),defaultF, plot.supportSVG(), plot.getWidth(), plot.getHeight(), true, new ImageSaveCallback() {
			
			@Override
			public void saveSVG(File file) {
				PlotPopupMenu.saveSVG(plot.makeSVGScreenShot(), file);
			}
			
			@Override
			public BufferedImage makeBufferedImageScreenShot(int width, int height, boolean includeS) {
				return plot.makeBufferedImageScreenShot(width, height, includeS);
			}
		});
	}
	
	public static void showSaveDialog(final Frame frame, String defaultFile, boolean supportSVG, final int width, final int height, boolean askRes, ImageSaveCallback callback) {
		
			jopensaveDialog fc = new jopensaveDialog("Save image",IniManager.getMainFrame());
			fc.addExtension("png", "PNG Image (*.png)");
			fc.addExtension("jpg", "JPEG Image (*.jpg)");
			// SVG is offered only when the caller says the source can produce vector output.
			if(supportSVG)
				fc.addExtension("svg", "Scalable Vector Graphics (*.svg)");
			fc.addExtension("tiff", "TIFF Image (*.tiff)");
			fc.addExtension("gif", "GIF Image (*.gif)");

			// The chooser opens in the stored work directory, and after a confirmed save the
			// chosen directory is written back to the same slot, so the next save starts there.
			fc.setCurrentDirectory(IniManager.getWorkDir((byte) 2));
			if(defaultFile != null)
				fc.setSelectedFile(new File(defaultFile));
			ResolutionDialog.ResolutionPanel resPanel = null;
			if (askRes) {
				resPanel = new ResolutionDialog.ResolutionPanel(width, height);
				fc.setPreview(resPanel, false);
			}
			if(fc.saveshow())
			{
				IniManager.setWorkDir((byte) 2, fc.getCurrentDirectory());
				File f = fc.getSelectedFile();
				fc.setCurrentDirectory(IniManager.getWorkDir((byte) 2));
				// The format comes from the selected filter, not from the typed name, so choosing
				// the JPEG filter and typing plot.png still writes JPEG data.
				String extension = ((ExtensionFilter) fc.getFileFilter()).getExtension(0);
				// SVG bypasses the bitmap path and is written by the callback as vector output.
				if ("svg".equals(extension)) {
					callback.saveSVG(f);
				}
				else if (resPanel != null) {
					save(callback.makeBufferedImageScreenShot(resPanel.getResolutionWidth(), resPanel.getResolutionHeight(), resPanel.isIncludeSelection()),
							f, extension);
				}
				else {
					save(callback.makeBufferedImageScreenShot(width, height, true),
							f, extension);
				}
			}
	}

	public static void save(BufferedImage image, File outputFile, String extension) {
		// An extension matching none of these branches, such as svg, writes nothing here; SVG is
		// handled earlier by showSaveDialog.
		if ("jpg".equals(extension)) {
			saveJPEG(image, outputFile);
		}	
		else if ("tiff".equals(extension)) {
			saveTIFF(image, outputFile);
		}
		else if ("png".equals(extension)) {
			savePNG(image, outputFile);
		}
		else if ("gif".equals(extension)) {
			saveGIF(image, outputFile);
		}
	}

    public static void saveBMP(Image myPlot, File newName) {

		try{
			new BmpEncoder().saveBitmap(newName, myPlot, 578, 458);
		}
		catch(IOException ie){
			saveFailed(newName);
		}
		catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}
    
    public static void saveGIF(BufferedImage image, File outputFile) {
		try{
			// GIF needs an indexed palette, so the image is first redrawn into a TYPE_BYTE_INDEXED
			// copy; GifEncoder's ColorException is reported below as too many colours.
			BufferedImage gifBI = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
			Graphics graphics = gifBI.getGraphics();
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			GifEncoder asdf=new GifEncoder(gifBI);
			FileOutputStream out = new FileOutputStream(outputFile);
			asdf.Write(out);
			out.close();
		}
		catch (GifEncoder.ColorException ce) {
			JOptionPane.showMessageDialog(IniManager.getMainFrame(),"The plot contains too many colors for this format! A GIF can only contain 256 colors.",ce.getMessage(),JOptionPane.ERROR_MESSAGE);
		}
		catch(IOException ie){
			saveFailed(outputFile);
		}
		catch (AWTException e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

	public static void saveJPEG(BufferedImage image, File outputFile) {
		try{
			// JPEG has no alpha channel, so the image is drawn onto an RGB copy with a white
			// background; transparent areas come out white.
			BufferedImage jpegBI = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D imageGraphics = jpegBI.createGraphics();
			imageGraphics.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), Color.WHITE, null);
			imageGraphics.dispose();
			JPEGImageWriteParam writeParam = new JPEGImageWriteParam(null);
			writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Explicit compression mode is needed for the quality setting to apply; 1.0 is the
			// highest JPEG quality.
			writeParam.setCompressionQuality(1.0f);
			final ImageWriter imagewriter = ImageIO.getImageWritersBySuffix("jpg").next();
			FileImageOutputStream out = new FileImageOutputStream(outputFile);
			imagewriter.setOutput(out);
			imagewriter.write(null, new IIOImage(jpegBI, null, null), writeParam);
			imagewriter.dispose();
			out.close();
		}
		catch(IOException ie){
			saveFailed(outputFile);
		}
	}

	public static void savePNG(BufferedImage image, File newName) {
		try{
			// PNG keeps alpha, so the image is written unchanged; any exception here is reported
			// as a failed save.
			ImageIO.write(image, "png", newName);
		}
		catch(Exception ie){
			saveFailed(newName);
		}
	}

	public static void saveSVG(SVGGraphics2D plot, File outputFile) {
		// The system property useCss defaults to "true"; any other value makes Batik write styling
		// as SVG presentation attributes instead of CSS style attributes.
		String cssProp = System.getProperty("useCss", "true");
		boolean useCss = cssProp.equalsIgnoreCase("true");

		try{
			FileOutputStream svgout = new FileOutputStream(outputFile);
			// The SVG text is written as UTF-8.
			plot.stream(new OutputStreamWriter(svgout, StandardCharsets.UTF_8), useCss);
			svgout.close();
		}
		catch(SVGGraphics2DIOException sgie){
			ErrorHandler.logAndShowEvinceErrorDialogForException(sgie);
		}
		catch(UnsupportedEncodingException uee) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(uee);
		}
		catch(IOException ie){
			saveFailed(outputFile);
		}
	}

	public static void saveTIFF(BufferedImage image, File outputFile) {
		try{
			FileOutputStream out = new FileOutputStream(outputFile);
			TIFFTranscoder trans = new TIFFTranscoder();
			// writeImage encodes the existing bitmap straight to TIFF, with no SVG input to
			// transcode.
			trans.writeImage(image, new TranscoderOutput(out));
			out.close();
		}
		catch(IOException ie){
			saveFailed(outputFile);
		}
		catch (TranscoderException te) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(te);
		}
	}


	/**
	 * Printable that puts one image on a single page, scaled to fit the imageable area with its
	 * aspect ratio kept, and centred.
	 */
	public static class ImagePrinter implements Printable {

		private final BufferedImage image;

		public ImagePrinter(BufferedImage image) {
			this.image = image;
		}

		public int print(Graphics graphics, PageFormat pageFormat,int pageIndex) throws PrinterException {
			
			// Only page 0 exists, so returning NO_SUCH_PAGE for later indices ends the job after
			// one page.
			if (pageIndex != 0) {
				return(Printable.NO_SUCH_PAGE);
			}
			
			Graphics2D g2d=(Graphics2D)graphics;
			
			// Taking the smaller ratio keeps the aspect ratio: a 500x700 imageable area and a
			// 1000x500 image give min(0.5, 1.4) = 0.5, so the image is drawn at 500x250.
			double factor = Math.min(pageFormat.getImageableWidth() / image.getWidth(),pageFormat.getImageableHeight() / image.getHeight());
			int width = (int)(image.getWidth() * factor);
			int height = (int)(image.getHeight() * factor);
			
			// Centres the scaled image: continuing the example, the y offset is imageableY + (700
			// - 250) / 2 = imageableY + 225.
			double pagex0 = pageFormat.getImageableX() + (pageFormat.getImageableWidth() - width) / 2.0;
			double pagey0 = pageFormat.getImageableY() + (pageFormat.getImageableHeight() - height) / 2.0;
			
			g2d.drawImage(image,(int)pagex0,(int)pagey0,width,height, null);

			return Printable.PAGE_EXISTS;
		}
	}
	
	public static void printImage(AbstractPlotLayout plotLayout) {
		printImage(plotLayout.makeBufferedImageScreenShot(plotLayout.getWidth(), plotLayout.getHeight(), true));
	}
	
	public static void printImage(BufferedImage image) {
		PrinterJob printJob = PrinterJob.getPrinterJob();
		printJob.setJobName(UpdateHelper.Product.getFullname());
		printJob.setPrintable(new ImagePrinter(image));
		// Cancelling the print dialog skips printing; print failures are only logged, with no
		// dialog shown.
		if (printJob.printDialog()) {
			try {
				printJob.print();
			} catch (PrinterException e) {
				Logg.error("Printing error", e);
		    }
		}	
	}
		
	/**
	 * What showSaveDialog needs from an image source: write SVG to a file, or render a bitmap at a
	 * given size with or without the selection.
	 */
	public interface ImageSaveCallback {
		
		public void saveSVG(File file);
		public BufferedImage makeBufferedImageScreenShot(int widthValue, int heightValue,boolean includeSelection) ;
	}
	
	/**
	 * Panels implementing this draw themselves for createImageWithLegend instead of being painted
	 * with paint.
	 */
	public interface ITakeScreenshot {
		public void takeScreenshot(Graphics2D g);
	}
	
	/**
	 * Places the plot on the left and the panel on the right at the same height. A plot under 500
	 * px tall is first scaled up to 500, and w1 holds that height while w2 holds the width.
	 * Example: a 400x300 plot gives scale 1.667, w1 500 and w2 666; a 100x250 panel then gets
	 * scale 2 and h 500, so the image is 866x500.
	 */
	public static BufferedImage createImageWithLegend(JPanel panel, BufferedImage plot) {
		boolean resize = (plot.getHeight() < 500);
		double scale = 1;
		int w1 = plot.getHeight();
		int w2 = plot.getWidth();
		if (resize) {
			scale = (double) 500 / plot.getHeight();
			w1 = (int) (plot.getHeight() * scale);
			w2 = (int) (plot.getWidth() * scale);
		}
		scale = (double) w1 / panel.getHeight();
		int h = (int) (panel.getHeight() * scale);
		// The width adds the scaled panel width, rounded up; the height is the larger of the two
		// parts, and each part is centred vertically within it.
		BufferedImage img = new BufferedImage(w2 + (int) Math.ceil(panel.getWidth() * scale), Math.max(h, w1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)img.getGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

		if (resize) {
			g.drawImage(plot.getScaledInstance(w2, w1, BufferedImage.SCALE_SMOOTH), 0, img.getHeight()/2 - w1/2, null);
		}
		else {
			g.drawImage(plot, 0, img.getHeight()/2 - plot.getHeight()/2, null);
		}
		// Translating and then scaling lets the panel draw in its own coordinates while landing to
		// the right of the plot at the matching size.
		g.translate(w2, img.getHeight()/2 - h/2);
		g.scale(scale, scale);
		if (panel instanceof ITakeScreenshot) {
			((ITakeScreenshot)panel).takeScreenshot(g);
		}
		else {
			panel.paint(g);
		}
		g.dispose();
		return img;
	}
}
