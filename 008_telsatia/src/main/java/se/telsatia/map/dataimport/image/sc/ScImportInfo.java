/*
 * Registers the .sc extension with the import framework. It supplies the file-filter description,
 * marks the format as multi-layer and creates an ScImportPanel, whose ScDataSource does the actual
 * reading. The preview parses headers only and renders the image size as an HTML table. On any
 * failure it falls back to the default preview.
 */
package se.telsatia.map.dataimport.image.sc;

import java.io.File;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class ScImportInfo extends AbstractImportInfo {

	/**
	 * The extension is given without the dot, and this public array is shared by every caller.
	 */
	public static final String[] extArray = new String[] { "sc" };
	public static final String DESCRIPTION = "Telops Files (*.sc)";

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public String[] getExt() {
		return extArray;
	}

	@Override
	public boolean requireHeaderFile() {
		return false;
	}

	@Override
	public boolean supportCalibration() {
		return false;
	}

	@Override
	public boolean supportDataSource() {
		return false;
	}

	@Override
	public String toString() {
		return "SC";
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pm, final ImportInterface importObject)
			throws Exception {
		return new ScImportPanel(importObject);
	}

	@Override
	public boolean isMultiLayer() {
		return true;
	}

	@Override
	public String getPreviewDescription(final File file) {
		try {
			// With data false no pixel cube is allocated, so the preview pays only for the header
			// reads. A file with no data payload returns null, and the resulting exception also
			// lands in the fallback.
			ScDataSource.ScImage image = ScDataSource.parse(ProgressManager.createEmpty(), file, false);
			StringBuffer sb = new StringBuffer();
			sb.append("<html><body><b>");
			sb.append(jopensaveDialog.getFileName(file));
			sb.append("</b><br>");

			sb.append("<table cellpadding=\"0\">");
			addRow(sb, "Pixels", image.width);
			addRow(sb, "Lines", image.height);
			addRow(sb, "Bands", image.numBands);

			sb.append("</table>");

			return sb.toString();
		} catch (Exception ex) {
			// Any parse failure, including the RuntimeException that parse throws, shows the
			// generic preview instead.
			return super.getPreviewDescription(file);
		}
	}

	/**
	 * Integer sizes widen to double and are formatted by NiceDataFormat before they are appended.
	 */
	private void addRow(final StringBuffer sb, String name, double value) {
		addRow(sb, name, NiceDataFormat.toString(value));
	}

	/**
	 * Each call appends one two-cell table row in a size-3 font.
	 */
	private void addRow(final StringBuffer sb, String name, final String value) {
		sb.append("<tr><td><font size=\"3\">");
		sb.append(name);
		sb.append("</font></td><td><font size=\"3\">");
		sb.append(value);
		sb.append("</font></td></tr>");
	}

}
