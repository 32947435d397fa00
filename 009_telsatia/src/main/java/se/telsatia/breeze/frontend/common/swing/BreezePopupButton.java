/*
 * A menu-icon button that opens a popup menu listing other components in one vertical column. Each
 * added component is wired to hide the menu when used: BreezeButton and BreezeToggleButton get a
 * click callback, and any other component gets a mouse-press listener. The popup holds a single
 * padded panel in the dialog background colour.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;

public class BreezePopupButton extends BreezeButton {

    private final JPopupMenu menu;
    private final JPanel panel;

    public BreezePopupButton(List<? extends JComponent> buttons) {
        setResourceIcon("material/menu");
        menu = new JPopupMenu();
        menu.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse(), 1));
        panel = new JPanel();
        // Zero rows with one column lets the grid grow by one row per added component, with 6 px
        // between rows.
        panel.setLayout(new GridLayout(0, 1, 0, 6));
        final Color dialogBackgroundColor = BreezeTheme.getInstance().getDialogBackground();
        // A 5 px border in the same colour as the background works as inner padding around the
        // items.
        panel.setBorder(BorderFactory.createLineBorder(dialogBackgroundColor, 5));
        panel.setBackground(dialogBackgroundColor);
        menu.add(panel);
        // A null list is allowed and just gives an empty menu to fill later through addButton.
        if (buttons != null) for (JComponent button : buttons) addButton(button);
        // The popup opens at the button's left edge, directly below it, because the y offset is
        // the button's height.
        addClickCallBack(() -> menu.show(this, 0, getHeight()));
    }

    /**
     * Adds one item to the bottom of the popup and arranges for the menu to close when the item is
     * used.
     */
    public void addButton(JComponent button) {
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (button instanceof BreezeButton breezeButton) {
            breezeButton.moveDescToRightSide();
            breezeButton.addClickCallBack(() -> menu.setVisible(false));
        } else if (button instanceof BreezeToggleButton breezeToggleButton) {
            breezeToggleButton.moveDescToRightSide();
            breezeToggleButton.setCallback(() -> menu.setVisible(false));
        } else addMouseListener(button);
        panel.add(button);
        // Re-packing after each addition makes the popup grow to fit the new item.
        menu.pack();
    }

    private void addMouseListener(JComponent button) {
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Hides on press rather than on click, so the menu closes before the component
                // handles the release.
                menu.setVisible(false);
            }
        });
    }

    /**
     * Demo frame: two buttons passed in the constructor, then one more button and a toggle button
     * added later, to show both ways of filling the menu.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Custom Popup Class");
        frame.setSize(400, 400);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new FlowLayout());
        List<JComponent> buttons = new ArrayList<>();
        buttons.add(EntryMainHelper.createButton("Edit Profile", "material/menu", null));
        buttons.add(EntryMainHelper.createButton("Change Password", "material/menu", null));
        BreezePopupButton popupButton = new BreezePopupButton(buttons);
        popupButton.addButton((EntryMainHelper.createButton("Added Later", "material/menu", null)));
        BreezeToggleButton toggleButton = new BreezeToggleButton("Test");
        toggleButton.setResourceIcon("material/menu");
        popupButton.addButton(toggleButton);
        frame.add(popupButton);
        frame.setVisible(true);
    }
}
