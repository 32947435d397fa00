/*
 * Builds a one-column table of three interval classes, where only the first is included, and
 * drives BreezeIntervalTableListener with synthetic mouse events. The pointer hovers over and
 * presses the first row's bottom border, then drags down past the table's right edge. The test
 * checks that the second row becomes included even though x lies outside the table.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * Dragging a hooked interval border while the pointer leaves the table sideways.
 */
public class BreezeIntervalTableListenerTest {

    /**
     * A left-button event with the button held, one click and no popup trigger, at time 0.
     */
    private static MouseEvent event(BreezeTable table, int id, int x, int y) {
        return new MouseEvent(table, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    public void dragPastRightEdgeMovesBorderInHookedColumn() {
        BreezeTablePanel panel = new BreezeTablePanel();
        BreezeTable table = panel.getTable();
        BreezeIntervalClass first = new BreezeIntervalClass();
        BreezeIntervalClass second = new BreezeIntervalClass();
        second.setIncluded(false);
        BreezeIntervalClass third = new BreezeIntervalClass();
        third.setIncluded(false);
        table.setModel(new DefaultTableModel(new Object[][] { { first }, { second }, { third } }, new Object[] { "Interval" }));
        int rowHeight = table.getRowHeight();
        // The table is 100 pixels wide and exactly three rows tall, so x=150 lies right of it, and
        // each y value maps to one row.
        table.setSize(100, 3 * rowHeight);
        // Column 0 is the interval column the listener handles, and its change callback does
        // nothing here.
        BreezeIntervalTableListener listener = new BreezeIntervalTableListener(panel, new int[] { 0 }, () -> {
        });

        // Hook the bottom border of the first row, then drag down to the third row, right of the table.
        listener.mouseMoved(event(table, MouseEvent.MOUSE_MOVED, 50, rowHeight - 1));
        listener.mousePressed(event(table, MouseEvent.MOUSE_PRESSED, 50, rowHeight - 1));
        // y = 2 * rowHeight + 1 lies inside the third row, so the dragged border passes the second
        // row, which must then be included.
        listener.mouseDragged(event(table, MouseEvent.MOUSE_DRAGGED, 150, 2 * rowHeight + 1));

        assertTrue(second.isIncluded());
    }
}
