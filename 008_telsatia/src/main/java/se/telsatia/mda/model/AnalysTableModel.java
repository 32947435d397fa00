/*
 * Shows a list of models in a table, one block per model. Each block has a header row from the
 * model's getValueAt, then one row per component round, and blank separator rows sit between
 * blocks. Column names come from the first model, and getRowCount and getValueAt walk the list
 * with the same arithmetic.
 */
package se.telsatia.mda.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.data.modeltable.ModelTable;
import se.telsatia.map.model.AbstractModelResults;

public class AnalysTableModel extends AbstractTModel {
	private final List<AbstractMDAModel> modelList;
	private String[] columnNames;

	public AnalysTableModel(AbstractMDAModel amm) {
		modelList = new ArrayList<AbstractMDAModel>();
		modelList.add(amm);
		columnNames = amm.getComponentNamesLocal();
	}

	public AnalysTableModel(List<AbstractMDAModel> models) {
		modelList = models;
		if (modelList.size() > 0) {
			columnNames = modelList.get(0).getComponentNamesLocal();
		}
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int checkColumn) {
		return columnNames[checkColumn];
	}

	@Override
	public int getRowCount() {
		// Example: two models with 3 and 2 rounds give (1+3)+1 + (1+2) = 8 rows.
		int rowsCount = 0;
		Iterator<AbstractMDAModel> iMM = modelList.iterator();
		while (iMM.hasNext()) {
			AbstractMDAModel mmm = iMM.next();
			rowsCount += 1 + mmm.getResults().getRound();
			if (iMM.hasNext()) {
				rowsCount++;
			}
		}
		return rowsCount;
	}

	@Override
	public Object getValueAt(int row, int column) {
		int rowsCount = 0;
		Iterator<AbstractMDAModel> iMM = modelList.iterator();
		boolean excludeModelBreak = true;
		while (iMM.hasNext()) {
			AbstractMDAModel mmm = iMM.next();
			AbstractModelResults mr = mmm.getResults();
			rowsCount += 1 + mr.getRound();
			if (iMM.hasNext()) {
				rowsCount++;
			} else {
				excludeModelBreak = false;
			}
			if (row < rowsCount) {
				// sel is the row's offset inside its block. Example with rounds 3 and 2: row 4
				// gives rowsCount 5 and sel 4, then 3 after the decrement, so the separator
				// returns "". Row 5 gives rowsCount 8 with no separator and sel 0, which is the
				// second model's header.
				int sel = row - (rowsCount - mr.getRound() - 1 - (excludeModelBreak ? 1 : 0));
				if (sel == 0) {
					return mmm.getValueAt(column);
				} else {
					sel--;
				}
				// Only columns from 2 up to the column count minus 4 come from component data.
				// ComponentResult values are unwrapped to their model.
				if (column >= 2 && column < getColumnCount() - 3 && sel < mr.getRound()) {
					Object data = mr.getCompData(sel, column);
					if (data instanceof AbstractMDAModel.ComponentResult) {
						return ((AbstractMDAModel.ComponentResult) data).getModel();
					}
					return data;
				}
				return "";
			}
		}
		return "";
	}

	@Override
	public void prepareInteraction(ModelTable mt, int[] row) {

	}

}
