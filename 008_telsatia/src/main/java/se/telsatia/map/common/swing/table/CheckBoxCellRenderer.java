/*
 * Draws a boolean table cell as a checkbox; one component serves every cell, so its checked state
 * and background are set again on each call.
 */
package se.telsatia.map.common.swing.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for JCheckbox in tables
 */
public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

    public CheckBoxCellRenderer (){
        setBackground(Color.white);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // The value must be a Boolean. Both branches set the background because the same component
        // is reused for the next cell.
        this.setSelected((Boolean) value);
        if (isSelected) {
            this.setBackground(table.getSelectionBackground());
        } else {
            this.setBackground(Color.white);
        }

        return this;
    }
}
