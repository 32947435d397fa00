/*
 * Runs one scan capture for a group and wraps it up afterwards. loadWorkflow hands
 * MeasurementGrabState a callback that records the latest frame count and forwards frame and
 * finish events to the caller's callbacks. grab then starts capture, either through a
 * RemoteSampleMover or, when there is none, by starting prediction on TcpManager; both paths use
 * the same frameCounts. stopCapture collects the measurements, clears cached datasets, and saves
 * the group. breezeProgress is the only state shared between grab and stopCapture: it is set only
 * for a remote scan that is not white-reference-only, so that a later stop can abort it.
 */
package se.telsatia.breeze.backend.measure.state;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

public class ScanGrabState {
  private final Group group;
  private final MeasureSettings measureSettings;
  private final MeasurementGrabState measurementGrabState;

  /**
   * Starts at 0 and changes only when the workflow callback reports a frame.
   */
  @Getter
  private int currentFrameCount;
  /**
   * Holds the progress of the running remote scan so stopCapture can abort it; null when no remote
   * scan has been started or after an abort.
   */
  private BreezeProgress breezeProgress;
  /**
   * Combined with the scan mode's whiteReference flag and passed as the last argument of
   * remoteScan.
   */
  @Setter
  private boolean isTestScan;



  public ScanGrabState( Group group,  MeasureSettings measureSettings, MeasurementGrabState measurementGrabState) {
    this.group = group;
    this.measureSettings = measureSettings;
    this.measurementGrabState = measurementGrabState;
  }

  public RuntimeWorkflow loadWorkflow(MeasurementTaker.OnMeasurementTakingFinishedCallback onMeasurementTakingFinishedCallback,
                                      MeasurementTaker.OnMeasurementFrameCallback onFrameCallback,
                                      BreezeProgressManager pManager) {
    return measurementGrabState.loadWorkflow(new MeasurementGrabState.MeasurementCallback() {
      @Override
      public void onFrame(int currentFrameCount) {
        // Stored before forwarding, so the getter already returns the count that the caller's
        // callback is being told about.
        ScanGrabState.this.currentFrameCount = currentFrameCount;
        onFrameCallback.onFrame(currentFrameCount);
      }

      @Override
      public void onFinish() {
        onMeasurementTakingFinishedCallback.onMeasurementTakingFinished();
      }

    }, pManager);
  }


  public void grab( List<Camera> cameras) {
    Logg.trace("enter");

    // instanceof is false for a null sample mover, so a missing mover takes the TCP branch as
    // well.
    if (measureSettings.sampleMoverSettings().sampleMover() instanceof RemoteSampleMover remoteSampleMover) {
      SampleMover.ScanMode sampleMoverScanMode = measureSettings.sampleMoverSettings().sampleMoverScanMode();
      // In white-reference-only mode only the first camera is used, no progress is created, no
      // scan result is stored and the scan-finish step is skipped.
      if (sampleMoverScanMode.equals(SampleMover.ScanMode.WhiteReferenceOnly)) {
        remoteSampleMover.scanWhiteReference(null, cameras.getFirst(), sampleMoverScanMode );
      } else {
        this.breezeProgress = BreezeProgressImpl.createEmpty();
        // The multi-mode flag is true only when more than one camera is given and the registry
        // reports multi-mode cameras.
        Map<String, String> result = remoteSampleMover.remoteScan(
                breezeProgress,
                measureSettings.getScanLength(),
                sampleMoverScanMode,
                cameras,
                measurementGrabState.frameCounts,
                true,
                cameras.size() > 1 && HardwareRegistry.hasMultiModeCameras(),
                isTestScan || sampleMoverScanMode.whiteReference());
  
        // An empty result map leaves any earlier scan result in MeasurementGrabState as it was.
        if (!result.isEmpty()) {
          Logg.debug("remoteScan return value: " + result.keySet().stream().map(record -> record + "=" + result.get(record))
                                                   .collect(Collectors.joining(", ")));
          measurementGrabState.setScanResult(result);
        }
        // Runs whether or not the remote scan returned values.
        measureSettings.sampleMoverSettings().performSampleMoverScanFinish();
      }
    } else {
      TcpManager.getInstance().startPredict(measurementGrabState.frameCounts, true);
    }
    
  }



  public List<Measurement> stopCapture(BreezeProgressManager pManager, boolean abortProgress) {
    // Aborts only when asked to and a remote scan progress exists. Clearing the field means a
    // second stop does not abort it again.
    if (abortProgress && breezeProgress != null) {
        breezeProgress.abort();
        breezeProgress = null;
      }
    List<Measurement> measurements = measurementGrabState.stopCapture(pManager);
    
    if (measureSettings.sampleMoverSettings().sampleMover() instanceof RemoteSampleMover remoteSampleMover) {
      remoteSampleMover.stopDemo();
    }

    // The group's caches are cleared recursively, but only the parent's own cache is cleared.
    DataSetCache.clearRecursive(group);
    DataSetCache.clear(group.getParent());

    // A failure while building descriptors or saving is logged only, so the measurements are still
    // returned.
    try {
      group.performGroupDescriptors();
      group.save();
    } catch (Exception e) {
      Logg.error("Could not save group", e);
    }
    return measurements;
  }



}
