/*
 * Edits a sample's identifier value in a text field. getTableCellEditorComponent selects the row
 * and records the row's sample and the cell's identifier. The change listener then uses both to
 * set the new ID, save the sample's measurement and end the edit.
 */
package se.telsatia.breeze.frontend.common.swing.table.editor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;

import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;

public class IdentifierCellEditor extends DefaultComponentCellEditor {
    
    private final BreezeTextField textField;
    private Sample sample;
    private Identifier identifier;
    
    public IdentifierCellEditor() {
        super();
        textField =  new BreezeTextField();
        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.setRequestFocusEnabled(false);
        // Every change to the field is written to the sample, saved and commits the edit at once.
        textField.addChangeListener(e -> {
            sample.setID(identifier, e.getText());
            sample.measurement().save();
            stopCellEditing();
        });
        textField.setName("identifierInput");
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Selects only the edited row.
        table.getSelectionModel().setSelectionInterval(row, row);
        sample = getSampleAtRow(table, row);
    	// A row with no sample gets no editor.
    	if (sample != null) {
            identifier = (Identifier)value;
            // The field starts from the sample's current value for this identifier.
            textField.setText(sample.getIdentifierValue(identifier));
            return super.getTableCellEditorComponent(table, textField, isSelected, row, column);
    	} else {
            return null;
        }
    }
    
    public BreezeTextField getTextField() {
        return textField;
    }

}
