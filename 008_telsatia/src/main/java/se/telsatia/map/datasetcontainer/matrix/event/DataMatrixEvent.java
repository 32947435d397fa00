/*
 * Carries a change notice for a matrix: the changed cell as a row and column, and, once
 * Structurechanged is called, the new row and column counts with a flag set. The matrix itself is
 * held by the parent event and cast back on read.
 */
package se.telsatia.map.datasetcontainer.matrix.event;

import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class DataMatrixEvent extends DataTreeEvent {
    private int row; // rowIndex
    private int col; // columIndex

    // Structure variables
    private boolean structurechanged = false;
    private int lastN; // Current rows in updated matrix
    private int lastK;

    public DataMatrixEvent(Object source, AbstractDataMatrix dti) {
	this(source, dti, null);
    }

    /**
     * Sets the cell right after the message-less call, so the structure flag stays false.
     */
    public DataMatrixEvent(Object source, AbstractDataMatrix dti, int row, int col) {
	this(source, dti, null);
	setChange(row, col);
    }

    public DataMatrixEvent(Object source, AbstractDataMatrix dti, String Message) {
	super(source, dti, Message);
    }

    public int getCol() {
	return col;
    }

    public int getLastK() {
	return lastK;
    }

    public int getLastN() {
	return lastN;
    }

    public AbstractDataMatrix getMatrix() {
	return (AbstractDataMatrix)dti;
    }

    public int getRow() {
	return row;
    }

    public boolean hasStructureChanged() {
	return structurechanged;
    }

    public void setChange(int row, int col) {
	this.row = row;
	this.col = col;
    }

    /**
     * Records the new size and raises the flag that hasStructureChanged reports; nothing here
     * clears it again.
     */
    public void Structurechanged(int lastN, int lastK) {
	this.lastN = lastN;
	this.lastK = lastK;
	structurechanged = true;
    }
}
