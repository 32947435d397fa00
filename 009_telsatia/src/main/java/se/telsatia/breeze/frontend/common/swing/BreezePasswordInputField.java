/*
 * A themed password entry with a caption, stored as a password field plus a description label on a
 * GridBagLayout panel, whose arrangement is applied by BreezeInputFieldHelper.format both at
 * construction and on each later setFormat call.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import lombok.Getter;

public class BreezePasswordInputField extends JPanel implements BreezeFieldInterface {

    @Getter private final BreezePasswordField input;
    @Getter private final BreezeLabel descLabel;

    public BreezePasswordInputField(String desc, String initValue, BreezeInputFieldHelper.Format format) {
        super(new GridBagLayout());
        input = new BreezePasswordField();
        descLabel = new BreezeLabel("", false, 16);
        setOpaque(false);
        descLabel.setText(desc);
        // The input goes in grid row 1 with a 4 px top inset, so row 0 is left for whatever the
        // format call places there.
        add(input, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(4, 0, 0, 0), 0, 0));
        // The initial text is set before formatting, so the helper sees the field already filled.
        setText(initValue);
        BreezeInputFieldHelper.format(this, descLabel, input, null, null, format);
    }

    /**
     * Passes through whatever the password field's getValue returns; no hashing happens in this
     * class.
     */
    public String getHashedValue() {
         return input.getValue();
    }

	public void setLabelWidth(int width) {
		// The label takes the input's current preferred height, so the caption and input line up
		// in one row.
		Dimension dim = new Dimension(width, input.getPreferredSize().height);
		descLabel.setPreferredSize(dim);
		descLabel.setMinimumSize(dim);
	}

	public void setValueWidth(int width) {
		input.setPreferredSize(new Dimension(width, input.getPreferredSize().height));
	}

	/**
	 * Kept only to satisfy the field interface, because this field has no unit label.
	 */
	public void setUnitLabelWidth(int width) {
		// See BreezeFieldInterface, not used.
	}

    public void setValue(Object value) {
        // Uses value.toString(), so a null value throws NullPointerException.
        input.setText(value.toString());
    }

	public void setFormat(BreezeInputFieldHelper.Format format) {
		BreezeInputFieldHelper.format(this, descLabel, input, null, null, format);
	}

	public void setDesc(String desc) {
		descLabel.setText(desc);
	}

	public boolean isEmpty() {
		return input.isEmpty();
	}

	public void setToolTip(String tooltip) {
		input.setToolTipText(tooltip);
	}

    public void setEnabledField(boolean enabled) {
        input.setEnabled(enabled);
    }

    public void requestFocusAndSelectAll() {
        input.requestFocus();
        input.selectAll();
    }

    public void setText(String text) {
		input.setText(text);
	}

    /**
     * Returns the raw characters from the input, unlike getHashedValue.
     */
    public char[] getPassword() {
        return input.getPassword();
    }
}
