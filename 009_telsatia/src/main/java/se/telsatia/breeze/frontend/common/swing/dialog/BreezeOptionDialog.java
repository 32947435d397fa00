/*
 * Builds a message panel with a coloured header, wrapped text, optional custom content and a row
 * of Previous/OK/Cancel buttons, and shows it. The static showDialog overloads turn their
 * arguments into a MessageConfig. For a BreezeFrame, the panel is added as a page through
 * invokeLater; for any other JFrame, it is wrapped in an undecorated application-modal JDialog.
 * The constructor lays out four GridBagLayout rows, and the MessageType then decides which buttons
 * and input panels appear. OK, Cancel, Enter and Escape go through the custom panel when one is
 * set, and otherwise go straight to close, which reports to the configured listener;
 * showDialogAndWait blocks a non-EDT caller until that listener fires.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.util.UserFriendlyExceptionString;
import se.telsatia.map.common.error.Logg;

/**
 * Helper class for showing option dialogs. Automatically set the color of the dialog from the context.
 */
public class BreezeOptionDialog extends AbstractBreezeDialog {

    /**
     * Base margin in pixels shared by every row; several rows add 5 to it, so the text area gets
     * 20 above and below and 15 at the sides.
     */
    public static final int insets = 15;
    public static final int buttonFontSize = 14;
    public static final int buttonWidth = 120;
    public static final int buttonHeight = 35;
    // Title icons by resource name, loaded once.
    private static final Map<String, ImageIcon> iconCache = new ConcurrentHashMap<>();

    /**
     * Taken from the config when the dialog is built; close reports to it, so a listener set on
     * the config afterwards is not used by this dialog.
     */
    private final BreezeActionListener actionListener;
    /**
     * Kept as a field because enterPressed checks its visibility and enabled state before acting
     * like a click.
     */
    private final BreezeButton okButton = new BreezeButton();
    /**
     * Chooses the visible buttons in the constructor, and in close decides that an ERROR_OPTION
     * dialog reports every close as an action, never as a cancel.
     */
    private final MessageType optionType;
    private final TopPanel topPanel;
    /**
     * Comes from the config, or is replaced by a text input panel for the input types; when it is
     * non-null, OK and Cancel are delegated to it instead of closing directly.
     */
    @Getter
    protected AbstractBreezeCustomPanel breezeCustomPanel;
    @Getter
    protected final JTextArea textArea = new JTextArea();

    /**
     * Creates an Option dialog with a special color that shows in the upper part of the dialog.
     *
     * @param frame         the BreezeFrame
     * @param messageConfig conatins all of the configuration for the dialog
     */
    public static boolean showDialogAndWait(final BreezeFrame frame, final MessageConfig messageConfig) {
        // The caller blocks in gate.acquire while the dialog is built through invokeLater on the
        // EDT, so waiting on the EDT itself would stop the dialog from ever appearing.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Must not block EDT");
        }

