/*
 * Corner pane where the fixed row and fixed column panes meet. Its table reuses the fixed column
 * table's column model and header, and sorting from its header is routed through the fixed row
 * table's header listener. When hasData is set, row 0 holds the row description titles; otherwise
 * there are no rows and the titles become header names. No scroll bars are shown, and the
 * horizontal position follows the fixed column pane.
 */
package se.telsatia.map.data.fixed;

import javax.swing.AbstractListModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.JTableHeader;

import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.DataTable;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.simpletableeditor.sortable.ExtendSortableScrollTable;
import se.telsatia.map.simpletableeditor.sortable.ExtendSortableTableModel;
import se.telsatia.map.simpletableeditor.sortable.SortButtonRenderer;

public class FixedCornerTable extends AbstractFixedTable{

	public class CornerTable extends AbstractInnerTable {

		class ReferenceHeaderListener extends ExtendSortableScrollTable.HeaderListener {
			public ReferenceHeaderListener(JTableHeader header,
					SortButtonRenderer headerRenderer) {
				super(header, headerRenderer);

			}

			@Override
			public void sort(boolean shiftKey, final int col, boolean ascending, ExtendSortableScrollTable table) {
				// Records the sort and hands the same column and direction to the fixed row
				// table's header listener. It then sorts that listener's header model against the
				// column table's model and repaints. Resetting the pressed column to -1 stops a
				// header button from staying drawn as pressed.
				sortCol = col;
				isAscent = ascending;
				ExtendSortableScrollTable.HeaderListener listener = rowTable.getHeaderListener();

				listener.set(shiftKey, col, ascending, CornerTable.this);

				selectColumn(col);

				ExtendSortableTableModel model = listener.getHeaderModel();

				model.sortByColumn(shiftKey, col, ascending, columnTable.getModel());

				model.fireTableDataChanged();
				renderer.setPressedColumn(-1);
				header.repaint();

				columnTable.repaint();

			}
		}

		private SimpleTable rowTable;

		private SimpleTable columnTable;

	public CornerTable(DataTable dataTable) {
			super(dataTable);
			// The data table's fixed column and fixed row panes are both read here, so both must
			// exist before the corner table is built.
			columnTable = dataTable.getFixedTable(FIXEDCOLUMN).getTable();
			rowTable = dataTable.getFixedTable(FIXEDROW).getTable();
			setColumnModel(columnTable.getColumnModel());
			getTableHeader().setTable(columnTable);
			getTableHeader().setColumnModel(columnTable.getColumnModel());
			addColHeader(columnTable);

			// Row header of blank entries whose size is the current model's row count, read again
			// on each call so it follows setModel.
			ListModel rhmodel = new AbstractListModel(){

				@Override
				public Object getElementAt(int index) {
					return "";
				}

				@Override
				public int getSize() {
					return FixedCornerTable.this.tableModel == null ? 0 : FixedCornerTable.this.tableModel.getRowCount();
				}

			};

			addRowHeader(rhmodel, null);
		}

		@Override
		public void addColListener() {
			JTableHeader headers = getTableHeader();
			// Installs a sort button renderer and ReferenceHeaderListener, so header clicks sort
			// through the fixed row table.
			headerRenderer = new SortButtonRenderer();
			headers.addMouseListener(headerListener = new ReferenceHeaderListener(headers, (SortButtonRenderer)headerRenderer));

		}

		@Override
		protected void cleanUpChild() {
			super.cleanUpChild();

			rowTable = null;
			columnTable = null;
		}

	}

	protected class FixedCornerModel extends AbstractFixedModel {

		@Override
		public int getColumnCount() {
			return tableModel != null ? tableModel.getRowDescriptionCount() : 0;
		}

		@Override
		public String getColumnName(int col) {
			// Without data, the titles are the header names. With data, the header reads "ID 1",
			// "ID 2" and so on, and the titles move into row 0.
			if(!hasData && tableModel != null){
				return String.valueOf(tableModel.getRowDescriptionTitle(col));
			}else{
				return "ID " + (col + 1);
			}
		}

		@Override
		public int getRowCount() {
			return (hasData && tableModel != null)? tableModel.getColumnDescriptionCount() : 0;
		}

		@Override
		public Object getValueAt(int rowindex, int columnindex) {
			// Only row 0 has content and accepts edits; other rows read as empty text, and writes
			// to them are dropped.
			return (rowindex == 0 && tableModel != null) ? tableModel.getRowDescriptionTitle(columnindex) : "";
		}

		@Override
		public void setValueAt(Object value, int rowindex, int columnindex) {
			if ((rowindex == 0) && (tableModel != null)) {
				tableModel.setRowDescriptionTitle(columnindex, (String)value);
			}
		}
	}

	private final boolean hasData;

	private final JScrollBar rowBar;

	public FixedCornerTable(AbstractTable abstractTable, DataTable inMainTable, JScrollPane scrollPane, boolean hasData) {
		super(abstractTable, inMainTable);
		this.hasData = hasData;

		this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);

		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(false);

		JScrollBar centerRowBar = inMainTable.getFixedTable(FIXEDCOLUMN).getHorizontalScrollBar();

		rowBar = getHorizontalScrollBar();

		// One-way link: the corner follows the fixed column pane's horizontal bar, which it reads
		// from the data table rather than from scrollPane.
		centerRowBar.addAdjustmentListener(evt -> rowBar.setValue(evt.getValue()));
	}

	@Override
	public boolean isFixedColumn() {
		return true;
	}

	@Override
	protected AbstractFixedModel createFixedModel() {
		return new FixedCornerModel();
	}

	@Override
	protected AbstractInnerTable createInnerTable(SimpleTable inMainTable) {
		// Builds a corner table only for a DataTable; any other main table yields null.
		return	(inMainTable instanceof DataTable)?
				new CornerTable((DataTable) inMainTable) : null;
	}

}
