/*
 * Shows one wizard page where the user either scans a sample's barcode or types it into a single
 * input field. The constructor builds the page and a Zebra scanner whose listener changes the
 * instructions once the scanner connects, copies each scanned barcode into the field and presses
 * Next, and shows errors in a dialog. enterStep moves a connected sample mover to its end scan
 * position under a progress dialog. leaveStep hands the field's text, scanned or typed, to the
 * OnBarcode callback. cleanUp closes the scanner once.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.ZebraBarcodeScanner;

public class ScanBarcodeWizardStep implements WizardStep {

    @Override
    public boolean cleanUp() {
        // The flag is set even when close throws, so a failed close is never retried and later
        // calls only return true.
        if (!isCleaned) {
            try {
                zebraScanner.close();
            } catch (Exception ignored) {
            }
        }
        isCleaned = true;
        return true;
    }

    public boolean isCleaned() {
        return isCleaned;
    }

    /**
     * Guards cleanUp so the scanner is closed at most once per step instance.
     */
    private boolean isCleaned = false;

    private final ZebraBarcodeScanner zebraScanner;

    /**
     * Decides whether the barcode is acceptable: true lets the wizard leave the step, false keeps
     * it on this step for another try.
     */
    public interface OnBarcode {
        boolean onBarcode(String barcode);
    }

    private static final String titleText = "Scan Barcode";
    private static final String connectingText =
        "Connecting to barcode scanner... \nIf device connection fails, you may type the barcode in manually.";
    private static final String connectedText =
        "Please scan the sample's identifier barcode now. \n" +
            "If the barcode is damaged/unreadable then you may type it in manually.";

    private final BreezeInputField nameInputField = new BreezeInputField(
        "Barcode", "", " ", BreezeInputFieldHelper.Format.TwoRows);

    private final ViewClass viewClass;
    private final BreezeFrame mainFrame;
    /**
     * Starts with the connecting text, which tells the user they can type the barcode, and is
     * switched to the scan prompt by onScannerConnected.
     */
    private final DescriptionPanel descriptionPanel = new DescriptionPanel(connectingText, null, new Insets(0, 0, 0, 0));
    private final Runnable clickNext;
    private final OnBarcode onBarcode;

    public ScanBarcodeWizardStep(
        BreezeFrame mainFrame, Color pageColour, OnBarcode onBarcode, Runnable clickNext) {

        this.mainFrame = mainFrame;
        this.onBarcode = onBarcode;
        this.clickNext = clickNext;

        PPDescriptionPanel optionsPanel = new PPDescriptionPanel("", true);
        nameInputField.setLabelWidth(120);
        nameInputField.setUnitLabelWidth(50);

        optionsPanel.addOption(descriptionPanel, new Insets(0, 0, 0, 50));
        optionsPanel.addOption(nameInputField);

        viewClass = new ViewClass(titleText, "", optionsPanel);

        zebraScanner = new ZebraBarcodeScanner(
            new ZebraBarcodeScanner.BarcodeListener() {
                private final BreezeFrame frame = mainFrame;

                @Override
                public void onScannerConnected() {
                    descriptionPanel.setDescription(connectedText);
                }

                @Override
                public void onBarcodeScanned(String barcode) {
                    // The listener may be called off the Swing thread, so the field update and the
                    // Next press are queued on the event thread in that order, and the scanned
                    // value is already in the field when clickNext runs.
                    SwingUtilities.invokeLater(() -> {
                        nameInputField.setValue(barcode);
                        ScanBarcodeWizardStep.this.clickNext.run();
                    });
                }

                @Override
                public void onError(String message) {
                    BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                        .setColor(pageColour)
                        .setTitle("Barcode Scanner Error")
                        .setText(message)
                    );
                }
            });
    }

    @Override
    public void enterStep() {
        // move the sample mover to the end scan position, if one is connected
        final var moverOpt = HardwareRegistry.getInstance().getSampleMover();
        // The pattern test is false for a null result, so nothing happens when no mover is
        // registered or when it is not connected.
        if (moverOpt instanceof SampleMover mover && mover.isConnected()) {
            BreezeProgressDialog.startProgress(mainFrame,
                ProgressAction.of(mover::moveToEndScanPosition),
                "Moving to end scan position",
                0,
                true);
        }
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardControlCallback callback, boolean forwardDirection) {
        // Reads the field rather than the last scan, so a typed barcode or an edited scan is
        // validated the same way.
        return onBarcode.onBarcode(nameInputField.getValue()) ? LeaveResult.Ok : LeaveResult.Retry;
    }


    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

}
