/*
 * A menu-icon button that opens a popup panel just below itself, holding any components as a
 * single column. Each added component is hooked so that using it closes the popup: BreezeButton
 * and BreezeToggleButton through their own callbacks, and anything else on mouse press. The popup
 * is repacked after every add, so components added later still resize it.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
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

    public BreezePopupButton(List<JComponent> components) {
        setResourceIcon("material/menu");
        menu = new JPopupMenu();
        menu.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse(), 1));

        panel = new JPanel();
        // Zero rows means any number of rows in one column, with 6 pixels between them.
        panel.setLayout(new GridLayout(0, 1, 0, 6));
        Color background = BreezeTheme.getInstance().getDialogBackground();
        // A border in the background colour works as 5 pixels of padding inside the popup's outer
        // line.
        panel.setBorder(BorderFactory.createLineBorder(background, 5));
        panel.setBackground(background);
        menu.add(panel);

        if (components != null) {
            for (JComponent component : components) {
                addButton(component);
            }
        }

        addClickCallBack(() -> {
            menu.show(BreezePopupButton.this, 0, BreezePopupButton.this.getHeight());
        });
    }

    /**
     * The instanceof order matters only if a class is both kinds, since the first branch that
     * matches wins.
     */
    public void addButton(JComponent button) {
        button.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        if (button instanceof BreezeButton breezeButton) {
            breezeButton.moveDescToRightSide(120, 20);
            breezeButton.addClickCallBack(() -> menu.setVisible(false));
        } else if (button instanceof BreezeToggleButton toggleButton) {
            toggleButton.moveDescToRightSide();
            toggleButton.setCallback(() -> menu.setVisible(false));
        } else {
            addMouseListener(button);
        }
        panel.add(button);
        menu.pack();
    }

    /**
     * Uses mousePressed rather than mouseClicked, so the popup closes as soon as the button goes
     * down.
     */
    private void addMouseListener(JComponent jComponent) {
        jComponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt
            ) {
                menu.setVisible(false);
            }
        });
    }

    /**
     * A demo with three plain buttons and one toggle button, two passed in the constructor and the
     * rest added later.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Custom Popup Class");
        frame.setSize(400, 400);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new FlowLayout());

        var list = new ArrayList<JComponent>();
        list.add(EntryMainHelper.createButton("Edit Profile", "material/menu", null));
        list.add(EntryMainHelper.createButton("Change Password", "material/menu", null));
        var customPopupButton = new BreezePopupButton(list);
        customPopupButton.addButton(EntryMainHelper.createButton("Added Later", "material/menu", null));
        BreezeToggleButton toggleButton = new BreezeToggleButton("Test");
        toggleButton.setResourceIcon("material/menu");
        customPopupButton.addButton(toggleButton);

        frame.add(customPopupButton);
        frame.setVisible(true);
    }
}
