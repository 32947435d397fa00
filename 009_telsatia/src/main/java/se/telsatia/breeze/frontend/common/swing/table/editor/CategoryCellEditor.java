/*
 * Edits a sample's category factor cell with a combo box that lists the factor's classes.
 * getTableCellEditorComponent records the row's sample and the cell's factor in fields. The combo
 * box action listener later uses both to write the chosen class back and end the edit.
 */
package se.telsatia.breeze.frontend.common.swing.table.editor;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;

public class CategoryCellEditor extends DefaultComponentCellEditor {

    private final BreezeComboBox comboBox = new BreezeComboBox(false);
    private Sample sample;
    private CategoryFactor factor;

    public CategoryCellEditor() {
        super();
        comboBox.setName("categoryInput");
        comboBox.setRenderer(new SelectMembersPanel.CatClassListCellRenderer());
        // Picking an item stores its text as the factor value for the sample recorded when editing
        // started.
        comboBox.addActionListener(event -> {
            factor.setValue(comboBox.getSelectedItem().toString(), sample);
            stopCellEditing();
        });
    }

    @Override
    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        table.getSelectionModel().setSelectionInterval(row, row);
        sample = getSampleAtRow(table, row);
        // A row with no sample gets no editor.
        if (sample == null) {
            return null;
        }
        factor = (CategoryFactor) value;
        if (factor.isEditable()) {
            comboBox.setModel((new DefaultComboBoxModel<Object>(factor.getClasses().toArray())));
            Float variableValue = sample.getVariableValue(factor);
            // A stored value above zero is used as the class index, so 2.0 selects the third
            // class; null, zero or a negative value selects the first.
            if (variableValue != null && variableValue > 0) {
                comboBox.setSelectedIndex(variableValue.intValue());
            } else {
                comboBox.setSelectedIndex(0);
            }
            return super.getTableCellEditorComponent(table, comboBox, isSelected, row, column);
        } else {
            // A read-only factor passes null instead of the combo box to the base editor.
            return super.getTableCellEditorComponent(table, null, isSelected, row, column);
        }
    }
    
    public BreezeComboBox getComboBox() {
        return comboBox;
    }
}
