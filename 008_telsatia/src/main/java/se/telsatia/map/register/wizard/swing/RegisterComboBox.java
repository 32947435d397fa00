/*
 * Combo box whose first entry is a fixed placeholder, followed by the given choices. Enter
 * finishes the wizard through the page's key listener. Every selection change re-evaluates the
 * wizard buttons through the page's change listener.
 */
package se.telsatia.map.register.wizard.swing;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class RegisterComboBox extends JComboBox<String> {

    private final String placeholder = "Select...";

    public RegisterComboBox(RegisterPage page, List<String> text) {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        model.addElement(placeholder);
        for (String t : text) {
            model.addElement(t);
        }
        setModel(model);
        setFont(getFont().deriveFont(Font.PLAIN, 14f));
        addKeyListener(page.getEnterListener());
        addActionListener((ActionEvent e) -> {
            // The change listener ignores its event argument, so null is passed.
            page.getChangeListener().changedUpdate(null);
        });
    }

    public boolean isValidSelection() {
        Object o = getSelectedItem();
        // False when nothing is selected or the placeholder is still selected.
        return o != null && !o.equals(placeholder);
    }

}
