/*
 * Numeric input for a sample-mover position, with back, Move and next buttons placed beside the
 * text field. Back and next shift the entered number by one step and then move there, while Move
 * goes to the value as typed. A move runs on a background thread through the TrayCallback. During
 * the move the Move button reads Stop and the arrows are disabled, and pressing Stop calls the
 * callback's stop and re-enables them.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;

public class PositionInputField extends BreezeInputField.Number {
	
	private final RemoteSampleMover mover;
	private final TrayCallback callback;
	private BreezeButton backButton, nextButton, moveButton;

	public PositionInputField(String desc, double value, TrayCallback callback, RemoteSampleMover mover) {
		this(desc, value, callback, mover, null);
	}
	
	public PositionInputField(String desc, double value, TrayCallback callback, RemoteSampleMover mover, TextActionEvent.TextActionListener listener) {
		super(desc, value, mover.getType().getUnit());
		
		this.mover = mover;
		this.callback = callback;
		// The accepted range is symmetric around zero, so a max length of 200 allows -200 to 200.
		addValidator(new NumericMinMaxValidator(-SampleMover.getValidatorMaxLength(mover, Integer.MAX_VALUE).value, SampleMover.getValidatorMaxLength(mover, Integer.MAX_VALUE).value, "max length"));
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(BreezeTheme.getInstance().getPanelBackground());
		// Connection state is captured once at construction and is not tracked afterwards.
		boolean connected = mover.isConnected();
		RemoteSampleMoverSettings.MoverType moverType = HardwareRegistry.getInstance().getSampleMoverType();
		// Step for the arrow buttons is 1 for a rotation mover and 5 for any other type, and the
		// back button gets the negated value.
		int moverSteps = moverType.equals(RemoteSampleMoverSettings.MoverType.Rotation) ? 1 : 5;
		GridBagConstraints contraints = new GridBagConstraints();
		contraints.anchor = GridBagConstraints.CENTER;
		// Setting gridx to the count of components already added puts back, Move and next in
		// columns 0, 1 and 2.
		contraints.gridx = panel.getComponentCount();
		panel.add(backButton = createButton("<", -moverSteps, connected), contraints);
		contraints = new GridBagConstraints();
		contraints.gridx = panel.getComponentCount();
		contraints.insets = new Insets(0, 0, 0, 0);
		panel.add(moveButton = createButton("Move", 0, connected), contraints);
		contraints = new GridBagConstraints();
		contraints.gridx = panel.getComponentCount();
		contraints.insets = new Insets(0, 0, 0, 0);
		panel.add(nextButton = createButton(">", moverSteps, connected), contraints);
		
		getTextField().replaceCrossPanel(panel);
		if (listener != null) {
			addChangeListener(listener);
		}
	}
	
	private BreezeButton createButton(String text, int changeValue, boolean enabled) {
		BreezeButton button = new BreezeButton(text, null) {

			@Override
			protected void mouseEnteredLocal() {
				super.mouseEnteredLocal();
				if (isEnabled()) {
					setTextForeground(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
				}
			}

			@Override
			protected void mouseExitedLocal() {
				super.mouseExitedLocal();
				if (isEnabled()) {
					setTextForeground(BreezeTheme.getInstance().getLabelForeground());
				}
			}
			
		};
		button.addClickCallBack(() -> {
			// The Move button's text doubles as the running flag, so a click while it reads Stop
			// stops the move instead of starting one.
			if (moveButton.getText().equals("Stop")) {
				callback.stop();
				toggle(true);
				return;
			}
			// Enters the running state first, and each path below switches back: after the move
			// finishes, or at once when the limit check fails.
			toggle(false);
			if (changeValue != 0) {
				// The step is written into the field and triggers its listeners, so 12 with step 5
				// becomes 17 before moving, while Move (step 0) keeps the typed value.
				setTextAndTrigger(RtDataFormat.toString(getNumber() + changeValue));
			}
			// The target is captured before the thread starts, so later edits to the field don't
			// change it.
			float toPosition = getNumberFloat();
			if (mover.checkWithinLimits(BreezeFrame.getInstance(), BreezeType.Project.getColor(), toPosition)) {
				// Running the blocking move off the Swing thread keeps the UI able to handle the
				// Stop click, and the buttons are restored on the event thread once moveToPosition
				// returns.
				new Thread(() -> {
					callback.moveToPosition(toPosition);
					
					SwingUtilities.invokeLater(() -> {
						toggle(true);
					});
				}).start();
			} else {
				toggle(true);
			}
		});
		button.setOpaque(true);
		BreezeTheme theme = BreezeTheme.getInstance();
		button.setRoundedborder(false);
		// Multi-character labels get a 50 px width and single arrows 15 px, with the height fixed
		// at 28.
		int tw = text.length() > 1 ? 50 : 15;
		button.setPreferredSize(new Dimension(tw, 28));
		button.setMinimumSize(new Dimension(tw, 28));
		if (enabled) {
			button.setBackground(theme.getDialogBackground());
			button.setTextForeground(theme.getLabelForeground());
		} else {
			button.setDisabledBackground(theme.getSettingPanelBackground());
			button.setTextForeground(theme.getLabelForegroundMoreDifuse());
		}
		button.setEnabled(enabled);
		button.setTextFont(new Font("Tahoma", Font.PLAIN, 14));
		return button;
	}

	
	/**
	 * Only the arrows are disabled while moving, and Move stays enabled with the text Stop so the
	 * move can be interrupted.
	 */
	private void toggle(boolean enable) {
		backButton.setEnabled(enable);
		moveButton.setText(enable ? "Move" : "Stop");
		nextButton.setEnabled(enable);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		backButton.setEnabled(enabled);
		moveButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
	}
	
	/**
	 * moveToPosition is called on a background thread, and the buttons re-enable as soon as it
	 * returns.
	 */
	public interface TrayCallback {
		void moveToPosition(float position);
		void stop();
	}
}
