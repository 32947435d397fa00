/*
 * Shows one AbstractDataInfo of a DataSet as an editable Swing grid and picks a cell renderer for
 * each view column from the data group that column belongs to. The constructor takes the DataSet
 * from the interval table and installs its result matrix. It then wraps the data info in
 * CustomTableModel, builds the shared renderers and calls fireUpdate; that call notifies listeners
 * and runs UpdateTable, which gives each view column its renderer, width and header. Cell edits go
 * through setValueAt_Sort, which queues the column and lets a 50 ms timer fire transform events or
 * description refreshes. Every renderer reads the include/exclude group (group type 1) and greys
 * out excluded rows.
 */
package se.telsatia.map.data.datasettable.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.data.DataTable;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.data.fixed.AbstractFixedTable;
import se.telsatia.map.data.fixed.FixedTableCellRenderer;
import se.telsatia.map.data.image.ImageTableCellRenderer;
import se.telsatia.map.data.intervall.AbstractIntervalTable;
import se.telsatia.map.data.intervall.IntervallTableCellRenderer;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.DataImage;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnImageResource;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.value.InnerColumnValue;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.sortable.ExtendSortableScrollTable;

public class DataControlTable extends DataTable {

	/**
	 * Draws cells like CustomStringRenderer but tints unselected cells with the added-data colour.
	 * The tint comes only from the getBackground hook, which CustomStringRenderer uses for
	 * unselected cells outside the second fixed table. UpdateTable gives it to transformation
	 * columns whose column type is 13.
	 */
	private class AddedDataRenderer extends CustomStringRenderer implements TableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int vColIndex) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
			return c;
		}

		@Override
		protected Color getBackground(JTable table) {
			return CellIdentifier.colorAddedData;
		}
	}
	
	/**
	 * Shows Integer values in class columns as their class type description, with the category
	 * colour behind them; other values render as plain text.
	 */
	private class ClassRenderer extends CustomStringRenderer implements TableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int vColIndex) {
			if(value instanceof Integer) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
				// The inner column is looked up again for each cell, so a column that is not an
				// InnerColumnClass keeps the plain Integer text set by super.
				AbstractInnerColumn col = dataInfo.getAllInnerColumn(vColIndex);
				if(col instanceof InnerColumnClass) {
					setText(((InnerColumnClass)col).getObject().getTypeDescription((Integer)value));
				}
				return this;
			} else {
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
			}
		}

		@Override
		protected Color getBackground(JTable table) {
			return CellIdentifier.colorCategory;
		}
	}
	/**
	 * Interval renderer for Boolean-valued columns: a Boolean cell paints interval bars and no
	 * text, and any other value is shown as text with no bars.
	 */
	private class CustomIntervalCellRenderer extends IntervallTableCellRenderer {
		/**
		 * The include/exclude group is looked up the first time cells are coloured and cached
		 * after that; it stays null while dataInfo is null.
		 */
		private IncExclude incExlude;

		public CustomIntervalCellRenderer(AbstractIntervalTable table) {
			super(table);
			setFont(new Font("SansSerif", 0, 12));
		}

		public CustomIntervalCellRenderer(AbstractIntervalTable table, Color c) {
			super(table,c);
			setFont(new Font("SansSerif", 0, 12));
		}

		@Override // IntervallTableCellRenderer
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int vColIndex) {
			if (value instanceof Boolean) {
				setText(null);
				paintBars = true;
			} else {
				setText(String.valueOf(value));
				paintBars = false;
			}
			// setColors also computes the inc/uinc/linc neighbour flags that the inherited bar
			// painting reads, so it has to run for every cell before the renderer is returned.
			setColors(table, isSelected, row, vColIndex);
			int currentCol = -1;
			if (table instanceof ExtendSortableScrollTable)
				currentCol = ((ExtendSortableScrollTable) table).getCurrentColumnIndex();
			// Only an ExtendSortableScrollTable reports a current column; for any other table
			// currentCol stays -1, which matches no valid column, so the border is cleared. The
			// first and last flags tell the marker border whether this cell opens or closes the
			// marked run.
			if (currentCol == vColIndex) {
				boolean first = row == 0;
				boolean last = row == table.getRowCount() - 1;

				setBorder(EvinceBorderFactory.createMarkerBorder(first, last));
			} else
				setBorder(null);

			return this;
		}

		protected void setColors(JTable table, boolean isSelected, int row, int vColIndex) {
			// group type 1: include/exclude column
			if (incExlude == null && dataInfo != null)
				incExlude = (IncExclude) dataInfo.getGroupColumnByType(1);
			// For a negative row the include flag from the previous call is kept.
			if (row >= 0)
				isIncluded = incExlude == null || incExlude.isIncluded(dm.getDataRow(row));

			// Selected excluded rows get a darker selection background and the disabled label
			// foreground. Unselected rows always use the table background and differ only in
			// foreground.
			if (isSelected) {
				if(isIncluded) {
					setBackground(table.getSelectionBackground());
					setForeground(table.getSelectionForeground());
				} else {
					setBackground(table.getSelectionBackground().darker());
					setForeground(UIManager.getColor("Label.disabledForeground"));
				}
			} else {
				if(isIncluded) {
					setBackground(table.getBackground());
					setForeground(table.getForeground());
				} else {
					setBackground(table.getBackground());
					setForeground(UIManager.getColor("Label.disabledForeground"));
				}
			}
				
			// uinc and linc say whether the cells directly above and below are included, so bars
			// can join across rows. At the edges they are forced to false so the interval table is
			// never asked about a row outside the view. Example: row 0 of a 5-row table gives
			// firstRow true, uinc false and linc = isCellIncluded(1, col).
			inc = intervalTable.isCellIncluded(row, vColIndex);

			// first row, as seen in the view-side coordinates
			firstRow = row <= 0;
			if (firstRow)
				uinc = false;
			else
				uinc = intervalTable.isCellIncluded(row - 1, vColIndex);

			// last row
			lastRow = row >= table.getRowCount() - 1;
			if (lastRow)
				linc = false;
			else
				linc = intervalTable.isCellIncluded(row + 1, vColIndex);
		}
	}

	/**
	 * Base text renderer for data cells and, through DescriptionRenderer, for the fixed
	 * description tables. Subclasses change only the unselected background through
	 * getBackground(JTable).
	 */
	private class CustomStringRenderer extends FixedTableCellRenderer {

		private IncExclude incExlude;
		protected boolean isIncluded;
		
		public CustomStringRenderer() {
			setOpaque(true);
			setBackground(Color.white);
			setFont(new Font("SansSerif", 0, 12));
		}

		@Override // FixedTableCellRenderer
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowInView, int vColIndex) {

			boolean first = rowInView == 0;
			boolean last = rowInView == table.getRowCount() - 1;

			setText(value == null ? "" : value.toString());
			// The model row is worked out once here and used both for the include test and for the
			// call to super in the first fixed table.
			int rowInModel = dm.getDataRow(rowInView);

			if (incExlude == null && dataInfo != null)
				incExlude = (IncExclude) dataInfo.getGroupColumnByType(1);
			if (rowInModel >= 0)
				isIncluded = incExlude == null || incExlude.isIncluded(rowInModel);
			AbstractFixedTable ft0 = getFixedTable(0);
			AbstractFixedTable ft1 = getFixedTable(1);

			// Cells in the first fixed table keep all of FixedTableCellRenderer's colouring; only
			// the foreground of excluded rows is changed afterwards, to a darker disabled colour
			// when the row is selected.
			if (ft0 != null && table.equals(ft0.getTable())) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowInModel, vColIndex);
				// The else below belongs to the inner isSelected test, so included rows keep the
				// colours that super chose.
				if( !isIncluded)
					if (isSelected)
					setForeground(UIManager.getColor("Label.disabledForeground").darker());
					else
						setForeground(UIManager.getColor("Label.disabledForeground"));
				return this;
			}

			if (isSelected) {
				if (isIncluded) {
					setBackground(table.getSelectionBackground());
					setForeground(table.getSelectionForeground());
				} else {
					setBackground(table.getSelectionBackground().darker());
					setForeground(UIManager.getColor("Label.disabledForeground"));
				}
			} else {
				// The second fixed table always uses the plain table background; every other table
				// asks the getBackground hook, which is how AddedDataRenderer and ClassRenderer
				// tint their columns.
				if (ft1 != null && table.equals(ft1.getTable()))
					setBackground(table.getBackground());
				else
					setBackground(getBackground(table));
				if (isIncluded) {
					setForeground(table.getForeground());
				} else {
					setForeground(UIManager.getColor("Label.disabledForeground"));
				}
			}
			int currentCol = -1;
			if (table instanceof ExtendSortableScrollTable)
				currentCol = ((ExtendSortableScrollTable) table).getCurrentColumnIndex();
			if (currentCol == vColIndex) {
				setBorder(EvinceBorderFactory.createMarkerBorder(first, last));
			} else
				setBorder(null);
			
			return this;
		}

		/**
		 * Hook for subclasses, read only for unselected cells outside the second fixed table.
		 */
		protected Color getBackground(JTable table) {
			return table.getBackground();
		}

	}

	/**
	 * Table model over the data info and the result matrix. Reads go to dataInfo, with row and
	 * column swapped while transpose is set, and descriptions come from the matrix. Writes are
	 * coalesced per column through updateTimer. The fourth argument to super is true only for
	 * VariablesInfo.
	 */
	private class CustomTableModel extends SimpleTableModel {
		private final AbstractDataInfo dataInfo;
		private final TransformMatrix resultMatrix;

		/**
		 * The set keeps each edited column once, no matter how many cells in it change before the
		 * timer fires.
		 */
		private final HashSet<Integer> updateColumns = new HashSet<Integer>();
		private final SwingTimer updateTimer = new SwingTimer(50,new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Removing through the iterator lets the set be emptied while it is walked; each
				// queued column is handled once and then dropped.
				for (Iterator<Integer> it = updateColumns.iterator(); it.hasNext();) {
					triggerUpdateOnColumn(it.next());
					it.remove();
				}
			}

			// Value columns raise a DataInfoEvent of type 7 carrying that column's transformation.
			// Any other column only refreshes the descriptions.
			private void triggerUpdateOnColumn(Integer vColIndex) {
				AbstractInnerColumn innerColumn = dataInfo.getAllInnerColumn(vColIndex);
				if(innerColumn instanceof InnerColumnValue) {
					AbstractTransform transform = dataInfo.getTransformation(innerColumn);
					dataInfo.triggerGlobalEvent(new DataInfoEvent(dataInfo, (byte) 7, transform));
				} else {
					updateDescription();
				}
			}
		}, false);

		public CustomTableModel(AbstractDataMatrix source, TransformMatrix resultMatrix, AbstractDataInfo dataInfo) {
			super(source, dataInfo.getRowCount(), dataInfo.getTableColumnCount(), dataInfo instanceof VariablesInfo);
			this.dataInfo = dataInfo;
			this.resultMatrix = resultMatrix;
		}

		/**
		 * fireUpdate runs after the column is added, so UpdateTable assigns a renderer and header
		 * to the new view column.
		 */
		public AbstractInnerColumn addDataColumn(int columnInModel, String name) {
			AbstractInnerColumn in = dataInfo.addColumn(name, columnInModel);
			fireUpdate();
			return in;
		}
		
		/**
		 * Re-reads the row and column counts from dataInfo and then grows or shrinks the table's
		 * column model to match. When shrinking, the column at index newColumns is removed on
		 * every pass because each removal shifts later columns left. Example: with 7 old and 5 new
		 * columns the loop runs twice and removes the columns that were at 5 and 6.
		 */
		@Override // SimpleTableModel
		public void fireTableStructureChanged(SimpleTable table) {
			int oldColumns = table.getColumnModel().getColumnCount();
			rows = dataInfo.getRowCount();
			columns = dataInfo.getTableColumnCount(); 
			int newColumns = getColumnCount();
			if(newColumns != oldColumns) {
				if( newColumns > oldColumns ) {
					for( int col=oldColumns; col < newColumns; col++ )
						table.addColumn(col);
				} else {
					for( int col=newColumns; col < oldColumns; col++ )
						table.removeColumn(table.getColumnModel().getColumn(newColumns));
				}
			}
		}

		/**
		 * After the change notification, UpdateTable reassigns renderers, widths and headers
		 * across all view columns.
		 */
		public void fireUpdate() {
			fireTableChanged(null);
			UpdateTable();
		}

		/**
		 * When an index array is set its length is the column count; otherwise the count comes
		 * from dataInfo.
		 */
		@Override // AbstractDataModel
		public int getColumnCount() {
			int[] tmp = getColumnIndex();
			if (tmp != null)
				return tmp.length;
			return dataInfo.getTableColumnCount();
		}

		/**
		 * A view row is mapped through the row index array when one exists and covers it;
		 * otherwise it is used as the model row unchanged. VariablesInfo reads column descriptions
		 * and other infos read row descriptions. The result is "N/A" when there is no matrix or
		 * the matrix has matrix children.
		 */
		@Override
		public String getColumnDescription(int rowInView, int vColIndex) {
			if (rowInView < 0 || vColIndex < 0) {
				return null;
			}

			int rowInModel = rowInView;
			int[] dat = getRowIndex();
			if (dat != null && rowInModel < dat.length)
				rowInModel = dat[rowInModel];

			// there should always be a matrix but just in case it is missing(??)
			if (resultMatrix != null && !resultMatrix.hasMatrixChildren()) {
				return dataInfo instanceof VariablesInfo ? 
						resultMatrix.getColumnDescription(rowInModel, vColIndex):
						resultMatrix.getRowDescription(rowInModel, vColIndex);
			}
			return "N/A";
		}

		@Override // SimpleTableModel
		public byte getColumnType(int vColIndex) {
			return resultMatrix==null?4:
				(transpose?resultMatrix.getRowType(vColIndex):resultMatrix.getColumnType(vColIndex));
		}

		@Override // AbstractDataModel
		public FastDecimal getDoubleAt_Transpose_Sort(int rowInView, int vColIndex, FastDecimal duplicateDouble) {
			return transpose ? 
					dataInfo.getDoubleAt(vColIndex, rowInView, duplicateDouble) : 
					dataInfo.getDoubleAt(rowInView, vColIndex, duplicateDouble);
		}

		@Override // AbstractDataModel
		public Object getRenderedTableValue(int rowIndex, int columnIndex) {
			return getRenderedValue(super.getValueAt(rowIndex, columnIndex), columnIndex);
		}

		/**
		 * The row count is taken from the first source that exists: the row index array, then the
		 * result matrix (K for VariablesInfo, N otherwise), then dataInfo. It is 0 when none of
		 * these exists.
		 */
		@Override // AbstractDataModel
		public int getRowCount() {
			int[] tmp = getRowIndex();
			if (tmp != null)
				return tmp.length;
			if (resultMatrix != null)
				return dataInfo instanceof VariablesInfo ? 
						resultMatrix.getK() : resultMatrix.getN();
			return dataInfo == null ? 0 : dataInfo.getRowCount();
		}

		@Override // FixedTableModel
		public String getRowDescription(int rowInModel, int vColIndex) {
			AbstractInnerColumn column = dataInfo==null?null:dataInfo.getAllInnerColumn(vColIndex);
			if(column == null)
				return "";
			StringBuilder builder = new StringBuilder(column.toString());
			if(column.hasSiblings()) {
				if(column.isPrimary())
					builder.append("*");
			}
			DataGroupValues parent = column.getParent();
			// tree type 2: class column, append the number of classes
			if(parent != null && parent.getTreeType() == 2) {
				ClassTypes types = ((InnerColumnClass) column).getObject();
				builder.append("(").append(types.size()-1).append(")");
			}
			return builder.toString();
		}

		@Override // FixedTableModel
		public String getRowDescriptionTitle(int rowIndex) {
			if(dataInfo == null) {
				return null;
			}
			DataGroupValues des = dataInfo.getGroupColumnByType(0);
			if( des != null) {
				Object obj = des.getInnerColumn(rowIndex);
				if(obj != null) {
					return obj.toString();
				}
			}
			return "N/A";
		}

		@Override // SimpleTableModel
		public byte getRowType(int rowInModel) {
			return resultMatrix==null?4:
				(transpose?resultMatrix.getColumnType(rowInModel):resultMatrix.getRowType(rowInModel));
		}

		@Override // AbstractDataModel
		public Object getValueAt_Sort(int rowInView, int vColIndex) {
			return transpose ? dataInfo.getValueAt(vColIndex, rowInView) : dataInfo.getValueAt(rowInView, vColIndex);
		}

		@Override // AbstractDataModel
		public boolean isCellEditable(int rowIndex, int colIndex) {
			AbstractInnerColumn col = dataInfo.getAllInnerColumn(colIndex);
			return col instanceof InnerColumnValue;
		}
		
		@Override // FixedTableModel
		public boolean isDescriptionEditable(int rowIndex, int colIndex) {
			if(dataSet != null)
				return !dataSet.isProtected();
			return false;
		}

		@Override
		public void setColumnDescription(int rowInView, int vColIndex, String s) {
			if (rowInView < 0 || vColIndex < 0)
				return;

			int rowInModel = rowInView;
			int[] dat = getRowIndex();
			if (dat != null && rowInModel < dat.length)
				rowInModel = dat[rowInModel];

			if (dataInfo != null) {
				((Description)dataInfo.getGroupColumnByType(0)).setValue(
						rowInModel, vColIndex, s);
				if (resultMatrix != null)
					resultMatrix.setColumnDescription(rowInModel, vColIndex, s);
				updateDescription();
			}
		}

		@Override
		public void setRowDescription(int rowInModel, int vColIndex, String s) {
			AbstractInnerColumn column = dataInfo==null?null:dataInfo.getAllInnerColumn(vColIndex);
			if(column != null){
				DataGroupValues parent = column.getParent();
				parent.setName(s);
				updateDescription();
			}
		}

		@Override // FixedTableModel
		public void setRowDescriptionTitle(int rowIndex, String s) {
			if(dataInfo != null) {
				dataInfo.getGroupColumnByType(0).getInnerColumn(rowIndex).setName(s);
				updateDescription();
			}
		}

		// external interface
		@Override // AbstractDataModel
		public void setValueAt_Sort(Object value, int rowIndex, int vColIndex) {
			if(isCellEditable(rowIndex, vColIndex)) {
				dataInfo.setValueAt(rowIndex, vColIndex, value);
				updateColumns.add(vColIndex);
				updateTimer.restart();
			}
		}

		@Override // SimpleTableModel
		protected int getColumnDescriptionCountInternal() {
			if(dataInfo instanceof VariablesInfo) {
				DataGroupValues des = dataInfo.getGroupColumnByType(0);
				return des != null ? des.getColumnCount() : 1;
			}
			return 1;
		}
		
		@Override // SimpleTableModel
		protected int getRowDescriptionCountInternal() {
			if(dataInfo instanceof ObservationInfo) {
				DataGroupValues des = dataInfo.getGroupColumnByType(0);
				return des != null ? des.getColumnCount() : 1;
			}
			return 1;
		}
		
		/**
		 * The matrix is told about the description change only when it has no matrix children,
		 * which is the same condition getColumnDescription uses. The data set is then refreshed
		 * and marked as changed; dataSet must be non-null here.
		 */
		private void updateDescription() {
			if (resultMatrix != null && !resultMatrix.hasMatrixChildren())
				if (dataInfo instanceof VariablesInfo)
					resultMatrix.varDescriptionUpdated();
				else
					resultMatrix.obsDescriptionUpdated();
			dataSet.updateDescription();
			dataSet.setChangedAskApplyChanges();
		}
	}

	/**
	 * Colours description rows by row type: type 3 rows get the category colour, types 12 and 13
	 * get the added-data colour, and each uses a darker shade when selected. Other types use the
	 * inherited colour.
	 */
	private class DescriptionRenderer extends CustomStringRenderer {
		
		/**
		 * The four colours are computed once per renderer instance, not once per cell.
		 */
		private final Color newDataColor = CellIdentifier.colorAddedData;
		private final Color newDataSelectedColor = newDataColor.darker();
		private final Color classColor = CellIdentifier.colorCategory;
		private final Color classSelectedColor = classColor.darker();

		@Override
		protected Color getColor(JTable table, int rowInView, int vColIndex, boolean isSelected) {
			byte type = dm.getRowType(rowInView);
			switch(type) {
			case 3: // class values
				return isSelected?classSelectedColor:classColor;
			case 12: // added data
			case 13:
				return isSelected?newDataSelectedColor:newDataColor;
			}
			return super.getColor(table, rowInView, vColIndex, isSelected);
		}
	}

	/**
	 * Interval renderer for X/Y columns: it draws true as "X" and false as "Y", centred, and
	 * passes a semi-transparent red (alpha 100 of 255) to the interval renderer.
	 */
	private class XYIntervalCellRenderer extends CustomIntervalCellRenderer{

		public XYIntervalCellRenderer(AbstractIntervalTable table) {
			super(table,new Color(255,0,0,100));
		}

		@Override // IntervallTableCellRenderer
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int vColIndex) {
			if (value instanceof Boolean) {
				if((Boolean)value)
					setText("X");
				else
					setText("Y");
				setHorizontalAlignment(SwingConstants.CENTER);
				paintBars = true;
			} else {
				setText(String.valueOf(value));
				paintBars = false;
			}
			setColors(table, isSelected, row, vColIndex);
			boolean first = row == 0;
			boolean last = row == table.getRowCount() - 1;
			int currentCol = -1;
			if (table instanceof ExtendSortableScrollTable)
				currentCol = ((ExtendSortableScrollTable) table).getCurrentColumnIndex();
			if (currentCol == vColIndex) {
				setBorder(EvinceBorderFactory.createMarkerBorder(first, last));
			} else
				setBorder(null);

			return this;
		}
	}

	/**
	 * Stays null when the constructor receives no data info; dm and the renderers are then never
	 * created.
	 */
	private AbstractDataInfo dataInfo = null;
	private CustomTableModel dm; // the enveloped data model

	// RENDERER
	private ClassRenderer classRenderer = new ClassRenderer();
	private final AddedDataRenderer addedDataRenderer = new AddedDataRenderer();
	private TableCellRenderer booleanRenderer;
	private CustomStringRenderer customStringRenderer;
	private TableCellRenderer xyRenderer;
	private TableCellRenderer incExlRenderer;
	/**
	 * One renderer per column of the image group (group type 12), indexed by the column's position
	 * in that group, which is how UpdateTable reads it.
	 */
	private TableCellRenderer[] imageRenderer;
	private DataSet dataSet;


	/**
	 * The result matrix is installed before the model is built, because the model takes the
	 * inherited matrix as a TransformMatrix. With a null dataInfo the constructor returns before
	 * dm exists, so methods that go through dm need a non-null dataInfo.
	 */
	public DataControlTable(AbstractIntervalTable table, JScrollPane scroll, AbstractDataInfo dataInfo) {
		super(table,scroll,false, true);

		this.dataInfo = dataInfo;
		dataSet = (DataSet)table.getDataTreeInterface();
		AbstractDataMatrix dat = dataSet.getParentMatrix();
		setMatrix(dataSet.getResultMatrix(),false);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(true);

		if(this.dataInfo == null) {
			return;
		}

		dm = new CustomTableModel(dat, (TransformMatrix) matrix, dataInfo);
		setModel(dm);

		// common renderers
		booleanRenderer = new CustomIntervalCellRenderer( table);
		incExlRenderer = booleanRenderer;
		xyRenderer = new XYIntervalCellRenderer(table);
		customStringRenderer = new CustomStringRenderer();
		// group type 12: image columns
		DataImage imageGroup = (DataImage) dataInfo.getGroupColumnByType(12);
		if(imageGroup != null) {
			imageRenderer = new ImageTableCellRenderer[imageGroup.getColumnCount()];
			for(int i=0; i<imageGroup.getColumnCount(); i++) {
				InnerColumnImageResource innerColumn = imageGroup.getInnerColumn(i);
				imageRenderer[i] = new ImageTableCellRenderer(dm, innerColumn.getResourceNode());
			}
		}

		// This first update assigns renderers and headers to the initial columns.
		dm.fireUpdate();
	}

	public AbstractInnerColumn addDataColumn(int columnInModel, String name) {
		return dm.addDataColumn(columnInModel, name);
	}

	@Override
	public void addToHeaderPopup(MouseEvent e, JPopupMenu menu, int vColIndex) {
		if (!(getAbstractTable() instanceof AbstractControlTable controlTable)) {
			return;
		}
		controlTable.setCurrentColumn(e);
		final int columnInModel = controlTable.getCurrentColumn();
		AbstractInnerColumn column = dataInfo.getAllInnerColumn(columnInModel);
		if(column instanceof InnerColumnBoolean) {
			CMenuItem incAll = new CMenuItem("Include all") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// fillColumn returning true means the column changed; only then are references
					// updated and the table repainted. Column 0 also fires the
					// observation/variable include-exclude event.
					if (dataInfo.fillColumn(columnInModel, true)) {
						dataSet.updateReferences();
						if (columnInModel == 0)
							dataInfo.triggerObsVarIncExc();
						repaint();
					}
				}
			};
			CMenuItem excAll = new CMenuItem("Exclude all") {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (dataInfo.fillColumn(columnInModel, false)) {
						dataSet.updateReferences();
						if (columnInModel == 0)
							dataInfo.triggerObsVarIncExc();
						repaint();
					}
				}
			};
			menu.addSeparator();
			incAll.setEnabled(!dataSet.isProtected());
			menu.add(incAll);
			excAll.setEnabled(!dataSet.isProtected());
			menu.add(excAll);
			
			controlTable.addToHeaderPopup(e, menu, vColIndex);
		} else {
			super.addToHeaderPopup(e, menu, columnInModel);
		}
		// A column under a Transformations group adds its own entries, whichever branch built the
		// menu above.
		if(column != null && column.getParent() instanceof Transformations) {
			Transformations trans = (Transformations) column.getParent();
			AbstractTransform transf = trans.getTransform(column);
			menu.addSeparator();
			if(!(transf instanceof AbstractDataTransform)) {
				CMenuItem renameColumn = new CMenuItem("Rename modification", new ImageIcon(
						Main_GUI.class.getResource("gif/rename.png"))) {
					@Override
					public void actionPerformed(ActionEvent e) {
						transf.renameModification();
					}
				};
				renameColumn.setEnabled(!dataSet.isProtected());
				menu.add(renameColumn);
			}
			CMenuItem deleteColumn = new CMenuItem("Delete modification", new ImageIcon(
					Main_GUI.class.getResource("gif/delete.png"))) {
				@Override
				public void actionPerformed(ActionEvent e) {
					transf.deleteModification();
				}
			};
			deleteColumn.setEnabled(!dataSet.isProtected());
			menu.add(deleteColumn);
		}
	}

	@Override
	public FixedTableCellRenderer createFixedTableCellRenderer() {
		return new DescriptionRenderer();
	}

	public void fireUpdate() {
		dm.fireUpdate();
	}

	/**
	 * Text form of a cell as the renderers show it, used by the model's getRenderedTableValue.
	 * Booleans become "X"/"Y" in X/Y columns and "*" or "" elsewhere, and Integers in class
	 * columns become the type description. Anything else goes through String.valueOf, so null
	 * yields "null".
	 */
	public String getRenderedValue(Object renderedObject, int vColIndex) {
		if (renderedObject instanceof Boolean) {
			// The column index is read from this table's column model to find which renderer the
			// column uses.
			if(getColumnModel().getColumn(vColIndex).getCellRenderer() instanceof XYIntervalCellRenderer)
				return (Boolean) renderedObject ? "X" : "Y";
			else 
				return (Boolean) renderedObject ? "*" : "";
		}
		if(renderedObject instanceof Integer) {
			AbstractInnerColumn col = dataInfo.getAllInnerColumn(vColIndex);
			if(col instanceof InnerColumnClass) {
				return ((InnerColumnClass)col).getObject().getTypeDescription((Integer) renderedObject);
			}
		}
		return String.valueOf(renderedObject);
	}

	/**
	 * The view column is removed first, and fireUpdate then reassigns renderers and headers to the
	 * remaining columns.
	 */
	public void removeDataColumn(int columnInModel) {
		removeColumn(getColumnModel().getColumn(columnInModel));
		dm.fireUpdate();
	}

	public void renameDataColumn() {
		dm.fireUpdate();
	}

	@Override
	public void setCurrentColumnNoPropagate(int col) {
		super.setCurrentColumnNoPropagate(col);
		if(getAbstractTable() instanceof AbstractControlTable)
			((AbstractControlTable)getAbstractTable()).setCurrentLayer(col);
	}

	/**
	 * Walks the data groups in order. c is the running view-column offset, and only tablable
	 * groups take up view columns. Example: groups of 2 tablable, 3 non-tablable and 3 tablable
	 * columns put the last group at view columns 2 to 4. The column model must hold at least the
	 * total tablable column count, or getColumn fails.
	 */
	public void UpdateTable() {
		int c = 0; // view col index
		TableColumnModel colModel = getColumnModel();
		for (int i = 0; i < dataInfo.getGroupSize(); i++) {
			DataGroupValues column = dataInfo.getGroupColumnByIndex(i);
			if (column.isTableble()) {
				byte type = column.getTreeType();

				int columns = column.getColumnCount();
				for (int j = 0; j < columns; j++) {
					TableColumn tableColumn = colModel.getColumn(c + j);
					// Each column starts with the plain string renderer; the switch replaces it
					// only for the group types listed there.
					tableColumn.setCellRenderer(customStringRenderer);
					switch (type) {
					case 10:
						// In a transformation group (tree type 10), column type 4 gets the class
						// renderer and type 13 the added-data renderer. Any other type falls
						// through to the Boolean renderer.
						if(((Transformations) column).getColumnType(j) == 4) {
							tableColumn.setCellRenderer(classRenderer);
							tableColumn.setPreferredWidth(50);
							break;
						} else if(((Transformations) column).getColumnType(j) == 13) {
							tableColumn.setCellRenderer(addedDataRenderer);
							tableColumn.setPreferredWidth(50);
							break;
						} 
						//else continue to next case
						
					case 4:
					case 5:
						tableColumn.setCellRenderer(booleanRenderer);
						tableColumn.setPreferredWidth(45);
						break;
					case 1:
						tableColumn.setCellRenderer(incExlRenderer);
						tableColumn.setPreferredWidth(45);
						break;
					case 3:
						tableColumn.setCellRenderer(xyRenderer);
						tableColumn.setPreferredWidth(45);
						break;
					case 12:
						tableColumn.setCellRenderer(imageRenderer[j]);
						tableColumn.setPreferredWidth(45);
					}
					// The header value is the inner column object itself, so the header shows that
					// object's string form.
					tableColumn.setHeaderValue(column.getInnerColumn(j));
				}
				c += columns;
			}
		}
	}

	@Override // DataTable
	protected void cleanUpChild() {
		super.cleanUpChild();
		dataInfo = null;
		if(dm != null) {
			dm.cleanUp();
			dm = null;
		}
		classRenderer = null;
		booleanRenderer = null;
		customStringRenderer = null;
		xyRenderer = null;
		incExlRenderer = null;
		imageRenderer = null;
		dataSet = null;
	}
}
