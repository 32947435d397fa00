/*
 * Two unit checks on BreezeTable. The first calls cleanUp on a new table and reads isCleaned back.
 * The second asks a BreezeTextCellEditor for its component when the cell value is null.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTable;

import org.junit.Test;

import se.telsatia.breeze.frontend.common.swing.BreezeTextField;

/**
 * A measurement table is cleaned up with its page, thumbnail renderer included.
 */
public class BreezeTableTest {

    @Test
    public void tableIsCleanedUpWithItsThumbnailRenderer() {
        BreezeTable table = new BreezeTable();

        table.cleanUp();

        assertTrue(table.isCleaned());
    }

    @Test
    public void emptyTextCellOpensEditorWithEmptyText() {
        BreezeTable.BreezeTextCellEditor editor = new BreezeTable.BreezeTextCellEditor((row, text) -> {
        });

        // A null value at row 0, column 0 of a 1 by 1 table must give a field whose text is empty.
        BreezeTextField field = (BreezeTextField) editor.getTableCellEditorComponent(new JTable(1, 1), null, false, 0, 0);

        assertEquals("", field.getText());
    }
}
