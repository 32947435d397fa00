/*
 * Describes how a SampleMover behaves during a scan, meaning its mode and how a scan finishes. The
 * factory picks conveyor by-length settings for conveyors and non-demo tray settings for every
 * other mover.
 */
package se.telsatia.breeze.backend.measure.settings;

import se.telsatia.breeze.hardware.SampleMover;

public interface MoverMeasureSettings {

    SampleMover sampleMover();

    SampleMover.ScanMode sampleMoverScanMode();

    void setMode(SampleMover.ScanMode mode);

    void performSampleMoverScanFinish();

    static MoverMeasureSettings sampleMoverSettingsByType(SampleMover sampleMover) {
        if (SampleMover.isConveyor(sampleMover)) {
            return new ConveyorMeasureSettings.SampleMoverConveyorByLengthMultiSettings(sampleMover);
        } else {
            return new TrayMeasureSettings(sampleMover, false);
        }
    }

}
