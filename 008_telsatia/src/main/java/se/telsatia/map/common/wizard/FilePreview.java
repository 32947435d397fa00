/*
 * Shows a file chooser preview: a scaled image above a scrolling HTML description of the chosen
 * file. configure clears the image, shows a bold file-name header at once, and starts a loader
 * thread that builds the full description and reads the preview image. Each result is handed to
 * the event thread and applied only while that loader is still held in the thread field. That
 * field also tells paint which placeholder to draw: "Loading image" while it is set, "Not
 * available" once it is cleared with no image.
 */
package se.telsatia.map.common.wizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.opensave.PreviewInterface;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.main.script.LoadHelper;

public class FilePreview extends CleanUpPanel implements PreviewInterface {
	private class ExamplePanel extends JPanel {
		public ExamplePanel() {
			setBorder(EvinceBorderFactory.createEvinceBorder("Preview"));
			setPreferredSize(new Dimension(200, 200));
			setMinimumSize(new Dimension(200, 200));
		}

		/**
		 * paint
		 *
		 * @param g Graphics
		 */
		public void paint(Graphics g) {
			super.paint(g);
			double w = getWidth();
			double h = getHeight();
			if (image == null) {
				g.setColor(Color.darkGray);
				// The placeholder depends on the loader field: set means a load is pending, null
				// means none is running or the last one found no image. The text is centred
				// horizontally and its baseline sits half a font height below the middle.
				String s = thread != null ? "Loading image" : "Not available";
				FontMetrics fm = g.getFontMetrics();
				g.drawString(s, (int)(w / 2 - fm.stringWidth(s) / 2), (int)(h / 2 +
					fm.getHeight() / 2));
			}
			else {
				int height = image.getHeight(null);
				int width = image.getWidth(null);
				// The image is fitted by the tighter of the two ratios, shrunk to 80%, and drawn
				// 10% in from the top-left corner. For a 200x200 panel and a 400x100 image the
				// ratios are 0.5 and 2, so zoom is 0.4 and it is drawn 160x40 at (20, 20).
				double zoom1 = w / width;
				double zoom2 = h / height;
				double zoom = Math.min(zoom1, zoom2);
				double spaceCoeff = 0.8;
				zoom *= spaceCoeff;
				g.drawImage(image, (int)(w * 0.1),
					(int)(h * 0.1),
					(int)(width * zoom), (int)(height * zoom), null);
			}
		}
	}

	private final JEditorPane textAreaNotes = new JEditorPane();
	private final ExamplePanel previewPanel = new ExamplePanel();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Image image = null;
	private Thread thread;

	/**
	 * FilePreview
	 */
	public FilePreview() {
		super(new GridBagLayout());
		setOpaque(false);
		textAreaNotes.setFont(new java.awt.Font("Dialog", Font.PLAIN, 11));
		textAreaNotes.setOpaque(false);
		textAreaNotes.setEditable(false);
		textAreaNotes.setContentType("text/html");
		JScrollPane textScroll = new JScrollPane();
		textScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		textScroll.setBorder(EvinceBorderFactory.createEvinceBorder("Description"));
		textScroll.setOpaque(false);
		textScroll.getViewport().setOpaque(false);
		textScroll.setPreferredSize(new Dimension(200, 250));
		textScroll.setMinimumSize(new Dimension(200, 250));
		textScroll.getViewport().add(textAreaNotes, null);

		JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitter.setTopComponent(previewPanel);
		splitter.setBottomComponent(textScroll);
		add(splitter, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * configure
	 */
	public void configure(final File file) {
		// Dropping the old image first makes paint show a placeholder until the new loader
		// delivers, so the previous file's picture never lingers.
		image = null;
		// An earlier loader is interrupted and dropped; its results are discarded once it is no
		// longer the current loader.
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		if (file != null) {
			final String fileName = jopensaveDialog.getFileName(file);
			textAreaNotes.setText(formatDescription("<html><body><b>" + formatDescription(fileName) +
				"</b><br>"));

			String extension = formatDescription(file.isFile() ? jopensaveDialog.getFileExtension(
				file).toLowerCase() : null);
			final AbstractImportInfo info = LoadHelper.getImportInfo(extension, file);
			// Text and image are built off the calling thread because description, size and
			// preview lookups may touch the disk; the text pane and image are updated on the event
			// thread.
			thread = new Thread(() -> {
				// The loader keeps its own identity so the later event-thread tasks can compare it
				// with the field. This body does not test the interrupt flag, so a replaced loader
				// still runs to the end, and only that comparison keeps its results out.
				final Thread loader = Thread.currentThread();
				String desc = info.getPreviewDescription(file);
				String htmlText = "";
				// Without a preview description, the text starts with the same bold file-name
				// header shown before loading.
				if (formatDescription(desc) != null) {
					htmlText += formatDescription(desc);
				}
				else {
					htmlText += ("<html><body><b>" + formatDescription(fileName) +
						"</b><br>");
				}
				htmlText += ("<br><font size=\"3\">");
				htmlText += ("<b>Modified:</b> " + sdf.format(new Date(file.lastModified())) +
					"<br>");
				// The size is that of the data file the import info names, which may differ from
				// the chosen file; the line is left out when that is null or not a regular file.
				File sizeFile = info.getPreviewDataFile(file);
				if (sizeFile != null && sizeFile.isFile()) {
					htmlText += ("<b>Size:</b> " + UpdateHelper.formatSize(sizeFile.length()) +
						"<br>");
				}
				htmlText += ("</font></body></html>");

				final String text = formatDescription(htmlText);
				// The text is posted before the image is read, so the description appears while
				// the image is still loading.
				SwingUtilities.invokeLater(() -> {
					if (thread == loader) {
						textAreaNotes.setText(text);
						textAreaNotes.setCaretPosition(0);
					}
				});

				final Image loaded = loadImage(info.getPreviewFile(file));

				SwingUtilities.invokeLater(() -> {
					if (thread == loader) {
						image = loaded;
						// Clearing the field ends the loading state, so paint now draws the image
						// or, when loadImage gave null, "Not available".
						thread = null;
						previewPanel.repaint();
					}
				});
			});
			thread.start();
		}
		else {
			textAreaNotes.setText("");
		}
		previewPanel.repaint();
	}

	/**
	 * Null passes through unchanged; a 12000-character string comes back as its first 10000
	 * characters plus "...", 10003 in all.
	 */
	private String formatDescription(String s) {
		// Limit preview text to 10000 characters
		if (s != null && s.length() > 10000) {
			s = s.substring(0, 10000) + "...";
		}
		return s;
	}

	protected void cleanUpChild() {}

	private BufferedImage loadImage(File file) {
		// Gives null when the file is null or missing, and also when reading fails, because every
		// exception from opening, decoding or post-processing is swallowed. The stream is closed
		// in the finally block either way, and only a failure to close is reported.
		if (file != null && file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				BufferedImage image = ImageIO.read(in);
				ImageResource.makeTransparent(image, Color.white, null);
				return image;
			}
			catch (Exception e) {
				// Ignore
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
						ErrorHandler.logAndReportException(e);
					}
				}
			}
		}
		return null;
	}
}
