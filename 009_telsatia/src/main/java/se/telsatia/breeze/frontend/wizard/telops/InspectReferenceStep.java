/*
 * Defines a wizard step titled Inspect whose view, a fixed description panel, is built once in the
 * constructor. On entry it reads, for each of the four reflectivity types, the MWIR file and the
 * LWIR file held by the handler. Leaving always returns Ok, and both cleanup methods always report
 * true.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import java.io.File;

import se.telsatia.breeze.backend.measure.HySpexTelopReflectivityHandler;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;

public class InspectReferenceStep implements WizardStep {

  private final ViewClass viewClass;
  private final HySpexTelopReflectivityHandler reflectivityHandler;

  public InspectReferenceStep(HySpexTelopReflectivityHandler reflectivityHandler) {
    this.reflectivityHandler = reflectivityHandler;
    DescriptionPanel panel = new DescriptionPanel("TODO", "PlaceSample2");
    viewClass = new ViewClass("Inspect", "QA", panel);
  }

  @Override
  public void enterStep() {
    // The handler keeps separate per-camera collections keyed by reflective type, so each type is
    // looked up once in the MWIR collection and once in the LWIR collection.
    File mwirLow1 = reflectivityHandler.getScFilesMwir().get(ReflectiveType.Low1);
    File mwirLow2 = reflectivityHandler.getScFilesMwir().get(ReflectiveType.Low2);
    File lwirLow1 = reflectivityHandler.getScFilesLwir().get(ReflectiveType.Low1);
    File lwirLow2 = reflectivityHandler.getScFilesLwir().get(ReflectiveType.Low2);

    File mwirHigh1 = reflectivityHandler.getScFilesMwir().get(ReflectiveType.High1);
    File mwirHigh2 = reflectivityHandler.getScFilesMwir().get(ReflectiveType.High2);
    File lwirHigh1 = reflectivityHandler.getScFilesLwir().get(ReflectiveType.High1);
    File lwirHigh2 = reflectivityHandler.getScFilesLwir().get(ReflectiveType.High2);
  }

  @Override
  public LeaveResult leaveStep(WizardControlCallback controlCallback,
      boolean hasUserInitiatedBackNavigation) {
    // No check is made here, so the wizard may move past this step in either direction.
    return LeaveResult.Ok;
  }

  @Override
  public ViewClass getViewClass() {
    return viewClass;
  }

  @Override
  public boolean cleanUp() {
    return true;
  }

  public boolean isCleaned() {
    return true;
  }
}
