/*
 * Opens each chosen file as an Apache POI workbook, lists every sheet of every workbook as one row
 * of a JTable, and turns the selected sheets into a CellIdentifierModel for import. SheetModel
 * maps a flat table row to a workbook and sheet by skipping the sheet counts of earlier workbooks,
 * caching the result in the panel's bufMap. getTableModel sizes the model from the selected sheet
 * and treats every selected sheet as a layer, switching sheet and formula evaluator on
 * setCurrentLayer. cleanUpChild clears the cache, drops the workbooks and installs an empty
 * SheetModel.
 */
package se.telsatia.map.dataimport.xls;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * A panel used to select a sheet within a selected excel-file.
 * 
 */
public class XlsImportPanel extends AbstractImportPanel {
	/**
	 * a temporary buffer TableModel.
	 */
	private class SheetModel extends DefaultTableModel {
		/**
		 * a reference to the workbooks converted into this model.
		 */
		private final Workbook[] workbookRef;

		/**
		 * default constructor.
		 * 
		 * @param wb
		 *            references to workbooks converted into this model.
		 */
		public SheetModel(Workbook[] wb) {
			// Keeps the array itself; a null array gives an empty table, as cleanUpChild uses.
			workbookRef = wb;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return 3;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int column) {
			String name = "";
			switch (column) {
			case 0:
				name = "Name";
				break;
			case 1:
				name = "Rows";
				break;
			case 2:
				name = "Columns";
				break;
			default:
			}
			return name;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			// The row count is the sum of the sheet counts of all opened workbooks, skipping null
			// entries; for example, workbooks with 3 and 2 sheets give 5 rows.
			if (workbookRef == null) {
				return 0;
			} else {
				int count = 0;
				for (Workbook wb : workbookRef) {
					if (wb != null) {
						count += wb.getNumberOfSheets();
					}
				}
				return count;
			}
		}

		public Sheet getSelectedSheet() {
			// Reads the enclosing panel's sheetTable, so these selection helpers only make sense
			// while this model is installed there.
			int row = sheetTable.getSelectedRow();
			return getSheetAt(row);
		}

		public Sheet[] getSelectedSheets() {
			int[] rows = sheetTable.getSelectedRows();
			Sheet[] sheets = new Sheet[rows.length];
			for (int i = 0; i < sheets.length; i++) {
				sheets[i] = getSheetAt(rows[i]);
			}
			return sheets;
		}

