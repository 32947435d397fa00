/*
 * Sets up the reference-capture wizard. It picks the first registered camera whose formatted type
 * contains "LWIR" and the first whose type contains "MWIR". A cancellable progress dialog connects
 * any that are disconnected; the dialog also opens when a sample mover exists but is not
 * connected. It then builds one reflectivity handler and one inspector that every step shares.
 * Four capture steps, High1, High2, Low1 and Low2 in that order, fill the handler's captured
 * files, and the last step lists them.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.backend.measure.HySpexTelopsReflectivityHandler;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.map.common.update.UpdateHelper;

public class HySpexTelopsReferenceWizard extends WizardPanel {

    private final Runnable onComplete;

    public HySpexTelopsReferenceWizard(BreezeFrame mainFrame, Runnable onComplete) {
        super(mainFrame, "Scan plate and enable reflectance spectra", false);
        this.onComplete = onComplete;

        HardwareRegistry registry = HardwareRegistry.getInstance();
        Optional<Camera> lwir = registry.getCameras().stream()
                .filter(candidate -> candidate.getFormattedCameraType().contains("LWIR"))
                .findFirst();
        Optional<Camera> mwir = registry.getCameras().stream()
                .filter(candidate -> candidate.getFormattedCameraType().contains("MWIR"))
                .findFirst();

        // Only cameras that were found and are not yet connected go to connectAll, so when both
        // are already connected the list stays empty.
        List<Camera> camera = new ArrayList<>();
        if (lwir.isPresent() && !lwir.get().isConnected()) {
            camera.add(lwir.get());
        }
        if (mwir.isPresent() && !mwir.get().isConnected()) {
            camera.add(mwir.get());
        }

        if (!camera.isEmpty() ||
                (registry.getSampleMover() != null && !registry.getSampleMover().isConnected())) {
            BreezeProgressDialog.startProgressWithCancel(mainFrame, new ProgressAction() {
                        @Override
                        public void runAction() {
                            ConnectProgressAction.connectAll(getProgressManager(), mainFrame, camera);
                            setInfoText("Updating settings");
                        }
                    },
                    "Connecting hardware");
        }

        // A sensor that was not found is passed as null, so the handler and all steps see only the
        // cameras that exist.
        var reflectionHelper = new HySpexTelopsReflectivityHandler(lwir.orElse(null), mwir.orElse(null));
        var inspector = new InspectTelopsReferencesHelper();
        // Only this first step gets true, which adds the validation-limit spinners to its page and
        // moves a connected sample mover to its return position when the step is entered.
        addWizardStep(new ReferenceCaptureStep(getFrame(), ReflectiveType.High1,reflectionHelper, inspector, true));
        addWizardStep(new ReferenceCaptureStep(getFrame(), ReflectiveType.High2,reflectionHelper, inspector));
        addWizardStep(new ReferenceCaptureStep(getFrame(), ReflectiveType.Low1,reflectionHelper, inspector));
        addWizardStep(new ReferenceCaptureStep(getFrame(), ReflectiveType.Low2,reflectionHelper, inspector));
        addWizardStep(new ReferenceLastStep(reflectionHelper));
    }

    @Override
    protected void finishWizard() {
        // The caller's callback runs before the base class finishes the wizard.
        onComplete.run();
        super.finishWizard();
    }

    @Override
    public BreezeType getPageType() {
        return BreezeType.Settings;
    }

    /**
     * Standalone launch of the wizard in its own frame; completing the wizard exits the JVM
     * through the callback.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            var frame = new BreezeFrame(UpdateHelper.Product.Breeze);
            var panel = new HySpexTelopsReferenceWizard(frame, () -> System.exit(0));

            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            Breeze.setFrameIcons(frame);
            frame.getContentPane().add(panel, BorderLayout.CENTER);
            frame.setSize(800, 600);
            frame.setVisible(true);
            frame.setLocationRelativeTo(null);

            // The first step is entered explicitly once the frame is shown and centred.
            panel.enterFirstStep();
        });
    }
}
