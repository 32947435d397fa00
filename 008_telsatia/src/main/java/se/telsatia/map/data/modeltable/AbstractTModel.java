package se.telsatia.map.data.modeltable;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import se.telsatia.map.common.interaction.InteractionInterface;

/**
 * Table model of a model table; it also turns selected rows into interaction and back.
 */
public abstract class AbstractTModel extends AbstractTableModel {

	/**
	 * Selects the rows that match the interaction started by another window.
	 *
	 * @return true if the selection of the table was changed
	 */
	public boolean doInteraction(ModelTable table, InteractionInterface start, ListSelectionModel selectionModel) {
		// This default ignores the interaction and reports no change of selection.
		return false;
	}

	/**
	 * Marks the data of the selected rows for the interaction this table starts.
	 */
	public abstract void prepareInteraction(ModelTable table, int[] selectedRows);
}