		public Sheet getSheetAt(int row) {
			// Example: with workbooks of 3 and 2 sheets, row 4 skips the first workbook (4 - 0 is
			// not below 3), then 4 - 3 = 1 gives sheet 1 of the second. Results are cached by row
			// in bufMap, which stays valid only while the workbook array is unchanged. A row past
			// all sheets returns null.
			Sheet sheet = getBufferedSheet(row);
			if (sheet != null) {
				return sheet;
			}
			int skipCount = 0;
			for (Workbook wb : workbookRef) {
				if (wb != null) {
					int count = wb.getNumberOfSheets();
					if ((row - skipCount) < count) {
						sheet = wb.getSheetAt(row - skipCount);
						putBufferedSheet(row, sheet);
						return sheet;
					} else {
						skipCount += count;
					}
				}

			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int row, int column) {
			Sheet sheet = getSheetAt(row);
			String value = "";
			switch (column) {
			case 0:
				// One workbook means one file, so the plain sheet name is enough; with several,
				// the file name is prefixed, as in book.xls: Sheet1.
				if (workbookRef.length == 1) {
					value = sheet.getSheetName();
				} else {
					// filenames and the workbook array share indices because openWorkbooks fills
					// slot i from file i.
					value = filenames[getWorkbookIndex(row)].getName()
							+ ": " + sheet.getSheetName();
				}
				break;
			case 1:
				value = String.valueOf(getNumberOfRows(sheet));
				break;
			case 2:
				value = String.valueOf(getNumberOfColumns(sheet));
				break;
			default:
				break;
			}
			return value;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.table.DefaultTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		private Sheet getBufferedSheet(int row) {
			if (bufMap.containsKey(row)) {
				return bufMap.get(row);
			} else {
				return null;
			}
		}

		/**
		 * Uses the same skip walk as getSheetAt but returns the workbook's index, falling back to
		 * 0 for a row beyond all sheets.
		 */
		private int getWorkbookIndex(int row) {
			int skipCount = 0;
			for (int i = 0; i < workbookRef.length; i++) {
				if (workbookRef[i] != null) {
					int count = workbookRef[i].getNumberOfSheets();
					if ((row - skipCount) < count) {
						return i;
					} else {
						skipCount += count;
					}
				}
			}
			return 0;
		}

		private void putBufferedSheet(int row, Sheet sheet) {
			bufMap.put(row, sheet);
		}
	}

	/**
	 * the table used to display all sheets.
	 */
	private final JTable sheetTable = new JTable();

	/**
	 * references to the workbooks being used by this panel.
	 */
	private Workbook[] workbooks = null;

	/**
	 * Cache from flat table row to Sheet, shared by every SheetModel of this panel. cleanUpChild
	 * clears it because row numbers change with a new workbook set.
	 */
	private final HashMap<Integer, Sheet> bufMap = new HashMap<Integer, Sheet>();

	/**
	 * default constructor.
	 * 
	 * @param importer
	 * @throws Exception
	 */
	public XlsImportPanel(ImportInterface importer) throws Exception {
		super(new BorderLayout(), importer.getFiles());
		// The layout is built first. The workbooks must then be open before the SheetModel is
		// created, since the model keeps the array it receives. Any failure opening a file leaves
		// the constructor with that exception.
		jbInit();

		openWorkbooks(filenames);

		sheetTable.setModel(new SheetModel(workbooks));

		// Preselects the first sheet so getTableModel has a selection without user action; with no
		// sheets, nothing is selected.
		if (sheetTable.getRowCount() > 0) {
			sheetTable.setRowSelectionInterval(0, 0);
		}
	}

	@Override
	public boolean canFinish() {
		return false;
	}

	public void closeWorkBooks() {
		for (Workbook wb : workbooks) {
			closeWorkBook(wb);
		}
		workbooks = null;
	}

	public CellIdentifier getCellIdentifier() {
		return null;
	}

	@Override
	public CellIdentifierModel getTableModel(
			ProgressManager progrepManager, boolean overrideCheck) {
		// The evaluator is made from the selected sheet's workbook, and the model's size is fixed
		// from that sheet. Other selected sheets used as layers are therefore read within the same
		// row and column bounds.
		Sheet sheet = ((SheetModel) sheetTable.getModel())
				.getSelectedSheet();
		FormulaEvaluator eval = sheet.getWorkbook().getCreationHelper()
				.createFormulaEvaluator();
		return new CellIdentifierModel(getNumberOfRows(sheet),
				getNumberOfColumns(sheet)) {
			private Sheet currentSheet;
			private FormulaEvaluator currentEval = eval;
			// Holds one formula evaluator per workbook, created on demand by setCurrentLayer and
			// reused when several layers come from the same workbook.
			private final HashMap<Workbook, FormulaEvaluator> evals = new HashMap<Workbook, FormulaEvaluator>();
			{
				currentSheet = ((SheetModel) sheetTable.getModel())
						.getSelectedSheet();
			}

			@Override
			public final FastDecimal getDoubleAt_Transpose(final int row,
					final int column, FastDecimal buffer) {
				// POI returns null for rows and cells never written, and both become error values.
				// Numeric cells are taken directly; others go through getCellValue and
				// parseString, so text such as 3.5 or a formula result still yields a number.
				Row r = currentSheet.getRow(row);
				if (r == null) {
					return buffer.error();
				}
				Cell c = r.getCell(column);
				if (c == null) {
					return buffer.error();
				}
				return c.getCellType() == CellType.NUMERIC ? buffer
						.setValue(c.getNumericCellValue()) : buffer
						.parseString(getCellValue(c));
			}

			@Override
			public int getLayerCount() {
				return ((SheetModel) sheetTable.getModel())
						.getSelectedSheets().length;
			}

			@Override
			public String getLayerName(int index) {
				return ((SheetModel) sheetTable.getModel())
						.getSelectedSheets()[index].getSheetName();
			}

			@Override
			public File getRootFolder() {
				if (filenames == null || filenames.length <= 0) {
					return null;
				} else {
					return filenames[0].getParentFile();
				}
			}

			@Override
			public final Object getValueAt_Transpose(final int row,
					final int column) {
				Row r = currentSheet.getRow(row);
				if (r != null) {
					Cell c = r.getCell(column);
					if (c != null) {
						return getCellValue(c);
					}
				}
				return "";
			}

			@Override
			public void setCurrentLayer(int layerIndex) {
				// Needed before reading any layer other than the first selected sheet. It swaps
				// both the sheet and the evaluator so formulas are evaluated against that sheet's
				// workbook.
				this.currentSheet = ((SheetModel) sheetTable.getModel())
						.getSelectedSheets()[layerIndex];
				this.currentEval = evals.computeIfAbsent(currentSheet.getWorkbook(),
						wb -> wb.getCreationHelper().createFormulaEvaluator());
			}

			// Renders any cell as text: numbers via formatNumber, formulas by evaluating them with
			// the current evaluator, and everything else as a string cell.
			private String getCellValue(Cell c) {
				String value = "";
				switch (c.getCellType()) {
				case NUMERIC:
					value = formatNumber(c);
					break;
				case FORMULA:
					try {
						CellValue cv = currentEval.evaluate(c);

						switch (cv.getCellType()) {
						case BOOLEAN:
							value = String.valueOf(cv.getBooleanValue());
							break;
						case NUMERIC:
							// Unlike plain numeric cells, evaluated formula numbers keep their
							// decimal, so a formula =1+1 shows 2.0 while a typed 2 shows 2.
							value = String.valueOf(cv.getNumberValue());
							break;
						case STRING:
							value = cv.getStringValue();
							break;
						case ERROR:
							value = "Error: " + cv.getErrorValue();
							break;
						default:
							value = c.getCellFormula();
							break;
						}

					} catch (Exception e) {
						// If evaluation throws, the formula text itself is shown instead of a
						// value.
						value = c.getCellFormula();
					}
					break;
				default:
					try {
						// POI throws when a cell cannot be read as a string, for example a boolean
						// cell, which then shows Error Cell.
						value = c.getStringCellValue();
					} catch (Exception e) {
						// the cell cannot be read as text
						value = "Error Cell";
					}
					break;
				}
				return value;
			}

			private String formatNumber(Cell c) {
				// Examples: 5.0 becomes 5, while 5.25 and 1.0E10 are left unchanged.
				String value = String.valueOf(c.getNumericCellValue());
				if (value.endsWith(".0")) {
					// drop a zero decimal so whole numbers show as integers
					return value.substring(0, value.length() - 2);
				} else {
					return value;
				}
			}
		};
	}

	@Override
	public String getType() {
		return "Excel";
	}

	@Override
	public boolean hasSettings() {
		return true;
	}

	@Override
	protected void cleanUpChild() {
		// Clears the row cache first, then closes and drops the workbooks, then installs an empty
		// SheetModel so the table no longer refers to them.
		bufMap.clear();
		closeWorkBooks();
		sheetTable.setModel(new SheetModel(null));
	}

	protected boolean preLoadData() {
		return false;
	}

	private void closeWorkBook(Workbook wb) {
	}

	private int getNumberOfColumns(Sheet sheet) {
		// The widest row sets the column count; rows with no cells add nothing, since the maximum
		// starts at 0.
		int maxColumns = 0;
		int rows = getNumberOfRows(sheet);
		for (int i = 0; i < rows; i++) {
			int columns = getNumberOfColumns(sheet, i);
			if (columns > maxColumns) {
				maxColumns = columns;
			}
		}
		return maxColumns;
	}

	private int getNumberOfColumns(Sheet sheet, int row) {
		Row r = sheet.getRow(row);
		if (r != null) {
			// getLastCellNum is one past the last cell index, so a row using columns A to C gives
			// 3.
			return r.getLastCellNum();
		} else {
			return 0;
		}
	}

	private int getNumberOfRows(Sheet sheet) {
		// getLastRowNum is zero-based, so one is added. A sheet whose row 0 holds no cells and
		// that has no later rows is reported as 0 rows rather than 1.
		int rowCount = sheet.getLastRowNum() + 1;
		int columns = getNumberOfColumns(sheet, 0);
		if (rowCount <= 1 && columns <= 0) {
			return 0;
		}
		return rowCount;
	}

	/**
	 * jbInit.
	 */
	private void jbInit() {
		sheetTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Every selection change, including the preselection made in the
						// constructor, sets the inherited ciModel to null.
						ciModel = null;
					}
				});

