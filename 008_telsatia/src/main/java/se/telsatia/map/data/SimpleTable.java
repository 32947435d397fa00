/*
 * Shows an AbstractDataMatrix in a sortable Swing table through a SimpleTableModel. setMatrix
 * builds a model from the matrix, or installs an empty one when the matrix is null. setModel keeps
 * simpleModel in step with the JTable model so that the renderer and the fire methods can query
 * it. Cell types from the model choose each cell's colour and whether it is shown as a number. The
 * Delete key clears the selected cells of an unprotected matrix. When built with interaction,
 * settled selection changes call the owning AbstractSimpleTable, except between beginInteraction
 * and endInteraction.
 */
package se.telsatia.map.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.data.fixed.FixedTableCellRenderer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;
import se.telsatia.map.simpletableeditor.sortable.ExtendSortableScrollTable;

public class SimpleTable extends ExtendSortableScrollTable {
	
	/**
	 * Renderer for String-class columns; it asks simpleModel for each cell's type, so a model must
	 * be installed before any painting.
	 */
	public class CustomTableCellRenderer extends DefaultTableCellRenderer  {
                @Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, col );
			byte type;
			
			// row and col are view positions; the model maps them through its sort and index
			// arrays before asking the matrix.
			type = simpleModel.getTypeAt(row, col);
			
			if (isSelected) {
				c.setBackground( table.getSelectionBackground() );
				c.setForeground( table.getSelectionForeground() );
			} else {
				c.setBackground(CellIdentifierModel.getColorByType(type));
				c.setForeground( Color.black);
			}
			