        // Stays false if the wait is interrupted, or if the dialog is cancelled and the config had
        // no listener.
        BoolHolder result = new BoolHolder(false);
        try {
            Semaphore gate = new Semaphore(0);
            final BreezeActionListener actionListenerFromConfig = messageConfig.getActionListener();
            // Wraps the caller's listener so that each callback first forwards to it, then records
            // the outcome and releases the gate that the calling thread waits on.
            showDialog(frame, messageConfig.setActionListener(new BreezeActionListener() {
                @Override
                public void actionPerformed(BreezeActionEvent e) {
                    if (actionListenerFromConfig != null) {
                        actionListenerFromConfig.actionPerformed(e);
                    }
                    // An OK always yields true, whatever the caller's listener did.
                    result.setTrue();
                    gate.release();
                }

                @Override
                public boolean cancelPerformed(BreezeActionEvent e) {
                    if (actionListenerFromConfig != null) {
                        // On cancel, the outcome is whatever the caller's cancelPerformed returns;
                        // for example, returning true makes showDialogAndWait return true even
                        // though the user cancelled.
                        result.set(actionListenerFromConfig.cancelPerformed(e));
                    }
                    gate.release();
                    return result.getValue();
                }
            }));
            // Returns once either callback has released one permit.
            gate.acquire();
        } catch (InterruptedException e) {
            // After an interrupt, the value of result at that moment is returned.
            Logg.trace("Interrupted while waiting for dialog to close", e);
        }
        return result.getValue();
    }

    /**
     * Creates an Option dialog with a special color that shows in the upper part of the dialog.
     *
     * @param frame         the BreezeFrame
     * @param messageConfig contains all of the configuration for the dialog
     */
    public static void showDialog(final BreezeFrame frame, final MessageConfig messageConfig) {
        // A null frame shows nothing, and no listener is ever called.
        if (frame == null) return;
        // The panel is built and added later on the EDT, so this returns before the dialog exists.
        SwingUtilities.invokeLater(() -> frame.addPage(new BreezeOptionDialog(frame, messageConfig)));
    }

    /**
     * Creates an Option dialog with a special color that shows in the upper part of the dialog.
     *
     * @param breezeMainPanel parent panel that does have a component so it will use all of it and display as dialog in top of component
     * @param messageConfig   contains all of the configuration for the dialog
     */
    public static void showDialog(final BreezeMainPanel breezeMainPanel, final MessageConfig messageConfig) {
        // DeepSkyBlue is treated as "no colour chosen" and is replaced by the page's colour; any
        // other colour is kept.
        if (messageConfig.getColor() == BreezeColor.DeepSkyBlue && breezeMainPanel != null) {
            messageConfig.setColor(breezeMainPanel.getPageColor());
        }
        assert breezeMainPanel != null;
        showDialog(breezeMainPanel.getFrame(), messageConfig);
    }

    /**
     * Creates an Option dialog with a special color that shows in the upper part of the dialog.
     *
     * @param frame         the JFrame (could be null)
     * @param messageConfig contains all of the configuration for the dialog
     */
    public static void showDialog(final JFrame frame, final MessageConfig messageConfig) {
        if (frame == null) return;
        // Breeze frames show the dialog as a page instead of as a separate window.
        if (frame instanceof BreezeFrame) {
            showDialog((BreezeFrame) frame, messageConfig);
            return;
        }

        Runnable r = () -> {
            // Undecorated, because the panel draws its own header with a close button;
            // application-modal, so the rest of the application is blocked while it is open.
            JDialog d = new JDialog(frame, null, Dialog.ModalityType.APPLICATION_MODAL);
            d.setUndecorated(true);
            d.getRootPane().setBorder(BorderFactory.createEmptyBorder());

            final BreezeActionListener actionListenerFromConfig = messageConfig.getActionListener();
            // Built with no BreezeFrame; the wrapping listener disposes the window before
            // forwarding an OK, and on cancel it disposes and returns false without calling the
            // caller's listener.
            BreezeOptionDialog optionDialog = new BreezeOptionDialog(null, messageConfig.setActionListener(new BreezeActionListener() {
                @Override
                public void actionPerformed(BreezeActionEvent e) {
                    d.dispose();
                    if (actionListenerFromConfig != null) {
                        actionListenerFromConfig.actionPerformed(e);
                    }
                }

                @Override
                public boolean cancelPerformed(BreezeActionEvent e) {
                    d.dispose();
                    return false;
                }
            }));

            optionDialog.addHierarchyListener(e -> {});
            d.setContentPane(optionDialog);
            // Sizes the window to the panel's preferred size, which the constructor derived from
            // the config, the custom panel or the input type.
            d.pack();
            d.setLocationRelativeTo(frame);
            // For a modal dialog, this call does not return until the dialog is disposed by one of
            // the listener callbacks.
            d.setVisible(true);
        };

        // Runs directly on the EDT and is queued from any other thread, because Swing components
        // must be built there.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Shorthand with no custom panel, no input object and no listener.
     */
    public static void showDialog(final BreezeFrame frame, final Color color, final MessageType type, final String title,
            final String text) {
        showDialog(frame, color, type, title, text, null, null, null);
    }

    public static void showDialog(final BreezeFrame frame, final Color color, final MessageType type, final String title,
            final String text, final Object inputObject, final BreezeActionListener actionListener) {
        showDialog(frame, color, type, title, text, null, inputObject, actionListener);
    }

    public static void showDialog(final BreezeFrame frame, final Color color, final MessageType type, final String title,
            final String text, final AbstractBreezeCustomPanel customPanel, final Object inputObject,
            final BreezeActionListener actionListener) {
        // Starts from the type's own default config and overrides colour, title, text, custom
        // panel, input and listener.
        showDialog(frame, type.createConfig().setColor(color).setTitle(title).setText(text).setCustomPanel(customPanel)
                .setInputObject(inputObject).setActionListener(actionListener));
    }

    public static void showDialog(final BreezeFrame frame, final MessageType type, final String title, final String text,
            final BreezeActionListener actionListener) {
        showDialog(frame, type.createConfig().setTitle(title).setText(text).setActionListener(actionListener));
    }

    /**
     * The dialog takes the colour of the page.
     */
    public static void showDialog(final BreezeMainPanel breezeMainPanel, final MessageType type, final String title,
            final String text) {
        // Takes the page colour only if the type's default config still holds DeepSkyBlue, because
        // that is the only colour the panel overload swaps.
        showDialog(breezeMainPanel, type, title, text, null);
    }

    public static void showDialog(final BreezeMainPanel breezeMainPanel, final MessageType type, final String title,
            final String text, final BreezeActionListener actionListener) {
        showDialog(breezeMainPanel, type.createConfig().setTitle(title).setText(text).setActionListener(actionListener));
    }

    /**
     * Forgets the icons loaded for dialog titles, so they are loaded again for a new theme.
     */
    public static void clearIconCache() {
        // Removes every cached title icon, so the next dialog loads them again from resources.
        iconCache.clear();
    }

    public static void showErrorDialog(final BreezeFrame frame, String title, Throwable e) {
        // The frame must not be null here, because its page colour is read before any dialog is
        // shown.
        showExceptionDialog(frame, MessageType.ERROR_OPTION.createConfig().setTitle(title).setColor(frame.getPageColor()), e);
    }

    public static void showExceptionDialog(final BreezeFrame frame, final MessageConfig messageConfig, Throwable e) {
        // The message text is the exception's user-friendly string, limited through getFirst(300).
        showDialog(frame, messageConfig.setText(new UserFriendlyExceptionString(e).getFirst(300)));
    }

    public BreezeOptionDialog(final BreezeFrame breezeFrame, final MessageConfig messageConfig) {
        // The third argument is true when there is no custom panel, or when the custom panel
        // returns true from registerEnterAction.
        super(breezeFrame, messageConfig.getColor(), messageConfig.getCustomPanel() == null || messageConfig.getCustomPanel().registerEnterAction());

        Color color = messageConfig.getColor();
        AbstractBreezeCustomPanel customPanel = messageConfig.getCustomPanel();
        optionType = messageConfig.getType();
        actionListener = messageConfig.getActionListener();
        Object initValue = messageConfig.getInputObject();

        BreezeTheme theme = BreezeTheme.getInstance();
        // Black shows around the centred main panel.
        setBackground(new Color(0, 0, 0));
        setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = null;
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(new Color(255, 255, 255));
        // The minimum size comes from the config, and the preferred size adds 100 to each side;
        // for example, 400x200 becomes 500x300. The custom panel or an input type may later
        // replace the preferred size.
        mainPanel.setMinimumSize(new Dimension(messageConfig.getWidth(), messageConfig.getHeight()));
        mainPanel.setPreferredSize(new Dimension(messageConfig.getWidth() + 100, messageConfig.getHeight() + 100));
        mainPanel.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Row 0 is the header; its close button calls close(false, null) directly, skipping any
        // custom panel's cancelPressed.
        mainPanel.add(topPanel = new TopPanel(messageConfig.getTitle(), () -> close(false, null)), gridBagConstraints);

        textArea.setEditable(false);
        textArea.setColumns(20);
        textArea.setFont(new Font("Tahoma", 0, 16));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setName("dialogText");
        textArea.setText(messageConfig.getText());
        textArea.setForeground(theme.getLabelForeground());
        textArea.setBackground(theme.getDialogBackground());
        // Setting the caret to the background colour hides it in this read-only text.
        textArea.setCaretColor(textArea.getBackground());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.2;
        // With an input object, the text fills only horizontally and sits at the bottom of its
        // cell, next to the input field below it; otherwise it fills the whole cell.
        if (initValue != null) {
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        } else {
            gridBagConstraints.fill = GridBagConstraints.BOTH;
        }
        gridBagConstraints.insets = new Insets(insets + 5, insets, insets + 5, insets);
        JScrollPane textScrollPane = new JScrollPane(textArea);
        textScrollPane.setBorder(BorderFactory.createEmptyBorder());
        textScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        textScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        mainPanel.add(textScrollPane, gridBagConstraints);

        // Row 2 holds the custom panel or the text input; it is hidden at the end if nothing was
        // added.
        JPanel customContainer = new JPanel(new BorderLayout());
        customContainer.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        if (customPanel != null) {
            // The custom panel can choose its own side margins, starting from the default of 15.
            int leftright = customPanel.getLeftRightInsets(insets);
            gridBagConstraints.insets = new Insets(0, leftright, 0, leftright);
        }
        else {
            gridBagConstraints.insets = new Insets(0, insets, 0, insets);
        }
        mainPanel.add(customContainer, gridBagConstraints);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setOpaque(false);
        // Created for every dialog but hidden below unless the type is WIZARD_OPTION or the custom
        // panel reveals it.
        BreezeButton previousButton = new BreezeButton();
        previousButton.setTextFontSize(buttonFontSize);
        previousButton.setPreferredAndMinimumSize(buttonWidth, buttonHeight);
        previousButton.setName("previous");
        previousButton.setText("Previous");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(insets + 5, insets, insets, 0);
        buttonPanel.add(previousButton, gridBagConstraints);

        okButton.setTextFontSize(buttonFontSize);
        okButton.setForeground(Color.white);
        okButton.setPreferredAndMinimumSize(buttonWidth, buttonHeight);
        okButton.setName("ok");
        okButton.setText(messageConfig.getOkButtonText());
        // A non-null event reaches okButtonMouseClicked, which lets a custom panel tell a mouse
        // click from Enter.
        okButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                okButtonMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(insets + 5, insets, insets, 0);
        buttonPanel.add(okButton, gridBagConstraints);

        BreezeButton cancelButton = new BreezeButton();
        cancelButton.setTextFontSize(buttonFontSize);
        cancelButton.setPreferredAndMinimumSize(buttonWidth, buttonHeight);
        cancelButton.setName("cancel");
        cancelButton.setText(messageConfig.getCancelButtonText());
        cancelButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                cancelButtonMouseClicked();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(insets + 5, insets + 5, insets, insets);
        buttonPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        mainPanel.add(buttonPanel, gridBagConstraints);

        // Default constraints centre the main panel at its preferred size within this component.
        gridBagConstraints = new GridBagConstraints();
        // add main panel.
        add(mainPanel, gridBagConstraints);

        mainPanel.setBackground(theme.getDialogBackground());

        //Main button initialization
        okButton.setBackground(color);
        // The OK button takes the dialog colour, so it matches the header colour set through the
        // superclass.
        okButton.setBaseBorderColor(color);
        okButton.setTextForeground(Color.white);

        // Hidden before customButton runs, so a custom panel can still make it visible.
        previousButton.setVisible(false);

        if (customPanel != null) {
            breezeCustomPanel = customPanel;
            breezeCustomPanel.setOptionDialog(this);
            customContainer.add(breezeCustomPanel, BorderLayout.CENTER);

            if (customPanel.usePreferredSize()) {
                // The custom panel's preferred size replaces the one derived from the config.
                mainPanel.setPreferredSize(customPanel.getPreferredSize());
            }

            customPanel.customButton(previousButton, okButton, cancelButton);
            customPanel.onShow();
        }

        // make sure that correct buttons are visible
        switch (optionType) {
            // Error and warning dialogs show only OK, and focus it.
            case ERROR_OPTION:
            case WARNING_OPTION:
                cancelButton.setVisible(false);
                okButton.requestFocus();
                break;
            case INPUT_OPTION:
                // A single-line text input replaces any custom panel from the config, so OK and
                // Cancel now go through this input panel; the size is fixed at 600x300.
                mainPanel.setPreferredSize(new Dimension(600, 300));
                customContainer.add(breezeCustomPanel = new BreezeTextInputPanel(this, initValue), BorderLayout.NORTH);
                break;
            case INPUT_AREA_OPTION:
                // The multi-line variant uses the true flag; its size becomes 600x350 only when
                // there is message text above it.
                breezeCustomPanel = new BreezeTextInputPanel(this, initValue, true);
                breezeCustomPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
                if (StringUtils.isNoneBlank(textArea.getText())) {
                    mainPanel.setPreferredSize(new Dimension(600, 350));
                }
                customContainer.add(breezeCustomPanel, BorderLayout.NORTH);
                break;
            case INFORMATION_OPTION:
            case CLOSE_OPTION:
                cancelButton.setVisible(false);
                break;
            // With the whole button row hidden, the header's close button still closes the dialog.
            case NO_BUTTON_OPTION:
                buttonPanel.setVisible(false);
                break;
            case WIZARD_OPTION:
                previousButton.setVisible(true);
                break;
        }

        if (StringUtils.isNoneBlank(messageConfig.getIcon())) {
            // Loaded once per resource name; the cache keeps the icon as loaded, and setIcon
            // adjusts it for dark mode each time it is shown.
            topPanel.setIcon(iconCache.computeIfAbsent(messageConfig.getIcon(), ImageHelper::getResourceIcon));
        } else {
            topPanel.setIcon(null);
        }

        // Empty rows are hidden so they take no space; blank message text hides the scroll pane as
        // well.
        customContainer.setVisible(customContainer.getComponentCount() > 0);
        textScrollPane.setVisible(StringUtils.isNoneBlank(textArea.getText()));
        mainPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
    }

    @Override
    public void close(boolean ok, Object options) {
        // The superclass close runs before the listener is told.
        super.close(ok, options);
        if (actionListener != null) {
            // A not-OK close is reported as a cancel unless the type is ERROR_OPTION; for example,
            // closing an error dialog through its header button still calls actionPerformed.
            if (!ok && optionType != MessageType.ERROR_OPTION) {
                actionListener.cancelPerformed(new BreezeActionListener.BreezeActionEvent(this, options));
            } else {
                actionListener.actionPerformed(new BreezeActionListener.BreezeActionEvent(this, options));
            }
        }
    }

    @Override
    public void enterPressed() {
        // Enter acts like OK only when the OK button is visible and enabled; the null event makes
        // a custom panel's okPressed receive false.
        if(okButton.isVisible() && okButton.isEnabled()){
            okButtonMouseClicked(null);
        }
    }

    public void okButtonMouseClicked(MouseEvent evt) {
        Object option = "";
        if (breezeCustomPanel != null) {
            // The custom panel decides whether and how to close the dialog.
            breezeCustomPanel.okPressed(evt != null);
        } else {
            close(true, option);
        }
    }

    @Override
    protected void escapePressed() {
        // Escape follows the same path as a click on Cancel.
        cancelButtonMouseClicked();
    }

    private void cancelButtonMouseClicked() {
        if (breezeCustomPanel != null) {
            breezeCustomPanel.cancelPressed();
        } else {
            // Without a custom panel, this reports a not-OK close with an empty-string option.
            close(false, "");
        }
    }

    public String getText() {
        return textArea.getText();
    }

    /**
     * TopPanel adds a leading space, so setTitle("Save") followed by getTitle() returns " Save",
     * whereas the title given to the constructor is stored without the space.
     */
    public void setTitle(String title) {
        topPanel.setTitle(title);
    }

    public String getTitle() {
        return topPanel.getTitle();
    }

    /**
     * The top panel that holds an icon and a title
     */
    public static class TopPanel extends BreezeGradientPanel {
        private final JLabel topLabel = new JLabel();
        @Getter
        private final JPanel customPanel;

        /**
         * Three columns: the title label takes all the extra width (weightx 1), then an empty slot
         * for extra header content, then the close button, which runs onClose.
         */
        public TopPanel(String title, Runnable onClose) {
            BreezeTheme theme = BreezeTheme.getInstance();
            GridBagConstraints gridBagConstraints;
            setBackground(theme.getPanelGradientBackground2());
            setForeground(theme.getPanelGradientBackground1());
            setLayout(new GridBagLayout());

            topLabel.setForeground(theme.getLabelForeground());
            topLabel.setBackground(new Color(150, 150, 150));
            topLabel.setFont(new Font("Tahoma", 0, 18));
            topLabel.setText(title);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(10, insets, 10, insets + 5);
            add(topLabel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.gridx = 1;
            gridBagConstraints.insets = new Insets(10, insets, 10, insets + 5);
            // An empty, transparent slot exposed through the getter so callers can put their own
            // components in the header.
            add(customPanel = new JPanel(new BorderLayout()), gridBagConstraints);
            customPanel.setOpaque(false);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 2;
            gridBagConstraints.insets = new Insets(10, insets, 10, insets);
            BreezeButton closeButton = EntryMainHelper.createButton("", "material/close", onClose::run);
            closeButton.setName("up");
            // On hover, the close icon gets its transparent background filled with red, after the
            // dark-theme grey adjustment.
            closeButton.setHoverIcon(
                    ImageHelper.replaceTransparentBackgroundWithColor(ImageHelper.changeGrayBrightnessDarkTheme(closeButton.getIcon()), new Color(194, 40, 45)));
            add(closeButton, gridBagConstraints);
        }

        private void setIcon(ImageIcon icon) {
            // In dark mode only grayscale icons are brightened; coloured icons and null are passed
            // through unchanged.
            if (icon != null && BreezeTheme.getInstance().isDarkMode() && ImageHelper.isGrayscaleIcon(icon)) {
                icon = ImageHelper.changeGrayBrightnessDarkTheme(icon);
            }
            topLabel.setIcon(icon);
        }

        public void setTitle(String title) {
            // A leading space is added between the icon and the text.
            topLabel.setText(" " + title);
        }

        public String getTitle() {
            return topLabel.getText();
        }
    }
}
