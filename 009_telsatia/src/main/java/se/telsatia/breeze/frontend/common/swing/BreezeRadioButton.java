/*
 * A radio button with a fixed look: transparent, plain font at a chosen size (default 16), hand
 * cursor, not focusable, in the theme's label colour. Every shorter constructor feeds defaults
 * into the five-argument one. That constructor also joins an optional ButtonGroup and attaches an
 * optional selection callback.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.BreezeFrame;

public class BreezeRadioButton extends JRadioButton {

    public BreezeRadioButton() {
        this("", null);
    }

    public BreezeRadioButton(String text, ButtonGroup group) {
        this(text, group, false);
    }

    public BreezeRadioButton(String text, ButtonGroup group, boolean selected) {
        this(text, group, selected, null);
    }

    public BreezeRadioButton(String text, ButtonGroup group, boolean selected, RadioButtonCallback callback) {
        this(text, 16, group, selected, callback);
    }

    public BreezeRadioButton(String text, int fontSize, ButtonGroup group, boolean selected, RadioButtonCallback callback) {
        super(text, selected);
        setOpaque(false);
        // Keeps the look-and-feel's font family and changes only the style to plain and the size.
        setFont(new Font(getFont().getFontName(), Font.PLAIN, fontSize));
        setCursor(BreezeFrame.getHandCursor());
        // Not focusable, so clicking draws no focus ring and the keyboard cannot tab onto it.
        setFocusable(false);
        // The group is optional; without one the button toggles on its own.
        if (group != null) group.add(this);
        setCallback(callback);
        setForeground(BreezeTheme.getInstance().getLabelForeground());
    }

    /**
     * Each call adds another listener, so calling it twice makes the callback fire twice. A null
     * callback is ignored.
     */
    public void setCallback(RadioButtonCallback callback) {
        if (callback != null) addItemListener(e -> {
            // Only SELECTED events reach the callback, so deselecting a button does not call it,
            // and the flag passed is then true.
            if (e.getStateChange() == ItemEvent.SELECTED) callback.selected(this, isSelected());
        });
    }

    public interface RadioButtonCallback { void selected(BreezeRadioButton source, boolean selected); }

    /**
     * Demo of three grouped options: picking one prints only for the newly chosen option, because
     * deselections are filtered out.
     */
    static void main() {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("BreezeRadioButton Example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 300);

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBackground(Color.WHITE);

            ButtonGroup group = new ButtonGroup();

            BreezeRadioButton radioButton1 = new BreezeRadioButton("Option 1", group, true, (src, state) -> System.out.println("Option 1 selected: " + state));
            BreezeRadioButton radioButton2 = new BreezeRadioButton("Option 2", group, false, (src, state) -> System.out.println("Option 2 selected: " + state));
            BreezeRadioButton radioButton3 = new BreezeRadioButton("Option 3", group, false, (src, state) -> System.out.println("Option 3 selected: " + state));

            panel.add(Box.createVerticalStrut(20));
            panel.add(radioButton1);
            panel.add(Box.createVerticalStrut(10));
            panel.add(radioButton2);
            panel.add(Box.createVerticalStrut(10));
            panel.add(radioButton3);

            frame.add(panel);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
