/*
 * A numeric input field in millimetres that carries one action button beside its text box, in a
 * panel that replaces the text field's cross panel. Pressing the button hands the field and its
 * current value as an int to the TrayCallback. PositionInputField enables that button only while
 * the SampleMover is connected. It also limits the value to between zero and the mover's validator
 * max length.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.hardware.SampleMover;

public class TrayCallbackInputField extends BreezeInputField.Number {
	private final TrayCallback callback;

	public TrayCallbackInputField(String desc, double value, boolean enabled, String buttonText, TrayCallback callback) {
		super(desc, value, "mm");
		this.callback = callback;
		JPanel p = new JPanel(new GridBagLayout());
		// Passing zero means this button never changes the value before calling back; it only
		// reports it.
		createButton(this, p, buttonText, 0, enabled);
		getTextField().replaceCrossPanel(p);
	}

	private void createButton(BreezeInputField inputField, JPanel panel, String text, int changeValue, boolean enabled) {
		BreezeButton button = new BreezeButton(text, () -> {
			// A nonzero step first shifts the value, so a step of 5 on a value of 10 sends 15 to
			// the callback.
			if (changeValue != 0) {
				setValue(getNumber() + changeValue);
			}
			callback.moveToPosition(inputField, getNumberInt());
		});
		button.setRoundedborder(false);
		// Labels longer than one character get a 100-pixel-wide button and single characters get
		// 30, so "Move to" is 100 wide.
		button.setPreferredSize(new Dimension(text.length() > 1 ? 100 : 30, 20));
		button.setMinimumSize(new Dimension(text.length() > 1 ? 100 : 30, 20));
		button.setTextForeground(enabled ? Color.black : Color.gray);
		button.setTextFont(new Font("Tahoma", Font.PLAIN, 16));
		button.setEnabled(enabled);
		GridBagConstraints constraints = new GridBagConstraints();
		// Using the current component count puts each added button in the next free column of the
		// panel.
		constraints.gridx = panel.getComponentCount();
		panel.add(button, constraints);
	}

	public static interface TrayCallback {
		public void moveToPosition(BreezeInputField inputField, int newValue);
	}

	public static class PositionInputField extends TrayCallbackInputField {

		public PositionInputField(String desc, double value, TrayCallback callback, SampleMover mover) {
			// The button's enabled state is taken once, here, from whether the mover is connected
			// at construction.
			super(desc, value, mover.isConnected(), "Move to", callback);
			addValidator(new NumericMinMaxValidator(0.0, SampleMover.getValidatorMaxLength(mover, Integer.MAX_VALUE).value, "max length"));
		}

	}
}
