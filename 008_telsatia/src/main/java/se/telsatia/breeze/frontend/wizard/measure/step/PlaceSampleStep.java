/*
 * Shows instructions to clear the table and place the sample. On entry, it moves a connected
 * sample mover to its end scan position behind a progress dialog. Leaving always succeeds.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;

public class PlaceSampleStep implements WizardStep {

    private final ViewClass viewClass;
    private final BreezeFrame mainFrame;

    public PlaceSampleStep(BreezeFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.viewClass = new ViewClass("Place sample", "", new DescriptionPanel("Clear table and place sample in location", "PlaceSample2"));
    }

    /**
     * Unlike the reference steps, cleanUp and isCleaned both return false.
     */
    @Override
    public boolean cleanUp() {
        return false;
    }

    public boolean isCleaned() {
        return false;
    }

    @Override
    public void enterStep() {
        // The instanceof test is also false for null, so without a sample mover the step just
        // shows its instructions.
        if(HardwareRegistry.getInstance().getSampleMover() instanceof SampleMover) {
            SampleMover sampleMover = (SampleMover) HardwareRegistry.getInstance().getSampleMover();
            if(sampleMover.isConnected()) {
                BreezeProgressDialog.startProgress(mainFrame, ProgressAction.of(sampleMover::moveToEndScanPosition),
                        "Moving to end scan position", 0, true);
            }
        }
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback controlCallback, boolean forward) {
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

}
