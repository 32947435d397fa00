/*
 * Swing panel that sets a labelled input field beside a small "-" delete button in a two-column
 * GridBagLayout. The field fills all spare space in the first column. The button sits in a fixed
 * 20x34 panel anchored to the top of the second column. A click only calls the supplied callback;
 * the panel does not remove itself.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.TextActionEvent;

@SuppressWarnings("serial")
public class DeleteInputField extends JPanel {

    private final BreezeInputField inputField;
    private final BreezeButton deleteButton = new BreezeButton();

    public DeleteInputField(final String desc,
                            final String value,
                            final TextActionEvent.TextActionListener listener,
                            final OnDeleteCallback onDelete,
                            BreezeInputFieldHelper.Format format) {
        super(new GridBagLayout());
        setOpaque(false);

        inputField = new BreezeInputField(desc, value, "", format);
        inputField.setLabelWidth(250);
        // The change listener is optional, and a null one is simply not registered.
        if (listener != null) {
            inputField.addChangeListener(listener);
        }
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.insets = new Insets(2,0,0,0);
        add(inputField,c);
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(20, 34));
        deleteButton.setPreferredSize(new Dimension(20, 34));
        deleteButton.setText("-");
        deleteButton.setToolTipText("Delete");
        deleteButton.setTextFont(new Font("Tahoma", Font.PLAIN, 16));
        // onDelete is called on every click with no null check, so callers must pass one.
        deleteButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                onDelete.delete();
            }
        });
        panel.add(deleteButton, BorderLayout.WEST);

        c = new java.awt.GridBagConstraints();
        c.gridx = 1;
        c.anchor = java.awt.GridBagConstraints.NORTH;
        // In the TwoRows format the button is moved down 35 pixels; in other formats it keeps only
        // the 10-pixel gap from the field.
        if (format.equals(BreezeInputFieldHelper.Format.TwoRows)) {
            c.insets = new java.awt.Insets(35, 10, 0, 0);
        } else {
            c.insets = new java.awt.Insets(0, 10, 0, 0);
        }
        
        add(panel, c);
    }

    public BreezeInputField getInputField() {
        return inputField;
    }

    public boolean hasValue() {
        return inputField.getValue().length() > 0;
    }

    /**
     * Returns null for empty text, so callers can test for null; hasValue uses the same
     * empty-length test.
     */
    public String getValue() {
        String value = inputField.getValue();
        if (value.length() > 0) {
            return value;
        }
        return null;
    }

    /**
     * Switches editing on the field and the enabled state of the delete button together.
     */
    public void setEditable(boolean b) {
        inputField.setEditable(b);
        deleteButton.setEnabled(b);
    }

    public void setUsage(String usage) {
        inputField.setUsage(usage);
        inputField.reFormat();
    }

    /**
     * Callback run by the delete button's click handler, with no arguments and no result.
     */
    public static interface OnDeleteCallback {
        void delete();
    }
}
