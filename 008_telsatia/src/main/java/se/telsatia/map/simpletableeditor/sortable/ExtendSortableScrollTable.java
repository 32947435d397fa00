/*
 * Adds header-driven sorting to a scrolling table. A mouse listener on the header records the
 * clicked column and, on a popup trigger, offers sorting by index, ascending or descending. Each
 * choice goes through HeaderListener.sort, which stores the column, the direction and an optional
 * driving table, then updates the SortButtonRenderer arrow. It also asks the
 * ExtendSortableTableModel to rebuild its row order and repaints the header, the table and any
 * enclosing Project_GUI data view. getSortCol, isAscending and the four-argument sort use
 * headerListener directly, so addColListener must run first.
 */
package se.telsatia.map.simpletableeditor.sortable;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import se.telsatia.map.data.fixed.FixedCornerTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.ExtendScrollTable;

public class ExtendSortableScrollTable extends ExtendScrollTable {
	/**
	 * Header mouse handler that also holds the sort state. A sortCol of -1 means index order, and
	 * a non-null sortTable means the order comes from that table's model.
	 */
	public class HeaderListener extends MouseAdapter {
		protected SortButtonRenderer renderer;
		protected boolean sortAll = false;
		protected int sortCol = -1;
		protected boolean isAscent = true;
		protected JTableHeader header;

		private ExtendSortableScrollTable sortTable = null;

		protected HeaderListener(JTableHeader header, SortButtonRenderer renderer) {
			this.header = header;
			this.renderer = renderer;
		}

		public ExtendSortableTableModel getHeaderModel() {
			return (ExtendSortableTableModel) (header.getTable().getModel());
		}

		public void mousePressed(MouseEvent e) {
			// Corner tables do not track a clicked column. Every other table stores it before the
			// popup, so the menu actions sort that column.
			if (!(ExtendSortableScrollTable.this instanceof FixedCornerTable.CornerTable))
				setCurrentColumn(header.columnAtPoint(e.getPoint()));
			
			showPopupMenu(e);
		}

		/**
		 * The popup is checked on both press and release because platforms differ in which event
		 * is the popup trigger.
		 */
		public void mouseReleased(MouseEvent e) {
			showPopupMenu(e);
		}

		/**
		 * Resets the model to index order (column -1) without firing a table change, repainting or
		 * updating the renderer.
		 */
		public void noSort() {
			((ExtendSortableTableModel) (header.getTable().getModel())).sortByColumn(false, -1, true,sortTable==null?null:sortTable.getModel());
		}

		public void selectColumn(int col) {
			renderer.setPressedColumn(col);
			renderer.setSelectedColumn(sortAll, col, isAscent);
		}

		public void set(boolean sortAll, int colIndex, boolean ascent,
				ExtendSortableScrollTable sortTable) {

			this.sortAll = sortAll;
			sortCol = colIndex;
			isAscent = ascent;
			if (this.sortTable != null && !this.sortTable.equals(sortTable)) {
				// If sort table is changed, then we need to remove any selected
				// table..
				this.sortTable.getHeaderListener().selectColumn(-1);
			}
			// A table sorted by another table's order shows no arrow of its own.
			if (sortTable != null) {
				selectColumn(-1);
			}
			this.sortTable = sortTable;

		}

		public void showPopupMenu(MouseEvent e) {
			// Only sortable models get this menu. The sort actions read currentCol when clicked,
			// not when the menu is built.
			if (e.isPopupTrigger()
					&& header.getTable().getModel() instanceof ExtendSortableTableModel) {
				Point p = e.getPoint();
				JPopupMenu popup = new JPopupMenu();
				popup.add(new JMenuItem(
						new AbstractAction("Sort by Index") {
							public void actionPerformed(ActionEvent e) {
								sort(sortAll, -1, true, null);

							}
						}));

				popup.add(new JMenuItem(
						new AbstractAction("Sort Ascending") {
							public void actionPerformed(ActionEvent e) {
								sort(sortAll, currentCol, true, null);
							}
						}));

				popup.add(new JMenuItem(new AbstractAction(
						"Sort Descending") {
					public void actionPerformed(ActionEvent e) {
						sort(sortAll, currentCol, false, null);
					}

				}));
				addToHeaderPopup(e, popup, clickCol);
				// Makes the clicked column be redrawn when the menu closes.
				popup.addPopupMenuListener(pListener);
				popup.show(header, p.x, p.y);
			}
		}

		
		public void sort() {
			header.repaint();
			// The arrow goes on sortCol only when sorting by this table's own column.
			selectColumn(sortTable == null ? sortCol : -1);
			// An open editor is stopped first so its value is committed before the rows are
			// reordered.
			if (header.getTable().isEditing())
				header.getTable().getCellEditor().stopCellEditing();
			ExtendSortableTableModel model = getHeaderModel();
			model.sortByColumn(sortAll, sortCol, isAscent,sortTable==null?null:sortTable.getModel());
			model.fireTableDataChanged();
			renderer.setPressedColumn(-1);
			header.repaint();
			// Repaint the data view of every enclosing project window
			Object o = header;
			while (true) {
				o = ((Container) o).getParent();
				if (o == null)
					break;
				if (o instanceof Project_GUI) {
					((Project_GUI) o).getData_GUI().repaint();
				}
			}
		}

