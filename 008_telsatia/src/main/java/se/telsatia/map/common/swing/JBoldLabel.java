package se.telsatia.map.common.swing;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label drawn in the bold style of its font, used as column header in value panels.
 */
public class JBoldLabel extends JLabel {

    public JBoldLabel(String text) {
        super(text);
        Font f = getFont();
        // Keeps the family and size of the label's font and changes only the style.
        setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
    }
}
