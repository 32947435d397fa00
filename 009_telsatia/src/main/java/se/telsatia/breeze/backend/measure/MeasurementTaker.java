/*
 * Drives one measurement run. A progress dialog first takes dark and white references for each
 * camera as needed and loads the scan workflow; a background thread then records the scan; and
 * stopMeasurementTaking collects the resulting measurements. Grabbing is delegated to four state
 * objects built in the constructor, with the scan state wrapping the measurement state. References
 * taken by hand are remembered per camera so the automatic reference pass skips them. A stopped
 * flag lets the stop work run only once per run, and reset clears it along with the status so the
 * taker can be started again.
 */
package se.telsatia.breeze.backend.measure;

import java.util.HashSet;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.state.DarkRefGrabState;
import se.telsatia.breeze.backend.measure.state.MeasurementGrabState;
import se.telsatia.breeze.backend.measure.state.ScanGrabState;
import se.telsatia.breeze.backend.measure.state.WhiteRefGrabState;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.client.select.active.ActiveRealtimePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHelper;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.common.error.Logg;

public class MeasurementTaker {

    @Getter
    private final BreezeMainPanel mainPanel;

    private final MeasureSettings measureSettings;

    private final ExceptionHandlingThread.ThreadExceptionCallback exceptionCallback;

    protected final DarkRefGrabState darkRefGrabState;
    protected final WhiteRefGrabState whiteRefGrabState;
    private final ScanGrabState scanGrabState;
    private final MeasurementGrabState measurementGrabState;

    /**
     * Cameras whose white reference was taken by hand. The automatic pass skips both the white
     * grab and the move to the white position for them.
     */
    private final HashSet<Camera> tookManualWhiteReference = new HashSet<>();
    private final HashSet<Camera> tookManualDarkReference = new HashSet<>();

    private ExceptionHandlingThread measureThread;

    @Getter private MeasurementStatus status = MeasurementStatus.Idle;

    private final List<Camera> cameras;

    /**
     * Set by the first stop call; later calls skip the capture stop. Only reset clears it.
     */
    private boolean measurementStopped;
    /**
     * Filled by the stop progress action and handed to every later stop callback.
     */
    private List<Measurement> measurements;
    @Getter
    private ActiveRealtimePanel.ActiveTablePanel activeTablePanel;

    public MeasurementTaker(BreezeMainPanel mainPanel,
            ActiveRealtimePanel.ActiveTablePanel activeTablePanel,
            Group group,
            MeasureSettings measureSettings,
            ExceptionHandlingThread.ThreadExceptionCallback exceptionCallback,
            List<Camera> cameras,
            BreezeRecorder.RecordMode recordMode,
            RtBasicVariable output,
            Camera.MultiCameraMode multiCameraMode, BreezeRecorder.RecordAnalyseMode recordAnalyseMode) {

        this.mainPanel = mainPanel;
        this.activeTablePanel = activeTablePanel;
        this.cameras = cameras;
        this.darkRefGrabState = new DarkRefGrabState(measureSettings);
        this.whiteRefGrabState = new WhiteRefGrabState(measureSettings);
        this.measurementGrabState = new MeasurementGrabState(mainPanel, this, cameras, group,
                measureSettings, recordMode, output, multiCameraMode, recordAnalyseMode);
        this.scanGrabState = new ScanGrabState(group,
                measureSettings,
                measurementGrabState);

        this.measureSettings = measureSettings;

        // Wraps the caller's callback. A failure in the measure thread first stops the
        // measurement, as if called from the end-scan transfer thread, and the original callback
        // receives the exception only from the stop callback, after the measurements are
        // collected.
        this.exceptionCallback = ex -> {
            stopMeasurementTaking(true, (measurement) -> exceptionCallback.onException((ex)));
            return true;
        };

    }

