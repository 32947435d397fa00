/*
 * Runs one measurement session. First, inside a cancellable progress dialog, it takes the
 * automatic white and dark references each camera needs and loads the scan workflow. Then it grabs
 * frames on a separate thread until the run is stopped. The scan state wraps the measurement grab
 * state, which gets this taker back. Cameras that were given a manual reference through the
 * grabManual or addTook methods are skipped in the automatic passes. Stopping happens once per run
 * and caches the resulting measurements until reset. Exceptions from the recording thread stop the
 * run before they are reported.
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
import se.telsatia.breeze.common.util.measure.SpectralReference;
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

  private final MeasureSettings measureSettings;
  private final ExceptionHandlingThread.ThreadExceptionCallback exceptionCallback;
  protected final DarkRefGrabState darkRefGrabState;
  protected final WhiteRefGrabState whiteRefGrabState;
  private final ScanGrabState scanGrabState;
  private final MeasurementGrabState measurementGrabState;
  /**
   * Cameras given a manual white reference in this taker; the automatic white pass skips them.
   */
  private final HashSet<Camera> tookManualWhiteReference = new HashSet<>();
  /**
   * Only plain Dark references are recorded here, not DarkWr ones, yet both automatic passes
   * consult this set before grabbing a dark reference.
   */
  private final HashSet<Camera> tookManualDarkReference = new HashSet<>();
  private ExceptionHandlingThread measureThread;
  @Getter
  private final BreezeMainPanel mainPanel;
  @Getter
  private MeasurementStatus status = MeasurementStatus.Idle;
  private final List<Camera> cameras;
  /**
   * Makes the stop sequence run once; later stop calls only replay measurements until reset clears
   * this flag.
   */
  private boolean measurementStopped;
  /**
   * Result of the first stopCapture, handed to every later stop callback.
   */
  private List<Measurement> measurements;
  @Getter
  private ActiveRealtimePanel.ActiveTablePanel activeTablePanel;

  public MeasurementTaker(BreezeMainPanel mainPanel, ActiveRealtimePanel.ActiveTablePanel activeTablePanel, Group group,
          MeasureSettings measureSettings,
          final ExceptionHandlingThread.ThreadExceptionCallback callback,
          List<Camera> cameras, BreezeRecorder.RecordMode recordMode,
          RtBasicVariable variable, Camera.MultiCameraMode multiCameraMode,
          BreezeRecorder.RecordAnalyseMode analyseMode) {
    this.mainPanel = mainPanel;
    this.activeTablePanel = activeTablePanel;
    this.cameras = cameras;
    this.darkRefGrabState = new DarkRefGrabState(measureSettings);
    this.whiteRefGrabState = new WhiteRefGrabState(measureSettings);
    this.measurementGrabState = new MeasurementGrabState(mainPanel, this, cameras, group,
            measureSettings, recordMode, variable, multiCameraMode, analyseMode);
    this.scanGrabState = new ScanGrabState(group, measureSettings, measurementGrabState);
    this.measureSettings = measureSettings;
    // A failure on the recording thread first stops the run as a manual stop, and the outer
    // callback receives the exception only from inside the stop callback.
    this.exceptionCallback = e -> {
      stopMeasurementTaking(true, measurements -> callback.onException(e));
      return true;
    };
  }

  public void startMeasurementTaking(BreezeFrame frame, OnMeasurementTakingStartedCallback startedCallback,
                                     OnMeasurementTakingFinishedCallback onMeasurementTakingFinishedCallback,
                                     OnMeasurementTakingAbortedCallback onMeasurementTakingAbortedCallback,
                                     OnMeasurementFrameCallback onMeasurementFrameCallback,
                                     boolean testScan) {
    Logg.trace("startMeasurementTaking {} {}", scanGrabState, measureSettings);
    scanGrabState.setTestScan(testScan);
    scanGrabState.resetStop();
    BreezeProgressDialog.startProgressWithCancel(frame,
            new ProgressAction() {
              @Override
              public void runAction() {
                setStatus(MeasurementStatus.References);
                SampleMover mover = measureSettings.sampleMoverSettings().sampleMover();
                boolean autoWrCheck = CameraHelper.useAnyUsingReferences(cameras);
                // One progress step per camera for each of the two reference passes, plus one for
                // loading the workflow; for example 3 cameras using references gives 1 + 3*2 = 7
                // steps, while no references gives just 1.
                int steps = 1 + (autoWrCheck ? cameras.size() * 2 : 0);
                // The increment returned here is used for every step below, including the workflow
                // step.
                int stepPerCamera = getProgressManager().setGroupMaximumAndReset(steps);
                // First take the white references (with their dark references) for all cameras.
                if (autoWrCheck) {
                  for (Camera camera : cameras) {
                    if (!tookManualWhiteReference.contains(camera) && whiteRefGrabState.shouldTake(camera)) {
                      // A due dark reference here is the DarkWr kind paired with the white
                      // reference, and it is grabbed before the white one.
                      if (!tookManualDarkReference.contains(camera) && darkRefGrabState.shouldTake(camera)) {
                        // The sample is moved to the white reference position only when a mover is
                        // configured; without one the grabs happen wherever the sample is.
                        if (mover != null && !tookManualWhiteReference.contains(camera) && whiteRefGrabState.shouldTake(camera)) {
                          getProgressManager().setInfoText("Moving to white reference position" +
                                  ReferenceHelper.getAdditionalInfoText(camera));
                          mover.enterWhiteRefState(camera);
                        }
                        darkRefGrabState.grabWithQualityCheck(mainPanel, getProgressManager(),
                                camera, SpectralReference.ReferenceType.DarkWr);
                      }
                      // The white reference is grabbed even when its paired dark reference was not
                      // due.
                      whiteRefGrabState.grabWithQualityCheck(mainPanel, getProgressManager(), true, camera);
                    }
                    // Incremented for skipped cameras too, so the bar still reaches its maximum.
                    getProgressManager().incStepGroup(stepPerCamera);
                  }
                }
                // Then take the dark references for all cameras.
                if (autoWrCheck) {
                  for (Camera camera : cameras) {
                    // This second pass takes the plain Dark references, separate from the DarkWr
                    // ones taken above.
                    if (!tookManualDarkReference.contains(camera) && darkRefGrabState.shouldTake(camera)) {
                      darkRefGrabState.grabWithQualityCheck(mainPanel, getProgressManager(), camera, SpectralReference.ReferenceType.Dark);
                    }
                    getProgressManager().incStepGroup(stepPerCamera);
                  }
                }
                setTitle("Loading workflow");
                // The finished callback is stored by the scan state; when it fires, it sets
                // Stopping before notifying the listener.
                scanGrabState.loadWorkflow(() -> {
                  setStatus(MeasurementStatus.Stopping);
                  onMeasurementTakingFinishedCallback.onMeasurementTakingFinished();
                }, onMeasurementFrameCallback, getProgressManager());
                getProgressManager().incStepGroup(stepPerCamera);
                // The last step has been counted; the dialog shows indeterminate progress until
                // actionComplete.
                setIndeterminate();
              }

              @Override
              public void actionComplete() {
                // Recording runs on its own thread so the dialog can close; the started callback
                // fires before status becomes Recording.
                measureThread = new ExceptionHandlingThread("MeasurementTaker.startMeasurementTaking", () -> {
                  startedCallback.onMeasurementTakingStarted();
                  setStatus(MeasurementStatus.Recording);
                  scanGrabState.grab(cameras);
                }, exceptionCallback);
                measureThread.start();
              }

              @Override
              public boolean actionFailed(Exception e) {
                // A failure and a cancel both report an abort; a failure also falls back to the
                // default handling.
                onMeasurementTakingAbortedCallback.onMeasurementTakingAborted();
                return super.actionFailed(e);
              }

              @Override
              public void actionAborted() {
                onMeasurementTakingAbortedCallback.onMeasurementTakingAborted();
              }
            }, "Taking references"
    );
  }

  public void stopMeasurementTaking(boolean manually, OnStopCallback callback) {
    stopMeasurementTaking(null, manually, callback);
  }

  /**
   * With a manager the stop runs synchronously on the caller's progress; with null it opens its
   * own progress dialog.
   */
  public void stopMeasurementTaking(BreezeProgressManager manager, boolean manually, OnStopCallback callback) {
    if (!measurementStopped) {
      measurementStopped = true;
      ProgressAction stopAction = new ProgressAction() {
        @Override
        public void runAction() {
          setInfoText("Finishing...");
          // The manual flag is passed to the scan state, which returns the captured measurements.
          measurements = scanGrabState.stopCapture(getProgressManager(), manually);
          if (measureThread != null) {
            // Rethrows an exception thrown in the measurement thread.
            measureThread.joinOrThrow();
          }
          // Reached only after the recording thread has ended; if joinOrThrow throws, the callback
          // is not called and status stays unchanged.
          callback.onMeasurement(measurements);
          setStatus(MeasurementStatus.Finished);
        }
      };
      if (manager != null) {
        stopAction.setProgressManager(manager);
        stopAction.runAction();
      } else {
        BreezeProgressDialog.startProgress(mainPanel.getFrame(), stopAction, "Done capture measurement(s)");
      }
    } else {
      // Repeated stops do not touch capture again and get the same cached list.
      callback.onMeasurement(measurements);
    }
  }

  public ReferenceStatus grabManualWhiteReference(BreezeProgressManager manager, Camera camera) {
    // The camera is marked as having a manual white reference whatever status the grab returns.
    ReferenceStatus status = whiteRefGrabState.grabWithQualityCheck(mainPanel, manager, false, camera);
    addTookWhiteReference(camera);
    return status;
  }

  public void addTookWhiteReference(Camera camera) {
    tookManualWhiteReference.add(camera);
  }

  public ReferenceStatus grabManualDarkReference(BreezeProgressManager manager, Camera camera, SpectralReference.ReferenceType wr) {
    // The mark is set before grabbing, so a failed grab still stops the automatic pass from
    // retaking the reference.
    addTookDarkReference(camera, wr);
    return darkRefGrabState.grab(manager, camera, wr);
  }

  public void addTookDarkReference(Camera camera, SpectralReference.ReferenceType wr) {
    if (wr.equals(SpectralReference.ReferenceType.Dark)) { // Dark wr references are not stored.
      tookManualDarkReference.add(camera);
    }
  }

  public List<ActiveRealtimePanel> getRuntimePanels() {
    return measurementGrabState.getRuntimePanels();
  }

  public RtBasicVariable getCurrentVariable() {
    return measurementGrabState.getCurrentVariable();
  }

  /**
   * Clears the status and the stop guard for a new run; the manual reference sets are kept.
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
      // Finished and Done count as idle along with Idle; every other state counts as busy.
      return equals(Idle) || equals(Finished) || equals(Done);
    }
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

  /**
   * Receives the number of the frame.
   */
  public interface OnMeasurementFrameCallback {
    void onFrame(int frame);
  }

  /**
   * Receives the measurements from stopCapture, or the cached list on repeat stops.
   */
  public interface OnStopCallback {
    void onMeasurement(List<Measurement> measurements);
  }

}
