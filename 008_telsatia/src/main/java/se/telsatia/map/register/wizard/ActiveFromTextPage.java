/*
 * Wizard page where the user supplies license text directly, by pasting from the clipboard or by
 * reading a .txt file, and hands it to the wizard's activateLicense. Both input paths pass the
 * text through FormatText, which drops carriage returns and turns "<br>" markers into newlines.
 * pageShown clears the area and preloads the stored text with its signature, but only when the
 * current registration info has license text and a non-empty signature. canNext needs any text at
 * all, and Next behaves the same as Finish.
 */
package se.telsatia.map.register.wizard;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.swing.RegisterPage;

public class ActiveFromTextPage extends RegisterPage {

    private final JTextArea textAreaLicense = new JTextArea();

    public ActiveFromTextPage(RegisterWizard wizard) {
        super(wizard, "Activate license from text");

        JButton pasteButton = new JButton("Paste from clipboard");
        pasteButton.setPreferredSize(new Dimension(120, 30));
        pasteButton.setActionCommand("Paste from clipboard");
        pasteButton.setMargin(new Insets(2, 2, 2, 2));
        pasteButton.addActionListener(avent -> {
            textAreaLicense.setText("");
            textAreaLicense.paste();
            // The paste brings in raw clipboard text, so it is read back and rewritten in
            // normalised form.
            textAreaLicense.setText(FormatText(textAreaLicense.getText()));
        });

        JButton openButton = new JButton("Open .txt Telsatia License File");
        openButton.setPreferredSize(new Dimension(220, 30));
        openButton.setMargin(new Insets(2, 2, 2, 2));
        openButton.addActionListener(avent -> {
            jopensaveDialog dialog = new jopensaveDialog("Telsatia License File", wizard);
            dialog.setFileFilter(new FileNameExtensionFilter("Text License File (*.txt)", "txt"));
            // When no file is chosen, the area keeps its current text.
            if (dialog.openshow()) {
                textAreaLicense.setText("");
                try {
                    // Files.readString decodes the file as UTF-8 and throws if its bytes are not
                    // valid UTF-8.
                    String text = Files.readString(dialog.getSelectedFile().toPath());
                    textAreaLicense.setText(FormatText(text));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        textAreaLicense.setFont(new Font("Dialog", Font.PLAIN, 11));
        textAreaLicense.setText("");
        textAreaLicense.setLineWrap(false);
        textAreaLicense.setWrapStyleWord(false);
        // Registered after the initial setText, so every later insert or removal, including the
        // button handlers' setText calls, reaches the page's change listener.
        textAreaLicense.getDocument().addDocumentListener(getChangeListener());
        textAreaLicense.setName("activeFromTextTextArea");

        int yPos = 0;
        add(createInformationText("Before you can continue, you must verify the license text that you received from Telsatia. " +
                        "Paste the license text into the field below or open the .txt file and press Finish"),
                new GridBagConstraints(0, yPos++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(12, 12, 0, 12), 0, 0));

        // Both buttons share row 1, since yPos moves on only after the second; the open button's
        // larger left inset, 150 on Windows and 200 elsewhere, places it right of the paste
        // button.
        add(pasteButton, new GridBagConstraints(0, yPos, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(12, 12, 0, 0), 0, 0));
        add(openButton, new GridBagConstraints(0, yPos++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(12, SystemUtils.IS_OS_WINDOWS ? 150 : 200, 3, 0), 0, 0));

        JScrollPane scrollPane = new JScrollPane(textAreaLicense);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Weights of 1.0 and BOTH fill make the text area take all remaining space.
        add(scrollPane, new GridBagConstraints(0, yPos, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 12, 12, 12), 0, 0));
    }

    @Override
    public boolean canNext() {
        return !textAreaLicense.getText().isEmpty();
    }

    @Override
    public boolean finishedPressed(AbstractWizard.WizardControlCallback wizardControlCallback) {
        return getWizard().activateLicense(textAreaLicense.getText());
    }

    /**
     * Carriage returns are removed before "<br>" is replaced; for example "a\r\nb<br>c" becomes
     * "a\nb<br>c" and then "a\nb\nc".
     */
    public String FormatText(String source) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < source.length(); i++)
            if (source.charAt(i) != '\r') {
                buffer.append(source.charAt(i));
            }

        //Replace <br> with new line
        source = buffer.toString().replace("<br>", "\n");

        return source;
    }

    @Override
    public boolean nextPressed(AbstractWizard.WizardControlCallback eventSource) {
        return finishedPressed(eventSource);
    }

    @Override
    public void pageShown() {
        RegInfo currentRegInfo = getWizard().getCurrentRegInfo();
        new RegisterKeyManager(UpdateHelper.Product.Evince);

        // wipe old text
        textAreaLicense.setText("");
        // With no stored text or no signature, the area stays empty after the wipe above.
        if (currentRegInfo.regtext != null) {
            if (currentRegInfo.signature != null && !currentRegInfo.signature.isEmpty()) {
                String text = FormatText(currentRegInfo.regtextWithSignature);
                textAreaLicense.setText(text);
                // Puts the caret at the start, so the view opens on the first line of the loaded
                // text.
                textAreaLicense.select(0, 0);
            }
        }
    }
}
