/*
 * Builds a reference wizard that takes a new dark reference for the camera and then offers to
 * remove it. The white reference take and remove steps are added only when a sample mover is
 * present. Each remove step is given its matching take step, so steps are added in
 * take-then-remove order.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.RemoveNewDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.RemoveNewWhiteReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.TakeNewDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.TakeNewWhiteReferenceStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;

public class ReferenceWizard extends WizardPanel {
    
    public ReferenceWizard(final BreezeFrame mainFrame, final Camera camera, final EntryMainPanel panel, final SampleMover mover, final boolean hasMover) {
        super(mainFrame, "Reference wizard", false);
        // The white step is always constructed, but it only joins the wizard when hasMover is
        // true.
        final TakeNewWhiteReferenceStep takeWhiteReferenceStep = new TakeNewWhiteReferenceStep(mainFrame, camera, mover);
        final TakeNewDarkReferenceStep takeDarkReferenceStep = new TakeNewDarkReferenceStep(mainFrame, camera, mover, hasMover);
        addWizardStep(takeDarkReferenceStep);
        // The remove step holds the take step it undoes, so it has to follow that step.
        addWizardStep(new RemoveNewDarkReferenceStep(camera, takeDarkReferenceStep, panel));
        if (hasMover) {
            addWizardStep(takeWhiteReferenceStep);
            addWizardStep(new RemoveNewWhiteReferenceStep(camera, takeWhiteReferenceStep, panel, mover));
        }
    }
    
    @Override
    public BreezeType getPageType() {
        return BreezeType.Settings;
    }
}