    public void startMeasurementTaking(BreezeFrame parent,
            OnMeasurementTakingStartedCallback startedCallback,
            OnMeasurementTakingFinishedCallback actionDoneCallback,
            OnMeasurementTakingAbortedCallback actionAbortedCallback,
            OnMeasurementFrameCallback onFrameCallback,
            boolean testScan) {

        Logg.trace("startMeasurementTaking {} {}", scanGrabState, measureSettings);

        scanGrabState.setTestScan(testScan);

        BreezeProgressDialog.startProgressWithCancel(parent, new ProgressAction() {

            @Override
            public void runAction() {
                MeasurementTaker.this.setStatus(MeasurementStatus.References);

                final SampleMover sampleMover = measureSettings.sampleMoverSettings().sampleMover();
                final boolean anyCameraUsingReference = CameraHelper.useAnyUsingReferences(cameras);

                // Group steps are one for loading the workflow plus two per camera (dark and
                // white) when any camera uses references. For example, three cameras using
                // references give 1 + 3*2 = 7; with none, the total is 1.
                int groupIncSteps = getProgressManager().setGroupMaximumAndReset(1
                        + (anyCameraUsingReference ? cameras.size() * 2 : 0));

                if (anyCameraUsingReference) {
                    for (Camera camera : cameras) {
                        // The dark grab is skipped when it was taken by hand or is not needed. The
                        // move to the white position happens only inside this branch, before the
                        // dark grab, and only when a white reference will also be taken
                        // automatically.
                        if (!tookManualDarkReference.contains(camera) && darkRefGrabState.shouldTake(camera)) {
                            if (sampleMover != null && !tookManualWhiteReference.contains(camera)
                                    && whiteRefGrabState.shouldTake(camera)) {
                                getProgressManager().setInfoText("Moving to white reference position" + ReferenceHelper.getAdditionalInfoText(camera));
                                sampleMover.enterWhiteRefState(camera);
                            }

                            darkRefGrabState.grabWithQualityCheck(mainPanel, getProgressManager(), camera);
                        }

                        // Each camera advances two steps whether or not anything was grabbed, so
                        // the step count always matches the maximum set above.
                        getProgressManager().incStepGroup(groupIncSteps);

                        if (!tookManualWhiteReference.contains(camera) && whiteRefGrabState.shouldTake(camera)) {
                            // Passes true, whereas the manual white grab below passes false to the
                            // same method.
                            whiteRefGrabState.grabWithQualityCheck(mainPanel, getProgressManager(), true, camera);
                        }

                        getProgressManager().incStepGroup(groupIncSteps);
                    }
                }
                setTitle("Loading workflow");
                // Registered as the scan state's finish callback. It sets the status to Stopping
                // before notifying the caller.
                scanGrabState.loadWorkflow(() -> {
                    MeasurementTaker.this.setStatus(MeasurementStatus.Stopping);
                    actionDoneCallback.onMeasurementTakingFinished();
                }, onFrameCallback, getProgressManager());

                getProgressManager().incStepGroup(groupIncSteps);
                setIndeterminate();
            }

            @Override
            public void actionComplete() {
                // Created only after the reference action completed. Recording runs on this
                // thread, and its failures go to the wrapped callback, which stops the
                // measurement.
                MeasurementTaker.this.measureThread = new ExceptionHandlingThread("MeasurementTaker.startMeasurementTaking", () -> {
                    startedCallback.onMeasurementTakingStarted();
                    MeasurementTaker.this.setStatus(MeasurementStatus.Recording);
                    scanGrabState.grab(cameras);
                }, exceptionCallback);
                MeasurementTaker.this.measureThread.start();
            }

            @Override
            public boolean actionFailed(Exception ex) {
                // Both failure and user abort notify the caller. On failure, ProgressAction's
                // default result is still returned.
                actionAbortedCallback.onMeasurementTakingAborted();

                return super.actionFailed(ex);
            }

            @Override
            public void actionAborted() {
                actionAbortedCallback.onMeasurementTakingAborted();
            }

        }, "Taking references");
    }

    public void stopMeasurementTaking(boolean fromEndScanTransferThread,
            OnStopCallback onClose) {
        // Without a progress manager, the stop runs under its own progress dialog.
        stopMeasurementTaking(null, fromEndScanTransferThread, onClose);
    }

