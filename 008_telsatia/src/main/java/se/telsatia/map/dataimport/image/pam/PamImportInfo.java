/*
 * Registers PAM-family files (pam, pgm, ppm, pnm) for import: it supplies the file-filter
 * extensions and description, marks the format as multi-layer, creates a PamImportPanel for the
 * import step, and builds an HTML preview from a file's header. The preview relies on
 * PamDataSource.parse and falls back to the base class preview on any error.
 */
package se.telsatia.map.dataimport.image.pam;

import java.io.File;
import java.util.Map;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class PamImportInfo extends AbstractImportInfo {
	public static final String[] extArray = { "pam", "pgm", "ppm", "pnm" };

	public static final String DESCRIPTION = "PAM Files (*.pam, *.pgm, *.ppm, *.pnm)";

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public String[] getExt() {
		return extArray;
	}

	/**
	 * Convert name to a user presentable name.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return "PAM";
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager progressManager, final ImportInterface importInterface)
			throws Exception {
		return new PamImportPanel(importInterface);
	}

	@Override
	public boolean isMultiLayer() {
		return true;
	}

	@Override
	public String getPreviewDescription(File path) {
		try {
			// With loadData false no pixels are read, but depth is still raised to what the bytes
			// after the header allow, e.g. a 100x50 8-bit image with 15000 data bytes shows 3
			// bands.
			PamDataSource.PAMImage image = PamDataSource.parse(ProgressManager.createEmpty(), path, false);
			StringBuffer desc = new StringBuffer();
			desc.append("<html><body><b>");
			desc.append(jopensaveDialog.getFileName(path));
			desc.append("</b><br>");
			desc.append("<table cellpadding=\"0\">");
			addRow(desc, "Pixels", image.width);
			addRow(desc, "Lines", image.height);
			addRow(desc, "Bands", image.depth);
			addRow(desc, "Max", image.maxVal);

			// Metadata is a sorted map, so extra P7 header keys are listed alphabetically; P5
			// headers add none.
			for (Map.Entry<String, String> e : image.metadata.entrySet()) {
				addRow(desc, e.getKey(), e.getValue());
			}
			desc.append("</table>");
			return desc.toString();
		} catch (Exception ex) {
			return super.getPreviewDescription(path);
		}
	}

	/**
	 * Adds the row.
	 *
	 * @param desc  the desc
	 * @param name  the name
	 * @param value the value
	 */
	private void addRow(StringBuffer desc, String name, double value) {
		// Int header fields widen to double here and are formatted by NiceDataFormat.
		addRow(desc, name, NiceDataFormat.toString(value));
	}

	/**
	 * Adds the row.
	 *
	 * @param desc  the desc
	 * @param name  the name
	 * @param value the value
	 */
	private void addRow(StringBuffer desc, String name, String value) {
		desc.append("<tr><td><font size=\"3\">");
		desc.append(name);
		desc.append("</font></td><td><font size=\"3\">");
		desc.append(value);
		desc.append("</font></td></tr>");
	}

}
