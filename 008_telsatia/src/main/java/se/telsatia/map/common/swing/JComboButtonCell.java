package se.telsatia.map.common.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;

import se.telsatia.map.common.cleanup.CleanUpPanel;

/**
 * A combo box with a small button at its right side, e.g. for advanced settings. Item calls go to
 * the combo box, action listeners to the button.
 */
public class JComboButtonCell extends CleanUpPanel {
    private final JComboBoxCell comboBox;
    protected final JButton button = new JButton("...");

    public JComboButtonCell() {
        this(new JComboBoxCell());
    }

    public JComboButtonCell(ComboBoxModel model) {
        this(new JComboBoxCell(model));
    }

    /**
     * Both public constructors pass a new combo box, so this cell is its only holder.
     */
    private JComboButtonCell(JComboBoxCell comboBox) {
        super(new BorderLayout());
        this.comboBox = comboBox;
        button.setMargin(new Insets(0, 2, 0, 2));
        // Not focusable, so clicking the button leaves keyboard focus where it is.
        button.setFocusable(false);
        // 20 pixels wide and as tall as the combo box's preferred height at construction; a later
        // font change does not resize it.
        button.setPreferredSize(new Dimension(20, comboBox.getPreferredSize().height));
        add(comboBox, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public JComboBoxCell getComboBox() {
        return comboBox;
    }

    public void setModel(ComboBoxModel model) {
        comboBox.setModel(model);
    }

    public ComboBoxModel getModel() {
        return comboBox.getModel();
    }

    public void addItem(Object item) {
        comboBox.addItem(item);
    }

    public void removeItem(Object item) {
        comboBox.removeItem(item);
    }

    /**
     * Listens to the mouse on the combo box, e.g. to open a popup menu.
     */
    public void addPopupMenu(MouseAdapter adapter) {
        comboBox.addMouseListener(adapter);
    }

    public void removeAllItems() {
        comboBox.removeAllItems();
    }

    public int getItemCount() {
        return comboBox.getItemCount();
    }

    public Object getItemAt(int index) {
        return comboBox.getItemAt(index);
    }

    public Object getSelectedItem() {
        return comboBox.getSelectedItem();
    }

    public void setSelectedItem(Object item) {
        comboBox.setSelectedItem(item);
    }

    /**
     * Position of the selected item in the model. An item the model built anew counts as the one
     * it was built from when it is a secondary item of the same type and index.
     */
    public int getSelectedIndex() {
        ComboBoxModel model = comboBox.getModel();
        // Reads the selection from the model, as setSelectedIndex writes it there.
        Object selected = model.getSelectedItem();
        if (selected == null) {
            return -1;
        }
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            if (selected.equals(item)) {
                return i;
            }
            // Main items match only by equals. Secondary items also match on equal type and index,
            // since the model rebuilds them.
            if (selected instanceof ComboItem s && item instanceof ComboItem c && !s.isMainitem() && !c.isMainitem()
                    && s.getType() == c.getType() && s.getIndex() == c.getIndex()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the model's item at the index. The settings box models build their secondary items
     * anew on each call and may map several positions to one item, so the item is handed to the
     * model itself.
     */
    public void setSelectedIndex(int index) {
        ComboBoxModel model = comboBox.getModel();
        // A negative index clears the selection. Going to the model skips
        // JComboBoxCell.setSelectedItem, so a separator at that index is selected like any item.
        model.setSelectedItem(index < 0 ? null : model.getElementAt(index));
    }

    public void addItemListener(ItemListener listener) {
        comboBox.addItemListener(listener);
    }

    public void removeItemListener(ItemListener listener) {
        comboBox.removeItemListener(listener);
    }

    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
        button.removeActionListener(listener);
    }

    /**
     * Only the combo box changes; the panel and the button keep their state.
     */
    public void setEnabledComboBox(boolean enabled) {
        comboBox.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling a panel does not reach its children, so the combo box follows here; the button
        // is left as it is.
        super.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(String text) {
        // The combo box covers most of the cell and shows its own tooltip, so it gets the same
        // text.
        super.setToolTipText(text);
        comboBox.setToolTipText(text);
    }

    @Override
    protected void cleanUpChild() {
    }
}
