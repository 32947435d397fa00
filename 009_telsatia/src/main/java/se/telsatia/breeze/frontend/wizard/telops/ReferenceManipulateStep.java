/*
 * Builds a static instruction page that tells the user to place or rotate a reflectivity plate. It
 * does nothing on entry and always lets the user leave.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;

public class ReferenceManipulateStep implements WizardStep {

  private final ViewClass viewClass;

  public ReferenceManipulateStep(ReflectiveType type) {

    // The first pass of each level (High1, Low1) asks the user to place the plate, and the second
    // pass (High2, Low2) asks them to rotate it. For example, Low2 yields a "Rotate the …
    // reflectivity plate" text.
    String actionWord = (type == ReflectiveType.High1 || type == ReflectiveType.Low1) ? "Place" : "Rotate";

    DescriptionPanel describePanel = new DescriptionPanel(actionWord + " the " + type.getReflectanceDescription() + " reflectivity plate", "PlaceSample2");

    viewClass = new ViewClass(getTitleFromReflectivity(type), "TODO", describePanel);
  }

  private String getTitleFromReflectivity(ReflectiveType type) {
    // A switch expression with no default must cover every constant, so adding a constant to
    // ReflectiveType stops this compiling until a case is added for it.
    return switch (type) {
      case High1, Low1 -> "Place plate";
      case High2, Low2 -> "Rotate plate";
    };
  }

  @Override
  public void enterStep() {

  }

  @Override
  public LeaveResult leaveStep(WizardControlCallback controlCallback, boolean hasUserInitiatedBackNavigation) {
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
