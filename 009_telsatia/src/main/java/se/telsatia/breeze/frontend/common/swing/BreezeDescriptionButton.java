/*
 * Wraps a BreezeToggleSwitch with a description label above it, in a two-row grid bag. Toggle
 * state, enabled state, text, desc, clicks and mouse listeners are all forwarded to the switch
 * rather than kept on the panel, so callers of BreezeButtonInterface drive the switch through this
 * panel. Only the description label is handled by the panel itself.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeDescriptionButton extends JPanel implements BreezeButtonInterface {

    private final BreezeToggleSwitch breezeSwitch;
    private final JLabel descriptionLabel;

    public BreezeDescriptionButton() {
        super(new GridBagLayout());
        setOpaque(false);
        descriptionLabel = new JLabel();
        descriptionLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
        descriptionLabel.setForeground(BreezeTheme.getInstance().getLabelForeground());
        GridBagConstraints c;
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 0, 0);
        c.weightx = 1.0f;
        // The label goes in the first cell, with weightx 1 and a WEST anchor keeping it flush left
        // when the panel is wider than its content.
        add(descriptionLabel, c);

        breezeSwitch = new BreezeToggleSwitch();
        // Shows the off icon until a later setToggled call changes the state.
        breezeSwitch.setIcon(ImageHelper.getResourceIcon("toggleOff", false));
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 0, 0);
        c.weightx = 1.0f;
        add(breezeSwitch, c);

    }

    @Override
    public synchronized void addMouseListener(MouseListener mouseListener) {
        breezeSwitch.addMouseListener(mouseListener);
    }

    public String getDesc() {
        return breezeSwitch.getDesc();
    }

    public String getDescription() {
        return descriptionLabel.getText();
    }

    public String getText() {
        return breezeSwitch.getText();
    }

    @Override
    public boolean isEnabled() {
        return breezeSwitch.isEnabled();
    }

    @Override
    public void setBackground(Color bg) {
        // The null check is needed because the JPanel super constructor installs its look and
        // feel, which can call setBackground while breezeSwitch is still unassigned.
        if (breezeSwitch!=null)
            breezeSwitch.setBackground(bg);
    }

    public void setDesc(String desc) {
        breezeSwitch.setDesc(desc);
    }

    public void setDescForeground (Color c) {
        breezeSwitch.setDescForegroundReal(c);
    }

    public void setDescription(String descriptionText) {
        descriptionLabel.setText(descriptionText);
    }

    @Override
    public void setEnabled(boolean enabled) {
        breezeSwitch.setEnabled(enabled);
    }

    public void setText(String text) {
        breezeSwitch.setText(text);
    }

    /**
     * Applies the toggle state first and the enabled state second, both on the switch.
     */
    public void setToggled(boolean toggled, boolean enabled) {
        setToggled(toggled);
        setEnabled(enabled);
    }

    public void setToggled(boolean toggled) {
        breezeSwitch.setToggled(toggled);
    }

    public boolean isToggled() {
        return breezeSwitch.isToggled();
    }

    @Override
    public void doClick() {
        breezeSwitch.doClick();
    }
}
