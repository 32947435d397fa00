/*
 * Shows one text input, either a single-line field where Enter confirms through okPressed or a
 * multi-line area. It is pre-filled with an optional default value, and getResult returns the
 * current text.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import lombok.Getter;

import se.telsatia.breeze.frontend.common.swing.AbstractBreezeTextPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;

@Getter
public class BreezeTextInputPanel extends AbstractBreezeCustomPanel {
    private final AbstractBreezeTextPanel inputTextField;

    public BreezeTextInputPanel(BreezeOptionDialog dialog, Object defaultValue) {
        this(dialog, defaultValue, false);
    }

    public BreezeTextInputPanel(BreezeOptionDialog dialog, Object defaultValue, boolean multiline) {
        super(dialog);

        if (multiline) {
            inputTextField = new BreezeTextArea(10, true);
            inputTextField.setText("");
            // Focus and select-all are deferred to the event thread, so they run after the default
            // text set further down.
            SwingUtilities.invokeLater(inputTextField::requestFocusAndSelectAll);
        } else {
            inputTextField = new BreezeTextField();
            inputTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        okPressed(false);
                    }
                }
            });
        }

        setOpaque(false);
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.weighty = 1.0;
        add(inputTextField, gbc);

        // The input is given a minimum length of 1.
        inputTextField.setMinlength(1);
        inputTextField.setName("input");

        if (defaultValue != null) {
            inputTextField.setText(defaultValue.toString());
            // This runs in both modes. In multi-line mode the deferred call queued above runs the
            // same select-all again later.
            inputTextField.requestFocusAndSelectAll();
        }
    }

    @Override
    public Object getResult() {
        return inputTextField.getText();
    }
}
