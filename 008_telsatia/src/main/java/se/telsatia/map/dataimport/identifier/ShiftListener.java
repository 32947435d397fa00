/*
 * Popup action that applies a prepared list of ShiftClass entries to the CellIdentifierModel in
 * order. Each entry is registered with the model; entries of type 5 also delete columns and those
 * of type 6 delete rows. The table is refreshed with column updates only when something was
 * deleted. The constructors only fill the list: with nothing, from one cell, from a point or from
 * an array of selected indices.
 */
package se.telsatia.map.dataimport.identifier;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

import se.telsatia.map.simpletableeditor.CellIdentifierModel;
import se.telsatia.map.simpletableeditor.ShiftClass;

public class ShiftListener extends AbstractAction
{
    private final CellIdentifierPanel cipanel;
    /**
     * Entries are applied in list order when the action fires, not at construction.
     */
    protected ArrayList<ShiftClass> shiftClassList = new ArrayList<>();

    protected ShiftListener(CellIdentifierPanel cipanel, String name) {
        super(name);
        this.cipanel = cipanel;
    }

    protected ShiftListener(CellIdentifierPanel cipanel, String name, byte type, int row, int col) {
        super(name);
        this.cipanel = cipanel;
        shiftClassList.add(new ShiftClass(type, row, col));
    }

    // Groups consecutive indices into one shift each
    protected ShiftListener(CellIdentifierPanel cipanel, String name, byte type, int row, int col, int[] rows) {
        super(name);
        this.cipanel = cipanel;
        // Indices must ascend, because each run's start is reduced by the sizes of earlier runs,
        // which are removed before it. For rows {2,3,7} with type 6 this gives a shift at 2 of
        // size 2, then one at 5 of size 1. Type 5 treats the indices as columns and keeps row;
        // other types treat them as rows and keep col. An empty array yields no entries.
        int nextRowOffset = 0;
        for (int j = 0; j < rows.length; ) {
            int i = j;
            // i advances to the last index of the run of consecutive values that starts at j.
            while (i != rows.length-1 && rows[i]+1==rows[i+1])
                i++;
            ShiftClass sc;
            if (type == 5)
                sc = new ShiftClass(type, row, rows[j]-nextRowOffset,i-j+1);
            else{
                sc = new ShiftClass(type, rows[j]-nextRowOffset,col,i-j+1);
            }
            shiftClassList.add(sc);
            nextRowOffset += sc.getSize();
            j=i+1;
        }
    }

    protected ShiftListener(CellIdentifierPanel cipanel, String name, byte type, Point p) {
        this(cipanel, name, type, cipanel.getExtendTable().rowAtPoint(p), cipanel.getExtendTable().columnAtPoint(p));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean updateColumns = false;
        CellIdentifierModel ciModel = cipanel.getCiModel();
        for (ShiftClass sc : shiftClassList) {
            ciModel.addShiftClass(sc);
            if (sc.getType() == 5) {
                ciModel.removeColumnAt(sc.getColumn(), sc.getSize());
                updateColumns = true;
            }
            if (sc.getType() == 6) {
                ciModel.removeRowAt(sc.getRow(), sc.getSize());
                updateColumns = true;
            }
        }
        // Column structure is rebuilt only if a row or column was removed.
        cipanel.updateTable(updateColumns);
    }
}
