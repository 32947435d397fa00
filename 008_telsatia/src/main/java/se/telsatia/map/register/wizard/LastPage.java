/*
 * Final wizard page holding a bold title, a read-only text area inside a scroll pane and a closing
 * label, laid out in three GridBag rows. canNext and backPressed both return true, pageShown does
 * nothing, and cleanUpChild drops the reference to the wizard.
 */
package se.telsatia.map.register.wizard;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.WizardPageClass;

/**
 * Final wizard page shown after registration
 */
public class LastPage extends WizardPageClass {
    JScrollPane jScrollPane1 = new JScrollPane();
    JTextArea textAreaLicense = new JTextArea();

    RegisterWizard registerWizard;

    public LastPage(RegisterWizard wizard) {
        this.registerWizard = wizard;
        try {
            // Errors while building the layout are reported through ErrorHandler instead of
            // thrown, so the page is still created, perhaps only partly laid out.
            jbInit();
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
    }

    @Override
    public boolean canNext() {
        return true;
    }

    @Override
    public boolean backPressed() {
        return true;
    }

    @Override
    protected void cleanUpChild() {
        // After cleanup registerWizard is null, so no later code on this page may use it.
        registerWizard = null;
    }

    @Override
    public void pageShown() {
    }

    private void jbInit() throws Exception {
        JLabel labelTitle = new JLabel("Thank you for choosing Evince");
        // Style 1 is Font.BOLD; style 0, used for the text area, is Font.PLAIN.
        labelTitle.setFont(new Font("Dialog", 1, 12));

        setLayout(new GridBagLayout());
        textAreaLicense.setEnabled(true);
        textAreaLicense.setFont(new Font("Dialog", 0, 11));
        textAreaLicense.setEditable(false);
        textAreaLicense.setText("");
        textAreaLicense.setWrapStyleWord(false);

        add(labelTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        // Row 1 has both weights at 1.0, so the scroll pane takes all the spare space between the
        // title and the closing label.
        add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        add(new JLabel("Press Finish to start using Evince..."), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
        // The text area becomes the scroll pane's viewport view, so long text scrolls.
        jScrollPane1.getViewport().add(textAreaLicense, null);
    }
}
