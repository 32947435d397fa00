package se.telsatia.map.common.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;

/**
 * Renders combo box items; an item named "%SEPARATOR#" is drawn as a separator line and a
 * disabled ComboItem is drawn greyed out; a ComboBoxItemPaint draws itself.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer {
    public static final String SEPARATOR = "%SEPARATOR#";

    private final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The marker is matched on toString, so any value with that text becomes a separator. It
        // is checked first, and one separator instance serves every row.
        if (value != null && SEPARATOR.equals(value.toString())) {
            return separator;
        }
        // The item itself is the cell, not the default label; its background is reset on every
        // render.
        if (value instanceof ComboBoxItemPaint item) {
            item.setOpaque(true);
            item.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            return item;
        }
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof ComboItem item) {
            // Greyed when either the list or the item is disabled.
            component.setEnabled(list.isEnabled() && item.isEnabled());
        }
        return component;
    }
}
