/*
 * Binds a SampleMover to scan settings for conveyor movers. Each concrete subclass fixes the scan
 * mode and decides how a scan is finished, while the base class holds the mover and ignores
 * requests to change the mode.
 */
package se.telsatia.breeze.backend.measure.settings;

import se.telsatia.breeze.hardware.SampleMover;

public abstract class ConveyorMeasureSettings implements MoverMeasureSettings {

    protected final SampleMover sampleMover;

    public ConveyorMeasureSettings(SampleMover sampleMover) {
        this.sampleMover = sampleMover;
    }

    @Override
    public SampleMover sampleMover() {
        return sampleMover;
    }

    @Override
    public void setMode(SampleMover.ScanMode mode) {
        // scan mode is fixed per conveyor settings type
    }


    /**
     * Runs in Measurement mode and ends a scan only by moving the mover to its end scan position,
     * without stopping it first.
     */
    static public class SampleMoverConveyorByLengthMultiSettings extends ConveyorMeasureSettings {

        public SampleMoverConveyorByLengthMultiSettings(SampleMover sampleMover) {
            super(sampleMover);
        }

        @Override
        public SampleMover.ScanMode sampleMoverScanMode() {
            return SampleMover.ScanMode.Measurement;
        }

        @Override
        public void performSampleMoverScanFinish() {
            sampleMover.moveToEndScanPosition();
        }
    }

    static public class SampleMoverConveyorByObjectSettings extends ConveyorMeasureSettings {
        public SampleMoverConveyorByObjectSettings(SampleMover sampleMover) {
            super(sampleMover);
        }

        @Override
        public SampleMover.ScanMode sampleMoverScanMode() {
            return SampleMover.ScanMode.Continous;
        }

        /**
         * Stops the mover before sending it to the end scan position, in that order and on the
         * calling thread, unlike the by-length variant, which only moves.
         */
        @Override
        public void performSampleMoverScanFinish() {
            sampleMover.stop();
            sampleMover.moveToEndScanPosition();
        }
    }

}
