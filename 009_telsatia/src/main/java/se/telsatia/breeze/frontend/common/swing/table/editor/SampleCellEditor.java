/*
 * Shows the measurement name of a row's sample in a text field; a change only ends the edit and
 * writes nothing back.
 */
package se.telsatia.breeze.frontend.common.swing.table.editor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;

import se.telsatia.breeze.frontend.common.swing.BreezeTextField;

public class SampleCellEditor extends DefaultComponentCellEditor {

    private final BreezeTextField breezeTextField;

    public SampleCellEditor() {
        super();
        breezeTextField = new BreezeTextField();
        breezeTextField.setBorder(BorderFactory.createEmptyBorder());
        breezeTextField.setRequestFocusEnabled(false);
        // Ending the edit is the only effect of a change, and the typed name is not stored.
        breezeTextField.addChangeListener(e -> stopCellEditing());
        breezeTextField.setName("measurementInput");
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        table.getSelectionModel().setSelectionInterval(row, row);
        // The field is refilled from the measurement each time editing starts.
        String propValue = getSampleAtRow(table, row).measurement().getName();
        breezeTextField.setText(propValue);
        return super.getTableCellEditorComponent(table, breezeTextField, isSelected, row, column);
    }
}
