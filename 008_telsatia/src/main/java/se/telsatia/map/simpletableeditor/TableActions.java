/*
 * Copies tab-separated text between a table and the system clipboard, triggered by keyboard
 * shortcuts bound in the constructor or by popup menu items. Copying builds the text with the
 * static copySelectionToClipboard, optionally adding labels from desc_cols, desc_corn and
 * desc_rows. These label tables must be supplied through setDescriptionTables before the
 * identifier variant is offered. Pasting splits clipboard text into lines and fields and writes
 * them from the selected cell. When the table is a SimpleTable, those writes are bracketed with
 * its matrix update calls.
 */
package se.telsatia.map.simpletableeditor;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.datasettable.table.DataControlTable;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Main_GUI;

public class TableActions implements ActionListener {
	/**
	 * Appends to data without touching the clipboard; with all three description tables null only
	 * values are written, and desc_corn is read only when the other two both have content.
	 */
	private static void copySelectionToClipboard(final StringBuilder data,
			final ExtendScrollTable data_table,
			final ExtendScrollTable desc_rows,
			final ExtendScrollTable desc_cols, final ExtendScrollTable desc_corn) {
		// row and column names are also added
		int ncol = data_table.getSelectedColumnCount();
		int nrow = data_table.getSelectedRowCount();
		// Which rows and columns are requested
		int[] selRow = null;
		int[] selCol = null;

		// get a list of selected columns and rows
		if (ncol > 0 && nrow > 0) // yes selection
		{
			selRow = data_table.getSelectedRows();
			selCol = data_table.getSelectedColumns();
		} else // no, assume everything
		{
			// With no selection, selRow and selCol stay null and positions 0 to n-1 are used
			// directly.
			ncol = data_table.getColumnCount();
			nrow = data_table.getRowCount();
		}

		// differ special case DataControlTable
		if (data_table instanceof DataControlTable) {
			ncol = data_table.getColumnCount();
			selCol = new int[ncol];
			for (int i = 0; i < selCol.length; i++)
				selCol[i] = i;
		}

		// test if selection is continuous
		if (selRow != null && selCol != null) {
			// Rows and columns must each form one unbroken run. Example: selected rows 2, 3, 5
			// give nrow 3 but 5-2 = 3, not 2, so the dialog shows and nothing is appended.
			if (!(
					nrow - 1 == selRow[selRow.length - 1] -
							selRow[0] && nrow == selRow.length) ||
					!(ncol - 1 == selCol[selCol.length - 1] - selCol[0] &&
							ncol == selCol.length)) {
				JOptionPane.showMessageDialog(null, "Invalid Copy Selection",
						"Invalid Copy Selection",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Copy into String
		int samplesPerRow = desc_rows == null ? 0 : desc_rows.getColumnCount();
		int row = desc_cols == null ? 0 : desc_cols.getRowCount();

		// add corner names
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < samplesPerRow; j++) {
				if (j > 0)
					data.append("\t");
				data.append(desc_corn.getValueAt(i, j));
			}
			for (int j = 0; j < ncol; j++) {
				if (samplesPerRow > 0 || j > 0)
					data.append("\t");
				data.append(
						desc_cols.getValueAt(i, selCol != null ? selCol[j] : j));
			}
			data.append("\n");
		}
		// add column names
		if (data_table instanceof DataControlTable && desc_rows != null) {
			TableColumnModel tcm = desc_rows.getTableHeader().getColumnModel();
			for (int i = 0; i < samplesPerRow; i++) {
				if (i > 0)
					data.append("\t");
				data.append(tcm.getColumn(i).getHeaderValue());
			}
			tcm = data_table.getTableHeader().getColumnModel();
			for (int i = 0; i < tcm.getColumnCount(); i++) {
				if (samplesPerRow > 0 || i > 0)
					data.append("\t");
				data.append(tcm.getColumn(i).getHeaderValue());
			}
			data.append("\n");

		}

		// add data
		int colm = 0;
		// colm catches up to i, so each row after the first starts with one newline and the text
		// ends without one.
		for (int i = 0; i < nrow; i++) {
			for (; colm < i; colm++)
				data.append("\n");
			// sample description
			for (int j = 0; j < samplesPerRow; j++) {
				data.append(desc_rows.getValueAt(selRow != null ? selRow[i] : i, j));
				data.append("\t");
			}
			// Tabs are deferred through colm2 and written only before a non-empty value, catching
			// up to its column. Example: values a, empty, c give a, two tabs, c, while a, b, empty
			// give a, one tab, b with no trailing tab.
			int colm2 = 0;
			for (int j = 0; j < ncol; j++) {
				final Object val = data_table.getValueAt(
						selRow != null ? selRow[i] : i, selCol != null ? selCol[j] : j);
				if (val != null) {
					String sVal;
					if (data_table instanceof DataControlTable)
						sVal = ((DataControlTable) data_table).getRenderedValue(val, j);
					else
						sVal = String.valueOf(val);
					if (!(sVal.length() == 0)) {
						for (; colm2 < j; colm2++) {
							data.append("\t");
						}
						data.append(sVal); // append data
					}
				}
			}
		}
	}

	/**
	 * Clipboard used both for reading on paste and writing on copy.
	 */
	private final Clipboard system = Toolkit.getDefaultToolkit()
			.getSystemClipboard();

	private final boolean cancopy;

	private boolean canpaste;

	private final ExtendScrollTable table;

	private ExtendScrollTable desc_rows = null;
	private ExtendScrollTable desc_cols = null;

	private ExtendScrollTable desc_corn;

	public TableActions(final ExtendScrollTable table, final boolean copy,
			final boolean paste) {
		this.table = table;
		cancopy = copy;
		canpaste = paste;

		// Ctrl+Shift+C copies with identifiers, Ctrl+C copies values and Ctrl+V pastes, using the
		// control modifier from Main_GUI; the bindings act only while the table has focus.
		this.table.registerKeyboardAction(this, "CopyWdesc",
				KeyStroke.getKeyStroke(KeyEvent.VK_C,
						Main_GUI.getCntrKey() | ActionEvent.SHIFT_MASK),
				JComponent.WHEN_FOCUSED);
		this.table.registerKeyboardAction(this, "Copy",
				Main_GUI.getCtrlStroke(KeyEvent.VK_C),
				JComponent.WHEN_FOCUSED);
		this.table.registerKeyboardAction(this, "Paste",
				Main_GUI.getCtrlStroke(KeyEvent.VK_V),
				JComponent.WHEN_FOCUSED);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Each command runs only when its capability flag is on; the identifier copy also needs
		// both description tables.
		if (cancopy && e.getActionCommand().compareTo("Copy") == 0)
			copySelectionToClipboard();
		else if (canpaste && e.getActionCommand().compareTo("Paste") == 0)
			copyFromClipboardIntoTable();
		else if (cancopy && desc_rows != null && desc_cols != null &&
				e.getActionCommand().compareTo("CopyWdesc") == 0)
			copySelectionWithDescriptionsToClipboard();
	}

	public void addToPopupMenu(final JPopupMenu popup,
			final boolean additionalCond) {
		// A separator is added only when the popup already holds items and this call adds some.
		if (cancopy || canpaste) {
			if (popup.getSubElements().length > 0)
				popup.addSeparator();
		}
		if (cancopy) {
			// The identifier item is offered only after setDescriptionTables gave row and column
			// label tables.
			if (desc_rows != null && desc_cols != null) {
				popup.add(new CMenuItem("Copy with Identifiers",
						additionalCond) {
					@Override
					public void actionPerformed(final ActionEvent e) {
						copySelectionWithDescriptionsToClipboard();
					}
				});
			}
			popup.add(new CMenuItem("Copy", additionalCond) {

				@Override
				public void actionPerformed(final ActionEvent e) {
					copySelectionToClipboard();
				}
			});
		}
		if (canpaste) {
			popup.add(new CMenuItem("Paste", additionalCond) {

				@Override
				public void actionPerformed(final ActionEvent e) {
					copyFromClipboardIntoTable();
				}
			});
		}
	}

	public void setCanPaste(final boolean b) {
		canpaste = b;
	}

	protected void setDescriptionTables(final ExtendScrollTable desc_rows,
			final ExtendScrollTable desc_cols,
			final ExtendScrollTable desc_corn) {
		this.desc_rows = desc_rows;
		this.desc_cols = desc_cols;
		this.desc_corn = desc_corn;
	}

	/**
	 * Insert Values into a Table
	 */
	private void copyFromClipboardIntoTable() {
		AbstractDataMatrix dc = null;
		// Only a SimpleTable supplies a matrix; other tables get no update bracketing.
		if (table instanceof SimpleTable)
			dc = ((SimpleTable) table).getMatrix();
		final int row = table.getSelectedRow();
		final int col = table.getSelectedColumn();

		// Without a selected anchor cell nothing is pasted.
		if (row < 0 || col < 0)
			return;
		if (dc != null)
			dc.beginCalculations();

		try {
			final String clboardContents = (String) system.getContents(this)
					.getTransferData(
							DataFlavor.stringFlavor);
			final String[] lines = clboardContents.split("\n");
			for (int i = row; i < row + lines.length; i++) {
				// Fields split on each single space or tab, and commas become dots, so 1,5 is
				// written as 1.5; adjacent separators yield empty fields written as empty text.
				final String[] fields = lines[i - row].split("[ \t]");
				for (int j = col; j < col + fields.length; j++) {
					final String sval = fields[j - col].replace(",", ".");
					if (dc != null)
						dc.beginUpdate(i, j);
					// Cells past the table's edge are skipped, though the matrix is still told
					// about them.
					if (i < table.getRowCount() && j < table.getColumnCount())
						table.setValueAt(sval, i, j);
				}
			}
		} catch (final IOException | UnsupportedFlavorException e) {
		}
		// Also runs after a caught clipboard error, so the bracket opened above is closed.
		if (dc != null) {
			dc.endUpdate();
			dc.endCalculations();
		} else if (table.getModel() instanceof ExtendTableModel) {
			((ExtendTableModel) table.getModel()).fireTableDataChanged();
		}
	}

	// simple version without row and column names
	private void copySelectionToClipboard() {
		final StringBuilder data = new StringBuilder();
		copySelectionToClipboard(data, table, null, null, null);
		final StringSelection ss = new StringSelection(data.toString());
		system.setContents(ss, ss);
	}

	// row and column names are also added
	private void copySelectionWithDescriptionsToClipboard() {
		final StringBuilder data = new StringBuilder();
		copySelectionToClipboard(data, table, desc_rows, desc_cols, desc_corn);
		final StringSelection ss = new StringSelection(data.toString());
		system.setContents(ss, ss);
	}
}
