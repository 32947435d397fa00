/*
 * Popup action that inserts a user-chosen number of empty columns (type 1) or rows (any other
 * type) before or after a cell of the cell identifier table. The count and the placement come from
 * an option dialog. The insertion is then applied to the CellIdentifierModel and recorded there as
 * a shift through a PasteClass, and the table is redrawn with its columns updated.
 */
package se.telsatia.map.dataimport.identifier;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;
import se.telsatia.map.simpletableeditor.PasteClass;

public class InsertListener extends AbstractAction
{
    private final CellIdentifierPanel cipanel;
    private final byte type;
    private int row, col;
    private final String name;

    protected InsertListener(CellIdentifierPanel cipanel, String name, byte type, int row, int col) {
        super("Insert "+name);
        this.cipanel = cipanel;
        this.name = name;
        this.type = type;
        this.row = row;
        this.col = col;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(new JLabel("Insert number of " + name), "North");
        // Accepts 1 to Integer.MAX_VALUE and starts at 1.
        JValidateNumberField field = new JValidateNumberField(1, 0x7fffffff, false);
        field.setNumber(1);
        panel.add(field, "Center");
        Object[] options = {"Before", "After", "Cancel"};
        int res = JOptionPane.showOptionDialog(cipanel, panel, "Insert " + name, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // Option 0 is Before and 1 is After; Cancel (2) or closing the dialog (-1) does nothing.
        // After moves the insertion point one past the cell: col for type 1, otherwise row.
        if (res == 0 || res == 1) {
            if (res==1) if (type == 1) col++;
                else row++;
            // One entry per inserted line, each as long as the table's row count, holding only
            // nulls.
            String[][] data = new String[(int) field.getNumber()][cipanel.getExtendTable().getRowCount()];
            PasteClass pasteClass = new PasteClass(data, type, row, col);
            CellIdentifierModel ciModel = cipanel.getCiModel();
            if (type == 1) {
                    ciModel.addColumnAt(pasteClass.getColumn(), pasteClass.getSize());
            }
            else
                ciModel.addRowAt(pasteClass.getRow(), pasteClass.getSize());
            ciModel.addShiftClass(pasteClass);
            cipanel.updateTable(true);
        }

    }

}