		String lbl = "File Name:";
		if (filenames.length > 1) {
			lbl = "File Names:";
		}
		JLabel fileNameLabel = new JLabel(lbl);
		fileNameLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		JPanel topPanel = new JPanel(new GridBagLayout());

		JLabel sheetLabel = new JLabel("Select Sheet");
		sheetLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		topPanel.setBorder(null);
		this.setLayout(new BorderLayout());
		this.add(topPanel, BorderLayout.CENTER);

		topPanel
				.add(fileNameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(6, 12, 0, 0), 0, 0));
		// Requires at least one file; the names are joined with commas into one label.
		StringBuilder temp = new StringBuilder(filenames[0].getName());
		for (int i = 1; i < filenames.length; i++) {
			temp.append(", ");
			temp.append(filenames[i].getName());
		}
		topPanel.add(new JLabel(temp.toString()), new GridBagConstraints(0, 1,
				1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 18, 0, 0), 0, 0));
		topPanel
				.add(sheetLabel, new GridBagConstraints(0, 2, 2, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(12, 12, 0, 0), 0, 0));
		topPanel.add(new JScrollPane(sheetTable), new GridBagConstraints(0, 3,
				1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(6, 18, 12, 12), 0, 0));
	}

	/**
	 * open a excel workbook.
	 * 
	 * @param index
	 *            the position in the workbook array.
	 * @param file
	 *            the file to open.
	 * @throws Exception
	 *             thrown if any error occur while trying to open the file.
	 */
	private void openWorkbook(int index, File file) throws Exception {
		// try-with-resources closes the input stream after WorkbookFactory.create, which detects
		// xls or xlsx from the content.
		try (FileInputStream fis = new FileInputStream(file)) {
			workbooks[index] = WorkbookFactory.create(fis);
		}
	}

	/**
	 * open all excel workbooks.
	 * 
	 * @param files
	 *            the files to open.
	 * 
	 * @throws Exception
	 *             thrown if any error occur while trying to open the file.
	 */
	private void openWorkbooks(File[] files) throws Exception {
		workbooks = new Workbook[filenames.length];
		for (int i = 0; i < workbooks.length; i++) {
			openWorkbook(i, files[i]);
		}
	}
}
