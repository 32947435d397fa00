/*
 * Presents several identified-object lists as one flat table of nine columns, where each list
 * contributes a summary row followed by one row per object. getValueAt maps a global row to its
 * list by walking the lists' counts in order. Both interaction methods convert between table rows
 * and flat object indices, which are computed as the list's DataTreeManager start index plus the
 * object's position in its list. prepareInteraction pushes a row selection out as an interaction
 * array, and doInteraction pulls an incoming array back into the selection model.
 */
package se.telsatia.image.count.algorithm;

import java.util.List;
import java.util.Properties;

import javax.swing.ListSelectionModel;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.data.modeltable.ModelTable;
import se.telsatia.map.dataimport.breeze.image.count.IdentifiedObject;
import se.telsatia.map.datasetcontainer.DataTreeManager;

public class ObjectIdentificationTableModel extends AbstractTModel {
	/**
	 * Lists in display order; the row ranges follow this order, so reordering the array shifts
	 * every row.
	 */
	private final IdentifiedObjectListWithSummary[] cdc;

	public ObjectIdentificationTableModel(IdentifiedObjectListWithSummary[] list) {
		super();
		this.cdc = list;
	}

	public boolean doInteraction(ModelTable pt, InteractionInterface start, ListSelectionModel selectionModel) {
		// Reacts only to interactions started by the table's own model and always returns false.
		if (start.equals(pt.getModelTable())) {
			InteractionArray array = pt.getInteractionArray(1, 1, false);
			if (array != null) {
				selectionModel.clearSelection();
				for (int i = 0; i < array.size(); i++) {
					if (array.get(i)) {
						// Every row is scanned for each set index, so the cost is set bits times
						// rows. Summary rows drop out because their column 1 holds a String.
						for (int j = 0; j < getRowCount(); j++) {
							if (getValueAt(j, 1) instanceof IdentifiedObjectDataClass) {
								IdentifiedObjectDataClass iodc = (IdentifiedObjectDataClass) getValueAt(j, 1);
								IdentifiedObjectListWithSummary ioList = (IdentifiedObjectListWithSummary) iodc.getTreeParent();
								// A row is selected when its list's start index plus the object's
								// index in that list equals the set index i.
								if (DataTreeManager.getStartIndex(ioList, IdentifiedObjectListWithSummary.class,
										IdentifiedObject.class)
										+ DataTreeManager.indexOfTreeNode(ioList, iodc, IdentifiedObject.class) == i) {
									selectionModel.addSelectionInterval(j, j);
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	public int getColumnCount() {
		return 9;
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0: return "Name";
		case 1: return "Objects";
		case 2: return "Area";
		case 3: return "D1";
		case 4: return "D2";
		case 5: return "Circumference";
		case 6: return "Regularity";
		case 7: return "Roundness";
		case 8: return "Orientation";
		}
		return "N/A";
	}

	public int getRowCount() {
		int length = 0;
		for (IdentifiedObjectListWithSummary summary : cdc) {
			// For example, lists holding 3 and 2 objects give 4 + 3 = 7 rows.
			length += summary.getNumber() + 1; // Objects in list + 1
		}
		return length;
	}

	public Object getValueAt(int arg0, int arg1) {
		int n = 0;
		IdentifiedObjectListWithSummary ioList = null;
		for (IdentifiedObjectListWithSummary summary : cdc) {
			int nSum = summary.getNumber() + 1; // Objects in list + 1
			// With counts 3 and 2, row 5 fails 5 < 4 for the first list, so n becomes 4. It then
			// passes 5 < 7 for the second list, leaving index 1, which is that list's first
			// object.
			if (arg0 < n + nSum) {
				ioList = summary;
				break;
			} else {
				n += nSum;
			}
		}

		int index = arg0 - n;
		if (index == 0) {
			switch (arg1) {
			case 0: return ioList; // The list.
			case 1: return ioList.getNumber() + " Objects";
			case 2: return ioList.getArea(ioList.getTotal());
			case 3: return ioList.getDistance(ioList.getD1());
			case 4: return ioList.getDistance(ioList.getD2());
			case 5: return ioList.getDistance(ioList.getCircumference());
			case 6: return NiceDataFormat.toPercent(ioList.getRegularity());
			case 7: return NiceDataFormat.toPercent(ioList.getRoundness());
			case 8: return NiceDataFormat.toString(ioList.getOrientation(), 3) + " degrees";
			}
			return "";
		}
		// Step past the summary row so that index 0 is the first object.
		index--;

		// The object list is requested again for every cell that is read.
		List<?> objList = ioList.createObjectList();
		Properties prop = new Properties();
		// Object rows pass these properties to the area and distance formatters; the summary row
		// uses the overloads without them.
		prop.put("unit", "false");

		if (index < objList.size()) {
			IdentifiedObjectDataClass iodc = (IdentifiedObjectDataClass) objList.get(index);
			IdentifiedObject object = iodc.getIdentifiedObject();
			switch (arg1) {
			case 0: return "";
			case 1: return iodc;
			case 2: return ioList.getArea(iodc.getArea(), prop);
			case 3: return ioList.getDistance(object.getD1(), prop);
			case 4: return ioList.getDistance(object.getD2(), prop);
			case 5: return NiceDataFormat.toString(object.getCircumference());
			// Object rows show regularity and roundness scaled by 100 as plain numbers, whereas
			// the summary row passes the raw value to toPercent.
			case 6: return NiceDataFormat.toString(object.getRegularity() * 100, 3);
			case 7: return NiceDataFormat.toString(object.getRoundness() * 100, 3);
			case 8: return NiceDataFormat.toString(object.getOrientation(), 3);
			}
		}
		return "";
	}

	public void prepareInteraction(ModelTable pt, int[] selectedRows) {
		// The indices of every selected row are collected into one array, which is sent to the
		// model as a single group interaction.
		InteractionArray all = pt.getInteractionArray(1, 0, true);
		for (int index : selectedRows) {
			int[] indecis = getIndecis(index);
			if (indecis != null) {
				for (int i : indecis) {
					all.set(i);
				}
			}
		}

		// The table's model must be an IdentifiedObjectListWithSummary, or this cast throws
		// ClassCastException.
		IdentifiedObjectListWithSummary ioList = (IdentifiedObjectListWithSummary) pt.getModelTable();
		ioList.doInteractionGroup(all);
	}

	/*
	 * GETTERS
	 */
	private int[] getIndecis(int row) {
		// A summary row maps to the contiguous indices of all its objects, so start 10 with 3
		// objects gives 10, 11 and 12. An object row maps to a single index. Any other row gives
		// null, which prepareInteraction skips.
		if (getValueAt(row, 0) instanceof IdentifiedObjectListWithSummary) {
			IdentifiedObjectListWithSummary ioList = (IdentifiedObjectListWithSummary) getValueAt(row, 0);

			int nCol = DataTreeManager.getStartIndex(ioList, IdentifiedObjectListWithSummary.class, IdentifiedObject.class);
			int[] indecis = new int[DataTreeManager.getTreeNodeCount(ioList, IdentifiedObject.class)];
			for (int j = 0; j < indecis.length; j++) {
				indecis[j] = nCol + j;
			}
			return indecis;
		}
		if (getValueAt(row, 1) instanceof IdentifiedObjectDataClass) {
			IdentifiedObjectDataClass iodc = (IdentifiedObjectDataClass) getValueAt(row, 1);
			IdentifiedObjectListWithSummary ioList = (IdentifiedObjectListWithSummary) iodc.getTreeParent();

			int nCol = DataTreeManager.getStartIndex(ioList, IdentifiedObjectListWithSummary.class, IdentifiedObject.class);
			int index = DataTreeManager.indexOfTreeNode(ioList, iodc, IdentifiedObject.class);

			return new int[] { nCol + index };
		}
		return null;
	}
}
