/*
 * Extends a table with a clickable row header, a JList that by default shows 1-based row numbers,
 * and a column header whose clicks and drags select whole rows or columns. HeaderListeners turns
 * header mouse events into selections through selectInterval, which fills the opposite axis
 * completely. It also records in selectState which header was used, so RowHeaderRenderer and
 * ButtonHeaderRenderer draw only that header's selected cells as pressed. headerListener watches
 * both selection models, repaints the headers and passes the selected indices to each registered
 * DescriptionListener. The constructors wire the scroll pane, renderers, TableActions and the
 * optional headers; setModel stores the model the default row header reads its size from, and
 * cleanUpChild releases listeners, model and actions.
 */
package se.telsatia.map.simpletableeditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.telsatia.map.common.PopupInterface;
import se.telsatia.map.common.cleanup.CleanUpTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;

/**
 * Baseclass for Generell table.
 * 
 */
public abstract class ExtendScrollTable extends CleanUpTable implements
		PopupInterface {

	/**
	 * Turns presses and drags on one header into table selections. selection is the model for the
	 * header's own axis and oppositeselection the other axis, which selectInterval fills
	 * completely so a header click marks whole rows or columns. keydown is set by a press on a
	 * header cell and cleared by a left release, so drags act only after such a press.
	 */
	public class HeaderListeners extends MouseAdapter implements
			MouseMotionListener, KeyListener {

		// Unfortunately both ListSelectionModels are kept due to mouse dragging
		// needs both models.
		private boolean keydown = false;
		private final ListSelectionModel selection;
		private final ListSelectionModel oppositeselection;

		private final boolean isrow;

		/**
		 * Source of the row and column counts for selectInterval; when null the table's own counts
		 * are used.
		 */
		private TableModel headerModel = null;

		public HeaderListeners(boolean isrow, ListSelectionModel selection,
				ListSelectionModel oppositeselection) {
			this.selection = selection;
			this.oppositeselection = oppositeselection;
			this.isrow = isrow;
		}

		public void keyPressed(KeyEvent e) {
			// Forwards header key presses to the enclosing table's own processEvent.
			processEvent(e);
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
			// A drag extends from the anchor to the index under the pointer and scrolls that cell
			// into view; -1 from getIndexFromPoint means no usable index, and the drag is ignored.
			if (SwingUtilities.isLeftMouseButton(e) && keydown) {
				int index = getIndexFromPoint(e.getPoint());

				if (index == -1) {
					return;
				}

				keydown = true;

				selectInterval(index, true, false);

				// getCellRect takes (row, column), so the header index goes in its own axis slot
				// and 0 in the other.
				Rectangle r = getCellRect(isrow ? index : 0, isrow ? 0 : index,
						true);
				scrollRectToVisible(r);
				ExtendScrollTable.this.updateTable();
			}
		}

		public void mouseMoved(MouseEvent e) {

		}

		public void mousePressed(MouseEvent e) {

			int index = getIndexFromPoint(e.getPoint());
			if (index == -1) {
				return;
			}
			keydown = true;

			// A non-left press on an index that is already selected leaves the selection as it is,
			// so a right-click keeps a multi-selection; any other press selects, extending with
			// Shift and toggling with Ctrl.
			if (SwingUtilities.isLeftMouseButton(e)
					|| !selection.isSelectedIndex(index)) {
				selectInterval(index, e.isShiftDown(), e.isControlDown());
			}

			// Records which header was used last; the renderers then draw only that header as
			// pressed, since the other axis is now fully selected.
			if (isrow) {
				ExtendScrollTable.this.selectState = 0;
			} else {
				ExtendScrollTable.this.selectState = 1;
			}
			ExtendScrollTable.this.updateTable();
		}

		public void mouseReleased(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				keydown = false;
			}
		}

		// This method performs all the necessary functionalities that are
		// needed when selecting
		// in row/column header.
		public int selectInterval(int index, boolean extend, boolean toggle) {
			int colendix = 0;
			int rowendix = 0;

			// rowendix becomes the item count on this header's own axis and colendix the count on
			// the other axis: a row header on a 10-row, 4-column table gets rowendix 10 and
			// colendix 4, and a column header swaps them.
			if (headerModel == null) {
				colendix = ExtendScrollTable.this.getColumnCount();
				rowendix = ExtendScrollTable.this.getRowCount();

				if (!isrow) {
					colendix = ExtendScrollTable.this.getRowCount();
					rowendix = ExtendScrollTable.this.getColumnCount();
				}
			} else {
				colendix = headerModel.getColumnCount();
				rowendix = headerModel.getRowCount();

				if (!isrow) {
					colendix = headerModel.getRowCount();
					rowendix = headerModel.getColumnCount();
				}
			}

			// Clamp the index into the valid range.
			if (index < 0) {
				index = 0;
			}

			// An index past the end is pulled back: 12 becomes 9 with 10 items, and with no items
			// the index ends as -1.
			if (index >= rowendix) {
				index = rowendix - 1;
			}

			// When we have a row header selected the opposite selection must be all true.
			// When we have a column header selected the opposite selection must be all true.
			// Otherwise it will act wrong.
			if (colendix != 0) {
				// Skipped when the opposite axis is empty, since 0..-1 is no interval.
				oppositeselection.setSelectionInterval(0, colendix - 1);
			}

			if (extend) {
				// Smarter selection, here we hava all functions for manipulating a selection 
				// like shift and control. We  have to do this since we are removing all other 
				// row/column selections when we do a shift selection.
				int anchor = selection.getAnchorSelectionIndex();
				int lead = selection.getLeadSelectionIndex();

				// Without an anchor a Shift press acts as a plain single selection.
				if (anchor == -1) {
					selection.setSelectionInterval(index, index);
				} else {
					boolean anchorSelected;
					boolean valueAdjusting = selection.getValueIsAdjusting();
					// Value-adjusting batches the remove and the add into one final selection
					// event, and the caller's previous flag is restored afterwards.
					selection.setValueIsAdjusting(true);
					anchorSelected = selection.isSelectedIndex(anchor);
					// The previous anchor..lead span is undone first, then anchor..index takes the
					// anchor's state: with anchor 2 selected and lead 5, a Shift press at 3
					// removes 2..5 and adds 2..3, leaving 2 and 3 selected.
					if (lead != -1) {
						if (anchorSelected) {
							selection.removeSelectionInterval(anchor, lead);
						} else {
							selection.addSelectionInterval(anchor, lead);
						}
					}
					if (anchorSelected) {
						selection.addSelectionInterval(anchor, index);
					} else {
						selection.removeSelectionInterval(anchor, index);
					}
					selection.setValueIsAdjusting(valueAdjusting);
				}
			} else if (toggle) {
				// Smarter selections, here we add selection to the active selection if the selection does 
				// not already exist in that case we remove it.
				if (selection.isSelectedIndex(index)) {
					selection.removeSelectionInterval(index, index);
				} else {
					selection.addSelectionInterval(index, index);
				}
			} else {
				// Normal selection
				selection.setSelectionInterval(index, index);
			}
			return index;
		}

		public void setHeaderModel(TableModel model) {
			headerModel = model;
		}

		/**
		 * Returns -1 when selection on this axis is disabled or no header cell is found at p; for
		 * the column header the index is a view column.
		 */
		private int getIndexFromPoint(Point p) {
			int index;
			if (isrow) {
				if (!ExtendScrollTable.this.getRowSelectionAllowed()) {
					return -1;
				}
				index = rowHeader.locationToIndex(p);
			} else {
				JTableHeader theader = ExtendScrollTable.this.getTableHeader();
				if (!theader.getColumnModel().getColumnSelectionAllowed()) {
					return -1;
				}
				index = theader.columnAtPoint(p);
			}
			return index;
		}
	}

	// ListSelectionListener class for row and col header
	protected class headerListener implements ListSelectionListener {

		private final boolean isrow;

		public headerListener(boolean isrow) {
			this.isrow = isrow;
		}

		/**
		 * Runs on every change of the watched row or column selection model, whether or not a
		 * header caused it.
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (rowHeader != null) {
				rowHeader.repaint();
			}

			if (colHeader != null) {
				colHeader.repaint();
				updateColumnRenderer();
			}

			if (isrow) {
				// when there is a row selection nofity all description
				// listeners about this.
				for (DescriptionListener l : descriptionListeners) {
					l.RowHeaderSelected(getSelectedRows());
				}

			} else {
				// when there is a column selection notify all description
				// listeners about this.
				for (DescriptionListener l : descriptionListeners) {
					l.ColHeaderSelected(getSelectedColumns());
				}
			}
		}
	}

	/**
	 * Renders the row headers.
	 * 
	 */
	protected class RowHeaderRenderer extends JLabel implements ListCellRenderer {

		/**
		 * Background captured at construction and restored for rows drawn unselected.
		 */
		private final Color bkcolor;

		private final Border raisedBorder = BorderFactory
				.createRaisedBevelBorder();

		private final Border loweredBorder = BorderFactory
				.createLoweredBevelBorder();

		public RowHeaderRenderer() {
			super();
			setOpaque(true);
			setBorder(raisedBorder);
			setHorizontalTextPosition(JLabel.CENTER);
			setHorizontalAlignment(JLabel.CENTER);
			bkcolor = getBackground();
		}

		public Component getListCellRendererComponent(JList list, Object ix,
				int index, boolean isSelected, boolean cellHasFocus) {
			// A row draws pressed only when it is selected and the last header used was not the
			// column header; after a column header click selectInterval has selected every row,
			// and this check keeps the row header raised.
			boolean selected = ExtendScrollTable.this.isRowSelected(index)
					&& (selectState == 0 || selectState == -1);
			setText((ix == null) ? "" : ix.toString());
			if (selected) {
				setBorder(loweredBorder);
				setBackground(ExtendScrollTable.this.getSelectionBackground());
				setForeground(UIManager.getColor("Tree.selectionForeground"));
			} else {
				setBorder(raisedBorder);
				setBackground(bkcolor);
				setForeground(UIManager.getColor("Tree.textForeground"));
			}

			if (ExtendScrollTable.this.getColumnCount() > 0) {
				// The tooltip shows the text the table's renderer produces for column 0 of this
				// row, so it reflects the first cell's displayed value.
				Component c = ExtendScrollTable.this.getCellRenderer(index, 0)
						.getTableCellRendererComponent(
								ExtendScrollTable.this,
								ExtendScrollTable.this.getValueAt(index, 0),
								false, false, index, 0);
				if (c instanceof JLabel) {
					setToolTipText(((JLabel) c).getText());
				}
			}
			return this;
		}

	}

	/**
	 * Renderer for column headers.
	 * 
	 */
	class ButtonHeaderRenderer extends JLabel implements TableCellRenderer {

		private final Color bkcolor;

		private final Border raisedBorder = BorderFactory
				.createRaisedBevelBorder();

		private final Border loweredBorder = BorderFactory
				.createLoweredBevelBorder();

		public ButtonHeaderRenderer() {
			setBorder(this.raisedBorder);
			setOpaque(true);
			setHorizontalTextPosition(JLabel.CENTER);
			setHorizontalAlignment(JLabel.CENTER);
			bkcolor = getBackground();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Mirrors the row header: a column draws pressed only when selected and selectState is
			// 1 or -1.
			boolean selected = table.isColumnSelected(column)
					&& (selectState == 1 || selectState == -1);

			setText((value == null) ? "" : value.toString());
			if (selected) {
				setBorder(this.loweredBorder);
				setBackground(table.getSelectionBackground());
				setForeground(UIManager.getColor("Tree.selectionForeground"));
			} else {
				setBorder(this.raisedBorder);
				setBackground(bkcolor);
				setForeground(UIManager.getColor("Tree.textForeground"));
			}
			setToolTipText((value == null) ? null : value.toString());
			return this;
		}

	}

	/**
	 * Identifying the current state of selection. If <code>0</code> only row
	 * selection. If <code>1</code> only column selection. Otherwise <code>-1
	 * </code>.
	 */
	public int selectState = -1;

	/** The row header */
	protected JList rowHeader = null;

	/**
	 * Null until addRowHeader runs with a non-null table.
	 */
	protected HeaderListeners rowHeaderListeners;

	/** The column header */
	protected JTableHeader colHeader = null;

	/**
	 * Null until addColHeader runs.
	 */
	protected HeaderListeners colHeaderListeners;

	/** The column header renderers */
	protected TableCellRenderer headerRenderer = new ButtonHeaderRenderer();

	/**
	 * Scroll pane holding the table; it also receives the row header view and may serve as drop
	 * listener.
	 */
	protected JScrollPane scrollPane;

	/** The description listeners ( if any ). */
	private final ArrayList<DescriptionListener> descriptionListeners = new ArrayList<DescriptionListener>();

	/**
	 * Set only by setModel(AbstractTableModel); the default row header reads its row count from
	 * here.
	 */
	private AbstractTableModel tableModel;

	/**
	 * Popup, paste and description-table actions; cleanUpChild sets it to null, after which the
	 * methods that use it do nothing.
	 */
	private TableActions tableActions = null;

	public ExtendScrollTable(AbstractTableModel model, JScrollPane scroll,
			boolean allowSelection, boolean allowChange, boolean hasRowHeader,
			boolean hasColHeader) {
		// The other constructor builds the headers before the model is set here.
		this(scroll, allowSelection, allowChange, hasRowHeader, hasColHeader);
		setModel(model);
	}

	public ExtendScrollTable(JScrollPane scroll, boolean allowSelection,
			boolean allowChange, boolean hasRowHeader, boolean hasColHeader) {
		super();
		this.scrollPane = scroll;

		// A scroll pane that also listens for drops gets drops made on the table itself.
		if (scroll instanceof DropTargetListener) {
			new DropTarget(this, (DropTargetListener) scroll);
		}

		// Only scroll bars already present in the pane get the 200-pixel block step.
		for (int i = 0; i < scroll.getComponentCount(); ++i) {
			Component scr = scroll.getComponent(i);
			if (scr instanceof JScrollBar) {
				JScrollBar scr2 = (JScrollBar) scr;
				scr2.setBlockIncrement(200);
			}
		}

		// With cell selection off and both row and column selection allowed, selections cover
		// whole rows or whole columns.
		this.setCellSelectionEnabled(false);
		this.setColumnSelectionAllowed(true);
		this.setRowSelectionAllowed(true);
		this.setDefaultRenderer(String.class, new ExtendTableRenderer());
		tableActions = new TableActions(this, allowSelection, allowChange);
		if (hasColHeader) {
			addColHeader();
		}
		if (hasRowHeader) {
			addRowHeader();
		}

		this.getTableHeader().setReorderingAllowed(false);
		scroll.setViewportView(this);
	}

	/**
	 * @see ExtendScrollTable#addColHeader(ExtendScrollTable)
	 */
	public void addColHeader() {
		addColHeader(this);
	}

	public void addColHeader(ExtendScrollTable table) {
		// create column header.
		colHeader = getTableHeader();

		// The header shown is this table's own, while the selection models come from table: its
		// column model is driven and its row model is filled as the opposite axis.
		colHeaderListeners = new HeaderListeners(false, table
				.getColumnModel().getSelectionModel(), table.getSelectionModel());
		// tableModel is still null if setModel has not run yet, as in the constructors, so
		// selectInterval then uses the table's counts.
		colHeaderListeners.setHeaderModel(tableModel);

		colHeader.addMouseListener(colHeaderListeners);
		colHeader.addMouseMotionListener(colHeaderListeners);
		colHeader.addKeyListener(colHeaderListeners);

		// Gives the header a 19-pixel height before layout.
		colHeader.setSize(0, 19);
		// addListeners on column header.
		table.getColumnModel().getSelectionModel()
				.addListSelectionListener(new headerListener(false));
	}

	/**
	 * Adds a column and makes sure the column header renderer is set.
	 * 
	 * @param column
	 * @param width
	 * @return the added column
	 */
	public TableColumn addColumn(int column, int width) {
		// Model column index column is shown with the shared headerRenderer, so its header follows
		// selectState like the others.
		TableColumn tc = new TableColumn(column);
		tc.setWidth(width);
		tc.setPreferredWidth(width);
		tc.setHeaderRenderer(headerRenderer);
		addColumn(tc);
		return tc;
	}

	/**
	 * The description listeners ( if any )monitor the row/column header for
	 * selections. By notifing these listeners other description matrices can be
	 * selected ( or perform whatever action is desired ).
	 * 
	 * @param listener
	 *            DescriptionListener
	 */
	public void addDescriptionListener(final DescriptionListener listener) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		descriptionListeners.add(listener);
	}

	public void addDropTarget(DropTargetListener dtl) {
		// Each new DropTarget replaces the component's current one, including those set up in the
		// constructor and in addRowHeader.
		new DropTarget(scrollPane, dtl);

		new DropTarget(this, dtl);

		if (rowHeader != null) {
			new DropTarget(rowHeader, dtl);
		}
	}
	
	public void addGlobalMouseListener(MouseListener ml){
		this.addMouseListener(ml);
	}

	/**
	 * Adds the table actions to the popup menu.
	 */
	@Override
	public boolean addToPopup(Project_GUI gui, DataTreeInterface selected,
			Point p, JPopupMenu menu, boolean global) {
		// Only global popups get the table actions; the return value tells whether anything was
		// added.
		if (global) {

			if (tableActions != null) {
				tableActions.addToPopupMenu(menu, true);
				return true;
			}
		}
		return false;
	}

	public void clearSelections() {
		selectState = -1;
		// selectState back at -1 lets both headers draw selected cells as pressed again.
		if (rowHeader != null) {
			rowHeader.clearSelection();
		}

		clearSelection();
		updateTable();
	}

	public HeaderListeners getHeaderListeners(boolean isrow) {
		if (isrow) {
			return rowHeaderListeners;
		} else {
			return colHeaderListeners;
		}
	}

	public JList getRowHeader() {
		return rowHeader;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL) {
			// Scrolls by the width of the column at the view's left edge, or of the column before
			// it when scrolling left: if column 3 starts the view, scrolling left steps by column
			// 2's width.
			int cuti = columnAtPoint(new Point(visibleRect.x, visibleRect.y));
			if (direction < 0 && cuti > 0) {
				--cuti;
			}
			TableColumn cut = getColumnModel().getColumn(cuti);
			if (cut != null) {
				return cut.getWidth();
			}
			return 40;
		} else {
			// Vertical steps are one row height.
			return getRowHeight();
		}
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		// Same stepping as the block increment, so unit scrolling also moves a whole column or
		// row.
		if (orientation == SwingConstants.HORIZONTAL) {
			int cuti = columnAtPoint(new Point(visibleRect.x, visibleRect.y));
			if (direction < 0 && cuti > 0) {
				--cuti;
			}
			TableColumn cut = getColumnModel().getColumn(cuti);
			if (cut != null) {
				return cut.getWidth();
			}
			return 40;
		} else {
			return getRowHeight();
		}
	}

	/**
	 * @see ExtendScrollTable#selectState
	 * 
	 * @return int
	 */
	public int getSelectState() {
		return selectState;
	}

	public boolean getShowGrid() {
		return this.getShowHorizontalLines() || this.getShowVerticalLines();
	}

	/**
	 * Removes a description listener (which is associated with a column/row
	 * header ).
	 * 
	 * @param listener
	 *            DescriptionListener
	 */
	public void removeDescriptionListener(final DescriptionListener listener) {
		// Removes one occurrence; a listener not present is ignored.
		descriptionListeners.remove(listener);
	}
	
	public void removeGlobalMouseListener(MouseListener ml){
		this.removeMouseListener(ml);
	}

	public void setCanPaste(boolean bval) {
		if (tableActions != null) {
			tableActions.setCanPaste(bval);
		}
	}

	public void setModel(AbstractTableModel model) {
		// A null model only clears tableModel and keeps the table's current model; the default row
		// header then reports zero rows.
		tableModel = model;
		if (model != null) {
			// Setting the model can rebuild the columns, which drops the shared header renderer,
			// so it is re-applied below.
			super.setModel(model);
			updateTable();
			if (colHeader != null) {
				updateColumnRenderer();
			}
		}
	}

	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (rowHeader != null) {
			// Keeps header cells as tall as table rows so the row numbers line up with the rows.
			rowHeader.setFixedCellHeight(rowHeight);
		}
	}

	public boolean setSelectState(int selectState) {
		// Returns true only when the state changed.
		if (this.selectState != selectState) {
			this.selectState = selectState;
			return true;
		}
		return false;
	}

	public void updateColumnRenderer() {
		TableColumnModel tcm = getColumnModel();
		int colCnt = tcm.getColumnCount();
		for (int i = 0; i < colCnt; i++) {
			tcm.getColumn(i).setHeaderRenderer(headerRenderer);
		}
	}

	public void updateTable() {
		repaint();
		if (colHeader != null) {
			colHeader.repaint();
		}
		if (rowHeader != null) {
			// The default row header model fires no events of its own when the row count changes,
			// so the list's layout is marked for recomputation here.
			rowHeader.invalidate();
			rowHeader.repaint();
		}
	}

	/**
	 * @see ExtendScrollTable#addRowHeader(ListModel, ExtendScrollTable)
	 * @return Header as a <code>JList</code>.
	 */
	protected JList addRowHeader() {
		return addRowHeader(this);
	}

	protected JList addRowHeader(ExtendScrollTable table) {
		return addRowHeader(new AbstractListModel() {
			@Override
			public Object getElementAt(int index) {
				// Rows are labelled from 1: index 0 shows "1".
				return String.valueOf(index + 1);
			}

			@Override
			public int getSize() {
				// The count is read live from tableModel, so the header follows model changes once
				// updated; with no model the header is empty.
				if (tableModel == null) {
					return 0;
				}
				return tableModel.getRowCount();
			}
		}, table);
	}

	/**
	 * Adds Row Header to this table.
	 * 
	 * @param dataModel
	 *            Header values.
	 * @param table
	 *            listen to.
	 * @return Header as a <code>JList</code>.
	 */
	protected JList addRowHeader(ListModel dataModel, ExtendScrollTable table) {
		rowHeader = new JList(dataModel);

		// Header cells are 50 pixels wide and as tall as the table's rows; setRowHeight keeps that
		// height in step.
		rowHeader.setFixedCellWidth(50);
		rowHeader.setFixedCellHeight(getRowHeight());
		rowHeader.setCellRenderer(new RowHeaderRenderer());

		// With a null table the list only shows values: no selection listener and no header
		// listeners are attached.
		if (table != null) {
			table.getSelectionModel().addListSelectionListener(
					new headerListener(true));

			// The row header drives the table's row selection model, with the column selection
			// model as the opposite axis.
			rowHeaderListeners = new HeaderListeners(true, table
					.getSelectionModel(), table.getColumnModel().getSelectionModel());

			rowHeader.addMouseListener(rowHeaderListeners);
			rowHeader.addMouseMotionListener(rowHeaderListeners);
			rowHeader.addKeyListener(rowHeaderListeners);
		}
		// Borrows the column header's background so both headers match.
		rowHeader.setBackground(this.getTableHeader().getBackground());

		scrollPane.setRowHeaderView(rowHeader);

		if (scrollPane instanceof DropTargetListener) {
			new DropTarget(rowHeader, (DropTargetListener) scrollPane);
		}

		return rowHeader;
	}

	@Override
	protected void cleanUpChild() {
		// Releases listeners, the model and the actions; only an ExtendTableModel is cleaned up
		// and dropped, any other model stays referenced.
		descriptionListeners.clear();

		if (tableModel instanceof ExtendTableModel) {
			((ExtendTableModel) tableModel).cleanUp();
			tableModel = null;
		}

		tableActions = null;

	}

	// associate description tables with this table.
	protected void setDescriptionTables(ExtendScrollTable varHeader,
			ExtendScrollTable obsHeader, ExtendScrollTable obsTable) {
		// Forwards the varHeader, obsHeader and obsTable description tables to the table actions.
		if (tableActions != null) {
			tableActions.setDescriptionTables(varHeader, obsHeader, obsTable);
		}
	}
}
