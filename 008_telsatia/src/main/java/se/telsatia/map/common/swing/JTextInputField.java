package se.telsatia.map.common.swing;

import javax.swing.JTextField;

import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;

/**
 * Text field of a wizard page: pressing return in it steps the page's wizard to the next page.
 */
public class JTextInputField extends JTextField {

    public JTextInputField(WizardPageClass page) {
        super();
        // The page gets its wizard after the field is made, so the wizard is looked up on return.
        addActionListener(e -> {
            AbstractWizard wizard = page.getWizard();
            // Before the page has a wizard with a window, return does nothing.
            if (wizard != null && wizard.getWizardWindow() != null) {
                wizard.getWizardWindow().doNext();
            }
        });
    }
}
