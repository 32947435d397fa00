/*
 * Shows a data set's wavelength bands in a sortable table, lets the user mark bands as included or
 * excluded, and writes those marks back to the data set on Apply. setDataSet reads the
 * band-description column and the include/exclude column into a list of WavelengthClass rows. The
 * Include, Include Only and Exclude buttons change only those rows in memory. The Apply action
 * copies every row's flag into the boolean column, then updates references and applies the
 * changes. A right-click menu can select the water absorption bands found by BandNames.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.Color;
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
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep.ImportanceValue.WavelengthImportanceCallback;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep.WavelengthClass;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep.WavelengthTableModel;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

public class WavelengthSettingsPanel extends DefaultSettingsPanel implements WavelengthImportanceCallback {
	private final BreezeTablePanel wavelengthTablePanel = new BreezeTablePanel();
	private DataSet dataSet;
	/**
	 * Rebuilt by setDataSet. Each entry keeps the column position it was read from, which Apply
	 * uses when writing the flags back.
	 */
	private ArrayList<WavelengthClass> wList;

	public WavelengthSettingsPanel(EntryMainPanelInterface mainpanel) {
		super(300, true);
		SectionPanel incExcSection = addSection("Wavelengths");

		incExcSection.addComponent(
				EntryMainHelper.createButton("Include", "explore/library_add", () -> changeIncluded(true, false)));
		incExcSection
				.addComponent(EntryMainHelper.createButton("Include Only", "explore/add_box", () -> changeIncluded(true, true)));
		incExcSection.addComponent(
				EntryMainHelper.createButton("Exclude", "explore/disabled_by_default", () -> changeIncluded(false, false)));
		// Does nothing until a data set has been set. Edits made with the buttons reach the data
		// set only through this action.
		incExcSection.addComponentLast(EntryMainHelper.createApplyButton(mainpanel, new ProgressAction() {
			@Override
			public void runAction() throws Exception {
				if (dataSet != null) {
					VariablesInfo varInfo = dataSet.getVarDataInfo();
					// column type 1: include/exclude flags
					InnerColumnBoolean incexc = (InnerColumnBoolean) varInfo.getPrimaryColumnByType(1);
					for (int i = 0; i < wList.size(); i++) {
						// getIndex is the row position that setDataSet gave the entry, so each
						// flag returns to the column row it came from.
						incexc.setValueBool(wList.get(i).getIndex(), wList.get(i).isIncluded());
					}
					// The flag column is written in full before references are updated and the
					// changes are applied.
					dataSet.updateReferences(getProgressManager(), true);
					dataSet.applyChanges(getProgressManager());
					mainpanel.setDirty(true);
				}
			}
		}));

		final BreezeTable table = wavelengthTablePanel.getTable();
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		wavelengthTablePanel.initTable(new WavelengthTableModel(false, this), null, false);
		wavelengthTablePanel.setSortable(true);
		wavelengthTablePanel.addRowHeader(60, 14);
		wavelengthTablePanel.addIntervalListener(new int[] { 0 }, () -> {
		});
		wavelengthTablePanel.getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		wavelengthTablePanel.setRowHeight(30);
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				int width = getWidth();
				// Resizes only when the panel is wider than 100 pixels, leaving a 30-pixel margin.
				// For example, a width of 400 gives the table a preferred width of 370.
				if (width > 100) {
					wavelengthTablePanel.setPreferredSize(new Dimension(width - 30, 0));
					wavelengthTablePanel.revalidate();
					wavelengthTablePanel.repaint();
				}
			}
		});
		int componentCount = contentPanel.getComponentCount();
		// Uses the current component count as the grid row, so the table goes below the section's
		// buttons.
		contentPanel.add(wavelengthTablePanel, GridBagHelper.createLast(componentCount, new Insets(2, 5, 0, 0)));
		table.addMouseListener(new TableCellPopupAdapter(mainpanel.getFrame(), wavelengthTablePanel));
	}

	@Override
	public String getDescription() {
		return "Wavelengths";
	}

	/**
	 * With only set, every table row is first cleared and the selected rows are then set. Example:
	 * with five rows and rows 1 and 3 selected, Include Only leaves just rows 1 and 3 included.
	 * Nothing reaches the data set until Apply.
	 */
	private void changeIncluded(boolean included, boolean only) {
		if (only) {
			final JTable table = wavelengthTablePanel.getTable();
			for (int i = 0; i < table.getRowCount(); i++) {
				BreezeIntervalClass value = (BreezeIntervalClass) table.getValueAt(i, 0);
				value.setIncluded(false);
			}
		}
		for (Object object : wavelengthTablePanel.getSelectedValues()) {
			((BreezeIntervalClass) object).setIncluded(included);
		}
		wavelengthTablePanel.repaint();
	}

	public void setDataSet(DataSet dataSet) {
		// Passing the same data set again keeps the current list and any edits not yet applied.
		// Passing null clears the table.
		if (this.dataSet != dataSet) {
			this.dataSet = dataSet;
			wList = new ArrayList<>();
			if (dataSet != null) {
				VariablesInfo varInfo = dataSet.getVarDataInfo();
				// column type 0: band descriptions, column type 1: include/exclude flags
				InnerColumnString wavelength = (InnerColumnString) varInfo.getPrimaryColumnByType(0);
				InnerColumnBoolean incexc = (InnerColumnBoolean) varInfo.getPrimaryColumnByType(1);
				for (int i = 0; i < wavelength.getSize(); i++) {
					String band = wavelength.getValueLocal(i);
					// Numeric band names are normalised through RtDataFormat's number formatting.
					// Other names are kept unchanged.
					if (RtDataFormat.isNumber(band)) {
						band = RtDataFormat.toString(RtDataFormat.toNumber(band));
					}
					WavelengthClass wc = new WavelengthClass(band, i);
					wc.setIncluded(incexc.getValueBool(i));
					wList.add(wc);
				}
			}

			// Passes the first row as the second argument, or null when the list is empty.
			wavelengthTablePanel.setTableList(wList, (wList.isEmpty() ? null : wList.get(0)), true);
		}

	}

	@Override
	public float getValue(int index) {

		return 0;
	}

	/**
	 * Opens a context menu on right-click with a water-absorption selection entry plus the table's
	 * standard actions.
	 */
	public static class TableCellPopupAdapter extends MouseAdapter {
		private final BreezeFrame frame;
		private final BreezeTable table;
		private final BreezeTableActions actions;

		public TableCellPopupAdapter(BreezeFrame frame, BreezeTablePanel tablePanel) {
			this.frame = frame;
			this.table = tablePanel.getTable();
			actions = new BreezeTableActions(table, true, true);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e)) {
				BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.red);
				popupDialog.addSubMenu("Select", subPopup -> subPopup.addButtonCloseClick("Water absorption wavelengths",
						() -> table.setSelectedRows(getSelectedRowsWithinRanges(table))));
				if (actions != null) {
					actions.addToPopupMenu(popupDialog);
				}
				// The menu is added and positioned at the click only when resize returns true.
				if (popupDialog.resize()) {
					frame.addPage(popupDialog);
					popupDialog.setPositionLater(e);
				}
			}
		}

		/**
		 * Reads the names in view row order, so the returned indices are view rows that can go
		 * straight to setSelectedRows. Example: if BandNames flags only the names in rows 2 and 5,
		 * the result is [2, 5].
		 */
		public static List<Integer> getSelectedRowsWithinRanges(JTable table) {
			int rowCount = table.getRowCount();
			BandNames bandNames = new BandNames();
			for (int row = 0; row < rowCount; row++) {
				bandNames.add(((WavelengthClass) table.getValueAt(row, 0)).name);
			}
			boolean[] array = bandNames.getWaterAbsoptionIndexes();
			return IntStream.range(0, array.length).filter(i -> array[i]).boxed().collect(Collectors.toList());
		}
	}
}
