package se.telsatia.map.common.swing;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * The combo box of the settings panels: it draws "%SEPARATOR#" items as separator lines, which
 * cannot be selected.
 */
public class JComboBoxCell extends JComboBox {

    public JComboBoxCell() {
        this(true);
    }

    /**
     * @param separatorRenderer false to keep the look and feel's own renderer
     */
    public JComboBoxCell(boolean separatorRenderer) {
        super();
        if (separatorRenderer) {
            setRenderer(new ComboBoxRenderer());
        }
    }

    /**
     * With a model, the separator renderer is always set.
     */
    public JComboBoxCell(ComboBoxModel model) {
        super(model);
        setRenderer(new ComboBoxRenderer());
    }

    /**
     * Adds a separator line between the items before and after it.
     */
    public void addSeparator() {
        addItem(ComboBoxRenderer.SEPARATOR);
    }

    /**
     * @return the index of the first separator, or -1 when there is none
     */
    public int getSeparatorIndex() {
        for (int i = 0; i < getItemCount(); i++) {
            Object item = getItemAt(i);
            // Items are compared by their text, so any item whose toString is the marker counts as
            // a separator.
            if (item != null && ComboBoxRenderer.SEPARATOR.equals(item.toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the items that follow the first separator; without a separator nothing is removed.
     */
    public void removeAllItemsAfterSeparator() {
        int separatorIndex = getSeparatorIndex();
        if (separatorIndex < 0) {
            return;
        }
        // Removes from the end back, so the indices still to visit do not shift.
        for (int i = getItemCount() - 1; i > separatorIndex; i--) {
            removeItemAt(i);
        }
    }

    /**
     * A separator is no choice, so selecting it keeps the selection.
     */
    @Override
    public void setSelectedItem(Object item) {
        // Only a separator is ignored; null still reaches the superclass and clears the selection.
        if (item != null && ComboBoxRenderer.SEPARATOR.equals(item.toString())) {
            return;
        }
        super.setSelectedItem(item);
    }

    public void setLoweredBorder() {
        setBorder(BorderFactory.createLoweredBevelBorder());
    }
}
