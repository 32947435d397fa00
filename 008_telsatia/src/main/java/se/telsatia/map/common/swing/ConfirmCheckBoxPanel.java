package se.telsatia.map.common.swing;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Message panel for a confirm dialog, with a "Don't show this again" check box under the question.
 */
public class ConfirmCheckBoxPanel extends JPanel {
    private final JCheckBox checkBox = new JCheckBox("Don't show this again");

    public ConfirmCheckBoxPanel(String message) {
        // No horizontal gap, and 12 pixels between the question and the check box under it.
        super(new BorderLayout(0, 12));
        add(new JLabel(message), BorderLayout.CENTER);
        add(checkBox, BorderLayout.SOUTH);
    }

    /**
     * @return true when the user asked not to be asked again
     */
    public boolean isChecked() {
        return checkBox.isSelected();
    }
}
