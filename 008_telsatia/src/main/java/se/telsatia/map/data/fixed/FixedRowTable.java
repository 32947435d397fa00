/*
 * Top pane showing descriptions above the main table's columns. Its inner table shares the main
 * table's column model, so widths, order and column selection follow the main table. Its model has
 * one column per model column and has rows only when hasData is set. This pane's horizontal bar
 * and the main scroll pane's horizontal bar copy each other both ways, and the vertical bar is
 * always shown. A mouse press passes the lowest selected column on to the inner table's header
 * listeners.
 */
package se.telsatia.map.data.fixed;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.simpletableeditor.ExtendScrollTable;

public class FixedRowTable extends AbstractFixedTable {

	protected class FixedRowModel extends AbstractFixedModel {

		@Override
		public int getColumnCount() {
			return tableModel != null ? tableModel.getColumnCount() : 0;
		}

		@Override
		public String getColumnName(int col) {
			// Header names count from 1, so column 0 is labeled "1".
			return String.valueOf(col + 1);
		}

		@Override
		public int getRowCount() {
			// Without data the table has no rows, so only its header remains.
			return (hasData && tableModel != null)? tableModel.getColumnDescriptionCount() : 0;
		}

		@Override
		public Object getValueAt(int rowindex, int columnindex) {
			return tableModel != null ? tableModel.getRowDescription(rowindex, columnindex) : "";
		}

		@Override
		public void setValueAt(Object value, int rowindex, int columnindex) {
			if (tableModel != null) {
				tableModel.setRowDescription(rowindex, columnindex, (String)value);
			}
		}
	}

	class RowTable extends AbstractInnerTable {
		public RowTable(SimpleTable inMainTable){
			super(inMainTable);

			setColumnModel(inMainTable.getColumnModel());
			getTableHeader().setTable(inMainTable);
			getTableHeader().setColumnModel(inMainTable.getColumnModel());
			addColHeader(inMainTable);
		}

		@Override
		public void fireTableChanged() {
			super.fireTableChanged();
		}

		@Override
		public void setModel(SimpleTableModel inModel, AbstractTableModel myModel) {
			super.setModel(inModel, myModel);
			colHeaderListeners.setHeaderModel(inModel);
		}
	}

	private final JScrollBar rowBar;

	private final JScrollBar centerRowBar;

    private final boolean hasData;

	public FixedRowTable(AbstractTable abstractTable, SimpleTable inMainTable, JScrollPane scrollPane, boolean hasData) {
		super(abstractTable, inMainTable);
        this.hasData = hasData;
		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(true);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt)
			{
				// Because the column model is shared, this is the main table's column selection.
				// The lowest selected index is passed on; nothing happens when no column is
				// selected or there are no header listeners.
				ListSelectionModel model = ((AbstractInnerTable)evt.getSource()).getColumnModel().getSelectionModel();
				if(!model.isSelectionEmpty()){
					int col=model.getMinSelectionIndex();
					ExtendScrollTable.HeaderListeners headerListener = table.getHeaderListeners(false);
					if(headerListener != null)
						headerListener.selectInterval(col, false, false);
				}
			}
		});
		centerRowBar = scrollPane.getHorizontalScrollBar();
		rowBar = getHorizontalScrollBar();
		centerRowBar.addAdjustmentListener(evt -> rowBar.setValue(evt.getValue()));
		// This two-way link ends after one round, since setting an unchanged value fires no event
		// in the default range model.
		rowBar.addAdjustmentListener(evt -> centerRowBar.setValue(evt.getValue()));
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension ret= super.getMinimumSize();
			// A minimum width of 0 lets the pane shrink sideways; the height stays at the header
			// plus one row.
			ret.setSize(0, ret.height);
		return ret;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d= getMinimumSize();
			// The preferred width is the current width, so the layout keeps the width it assigned,
			// and only the height is requested.
			d.setSize(getWidth(), d.height);
			return d;

	}

	@Override
	public boolean isFixedColumn() {
		// Returning false means setModel picks color type 1 for models whose isObsColumn is false.
		return false;
	}

	@Override
	protected AbstractFixedModel createFixedModel() {
		return new FixedRowModel();
	}


	@Override
	protected AbstractInnerTable createInnerTable(SimpleTable inMainTable) {

		return new RowTable(inMainTable);
	}

}
