/*
 * Lets the user pick one or more variables from the first chosen MATLAB file and passes them on as
 * a table model for import. The constructor opens the file as a v7.3 HDF5 file first and with the
 * older reader otherwise. It lists each variable in a JTable through the inner TableModel, which
 * reads straight from that reader. Selection changes and edits to the Transposed column clear
 * ciModel. getTableModel then passes the selected rows and the layers flag to the reader before
 * wrapping it in a MatTableModel, and cleanUpChild releases the reader.
 */
package se.telsatia.map.dataimport.mat;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JPanel;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MatImportPanel extends AbstractImportPanel {

	/**
	 * Set in the constructor, used by TableModel and MatTableModel, and nulled by cleanUpChild;
	 * getTableModel returns null afterwards, or when opening failed before any reader was built.
	 */
	private MatReaderInterface fileReader;

	/**
	 * One row per variable, with values fetched from the reader on every call; only the Transposed
	 * column can be edited.
	 */
	private class TableModel extends javax.swing.table.DefaultTableModel {

		private final MatReaderInterface reader;

		public TableModel(MatReaderInterface fileReader) {
			super();
			this.reader = fileReader;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Boolean makes JTable draw column 5 as a check box, and the Integer columns are what
			// enableOrDisableCheckBox casts when comparing sizes.
			if (columnIndex == 5) {
				return Boolean.class;
			}
			if (columnIndex == 2 || columnIndex == 3 || columnIndex == 4) {
				return Integer.class;
			}
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return 6;
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "Name";
			case 1:
				return "Type";
			case 2:
				return "Rows";
			case 3:
				return "Columns";
			case 4:
				return "Layers";
			case 5:
				return "Transposed";
			default:
				return "";
			}
		}

		@Override
		public int getRowCount() {
			// No reader means an empty table, so JTable never asks getValueAt for a row and that
			// method needs no null check of its own.
			if (reader == null) {
				return 0;
			}
			return reader.getVariableCount();
		}

		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
			case 0:
				return reader.getVariableName(row);
			case 1:
				return reader.getVariableTypeName(row);
			case 2:
				return reader.getVariableRowCount(row);
			case 3:
				return reader.getVariableColumnCount(row);
			case 4:
				return reader.getVariableLayerCount(row);
			case 5:
				return reader.isTransposed(row);
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 5;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Any other value or column is ignored; after the reader's flag changes, the table is
			// repainted so the row shows the reader's current values, and ciModel is cleared.
			if (columnIndex == 5 && aValue instanceof Boolean) {
				reader.setTransposed(rowIndex, (boolean)aValue);
				varTable.repaint();
				ciModel = null;
			}
		}

	}

	private final javax.swing.JTable	varTable			= new javax.swing.JTable();
	private final javax.swing.JCheckBox	setAsLayersBox	= new javax.swing.JCheckBox("Use variables as layers", false);

	public MatImportPanel(final ImportInterface ii) {
		super(ii.getFiles());
		setLayout(new BorderLayout());
		final javax.swing.JLabel filenameLabel = new javax.swing.JLabel("File Name:");
		filenameLabel.setFont(new java.awt.Font("SansSerif", 1, 12));
		final JPanel body = new javax.swing.JPanel(new java.awt.GridBagLayout());
		final javax.swing.JLabel filenameTextLabel = new javax.swing.JLabel(filenames[0].getName());
		final javax.swing.JLabel varTableLabel = new javax.swing.JLabel("Select Variable(s)");
		varTableLabel.setFont(new java.awt.Font("SansSerif", 1, 12));
		add(body, BorderLayout.CENTER);
		setAsLayersBox.setEnabled(false);
		body.add(filenameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
		// Shares grid cell (0,0) with the file name label and sits to its right because of its
		// 100-pixel left inset.
		body.add(setAsLayersBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 100, 0, 0), 0, 0));
		body.add(filenameTextLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
		body.add(varTableLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 0, 0), 0, 0));
		body.add(new javax.swing.JScrollPane(varTable), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));

		try {
			// Tried first; if readFile returns false, the plain reader on the same path is used
			// instead, while an IOException skips to the warning dialog.
			fileReader = new MatFileReader73(filenames[0].getPath());
			if (!fileReader.readFile()) {
				// if it is not possible to read as a v7.3 hdf5 file
				// then it will try to read it as a normal file
				fileReader = new MatFileReader(filenames[0].getPath());
			}
			varTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			varTable.setModel(new TableModel(fileReader));
			// Preselects one row so canNext is true at once; an index outside the table, such as
			// -1, falls back to the last row, so with 4 variables and maxIndex 7, row 3 is chosen.
			if (varTable.getRowCount() > 0) {
				// Find the variable with the most data.
				int maxIndex = fileReader.getMaxVariableIndex();
				if(maxIndex >= 0 && maxIndex < varTable.getRowCount()) {
					varTable.setRowSelectionInterval(maxIndex, maxIndex);
				} else {
					final int lastIndex = varTable.getRowCount() - 1;
					// select the last variable
					varTable.setRowSelectionInterval(lastIndex, lastIndex);
				}
			}
			// Added after the preselection, so that first selection does not fire it.
			varTable.getSelectionModel().addListSelectionListener(event -> {
				ciModel = null;
				enableOrDisableCheckBox();
			});
			enableOrDisableCheckBox();
		} catch (IOException ioe) {
			javax.swing.JOptionPane.showMessageDialog(
					Main_GUI.get(),
					ioe.getMessage(),
					"Failed to read file",
					javax.swing.JOptionPane.WARNING_MESSAGE);
		}
	}

	@Override
	public boolean canFinish() {
		return false;
	}

	@Override
	public boolean canNext() {
		return varTable.getSelectedRows().length > 0;
	}

	@Override
	public String getType() {
		return "Matlab";
	}

	@Override
	public boolean hasSettings() {
		return true;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (fileReader != null) {
			((AbstractMatReader) fileReader).cleanUp();
			fileReader.close();
			fileReader = null;
		}
	}

	@Override
	protected CellIdentifierModel getTableModel(final ProgressManager pm, final boolean isMultiple) {
		if (fileReader == null) {
			return null;
		}
		// Must run before MatTableModel is built, because that constructor sizes itself from the
		// reader's row and column counts for this selection.
		fileReader.selectVariables(setAsLayersBox.isSelected(), varTable.getSelectedRows());
		return new MatTableModel(fileReader, setAsLayersBox.isSelected());
	}

	private void enableOrDisableCheckBox() {
		// With one or no row selected nothing changes here. Otherwise the Rows and Columns of the
		// first selected row are compared with each other selected row, and layers are ignored.
		// Selecting 10x3 and 10x3 enables the box, while 10x3 and 5x3 disables and unticks it, so
		// no tick for mismatched sizes reaches getTableModel.
		if (varTable.getSelectedRowCount() > 1) {
			final int length = varTable.getSelectedRowCount();
			// Enable the check box only if all selected items are of the same size.
			boolean enabled = true;
			boolean first = true;
			int r_comp = 0;
			int c_comp = 0;
			int r, c;
			for (int i = 0; i < length; i++) {
				int row = varTable.getSelectedRows()[i];
				if (first) {
					r_comp = (Integer)varTable.getValueAt(row, 2);
					c_comp = (Integer)varTable.getValueAt(row, 3);
					first = false;
					continue;
				}
				r = (Integer)varTable.getValueAt(row, 2);
				c = (Integer)varTable.getValueAt(row, 3);
				if (r != r_comp || c != c_comp) {
					// dimensions differ => Don't enable.
					enabled = false;
					break;
				}
			}
			if (enabled) {
				setAsLayersBox.setEnabled(true);
			} else {
				setAsLayersBox.setEnabled(false);
				setAsLayersBox.setSelected(false);
			}
		}
	}

}
