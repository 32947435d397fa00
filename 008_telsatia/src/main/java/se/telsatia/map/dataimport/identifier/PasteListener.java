/*
 * Popup action that pastes data from a PasteDialog as new columns (type 1) or rows (other types)
 * before or after a table cell. It applies the insertion to the CellIdentifierModel, registers it
 * there as a shift and redraws the table with its columns updated. The dialog's ok, isBefore and
 * pasted data decide the path, and nothing changes when ok is false.
 */
package se.telsatia.map.dataimport.identifier;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import se.telsatia.map.dataimport.raw.paste.PasteDialog;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;
import se.telsatia.map.simpletableeditor.PasteClass;

public class PasteListener extends AbstractAction
{
    private final CellIdentifierPanel cipanel;
    private final byte type;
    private int row, col;

    protected PasteListener(CellIdentifierPanel cipanel, String name, byte type, int row, int col) {
        super(name);
        this.cipanel = cipanel;
        this.type = type;
        this.row = row;
        this.col = col;
    }

    protected PasteListener(CellIdentifierPanel cipanel, String name, byte type, Point p) {
        // Resolves the cell under the given point through the table's rowAtPoint and
        // columnAtPoint.
        this(cipanel, name, type, cipanel.getExtendTable().rowAtPoint(p), cipanel.getExtendTable().columnAtPoint(p));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        PasteDialog dialog = new PasteDialog(cipanel.getWizard().getWizardDialog(), false);
        dialog.setLocationRelativeTo(cipanel);
        dialog.setVisible(true);
        if (dialog.ok()) {
            // After means one past the cell: col for type 1, otherwise row.
            if (!dialog.isBefore()) if (type == 1) col++;
                else row++;
            // Row pastes call changeTransposed on the dialog before its data is read.
            if (type != 1) dialog.changeTransposed();
            PasteClass pasteClass = new PasteClass(dialog.getPastedData(), type, row, col);
            CellIdentifierModel ciModel = cipanel.getCiModel();
            if (pasteClass.getType() == 1) {
                ciModel.addColumnAt(pasteClass.getColumn(), pasteClass.getSize());
            }
            else
                ciModel.addRowAt(pasteClass.getRow(), pasteClass.getSize());
            ciModel.addShiftClass(pasteClass);
            cipanel.updateTable(true);
        }
    }
}
