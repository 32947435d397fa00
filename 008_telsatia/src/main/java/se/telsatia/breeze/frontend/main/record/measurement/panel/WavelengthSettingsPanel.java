/*
 * Shows a data set's variables as wavelength rows in a sortable table, lets the user mark selected
 * rows as included or excluded, and writes those flags back on Apply. setDataSet builds wList from
 * the data set's primary name column (type 0) and its boolean included column (type 1), then hands
 * that list to the table. The Apply action copies each item's included flag into column type 1 by
 * the item's stored variable index, updates references, applies the changes under the progress
 * manager and marks the main panel dirty. A right-click menu on the table can select the rows
 * whose names fall in water absorption ranges.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableActions;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

public class  WavelengthSettingsPanel extends DefaultSettingsPanel implements SelectWavelengthPanelStep.ImportanceValue.WavelengthImportanceCallback {

	private final BreezeTablePanel wavelengthTablePanel;
	private DataSet dataSet;
	/**
	 * One entry per variable, holding its display name, its original variable index and its
	 * included flag; rebuilt only when setDataSet receives a different data set.
	 */
	private ArrayList<SelectWavelengthPanelStep.WavelengthClass> wList;


	public WavelengthSettingsPanel(EntryMainPanelInterface mainpanel) {
		super(300, true);
		this.wavelengthTablePanel = new BreezeTablePanel();

	
		// Wavelengths panel
		SectionPanel pSection = addSection("Wavelengths");
		// Include Only first clears the flag on every table row and then sets the selected ones,
		// while Include and Exclude change only the selected rows.
		pSection.addComponent(EntryMainHelper.createButton("Include", "explore/library_add", () -> changeIncluded(true, false)));
		pSection.addComponent(EntryMainHelper.createButton("Include Only", "explore/add_box", () -> changeIncluded(true, true)));
		pSection.addComponent(EntryMainHelper.createButton("Exclude", "explore/disabled_by_default", () -> changeIncluded(false, false)));
		
		
		// Apply button
		pSection.addComponentLast(EntryMainHelper.createApplyButton(mainpanel, new ProgressAction() {
			
			@Override
			public void runAction() throws Exception {
				// Without a data set Apply does nothing; wList is non-null whenever dataSet is,
				// because setDataSet assigns both together.
				if (dataSet != null) {
					InnerColumnBoolean ic = (InnerColumnBoolean)dataSet.getVarDataInfo().getPrimaryColumnByType(1);
					for (int i = 0; i < wList.size(); i++) {
						// Each item carries the variable index it was built from, so the write
						// does not depend on the order of the list.
						ic.setValueBool(wList.get(i).getIndex(), wList.get(i).isIncluded());	
					}
					// Both steps report through this action's progress manager, and only after
					// they finish is the main panel marked dirty.
					dataSet.updateReferences(getProgressManager(), true);
					dataSet.applyChanges(getProgressManager());
					mainpanel.setDirty(true);
				}
			}

		}));
		
		wavelengthTablePanel.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		wavelengthTablePanel.initTable(new SelectWavelengthPanelStep.WavelengthTableModel(false, this), null, false);
		wavelengthTablePanel.setSortable(true);
		wavelengthTablePanel.addRowHeader(60, 14);
		wavelengthTablePanel.addIntervalListener(new int[]{0}, () -> {});
		wavelengthTablePanel.getScrollPane().setHorizontalScrollBarPolicy(
	            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		wavelengthTablePanel.setRowHeight(30);
		// Resize listener - set preferred width of the table panel
		addComponentListener(new ComponentAdapter() {
		    public void componentResized(ComponentEvent e) {
		      Component component = (Component)e.getSource();
		      int width = component.getWidth();
		      // Widths of 100 pixels or less are ignored; otherwise the table panel gets the width
		      // minus 30, so a 400-pixel panel gives a 370-pixel preferred width.
		      if (width > 100) {
		    	  wavelengthTablePanel.setPreferredSize(new Dimension(width-30, 0));
		    	  wavelengthTablePanel.revalidate();
		    	  wavelengthTablePanel.repaint();
		      }
		    }
		});
		
		// The current component count is used as the grid row, so the table lands below the rows
		// the section already added.
		int rows = contentPanel.getComponentCount();
		contentPanel.add(wavelengthTablePanel,  GridBagHelper.createLast(rows, new Insets(2,5,0,0)));
		

		JTable table =wavelengthTablePanel.getTable();	

		table.addMouseListener(new TableCellPopupAdapter(mainpanel.getFrame(), wavelengthTablePanel));
		
	}
	

	@Override
	public String getDescription() {
		return "Wavelengths";
	}


	private void changeIncluded(boolean val, boolean resetOthers) {

		if (resetOthers) {
			JTable table = wavelengthTablePanel.getTable();
			// Walks every row in the table, not just the selection, reading each row's object from
			// column 0.
			for (int i = 0; i < table.getRowCount(); i++) {
				BreezeIntervalClass row = (BreezeIntervalClass) table.getValueAt(i, 0);
				row.setIncluded(false);
			}
		}

		List<BreezeIntervalClass> list = (List<BreezeIntervalClass>) wavelengthTablePanel.getSelectedValues();
		for (BreezeIntervalClass ic : list) {
			ic.setIncluded(val);
		}
		wavelengthTablePanel.repaint();
	}

	public void setDataSet(DataSet dataSet) {

		// The comparison is by reference, so passing the same data set again leaves the list and
		// table untouched and unapplied edits survive; passing null leaves an empty list and an
		// empty table.
		if (this.dataSet != dataSet) {
			this.dataSet = dataSet;

			wList = new ArrayList<SelectWavelengthPanelStep.WavelengthClass>();

			if (dataSet != null) {
				VariablesInfo vinfo = dataSet.getVarDataInfo();
				InnerColumnString vname = (InnerColumnString) vinfo.getPrimaryColumnByType(0);
				InnerColumnBoolean vincluded = (InnerColumnBoolean) vinfo
						.getPrimaryColumnByType(1);

				for (int i = 0; i < vname.getSize(); i++) {
					String s = vname.getValueLocal(i);
					// Numeric names are parsed and formatted again through RtDataFormat; any other
					// name is kept unchanged.
					if (RtDataFormat.isNumber(s)) {
						double val = RtDataFormat.toNumber(s);
						s = RtDataFormat.toString(val);
					}
					SelectWavelengthPanelStep.WavelengthClass item = new SelectWavelengthPanelStep.WavelengthClass(s, i);
					item.setIncluded(vincluded.getValueBool(i));
					wList.add(item);
				}

			}
			// The first item is passed as the initial row, or null when the list is empty.
			wavelengthTablePanel.setTableList(wList, wList.isEmpty() ? null : wList.get(0), true);

		}
	}
	@Override
	public float getValue(int index) {
		// Returns 0 for every index.
		return 0;
	}

	// Context menu for the wavelength table
	public static class TableCellPopupAdapter extends MouseAdapter {

		private final BreezeFrame frame;
		private final BreezeTable table;
		private final BreezeTableActions actions;

		public TableCellPopupAdapter(BreezeFrame frame, BreezeTablePanel wavelengthTablePanel) {
			this.frame = frame;
			this.table = wavelengthTablePanel.getTable();
			actions = new BreezeTableActions(table, true, true);
		}

		public void mousePressed(MouseEvent e) {

			if (SwingUtilities.isRightMouseButton(e)) {

				BreezeContextMenu menu = new BreezeContextMenu(frame, Color.red);
				menu.addSubMenu("Select",m -> 
					m.addButtonCloseClick("Water absorption wavelengths", () -> table.setSelectedRows(getSelectedRowsWithinRanges(table)))
				);

				if (actions != null) actions.addToPopupMenu(menu);

				// The menu is shown only when resize returns true; it is then added as a page of
				// the frame and positioned at the click.
				if (menu.resize()) {
					frame.addPage(menu);
					menu.setPositionLater(e);
				}
			}
		}

		/**
		 * Collects each row's name in table order into BandNames, gets one match flag per name for
		 * the water absorption ranges, and returns the positions whose flag is true; flags [false,
		 * true, true] give [1, 2], which the menu passes straight to setSelectedRows.
		 */
		public static List<Integer> getSelectedRowsWithinRanges(JTable table) {
			int rowCount = table.getRowCount();
			BandNames names = new BandNames();
	        for (int i = 0; i < rowCount; i++) {
	        	// The cast requires every value in column 0 to be a WavelengthClass.
	        	SelectWavelengthPanelStep.WavelengthClass wavelengthClass = (SelectWavelengthPanelStep.WavelengthClass) table.getValueAt(i, 0);
	        	names.add(wavelengthClass.name);
	        }
	        boolean[] selected = names.getMatchingIndexes(BandNames.WATER_ABSORPTION_RANGES);
	        return IntStream.range(0, selected.length).filter(i -> selected[i]).boxed().collect(Collectors.toList());

		}

	}

}
