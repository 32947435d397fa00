/*
 * Builds an on-screen keyboard as a grid of rows of buttons that type into a text area. Every
 * setter stores its value and rebuilds the whole panel, so layer, locale, font, colour, shift and
 * enter changes show at once. Key actions insert at the caret or replace the selection. The add
 * key is one long-lived button that is re-added on each rebuild, so its listeners and visibility
 * outlive the rebuilds.
 */
package se.telsatia.breeze.frontend.common.virtualkeyboard.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import se.telsatia.breeze.frontend.common.swing.BreezeKeyboard;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;

/**
 * On-screen keyboard that types into a text area. Layer 0 shows the digit keys and layer 1 the
 * letters of the keyboard locale; a key switches between the two. Shift gives one capital letter.
 * The enter key is shown only for text of several lines, and the add key, when shown, runs the
 * context listeners. Done saves the text and closes the keyboard dialog.
 */
public class PanelVirtualKeyboardReal extends JPanel {
    private static final String[][] LETTERS = {
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
            {"z", "x", "c", "v", "b", "n", "m", ",", ".", "-"}};
    /**
     * Used when the locale language is "sv"; it adds the three extra letter keys.
     */
    private static final String[][] LETTERS_SV = {
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "å"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l", "ö", "ä"},
            {"z", "x", "c", "v", "b", "n", "m", ",", ".", "-"}};
    /**
     * Layer 0 keypad, three keys per row.
     */
    private static final String[][] DIGITS = {
            {"7", "8", "9"},
            {"4", "5", "6"},
            {"1", "2", "3"},
            {"-", "0", "."}};

    /**
     * Created once and hidden until setAddKeyVisible turns it on.
     */
    private final JButton addKey = new JButton("+");
    /**
     * Kept so clearContextKeyListener can detach exactly these listeners from the add key.
     */
    private final List<MouseAdapter> contextListeners = new ArrayList<>();
    private BreezeTextArea textComponent;
    private BreezeKeyboard breezeKeyboard;
    private Locale locale = Locale.ENGLISH;
    private Font buttonFont = new JButton().getFont();
    /**
     * Null leaves action keys with the default button background.
     */
    private Color color;
    /**
     * Starts on the letter layer.
     */
    private int layer = 1;
    private boolean showEnter = false;
    private boolean shift = false;

    public PanelVirtualKeyboardReal() {
        super(new GridBagLayout());
        addKey.setFocusable(false);
        addKey.setVisible(false);
        rebuild();
    }

    public void setTextComponent(BreezeTextArea textComponent) {
        this.textComponent = textComponent;
    }

    public void setBreezeKeyboard(BreezeKeyboard breezeKeyboard) {
        this.breezeKeyboard = breezeKeyboard;
    }

    /**
     * 0 shows the digits, any other value the letters.
     */
    public void setLayer(int layer) {
        this.layer = layer;
        rebuild();
    }

    public void setLocaleL(Locale locale) {
        this.locale = locale;
        rebuild();
    }

    public void setButtonFont(Font font) {
        this.buttonFont = font;
        rebuild();
    }

    /**
     * Colour of the keys that act rather than type.
     */
    public void setColor(Color color) {
        this.color = color;
        rebuild();
    }

    public void showEnter(boolean show) {
        this.showEnter = show;
        rebuild();
    }

    public boolean isAddKeyVisible() {
        return addKey.isVisible();
    }

    public void setAddKeyVisible(boolean visible) {
        addKey.setVisible(visible);
    }

    public void addContextKeyListener(MouseAdapter listener) {
        contextListeners.add(listener);
        addKey.addMouseListener(listener);
    }

    public void clearContextKeyListener() {
        for (MouseAdapter listener : contextListeners) {
            addKey.removeMouseListener(listener);
        }
        contextListeners.clear();
    }

    private void rebuild() {
        // Every button except the add key is made anew, so nothing from the previous layout stays
        // attached.
        removeAll();
        String[][] rows = layer == 0 ? DIGITS : "sv".equals(locale.getLanguage()) ? LETTERS_SV : LETTERS;
        int y = 0;
        for (String[] row : rows) {
            JPanel rowPanel = new JPanel(new GridBagLayout());
            rowPanel.setOpaque(false);
            for (String key : row) {
                // Shift upper-cases in the keyboard locale, and the lambda captures the shown
                // text, so a key types what it shows: "å" becomes "Å", while "," stays ",".
                String text = shift ? key.toUpperCase(locale) : key;
                rowPanel.add(createKey(text, () -> type(text), false), keyConstraints());
            }
            add(rowPanel, rowConstraints(y++));
        }
        JPanel controlRow = new JPanel(new GridBagLayout());
        controlRow.setOpaque(false);
        // Shift and Space exist only on the letter layer.
        if (layer != 0) {
            controlRow.add(createKey("Shift", () -> {
                shift = !shift;
                rebuild();
            }, true), keyConstraints());
        }
        // The toggle key's label names the layer it switches to.
        controlRow.add(createKey(layer == 0 ? "ABC" : "123", () -> setLayer(layer == 0 ? 1 : 0), true), keyConstraints());
        if (layer != 0) {
            controlRow.add(createKey("Space", () -> type(" "), false), keyConstraints());
        }
        controlRow.add(createKey("\u232B", this::backspace, true), keyConstraints());
        if (showEnter) {
            controlRow.add(createKey("Enter", () -> type("\n"), true), keyConstraints());
        }
        // The add key is not made by createKey, so its font is updated here.
        addKey.setFont(buttonFont);
        controlRow.add(addKey, keyConstraints());
        controlRow.add(createKey("Done", () -> {
            if (breezeKeyboard != null) {
                breezeKeyboard.close();
            }
        }, true), keyConstraints());
        // The control row goes below the last key row.
        add(controlRow, rowConstraints(y));
        // Needed after removeAll so the new buttons are laid out and drawn.
        revalidate();
        repaint();
    }

    private JButton createKey(String text, Runnable action, boolean actionKey) {
        JButton key = new JButton(text);
        // Keys never take the focus, so the caret stays in the text area.
        key.setFocusable(false);
        key.setFont(buttonFont);
        // Only action keys take the colour; typing keys keep the default look.
        if (actionKey && color != null) {
            key.setBackground(color);
        }
        key.addActionListener(e -> action.run());
        return key;
    }

    private void type(String text) {
        if (textComponent == null) {
            return;
        }
        // Replaces the selection, or inserts at the caret when nothing is selected.
        textComponent.replaceSelection(text);
        // After one typed key shift turns off and the keys return to lower case.
        if (shift) {
            // Shift holds for one letter only.
            shift = false;
            rebuild();
        }
    }

    private void backspace() {
        if (textComponent == null) {
            return;
        }
        // With a selection, backspace deletes it and not the character before the caret.
        if (textComponent.getSelectedText() != null) {
            textComponent.replaceSelection("");
            return;
        }
        int caret = textComponent.getCaretPosition();
        // At the start of the text there is nothing to remove.
        if (caret > 0) {
            Document document = textComponent.getDocument();
            try {
                // Removes the one character just before the caret.
                document.remove(caret - 1, 1);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static GridBagConstraints keyConstraints() {
        // Equal weights make the keys share the row width; the default relative gridx places them
        // left to right.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(2, 2, 2, 2);
        return gbc;
    }

    private static GridBagConstraints rowConstraints(int y) {
        // Rows stack by gridy and share the panel height equally.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = y;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        return gbc;
    }
}