			// numeric, error and group cells are formatted as numbers and right aligned
			if (type == 4 ||
					type == 10 ||
					type == 16) {
				// An empty string keeps the text the super renderer set; a string that does not
				// parse, such as "MV", reaches the catch and is shown unchanged; "12.5" is parsed
				// and reformatted by NiceDataFormat.
				String textValue = value.toString();
				try {
					if (textValue.length() > 0) {
						double	d = Double.parseDouble(textValue);
						setText(NiceDataFormat.toString(d));
					}
				} catch (NumberFormatException e) {
					setText(textValue);
				}
				// The renderer component is reused for every cell, so the else branch must reset
				// alignment to LEFT or later text cells would stay right aligned.
				setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				setHorizontalAlignment(SwingConstants.LEFT);
			}
			return c;
		}
	}
	/**
	 * One instance listens to both the row and the column selection models, so it fires for either
	 * kind of selection change.
	 */
	public class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (abstractTable == null || abstractTable.getSimpleTable() == null)
				return;
			ListSelectionModel rowSM = getSelectionModel();
			// interactiveSelection runs only if the table was built with interaction, interactive
			// is false, and the event is not part of an ongoing adjustment. Selections made
			// between beginInteraction and endInteraction therefore do not trigger it.
			if (hasinteraction && !interactive && !e.getValueIsAdjusting()) {
				if (rowSM != null)
					abstractTable.interactiveSelection();
			}
		}
	}
	
	/**
	 * Set by beginInteraction and cleared by endInteraction; while true, the SelectionListener
	 * stays silent.
	 */
	private boolean interactive = false;
	protected SimpleTableModel simpleModel;
	private final boolean hasinteraction;
	protected AbstractDataMatrix matrix;
	private AbstractSimpleTable abstractTable;
	
	
	/**
	 * hasinteraction decides once, here, whether the selection listener is registered; it cannot
	 * be changed later.
	 */
	public SimpleTable(JScrollPane tableScrollPane,
			AbstractSimpleTable abstractTable, boolean rowNumberHeader,
			boolean colNumberHeader, boolean hasinteraction) {
		super(tableScrollPane, true, false, rowNumberHeader, colNumberHeader);
		
		this.abstractTable = abstractTable;
		this.hasinteraction = hasinteraction;
		setBorder(BorderFactory.createEmptyBorder());
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setGridColor(Color.lightGray);
		setShowHorizontalLines(true);
		// Installs the empty model, so simpleModel is non-null before the renderer or the key
		// handler can run.
		setMatrix(null);
		setCellSelectionEnabled(true);
		setDefaultRenderer(String.class, new CustomTableCellRenderer());
		addKeyListener(new KeyClass());
		if (hasinteraction) {
			SelectionListener listener = new SelectionListener();
			// Register for events on the row selection model.
			getSelectionModel().addListSelectionListener(listener);
			// Register for events on the column selection model.
			getColumnModel().getSelectionModel().addListSelectionListener(
					listener);
		}
	}

	/**
	 * New columns take the owner's default cell width; abstractTable is null after cleanUpChild,
	 * so this must not be called then.
	 */
	public TableColumn addColumn(int nu){
		return super.addColumn(nu,abstractTable.getDefaultCellWidth() );
	}
	
	/**
	 * Appends a separator and a Properties item after the entries added by the parent class; the
	 * result is always true.
	 */
	public boolean addToPopup(Project_GUI gui,DataTreeInterface dti,Point p,JPopupMenu menu,boolean isMain) {
		super.addToPopup(gui,dti,p,menu,isMain);
		menu.addSeparator();
		menu.add(new CMenuItem("Properties",true) {
			public void actionPerformed(ActionEvent e) {abstractTable.showProperties();}
		});
		return(true);
	}
	
	public void beginInteraction() {
		interactive = true;
	}
	
	public FixedTableCellRenderer createFixedTableCellRenderer() {
		return(new FixedTableCellRenderer());
	}
	
	public void endInteraction() {
		interactive = false;
	}
	
	/**
	 * Notify listeners that the table structure changed
	 */
	public void fireColumnChanged() {
		// Refreshes the headers first, then lets the model add or remove TableColumns to match the
		// matrix size. Column renderers are re-applied after that, so added columns get them too.
		if (rowHeader != null) {
			rowHeader.invalidate();
			rowHeader.repaint();
		}
		if (colHeader != null)
			colHeader.repaint();
		// Passes this table so the model can change its column model directly.
		simpleModel.fireTableStructureChanged(this);
		if (colHeader != null)
			updateColumnRenderer();

		revalidate();
		repaint();
	}

	/**
	 * Notify listeners that the table data changed
	 */
	public void fireTableChanged() {
		// Same sequence as fireColumnChanged, but only signals a data change, so the column count
		// is left as it is.
		if (rowHeader != null) {
			rowHeader.invalidate();
			rowHeader.repaint();
		}
		if (colHeader != null)
			colHeader.repaint();
		simpleModel.fireTableDataChanged();
		if (colHeader != null)
			updateColumnRenderer();
		revalidate();
		repaint();
	}
	
	/**
	 * Notify listeners that the table structure changed
	 */
	public void fireTableStructureChanged() {
		// Resizes the columns to the matrix first, then runs the full data refresh, which also
		// repaints the headers.
		simpleModel.fireTableStructureChanged(this);
		fireTableChanged();
	}

	public AbstractSimpleTable getAbstractTable() {
		return abstractTable;
	}

	public int getCellWidth() {
		// Fixed width; setCellWidth ignores its argument and only asks the owner to reset to
		// preferred sizes.
		return 16;
	}
	public byte getColumnType(int col) {
		return(simpleModel.getColumnType(col));
	}

	public AbstractDataMatrix getMatrix() {
		return matrix;
	}

	public String getOrderBy() {

		if (isAscending())
			return ("Ascending");
		else
			return ("Descending");
	}
	public byte getRowType(int col) {
		return(simpleModel.getRowType(col));
	}
	public SimpleTableModel getSimpleTableModel() {
		return(simpleModel);
	}
	public String getSortBy() {
		String sarg;
		// A negative sort column means unsorted, which gives "Index". In description mode the
		// label is 1-based, so selCol 2 gives "Identifier 3". Otherwise the label is the value in
		// the first row of the sorted column.
		int selCol = getSortCol();
		if (selCol < 0) {
			sarg = "Index";
		} else if (isDescription()) {
			int ix = selCol + 1;
			sarg = "Identifier ";
			sarg += ix;
		} else {
			sarg = String.valueOf(getValueAt(0, selCol));
		}

		return (sarg);
	}
	
	public boolean isObsColumn() {
		return(simpleModel.isObsColumn());
	}
	public Component prepareEditor(TableCellEditor editor, int rowIndex, int vColIndex) {
		Component c = super.prepareEditor(editor, rowIndex, vColIndex);
		// Selecting all text means that typing into a cell replaces its old value instead of
		// appending to it.
		if (c instanceof JTextField)
			((JTextField)c).selectAll();
		return(c);
	}

	public void setCellWidth(int size) {
		if (abstractTable != null) {
			abstractTable.resetToPreferredSizes();
		}
	}
	
	public void setMatrix(AbstractDataMatrix newMatrix) {
		setMatrix(newMatrix,true);
	}
	
	/**
	 * With match false, the current model is kept and only the paste permission is updated from
	 * the new matrix. Pasting is allowed only when the matrix is not protected.
	 */
	public void setMatrix(AbstractDataMatrix newMatrix,boolean match) {
		matrix = newMatrix;
		if (matrix == null) {
			clearTable();
			setCanPaste(false);
		} else {
			if (match) {
				setModel(newMatrix.createTableModel(false));
			}
			setCanPaste(!matrix.isProtected());
		}
	}
	
	/**
	 * Both fields must be set together; the renderer and the fire methods read simpleModel, not
	 * the JTable model.
	 */
	public void setModel(SimpleTableModel model) {
		simpleModel = model;
		super.setModel(model);
	}
	
	protected void cleanUpChild() {
		super.cleanUpChild();
		// Drops the owner and the matrix; after this, addColumn and the Properties menu item can
		// no longer use abstractTable.
		abstractTable = null;
		matrix = null;
	}
	
	private void clearTable() {
		// Empty 0x0 model with no matrix: no description rows or columns, empty values, and writes
		// are ignored.
		setModel(
			new SimpleTableModel(null, 0, 0, false) {
				public Object getValueAt_Sort(int index, int nu) {
					return ""; 
				}
				public void setValueAt_Sort(Object aValue, int index, int nu) {
					
				}
				protected int getColumnDescriptionCountInternal() {
					return 0; 
				}
				protected int getRowDescriptionCountInternal() {
					return 0; 
				}
			});
	}
	
	/**
	 * Delete writes 0.0, flagged as missing, to every selected row and column pair. The selected
	 * view indices are passed to the matrix unchanged. beginUpdate and endUpdate wrap the loop so
	 * the matrix sees one batch. Protected or absent matrices are left untouched.
	 */
	class KeyClass implements KeyListener {
		public void keyPressed(KeyEvent ke) {
			if (matrix == null || matrix.isProtected())
				return;
			if (ke.getKeyCode() == KeyEvent.VK_DELETE) {
				int[] cols = getSelectedColumns();
				int[] rows = getSelectedRows();
				matrix.beginUpdate();
				for (int i = 0; i < rows.length; i++) {
					for (int j = 0; j < cols.length; j++) {
						matrix.setValue(rows[i], cols[j], 0.0, true);
					}
				}
				matrix.endUpdate();
			}
		}
		
		public void keyReleased(KeyEvent ke) {}
		public void keyTyped(KeyEvent ke) {}
	}
}
