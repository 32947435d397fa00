/*
 * A Swing panel that shows a list of row objects in a BreezeTable inside a scroll pane, with a
 * settings row under it for a segmentation panel, a toolbar and a limit field. setTableList stores
 * the list, decides whether the column structure changed, and rebuilds the model rows through the
 * tablePanel callback, reusing cached row vectors when the model is sorted; column widths and font
 * sizes are then recomputed from the scroll pane width. A single-row selection pushes the selected
 * object into tablePanel's input fields. Once an interaction table is set, selection changes
 * restart a one-shot timer that runs its interaction. add and delete edit tableList directly and
 * then rebuild every row through updateTable.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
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

public class BreezeTablePanel extends AbstractTablePanel{
	private AbstractViewPanel abstractViewPanel;

	private BreezeInnerTable interactionTable;
	private JList rowHeader;
	protected BreezeHeaderListener rowHeaderListeners;
	/**
	 * One-shot 10 ms timer; each restart pushes the run back, so a burst of selection events ends
	 * in a single doInteraction call.
	 */
	private final SwingTimer interactionTimer; 
	/**
	 * Last computed per-column width; adjustFont reads it to choose the font size.
	 */
	private int actualWidth;
	
	/**
	 * Minimum width in pixels for each column; 0 lets columns shrink to share the available width
	 * evenly.
	 */
	private int columnWidth = 200;
	private DynamicTableModel rootModel;
	
	private final BreezeScrollPane scrollPane1 = new BreezeScrollPane();
	private final JPanel settingsPanel = new JPanel();

	private final BreezeTable table = new BreezeTable();
	private final SegmentationPanel segmentationPanel = new SegmentationPanel();
	private final JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,10,5));
	private final LimitInputField limitInputField = new LimitInputField(table);
	private Object entry;
	private Workflow.WorkflowType workflowType = Workflow.WorkflowType.None;
	/**
	 * Fixed at construction; setRootModel reapplies it, so every new root model is wrapped the
	 * same way.
	 */
	private final boolean sortable;
	private VisualisationNode visualisationNode;

	private BasicPreviewPanel previewPanel;

	public BreezeTablePanel() {
		this(false,true);
		
		
	}
	
	/**
	 * The timer is built after initComponents, and the model is installed last, from the inherited
	 * headerVec and headerColor.
	 */
	public BreezeTablePanel(boolean sortable, boolean editable) {
		this.sortable = sortable;
		initComponents();
		interactionTimer = new SwingTimer(10, e ->{
			if(interactionTable != null && interactionTable.getProject_GUI() != null) {
				interactionTable.getProject_GUI().doInteraction(interactionTable);
			}
		});
		interactionTimer.setRepeats(false);
		table.setRowHeight(40);
		table.setTablePanel(this);
		BreezeTheme breezeTheme = BreezeTheme.getInstance();
		table.setBackground(breezeTheme.getPanelBackground());
		table.setForeground(breezeTheme.getLabelForeground());
		table.setSelectionForeground(breezeTheme.getLabelForeground());
		table.setSelectionBackground(breezeTheme.getSelectionBackground());
		table.setGridColor(breezeTheme.getTableGridColor());
		JTableHeader header = table.getTableHeader();
		header.setFont(new Font("Tahoma", Font.PLAIN, 18));
		header.setBackground(breezeTheme.getSettingPanelBackground());
		header.setForeground(breezeTheme.getLabelForegroundDifuse());
		scrollPane1.getViewport().setBackground(breezeTheme.getSettingPanelBackground());
		scrollPane1.setBackground(breezeTheme.getPanelBackground());

		scrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		settingsPanel.setOpaque(false);
		setBackground(breezeTheme.getPanelBackground());
		table.getSelectionModel().addListSelectionListener(e -> {
			// Fields are filled only for exactly one selected row, and only once the selection
			// stops adjusting; isclearing suppresses this while the panel clears itself.
			if (!isclearing && table.getRowCount() > 0 && table.getSelectedRowCount() > 0 && table.getSelectedRowCount() == 1) {
				if(!e.getValueIsAdjusting()) putVOInFields(null);
			}
			if (rowHeader != null) {
				rowHeader.repaint();
			}
			if (tablePanel != null) {
				if(!e.getValueIsAdjusting()) tablePanel.valueChanged();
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
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setRootModel(new DynamicTableModel(headerVec,headerColor,editable));
	}

	/**
	 * The model on the table is therefore either this root model or a SortedTableModel wrapping
	 * it; code that needs the root model, such as fireTableStructureChanged, uses this field.
	 */
	public void setRootModel(DynamicTableModel rootModel) {
		this.rootModel = rootModel;
		setSortable(sortable);
	}
	
	public void setSortable(boolean isSortable) {
		if(isSortable) {
			SortedTableModel smodel = new SortedTableModel(rootModel);
			table.setModel(smodel);
			smodel.addMouseListenerToHeaderInTable(table);
		}else {
			table.setModel(rootModel);
		}
	}

	public void setEditable(boolean b) {
		rootModel.setEditable(b);
	}

	/**
	 * Assumes the installed model, sorted or not, is a BreezeTableModel; view row indexes are
	 * resolved through it.
	 */
	private BreezeTableModel getModel() {
		return(BreezeTableModel)table.getModel();
	}

	public int getSelectedRowCount() {
		return table.getSelectedRowCount();
	}

	@Override
	public BreezeTable getTable() {
		return table;
	}

	@Override
	public void initTable(BreezeTablePanelInterface tablePanel, JButton newButton, boolean enableEdit) {
		super.initTable(tablePanel, newButton, enableEdit);
		if (newButton != null) {
			updateNewButton(true);
		}
	}

	/**
	 * A null or empty list just clears the selection.
	 */
	public void selectSamples(List<Sample> samples) {
		ListSelectionModel selectionModel = table.getSelectionModel();
		if(samples == null || samples.isEmpty()) {
			selectionModel.clearSelection();
			return;
		}

		if(table.getModel() instanceof BreezeTableModel) {
			BreezeTableModel breezeTableModel = (BreezeTableModel)table.getModel();
			// Listeners here skip adjusting events, so the whole batch of additions reaches them
			// as one change when the finally block ends the adjustment.
			selectionModel.setValueIsAdjusting(true);
			try {
				selectionModel.clearSelection();
				// A set gives constant-time lookups while every row is scanned; rows whose object
				// has no Sample are skipped.
				Set<Sample> set = new HashSet<>(samples);
				int minRow = -1;
				int rowCount = breezeTableModel.getRowCount();
				for (int i = 0; i < rowCount; i++) {
					Sample sample = Sample.getSample(breezeTableModel.getObjectAt(i));
					if(sample != null && set.contains(sample)) {
						selectionModel.addSelectionInterval(i, i);
						if (minRow < 0) {
							minRow = i;
						}
					}
				}
				if (minRow >= 0) {
					// scroll to the first selected row
					table.scrollRectToVisible(new Rectangle(table.getCellRect(minRow, 0, true)));
				}
			} finally {
				selectionModel.setValueIsAdjusting(false);
			}	
		}

	}
	
	/**
	 * The row comes from the model's indexOf, and the scroll targets the thumbnail column so the
	 * preview column stays in view.
	 */
	public void selectVO(Object vo) {
		int row = getModel().indexOf(vo);
		
		table.getSelectionModel().setSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, getThumbnailColumn(), true));
	}

	public void addToToolbar(Component component) {
		addToToolbar(toolBarPanel,component);
	}
	
	public JPanel getToolBarPanel() {
		return toolBarPanel;
	}

	/**
	 * A BreezeButton's description is moved into its tooltip and then cleared. The toolbar is made
	 * visible because the constructor hides it until something is added.
	 */
	public void addToToolbar(JPanel toolbar, Component component) {
		if (component instanceof BreezeButton) {
			BreezeButton breezeButton = (BreezeButton) component;
			breezeButton.setToolTipText(breezeButton.getDesc());
			breezeButton.setDesc("");
		}
		toolbar.add(component);
		toolbar.setVisible(true);
	}

	/**
	 * Adds height, width and auto-fit buttons. With doDefault set, each choice is also stored as
	 * the default in BreezeProperties. Auto-fit is a column width of 0.
	 */
	public void addCellAdjustmentButtons(JPanel panel, EntryMainPanelInterface emp, boolean doDefault) {
		addToToolbar( panel,EntryMainHelper.createButton("Table height", "material/height", () ->{
			showCellHeightDialog(emp, doDefault);
		}));
		addToToolbar(panel,EntryMainHelper.createButton("Table width", "material/width", () ->{
			showCellWidthDialog(emp, doDefault);
		}));
		addToToolbar(panel,EntryMainHelper.createButton("Table auto-fit", "material/fit_width", () ->{			
			setColumnWidth(0);
			if(doDefault){
				BreezeProperties.getInstance().setTableCellWidth(0);
			}
		}));

	}

	public void setAbstractViewPanel(AbstractViewPanel viewPanel) {
		abstractViewPanel = viewPanel; 
		// The segmentation panel and the limit field are only shown for measurement views.
		boolean isMeasurement = viewPanel instanceof MeasurementTableInteraction || viewPanel instanceof MeasurementViewPanel;
		segmentationPanel.setVisible(isMeasurement);
		segmentationPanel.setListener(data -> {
			viewPanel.setData(data);
		});

		limitInputField.setVisible(isMeasurement);
		// A new limit goes to the entry's group, if it has one, then to the table and the
		// visualisation node, and the preview image is reloaded. The listener dereferences
		// visualisationNode, which only setVisualisationNode assigns.
		limitInputField.setListener( l -> {
			Group group = Group.getGroup(entry);
			if(group!=null){
				group.setLimit(l);
			}

			table.setLimitNode(l, true);
			visualisationNode.setDefaultLimitNode(l);

			if(viewPanel!=null && viewPanel.getLeftSettingsPanel() instanceof BasicPreviewPanel){
				BasicPreviewPanel previewPanel = (BasicPreviewPanel) viewPanel.getLeftSettingsPanel();
				previewPanel.reloadImage();

			}

		});

		// Popup handlers need a view panel, so they are only attached when one is given.
		if(viewPanel != null) {
			table.getTableHeader().addMouseListener(new BreezeTablePopup.TableHeaderPopupAdapter(viewPanel,this));
			table.addMouseListener(new BreezeTablePopup.TableCellPopupAdapter(viewPanel.getMainPanel(),this,viewPanel));
		}
	}

	/**
	 * Each call adds another selection listener; the timer coalesces their restarts into one run.
	 */
	public void setInteractionTable(BreezeInnerTable table) {
		interactionTable = table;
		getTable().getSelectionModel().addListSelectionListener(e -> {
			if(!e.getValueIsAdjusting()) interactionTimer.restart();
		});
	}

	public void addColumnSelectionListener() {
		table.getColumnModel().addColumnModelListener(new BreezeTable.TableColumnModelAdapter(){

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()) interactionTimer.restart();
			}
		});
	}

	/**
	 * Whether the structure changed is worked out by comparing the new list against the current
	 * columns and first row.
	 */
	public void setTableList(List tableList, Object data) {
		setTableList(tableList, data, hasStructureChanged(tableList));
	}

	public void setTableList(List tableList, Object data, boolean structureChanged){
		super.setTableList(tableList);

		// A structure change rebuilds the columns from the header, then re-sorts on column 0,
		// keeping the current direction. Otherwise only the header labels are rewritten in place.
		if(structureChanged) {
			rootModel.fireTableStructureChanged();
			if(getModel() instanceof SortedTableModel) {
				((SortedTableModel)getModel()).sortByColumn(0,((SortedTableModel)getModel()).isAscending());
			}
		}else{
			updateTableHeaders();
		}
		voToChange = null;

		// Cached row vectors are discarded when the structure changed, because their layout no
		// longer matches the columns.
		updateTable(data, structureChanged);

		// New columns need fresh widths; otherwise the table is set back into the viewport.
		if(structureChanged){
			updateColumnWidth();
		}else{
			scrollPane1.setViewportView(table);
		}
	}

	/**
	 * Labels beyond the current column count are ignored; columns without a label keep their old
	 * header.
	 */
	public void updateTableHeaders(){
		TableColumnModel tableColumnModel = table.getTableHeader().getColumnModel();
		Vector headerVec = this.headerVec;
		for(int i=0; i< headerVec.size(); i++){
			if(i<tableColumnModel.getColumnCount()){
				TableColumn column = tableColumnModel.getColumn(i);
				column.setHeaderValue(headerVec.get(i));
			}
		}

	}

	/**
	 * Returns true when either list is empty, when the header size differs from the column count,
	 * or when a cell class in view row 0 differs from the new list's first row. For example, 3
	 * current columns against a 4-entry header gives true. A null new cell is not compared.
	 */
	private boolean hasStructureChanged(List tableList){
		if(this.tableList== null || this.tableList.isEmpty() || tableList.isEmpty())return true;
		List currentHeader = tablePanel.getTableHeader( tableList);
		
		TableColumnModel tableColumnModel = getTable().getColumnModel();
		if(currentHeader == null || tableColumnModel.getColumnCount()!=currentHeader.size()) return true;

		Vector<Object> createHeader = tablePanel.createVOVector(tableList.get(0));
		for(int i=0; i<tableColumnModel.getColumnCount(); i++){
			Object modelObj = getTable().getValueAt(0, i);
			if(i>=createHeader.size()) return true;
			Object tableObj = createHeader.get(i);
			if(tableObj == null) continue;
			if(modelObj == null || modelObj.getClass() != tableObj.getClass()) return true;
		}
		return false;
	}
	/**
	 * Example: scroll pane 1000 px, scroll bar 15, row header 80 gives 1000 - 15 - 81 = 904
	 * available; with 4 columns and columnWidth 200, actualWidth = max(200, 226) = 226. When
	 * tablePanel supplies percentages, column 0 at 50 gets 452 instead.
	 */
	public void updateColumnWidth() {
		TableColumnModel columnModel = table.getColumnModel();
		int columnCount = columnModel.getColumnCount();

		if (columnCount > 0) {

			int[] arrayOfColumwidth = tablePanel.getColumnWidth();

			JScrollBar verticalScrollBar = scrollPane1.getVerticalScrollBar();
			int availableWidth = scrollPane1.getWidth() - verticalScrollBar.getWidth();
			if (rowHeader != null) {
				availableWidth -= rowHeader.getWidth() + 1;
			}
			actualWidth = Math.max(columnWidth, availableWidth / columnCount);
			try {
				for (int col = 0; col < columnCount; col++) {
					TableColumn column = columnModel.getColumn(col);
					if (arrayOfColumwidth != null) {
						column.setPreferredWidth((int) (availableWidth * arrayOfColumwidth[col] / 100.0));
					} else {
						column.setPreferredWidth(actualWidth);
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
	 * Example: width 226 and row height 40 give 14 pt; width 60 and row height 25 give 12 pt;
	 * anything smaller gives 10 pt. The grid is hidden for rows of 10 px or less.
	 */
	private void adjustFont() {
		int rowHeight = table.getRowHeight();
		if (actualWidth >= 100 && rowHeight >= 30) {
			setFontSize(14, 14);
		} else 	if (actualWidth >= 50 && rowHeight >= 20) {
			setFontSize(12, 12);
		} else {
			setFontSize(10, 10);
		}
		getTable().setShowGrid(rowHeight > 10);
	}

	public void updateTable() {
		updateTable(getSelectedVO(), false);
	}

	/**
	 * All rows are rebuilt in tableList order. A cached vector is reused when present; otherwise
	 * tablePanel builds one, and objects it returns null for are left out. A sorted model is then
	 * re-sorted, and vo, if given, is selected again.
	 */
	public void updateTable(Object vo, boolean insertNewRows) {
		HashMap<Object, Vector> map = getObjectVectorHashMap(insertNewRows);

		BreezeTableModel model = getModel();
		model.removeAllRows();
		if (tableList != null) {
			Vector dataVec;
			for (int i = 0; i < tableList.size(); i++) {
				Object o = tableList.get(i);
				dataVec = map.get(o);
				if (dataVec != null) {
					model.addRow(o, dataVec);
				} else {
					dataVec = tablePanel.createVOVector(o);
					if (dataVec != null) {
						model.addRow(o, dataVec);
					}
				}
			}
		}
		if (model instanceof SortedTableModel) {
			((SortedTableModel) model).sort();
		}

		tableUpdated();
		if (vo != null) {
			selectVO(vo);
		}

	}

	private void tableUpdated() {
		tablePanel.tableUpdated(getTable());
	}

	/**
	 * Cached vectors are only reused for a sorted model that keeps its columns; otherwise the map
	 * is empty and every row is rebuilt.
	 */
	private HashMap<Object, Vector> getObjectVectorHashMap(boolean insertNewRows) {
		if (insertNewRows || !(table.getModel() instanceof SortedTableModel)) {
			return new HashMap<>();
		} else {
			return getModel().getObjectVector();
		}

	}

	/**
	 * Row 0 holds the scroll pane, which takes all spare space. Row 1 holds the settings panel:
	 * segmentation panel on the left, a spacer label, then the toolbar and the limit field on the
	 * right.
	 */
	private void initComponents() {
		setBackground(new Color(255, 255, 255));
		setLayout(new GridBagLayout());

		scrollPane1.setOpaque(false);
		scrollPane1.setViewportView(table);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add(scrollPane1, gbc);

		settingsPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridx = 0;
		gbc2.anchor = GridBagConstraints.WEST;
		gbc2.weightx = 1.0;
		settingsPanel.add(segmentationPanel, gbc2);

		GridBagConstraints gbc3 = new GridBagConstraints();
		gbc3.gridx = 1;
		// This spacer's weight pushes the toolbar and the limit field to the right edge.
		gbc3.weightx = 1.0;
		settingsPanel.add(new JLabel(""),gbc3);

		GridBagConstraints gbc4 = new GridBagConstraints();
		gbc4.gridx = 2;
		gbc4.anchor = GridBagConstraints.EAST;
		settingsPanel.add(toolBarPanel,gbc4);
		GridBagConstraints gbc5 = new GridBagConstraints();
		gbc5.gridx = 3;
		gbc5.anchor = GridBagConstraints.EAST;
		settingsPanel.add(limitInputField,gbc5);

		GridBagConstraints gbc6 = new GridBagConstraints();
		gbc6.gridx = 0;
		gbc6.gridy = 1;
		gbc6.fill = GridBagConstraints.HORIZONTAL;
		gbc6.insets = new Insets(8, 0, 0, 0);
		add(settingsPanel, gbc6);

	}

	/**
	 * With no object given, the selected view row is resolved through the model, and the result is
	 * kept in voToChange as the object being edited.
	 */
	private void putVOInFields(Object vo) {
		if (vo == null) {
			vo = voToChange = getModel().getObjectAt(table.getSelectedRow());
		}
		tablePanel.putVOIntoFields(vo);
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		table.cleanUp();
	}

	public int getRowHeight() {
		return table.getRowHeight();
	}

	/**
	 * The row header uses a fixed cell height, so it is updated as well to keep its numbers
	 * aligned with the rows.
	 */
	public void setRowHeight(int rowHeight) {
		table.setRowHeight(rowHeight);
		if (rowHeader != null) {
			rowHeader.setFixedCellHeight(rowHeight);
		}
		adjustFont();
	}

	/**
	 * A width of 0 fits every column into the view, so the horizontal scroll bar is turned off.
	 */
	public void setColumnWidth(int value) {
		columnWidth = value;
		updateColumnWidth();
		scrollPane1.setHorizontalScrollBarPolicy(value > 0 ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
				: ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public void setFontSize(int headerFontSize, int cellsFontSize) {
		table.getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, headerFontSize));
		table.setFontSize(cellsFontSize);
	}

	/**
	 * Also stores the entry whose group the limit field updates, and refreshes the limit and
	 * segmentation choices from the workflow.
	 */
	public void setVisualisationNode(Workflow workflow, Object entry) {
		this.visualisationNode = workflow.getVisualisationNode();
		this.entry = entry;
		workflowType = workflow.getType();
		limitInputField.updateLimits(table,workflow,Group.getGroup(entry));
		segmentationPanel.updateSegmentations(workflow);
	}

	public void addRowHeader() {
		addRowHeader(80);
	}

	public void addRowHeader(int rowHeaderWidth) {
		addRowHeader(rowHeaderWidth, 14);

	}

	/**
	 * The list model reads the table's row count on each call and shows 1-based numbers, so row 0
	 * is labelled "1". The header listener gets both the row and the column selection models.
	 */
	public void addRowHeader(int rowHeaderWidth, int fontSize) {
		AbstractListModel listModel = new AbstractListModel() {
			public int getSize() {
				return table.getRowCount();
			}

			public Object getElementAt(int index) {
				return String.valueOf(index + 1);
			}
		};

		rowHeader = new JList(listModel);
		rowHeader.setFixedCellWidth(rowHeaderWidth);
		rowHeader.setFixedCellHeight(getRowHeight());
		rowHeader.setCellRenderer(new BreezeRowHeaderRenderer(table,fontSize));

		rowHeaderListeners = new BreezeHeaderListener(table, rowHeader, true, table.getSelectionModel(), table.getColumnModel().getSelectionModel());
		rowHeader.addMouseListener(rowHeaderListeners);
		rowHeader.addMouseMotionListener(rowHeaderListeners);
		rowHeader.addKeyListener(rowHeaderListeners);
		rowHeader.setBackground(table.getTableHeader().getBackground());
		scrollPane1.setRowHeaderView(rowHeader);

	}
	/**
	 * The listener is registered for both clicks and drags on the table.
	 */
	public void addIntervalListener(int[] cellsToCalculate,BreezeIntervalTableListener.CallBack callBack){
		BreezeIntervalTableListener breezeIntervalTableListener = new BreezeIntervalTableListener(this,cellsToCalculate,callBack);
		table.addMouseListener(breezeIntervalTableListener);
		table.addMouseMotionListener(breezeIntervalTableListener);

	}

	public void showCellHeightDialog(final EntryMainPanelInterface emp) {
		showCellHeightDialog(emp, true);

	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric input, which stops the handler
	 * before the height is set or stored.
	 */
	public void showCellHeightDialog(final EntryMainPanelInterface emp,final boolean doDefault) {
		BreezeOptionDialog.showDialog(emp.getFrame(),
				AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
						.setColor(emp.getPageColor())
						.setTitle("Cell height")
						.setText(doDefault ?"Set default table cell height in pixels" : "Set table cell height in pixels")
						.setInputObject(String.valueOf(getRowHeight()))
						.setActionListener(e ->{
							int h = Integer.parseInt(e.result().toString());
							setRowHeight(h);
							if(doDefault) {
								BreezeProperties.getInstance().setTableCellHeight(h);
							}
						}));
	}

	public void showCellWidthDialog(final EntryMainPanelInterface emp) {
		showCellWidthDialog(emp, true);

	}

	/**
	 * The dialog starts from the stored default width, not from the current columnWidth; an entry
	 * of 0 means auto-fit.
	 */
	public void showCellWidthDialog(final EntryMainPanelInterface emp,boolean doDefault) {
		BreezeOptionDialog.showDialog(emp.getFrame(),
				AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
						.setColor(emp.getPageColor())
						.setTitle("Cell width")
						.setText("Set default cell width in pixels\n\n(Set width to 0 for auto-fit of all columns)")
						.setInputObject(String.valueOf(BreezeProperties.getInstance().getTableCellWidth()))
						.setActionListener(e ->{
							int h = Integer.parseInt(e.result().toString());
							setColumnWidth(h);
							if(doDefault) {
								BreezeProperties.getInstance().setTableCellWidth(h);
							}
						}));
	}

	/**
	 * Returns null when the input fields fail validation. When copyLastRow is set, the selected
	 * row's object is the template, or row 0 when nothing is selected. A selected view row is
	 * resolved through the table model, so it matches the row shown. An object equal to an
	 * existing entry is not added twice, but it is still selected and marks the panel changed.
	 */
	public Object add(boolean copyLastRow) {

		if (!tablePanel.checkInputValues()) {
			return null;
		}
		int selectedRow = table.getSelectedRow();
		Object baseObject =null;
		if(copyLastRow && tableList.size()>0){
			baseObject = selectedRow >= 0 ? getModel().getObjectAt(selectedRow) : tableList.get(0);
		}

		Object newObject = tablePanel.createVOFromFields(baseObject,false);
		// Duplicates are found with a linear equals scan over tableList.
		boolean contains = false;
		for (Object o : tableList) {
			if(newObject.equals(o)){
				contains = true;
				break;
			}
		}

		if (!contains) {
			tableList.add( newObject);
		}
		// Passing newObject selects the new row after the rebuild, and the scroll moves to it.
		updateTable(newObject, false);
		tablePanel.setChanged(true);

		return newObject;

	}

	/**
	 * Selected view rows are removed from last to first, each resolved through the model. The
	 * method returns null as soon as an object is not found in tableList.
	 */
	public List delete() {

		Object lastVO = null;
		List<Object> deletedVO = new ArrayList<>();
		ListSelectionModel selectionModel = table.getSelectionModel();
		BreezeTableModel model = (BreezeTableModel) table.getModel();
		int[] selectedRows = table.getSelectedRows();
		if (selectedRows.length > 0) {

			int i = selectedRows[0];
			for (int j = selectedRows.length - 1; j >= 0; j--) {
				Object vo = model.getObjectAt(selectedRows[j]);
				boolean remove = tableList.remove(vo);
				
				if(remove)deletedVO.add(vo);
				else return null;
			}

			tablePanel.setChanged(true);
			updateTable(null, false);
			// The selection moves to the row above the first deleted one. For example, deleting
			// rows 3 and 4 selects row 2, and deleting row 0 keeps row 0.
			if (i > 0) {
				i--;
			}

			// When the table is empty, the input fields are cleared and the first field is focused
			// instead.
			if (model.getRowCount() == 0) {
				tablePanel.clearInputfields();
				tablePanel.selectFirstField();
			} else {
				selectionModel.setSelectionInterval(i, i);
				table.requestFocus();
			}

		}
		return deletedVO;

	}

	public Workflow getWorkflow() {
		return visualisationNode != null ? visualisationNode.getWorkflow() : null;
	}


	public Object getEntry() {
		return entry;
	}

	public Workflow.WorkflowType getWorkflowType() {
		return workflowType;
	}

	public interface CallBack{

		void deletedEntries(List table_data);
	}

	/**
	 * Renders combo items as text, with any "@@" replaced by a space. A function node whose parent
	 * is not a function node is shown as "Measurement".
	 */
	public static class FunctionCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer{

		public FunctionCellRenderer() {
			super(0);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {

			String node = "";
			if(value instanceof BreezeComboBox.SeparatorClass) {
				return separator;
			} else if (value instanceof SegmentationNodeList) {
				node = value.toString();
			}else if(value instanceof FunctionTreeNode){
				FunctionTreeNode  functionTreeNode = (FunctionTreeNode) value;;
				if(functionTreeNode!= null){
					if(functionTreeNode.getParent() instanceof FunctionTreeNode){
						node = functionTreeNode.getAliasOrNodeString();
					}else {
						node = "Measurement";
					}
				}
			} else {
				node = value != null? value.toString() : "";
			}
			
			return super.getListCellRendererComponent(list, node.replaceAll("@@", " "), index, isSelected, cellHasFocus);	
		}
	}

	/**
	 * A click on a cell switches the thumbnail to that row's sample and cell value. A thumbnail
	 * selection marks its column in the header renderer and scrolls to that column.
	 */
	public void addPreviewColumnListener(BasicPreviewPanel previewPanel){
		this.previewPanel=previewPanel;
		final ThumbnailComboBox thumbnailComboBox = previewPanel.getThumbnailComboBox();
		table.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e){
				int row = table.rowAtPoint(e.getPoint());
				int column = table.columnAtPoint(e.getPoint());
				if (previewPanel != null && row >= 0 && column >= 0) {
					Sample sample = BreezeTableCellRenderer.getSampleAt(table,row);
					thumbnailComboBox.changeThumbnail(sample, table.getValueAt(row, column));
				}
			}
		});

		thumbnailComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {

				if (table.getTableHeader().getDefaultRenderer() instanceof BreezeSortHeaderRenderer) {
					BreezeSortHeaderRenderer defaultRenderer = (BreezeSortHeaderRenderer) table.getTableHeader().getDefaultRenderer();
					int tableColumn = getThumbnailColumn();
					defaultRenderer.setThumbnailColumn(tableColumn);
					table.getTableHeader().repaint();
					if (tableColumn >= 0) {
						// The top visible row is found at the viewport's position, so only the
						// horizontal scroll changes.
						table.scrollRectToVisible( table.getCellRect(table.rowAtPoint(scrollPane1.getViewport().getViewPosition()),tableColumn,true));
						table.repaint();
					}
				}

			}
		});
	}

	/**
	 * Falls back to column 0 when no preview panel is attached.
	 */
	public int getThumbnailColumn(){
		return previewPanel != null ? previewPanel.getThumbnailComboBox().getTableColumn(table): 0;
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

	public void save(String title){
		jopensaveDialog fileDialog = new jopensaveDialog("Save",this);
		// The suggested file name is the title with ".txt" appended; nothing is written if the
		// dialog is cancelled.
		fileDialog.setFileName(title+".txt");
		if(fileDialog.saveshow()){
			save(fileDialog.getSelectedFile(),title);
		}
	}


	/**
	 * Writes the title and a blank line, then the column names separated by tabs, two line breaks,
	 * and one tab-separated line per row, each value followed by a tab. Values are read in view
	 * order, so sorting and column moves carry over. Null cells are written as empty text.
	 */
	public void save(File file, String title){
		try(PrintWriter writer = new PrintWriter(file)){
			writer.println(title);
			writer.println();

			for(int i=0; i< table.getColumnCount(); i++){
				writer.print(table.getColumnName(i) + "\t");
			}

			writer.println();
			writer.println();

			for(int j=0;j< table.getRowCount(); j++){
				for(int i=0; i< table.getColumnCount(); i++){
					Object valueAt = table.getValueAt(j, i);
					String val = valueAt != null ? valueAt.toString() : "";
					writer.print( val + "\t");
				}
				writer.println();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	public List getSelectedValues() {
		return	table.getSelectedValues();
	}
}
