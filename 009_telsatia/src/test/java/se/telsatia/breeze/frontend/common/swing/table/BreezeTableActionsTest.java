/*
 * Installs the table actions on a one-row, two-column table and selects one cell. It fires the
 * action bound to the Ctrl stroke for C and checks the system clipboard holds the whole row, tab
 * separated.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.map.main.Main_GUI;

public class BreezeTableActionsTest {

    @Test
    public void copyShortcutCopiesTheWholeSelectedRow() throws Exception {
        DynamicTableModel model = new DynamicTableModel(new Vector<>(List.of("a", "b")), null, false);
        model.addRow("row", new Vector<>(List.of("1", "2")));
        JTable table = new JTable(model);
        new BreezeTableActions(table, true, false);
        // Only column 1 is selected, so "1\t2" on the clipboard shows that the row is copied, not
        // the cell.
        table.changeSelection(0, 1, false, false);

        KeyStroke ctrlC = Main_GUI.getCtrlStroke(KeyEvent.VK_C);
        // The action is looked up through the WHEN_FOCUSED input map and invoked directly, so no
        // real key press or focus is needed.
        SwingUtilities.notifyAction(table.getActionMap().get(table.getInputMap(JComponent.WHEN_FOCUSED).get(ctrlC)), ctrlC,
                new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, ctrlC.getModifiers(), KeyEvent.VK_C, 'c'), table, ctrlC.getModifiers());

        assertEquals("1\t2", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
