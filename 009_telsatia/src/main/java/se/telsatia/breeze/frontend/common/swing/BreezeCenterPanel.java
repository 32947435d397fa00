package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Transparent holder that shows one component at a time, filling the panel; a new one replaces
 * the old.
 */
public class BreezeCenterPanel extends JPanel {

    public BreezeCenterPanel() {
        super(new BorderLayout());
        setOpaque(false);
    }

    /**
     * A null component leaves the panel empty.
     */
    public void setCenter(Component component) {
        removeAll();
        if (component != null) {
            add(component, BorderLayout.CENTER);
        }
        // Adding and removing after the panel is shown do not lay it out or paint it again by
        // themselves.
        revalidate();
        repaint();
    }
}
