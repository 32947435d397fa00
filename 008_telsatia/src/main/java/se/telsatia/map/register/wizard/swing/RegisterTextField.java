/*
 * Text field using the default font face, plain, at 14 points. Each edit re-evaluates the wizard
 * buttons, and Enter finishes the wizard through the page's shared listeners.
 */
package se.telsatia.map.register.wizard.swing;

import java.awt.Font;

import javax.swing.JTextField;

public class RegisterTextField extends JTextField {

    public RegisterTextField(RegisterPage page) {
        setFont(new Font(getFont().getFontName(), Font.PLAIN, 14));
        getDocument().addDocumentListener(page.getChangeListener());
        addKeyListener(page.getEnterListener());
    }

}
