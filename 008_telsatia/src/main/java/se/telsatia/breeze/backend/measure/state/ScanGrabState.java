/*
 * Runs one scan for a measurement group and stops it, handing frame capture to a
 * MeasurementGrabState. loadWorkflow wires callbacks that track the frame count. grab then either
 * drives an enabled remote sample mover and stores any returned scan result in the grab state, or
 * starts prediction over TCP with the grab state's frame counts. stopCapture ends capture,
 * optionally aborting first, and then refreshes and saves the group. A fast stop blocks later
 * grabs until resetStop is called, and stopLock keeps that flag and the current progress
 * consistent between grab and stopCapture.
 */
package se.telsatia.breeze.backend.measure.state;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.ConveyorMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MoverMeasureSettings;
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
    private final MeasurementGrabState measurementGrabState;
    private final MeasureSettings measureSettings;
    /**
     * Guards stopRequested and breezeProgress together, so a fast stop cannot slip in between
     * grab's stop check and its progress assignment.
     */
    private final Object stopLock = new Object();
    private BreezeProgress breezeProgress;
    /**
     * Set only by a fast stopCapture and cleared only by resetStop; while it is set, grab returns
     * without scanning.
     */
    private boolean stopRequested;
    private boolean isTestScan;

    public ScanGrabState(Group group, MeasureSettings measureSettings, MeasurementGrabState measurementGrabState) {
        this.group = group;
        this.measureSettings = measureSettings;
        this.measurementGrabState = measurementGrabState;
    }

    /**
     * Last frame count reported through the callback built in loadWorkflow, read through the
     * Lombok-generated getter.
     */
    private @Getter int currentFrameCount;

    /**
     * Must run after a fast stop and before the next grab, otherwise that grab returns at once.
     */
    public void resetStop() {
        synchronized (stopLock) {
            stopRequested = false;
            breezeProgress = null;
        }
    }

    /**
     * Wraps the caller's callbacks so each frame report updates currentFrameCount before it is
     * forwarded; the finish notice is forwarded unchanged.
     */
    public RuntimeWorkflow loadWorkflow(MeasurementTaker.OnMeasurementTakingFinishedCallback onMeasurementTakingFinishedCallback, MeasurementTaker.OnMeasurementFrameCallback onFrameCallback, BreezeProgressManager progressManager) {
        return measurementGrabState.loadWorkflow(new MeasurementGrabState.MeasurementCallback() {
            public void onFrame(int framesTaken) {
                currentFrameCount = framesTaken;
                onFrameCallback.onFrame(framesTaken);               
            }
            public void onFinish() {
                onMeasurementTakingFinishedCallback.onMeasurementTakingFinished();
            }
        }, progressManager);
    }
    
    public void grab(List<Camera> cameras) {
        Logg.trace("enter");
        BreezeProgressImpl breezeProgress;
        synchronized (stopLock) {
            if (stopRequested) {
                return;
            }
            // Stored in the field, where stopCapture can abort it, and in a local, which still
            // holds it for remoteScan if stopCapture or resetStop clears the field meanwhile.
            breezeProgress = (BreezeProgressImpl) (this.breezeProgress = BreezeProgressImpl.createEmpty());
        }
        SampleMover sampleMover = measureSettings.sampleMoverSettings().sampleMover();
        boolean remote = sampleMover instanceof RemoteSampleMover;
        // Only an enabled RemoteSampleMover scans through the mover; any other mover, or a
        // disabled one, falls through to the TCP prediction start.
        if (remote && sampleMover.isEnabled()) {
            SampleMover.ScanMode scanMode = measureSettings.sampleMoverSettings().sampleMoverScanMode();
            // White-reference-only mode uses just the first camera and skips the scan-result and
            // scan-finish handling below.
            if (scanMode.equals(SampleMover.ScanMode.WhiteReferenceOnly)) {
                ((RemoteSampleMover) sampleMover).scanWhiteReference(null, cameras.getFirst(), scanMode);
            } else {
                // The multi-mode flag is true only with more than one camera and multi-mode
                // cameras registered; the last flag is true for a test scan or for any scan mode
                // that takes a white reference.
                Map<String, String> retVal = ((RemoteSampleMover) sampleMover).remoteScan(breezeProgress, measureSettings.getScanLength(), scanMode, cameras, measurementGrabState.frameCounts, true, cameras.size() > 1 && HardwareRegistry.hasMultiModeCameras(), isTestScan || scanMode.whiteReference());
                // An empty map leaves the previous scan result in measurementGrabState untouched.
                if (!retVal.isEmpty()) {
                    Logg.debug("remoteScan return value: " + retVal.keySet().stream().map(k -> k + "=" + retVal.get(k)).collect(Collectors.joining(", ")));
                    measurementGrabState.setScanResult(retVal);
                }
                MoverMeasureSettings moverMeasureSettings = measureSettings.sampleMoverSettings();
                // A test scan skips the finish step unless the mover settings are conveyor
                // settings; a normal scan always runs it.
                if (!isTestScan || moverMeasureSettings instanceof ConveyorMeasureSettings) {
                    moverMeasureSettings.performSampleMoverScanFinish();
                }
            }
        } else {
            TcpManager.getInstance().startPredict(measurementGrabState.frameCounts, true);
        }
    }
    
    /**
     * A fast stop first blocks later grabs, aborts the running progress and aborts the remote
     * scan; both paths then stop capture, stop the remote demo, clear cached data sets for the
     * group and its parent, and save the group.
     */
    public List<Measurement> stopCapture(BreezeProgressManager progressManager, boolean fastStop) {
        SampleMover sampleMover = measureSettings.sampleMoverSettings().sampleMover();
        if (fastStop) {
            synchronized (stopLock) {
                stopRequested = true;
                if (breezeProgress != null) {
                    breezeProgress.abort();
                    breezeProgress = null;
                }
            }
            if (sampleMover instanceof RemoteSampleMover) {
                ((RemoteSampleMover) sampleMover).abortScan();
            }
        }
        List<Measurement> measurements = measurementGrabState.stopCapture(progressManager);
        
        if (sampleMover instanceof RemoteSampleMover) {
            ((RemoteSampleMover) sampleMover).stopDemo();
        }
        DataSetCache.clearRecursive(group);
        DataSetCache.clear(group.getParent());
        // Save errors are logged and swallowed, so the captured measurements are still returned.
        try {
            group.performGroupDescriptors();
            group.save();
        } catch (Exception e) {
            Logg.error("Could not save group", e);
        }
        return measurements;
    }
    
    public void setTestScan(boolean enable) {
        isTestScan = enable;
    }

}
