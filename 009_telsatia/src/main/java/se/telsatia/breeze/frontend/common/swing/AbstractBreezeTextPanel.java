/*
 * Base for text input panels that keeps a baseline text, runs an ordered list of validators and
 * notifies change listeners when the text is committed. Subclasses own the real widget through
 * setTextInComponent and getText. setText records the baseline without notifying anyone, while
 * triggerChange compares against the baseline, validates, fires listeners and then moves the
 * baseline forward. On touchscreens, showKeyboard opens a BreezeKeyboard page bound to this panel,
 * and touchKeyboardInit wires that keyboard's add key back into triggerChange.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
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
     * Border in place before the first red highlight. It is saved once and put back when the text
     * validates again or a change is rolled back.
     */
    private Border originalBorder;
    private BreezeKeyboard keyboard;
    @Setter @Getter
    private JLabel label;
    private final List<TextActionEvent.TextActionListener> actionListenerList = new ArrayList<TextActionEvent.TextActionListener>();
    private final List<AbstractValidator> validatorList = new ArrayList<>();
    /**
     * Baseline text used for change detection and rollback. It is null until setText or a
     * successful triggerChange sets it, and while it is null every trigger counts as a change.
     */
    private String origText = null;
    @Getter @Setter
    private int layer = 1;
    /**
     * When false, hasChanged always reports a change, so listeners fire even if the text equals
     * the baseline.
     */
    @Setter
    private boolean checkTextChanged = true;

    public void addChangeListener(final TextActionEvent.TextActionListener textActionListener) {
        actionListenerList.add(textActionListener);
    }

    public void clearChangeListeners() {
        actionListenerList.clear();
    }

    public abstract void addDocumentListener(DocumentListener documentListener);

    public void addValidator(AbstractValidator validator) {
        validatorList.add(validator);
    }

    public int getCaretPosition() {
        return 0;
    }

    public Object getSelectedText() {
        return null;
    }

    public abstract String getText();

    /**
     * Needs a keyboard already set by showKeyboard or touchKeyboardInit, and closes it without
     * keeping the keyboard's text.
     */
    public void hideTouchKeyboard() {
        keyboard.closeWithoutSave();
    }

    public boolean isNumberField() {
        return false;
    }

    public abstract void removeDocumentListener(DocumentListener documentListener);

    public void replaceSelection(String selectedText) {
    }

    public abstract void requestFocusAndSelectAll();

    public void resetTouchKeyboard() {
        keyboard.closeWithoutSave();
        showKeyboard();
    }

    public void setCaretPosition(int position) {
    }

    /**
     * Adds a TextValidator without replacing earlier ones, so calling this twice leaves both in
     * the list.
     */
    public void setMinlength(int len) {
        addValidator(new TextValidator(len, isNumberField()));
    }

    protected abstract void setTextInComponent(String text);

    public void setFormatedNumber(double value) {
        this.setTextInComponent(NiceDataFormat.toString(value));
    }

    /**
     * Unlike setText, this leaves the baseline alone, so triggerChange sees a difference and
     * notifies listeners with fromUser false.
     */
    public void setTextAndTrigger(String text) {
        this.setTextInComponent(text);
        this.triggerChange(false);
    }

    /**
     * Sets the baseline without validating or notifying, so a later triggerChange on the same text
     * is skipped.
     */
    public void setText(String text) {
        this.setTextInComponent(text);
        this.origText = text;
    }

    public abstract boolean supportMultipleLines();

    public void touchKeyboardInit(BreezeKeyboard newKeyboard) {
        this.keyboard = newKeyboard;
        this.keyboard.setAddKeyVisible(addKeyVisible);
        // With the add key shown, earlier add-key listeners are removed so that repeated init does
        // not stack them. A click copies the keyboard text in, commits it as a non-user change and
        // reselects the field.
        if(addKeyVisible){
            keyboard.cleanUpAddKeyListener();

            keyboard.addAddKeyListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    setTextInComponent(keyboard.getText());
                    triggerChange(false);
                    requestFocusAndSelectAll();
                }                
            });
        } else{
            this.keyboard.useSetListener();
        }
    }

    /**
     * The first non-null result wins, so validators run in the order they were added. Null means
     * every validator accepted the text.
     */
    public ValidatorResult validateText(String newText) {
        for (AbstractValidator validator : validatorList) {
            ValidatorResult result = validator.validate(newText);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public void ClearValidators(){
        validatorList.clear();
    }

    protected void showKeyboard() {
        // Page colour comes from an enclosing EntryMainPanel, else from an enclosing
        // AbstractBreezeDialog, else it stays null. The window ancestor is cast to BreezeFrame, so
        // the panel must sit inside one. A new keyboard is built on every call.
        if (activekeyboard && BreezeFrame.touchscreen && this.isEnabled()) {
            BreezeFrame frame = (BreezeFrame) SwingUtilities.getWindowAncestor(this);
            EntryMainPanel main = (EntryMainPanel) SwingUtilities.getAncestorOfClass(EntryMainPanel.class, this);
            Color pagecolor = null;
            if (main != null) {
                pagecolor = main.getPageColor();
            } else {
                AbstractBreezeDialog dialog = (AbstractBreezeDialog) SwingUtilities
                        .getAncestorOfClass(AbstractBreezeDialog.class, this);
                if (dialog != null) {
                    pagecolor = dialog.getColor();
                }
            }

            this.keyboard = new BreezeKeyboard(frame, this, pagecolor);
            frame.addPage(keyboard);
        }
    }

    private boolean hasChanged() {
        if(!checkTextChanged || origText == null)
            return true;

        return !this.getText().equals(origText);
    }    

    public void setTextAndTriggerFocusLost(String text) { 
    } 

    public void triggerChange(final boolean fromUser) {
        triggerChange(fromUser, false);
    }

    /**
     * Returns empty when the change is skipped, otherwise the validator result, which is also
     * empty when the text is valid. A suggested value replaces both the text and the baseline. A
     * highlighting result paints a red border, shows the message as a tooltip and still notifies
     * listeners. Any other result restores the baseline and border and throws with the message.
     * For example, with baseline "5" and text "abc" rejected without highlighting, the field
     * reverts to "5" and no listener runs.
     */
    public Optional<ValidatorResult> triggerChange(final boolean fromUser, final boolean forceTrigger) {
       if(!hasChanged() && !forceTrigger)
           return Optional.empty();

       ValidatorResult result = validateText(this.getText());
       if(result != null){
           if(result.getSuggestedValue() != null){
               setText(result.getSuggestedValue());
            }
            else if(result.useBorderHighlighting()){
                if(originalBorder == null)
                    originalBorder = getBorder();
                setBorder(BorderFactory.createLineBorder(Color.RED));
                setToolTipText(result.getResult());
            }
            else{
                setText(origText);

                if(originalBorder != null)
                    setBorder(originalBorder);

                throw new RuntimeException(result.getResult());
            }
        }
        else if(originalBorder != null) {
            setBorder(originalBorder);
            setToolTipText(null);
        }

        final TextActionEvent event = new TextActionEvent(this, fromUser, getText());
        event.setValidatorResult(result);
        try{
            for (TextActionEvent.TextActionListener listener : actionListenerList) {
                listener.actionPerformed(event);
            }

            // The baseline advances only after every listener has succeeded. An exception from a
            // listener reverts the text and border and is rethrown.
            this.origText = this.getText();
        } catch(Exception ex){
            setText(origText);

            if(originalBorder != null)
                setBorder(originalBorder);

            throw ex;
        }

        return Optional.ofNullable(result);
    }
}