    public void stopMeasurementTaking(BreezeProgressManager progress,
            boolean fromEndScanTransferThread,
            OnStopCallback onClose) {
        if (!measurementStopped) {
            measurementStopped = true;

            var progressAction = new ProgressAction() {

                @Override
                public void runAction() {
                    setInfoText("Finishing...");
                    // Capture is stopped and the measurements collected before waiting for the
                    // measure thread. The close callback and the Finished status follow only after
                    // that thread has ended.
                    measurements = scanGrabState.stopCapture(getProgressManager(), fromEndScanTransferThread);
                    if (measureThread != null) {
                        measureThread.joinOrThrow();
                    }
                    onClose.onMeasurement(measurements);
                    MeasurementTaker.this.setStatus(MeasurementStatus.Finished);
                }
            };

            // With a manager supplied by the caller, the action runs directly on the calling
            // thread. Otherwise the dialog helper runs it under a new dialog.
            if (progress != null) {
                progressAction.setProgressManager(progress);
                progressAction.runAction();
            } else {
                BreezeProgressDialog.startProgress(mainPanel.getFrame(), progressAction, "Done capture measurement(s)");
            }
        } else {
            // Repeat calls hand back the stored measurements without stopping anything.
            onClose.onMeasurement(measurements);
        }
    }

    public ReferenceStatus grabManualWhiteReference(BreezeProgressManager progressManager, Camera camera) {
        // The white reference is grabbed before the camera is marked, while the dark one below is
        // marked before grabbing. Either way, the automatic pass then skips that camera.
        ReferenceStatus status = whiteRefGrabState.grabWithQualityCheck(mainPanel, progressManager, false, camera);
        addTookWhiteReference(camera);
        return status;
    }

    public void addTookWhiteReference(Camera camera) {
        tookManualWhiteReference.add(camera);
    }

    public ReferenceStatus grabManualDarkReference(BreezeProgressManager progressManager, Camera camera) {
        addTookDarkReference(camera);
        return darkRefGrabState.grab(progressManager, camera);
    }

    public void addTookDarkReference(Camera camera) {
        tookManualDarkReference.add(camera);
    }

    public List<ActiveRealtimePanel> getRuntimePanels() {
        return measurementGrabState.getRuntimePanels();
    }

    public RtBasicVariable getCurrentVariable() {
        return measurementGrabState.getCurrentVariable();
    }

    /**
     * Does not clear the manual-reference sets, so references taken by hand still count for the
     * next run.
     */
    public void reset() {
        setStatus(MeasurementStatus.Idle);
        measurementStopped = false;
        measurementGrabState.reset();
    }

    public void cleanUp() {
        measurementGrabState.cleanUp();
    }

    public int getCurrentFrameCount() {
        return scanGrabState.getCurrentFrameCount();
    }

    public void setStatus(MeasurementStatus status) {
        this.status = status;
    }

    public interface OnMeasurementTakingStartedCallback {
        void onMeasurementTakingStarted();
    }

    public interface OnMeasurementTakingFinishedCallback {
        void onMeasurementTakingFinished();
    }

    public interface OnMeasurementTakingAbortedCallback {
        void onMeasurementTakingAborted();
    }

    public interface OnMeasurementFrameCallback {
        void onFrame(int i);
    }

    public interface OnStopCallback {
        void onMeasurement(List<Measurement> measurements);
    }

    /**
     * This class itself sets References, Recording, Stopping, Finished and Idle. Started,
     * Finalizing and Done come only from outside callers of setStatus.
     */
    public enum MeasurementStatus {
        Idle,
        Started,
        References,
        Recording,
        Stopping,
        Finalizing,
        Finished,
        Done;

        public boolean isIdle() {
            // Finished and Done count as idle alongside Idle, so a completed run reads as idle
            // before reset.
            return equals(Idle) || equals(Finished) || equals(Done);
        }
    }
}
