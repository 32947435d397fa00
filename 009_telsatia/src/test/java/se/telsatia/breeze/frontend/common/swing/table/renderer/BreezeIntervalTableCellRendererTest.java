/*
 * Renders the middle row of a three-row, one-column table whose rows above and below hold null,
 * and requires a component back.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import static org.junit.Assert.assertNotNull;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;

/**
 * An interval cell next to an empty cell of the same column.
 */
public class BreezeIntervalTableCellRendererTest {

    @Test
    public void cellAboveAndBelowEmptyCellsIsRendered() {
        JTable table = new JTable(new DefaultTableModel(
                new Object[][] { { null }, { new BreezeIntervalClass() }, { null } }, new Object[] { "Interval" }));
        BreezeIntervalTableCellRenderer renderer = new BreezeIntervalTableCellRenderer();

        // Row 1 is the only non-null cell; both of its neighbours in column 0 are null.
        assertNotNull(renderer.getTableCellRendererComponent(table, table.getValueAt(1, 0), false, false, 1, 0));
    }
}