		public void sort(boolean sortAll, int col, boolean ascent,
				ExtendSortableScrollTable sortTable) {
			set(sortAll, col, ascent, sortTable);
			sort();
			// updateInfo runs after the sort so subclasses see the new order; it is empty here.
			updateInfo();
		}

		/**
		 * Passes per-column ordering with column 0 ascending to the model, but unlike sort() it
		 * neither fires a change nor repaints.
		 */
		public void sortAll() {
			sortAll = true;
			((ExtendSortableTableModel) header.getTable().getModel()).sortByColumn(sortAll, 0, true,
					sortTable==null?null:sortTable.getModel());

		}

	}

	protected HeaderListener headerListener;
	private int currentCol = -1;
	/**
	 * Model index of the last header column clicked, -1 until one is. A click outside every column
	 * leaves it unchanged.
	 */
	protected int clickCol = -1;

	private final PopupMenuListener pListener = new PopupMenuListener() {
		public void popupMenuCanceled(PopupMenuEvent arg0) {

		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
			// clickCol holds a model index, so it is converted back to a view index before
			// repainting.
			int col = getTableHeader().getTable().convertColumnIndexToView(
					clickCol);
			repaintColumn(col);
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {

		}
	};

	public ExtendSortableScrollTable(JScrollPane pane, boolean bHeader,
			boolean bColHeader, boolean bCorner, boolean sortCol) {
		super(pane, bHeader, bColHeader, bCorner, sortCol);
		setShowVerticalLines(true);
		setShowHorizontalLines(false);

		// Header sorting is wired here only when requested; addColHeader wires it regardless.
		if (sortCol)
			addColListener();
	}

	public void addColHeader(ExtendScrollTable colHeader) {
		addColListener();
		super.addColHeader(colHeader);
	}

	public void addColListener() {
		JTableHeader header = getTableHeader();

		// Kept in the inherited headerRenderer field so setModel can reinstall it.
		headerRenderer = new SortButtonRenderer();
		headerListener = new HeaderListener(header,
				(SortButtonRenderer) headerRenderer);
		header.addMouseListener(headerListener);

	}

	public void addToHeaderPopup(MouseEvent e, JPopupMenu popup, int col) {

	}

	public boolean addToPopup(Project_GUI par, DataTreeInterface dti, Point p,
			JPopupMenu popup, boolean column) {
		// Only popups shown at a point get the listener that redraws the clicked column when they
		// close.
		if (p != null)
			popup.addPopupMenuListener(pListener);

		return super.addToPopup(par, dti, p, popup, column);
	}

	public int getCurrentColumnIndex() {
		return clickCol;
	}

	public HeaderListener getHeaderListener() {
		return headerListener;
	}

	public int getSortCol() {
		return headerListener.sortCol;
	}

	public boolean isAscending() {
		return headerListener.isAscent;
	}

	public boolean isDescription() {
		// True when the current order comes from another table's model rather than this table's
		// own column.
		return headerListener.sortTable != null;
	}

	public void noSort() {
		if (headerListener != null)
			headerListener.noSort();
	}

	public void removeColListener() {
		if (headerListener != null) {
			JTableHeader header = getTableHeader();

			header.removeMouseListener(headerListener);
			headerListener = null;
		}
	}

	public void setCurrentColumn(int col) {
		setCurrentColumnNoPropagate(col);
	}

	public void setCurrentColumn(Point p) {
		setCurrentColumn(getTableHeader().columnAtPoint(p));
	}

	public void setCurrentColumnNoPropagate(int col) {
		// The previous column is repainted first so its pressed look clears.
		if (clickCol >= 0)
			repaintColumn(clickCol);

		JTable table = getTableHeader().getTable();
		// Out-of-range input, such as -1 from columnAtPoint off the columns, keeps the previous
		// clickCol.
		if (col >= 0 && col < table.getColumnCount()) {
			clickCol = table.convertColumnIndexToModel(col);
			repaintColumn(clickCol);
		}
		currentCol = clickCol;
	}

	public void setModel(AbstractTableModel model) {
		super.setModel(model);
		// Reinstalls the sort renderer after the superclass sets the model, only when a column
		// header exists.
		if (colHeader != null)
			getTableHeader().setDefaultRenderer(headerRenderer);
	}

	public void sort() {
		if (headerListener != null)
			headerListener.sort();
	}

	public void sort(boolean sortAll, int col, boolean ascent,ExtendSortableScrollTable sortTable) {
		headerListener.sort(sortAll, col, ascent,sortTable);

	}

	public void sortAll() {

		if (headerListener != null)
			headerListener.sortAll();
	}

	public void updateInfo() {

	}

	protected void cleanUpChild() {
		super.cleanUpChild();
		// After this, the sort calls that check headerListener do nothing.
		if (headerListener != null) {
			getTableHeader().removeMouseListener(headerListener);
			headerListener = null;
		}
	}

	private void repaintColumn(int col) {
		// Row 0's rectangle gives the column's x and width, and the stretched height covers every
		// row. For example, a column at x 80, width 60, in a 400-pixel-high table repaints x 80 to
		// 140 and y 0 to 400.
		Rectangle rect = getCellRect(0, col, true);
		rect.height = getHeight();

		repaint(rect);
		getTableHeader().repaint();
	}

}
