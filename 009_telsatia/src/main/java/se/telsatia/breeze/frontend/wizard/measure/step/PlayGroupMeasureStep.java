/*
 * Runs the real-time measurement step of the by-object wizard. On entry it first persists the
 * previous settings step into the workflow. It then relabels the next button "Finish" and disables
 * it, and starts measuring once the runtime panel's content is ready. Measurement callbacks
 * re-enable Finish: when measuring starts, as the length settings allow, and unconditionally in
 * the second callback. Leaving the step in either direction stops measurement taking.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.Wizard;
import se.telsatia.breeze.hardware.Camera;

/**
 * Wizard step showing real-time summary panel during measurement recording
 *
 */
public class PlayGroupMeasureStep implements WizardStep {
    private final AbstractViewPanel realtimeSummaryPanel;
    private final Wizard.WizardControlCallback nextButtonCallback;
    private final MeasurementTaker measurementTaker;
    private final MeasureByObjectSettingsStep settingsStep;
    private final ViewClass viewClass;
    private final MeasureSettings measureSettings;
    private final BreezeFrame mainFrame;

    public PlayGroupMeasureStep(BreezeProgress progressManager,
                                Group group,
                                Wizard.WizardControlCallback nextButtonCallback,
                                EntryMainPanel mainPanel,
                                MeasurementTaker measurementTaker,
                                Camera cameraDevice,
                                MeasureSettings measureSettings,
                                MeasureByObjectSettingsStep settingsStep) {
        this.nextButtonCallback = nextButtonCallback;
        this.measurementTaker = measurementTaker;
        this.measureSettings = measureSettings;
        this.settingsStep = settingsStep;
        this.mainFrame = mainPanel.getFrame();

        // Only the first runtime panel of the taker is shown in this step.
        realtimeSummaryPanel = measurementTaker.getRuntimePanels().getFirst();
        viewClass = new ViewClass("Measure", "Start measuring", realtimeSummaryPanel);
    }

    @Override
    public void enterStep() {
        // Must run before measuring starts, so the workflow stores the settings used for this run.
        settingsStep.saveSettingsInWorkflow();

        nextButtonCallback.setNextText("Finish");
        nextButtonCallback.setEnabled(false);
        realtimeSummaryPanel.onContentReady(() ->
                measurementTaker.startMeasurementTaking(mainFrame,
                        () -> {
                            // Whether Finish may be pressed mid-run is decided by the current
                            // length settings, which may be the demo wrapper set by the settings
                            // step.
                            nextButtonCallback.setEnabled(measureSettings.lengthSettings().wizardFinishButtonEnabledDuringMeasurement());
                        },
                        () -> {
                            // After the second callback Finish is always enabled, whatever the
                            // length settings said before.
                            nextButtonCallback.setEnabled(true);
                        },
                        () -> {
                        },
                        frameCount -> {}, false)
        );
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardControlCallback, boolean forward) {
        // Stops with false and ignores the returned measurements.
        measurementTaker.stopMeasurementTaking(false, measurements -> {
        });

        return LeaveResult.Ok;
    }

    @Override
    public boolean cleanUp() {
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
