/*
 * Shows an on-screen keyboard dialog that edits a copy of one text panel's text and writes it back
 * only when that panel's validator accepts it. The constructor builds the layout, binds the first
 * target through setTarget and collects the visible, enabled related input fields that Prev and
 * Next cycle through. A document listener built around the current target fills or clears the
 * warning label as the text changes. Saving runs on close(), on a press in the transparent area
 * above the keyboard, on Enter in a single-line field and before every switch of target. A failed
 * save keeps the dialog open and blinks the warning.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidatorDocumentListener;
import se.telsatia.breeze.frontend.common.swing.validator.ValidatorResult;
import se.telsatia.breeze.frontend.common.util.PanelUtils;
import se.telsatia.breeze.frontend.common.virtualkeyboard.gui.PanelVirtualKeyboardReal;
import se.telsatia.map.common.SwingTimer;

public class BreezeKeyboard extends AbstractBreezeDialog {

    /**
     * Panel whose text is being edited. setTarget replaces it when Prev or Next moves on, and
     * close() writes back to it and refocuses it.
     */
    private AbstractBreezeTextPanel targetTextComponent;
    /**
     * Cycle order for Prev and Next: the related input fields of the first target, with hidden or
     * disabled ones removed once at construction.
     */
    private final List<AbstractBreezeTextPanel> relatedBreezeTextComponents;
    /**
     * Listener currently attached to the text area's document, kept so setTarget can detach it
     * before attaching one for the next target.
     */
    private AbstractValidatorDocumentListener validatorDocumentListener;
    /**
     * Only checked for presence, to decide whether cleanUpAddKeyListener must clear the keyboard's
     * context-key listeners.
     */
    private MouseAdapter contextListener;
    /**
     * Copied from the current target in setTarget.
     */
    private boolean isNumberField = false;

    /**
     * Blink timer, created on the first failed save and reused afterwards.
     */
    private SwingTimer swingTimer = null;
    /**
     * Tick counter of the blink: even values paint white on red, odd values restore red text. It
     * is reset to 0 on each failed save.
     */
    private int warningblink = 0;


    public BreezeKeyboard() {
        this(null, null, null);
    }

    /**
     * initComponents runs first so the rest can style and wire the fields it creates. The target
     * component must be given, since its layer, line mode, label and text are read here.
     */
    public BreezeKeyboard(BreezeFrame breezeFrame, AbstractBreezeTextPanel breezeTextComponent, Color panelColor) {
        super(breezeFrame, panelColor);
        initComponents();
        textArea.setActivekeyboard(false);
        panelVirtualKeyboardReal1.setLayer(breezeTextComponent.getLayer());
        Color keyboardBgColor = Color.lightGray;

        panelVirtualKeyboardReal1.setColor(panelColor);
        panelVirtualKeyboardReal1.setBackground(keyboardBgColor);
        bottomPanel.setBackground(keyboardBgColor);
        textPanel.setBackground(keyboardBgColor);

        // === Sets the font on all buttons ===
        Font buttonFont = new JButton().getFont(); // Not used to set buttons directly since that is done in panelVirtualKeyboard.
        // Only the name and style of the default button font are kept; the size is fixed at 24.
        panelVirtualKeyboardReal1.setButtonFont(
                new Font(buttonFont.getName(), buttonFont.getStyle(), 24));
        // ====================================

        boolean multipleLines = breezeTextComponent.supportMultipleLines();
        // Single-line targets get a one-row area and no Enter key, since Enter in such a field
        // saves and closes instead (see textAreaKeyPressed).
        panelVirtualKeyboardReal1.showEnter(multipleLines);
        textArea.setRows(multipleLines ? 4 : 1);


        // The keyboard types into the dialog's own text area, not into the target, so nothing
        // reaches the target until a save passes validation.
        panelVirtualKeyboardReal1.setBreezeKeyboard(this);
        panelVirtualKeyboardReal1.setTextComponent(textArea);

        keyboardPanel.add(panelVirtualKeyboardReal1);

        // Clears the placeholder text set in initComponents; the validator listener fills it
        // later.
        warningLabel.setText("");

        // Loads label and text, attaches the validator listener and calls the target's
        // touchKeyboardInit with this dialog.
        setTarget(breezeTextComponent);

        // Without a panel colour the buttons keep their default colours.
        if (panelColor != null) {
            prevButton.setBackground(panelColor);
            prevButton.setBorderColor(panelColor);
            nextButton.setBackground(panelColor);
            nextButton.setBorderColor(panelColor);
        }
        // The keyboard always gets a Swedish locale, whatever the system default is.
        Locale localeSvSE = Locale.of("sv");
        panelVirtualKeyboardReal1.setLocaleL(localeSvSE);

        // Related fields are looked up from the first target only and then filtered in place.
        relatedBreezeTextComponents = PanelUtils.findAllRelatedInputfields(breezeTextComponent);
        removeInactiveComponents(relatedBreezeTextComponents);

        // With one field or none left there is nothing to switch to, so Prev and Next are hidden.
        boolean multipleComponents = relatedBreezeTextComponents.size() > 1;
        prevButton.setVisible(multipleComponents);
        nextButton.setVisible(multipleComponents);

    }

    /**
     * Registers a mouse listener on the keyboard's context key and remembers it so
     * cleanUpAddKeyListener knows one was set.
     */
    public void addAddKeyListener(MouseAdapter keyListener) {
        this.contextListener = keyListener;
        panelVirtualKeyboardReal1.addContextKeyListener(keyListener);
    }

    /**
     * Clears the keyboard's context-key listeners only if one was registered here; contextListener
     * itself is left as it is.
     */
    public void cleanUpAddKeyListener() {
        if (contextListener != null)
            panelVirtualKeyboardReal1.clearContextKeyListener();
    }

    /**
     * Returns false and stays open with a blinking warning when the target rejects the text.
     * Otherwise it closes through the base dialog and moves focus back to the target with its text
     * selected.
     */
    public boolean close() {
        boolean success = saveTextAndValidate();
        if (!success) {
            showFailedSavePopup();
            return false;
        }

        close(false, null);
        targetTextComponent.requestFocusAndSelectAll();
        return true;
    }

    /**
     * Closes without touching the target, so text typed since the last save is dropped.
     */
    public void closeWithoutSave() {
        close(false, null);
    }

    public String getText() {
        return textArea.getText();
    }

    public boolean isAddKeyVisible() {
        return panelVirtualKeyboardReal1.isAddKeyVisible();
    }

    public boolean isNumberField() {
        return isNumberField;
    }


    /**
     * The target's validator returns null for accepted text and a result object otherwise. Only
     * accepted text is written with setTextAndTrigger, so a rejected edit leaves the target
     * unchanged.
     */
    public boolean saveTextAndValidate() {
        String text = textArea.getText();
        ValidatorResult validationResult = targetTextComponent.validateText(text);
        if (validationResult != null) { // Failed validation
            return false;
        }
        targetTextComponent.setTextAndTrigger(text);
        return true;
    }

    public void setAddKeyVisible(boolean visible) {
        panelVirtualKeyboardReal1.setAddKeyVisible(visible);

    }

    /**
     * Replaces any earlier context-key listener with one that saves and closes on click, so the
     * context key behaves like close().
     */
    public void useSetListener() {
        cleanUpAddKeyListener();
        contextListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                close();
            }
        };
        addAddKeyListener(contextListener);
    }

    /**
     * Builds the layout. A transparent panel takes all spare space at the top, and below it the
     * bottom panel holds the text panel (label, Prev, the scrolling text area, Next, warning)
     * above the virtual keyboard. The placeholder texts and the four rows set here are overwritten
     * by the constructor and setTarget.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        seeThroughClosePanel = new JPanel();
        bottomPanel = new JPanel();
        textPanel = new JPanel();
        jScrollPane1 = new BreezeScrollPane();
        textArea = new BreezeTextArea();
        label = new JLabel();
        warningLabel = new JLabel();
        prevPanel = new JPanel();
        prevButton = new BreezeButton();
        nextPanel = new JPanel();
        nextButton = new BreezeButton();
        keyboardPanel = new JPanel();
        panelVirtualKeyboardReal1 = new PanelVirtualKeyboardReal();

        setLayout(new GridBagLayout());

        // Transparent and weighted 1 both ways, so it fills the area above the keyboard; a press
        // there saves and closes via close().
        seeThroughClosePanel.setOpaque(false);
        seeThroughClosePanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                seeThroughClosePanelMousePressed(evt);
            }
        });

        seeThroughClosePanel.setLayout(new BorderLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(seeThroughClosePanel, gridBagConstraints);

        bottomPanel.setLayout(new GridBagLayout());

        textPanel.setLayout(new GridBagLayout());

        jScrollPane1.setPreferredSize(new Dimension(306, 100));

        textArea.setColumns(20);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 18)); // NOI18N
        textArea.setRows(4);
        textArea.setText("Text");
        textArea.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                textAreaKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(textArea);

        // Text panel grid: row 0 holds the label in column 1, row 1 holds Prev, the text area and
        // Next in columns 0 to 2, and row 2 holds the warning across all columns.
        GridBagConstraints gridBagConstraints_2_2 = new GridBagConstraints();
        gridBagConstraints_2_2.gridx = 1;
        gridBagConstraints_2_2.gridy = 1;
        gridBagConstraints_2_2.fill = GridBagConstraints.BOTH;
        gridBagConstraints_2_2.weightx = 1.0;
        gridBagConstraints_2_2.weighty = 1.0;
        gridBagConstraints_2_2.insets = new Insets(6, 0, 0, 0);
        textPanel.add(jScrollPane1, gridBagConstraints_2_2);

        label.setFont(new Font("Tahoma", Font.PLAIN, 24));
        label.setForeground(new Color(51, 51, 51));
        label.setText("Label");
        GridBagConstraints gridBagConstraints_1_2 = new GridBagConstraints();
        gridBagConstraints_1_2.gridx = 1;
        gridBagConstraints_1_2.gridy = 0;
        gridBagConstraints_1_2.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_1_2.insets = new Insets(20, 0, 0, 0);
        textPanel.add(label, gridBagConstraints_1_2);

        warningLabel.setFont(new Font("Tahoma", Font.PLAIN, 18)); // NOI18N
        warningLabel.setForeground(new Color(255, 0, 0));
        warningLabel.setText("WarningLabel");
        GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
        gridBagConstraints_2.gridx = 0;
        gridBagConstraints_2.gridy = 2;
        gridBagConstraints_2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints_2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_2.insets = new Insets(6, 20, 0, 20);
        textPanel.add(warningLabel, gridBagConstraints_2);

        prevPanel.setOpaque(false);
        prevPanel.setPreferredSize(new Dimension(110, 54));
        prevPanel.setLayout(new BorderLayout());

        prevButton.setIcon(new ImageIcon(getClass().getResource("/images/back2.png"))); // NOI18N
        prevButton.setText("Prev");
        prevButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                prevButtonMouseClicked(evt);
            }
        });
        prevPanel.add(prevButton, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
        gridBagConstraints_1.gridx = 0;
        gridBagConstraints_1.gridy = 1;
        gridBagConstraints_1.insets = new Insets(0, 20, 0, 20);
        textPanel.add(prevPanel, gridBagConstraints_1);

        nextPanel.setOpaque(false);
        nextPanel.setPreferredSize(new Dimension(110, 54));
        nextPanel.setLayout(new BorderLayout());

        nextButton.setIcon(new ImageIcon(getClass().getResource("/images/next2.png"))); // NOI18N
        nextButton.setText("Next");
        nextButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                nextButtonMouseClicked(evt);
            }
        });
        nextPanel.add(nextButton, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints_1_1 = new GridBagConstraints();
        gridBagConstraints_1_1.gridx = 2;
        gridBagConstraints_1_1.gridy = 1;
        gridBagConstraints_1_1.insets = new Insets(0, 20, 0, 20);
        textPanel.add(nextPanel, gridBagConstraints_1_1);

        // The default relative position puts the text panel in row 0, above the keyboard panel in
        // row 1.
        GridBagConstraints gridBagConstraints_0_1 = new GridBagConstraints();
        gridBagConstraints_0_1.fill = GridBagConstraints.HORIZONTAL;

        bottomPanel.add(textPanel, gridBagConstraints_0_1);

        keyboardPanel.setLayout(new BorderLayout());

        panelVirtualKeyboardReal1.setPreferredSize(new Dimension(818, 400));
        keyboardPanel.add(panelVirtualKeyboardReal1, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints_1_0 = new GridBagConstraints();
        gridBagConstraints_1_0.gridx = 0;
        gridBagConstraints_1_0.gridy = 1;
        gridBagConstraints_1_0.fill = GridBagConstraints.BOTH;
        gridBagConstraints_1_0.weightx = 1.0;
        gridBagConstraints_1_0.weighty = 1.0;
        gridBagConstraints_1_0.insets = new Insets(20, 6, 12, 6);
        bottomPanel.add(keyboardPanel, gridBagConstraints_1_0);

        // The bottom panel sits in row 1 under the close panel, keeps its preferred height and is
        // anchored to the bottom.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        add(bottomPanel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    
    private void nextButtonMouseClicked(MouseEvent e) {
        switchTargetTextComponent(true); // Select next component. 
    }

    
    private void prevButtonMouseClicked(MouseEvent e) {
        switchTargetTextComponent(false); // Select previous component. 
    }

    /**
     * Removes hidden or disabled fields from the given list in place and returns the same list. An
     * unmodifiable list would make iterator.remove throw.
     */
    private List<AbstractBreezeTextPanel> removeInactiveComponents(List<AbstractBreezeTextPanel> relatedComps) {
        Iterator<AbstractBreezeTextPanel> iterator = relatedComps.iterator();
        while (iterator.hasNext()) {
            AbstractBreezeTextPanel breezeTextPanel = iterator.next();
            if (!breezeTextPanel.isVisible() || !breezeTextPanel.isEnabled()) {
                iterator.remove();
            }
        }
        return relatedComps;
    }


    /**
     * Focus and selection are deferred with invokeLater so they run after the events being handled
     * now, such as the text change just made.
     */
    private void requestFocusAndSelectAll() {
        SwingUtilities.invokeLater(() -> {
            textArea.requestFocusAndSelectAll();
        });
    }

    private void seeThroughClosePanelMousePressed(MouseEvent e) {
        close();
    }

    /**
     * A target without a label clears the heading rather than keeping the previous field's text.
     */
    private void setLabelTextFromLabel(JLabel label) {
        this.label.setText(label == null ? "" : label.getText());
    }


    /**
     * Switches editing to another panel. The old validator listener is removed and the new text is
     * loaded before the new listener is attached, so loading does not trigger validation and old
     * listeners never report on the new field.
     */
    private void setTarget(AbstractBreezeTextPanel breezeTextComponent) {
        if (validatorDocumentListener != null)
            textArea.getDocument().removeDocumentListener(validatorDocumentListener);

        setLabelTextFromLabel(breezeTextComponent.getLabel());
        textArea.setText(breezeTextComponent.getText());
        requestFocusAndSelectAll();


        targetTextComponent = breezeTextComponent;

        validatorDocumentListener = new AbstractValidatorDocumentListener(breezeTextComponent) {
            @Override
            public void validationResult(ValidatorResult validationResult) {
                // A non-null result carries the message to show; null means the text is accepted,
                // so the warning is cleared.
                if (validationResult != null) {
                    warningLabel.setText(validationResult.getResult());
                } else {
                    warningLabel.setText("");
                }
            }
        };
        textArea.getDocument().addDocumentListener(validatorDocumentListener);
        isNumberField = breezeTextComponent.isNumberField();

        breezeTextComponent.touchKeyboardInit(this);
    }

    /**
     * Starts or restarts a blink of the warning label. Resetting the counter here lets a new
     * failure restart a blink that is already running.
     */
    private void showFailedSavePopup() {
        warningblink = 0;
        if (swingTimer == null) {
            // Created with delay 300. Ticks 0 and 2 paint white on red, and ticks 1 and 3 restore
            // red text on a transparent background. After the fourth tick the counter reaches 4
            // and the timer stops, leaving the normal look.
            swingTimer = new SwingTimer(300, e -> {
                if ((warningblink % 2) == 0) {
                    warningLabel.setOpaque(true);
                    warningLabel.setBackground(Color.red);
                    warningLabel.setForeground(Color.white);
                } else {
                    warningLabel.setOpaque(false);
                    warningLabel.setBackground(Color.white);
                    warningLabel.setForeground(Color.red);
                }
                warningblink++;
                if (warningblink >= 4) {
                    swingTimer.stop();
                }
            });
            swingTimer.setRepeats(true);
        }
        swingTimer.restart();
    }


    /**
     * Saves the current text first and refuses to move if validation fails, so an invalid edit is
     * never dropped by switching. The index wraps: with three fields, Next from index 2 gives 3,
     * which becomes 0, and Prev from 0 gives -1, which becomes 2. If the current target is not in
     * the list, indexOf returns -1, so Next goes to index 0 and Prev to the last field.
     */
    private void switchTargetTextComponent(boolean forward) {
        if (relatedBreezeTextComponents == null || relatedBreezeTextComponents.isEmpty())
            return;

        boolean saved = saveTextAndValidate();
        if (!saved) {
            showFailedSavePopup();
            return;
        }

        int nextComponentIndex;
        if (forward) {
            nextComponentIndex = relatedBreezeTextComponents.indexOf(targetTextComponent) + 1;
            if (nextComponentIndex >= relatedBreezeTextComponents.size())
                nextComponentIndex = 0; // If visible components ends -> start over
        } else {
            nextComponentIndex = relatedBreezeTextComponents.indexOf(targetTextComponent) - 1;
            if (nextComponentIndex < 0)
                nextComponentIndex = relatedBreezeTextComponents.size() - 1; // If visible components starts -> start over from last one
        }
        AbstractBreezeTextPanel nextComponent = relatedBreezeTextComponents.get(nextComponentIndex);
        setTarget(nextComponent);
        setLabelTextFromLabel(targetTextComponent.getLabel());
        textArea.setText(targetTextComponent.getText());
        requestFocusAndSelectAll();

    }

    /**
     * Enter in a single-line field saves and closes. In a multi-line field the key is not handled
     * here.
     */
    private void textAreaKeyPressed(KeyEvent e) {
        if (!targetTextComponent.supportMultipleLines() && e.getKeyCode() == KeyEvent.VK_ENTER) {
            close();
            return;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel bottomPanel;
    private BreezeScrollPane jScrollPane1;
    private JPanel keyboardPanel;
    private JLabel label;
    private BreezeButton nextButton;
    private JPanel nextPanel;
    private PanelVirtualKeyboardReal panelVirtualKeyboardReal1;
    private BreezeButton prevButton;
    private JPanel prevPanel;
    private JPanel seeThroughClosePanel;
    private BreezeTextArea textArea;
    private JPanel textPanel;
    private JLabel warningLabel;
    // End of variables declaration//GEN-END:variables

}
