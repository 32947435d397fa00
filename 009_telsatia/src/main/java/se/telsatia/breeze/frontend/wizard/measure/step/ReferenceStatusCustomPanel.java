/*
 * Shows a reference's quality rows in a dialog and returns the user's choice of Retake, Cancel or
 * Continue to a waiting worker thread. showDialog must run off the Swing event thread. It creates
 * a zero-permit semaphore and a one-element result array, then opens a BreezeOptionDialog that
 * uses this panel as its content. After that it blocks on the semaphore. Button callbacks write
 * the choice into the array and close the dialog. The dialog's listener, or cancelPressed,
 * releases the semaphore so showDialog can return the stored choice. ReferenceStatusDialogType
 * picks the description text and dialog kind for each calling context.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.awt.BorderLayout;
import java.util.concurrent.Semaphore;

import javax.swing.SwingUtilities;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;

public class ReferenceStatusCustomPanel  extends AbstractBreezeCustomPanel {
    private final BreezeMainPanel mainPanel;
    /**
     * Semaphore shared with showDialog, which waits on it; the dialog listeners and cancelPressed
     * release it.
     */
    private final Semaphore gate;
    /**
     * One-element array used as a mutable slot shared with showDialog and its listeners; index 0
     * starts as null and holds the chosen action.
     */
    private final SelectedAction[] returnValue;

    public enum SelectedAction {
        CANCEL, RETAKE, CONTINUE;
    }

    public ReferenceStatusCustomPanel(BreezeMainPanel mainPanel, Camera camera, String description, ReferenceStatus referenceStatus, Semaphore gate, SelectedAction[] returnValue) {
        super();
        this.mainPanel = mainPanel;
        this.gate = gate;
        this.returnValue = returnValue;
        setLayout(new BorderLayout());
        setOpaque(false);

        DescriptionPanel descriptionPanel = new DescriptionPanel(description, null);
        descriptionPanel.setOpaque(false);

        // The quality rows are filled once here, from the status passed in, and are not refreshed
        // while the dialog is open.
        ReferenceInfoPanel infoPanel = new ReferenceInfoPanel();
        infoPanel.update(referenceStatus, camera);

        descriptionPanel.addOption(infoPanel);

        descriptionPanel.addOptionNoFill(EntryMainHelper.createSmallTextButton(
                "View", () -> ReferenceHelper.viewReferences(mainPanel, camera)));

        final BreezeLabel label = new BreezeLabel(" " + Camera.getCameraTypeName(camera), true, 16);
        label.setResourceIcon("material/videocam");

        descriptionPanel.addBottomOption(label);
        add(descriptionPanel, BorderLayout.CENTER);

        BreezeFrame.setRelativeSize(this, 0.5, 0.7);
    }

    @Override
    public void customButton(BreezeButton okButton, BreezeButton cancelButton, BreezeButton customButton) {
        okButton.setName("retake");
        okButton.setText("Retake");
        okButton.addClickCallBack(() -> setReturnValueAndClose(SelectedAction.RETAKE));

        cancelButton.setName("cancel");
        cancelButton.setText("Cancel");
        cancelButton.clearMouseListeners();
        cancelButton.addHoverEffects();
        cancelButton.addClickCallBack(()-> setReturnValueAndClose(SelectedAction.CANCEL));

        customButton.setName("continue");
        customButton.setText("Continue");
        customButton.clearMouseListeners();
        customButton.addHoverEffects();
        customButton.addClickCallBack(this::showConfirmDialogForContinue);
    }

    /**
     * Continue needs a second confirmation; only confirming it stores CONTINUE and closes this
     * dialog.
     */
    private void showConfirmDialogForContinue() {
        BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(mainPanel.getPageColor())
                        .setOkButtonText("Continue")
                        .setIcon("warning")
                        .setTitle("Reference quality not met")
                        .setText("The reference did not pass quality validation.\n\n" +
                                "Do you want to continue and use it anyway?")
                        .setActionListener(event -> setReturnValueAndClose(SelectedAction.CONTINUE)));
    }


    /**
     * The choice is stored before the dialog is closed, so it is already in the array when the
     * waiting showDialog call wakes and reads it.
     */
    private void setReturnValueAndClose(SelectedAction selectedAction) {
        returnValue[0] = selectedAction;
        okPressed(true);
    }


    @SneakyThrows
    public static SelectedAction showDialog(BreezeMainPanel mainPanel, Camera camera,
                                            ReferenceStatus referenceStatus,
                                            ReferenceStatusDialogType type) {
        // Waiting on the gate here would block the event thread that has to run the dialog and its
        // button callbacks, so the release would never happen.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Must not block EDT");
        }
        // Zero permits make acquire wait until some close path calls release.
        final Semaphore gate = new Semaphore(0);
        final ReferenceStatusCustomPanel.SelectedAction[] returnValue = new ReferenceStatusCustomPanel.SelectedAction[1];
        BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                type.getDialogType().createConfig()
                        .setColor(mainPanel.getPageColor())
                        .setTitle(StringHelper.formatLabel(referenceStatus.getType()) + " information")
                        .setText("")
                        .setCustomPanel(new ReferenceStatusCustomPanel(mainPanel, camera, type.getDescription(), referenceStatus, gate, returnValue))
                        .setActionListener(new BreezeActionListener() {
                            @Override
                            public void actionPerformed(BreezeActionEvent breezeActionEvent) {
                                gate.release();
                            }

                            @Override
                            public boolean cancelPerformed(BreezeActionEvent breezeActionEvent) {
                                // A cancel coming from the dialog itself is recorded as CANCEL
                                // before the waiting thread is woken.
                                returnValue[0] = ReferenceStatusCustomPanel.SelectedAction.CANCEL;
                                gate.release();
                                return false;
                            }
                        }));
        // Blocks the calling thread until the dialog has been closed
        gate.acquire();
        return returnValue[0];
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }


    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public void cancelPressed() {
        // Stores CANCEL and closes through the same path as the buttons, then also releases the
        // gate directly.
        setReturnValueAndClose(SelectedAction.CANCEL);
        gate.release();
    }

    /**
     * Selects the description text and dialog message type for each context the dialog is opened
     * from.
     */
    public enum ReferenceStatusDialogType {
        Record,
        ImportReferences,
        Quality,
        ImportFiles;

        public String getDescription() {
            return switch (this) {
                case Record -> "Warnings and errors from reference capture";
                case ImportReferences -> "Warnings and errors from reference import";
                case ImportFiles -> "Warnings and errors from reference import";
                case Quality -> "Warnings and errors from reference import";
            };
        }

        public AbstractBreezeDialog.MessageType getDialogType() {
            return switch (this) {
                case Record -> AbstractBreezeDialog.MessageType.WIZARD_OPTION;
                case ImportReferences -> AbstractBreezeDialog.MessageType.CONFIRM_OPTION;
                case Quality -> AbstractBreezeDialog.MessageType.CLOSE_OPTION;
                case ImportFiles -> AbstractBreezeDialog.MessageType.CONFIRM_OPTION;
            };
        }

        /**
         * Returns false only for ImportFiles and true for the other three types.
         */
        public boolean showDialog() {
            return !equals(ImportFiles);
        }
    }
}
