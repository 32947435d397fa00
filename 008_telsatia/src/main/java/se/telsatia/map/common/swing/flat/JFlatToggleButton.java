package se.telsatia.map.common.swing.flat;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import se.telsatia.map.common.CRadioButtonMenuItem;

/**
 * The toggle form of JFlatButton: flat until the mouse is over it, with a background while
 * selected.
 */
public class JFlatToggleButton extends JToggleButton {
    private final boolean paintBorder;
    private Icon menuIcon = null;

    public JFlatToggleButton() {
        this.paintBorder = true;
        JFlatButton.initFlat(this);
        // The button listens to its own item events. Its state then already matches, so the
        // listener does nothing for it.
        addItemListener(new ToggleMenuAction(this));
    }

    public JFlatToggleButton(Icon icon) {
        this();
        setIcon(icon);
    }

    /**
     * A toggle button of fixed size.
     *
     * @param paintBorder false to leave the border out
     */
    public JFlatToggleButton(int width, int height, boolean paintBorder) {
        // This repeats the setup of the no-argument constructor, which always sets paintBorder to
        // true, while a final field can be assigned only once.
        this.paintBorder = paintBorder;
        JFlatButton.initFlat(this);
        addItemListener(new ToggleMenuAction(this));
        Dimension size = new Dimension(width, height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The selection drives the shade, so a selected toggle stays shaded without the mouse over
        // it.
        JFlatButton.paintFlat(this, g, isSelected(), paintBorder);
        super.paintComponent(g);
    }

    /**
     * The icon of the menu items of this button: the menu icon when one is set, else the
     * button's icon.
     */
    public Icon getMenuIcon() {
        return menuIcon != null ? menuIcon : getIcon();
    }

    public void setMenuIcon(Icon menuIcon) {
        this.menuIcon = menuIcon;
    }

    public JMenuItem createMenuItem() {
        return createMenuItem(null);
    }

    /**
     * A radio menu item that selects and deselects this button; its text is the given one, or
     * the tooltip when null.
     */
    public JMenuItem createMenuItem(String text) {
        CRadioButtonMenuItem item = new CRadioButtonMenuItem(this);
        if (text != null) {
            item.setText(text);
        }
        return item;
    }

    /**
     * Sets the button's selection to that of the item it listens to; menu items made from the
     * button take this listener over, so choosing them toggles the button.
     */
    public static class ToggleMenuAction implements ItemListener {
        private final JToggleButton button;

        public ToggleMenuAction(JToggleButton button) {
            this.button = button;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            // Setting the state only when it differs stops the item event this causes from setting
            // it again, so a button and its menu item do not keep updating each other.
            if (button.isSelected() != selected) {
                button.setSelected(selected);
            }
        }
    }
}
