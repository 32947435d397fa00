package se.telsatia.map.common.swing;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel framed by a line border with a component (e.g. a check box) as its title; components
 * added to the panel are laid out inside the frame by the given layout.
 */
public class ComponentBorderedPanel extends JPanel {
    private final JPanel content;

    public ComponentBorderedPanel(LayoutManager layout, JComponent titleComponent) {
        super(new BorderLayout());
        content = new JPanel(layout);
        content.setBorder(BorderFactory.createEtchedBorder());
        // The panel's own addImpl forwards to content, so the title and the content panel are
        // placed through the superclass, into this panel's BorderLayout.
        super.addImpl(titleComponent, BorderLayout.NORTH, -1);
        super.addImpl(content, BorderLayout.CENTER, -1);
    }

    @Override
    protected void addImpl(java.awt.Component comp, Object constraints, int index) {
        content.add(comp, constraints, index);
    }

    @Override
    public void setBackground(java.awt.Color bg) {
        super.setBackground(bg);
        // setBackground can run from the superclass constructor, before content is assigned.
        if (content != null) {
            content.setBackground(bg);
        }
    }
}
