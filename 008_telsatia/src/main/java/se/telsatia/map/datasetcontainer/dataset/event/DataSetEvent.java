package se.telsatia.map.datasetcontainer.dataset.event;

import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;

/**
 * This event is fired from a  {@link DataSet} data
 * changes. Contain information about position(s) that have been changed or the
 * structure has been changed.
 */
public class DataSetEvent extends DataTreeEvent {
	private int row, col;
	/**
	 * This stays false unless Structurechanged is called.
	 */
	private boolean structurechanged = false;
	private int lastN, lastK;

	public DataSetEvent(Object arg0, DataSet tree) {
		this(arg0,tree, null);
	}

	/**
	 * Records the single changed cell at row and column.
	 */
	public DataSetEvent(Object arg0, DataSet tree, int row, int col) {
		this(arg0,tree, null);
		setChange(row, col);
	}

	public DataSetEvent(Object arg0, DataSet tree, String text) {
		super(arg0,tree,text);
	}
	
	
	public int getCol() {
		return col;
	}
	
	public DataSet getDataSet() {
		return (DataSet)dti;
	}
	
	public int getLastK() {
		return lastK;
	}
	public int getLastN() {
		return lastN;
	}
	public int getRow() {
		return row;
	}
	public boolean hasStructureChanged() {
		return structurechanged;
	}
	
	

	public void setChange(int row, int col) {
		this.row=row;
		this.col=col;
	}
	
	/**
	 * Marks the event as a structural change and records the previous size for listeners.
	 */
	public void Structurechanged(int lastN, int lastK) {
		this.lastN=lastN;
		this.lastK=lastK;
		structurechanged=true;
	}
}
