/*
 * Holds clipboard text captured once at construction and splits it into a grid that backs a
 * preview table. parseData fills pastedData column-first, as pastedData[column][row]. The
 * transpose flag only changes how the table getters and getPastedData index that same array. Both
 * parseData and setTranspose fire a structure change so views rebuild. analyzeDelimiter picks the
 * most frequent character from DELIMITERS to suggest a separator.
 */
package se.telsatia.map.dataimport.raw.paste;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import se.telsatia.map.dataimport.raw.TextImportModel;

public class TextPasteModel extends AbstractTableModel implements
		TextImportModel {

	private String								rawData;
	private String[][]						pastedData;
	private boolean							transpose;

	public TextPasteModel() {
		super();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable contents = clipboard.getContents(this);
		try {
			if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				rawData = (String) contents.getTransferData(DataFlavor.stringFlavor);
			} else {
				rawData = "";
			}
		} catch (IOException | UnsupportedFlavorException e) {
			// On a read failure the exception message becomes the text; if that message is null,
			// parseData later produces a single empty cell.
			rawData = e.getMessage();
		}
	}

	@Override
	public byte analyzeDelimiter(boolean multiDelim) {
		return analyzeDelimiter(multiDelim, Integer.MAX_VALUE);
	}

	@Override
	public byte analyzeDelimiter(boolean multiDelim, int numCols) {
		if (rawData == null) {
			return 0;
		}
		int[] counts = new int[DELIMITERS.length];

		char previous = 0;
		for (int i = 0; i < rawData.length(); i++) {
			char current = rawData.charAt(i);
			// With multiDelim, a run of the same character counts once: in ",,a" only the first
			// comma is counted, provided comma is one of DELIMITERS.
			if (!multiDelim || current != previous) {
				previous = current;
				for (int j = 0; j < counts.length; j++) {
					if (current == DELIMITERS[j]) {
						counts[j]++;
						break;
					}
				}
			}
		}

		int maxDel = 0;
		int max = 0;

		// Strict greater-than keeps the earliest index on ties, and index 0 is returned when no
		// delimiter occurs.
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > max) {
				max = counts[i];
				maxDel = i;
			}
		}

		return (byte) maxDel;
	}

	@Override
	public int getColumnCount() {
		if (pastedData == null || pastedData.length == 0) {
			return 0;
		}
		if (transpose) {
			return pastedData[0].length;
		} else {
			return pastedData.length;
		}
	}

	@Override
	public String getColumnName(int columnIndex) {
		return Integer.toString(columnIndex + 1);
	}

	public String[][] getPastedData() {
		// When transposed, this builds a new row-first copy; otherwise it returns the stored
		// column-first array itself.
		if (transpose && pastedData.length > 0) {
			String[][] transposedData = new String[pastedData[0].length][pastedData.length];
			for (int j = 0; j < pastedData.length; j++) {
				for (int i = 0; i < pastedData[j].length; i++) {
					transposedData[i][j] = pastedData[j][i];
				}
			}
			return transposedData;
		} else {

			return pastedData;
		}
	}

	@Override
	public int getRowCount() {
		if (pastedData == null || pastedData.length == 0) {
			return 0;
		}
		if (transpose) {
			return pastedData.length;
		} else {
			return pastedData[0].length;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (pastedData == null) {
			return "";
		}
		if (transpose) {
			return pastedData[rowIndex][columnIndex];
		} else {
			return pastedData[columnIndex][rowIndex];
		}
	}

	public void parseData(String regExp, int limit, boolean splitOnNewline) {
		if (rawData == null) {
			pastedData = new String[1][1];
			pastedData[0][0] = "";
		} else if (splitOnNewline) {
			pastedData = new String[1][];
			// The whole text becomes one column, with each field as a row.
			pastedData[0] = rawData.split(regExp, limit);
		} else {
			String[] rowData = rawData.split("\n", limit);
			if (rowData.length > 0) {
				// The field count of the first line fixes the number of columns. For
				// "a,b\nc,d\ne,f" split on commas this gives pastedData[2][3], with column 0
				// holding a, c and e. Later lines with fewer fields leave null cells.
				int rows = rowData[0].split(regExp, limit).length;
				pastedData = new String[rows][rowData.length];
				
				for (int j = 0; j < rowData.length; j++) {
					String[] cols = rowData[j].split(regExp, limit);
					// A line with more fields than the first stops parsing: an error dialog is
					// shown, cell [0][0] is overwritten, and cells from earlier lines stay as
					// parsed.
					if (cols.length > pastedData.length) {
						if (pastedData.length > 0 && pastedData[0].length > 0) {
							JOptionPane.showMessageDialog(null, "Error: Data could not be parsed!", "Error parsing data", JOptionPane.ERROR_MESSAGE);
							pastedData[0][0] = "Unrecognized data";
							fireTableStructureChanged();
						}
						return;
					}
					for (int i = 0; i < cols.length; i++) {
						pastedData[i][j] = cols[i];
					}
				}
			}
		}
		fireTableStructureChanged();
	}

	public void setTranspose(boolean trans) {
		this.transpose = trans;
		fireTableStructureChanged();
	}
}
