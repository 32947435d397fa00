/*
 * Edits a factor value of a sample as text. Starting an edit records the row's sample and the
 * cell's factor. The change listener writes the typed text through the factor, saves the
 * measurement and ends the edit.
 */
package se.telsatia.breeze.frontend.common.swing.table.editor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;

public class PropertyCellEditor extends DefaultComponentCellEditor {
    
    private final BreezeTextField breezeTextField;
    private Sample sample;
    private Factor factor;
    
    public PropertyCellEditor() {
        super();
        breezeTextField =  new BreezeTextField();
        breezeTextField.setBorder(BorderFactory.createEmptyBorder());
        breezeTextField.setRequestFocusEnabled(false);
        // Each change commits at once, so there is no separate confirm step.
        breezeTextField.addChangeListener(e -> {
            factor.setValue(e.getText(), sample);
            sample.measurement().save();
            stopCellEditing();
        });
        breezeTextField.setName("propertyInput");
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        table.getSelectionModel().setSelectionInterval(row, row);
        sample = getSampleAtRow(table, row);
    	// Both a sample and a factor are needed; otherwise no editor is returned.
    	if (sample != null && value != null) {
            factor = (Factor)value;
            // The field starts from the factor's string form of the sample's value.
            String propValue = factor.getStringValue(sample);
            breezeTextField.setText(propValue);
            return super.getTableCellEditorComponent(table, breezeTextField, isSelected, row, column);
    	} else {
            return null;
        }
    }
}
