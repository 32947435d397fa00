/*
 * Stacks a small caption above a text area that takes all remaining space, and exposes the area's
 * text and the area itself.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class BreezeTextAreaInputField extends JPanel {

    private final BreezeTextArea input;


    public BreezeTextAreaInputField(String labelText, String text) {
        this(labelText, text, false);
    }

    public BreezeTextAreaInputField(String labelText, String text, boolean overlapPanel) {
        super(new GridBagLayout());

        this.setOpaque(false);
        // The caption spans two columns with a 20 px right inset; the text area below gets both
        // weights, so it takes any extra space.
        add(new BreezeLabel(labelText, false, 12), new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 20), 0, 0));
        add(input = new BreezeTextArea(text, overlapPanel), new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(4, 0, 0, 0), 0, 0));

    }

    public void setText(String name) {
        input.setText(name);
    }

    public String getValue() {
        // Returns the text as it is, so an empty area gives an empty string.
        return input.getText();
    }

    public BreezeTextArea getInput(){
        return input;
    }


}
