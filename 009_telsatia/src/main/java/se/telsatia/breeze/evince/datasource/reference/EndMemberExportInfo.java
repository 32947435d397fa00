/*
 * Writes the current table model as an ENVI ASCII plot file, transposing it on the way: each table
 * row is one spectrum, and each table column becomes one output line. The file starts with a
 * timestamped title line and "Column 1: Wavelength", then one column label per table row. Each
 * data line holds the column's wavelength description followed by that column's value from every
 * row.
 */
package se.telsatia.breeze.evince.datasource.reference;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.dataexport.AbstractExportInfo;

/**
 * The Class EndMemberExportInfo.
 */
public class EndMemberExportInfo extends AbstractExportInfo {

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataexport.AbstractExportInfo#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Spectral library - ENVI ASCII Plot File (*.txt)";
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataexport.AbstractExportInfo#getExt()
	 */
	@Override
	public String getExt() {
		return "txt";
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.dataexport.AbstractExportInfo#SaveNow(se.telsatia.map.common.progress.ProgressManager)
	 */
	@Override
	protected void SaveNow(ProgressManager progressManager) {

		try {
			int rows = model.getRowCount();
			int cols = model.getColumnCount();
			progressManager.setMaximumAndReset(rows);

			// Uses ISO-8859-1 encoding, and the try-with-resources block closes the writer even
			// when writing throws.
			try (PrintWriter out = new PrintWriter(file, StandardCharsets.ISO_8859_1)) {
				out.println("ENVI ASCII Plot File [" + new Date() + "]");
				out.println("Column 1: Wavelength");

				// Labels start at 2 because column 1 is the wavelength; for example, three rows
				// give labels "Column 2" to "Column 4".
				int i = 2;
				for (int r = 0; r < rows; r++)
					out.println("Column " + i++ + ": "
							+ model.getColumnDescriptionSorted(r, 0));

				for (int x = 0; x < cols; x++) {
					out.print("   ");
					// The description at position 0 of column x is the wavelength written first on
					// each line.
					out.print(model.getRowDescription(0, x)); // wavelength

					for (int y = 0; y < rows; y++) {
						out.print("   ");
						
						// Cells that do not parse to a number are written as 0, so every line
						// keeps rows plus one fields.
						Double d = SimpleTableModel.parseObject(model.getValueAt(y, x));
						if (d != null)
							out.print(RtDataFormat.toString(d));
						else
							out.print(0);
					}
					out.println();
				}
			}
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked exception because SaveNow declares no
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
