package se.telsatia.breeze.frontend.common.swing.validator;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import se.telsatia.breeze.frontend.common.swing.AbstractBreezeTextPanel;

/**
 * Validates the text of a document against the validators of a text panel on every change, and
 * reports the result: null when the text passes.
 */
public abstract class AbstractValidatorDocumentListener implements DocumentListener {
    private final AbstractBreezeTextPanel textPanel;

    public AbstractValidatorDocumentListener(AbstractBreezeTextPanel textPanel) {
        this.textPanel = textPanel;
    }

    /**
     * Called on every insert, remove and attribute change, with null when the text passes.
     */
    public abstract void validationResult(ValidatorResult validationResult);

    @Override
    public void insertUpdate(DocumentEvent e) {
        validate(e.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        validate(e.getDocument());
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Attribute changes leave the text as it was, yet it is validated and reported again.
        validate(e.getDocument());
    }

    private void validate(Document document) {
        try {
            // The whole text is validated each time, not only the changed part.
            validationResult(textPanel.validateText(document.getText(0, document.getLength())));
        } catch (BadLocationException e) {
            // Offset 0 with the document's own length is always in range, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
