/*
 * A Swing panel that shows a list of objects as rows of a BreezeTable inside a scroll pane, with a
 * settings row underneath holding segmentation controls, an optional toolbar and a limit field.
 * Data enters through setTableList, which checks the new list against the current table, then
 * updateTable rebuilds every model row from tableList. It reuses cached row vectors only when
 * sorting is on and the columns are unchanged, and otherwise builds them through tablePanel. A
 * single selected row is pushed into tablePanel's input fields, and add and delete edit tableList
 * and then rebuild the rows. Column widths are recomputed on resize and decide the font size, and
 * the limit listener reads the node stored by setVisualisationNode, so that call must come first.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeSortHeaderRenderer;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.MeasurementViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;
import se.telsatia.breeze.frontend.main.model.table.BreezeInnerTable;
import se.telsatia.breeze.frontend.main.record.panel.MeasurementTableInteraction;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class BreezeTablePanel extends AbstractTablePanel
{
	/**
	 * Contract for receiving the objects removed from the table, the same kind of list that
	 * delete() returns.
	 */
	public interface CallBack {
		void deletedEntries(List objects);
	}

	private AbstractViewPanel abstractViewPanel;
	private BreezeInnerTable interactionTable;
	private JList rowHeader;
	protected BreezeHeaderListener rowHeaderListeners;
	/**
	 * A one-shot 10 ms timer; every restart pushes the deadline back, so a burst of selection
	 * events produces a single doInteraction call.
	 */
	private final SwingTimer interactionTimer;
	/**
	 * Minimum pixel width per column when widths are spread evenly; 0 or less lets the columns
	 * split the panel width exactly.
	 */
	private int columnWidth = 200;
	/**
	 * Last even column width computed by updateColumnWidth; adjustFont reads it to choose font
	 * sizes.
	 */
	private int actualWidth;
	/**
	 * The unsorted model; the table shows either this model or a SortedTableModel that wraps it.
	 */
	private DynamicTableModel rootModel;

	private final BreezeScrollPane scrollPane1 = new BreezeScrollPane();
	private final JPanel settingsPanel = new JPanel();
	private final BreezeTable table = new BreezeTable();
	private final SegmentationPanel segmentationPanel = new SegmentationPanel();
	private final JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
	private final LimitInputField limitInputField = new LimitInputField(table);
	private Object entry;
	private Workflow.WorkflowType workflowType = Workflow.WorkflowType.None;
	/**
	 * Fixed at construction and reapplied by every setRootModel call.
	 */
	private final boolean sortable;
	private VisualisationNode visualisationNode;
	private BasicPreviewPanel previewPanel;

	public BreezeTablePanel() {
		this(false, true);
	}

	public BreezeTablePanel(boolean sortable, boolean editable) {
		this.sortable = sortable;
		initComponents();
		// The timer starts only after an interaction table has been set, and it does nothing while
		// that table has no project GUI.
		interactionTimer = new SwingTimer(10, e -> {
			if (interactionTable != null && interactionTable.getProject_GUI() != null) {
				interactionTable.getProject_GUI().doInteraction(interactionTable);	
			}
		});
		interactionTimer.setRepeats(false);
		table.setRowHeight(40);
		table.setTablePanel(this);
		BreezeTheme theme = BreezeTheme.getInstance();
		table.setBackground(theme.getPanelBackground());
		table.setForeground(theme.getLabelForeground());
		table.setSelectionForeground(theme.getLabelForeground());
		table.setSelectionBackground(theme.getSelectionBackground());
		table.setGridColor(theme.getTableGridColor());
		JTableHeader header = table.getTableHeader();
		header.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 18));
		header.setBackground(theme.getSettingPanelBackground());
		header.setForeground(theme.getLabelForegroundDifuse());
		scrollPane1.getViewport().setBackground(theme.getSettingPanelBackground());
		scrollPane1.setBackground(theme.getPanelBackground());
		scrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		settingsPanel.setOpaque(false);
		setBackground(theme.getPanelBackground());
		ListSelectionModel lsmodel = table.getSelectionModel();
		// Fields are filled only for one settled, single-row selection and not while the
		// superclass is clearing, so multi-selection or drag events never overwrite the inputs.
		lsmodel.addListSelectionListener(e -> {
			if (!isclearing && table.getRowCount() > 0 && table.getSelectedRowCount() > 0 && (table.getSelectedRowCount() == 1) && (!e.getValueIsAdjusting())) {
				putVOInFields(null);
			} 

			if (rowHeader!=null) {
				rowHeader.repaint();
			}
			// Only final selection events reach tablePanel, not the intermediate ones during a
			// drag.
			if (tablePanel != null && !e.getValueIsAdjusting()) {
				tablePanel.valueChanged();
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateColumnWidth();
			}
		});

		segmentationPanel.setVisible(false);
		toolBarPanel.setOpaque(false);
		toolBarPanel.setVisible(false);
		limitInputField.setVisible(false);
		// Auto-resize is off so the preferred widths set by updateColumnWidth stay as set and wide
		// tables scroll horizontally.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// headerVec and headerColor come from the superclass; setRootModel installs the model,
		// wrapped for sorting if requested.
		setRootModel(new DynamicTableModel(headerVec, headerColor, editable));
	}

	public void setRootModel(DynamicTableModel rootModel) {
		this.rootModel = rootModel;
		setSortable(sortable);
	}

	/**
	 * A true flag wraps rootModel in a new SortedTableModel and hooks header clicks for sorting;
	 * the flag doesn't update the stored sortable field, so a later setRootModel goes back to the
	 * constructor's choice.
	 */
	public void setSortable(boolean sortable) {
		if (sortable)
		{
			SortedTableModel tableSorter = new SortedTableModel(rootModel);
			table.setModel(tableSorter);
			tableSorter.addMouseListenerToHeaderInTable(table);
		} else {
			table.setModel(rootModel);
		}
	}

	public void setEditable(boolean editable) {
		rootModel.setEditable(editable);
	}

	/**
	 * Casts whichever model is installed, rootModel or its sorting wrapper, so row indexes follow
	 * the order shown on screen.
	 */
	private BreezeTableModel getModel() {
		return (BreezeTableModel)table.getModel();
	}

	public int getSelectedRowCount() {
		return table.getSelectedRowCount();
	}

	@Override
    public BreezeTable getTable() {
		return table;
	}

	@Override
	public void initTable(BreezeTablePanelInterface muvTablePanelInterface, JButton newButton, boolean addnew)
	{
		super.initTable(muvTablePanelInterface, newButton, addnew);

		if (newButton != null) {
			// The new button state is refreshed only after the superclass has finished its setup.
			updateNewButton(true);
		}
	}

	/**
	 * An empty list clears the selection. Otherwise the first sample replaces the selection and
	 * each later one is added, and the view scrolls to the last sample's row (row 0 when the list
	 * is empty).
	 */
	public void selectSamples(List<Sample> samples) {
		if (samples.isEmpty()) {
			table.getSelectionModel().clearSelection();
		}
		TableModel model = table.getModel();
		if (model instanceof BreezeTableModel) {
			BreezeTableModel btModel = (BreezeTableModel) model;
			int idx = 0;
			for (int i = 0; i < samples.size(); i++)
			{
				idx = btModel.indexOf(samples.get(i));
				if (i == 0)
				{
					table.getSelectionModel().setSelectionInterval(idx, idx);
				} else {
					table.getSelectionModel().addSelectionInterval(idx, idx);
				}
			}
			table.scrollRectToVisible(new Rectangle(table.getCellRect(idx, 0, true)));
		}
	}


	/**
	 * Select the vo in the table.
	 * @param vo
	 */
    public void selectVO(Object vo) {
		// The row index comes from the installed model, so it follows the sorted order, and the
		// view scrolls to the thumbnail column so the preview cell stays visible.
		BreezeTableModel ts = getModel();
		int rowToSelect = ts.indexOf(vo);
		table.getSelectionModel().setSelectionInterval(rowToSelect, rowToSelect);
		table.scrollRectToVisible(table.getCellRect(
						rowToSelect, getThumbnailColumn(), true));
	}
	
	public void addToToolbar(Component component) {
		// A BreezeButton's description is moved into its tooltip and cleared on the button itself.
		if (component instanceof BreezeButton) {
			BreezeButton button = (BreezeButton) component;
			button.setToolTipText(button.getDesc());
			button.setDesc("");
		}
		toolBarPanel.add(component);
		// The toolbar starts hidden and appears with its first component.
		toolBarPanel.setVisible(true);
	}

	public void setAbstractViewPanel(AbstractViewPanel abstractViewPanel) {
		this.abstractViewPanel = abstractViewPanel;
		// Segmentation and limit controls are shown only for measurement views.
		boolean showLeafControls = abstractViewPanel instanceof MeasurementTableInteraction
				|| abstractViewPanel instanceof MeasurementViewPanel;
		segmentationPanel.setVisible(showLeafControls);
		segmentationPanel.setListener(level -> abstractViewPanel.setData(level));
		limitInputField.setVisible(showLeafControls);
		// Pushes a chosen limit to the entry's group when there is one, to the table and to
		// visualisationNode, then reloads the preview image if the left settings panel is a
		// BasicPreviewPanel.
		limitInputField.setListener(node -> {
			Group group = Group.getGroup(entry);
			if (group != null) {
				group.setLimit(node);
			}
			table.setLimitNode(node, true);
			visualisationNode.setDefaultLimitNode(node);
			if (abstractViewPanel != null) {
				if (abstractViewPanel.getLeftSettingsPanel() instanceof BasicPreviewPanel) {
					((BasicPreviewPanel) abstractViewPanel.getLeftSettingsPanel()).reloadImage();
				}
			}
		});
		// Each call attaches another pair of header and cell popup listeners.
		if (abstractViewPanel != null) {
			table.getTableHeader().addMouseListener(new BreezeTablePopup.TableHeaderPopupAdapter(abstractViewPanel, this));
			table.addMouseListener(new BreezeTablePopup.TableCellPopupAdapter(abstractViewPanel.getMainPanel(), this, abstractViewPanel));
		}
	}

	public void setInteractionTable(BreezeInnerTable inInteractionTable) {
		interactionTable = inInteractionTable;
		// Every call adds another listener; settled selection changes restart the timer instead of
		// interacting at once.
		getTable().getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				interactionTimer.restart();
			}
		});
	}

	public void addColumnSelectionListener() {
		// Column selection changes feed the same debounced interaction as row selection changes.
		getTable().getColumnModel().addColumnModelListener(new BreezeTable.TableColumnModelAdapter() {
			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					interactionTimer.restart();
				}
			}
		});
	}

	public void setTableList(List tableList, Object selectVO) {
		// The structure check runs before the superclass stores the new list, because
		// hasStructureChanged compares against the old tableList and the current table.
		setTableList(tableList, selectVO, hasStructureChanged(tableList));
	}


	public void setTableList(List tableList, Object selectVO, boolean structureChanged) {
		super.setTableList(tableList);

		if (structureChanged) {

			// Rebuilds the columns from the model, then re-sorts by column 0 in the current
			// direction so a sorted view stays sorted.
			rootModel.fireTableStructureChanged();

					if (getModel() instanceof SortedTableModel) {
						SortedTableModel smodel = (SortedTableModel) getModel();
						smodel.sortByColumn(0, smodel.isAscending());
					}
		} else {
			// Same columns, so only the header labels are refreshed.
			updateTableHeaders();
		}
		// Clears the remembered edit target so a stale object from the old list isn't edited.
		voToChange = null;
		updateTable(selectVO, structureChanged);

		if (structureChanged) {
			// New columns start with default widths, so the widths are recomputed; otherwise the
			// table is set as the viewport view again.
			updateColumnWidth();
		} else {
			scrollPane1.setViewportView(table);
		}
	}


	/**
	 * updates the table header
	 */
	public void updateTableHeaders() {
		JTableHeader header = table.getTableHeader();
		TableColumnModel colMod = header.getColumnModel();

		//gets and displays them table headers.
		Vector localHeaderVector = headerVec;
		// Labels go only to columns that exist; extra header entries are ignored, and missing ones
		// leave the old labels.
		for (int i = 0; i < localHeaderVector.size(); i++) {
			if (i < colMod.getColumnCount()) {
					colMod.getColumn(i).setHeaderValue(localHeaderVector.get(i));
			}
		}
	}

	/**
	 * The structure counts as changed when either list is empty, the header count differs from the
	 * column count, or a non-null value in the first new row has a different class than the
	 * table's row 0 value in that column. For example, an Integer replaced by a String in column 2
	 * gives true.
	 */
	private boolean hasStructureChanged(List updatedTableList)
	{
		if (tableList == null || tableList.isEmpty() || updatedTableList.isEmpty())
		{
			return true;
		}
		List<Object> tableHeader = tablePanel.getTableHeader(updatedTableList);
		TableColumnModel columnModel = getTable().getColumnModel();
		if (tableHeader == null || columnModel.getColumnCount() != tableHeader.size()) {
			return true;
		}
		Vector updatedRow = tablePanel.createVOVector(updatedTableList.get(0));
		for (int column = 0; column < columnModel.getColumnCount(); column++) {
			Object valueAt = getTable().getValueAt(0, column);
			if (column >= updatedRow.size()) {
				return true;
			}
			Object updatedRowColumn = updatedRow.get(column);
			if (updatedRowColumn != null && (valueAt == null || valueAt.getClass() != updatedRowColumn.getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Usable width is the scroll pane width minus the vertical scrollbar and the row header plus
	 * 1. For example, 1000 - 20 - (79 + 1) = 900. With 4 columns and columnWidth 200, each gets
	 * max(200, 225) = 225. When tablePanel supplies percentages, column i gets 900 * cw[i] / 100,
	 * so 25 gives 225.
	 */
	public void updateColumnWidth() {
		TableColumnModel columnModel = table.getColumnModel();
		final int numCols = columnModel.getColumnCount();

		if (numCols > 0) {
			int[] cw = tablePanel.getColumnWidth();
			JScrollBar verticalScrollBar = scrollPane1.getVerticalScrollBar();
			int panel_width = scrollPane1.getWidth()-verticalScrollBar.getWidth();
			if (rowHeader != null) {
				panel_width -= rowHeader.getWidth() + 1;
			}
			actualWidth = Math.max(columnWidth, (panel_width / numCols));
			try {
				for (int i = 0; i < numCols; i++) {
					TableColumn tc = columnModel.getColumn(i);
					if (cw != null) {
						tc.setPreferredWidth((int) ((double) panel_width * cw[i] / 100));
					} else {
						tc.setPreferredWidth(actualWidth);
					}
				}
			} catch (Exception e) {
				System.err.println("Problem settings table column width: " + e.getMessage());
			}
		} else {
			actualWidth = columnWidth;
		}
		adjustFont();
	}

	/**
	 * Width of 100+ with row height 30+ gives 14-point fonts, 50+ with 20+ gives 12, and anything
	 * else gives 10. The defaults of 200 and 40 give 14. The grid is hidden once rows are 10 px or
	 * less.
	 */
	private void adjustFont() {
		int rowHeight = table.getRowHeight();
		if (actualWidth >= 100 && rowHeight >= 30) {
			setFontSize(14, 14);
		} else if (actualWidth >= 50 && rowHeight >= 20) {
			setFontSize(12, 12);
		} else {
			setFontSize(10, 10);
		}
		getTable().setShowGrid(rowHeight > 10);
	}

	public void updateTable() {
		// Rebuilds the rows and keeps the current selection.
		updateTable(getSelectedVO(), false);
	}

	public void updateTable(Object selectVO, boolean structureChanged) {
		// Every row is dropped and refilled in tableList order. An object missing from the cache
		// gets a fresh vector from tablePanel, and an object whose vector is null is left out of
		// the table.
		HashMap<Object, Vector> hashMap = getObjectVectorHashMap(structureChanged);

		BreezeTableModel model = getModel();
		model.removeAllRows();

		if (tableList != null) {
			for (int i = 0; i < tableList.size(); i++) {
				Object vo = tableList.get(i);
				Vector vector = hashMap.get(vo);
				if (vector != null) {
					model.addRow(vo, vector);
				} // Fresh create
				else {
					Vector data = tablePanel.createVOVector(vo);
					if (data != null) {
						model.addRow(vo, data);
					}
				}
			}
		}

		// Rows are added in list order, so a sorting model must sort again to restore its order.
		if (model instanceof SortedTableModel) {
			((SortedTableModel)model).sort();
		}
		tableUpdated();
		if (selectVO != null) {
			selectVO(selectVO);
		}
	}

	private void tableUpdated() {
		tablePanel.tableUpdated(getTable());
	}

	private HashMap<Object, Vector> getObjectVectorHashMap(boolean structureChanged)
	{
		// Cached row vectors are reused only when a sorting model is installed and the columns are
		// unchanged; otherwise an empty map forces every vector to be rebuilt.
		if (!structureChanged && table.getModel() instanceof SortedTableModel) {
			return getModel().getObjectVector();
		} else {
			return new HashMap<>();
		}
	}

	private void initComponents() {
		setBackground(new Color(255, 255, 255));
		// The scroll pane fills row 0 and takes all extra space, and the settings row sits below
		// it with an 8 px top gap.
		setLayout(new GridBagLayout());

		scrollPane1.setOpaque(false);
		scrollPane1.setViewportView(table);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		add(scrollPane1, gridBagConstraints);

		settingsPanel.setLayout(new GridBagLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1;
		settingsPanel.add(segmentationPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();			
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1;
		// An empty filler label between the segmentation panel and the right-hand controls shares
		// the spare width, keeping the toolbar and limit field on the right.
		settingsPanel.add(new JLabel(""), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		settingsPanel.add(toolBarPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		settingsPanel.add(limitInputField, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(8, 0, 0, 0);
		add(settingsPanel, gridBagConstraints);
	}

	/**
	 * Puts the given vo, or the selected one if null, into the input fields.
	 */
    private void putVOInFields(Object vo) {
		if (vo == null)
		{
			BreezeTableModel model = getModel();
			int rowToChange = table.getSelectedRow();
			// Only the null case records the object in voToChange as the current edit target; an
			// explicit object leaves voToChange unchanged.
			vo = voToChange = model.getObjectAt(rowToChange);
		}
		tablePanel.putVOIntoFields(vo);
	}

	/**
	 * Used for cleaning any resources.
	 */
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		table.cleanUp();
	}

	public int getRowHeight() {
		return table.getRowHeight();
	}

	public void setRowHeight(int rowHeight) {
		// Row header cells are resized with the rows so the numbers stay aligned, then the fonts
		// are recomputed for the new height.
		table.setRowHeight(rowHeight);
		if (rowHeader != null) {
			rowHeader.setFixedCellHeight(rowHeight);
		}
		adjustFont();
	}

	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
		updateColumnWidth();
		// A width of 0 makes the columns split the panel exactly, with no horizontal scrollbar. A
		// positive width is a minimum, so narrow panels can scroll.
		scrollPane1.setHorizontalScrollBarPolicy(columnWidth > 0 ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public void setFontSize(int headerSize, int cellSize) {
		table.getTableHeader().setFont(new java.awt.Font("Tahoma", Font.PLAIN, headerSize));
		table.setFontSize(cellSize);
	}

	public void setVisualisationNode(Workflow workflow, Object entry) {
		// Must be called before the limit listener fires, since that listener uses
		// visualisationNode. The limit choices come from the workflow and the entry's group.
		this.visualisationNode = workflow.getVisualisationNode();
		this.entry = entry;
		workflowType = workflow.getType();
		limitInputField.updateLimits(table, workflow, Group.getGroup(entry));
		segmentationPanel.updateSegmentations(workflow);
	}

	public void addRowHeader() {
		addRowHeader(80);
	}

	public void addRowHeader(int width) {
		addRowHeader(width, 14);
	}

	public void addRowHeader(int width, int fontSize) {
		// Row numbers are 1-based and the count follows the table's row count on each query, so
		// the header grows and shrinks with the table.
		ListModel lm = new AbstractListModel() {
			public Object getElementAt(int index) {
				return String.valueOf(index + 1);
			}
			public int getSize() {
				return table.getRowCount();
			}
		};
		rowHeader = new JList(lm);
		rowHeader.setFixedCellWidth(width);
		rowHeader.setFixedCellHeight(getRowHeight());
		rowHeader.setCellRenderer(new BreezeRowHeaderRenderer(table, fontSize));
		// The listener shares the table's row and column selection models, so clicks and keys on
		// the row header select table rows.
		rowHeaderListeners = new BreezeHeaderListener(table, rowHeader, true, table.getSelectionModel(), table.getColumnModel().getSelectionModel());
		
		rowHeader.addMouseListener(rowHeaderListeners);
		rowHeader.addMouseMotionListener(rowHeaderListeners);
		rowHeader.addKeyListener(rowHeaderListeners);

		rowHeader.setBackground(table.getTableHeader().getBackground());
		scrollPane1.setRowHeaderView(rowHeader);
	}

	public void addIntervalListener(int[] indexColumn, BreezeIntervalTableListener.CallBack callBack)
	{
		// The same listener takes both button and motion events, so drags over the table reach it.
		BreezeIntervalTableListener listener = new BreezeIntervalTableListener(this, indexColumn, callBack);
		table.addMouseListener(listener);
		table.addMouseMotionListener(listener);
	}

	public void showCellHeightDialog(EntryMainPanelInterface mainPanel)
	{
		showCellHeightDialog(mainPanel, true);
	}

	public void showCellHeightDialog(final EntryMainPanelInterface mainPanel, final boolean saveInProperties)
	{

		BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.INPUT_OPTION, "Cell height", "Set default cell height", String.valueOf(getRowHeight()), e -> {
			// Non-numeric input makes parseInt throw, so nothing is applied or saved.
			int height = Integer.parseInt(e.result().toString());
			setRowHeight(height);
			if (saveInProperties) {
				BreezeProperties.getInstance().setTableCellHeight(height);							
			}
		});
	}

	public void showCellWidthDialog(final EntryMainPanelInterface mainPanel)
	{
		// The field is prefilled from the stored property rather than the current width, and the
		// new value is always saved.
		BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.INPUT_OPTION, "Cell width", "Set default cell width\n\n(Set width to 0 for auto-fit of all columns)", String.valueOf(BreezeProperties.getInstance().getTableCellWidth()), e -> {
			int width = Integer.parseInt(e.result().toString());
			setColumnWidth(width);
			BreezeProperties.getInstance().setTableCellWidth(width);
		});
	}

	/**
	 * Add a new entry from the add button/duplicate
	 * @param duplicate
	 * @return the new entry, or null if the input values are invalid
	 */
    public Object add(boolean duplicate)
	{
		// Nothing is created or changed unless tablePanel accepts the current input values.
		if (tablePanel.checkInputValues())
		{
			Object vo;
			int selectedRow = table.getSelectedRow();
			Object parentObj = null;
			if (duplicate && tableList.size() > 0)
			{
				// When duplicating with nothing selected, selectedRow is -1 and the first row is
				// used as the parent; a selected view row is resolved through the table model.
				parentObj = selectedRow >= 0 ? getModel().getObjectAt(selectedRow) : tableList.get(0);
			}
			vo = tablePanel.createVOFromFields(parentObj, false);
			// Don't add equal objects to list
			boolean found = false;
			// An object equal to one already in the list isn't appended again, but it is still
			// selected and marked as changed.
			for (Object listVO : tableList) {
				if (vo.equals(listVO)) {
					found = true;
					break;
				}
	        }
			if (!found) {
				tableList.add(vo);
			}
			// Rebuilding with the new object selects it and scrolls to it.
			updateTable(vo, false);

			tablePanel.setChanged(true);
			return vo;
		} else {
			return null;
		}
	}

	/**
	 * Remove the selected entries
	 */
    public List delete() {
		Object deletedObject = null;
		List deletedObjects = new ArrayList();
		ListSelectionModel lsm = table.getSelectionModel();
		BreezeTableModel ts = (BreezeTableModel)table.getModel();
		int[] selectedRows = table.getSelectedRows();
		if (selectedRows.length > 0) {
			int minSelection = selectedRows[0];
			// Objects are resolved from view indices before anything is rebuilt, so the model
			// still matches the selection. An object not found in tableList makes the method
			// return null at once, leaving earlier removals in place and the table not rebuilt.
			for (int i = selectedRows.length-1; i >= 0; i--) {
				int oldIndex = selectedRows[i];
				Object vo = ts.getObjectAt(oldIndex);
				if (!tableList.remove(vo)) {
					return null;
				}
				deletedObject = vo;
				deletedObjects.add(deletedObject);
			}
			tablePanel.setChanged(true);
			// Rebuild the model
			updateTable(null, false);
			// The row above the first deleted one is selected. Deleting rows 3 and 4 selects row
			// 2, and deleting row 0 keeps row 0.
			if (minSelection > 0) {
				minSelection--;
			}
			// An emptied table clears the input fields and moves focus to the first field; an
			// empty selection returns an empty list.
			if (ts.getRowCount() == 0) {
				tablePanel.clearInputfields();
				tablePanel.selectFirstField();
			} else {
				lsm.setSelectionInterval(minSelection, minSelection);
				table.requestFocus();
			}
		}
		return deletedObjects;
	}

	public Workflow getWorkflow() {
		if (visualisationNode != null) {
			return visualisationNode.getWorkflow();
		}
		return null;
	}

	public Object getEntry() {
		return entry;
	}

	public Workflow.WorkflowType getWorkflowType() {
		return workflowType;
	}

	public static class FunctionCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

		public FunctionCellRenderer() {
			super(0);
		}

		/**
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, 
				int index,       
				boolean isSelected,
				boolean cellHasFocus)
		{
			String name = "";
			if (value instanceof BreezeComboBox.SeparatorClass) {
				return separator;
			}
			if (value instanceof SegmentationNodeList) {
				name = value.toString();
			} else if (value instanceof FunctionTreeNode) {
				FunctionTreeNode node = (FunctionTreeNode)value;
				if (node != null) {
	                if (node.getParent() instanceof FunctionTreeNode) {
	                    name = node.getAliasOrNodeString();
	                } else {
	                	name = "Measurement";
	                }
				}
			} else if (value != null) {
				name = value.toString();
			}
			name = name.replaceAll("@@", " ");
			return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		}

	}

	public void addPreviewColumnListener(BasicPreviewPanel previewPanel) {
		this.previewPanel = previewPanel;
		ThumbnailComboBox thumbnailComboBox = previewPanel.getThumbnailComboBox();

		// A press on any cell passes that row's sample and the cell value to the thumbnail combo
		// box.
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int col = table.columnAtPoint(e.getPoint());
				if (previewPanel != null && row >= 0 && col >= 0) {
					Sample sample = BreezeTableCellRenderer.getSampleAt(table, row);
					thumbnailComboBox.changeThumbnail(sample, table.getValueAt(row, col));
				}
			}
		});
		// When a thumbnail is selected, the header marks its column and the view scrolls sideways
		// to it, keeping the top visible row.
		thumbnailComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
				if (defaultRenderer instanceof BreezeSortHeaderRenderer) {

					BreezeSortHeaderRenderer renderer = (BreezeSortHeaderRenderer) defaultRenderer;
					int tableColumn = getThumbnailColumn();
					renderer.setThumbnailColumn(tableColumn);
					table.getTableHeader().repaint();
					if (tableColumn >= 0) {
						table.scrollRectToVisible(table.getCellRect(
								table.rowAtPoint(scrollPane1.getViewport().getViewPosition()), tableColumn, true));
						table.repaint();		
					}
				}
			}
		});
	}

	/**
	 * Falls back to column 0 when no preview panel is attached.
	 */
	public int getThumbnailColumn() {
		if (previewPanel != null) {
			return previewPanel.getThumbnailComboBox().getTableColumn(table);
		}
		return 0;
	}

	public BreezeScrollPane getScrollPane() {
		return scrollPane1;
	}

	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	public AbstractViewPanel getAbstractViewPanel() {
		return abstractViewPanel;
	}

	public void save(String name) {
		jopensaveDialog dialog = new jopensaveDialog("Save", this);
		// Proposes the given name with a .txt extension; nothing is written if the dialog is
		// cancelled.
		dialog.setFileName(name + ".txt");
		if (dialog.saveshow()) {
			save(dialog.getSelectedFile(), name);
		}
	}

	/**
	 * Writes tab-separated text in view order: the title, a blank line, the column names each
	 * followed by a tab, a blank line, then one line per row with null cells left empty. Write
	 * errors are only printed.
	 */
	public void save(File file, String title) {

		try (PrintWriter os = new PrintWriter(file)) {

			os.println(title);
			os.println();
			for (int col = 0; col < table.getColumnCount(); col++) {
				os.print(table.getColumnName(col) + "\t");
			}
			os.println();
			os.println();
			for (int i = 0; i < table.getRowCount(); i++) {
				for (int j = 0; j < table.getColumnCount(); j++) {
					Object valueAt = table.getValueAt(i, j);
					os.print((valueAt != null ? valueAt.toString() : "") + "\t");
				}
				os.println();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List getSelectedValues() {
		return table.getSelectedValues();
	}
}
