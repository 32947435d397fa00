/*
 * Abstract scroll pane that shows a narrow descriptive table beside a main SimpleTable and shares
 * that table's row selection. The constructor builds the inner table through createInnerTable and
 * then the fixed model through createFixedModel. Later, setModel stores the SimpleTableModel and
 * passes it to the inner table together with the fixed model. The fixed model reads the outer
 * tableModel field on every call, so until setModel runs it reports no data and treats every cell
 * as editable. Minimum and preferred sizes come from the inner table's row header width and from
 * its header height plus one row.
 */
package se.telsatia.map.data.fixed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.telsatia.map.common.cleanup.CleanUpScrollPane;
import se.telsatia.map.data.AbstractSimpleTable;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public abstract class AbstractFixedTable extends CleanUpScrollPane implements FixedInterface {

	protected abstract class AbstractFixedModel extends AbstractTableModel {

		/**
		 * Adds or removes view columns so that the table matches this model's column count.
		 */
		public void fireTableStructureChanged(SimpleTable intable) {

			int fix_col_count = intable.getColumnModel().getColumnCount();
			int tcount = getColumnCount();
			if (tcount != fix_col_count) {
				if (tcount > fix_col_count) {
					for (int i = fix_col_count; i < tcount; i++) {
						intable.addColumn(i);
					}
				} else {
					for (int i = tcount; i < fix_col_count; i++) {
						intable.removeColumn(intable.getColumnModel()
								.getColumn(tcount));
					}
				}

			}
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// The description model decides editability; while no model is set, every cell is
			// editable.
			if (tableModel != null)
				return tableModel.isDescriptionEditable(row, column);
			else
				return true;
		}
	}

	public abstract class AbstractInnerTable extends SimpleTable implements
			ComponentListener {
		protected SimpleTable mainTable;
		protected FixedTableCellRenderer fixedCellRenderer;

		public AbstractInnerTable(SimpleTable inTable) {
			// This reads the outer abstractTable, so the outer constructor must assign it before
			// calling createInnerTable; a table that is not an AbstractSimpleTable is passed on as
			// null.
			super(AbstractFixedTable.this, AbstractFixedTable.this.abstractTable instanceof AbstractSimpleTable ? (AbstractSimpleTable) AbstractFixedTable.this.abstractTable : null, false, false, false);
			mainTable = inTable;
			setBorder(null);
			// Because the main table's selection model is shared, a row selected in either table
			// shows as selected in both.
			setSelectionModel(mainTable.getSelectionModel());
			fixedCellRenderer = mainTable.createFixedTableCellRenderer();
			setDefaultRenderer(String.class, fixedCellRenderer);

		}

		@Override
		public void addToHeaderPopup(MouseEvent event, JPopupMenu popup,
				int modelIndex) {
			mainTable.addToHeaderPopup(event, popup, modelIndex);
		}

		/**
		 * Gives each column exactly cellWidth and sets the header's preferred width to the columns
		 * plus the gaps between them. With cellWidth 75, three columns and a spacing of 1, this is
		 * 225 + 2 = 227.
		 */
		public void autoSize() {
			TableColumnModel colModel = getColumnModel();
			final int colNum = getColumnCount();

			for (int i = 0; i < colNum; i++) {
				TableColumn xcol = colModel.getColumn(i);
				xcol.setWidth(AbstractFixedTable.this.cellWidth);
				xcol.setMinWidth(AbstractFixedTable.this.cellWidth);
				xcol.setPreferredWidth(AbstractFixedTable.this.cellWidth);
			}

			int width = (AbstractFixedTable.this.cellWidth * getColumnCount())
					+ ((getColumnCount() - 1) * getIntercellSpacing().width);

			JTableHeader header = getTableHeader();
			Dimension hb = header.getPreferredSize();
			hb.width = width;
			header.setPreferredSize(hb);
		}

		public void componentHidden(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentResized(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
		}

		@Override
		public void fireTableStructureChanged() {
			// The view columns are matched to the fixed model before the structure change goes to
			// the superclass; fixedModel is null until the outer constructor has finished.
			AbstractFixedTable.this.fixedModel.fireTableStructureChanged(this);
			super.fireTableStructureChanged();
		}

		public SimpleTable getMainTable() {
			return mainTable;
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row,
				int column) {
			Component component = super.prepareRenderer(renderer, row, column);
			if (component instanceof JComponent) {
				JComponent jc = (JComponent) component;
				Object val = getValueAt(row, column);

				// Each cell's text also serves as its tooltip, and the outer constructor registers
				// the table with the ToolTipManager so these tooltips appear.
				jc.setToolTipText(val == null ? null : val.toString());
			}
			return component;
		}

		@Override
		public void setCurrentColumn(int curcol) {
			super.setCurrentColumn(curcol);
			mainTable.setCurrentColumnNoPropagate(curcol);
		}

		public void setModel(SimpleTableModel mymodel,
				AbstractTableModel fixedModel) {
			super.setModel(fixedModel);
			Color smallColor;
			// A model whose isObsColumn equals this pane's isFixedColumn gets color type 1,
			// otherwise type 0. For example, a fixed column pane with a model whose isObsColumn is
			// true uses type 1.
			if (mymodel.isObsColumn() == AbstractFixedTable.this.isFixedColumn())
				smallColor = CellIdentifierModel.getColorByType(1);
			else
				smallColor = CellIdentifierModel.getColorByType(0);

			fixedCellRenderer.setTypeColor(smallColor);
			fireTableChanged();
		}

		@Override
		public void updateInfo() {
			AbstractFixedTable.this.abstractTable.UpdateInfo();
		}

		@Override
		protected void cleanUpChild() {
			super.cleanUpChild();
			mainTable = null;
		}
	}

	protected AbstractTable abstractTable;

	protected SimpleTableModel tableModel;

	protected AbstractInnerTable table;

	protected AbstractFixedModel fixedModel;

	protected javax.swing.JList globalrowheader = null;

	/**
	 * Pixel width given to every inner column by autoSize and used in subclass sizes. Changing it
	 * through setCellWidth takes effect only on the next autoSize.
	 */
	protected int cellWidth = 75;

	/**
	 * Create an instance based on the passed in Abstract table.
	 *
	 * @param inTable
	 *            Reference table.
	 */
	public AbstractFixedTable(AbstractTable inTable, SimpleTable mainTable) {

		abstractTable = inTable;
		setBorder(BorderFactory.createEmptyBorder());
		// The inner table is built before the fixed model, so fixedModel is still null while the
		// inner table is being constructed.
		table = createInnerTable(mainTable);

		table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);

		fixedModel = createFixedModel();

		ToolTipManager.sharedInstance().registerComponent(table);
	}

	public int getCellWidth() {
		return cellWidth;
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension ret = getPreferredSize();
		// Keeps the preferred width but allows a height of 10000 pixels, so layouts that honor
		// maximum size can stretch the pane vertically.
		ret.height = 10000;
		return ret;
	}

	/**
	 * Returns minimum size based on the row header cell width and the header and row height.
	 *
	 * @return Minimum size.
	 */
	@Override
	public Dimension getMinimumSize() {

		// Example: a row header width of 40, a header height of 20 and a row height of 16 with at
		// least one row give 40 by 36. With no rows the height is only 20. After cleanUpChild
		// nulls the table, the size is zero.
		if (table != null) {
			int rowheadersize = 0;
			if (table.getRowHeader() != null) {
				rowheadersize = table.getRowHeader().getFixedCellWidth();
			}

			int topofheader = 0;

			if (table.getTableHeader() != null) {
				topofheader = table.getTableHeader().getHeight();
			}

			if (table.getRowCount() > 0) {
				topofheader += table.getRowHeight();
			}

			return new Dimension(rowheadersize, topofheader);

		} else
			return new Dimension(0, 0);
	}

	/**
	 * Returns the minimum size.
	 *
	 * @return Preferred size.
	 */
	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public AbstractInnerTable getColumnTable() {
		return table;
	}

	public SimpleTable getTable() {
		return table;
	}

	/**
	 * Determine if this is a Fixed Column.
	 *
	 * @return Fixed column, true.
	 */
	public abstract boolean isFixedColumn();

	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	public void setModel(SimpleTableModel inModel) {
		tableModel = inModel;

		table.setModel(inModel, fixedModel);
	}

	@Override
	protected void cleanUpChild() {
		if (table != null) {
			table.cleanUp();

			table = null;
		}
	}

	/**
	 * Called from the constructor before subclass fields are assigned, so an implementation must
	 * not depend on those fields at creation time.
	 */
	protected abstract AbstractFixedModel createFixedModel();

	protected abstract AbstractInnerTable createInnerTable(SimpleTable mainTable);

}
