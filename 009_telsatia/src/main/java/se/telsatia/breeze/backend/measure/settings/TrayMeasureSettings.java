/*
 * Tray mover settings whose scan mode callers may change; the starting mode comes from
 * SampleMover.ScanMode.fromDemo.
 */
package se.telsatia.breeze.backend.measure.settings;

import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.hardware.SampleMover;

public class TrayMeasureSettings implements MoverMeasureSettings {

    private final SampleMover sampleMover;
    private SampleMover.ScanMode mode;

    public TrayMeasureSettings(SampleMover sampleMover, boolean demo) {
        this.sampleMover = sampleMover;
        this.mode = SampleMover.ScanMode.fromDemo(demo);
    }

    @Override
    public SampleMover sampleMover() {
        return sampleMover;
    }

    @Override
    public void setMode(SampleMover.ScanMode mode) {
        this.mode = mode;
    }

    @Override
    public SampleMover.ScanMode sampleMoverScanMode() {
        return mode;
    }

    @Override
    public void performSampleMoverScanFinish() {
        if (mode.equals(SampleMover.ScanMode.DemoByLength))
            sampleMover().stop();
        // Stops first only in DemoByLength mode, then moves to the end scan position on a new
        // BreezeThread, so this method returns without waiting for the move to finish.
        new BreezeThread(getClass().getSimpleName(), sampleMover::moveToEndScanPosition).start();
    }
}
