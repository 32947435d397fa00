/*
 * A themed Swing radio button that uses icons for the unselected, selected, hover and disabled
 * states from the "radio/" resources, with optional group membership and a selection callback. The
 * constructors chain down to the five-argument one, which applies a default font size of 16 when
 * none is given. The callback is registered after super has applied the initial selection, so
 * starting out selected does not call it.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.map.common.update.UpdateHelper;

public class BreezeRadioButton extends JRadioButton {

    public BreezeRadioButton() {
        this("", null);
    }

    public BreezeRadioButton(String text, ButtonGroup buttonGroup) {
        this(text, buttonGroup, false);
    }

    public BreezeRadioButton(String text, ButtonGroup buttonGroup, boolean selected) {
        this(text, buttonGroup, selected, null);
    }

    public BreezeRadioButton(String text, ButtonGroup buttonGroup, boolean selected, RadioButtonCallback callback) {
        this(text, 16, buttonGroup, selected, callback);
    }

    /**
     * super(text, selected) sets the initial state before any listener exists, so no callback
     * fires for it.
     */
    public BreezeRadioButton(String text, int fontSize, ButtonGroup buttonGroup, boolean selected, RadioButtonCallback callback) {
        super(text, selected);

        setOpaque(false);
        setFont(new Font(getFont().getFontName(), Font.PLAIN, fontSize));
        setCursor(BreezeFrame.getHandCursor());
        setFocusable(false);
        setForeground(BreezeTheme.getInstance().getLabelForeground());

        // Set icons
        ImageIcon iconUnselected = ImageHelper.getResourceIcon("radio/radio_unselected");
        ImageIcon iconSelected = ImageHelper.getResourceIcon("radio/radio_selected");
        ImageIcon iconRollover = ImageHelper.getResourceIcon("radio/radio_unselected_hover");
        ImageIcon iconRolloverSelected = ImageHelper.getResourceIcon("radio/radio_selected_hover");
        ImageIcon iconDisabled = ImageHelper.getResourceIcon("radio/radio_unselected_disabled.png");
        ImageIcon iconDisabledSelected = ImageHelper.getResourceIcon("radio/radio_selected_disabled.png");

        setIcon(iconUnselected);
        setSelectedIcon(iconSelected);
        setRolloverEnabled(true);
        setRolloverIcon(iconRollover);
        setRolloverSelectedIcon(iconRolloverSelected);
        setFocusPainted(false);
        setBorderPainted(false);
        setDisabledIcon(iconDisabled);
        setDisabledSelectedIcon(iconDisabledSelected);

        // Joining a ButtonGroup makes the selections in that group exclusive; with null, the
        // button toggles on its own.
        if (buttonGroup != null)
            buttonGroup.add(this);

        setCallback(callback);
    }

    /**
     * Only SELECTED events reach the callback, so deselection is never reported and the flag it
     * receives is true. Each call with a non-null callback adds one more listener.
     */
    public void setCallback(RadioButtonCallback callback) {
        if (callback != null)
            addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    callback.selected(this, isSelected());
            });
    }

    /**
     * A demo in which three buttons share a group, while "Disabled Selected" is left out of it, so
     * it can stay selected next to "Selected".
     */
    static void main() {
        SwingUtilities.invokeLater(() -> {
            BreezeFrame frame = new BreezeFrame(UpdateHelper.Product.Breeze);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 300);
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBackground(Color.WHITE);
            ButtonGroup buttonGroup = new ButtonGroup();

            BreezeRadioButton selected = new BreezeRadioButton("Selected", buttonGroup, true, (radioButton, selected1) -> {
                System.out.println("Option 1 selected: " + selected1);
            });
            BreezeRadioButton notSelected = new BreezeRadioButton("Unselected", buttonGroup, false, (radioButton, selected1) -> {
                System.out.println("Option 2 selected: " + selected1);
            });
            BreezeRadioButton disabledNotSelected = new BreezeRadioButton("Disabled Unselected", buttonGroup, false, (radioButton, selected1) -> {
                System.out.println("Option 3 selected: " + selected1);
            });
            disabledNotSelected.setEnabled(false);
            BreezeRadioButton disabledSelected = new BreezeRadioButton("Disabled Selected", null);
            disabledSelected.setEnabled(false);
            disabledSelected.setSelected(true);

            panel.add(Box.createVerticalStrut(20));
            panel.add(selected);
            panel.add(Box.createVerticalStrut(10));
            panel.add(notSelected);
            panel.add(Box.createVerticalStrut(10));
            panel.add(disabledNotSelected);
            panel.add(Box.createVerticalStrut(10));
            panel.add(disabledSelected);

            frame.add(panel);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    public interface RadioButtonCallback {
        void selected(BreezeRadioButton button, boolean selected);
    }
}
