/*
 * Base panel for register wizard pages, laid out with GridBagLayout. It owns one change listener
 * and one Enter listener, which the Register field classes attach to themselves. As a result, any
 * edit or selection re-evaluates the wizard buttons, and Enter in any field calls doFinished. It
 * also builds shared widgets: information text styled to read like a label, a mailto link and a
 * help link.
 */
package se.telsatia.map.register.wizard.swing;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.telsatia.map.common.swing.LinkLabel;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.register.wizard.RegisterWizard;

public class RegisterPage extends WizardPageClass {

    private final ChangeListener changeListener = new ChangeListener();
    private final EnterListener enterListener = new EnterListener();
    private String title;

    public RegisterPage(RegisterWizard wizard, String title) {
        super(new GridBagLayout(), wizard);
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public RegisterWizard getWizard() {
        // The constructor accepts only a RegisterWizard and passes it to super, which is the type
        // this cast expects.
        return (RegisterWizard) super.getWizard();
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }

    public EnterListener getEnterListener() {
        return enterListener;
    }

    /**
     * Blends into the page: same background and no opacity, a null highlighter so selections are
     * not shown, and a caret coloured like the background. Word wrapping lets long text follow the
     * layout's width.
     */
    protected JTextArea createInformationText(String text) {
        JTextArea textArea = new JTextArea(text);
        textArea.setBackground(getBackground());
        textArea.setForeground(getForeground());
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 14));
        textArea.setToolTipText("");
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setHighlighter(null);
        textArea.setOpaque(false);
        textArea.setCaretColor(getBackground());
        return textArea;
    }

    protected LinkLabel createMailtoLink() {
        LinkLabel mailto = new LinkLabel("license@vendor.example");
        mailto.setFont(new Font(getFont().getFontName(), Font.PLAIN, 14));
        mailto.setLinkLocation("mailto:license@vendor.example");
        return mailto;
    }

    protected LinkLabel createHelpLink() {
        LinkLabel help = new LinkLabel("Click here to open link to help site");
        help.setFont(new Font(getFont().getFontName(), Font.PLAIN, 14));
        // The wizard's product string is inserted into the URL path unchanged.
        help.setLinkLocation("https://help.vendor.example/" + getWizard().getProduct() + "/how-to-activate-your-license-offline");
        return help;
    }

    /**
     * All three document callbacks do the same thing and never read the event, so callers may pass
     * null.
     */
    public class ChangeListener implements DocumentListener {

        protected ChangeListener() {
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            RegisterPage.this.getWizard().updateButtons(false);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            RegisterPage.this.getWizard().updateButtons(false);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            RegisterPage.this.getWizard().updateButtons(false);
        }

    }

    protected class EnterListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // Only Enter triggers finishing; other keys fall through untouched.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                RegisterPage.this.getWizard().doFinished();
            }
        }
    }

}
