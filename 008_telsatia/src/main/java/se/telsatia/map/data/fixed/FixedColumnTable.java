/*
 * Left-hand pane listing row descriptions beside the main table. Its model has one column per row
 * description and one row per model row, and reads sorted column descriptions from the shared
 * model. The inner table adds a row header whose popup clicks go to the main table's
 * AbstractTable. This pane's vertical bar and the main scroll pane's vertical bar copy each
 * other's value, and wheel events are passed to the main table's parent, so both scroll together.
 */
package se.telsatia.map.data.fixed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import se.telsatia.map.data.AbstractSimpleTable;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.data.datasettable.table.ObservationTable;

public class FixedColumnTable extends AbstractFixedTable implements MouseWheelListener {

	protected class FixedColumnModel extends AbstractFixedModel {

		@Override
		public int getColumnCount() {
			return tableModel != null ? tableModel.getRowDescriptionCount() : 0;
		}

		@Override
		public String getColumnName(int col) {
			// Columns have no names; setColumnHeaderView does nothing here, so the pane shows no
			// column header.
			return "";
		}

		@Override
		public int getRowCount() {
			return tableModel != null ? tableModel.getRowCount() : 0;
		}

		@Override
		public Object getValueAt(int rowindex, int columnindex) {
			return tableModel != null ? tableModel.getColumnDescriptionSorted(rowindex, columnindex) : "";
		}

		@Override
		public void setValueAt(Object value, int rowindex, int columnindex) {
			if (tableModel != null) {
				tableModel.setColumnDescriptionSorted(rowindex, columnindex, (String)value);
			}
		}
	}

	public class ColumnTable extends AbstractInnerTable implements ComponentListener {

		public ColumnTable(SimpleTable inMainTable) {

			super(inMainTable);
			setSelectionModel(inMainTable.getSelectionModel());

			addRowHeader(inMainTable);

			final AbstractSimpleTable window = inMainTable.getAbstractTable();

			rowHeader.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					// Popup triggers are checked on both press and release, because in Swing
					// platforms differ in which of the two events carries the trigger.
					if(evt.isPopupTrigger()){
						((AbstractTable) window).mousePressed(evt);
					}				}

				@Override
				public void mouseReleased(MouseEvent evt) {
					if(evt.isPopupTrigger()){
						((AbstractTable) window).mouseReleased(evt);
					}
				}
			});
		}

		@Override
		public void fireTableChanged() {
			super.fireTableChanged();
			// The guard is needed because setColumnSelectionInterval(0, -1) would throw when there
			// are no columns. Selecting every column lets a selected row highlight across all
			// description columns.
			if (getColumnCount() > 0) {
				setColumnSelectionInterval(0, getColumnCount() - 1);
				autoSize();
			}
		}

		@Override
		public void setModel(SimpleTableModel inModel, AbstractTableModel myModel) {
			super.setModel(inModel, myModel);
			rowHeaderListeners.setHeaderModel(inModel);
		}

	}


	private final JScrollBar columnBar;

	private final JScrollBar centerColumnBar;

	public FixedColumnTable(AbstractTable abstractTable, SimpleTable inMainTable, JScrollPane scrollPane) {
		super(abstractTable, inMainTable);

		table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);

		table.addMouseWheelListener(this);
		table.getRowHeader().addMouseWheelListener(this);

		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		centerColumnBar = scrollPane.getVerticalScrollBar();
		columnBar = getVerticalScrollBar();
		// For tables other than ObservationTable, each scroll of the main bar also calls updateUI
		// on the abstract table.
		boolean throwsUpdateEvent = !(abstractTable instanceof ObservationTable);
		if (throwsUpdateEvent) {
			centerColumnBar.addAdjustmentListener(evt -> {
				columnBar.setValue(evt.getValue());
				abstractTable.updateUI();
			});
		} else {
			centerColumnBar.addAdjustmentListener(evt -> columnBar.setValue(evt.getValue()));
		}
		// Setting a bar to the value it already holds fires no event in the default range model,
		// so the two listeners stop after one round instead of looping.
		columnBar.addAdjustmentListener(ev -> {
			centerColumnBar.setValue(ev.getValue());
			// The global row header is scrolled to the main table's visible area only when it has
			// been set and the inner table is still alive.
			if (table != null && globalrowheader != null)
				globalrowheader.scrollRectToVisible(table.getMainTable().getVisibleRect());
		});
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension ret = super.getMinimumSize();
		ret.setSize(ret.width, 0);
		return ret;
	}

	@Override
	public Dimension getPreferredSize() {
			Dimension ret = super.getMinimumSize();
			// Example: a row header width of 40 and a cellWidth of 75 give a preferred width of
			// 115; the height is 0, so the layout decides it.
			ret.setSize(ret.width + cellWidth, 0);
			return ret;
	}

	@Override
	public boolean isFixedColumn() {
		return true;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Wheel events over this pane or its row header are redispatched to the main table's
		// parent, and the bar sync then moves this pane.
		table.getMainTable().getParent().dispatchEvent(e);
	}

	@Override
	public void setColumnHeaderView(Component view) {
		//Dont implement this
	}

	@Override
	protected AbstractFixedModel createFixedModel() {
		return new FixedColumnModel();
	}

	@Override
	protected AbstractInnerTable createInnerTable(SimpleTable inMainTable) {
		return new ColumnTable(inMainTable);
	}
}
