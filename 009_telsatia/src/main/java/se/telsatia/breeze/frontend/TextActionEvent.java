/*
 * Wraps a text panel's text in an action event, with the panel as source, a flag for whether the
 * event came from losing focus, and a settable validation result. Listeners receive it through the
 * nested single-method listener interface, and getters convert the stored text into numbers or a
 * file when asked.
 */
package se.telsatia.breeze.frontend;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.EventListener;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.swing.AbstractBreezeTextPanel;
import se.telsatia.breeze.frontend.common.swing.validator.ValidatorResult;
import se.telsatia.breeze.util.FileFromAbsolutePath;

/**
 * Wrapper of {@link ActionEvent} that carries the text of the panel together
 * with the panel itself as source.
 */
@Getter
public class TextActionEvent extends ActionEvent {
	private final String text;
	private final boolean isFocusLost;
	@Setter
	private ValidatorResult validatorResult;

    public TextActionEvent(AbstractBreezeTextPanel source, boolean focusLost, String text) {
        super(source, 1, "");
        this.text = text;
        this.isFocusLost = focusLost;
    }

	public float getValueFloat() {
		return RtDataFormat.toNumberFloat(text);
	}
	public double getValue() {
		return RtDataFormat.toNumber(text);
	}

	public int getValueInt() {
		// Truncates toward zero the double from getValue, so for example 3.9 becomes 3.
		return (int) getValue();
	}

	public File getFile() {
		return new FileFromAbsolutePath(text).fileOrNull();
	}

	public AbstractBreezeTextPanel getTextPanel() {
		// The cast holds because the only constructor takes an AbstractBreezeTextPanel as source.
		return (AbstractBreezeTextPanel) super.getSource();
	}

	@Override
	public String getActionCommand() {
		return super.getActionCommand();
	}

    /**
     * Generic textfieldlistener.
     */
	public interface TextActionListener extends EventListener {
		void actionPerformed(TextActionEvent textActionEvent);
	}
}
