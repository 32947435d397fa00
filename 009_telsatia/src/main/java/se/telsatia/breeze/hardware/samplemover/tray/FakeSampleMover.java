/*
 * Stands in for a sample mover with no hardware behind it. Movement, focus and white-reference
 * calls do nothing. Queries return fixed answers: connected, not busy, not running, position 0,
 * speed 50, and a length range from 0 to Integer.MAX_VALUE. runScan reports a scan as started and
 * finished straight away. Demo mode is the only state the base class stores. The class is abstract
 * because getComPort is left to the nested FakeTray and FakeConveyor. FakeConveyor also implements
 * Conveyor, and its white-reference answer is chosen when it is constructed.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import javax.swing.ImageIcon;

import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Conveyor;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;

public abstract class FakeSampleMover implements SampleMover {

    /**
     * Starts as false and changes only through setDemoMode.
     */
    private boolean demoMode;

    @Override
    public boolean isDemoMode() {
        return demoMode;
    }

    @Override
    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    @Override
    public void moveToReturnPosition(Camera camera) {

    }

    @Override
    public void moveToScanStartPosition(Camera camera) {

    }

    @Override
    public void runScan(LengthValue scanLength, ScanMode mode, ScanEventListener scanStartedCallback, Camera camera) {
        // Both callbacks run on the caller's thread before runScan returns. scanLength, mode and
        // camera are ignored.
        scanStartedCallback.onScanStarted();
        scanStartedCallback.onScanFinished();
    }

    @Override
    public void moveToEndScanPosition() {

    }

    @Override
    public boolean hasWhiteRefState() {
        // Reports that white-reference support exists, but inWhiteRefState still returns false
        // after enterWhiteRefState is called.
        return true;
    }

    @Override
    public void stop() {

    }

    @Override
    public void connect(BreezeProgress progress, BreezeInterface snackbarWrapper) {
        
    }

    @Override
    public boolean isConnected() {
        // Returns true whether or not connect or disconnect has been called.
        return true;
    }

    @Override
    public void disconnect(BreezeProgressManager breezeProgressManager) {

    }

    @Override
    public String getXmlNodeName() {
        return "FakeSampleMover";
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean inFocusState(Camera camera) {
        return false;
    }

    @Override
    public void exitFocusState() {

    }

    @Override
    public void enterFocusState(Camera camera) {

    }

    @Override
    public boolean inWhiteRefState(Camera camera) {
        return false;
    }

    @Override
    public void exitWhiteRefState() {

    }

    @Override
    public LengthValue whiteRefScanLength() {
        return new LengthValue(0F);
    }

    @Override
    public void enterWhiteRefState(Camera cameraDevice) {

    }

    @Override
    public Speed movementSpeed() {
        // Delegates to maxSpeed, so movement speed and maximum speed are both 50.
        return maxSpeed();
    }

    @Override
    public Speed maxSpeed() {
        return new Speed(50F);
    }

    @Override
    public LengthValue maxLength() {
        // Together with minLength, this gives a length range from 0 up to the largest int value.
        return new LengthValue(Integer.MAX_VALUE);
    }

    @Override
    public float getPosition() {
        return 0;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public LengthValue minLength() {
        return new LengthValue(0F);
    }

    @Override
    public RemoteSampleMoverSettings.MoverType getType() {
        return RemoteSampleMoverSettings.MoverType.Translation;
    }

    @Override
    public boolean isAlaskaCoreScanner() {
        return false;
    }

    @Override
    public ImageIcon getIcon() {
        // The icon is chosen by passing this mover to RemoteCamera.HardwareIcon.create.
        return RemoteCamera.HardwareIcon.create(this);
    }

    /**
     * Returns the same text as getXmlNodeName.
     */
    public String toString() {
        return "FakeSampleMover";
    }

    /**
     * A tray with no COM port. Its hasWhiteRefState override returns true, the same answer as the
     * base class.
     */
    public static class FakeTray extends FakeSampleMover {
        
        @Override
        public ComPort getComPort() {
            return null;
        }
        
        @Override
        public boolean hasWhiteRefState() {
            return true;
        }
    }
    
    public static class FakeConveyor extends FakeSampleMover implements Conveyor {
        
        private final boolean hasWhiteRefState;
        
        /**
         * The no-argument form reports white-reference support, matching the base class.
         */
        public FakeConveyor() {
            this(true);
        }
        
        public FakeConveyor(boolean hasWhiteRefState) {
            this.hasWhiteRefState = hasWhiteRefState;
        }

        /**
         * Stays false even after runContinuously, because that method records nothing.
         */
        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void runContinuously(Speed sampleSpeed) {
            
        }
        
        @Override
        public boolean hasWhiteRefState() {
            return hasWhiteRefState;
        }
        
        @Override
        public ComPort getComPort() {
            return null;
        }

    }
    
}
