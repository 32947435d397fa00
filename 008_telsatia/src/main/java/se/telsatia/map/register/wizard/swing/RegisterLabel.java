/*
 * Label that uses the default label font's face name in plain style, at 14 points unless another
 * size is given.
 */
package se.telsatia.map.register.wizard.swing;

import java.awt.Font;

import javax.swing.JLabel;

public class RegisterLabel extends JLabel {

    public RegisterLabel(String text) {
        this(text, 14);
    }
    
    public RegisterLabel(String text, int size) {
        super(text);
        setFont(new Font(getFont().getFontName(), Font.PLAIN, size));
    }

}
