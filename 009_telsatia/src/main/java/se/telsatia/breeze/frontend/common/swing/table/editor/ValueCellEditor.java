/*
 * Edits any cell whose value implements ValueCellInterface as a formatted number in a text field.
 * Starting an edit keeps the cell object. The change listener sets that cell's value from the
 * field's number and ends the edit.
 */
package se.telsatia.breeze.frontend.common.swing.table.editor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;

import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.table.ValueCellInterface;

public class ValueCellEditor extends DefaultComponentCellEditor {
    
    private final BreezeTextField breezeTextField;
    private ValueCellInterface valueCell;
    
    public ValueCellEditor() {
        super();
        breezeTextField =  new BreezeTextField();
        breezeTextField.setBorder(BorderFactory.createEmptyBorder());
        breezeTextField.setRequestFocusEnabled(false);
        // Each change to the field gives its number to the cell and ends the edit at once.
        breezeTextField.addChangeListener(e -> {
            valueCell.setValue(breezeTextField.getNumber());
            stopCellEditing();
        });
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        table.getSelectionModel().setSelectionInterval(row, row);
        // The cell value itself is the target of the edit, and any other value type in this column
        // fails the cast.
        valueCell = (ValueCellInterface)value;
        // The field shows the current number in its own number format.
        breezeTextField.setFormatedNumber(valueCell.getValue());
        return super.getTableCellEditorComponent(table, breezeTextField, isSelected, row, column);
    }
}
