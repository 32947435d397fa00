/*
 * Reads every chosen SPC file into one shared SpcObservations list while the panel is built, and
 * exposes that list as an SpcDataSource table model. For each file, the second header byte decides
 * whether Spc4BReader or Spc4DReader receives the file, the shared list and the name without its
 * extension. Any exception during reading is shown in a warning dialog instead of being thrown. In
 * that case spcModel stays null, so getTableModel then returns null.
 */
package se.telsatia.map.dataimport.spc;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class SpcImportPanel extends AbstractImportPanel {
	private SpcDataSource spcModel;

	public SpcImportPanel(ImportInterface importer) {
		super(importer.getFiles());

		try {
			SpcObservations obvList = readCorrectSPCFormat(importer.getFiles());

			spcModel = new SpcDataSource(obvList, importer.includeFileNames());
		} catch (Exception e) {
			// The dialog includes the exception text only when it is non-empty.
			if (e.getMessage() != null && e.getMessage().length() > 0) {
				JOptionPane
						.showMessageDialog(
								null,
								"Error while trying to open file, file corrupt?"
										+ '\n'
										+ '\n'
										+ "Error returned was: "
										+ e.getMessage(),
								"Error opening file",
								JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null,
						"Error while trying to open file, file corrupt?",
						"Error opening file", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	@Override
	public CellIdentifierModel getTableModel(
			ProgressManager progrepManager, boolean overrideCheck) {
		return spcModel;
	}

	@Override
	public String getType() {
		return "JCAMP Data File";
	}

	@Override
	public boolean hasSettings() {
		return false;
	}

	@Override
	protected void cleanUpChild() {
		spcModel = null;
	}

	protected boolean isMultiLayer() {
		return false;
	}

	protected boolean preLoadData() {
		return false;
	}

	private SpcObservations readCorrectSPCFormat(File[] files)
			throws IOException {
		SpcObservations outputList = new SpcObservations();
		for (File curFile : files) {
			String filename = curFile.getName();

			// Only the last extension is removed, so data.v1.spc becomes data.v1; a name without a
			// dot is kept as it is.
			int index = filename.lastIndexOf(".");
			if (index >= 0) {
				filename = filename.substring(0, index);
			}

			LittleEndianFileReader in = new LittleEndianFileReader(curFile);

			// the second header byte tells which reader handles the file
			byte[] preOpeningHeader = in.readBytes(2);

			switch (preOpeningHeader[1]) {
			case 0x4b:
				// The probe reader is closed before the chosen reader opens the file itself from
				// its File.
				in.close();
				Spc4BReader.readSpc(filename, outputList, curFile);

				break;

			case 0x4d:
				in.close();
				Spc4DReader.readSpc(filename, outputList, curFile);

				break;

			default:
				in.close();
				// An unrecognised byte aborts the whole import, including files already read into
				// the list.
				throw new IOException("Incorrect SPC file format.");
			}

		}
		return outputList;
	}
}
