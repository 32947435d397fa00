/*
 * Base text-entry panel that keeps the last accepted text, runs its validators when the text is
 * committed, and notifies registered listeners only when the text differs from that accepted
 * value. Subclasses supply the real component through the abstract text and document-listener
 * methods. On touchscreens it opens a keyboard page in the frame, and the keyboard's add key
 * pushes its text back through triggerChange. A failed check highlights the border in red, applies
 * a suggested value, or restores the last accepted text and throws.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentListener;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.TextActionEvent.TextActionListener;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidator;
import se.telsatia.breeze.frontend.common.swing.validator.TextValidator;
import se.telsatia.breeze.frontend.common.swing.validator.ValidatorResult;
import se.telsatia.map.common.NiceDataFormat;

public abstract class AbstractBreezeTextPanel extends JPanel {
	@Setter
	@Getter
	private boolean activekeyboard = true;
	@Setter
	@Getter
	private boolean addKeyVisible = false;
	/**
	 * Saved the first time a red highlight is applied, so that later valid input can put the
	 * border back; stays null until then.
	 */
	private Border originalBorder;
	private BreezeKeyboard km;
	@Setter
	@Getter
	private JLabel label;
	private final List<TextActionListener> actionListenerList = new ArrayList<>();
	private final List<AbstractValidator> validatorList = new ArrayList<>();
	/**
	 * Last accepted text; while null, hasChanged reports every trigger as a change.
	 */
	private String origText = null;
	@Setter
	@Getter
	private int layer = 1;
	@Setter
	private boolean checkTextChanged = true;

	/**
	 * Add change listener to TextField.
	 */
	public void addChangeListener(TextActionListener ch) {
		this.actionListenerList.add(ch);
	}

	public void clearChangeListeners() {
		this.actionListenerList.clear();
	}

	public abstract void addDocumentListener(DocumentListener ch);

	public void addValidator(AbstractValidator validator) {
		this.validatorList.add(validator);
	}

	public int getCaretPosition() {
		return 0;
	}

	public Object getSelectedText() {
		return null;
	}

	public abstract String getText();

	/**
	 * km must already be set by touchKeyboardInit or showKeyboard.
	 */
	public void hideTouchKeyboard() {
		km.closeWithoutSave();
	}

	public boolean isNumberField() {
		return false;
	}

	public abstract void removeDocumentListener(DocumentListener ch);

	public void replaceSelection(String text) {

	}

	public abstract void requestFocusAndSelectAll();

	/**
	 * The replacement keyboard opens only if showKeyboard's touchscreen, enabled and
	 * active-keyboard conditions hold.
	 */
	public void resetTouchKeyboard() {
		km.closeWithoutSave();
		showKeyboard();
	}

	public void setCaretPosition(int pos) {

	}

	public void setMinlength(int minLength) {
		this.addValidator(new TextValidator(minLength, isNumberField()));
	}

	protected abstract void setTextInComponent(String text);

	public void setFormatedNumber(double text) {
		setTextInComponent(NiceDataFormat.toString(text));
	}

	/**
	 * The baseline is left as it was, so triggerChange compares the new text against the
	 * previously accepted one.
	 */
	public void setTextAndTrigger(String text) {
		setTextInComponent(text);
		triggerChange(false);
	}

	/**
	 * Also resets the baseline, so a following non-forced triggerChange sees no change and returns
	 * empty.
	 */
	public void setText(String text) {
		this.setTextInComponent(text);
		origText = text;
	}

	public abstract boolean supportMultipleLines();

	/**
	 * With the add key shown, its click commits the keyboard text; otherwise the keyboard is
	 * switched to its set-listener mode.
	 */
	public void touchKeyboardInit(BreezeKeyboard km) {
		this.km = km;
		this.km.setAddKeyVisible(addKeyVisible);
		if (addKeyVisible) {
			km.cleanUpAddKeyListener();
			km.addAddKeyListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The keyboard text is placed in the component without touching origText, so
					// the following triggerChange validates and notifies when the text differs.
					setTextInComponent(AbstractBreezeTextPanel.this.km.getText());
					triggerChange(false);
					requestFocusAndSelectAll();
				}
			});
		} else {
			km.useSetListener();
		}
	}

	/**
	 * Validates the String text
	 *
	 * @param text
	 * @return the first validator result, or null if the text is ok.
	 */
	public ValidatorResult validateText(String text) {
		// Validators run in the order they were added and the first non-null result wins.
		for (AbstractValidator v : validatorList) {
			ValidatorResult res = v.validate(text);
			if (res != null)
				return res;
		}
		return null;
	}

	public void ClearValidators() {
		this.validatorList.clear();
	}

	protected void showKeyboard() {
		if (activekeyboard && BreezeFrame.touchscreen && this.isEnabled()) {
			// The window ancestor is cast to BreezeFrame; the keyboard colour comes from an
			// enclosing EntryMainPanel, else from an enclosing dialog, else stays null.
			BreezeFrame frame = (BreezeFrame) (SwingUtilities.getWindowAncestor(this));
			EntryMainPanel em = (EntryMainPanel) SwingUtilities.getAncestorOfClass(EntryMainPanel.class, this);
			Color color = null;
			if (em != null) {
				color = em.getPageColor();
			} else {
				AbstractBreezeDialog bd = (AbstractBreezeDialog) SwingUtilities.getAncestorOfClass(AbstractBreezeDialog.class, this);
				if (bd != null)
					color = bd.getColor();
			}
			km = new BreezeKeyboard(frame, this, color);
			frame.addPage(km);
		}
	}

	private boolean hasChanged() {
		if (!checkTextChanged || origText == null)
			return true;
		return !getText().equals(origText);
	}

	public void setTextAndTriggerFocusLost(String string) {
	}

	public void triggerChange(boolean focusLost) {
		triggerChange(focusLost, false);
	}

	public Optional<ValidatorResult> triggerChange(boolean focusLost, boolean force) {
		// force skips the change check so validation and listeners run even for unchanged text.
		if (!hasChanged() && !force)
			return Optional.empty();
		ValidatorResult result = null;
		result = this.validateText(getText());
		if (result != null) {
			// Has result
			if (result.getSuggestedValue() != null) {
				// setText also makes the suggested value the baseline, so listeners receive the
				// corrected text.
				setText(result.getSuggestedValue());
				if (originalBorder != null) {
					setBorder(originalBorder);
					setToolTipText(null);
				}
			} else {
				if (result.useBorderHighlighting()) {
					if (originalBorder == null)
						originalBorder = getBorder();
					setBorder(BorderFactory.createLineBorder(Color.RED));
					setToolTipText(result.getResult());
					// Returns before any listener runs and leaves the baseline alone, so the next
					// trigger validates again.
					return Optional.of(result);
				} else {
					// The text reverts to the last accepted value and the validator message is
					// raised as an exception.
					setText(origText);
					if (originalBorder != null)
						setBorder(originalBorder);
					throw new RuntimeException(result.getResult());
				}
			}
		} else {
			if (originalBorder != null) {
				setBorder(originalBorder);
				setToolTipText(null);
			}
		}
		var event = new TextActionEvent(this, focusLost, getText());
		event.setValidatorResult(result);
		try {
			for (TextActionListener listener : actionListenerList) {
				listener.actionPerformed(event);
			}
			// The baseline advances only after every listener succeeds; a listener exception
			// reverts text and border and is rethrown.
			origText = getText();
		} catch (Exception e) {
			setText(origText);
			if (originalBorder != null)
				setBorder(originalBorder);
			throw e;
		}
		return Optional.ofNullable(result);
	}

	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		// Painting the border after the children keeps it visible over child components that fill
		// the panel.
		this.paintBorder(g);
	}
}
