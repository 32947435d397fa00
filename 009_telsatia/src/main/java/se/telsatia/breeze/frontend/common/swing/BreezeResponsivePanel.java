/*
 * A grid panel that re-flows its child panels into as many columns as fit the width of a given
 * parent component, with each column budgeted at a fixed preferred width. The layout is rebuilt
 * whenever a child is added, and on each parent resize on a later event-queue turn. Children fill
 * their cells and share extra space evenly.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class BreezeResponsivePanel extends JPanel {
    /**
     * Keeps the insertion order, which decides where each child lands in the grid.
     */
    private final ArrayList<JPanel> childPanels;
    private final int preferredChildWidth;
    private final Component parenComponent;

    public BreezeResponsivePanel(Component parenComponent, int preferredChildWidth) {
        childPanels = new ArrayList<>();
        this.parenComponent = parenComponent;
        this.preferredChildWidth = preferredChildWidth;

        setLayout(new GridBagLayout());

        // Listens to the given parent rather than to this panel, because the column count follows
        // the parent's width.
        parenComponent.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                SwingUtilities.invokeLater(BreezeResponsivePanel.this::updateLayout);
            }
        });
        setOpaque(false);
    }

    public void addChildPanel(JPanel panel) {
        childPanels.add(panel);
        updateLayout();
    }

    /**
     * Removes and re-adds every child each time, so any change in column count takes effect at
     * once.
     */
    private void updateLayout() {
        removeAll();

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        int panelWidth = parenComponent.getWidth();
        // preferredChildWidth must be positive, otherwise this division throws. Example: width 400
        // with a child width of 100 gives 4 columns.
        int numColumns = panelWidth / preferredChildWidth;

        // Before the parent is laid out its width is 0; a single column is forced so children
        // still show.
        if (numColumns == 0) numColumns = 1;

        for (int i = 0; i < childPanels.size(); i++) {
            JPanel childPanel = childPanels.get(i);
            // Fills row by row; with 4 columns, child 5 goes to column 1 of row 1.
            gbc.gridx = i % numColumns;
            gbc.gridy = i / numColumns;
            add(childPanel, gbc);
        }

        revalidate();
        repaint();
    }

    /**
     * Demo: ten randomly coloured panels at 100 px each, re-flowing as the frame is resized.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Responsive Panel Example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 400);

            BreezeResponsivePanel responsivePanel = new BreezeResponsivePanel(frame.getContentPane(), 100);

            // Add some child panels
            for (int i = 0; i < 10; i++) {
                JPanel childPanel = new JPanel();
                childPanel.setBackground(new Color((int) (Math.random() * 0x1000000)));
                responsivePanel.addChildPanel(childPanel);
            }

            frame.add(new JScrollPane(responsivePanel));
            frame.setVisible(true);
        });
    }
}
