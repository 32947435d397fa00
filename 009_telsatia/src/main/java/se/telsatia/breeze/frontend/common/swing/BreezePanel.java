/*
 * Subclasses JPanel, adding nothing beyond a no-argument constructor that calls JPanel's.
 */
package se.telsatia.breeze.frontend.common.swing;

import javax.swing.JPanel;

@SuppressWarnings("unused")
public class BreezePanel extends JPanel {

    public BreezePanel() {
        super();
    }
}
