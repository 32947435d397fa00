package se.telsatia.map.common.swing;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label for longer texts: read-only, wrapped at word boundaries, drawn like a label.
 */
public class JLabelArea extends JTextArea {

    public JLabelArea(String text) {
        super(text);
        setEditable(false);
        // Not focusable, so Tab passes it by like a label.
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        // No background or border, and the label font and colour, so it matches the labels around
        // it.
        setOpaque(false);
        setBorder(null);
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }
}
