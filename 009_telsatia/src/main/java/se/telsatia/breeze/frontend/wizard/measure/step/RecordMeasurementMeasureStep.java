/*
 * Wizard step that shows the measurement taker's first runtime panel and drives recording:
 * entering disables the next button, relabels it Finish and starts taking measurements, and the
 * second callback handed to the taker re-enables that button; leaving stops measurement taking and
 * always lets the wizard move.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.hardware.Camera;

public class RecordMeasurementMeasureStep implements WizardStep {

    private final WizardStep.WizardControlCallback nextButtonCallback;
    private final MeasurementTaker measurementTaker;
    private final ViewClass viewClass;
    private final BreezeFrame frame;

    public RecordMeasurementMeasureStep(BreezeFrame frame, Measurement measurement,
                                        WizardStep.WizardControlCallback nextButtonCallback,
                                        MeasurementTaker measurementTaker, Camera camera) {
        // Only the first runtime panel becomes this step's view; any further panels are not shown
        // here.
        AbstractViewPanel realtimePanel = measurementTaker.getRuntimePanels().getFirst();
        this.nextButtonCallback = nextButtonCallback;
        this.measurementTaker = measurementTaker;
        this.frame = frame;
        viewClass = new ViewClass("Measure", "Start measuring", realtimePanel);
    }

    @Override
    public void enterStep() {
        // The button stays disabled until the taker runs the second callback, so the user cannot
        // finish before then.
        nextButtonCallback.setEnabled(false);
        nextButtonCallback.setNextText("Finish");
        measurementTaker.startMeasurementTaking(frame, () -> {
        }, () -> {
            nextButtonCallback.setEnabled(true);
        }, () -> {
        }, (x) -> {
        }, false);
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardControlCallback, boolean forward) {
        // Leaving the step in either direction stops recording; no stop callback is needed.
        measurementTaker.stopMeasurementTaking(false, measurements -> {
        });
        // Leaving never blocks, forward or back, once taking is stopped.
        return LeaveResult.Ok;
    }

    @Override
    public boolean cleanUp() {
        // The step holds no resources of its own, so cleanup always reports success.
        return true;
    }

    public boolean isCleaned() {
        return true;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

}
