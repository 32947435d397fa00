package se.telsatia.map.common.swing.flat;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;

/**
 * A flat button that drops down a list of buttons. Choosing an entry runs the listeners of its
 * button, with the menu item as the event source.
 */
public class JFlatButtonComboBox extends JFlatButton {
    protected static final int ARROW_WIDTH = 7;

    /**
     * Entries holds the buttons and the separator markers in display order. Buttons holds the
     * buttons only, so its indexes do not count separators.
     */
    private final List<Object> entries = new ArrayList<>();
    private final List<AbstractButton> buttons = new ArrayList<>();
    private AbstractButton selectedButton = null;
    private ButtonGroup buttonGroup = null;

    public JFlatButtonComboBox() {
        addActionListener(e -> buttonPressed());
    }

    /**
     * Called when the button is clicked; the plain box shows its list.
     */
    protected void buttonPressed() {
        showPopup();
    }

    protected void showPopup() {
        // The popup is built again on each show, so it lists the current entries and enabled
        // states.
        JPopupMenu popup = new JPopupMenu();
        for (Object entry : entries) {
            if (entry instanceof AbstractButton button) {
                popup.add(createEntryItem(button));
            } else {
                popup.addSeparator();
            }
        }
        // The popup opens below the button, at its left edge.
        popup.show(this, 0, getHeight());
    }

    /**
     * The menu item of one listed button.
     */
    protected JMenuItem createEntryItem(AbstractButton button) {
        CMenuItem item = new CMenuItem(button);
        item.setEnabled(button.isEnabled());
        return item;
    }

    public void addButton(AbstractButton button) {
        insertButton(button, buttons.size());
    }

    /**
     * Puts the button at the given place among the buttons (separators not counted).
     */
    public void insertButton(AbstractButton button, int index) {
        // The new button goes just before the button now at that index, that is, after any
        // separator in front of it. With entries [A, sep, B], insertButton(X, 1) gives [A, sep, X,
        // B]. An index equal to the button count appends the button after any trailing separators.
        // The index must lie between 0 and the button count.
        int entryIndex = index < buttons.size() ? entries.indexOf(buttons.get(index)) : entries.size();
        entries.add(entryIndex, button);
        buttons.add(index, button);
        if (buttonGroup != null) {
            buttonGroup.add(button);
        }
        // The listener fires on deselection too. Only a selection changes the shown button, but
        // every change repaints so the shade follows.
        button.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setSelectedButton((AbstractButton) e.getItem());
            }
            repaint();
        });
        // The first button added becomes the shown one.
        if (selectedButton == null) {
            setSelectedButton(button);
        }
    }

    public void addSeparator() {
        // A new plain Object marks a separator. Any entry that is not a button is drawn as a
        // separator.
        entries.add(new Object());
    }

    public int getButtonCount() {
        return buttons.size();
    }

    public AbstractButton getButtonAt(int index) {
        return buttons.get(index);
    }

    /**
     * Buttons added later join the group, so only one of them is selected at a time.
     */
    public void setButtonGroup(ButtonGroup buttonGroup) {
        this.buttonGroup = buttonGroup;
        for (AbstractButton button : buttons) {
            buttonGroup.add(button);
        }
    }

    public AbstractButton getSelectedButton() {
        return selectedButton;
    }

    public void setSelectedButton(AbstractButton button) {
        selectedButton = button;
        repaint();
    }

    /**
     * Selects the button and clicks it.
     */
    public void setSelectedButtonAndClick(AbstractButton button) {
        setSelectedButton(button);
        button.doClick();
    }

    @Override
    public void removeAll() {
        super.removeAll();
        if (buttonGroup != null) {
            for (AbstractButton button : buttons) {
                buttonGroup.remove(button);
            }
        }
        entries.clear();
        buttons.clear();
        selectedButton = null;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // A preferred size that was set is kept as it is. Otherwise room for the arrow is added on
        // the right.
        if (isPreferredSizeSet()) {
            return size;
        }
        return new Dimension(size.width + ARROW_WIDTH, size.height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The arrow is a triangle 5 wide and 3 high. For a 30 by 24 box its points are (23,18),
        // (28,18) and (25,21).
        int x = getWidth() - ARROW_WIDTH;
        int y = getHeight() - 6;
        // A disabled box draws its arrow in a darkened background color.
        g.setColor(isEnabled() ? getForeground() : getBackground().darker());
        g.fillPolygon(new int[] { x, x + 5, x + 2 }, new int[] { y, y, y + 3 }, 3);
    }

    /**
     * A menu holding an item for each listed button; its text is the given one, or the tooltip
     * when null.
     */
    @Override
    public JMenuItem createMenuItem(String text) {
        // Unlike JFlatButton, this returns a submenu with one item per listed button.
        JMenu menu = new JMenu(text != null ? text : getToolTipText());
        menu.setIcon(getIcon());
        for (Object entry : entries) {
            if (entry instanceof AbstractButton button) {
                menu.add(createEntryItem(button));
            } else {
                menu.addSeparator();
            }
        }
        menu.setEnabled(isEnabled());
        return menu;
    }
}
