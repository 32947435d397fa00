/*
 * Table panel that places fixed header tables and the scrolling center pane side by side in a
 * horizontal split pane. It keeps the left side's column widths in proportion to the divider
 * position. init builds the panels and adds a divider-location listener and a resize listener. A
 * divider move calls setupColumnLocations, which rescales the columns and may move the divider
 * again.
 */
package se.telsatia.map.data;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.data.fixed.AbstractFixedTable;
import se.telsatia.map.data.fixed.FixedColumnTable;
import se.telsatia.map.data.fixed.FixedInterface;
import se.telsatia.map.data.fixed.FixedRowTable;

@SuppressWarnings("serial")
public abstract class AbstractDataTable extends AbstractSimpleTable implements

		FixedInterface {

	// UI-components
	protected JSplitPane splitPane;

	// indicator showing current status
	private boolean isResizing = false;

	// different panels in split pane
	private JPanel leftPanel, rightPanel;

	public AbstractDataTable(DataInit dataInit) {
		super(dataInit);
		// init casts simpleTable to DataTable, so it must already be set when init runs.
		init();
	}

	public AbstractDataTable(RandomInputStream ris, MapProperty mapProperty) throws IOException {
		super(ris, mapProperty);
		init();
	}

	public void resetSplitPane() {
		if (splitPane != null) {
			// Recount all column widths
			setupColumnLocations();
		}
	}

	@Override
	public void resetToPreferredSizes() {
		if (splitPane != null) {
			// A default cell width of 0 becomes 75, and the divider goes one cell past the fixed
			// row header: 75 + 30 = 105 pixels for a 30 pixel header.
			int cell = getDefaultCellWidth();
			if (cell == 0)
				cell = 75;
			splitPane.setDividerLocation(cell + ((DataTable) simpleTable).getFixedTable(0).getColumnTable().getRowHeader().getFixedCellWidth());
		}
	}

	public void setDividerLocation(int cell) {
		if (splitPane != null) {
			splitPane.setDividerLocation(cell);
		}
	}

	public void setupColumnLocations() {
		// Guard against re-entry, because setting the divider below fires a dividerLocation change
		// that calls this method again.
		if (isResizing)
			return;
		isResizing = true;

		try {
			FixedColumnTable header = getFixedColumnTableFromSplitPane();
			int rowHeaderWidth = header.getRowHeader().getWidth();
			int numOfColumns = header.getColumnTable().getColumnCount();
			TableColumnModel tcm = header.getColumnTable().getColumnModel();

			int size = splitPane.getDividerLocation() - rowHeaderWidth;
			int totalInitWidth = calculateTotalColumnWidth(tcm);

			for (int i = 0; i < numOfColumns; i++) {
				TableColumn c = tcm.getColumn(i);
				// Each column keeps its share of the space right of the row header, measured
				// against the summed preferred widths. Divider 300 and header 40 leave 260, so two
				// columns of 100 out of 200 each become 130; no column drops below 40.
				int w = (int) (c.getWidth() / (float) (totalInitWidth * 1.0) * size);
				w = w < 40 ? 40 : w;
				setColumnWidth(c, w, i == numOfColumns - 1);
			}

			// Keeps room for two columns of 40 pixels, or one if there is only one. A 40 pixel
			// header with three columns pushes a divider below 120 out to 120.
			if (numOfColumns > 0 && splitPane.getDividerLocation() < rowHeaderWidth + 40 * Math.min(numOfColumns, 2))
				splitPane.setDividerLocation(rowHeaderWidth + 40 * Math.min(numOfColumns, 2));

		} catch (Exception e) {
			// A missing FixedColumnTable or any other failure is logged and reported, and the flag
			// is still reset below.
			ErrorHandler.logAndReportException(e);

		}
		isResizing = false;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		this.splitPane = null;
		this.leftPanel = null;
		this.rightPanel = null;
	}
	

	@Override
	protected SimpleTable createSimpleTable() {
		return new DataTable(this, centerPane);
	}

	private int calculateTotalColumnWidth(TableColumnModel tcm) {
		int totWidth = 0;
		int numOfColumns = tcm.getColumnCount();
		for (int i = 0; i < numOfColumns; i++) {
			TableColumn c = tcm.getColumn(i);
			totWidth += c.getPreferredWidth();
		}
		return totWidth;
	}

	/**
	 * Returns the first FixedColumnTable found directly inside a JPanel child of the split pane,
	 * or null when there is none.
	 */
	private FixedColumnTable getFixedColumnTableFromSplitPane() {
		for (int i = 0; i < splitPane.getComponentCount(); i++) {
			if (splitPane.getComponent(i) instanceof JPanel) {
				JPanel panelWithHeader = (JPanel) splitPane.getComponent(i);
				for (int j = 0; j < panelWithHeader.getComponentCount(); j++) {
					if (panelWithHeader.getComponent(j) instanceof FixedColumnTable)
						return (FixedColumnTable) panelWithHeader.getComponent(j);
				}
			}
		}
		return null;
	}

	private void init() {
		DataTable dataTable = (DataTable) simpleTable;

		leftPanel = new JPanel(new BorderLayout());
		// Table 2 goes above the left body (table 0), and table 1 goes above the center pane on
		// the right; any of them may be absent.
		AbstractFixedTable leftTopTable = dataTable.getFixedTable(2);
		if (leftTopTable != null)
			leftPanel.add(leftTopTable, BorderLayout.NORTH);

		AbstractFixedTable left = dataTable.getFixedTable(0);
		if (left != null) {
			leftPanel.add(left, BorderLayout.CENTER);
			// The left body's column table is notified of size changes to the left panel.
			leftPanel.addComponentListener(left.getColumnTable());
		}
		rightPanel = new JPanel(new BorderLayout());
		AbstractFixedTable rightTopTable = dataTable.getFixedTable(1);
		if (rightTopTable != null)
			rightPanel.add(rightTopTable, BorderLayout.NORTH);

		rightPanel.add(centerPane, BorderLayout.CENTER);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);

		splitPane.setDividerSize(2);
		splitPane.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent pce) {
				if (pce != null && pce.getPropertyName() != null && pce.getPropertyName().equals("dividerLocation")) {
					setupColumnLocations();
				}
			}
		});

		splitPane.addComponentListener(new ComponentListener() {
			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				// When the right panel's top is a FixedRowTable whose columns fit the parent, the
				// divider is capped so those columns plus 20 pixels stay visible. A parent of 800
				// with columns of 500 caps it at 280; wider columns leave it alone.
				int totalWidth = splitPane.getParent().getWidth();
				if (rightPanel.getComponent(0) instanceof FixedRowTable) {
					FixedRowTable rowHeader = (FixedRowTable) rightPanel.getComponent(0);
					TableColumnModel tcm = rowHeader.getColumnTable().getColumnModel();
					int totWidth = calculateTotalColumnWidth(tcm);
					if (totWidth > totalWidth) {
						return;
					}
					int dl = Math.min(splitPane.getDividerLocation(), totalWidth - totWidth - 20);
					splitPane.setDividerLocation(dl);
				}
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}
		});

		int cell = getDefaultCellWidth();
		if (cell == 0)
			cell = 75;
		if (left != null) {
			int rowHeaderWidth = left.getColumnTable().getRowHeader().getFixedCellWidth();
			splitPane.setDividerLocation(cell + rowHeaderWidth);
		}

		add(splitPane, BorderLayout.CENTER);
	}

	private void setColumnWidth(TableColumn column, int width, boolean last) {
		if (last) {
			column.setResizable(false);
			// The last column is made non-resizable and one pixel narrower than its computed
			// width.
			width--;
		} else
			column.setResizable(true);
		column.setWidth(width);
		column.setPreferredWidth(width);
		// Empty headers get a 1-based label from the model index, so model column 0 becomes "Col
		// 1".
		if (column.getHeaderValue().toString().equals("")) {
			column.setHeaderValue("Col " + (column.getModelIndex() + 1));
		}
	}
}
