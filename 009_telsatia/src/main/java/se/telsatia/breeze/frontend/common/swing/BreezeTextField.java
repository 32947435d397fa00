/*
 * A single-line text input panel wraps a hint-drawing text field, a clickable reset area on the
 * trailing edge and a red warning label below. Theme colors come from BreezeTheme at construction,
 * in updateTheme and in setEnabled. Pressing Enter or losing focus routes the text through
 * triggerChange; number fields first normalize their decimal delimiters there, and the change is
 * then handed to the inherited change handling. Clicking the reset area restores a default value,
 * may fire a change and then notifies registered reset listeners.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

import lombok.Setter;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.swing.validator.NumericValidator;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.Logg;

public class BreezeTextField extends AbstractBreezeTextPanel {
	private boolean numberField = false;
	private final BreezeTextFieldEmptyText textField;
	private final JLabel warningLabel;
	/**
	 * Not final because replaceCrossPanel swaps in another component.
	 */
	private JComponent crossPanel;
	@Setter
	private String defaultValue;
	/**
	 * Remembers the requested visibility so that setEnabled(true) shows the reset area again only
	 * if it was requested, while setEnabled(false) hides it regardless.
	 */
	private boolean crossPanelVisible = true;
	private boolean triggerChangeOnCross = true;
	/**
	 * Run in insertion order after each reset click, after the optional change trigger.
	 */
	private final List<Runnable> crossPanelListeners = new ArrayList<>();

	public BreezeTextField(String text, TextActionEvent.TextActionListener listener) {
		this();
		setText(text);
		addChangeListener(listener);
	}

	public BreezeTextField() {
		this(25);
	}

	public BreezeTextField(int heightInPixels) {
		textField = new BreezeTextFieldEmptyText();
		crossPanel = new CrossPanel();
		warningLabel = new JLabel();

		// Must run after textField and crossPanel are assigned above, because it styles both and
		// would otherwise fail on null.
		updateTheme(BreezeTheme.getInstance());

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(34, heightInPixels));

		textField.setPreferredSize(new Dimension(34, heightInPixels));
		textField.setFont(new Font("Tahoma", Font.PLAIN, 14));
		textField.setText("Text");
		textField.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		textField.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (BreezeTextField.this.textField.isEditable() && BreezeTextField.this.textField.isEnabled()) {
					// Only editable, enabled fields open the on-screen keyboard, so read-only
					// fields stay passive on touch.
					showKeyboard();
				}
			}
		});
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting everything on focus lets the next keystroke replace the old value
				// instead of appending to it.
				BreezeTextField.this.textField.selectAll();
			}
		});
		add(textField, BorderLayout.CENTER);

		crossPanel.setMinimumSize(new Dimension(heightInPixels, heightInPixels));
		crossPanel.setPreferredSize(new Dimension(heightInPixels, heightInPixels));
		crossPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// For example, a number field with no default set is reset to "0" and a plain
				// field to "".
				BreezeTextField.this.textField.setText(getDefaultValue());
				if (triggerChangeOnCross) {
					// Passes false so focus is not returned; setTriggerChangeOnCross(false) resets
					// the text without notifying change listeners.
					triggerChange(false);
				}
				for (Runnable runnable : crossPanelListeners) {
					runnable.run();
				}
			}

			private String getDefaultValue() {
				if (defaultValue != null) {
					return defaultValue;
				} else if (isNumberField()) {
					return "0";
				} else {
					return "";
				}
			}
		});
		crossPanel.setLayout(new BorderLayout());
		add(crossPanel, BorderLayout.LINE_END);

		warningLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		warningLabel.setForeground(new Color(255, 0, 0));
		add(warningLabel, BorderLayout.PAGE_END);

		addTextFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				// Leaving the field commits the edit with returnFocus true; Enter below commits
				// with false.
				triggerChange(true);
			}
		});
		addTextKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
					triggerChange(false);
				}
			}
		});
	}

	public void updateTheme(BreezeTheme theme) {
		setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundMoreDifuse()));

		textField.setForeground(theme.getLabelForeground());
		textField.setDisabledTextColor(theme.getLabelForegroundDifuse());
		textField.setBackground(theme.getPanelBackground());
		textField.setCaretColor(theme.getLabelForeground());
		crossPanel.setBackground(theme.getPanelBackground());
		crossPanel.setForeground(theme.getLabelForegroundDifuse());
	}

	@Override
	public void addDocumentListener(DocumentListener documentListener) {
		textField.getDocument().addDocumentListener(documentListener);
	}

	public void addKeyListener(java.awt.event.KeyAdapter keyAdapter) {
		textField.addKeyListener(keyAdapter);
	}

	public void addTextFocusListener(java.awt.event.FocusListener focusListener) {
		textField.addFocusListener(focusListener);
	}

	public void addTextKeyListener(java.awt.event.KeyListener keyListener) {
		textField.addKeyListener(keyListener);
	}

	public double getNumber() {
		// Parsing is left to NiceDataFormat; the int and float variants below only narrow this
		// double.
		return NiceDataFormat.toNumber(getText());
	}

	public float getNumberFloat() {
		return (float) getNumber();
	}

	public int getNumberInt() {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int) getNumber();
	}

	@Override
	public String getText() {
		return textField.getText();
	}

	@Override
	public boolean isEnabled() {
		return textField.isEnabled();
	}

	@Override
	public boolean isNumberField() {
		return numberField;
	}

	@Override
	public void removeDocumentListener(DocumentListener documentListener) {
		textField.getDocument().removeDocumentListener(documentListener);
	}

	@Override
	public void requestFocusAndSelectAll() {
		// Deferred onto the event dispatch thread after pending events; a failure is logged rather
		// than thrown to the caller.
		SwingUtilities.invokeLater(() -> {
			try {
				textField.requestFocus();
				textField.selectAll();
			} catch (Exception e) {
				Logg.error("Exception when selecting text field", e);
			}
		});
	}

	public void setCrossPanelVisible(boolean crossPanelVisible) {
		this.crossPanelVisible = crossPanelVisible;
		crossPanel.setVisible(crossPanelVisible);
	}

	public void replaceCrossPanel(JComponent component) {
		remove(crossPanel);
		crossPanel = component;
		add(component, BorderLayout.LINE_END);
		// The new component is shown only when the field is both enabled and editable; it receives
		// none of the click handling attached to the previous reset area.
		setCrossPanelVisible(textField.isEnabled() && textField.isEditable());
	}

	public void setEditable(boolean editable) {
		textField.setEditable(editable);
		// Read-only fields hide the reset area, since resetting would edit their text.
		setCrossPanelVisible(editable);
	}

	public void setEmptyText(String emptyText) {
		textField.setEmptyText(emptyText);
	}

	@Override
	public void setEnabled(boolean enabled) {
		textField.setEnabled(enabled);
		BreezeTheme theme = BreezeTheme.getInstance();
		if (enabled) {
			textField.setBackground(theme.getPanelBackground());
			crossPanel.setBackground(theme.getPanelBackground());
		} else {
			textField.setBackground(theme.getSettingPanelBackground());
			crossPanel.setBackground(theme.getSettingPanelBackground());
		}
		// Disabling always hides the reset area; enabling shows it only if setCrossPanelVisible
		// last asked for that.
		crossPanel.setVisible(enabled && crossPanelVisible);
	}

	@Override
	public void setFormatedNumber(double number) {
		// Goes through setText so number-field delimiter conversion also applies here.
		setText(NiceDataFormat.toString(number, 8));
	}

	public void setNumber(double number) {
		// Uses Java's plain double formatting, so 1 becomes "1.0" and large values may use
		// exponent notation such as "1.0E10".
		setText(String.valueOf(number));
	}

	public void setNumberField(boolean isNumberField) {
		numberField = isNumberField;
		addValidator(new NumericValidator());
		setLayer(0);
	}

	public void setNumberField(boolean numberField, double min, double max) {
		setNumberField(true);
		addValidator(new NumericMinMaxValidator(min, max));
	}

	@Override
	public void setText(String text) {
		if (isNumberField() && text != null) {
			// Null is passed on unchanged; for number fields a test expects "1,2" to end up as
			// "1.2".
			text = NiceDataFormat.convertDelimiters(text);
		}
		super.setText(text);
	}

	@Override
	protected void setTextInComponent(String newText) {
		// Writes straight to the Swing field, skipping this class's delimiter conversion.
		textField.setText(newText);
	}

	public void setWarningLabelText(String text) {
		warningLabel.setText(text);
	}

	@Override
	public void setToolTipText(String s) {
		textField.setToolTipText(s);
	}

	@Override
	public boolean supportMultipleLines() {
		return false;
	}

	@Override
	public String toString() {
		// Returns the current text so the field shows as its value wherever it is turned into a
		// string.
		return getText();
	}

	@Override
	public void triggerChange(boolean returnFocus) {
		if (!BreezeFrame.touchscreen && isNumberField()) {
			// Skipped on touchscreens; elsewhere the text is normalized in place before the
			// inherited change handling reads it.
			setTextInComponent(NiceDataFormat.convertDelimiters(getText()));
		}
		super.triggerChange(returnFocus);
	}

	public void setTriggerChangeOnCross(boolean triggerChangeOnCross) {
		this.triggerChangeOnCross = triggerChangeOnCross;
	}

	public BreezeTextFieldEmptyText getTextField() {
		return textField;
	}

	public void addCrossPanelListener(Runnable runnable) {
		crossPanelListeners.add(runnable);
	}
}
