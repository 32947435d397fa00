/*
 * Registers .sif files with the import framework and creates a SifImportPanel whose SifDataSource
 * performs the import. The preview comes from a header-only parse. It lists width, lines, bands,
 * the maximum value and any metadata entries as HTML table rows. It falls back to the default
 * preview on any failure.
 */
package se.telsatia.map.dataimport.image.sif;

import java.io.File;
import java.util.Map;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public class SifImportInfo extends AbstractImportInfo {

	public static final String[] extArray = new String[] { "sif" };
	public static final String DESCRIPTION = "Sif file format (*.sif)";

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public String[] getExt() {
		return extArray;
	}

	/**
	 * Returns false whatever tree is passed in.
	 */
	@Override
	public boolean supportData(final DataTreeInterface currentTreeFile) {
		return false;
	}

	@Override
	public String toString() {
		return "SIF";
	}

	@Override
	protected AbstractImportPanel createImportPanel(ProgressManager pm, final ImportInterface importObject)
			throws Exception {
		return new SifImportPanel(importObject);
	}

	@Override
	public boolean isMultiLayer() {
		return true;
	}

	@Override
	public String getPreviewDescription(final File file) {
		try {
			// With data false, parse still checks the marker, reads the 512-byte block and derives
			// depth from the file length, but allocates no pixels.
			SifDataSource.SifImage image = SifDataSource.parse(ProgressManager.createEmpty(), file, false);
			StringBuffer sb = new StringBuffer();
			sb.append("<html><body><b>");
			sb.append(jopensaveDialog.getFileName(file));
			sb.append("</b><br>");

			sb.append("<table cellpadding=\"0\">");
			addRow(sb, "Pixels", image.width);
			addRow(sb, "Lines", image.height);
			addRow(sb, "Bands", image.depth);
			// maxval also sets the 1- or 2-byte sample size used when pixels are read.
			addRow(sb, "Max", image.maxval);

			// metadata is a TreeMap, so its rows appear sorted by key.
			for (Map.Entry<String, String> m : image.metadata.entrySet()) {
				addRow(sb, m.getKey(), m.getValue());
			}
			sb.append("</table>");

			return sb.toString();
		} catch (Exception ex) {
			// Any failure, including the RuntimeException that parse throws, shows the generic
			// preview.
			return super.getPreviewDescription(file);
		}
	}

	/**
	 * Numbers widen to double and are formatted by NiceDataFormat.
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
