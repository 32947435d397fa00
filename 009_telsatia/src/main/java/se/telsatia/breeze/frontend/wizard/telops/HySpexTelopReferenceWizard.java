/*
 * Builds a settings wizard that records high and low reflectivity references with one LWIR and one
 * MWIR camera. The constructor takes the first camera of each kind from the hardware registry and
 * connects any that are not yet connected behind a cancellable progress dialog. It then creates
 * one reflectivity handler that every capture step shares. Steps are added in pairs, a plate step
 * followed by a capture step, for High1, High2, Low1 and Low2 in that order.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.measure.HySpexTelopsReflectivityHandler;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * {@link WizardPanel} populated with the steps for new reference settings in HySpex Telops
 * setups.
 */
public class HySpexTelopReferenceWizard extends WizardPanel {

  private final Runnable onFinish;
  private final HySpexTelopsReflectivityHandler reflectivityHandler;
  private final InspectTelopsReferencesHelper inspectTelopsReferencesHelper = new InspectTelopsReferencesHelper();

  public HySpexTelopReferenceWizard(BreezeFrame frame, Runnable onFinish) {
    super(frame, "Scan plate and enable reflectance spectra", false);

    this.onFinish = onFinish;

    HardwareRegistry hardwareRegistry = HardwareRegistry.getInstance();

    // Cameras are matched by substring of their formatted type, so the first camera whose type
    // contains LWIR is chosen. If no camera matches, the constructor throws a warning exception
    // and no wizard is built.
    Camera cameraLwir = hardwareRegistry.getCameras().stream().filter(cam -> cam.getFormattedCameraType().contains("LWIR"))
        .findFirst()
        .orElseThrow(
            () -> new ErrorHandler.WarningMessageException("Failed to collect LWIR"));
    Camera cameraMwir = hardwareRegistry.getCameras().stream()
        .filter(cam -> cam.getFormattedCameraType().contains("MWIR")).findFirst()
        .orElseThrow(
            () -> new ErrorHandler.WarningMessageException("Failed to collect MWIR"));

    // Holds only the cameras that still need connecting, so a camera that is already connected is
    // not handed to the connect action again.
    List<Camera> cameras = new ArrayList<>();
    if (!cameraLwir.isConnected()) {
      cameras.add(cameraLwir);
    }
    if (!cameraMwir.isConnected()) {
      cameras.add(cameraMwir);
    }

    // The dialog also runs when both cameras are connected but the sample mover is not; in that
    // case the camera list passed on is empty.
    if (!cameras.isEmpty() || !hardwareRegistry.getSampleMover().isConnected()) {
      BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
        @Override
        public void runAction() {
          ConnectProgressAction.connectAll(this.getProgressManager(), frame, cameras);
          this.setInfoText("Updating settings");
        }
      }, "Connecting hardware");
    }

    // Built after the connect attempt, and the same instance is handed to all four capture steps
    // so they share its state.
    reflectivityHandler = new HySpexTelopsReflectivityHandler(
        cameraLwir, cameraMwir);

    addReflectivityStep(ReflectiveType.High1);
    addReflectivityStep(ReflectiveType.High2);
    addReflectivityStep(ReflectiveType.Low1);
    addReflectivityStep(ReflectiveType.Low2);
  }

  /**
   * Each call appends two steps, so the order of calls fixes the order in which the pages appear.
   */
  public void addReflectivityStep(ReflectiveType reflectiveType) {
    addWizardStep(new ReferenceManipulateStep(reflectiveType));
    addWizardStep(new ReferenceCaptureStep(getFrame(), reflectiveType, reflectivityHandler, inspectTelopsReferencesHelper));
  }


  @Override
  protected void finishWizard() {
    // Runs the caller's callback first, then the base class finish logic.
    onFinish.run();
    super.finishWizard();
  }

  @Override
  public BreezeType getPageType() {
    return BreezeType.Settings;
  }
}
