/*
 * Places a name component and a value component in one GridBagLayout row. The value column takes
 * all extra space and can have a left inset. Width setters fix a component's preferred and minimum
 * size at the panel's row height. setLabel and then setField must be called before the width
 * setters or setEnabled, which use the stored components.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BreezeLabelFieldPanel extends JPanel {

    /**
     * Used only when a positive width is set.
     */
    private final int height;
    private JComponent nameComponent;
    private JComponent valueComponent;

    public BreezeLabelFieldPanel(int height) {
        super(new GridBagLayout());
        this.height = height;
        setOpaque(false);
    }

    public void setLabel(JComponent nameComponent) {
        this.nameComponent = nameComponent;
        final GridBagConstraints gbc_nameComponent = new GridBagConstraints();
        gbc_nameComponent.fill = GridBagConstraints.BOTH;
        gbc_nameComponent.anchor = GridBagConstraints.NORTHWEST;
        // gridx defaults to RELATIVE, so cells follow the order of adding. Calling setLabel first
        // puts the name on the left, and its zero weight keeps that column from growing.
        add(nameComponent, gbc_nameComponent);
    }

    public void setField(JComponent valueComponent, int inset) {
        this.valueComponent = valueComponent;
        final GridBagConstraints gbc_valueComponent = new GridBagConstraints();
        gbc_valueComponent.anchor = GridBagConstraints.NORTHWEST;
        // The weights of 1 give all extra width and height to the value component.
        gbc_valueComponent.weightx = 1.0f;
        gbc_valueComponent.weighty = 1.0f;
        gbc_valueComponent.fill = GridBagConstraints.BOTH;
        gbc_valueComponent.insets = new Insets(0, inset, 0, 0);
        add(valueComponent, gbc_valueComponent);
    }

    public void setLabelWidth(int width) {
        setWidth(nameComponent, width);
    }

    public void setValueWidth(int width) {
        setWidth(valueComponent, width);
    }

    /**
     * Example: width 140 with height 20 gives a preferred and minimum size of 140x20. A width of
     * zero or less clears both, so the layout falls back to the component's own sizes.
     */
    public void setWidth(JComponent component, int width) {
        if (width > 0) {
            component.setPreferredSize(new Dimension(width, height));
            component.setMinimumSize(new Dimension(width, height));
        } else {
            component.setPreferredSize(null);
            component.setMinimumSize(null);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // nameComponent and valueComponent must be set before this is called.
        super.setEnabled(enabled);
        nameComponent.setEnabled(enabled);
        valueComponent.setEnabled(enabled);
    }
}
