/*
 * Tabbed pane whose tab headers are fixed-size labels, whose painting fills the whole background
 * first, and whose cursor turns to a hand over any tab header.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class BreezeTabbedPanel extends JTabbedPane {

    public BreezeTabbedPanel() {
        super();
        BreezeTheme theme = BreezeTheme.getInstance();

        this.setBackground(theme.getPanelBackground());
        this.setBorder(BorderFactory.createEmptyBorder());
        this.setUI(new BreezeTabbedPaneUI());

        this.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // indexAtLocation gives -1 away from the tabs, which restores the default cursor.
                if (indexAtLocation(e.getX(), e.getY()) >= 0) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        });
    }

    public int getLastTabIndex() {
        // Returns -1 when there are no tabs.
        return this.getTabCount() - 1;
    }

    @Override
    public void addTab(String title, Component component) {
        // The index is read before adding because the new tab goes at the end: with 3 tabs, the
        // new one gets index 3.
        int index = getTabCount();

        super.addTab(title, component);

        BreezeLabel tabLabel = new BreezeLabel(title, false, 14);
        tabLabel.setPreferredSize(new Dimension(150, 25));
        setTabComponentAt(index, tabLabel);
    }

    public static class BreezeTabbedPaneUI extends BasicTabbedPaneUI {
        protected void installDefaults() {
            super.installDefaults();
            Color color = BreezeTheme.getInstance().getLabelForegroundMoreDifuse();
            lightHighlight = color;
            // The shadow matches the panel background so that edge blends in, while the highlight
            // and the dark shadow use the diffuse label colour.
            shadow = BreezeTheme.getInstance().getPanelBackground();
            darkShadow = color;

        }

        public void paint(Graphics g, JComponent c) {
            Rectangle r = tabPane.getBounds();
            g.setColor(c.getBackground());
            // Fills the full tab-pane size with the component background before the basic UI draws
            // the tabs, so areas the basic UI leaves unpainted show that colour.
            g.fillRect(0, 0, r.width, r.height);
            super.paint(g, c);
        }


    }
}
