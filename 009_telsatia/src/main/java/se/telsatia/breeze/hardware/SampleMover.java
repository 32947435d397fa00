/*
 * Defines the contract for hardware that carries a sample past a camera: moving to start, return
 * and end positions, running a scan in a chosen ScanMode, entering and leaving focus and
 * white-reference states, and reporting speeds, length limits, position and demo mode. The nested
 * types cover scan modes, scan event callbacks and Swing input fields for travel speed and max
 * length. The static helpers handle a null mover, cap scan speed at the mover's own speed, and
 * warn once at a time when the camera-derived speed exceeds the mover's maximum. That warning
 * relies on one flag shared by every caller.
 */
package se.telsatia.breeze.hardware;

import javax.swing.JPanel;
import javax.swing.JTextField;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.map.common.NiceDataFormat;

public interface SampleMover extends Hardware {

    enum Property {
        movementSpeed, maximumSpeed
    }


    enum ScanMode {
        Measurement,
        Continous,
        DemoByLength,
        WhiteReference,
        WhiteReferenceOnly,
        Event,

        Reflectivity1,
        Reflectivity2,
        Reflectivity3,
        Reflectivity4;

        /**
         * A true flag selects DemoByLength; false selects the normal Measurement mode.
         */
        public static ScanMode fromDemo(boolean isDemoAlaskaPlusMover) {
            return isDemoAlaskaPlusMover ? DemoByLength : Measurement;
        }

        /**
         * Both WhiteReference and WhiteReferenceOnly count as white-reference scans; every other
         * mode gives false.
         */
        public boolean whiteReference() {
            return equals(WhiteReference) || equals(WhiteReferenceOnly);
        }

        /**
         * Only WhiteReferenceOnly is remapped, to Measurement; every other mode, WhiteReference
         * included, returns itself unchanged.
         */
        public ScanMode actual() {
            if (equals(WhiteReferenceOnly)) {
                return Measurement;
            }
            return this;
        }
    }


    interface ScanEventListener {
        void onScanStarted();

        void onScanDemo();

        void onScanFinished();
    }


    interface SettingsPanelSampleMover {
        JPanel getSettingsPanel(final BreezeFrame frame, final SettingsPanelCallback callback);
    }


    String getXmlNodeName();

    void moveToReturnPosition(Camera camera);

    void moveToScanStartPosition(Camera camera);

    void runScan(LengthValue length, ScanMode scanMode, ScanEventListener listener, Camera camera);

    void moveToEndScanPosition();

    void stop();

    boolean isBusy();

    boolean inFocusState(Camera camera);

    boolean isRunning();

    default boolean isConveyor(){
        return false;
    }

    /**
     * Defaults to the negation of isConveyor, so an implementation that overrides only isConveyor
     * switches both answers.
     */
    default boolean isTray() {
        return !isConveyor();
    }

    default void addAddtionalInformation(InformationPanel.InformationList info) {}

    default void runContinuously(Speed movementSpeed) {}

    void exitFocusState();

    void enterFocusState(Camera camera);

    boolean hasWhiteRefState();

    boolean inWhiteRefState(Camera camera);

    void exitWhiteRefState();

    LengthValue whiteRefScanLength();

    void enterWhiteRefState(Camera camera);

    Speed movementSpeed();

    Speed maxSpeed();

    ComPort getComPort();

    LengthValue minLength();

    LengthValue maxLength();

    float getPosition();

    RemoteSampleMoverSettings.MoverType getType();

    boolean isAlaskaCoreScanner();

    default String getUnit() {
        return getType().getUnit();
    }

    default boolean allowSensorOffset() {
        return true;
    }

    default boolean shouldCaptureDarkBeforeScan() {
        return true;
    }

    boolean isDemoMode();

    void setDemoMode(boolean isDemo);


    /**
     * Takes the smaller of the speed derived from camera, frame count and spatial pixels and the
     * mover's configured movementSpeed. For example, a camera-derived 12 and a mover speed of 10
     * give 10, so a scan never runs faster than the mover is set to.
     */
    static Speed getSpeed(SampleMover sampleMover, Camera camera, FrameCount frameCount, int pixSpacial) {
        float speed = Math.min(new Speed(camera, frameCount, pixSpacial).value, sampleMover.movementSpeed().value);
        return new Speed(speed);
    }

    static LengthValue getValidatorMaxLength(SampleMover sampleMover, int steps) {
        return new LengthValue(steps);
    }

    /**
     * A null mover gives null, which checkForMaxSpeedWarning treats as having no limit to check.
     */
    static Speed getMaxSpeed(SampleMover sampleMover) {
        if (sampleMover != null) {
            return sampleMover.maxSpeed();
        }
        return null;
    }

    /**
     * Null-safe: a null mover is neither tray nor conveyor here, even though the instance default
     * makes every mover one or the other.
     */
    static boolean isTray(SampleMover sampleMover){
        return sampleMover != null && sampleMover.isTray();
    }

    static boolean isConveyor(SampleMover sampleMover){
        return sampleMover != null && sampleMover.isConveyor();
    }
    /**
     * A field in an interface is implicitly public static final, so this single holder is shared
     * by every caller of checkForMaxSpeedWarning and keeps a second dialog from stacking on an
     * open one.
     */
    BoolHolder maxSpeedWarningdialogOpen = new BoolHolder(false);

    /**
     * Returns quietly if a warning is already open, if no mover or max speed is available, or if
     * the camera is disconnected. Otherwise it compares the camera-derived speed with the max
     * speed.
     */
    static void checkForMaxSpeedWarning(BreezeFrame frame, JTextField inputField, Camera camera) {
        if (maxSpeedWarningdialogOpen.getValue()) {
            return;
        }

        // Reads the mover from the registry, not from a parameter, so the check uses whichever
        // mover is currently registered.
        Speed maxSpeed = SampleMover.getMaxSpeed(HardwareRegistry.getInstance().getSampleMover());
        if (maxSpeed == null || !camera.isConnected()) {
            return;
        }

        Speed cameraSpeed = new Speed(camera);
        // The comparison is strict, so a speed exactly equal to the maximum shows no warning.
        if (cameraSpeed.value > maxSpeed.value) {
            // The flag is set before the dialog is shown, so any call made while the dialog is
            // open returns at the first check.
            maxSpeedWarningdialogOpen.setTrue();
            BreezeOptionDialog.showDialog(frame,
                AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(BreezeType.Settings.getColor())
                    .setTitle("Exceeds max speed")
                    .setText("Sample mover speed is calculated to " + cameraSpeed + " which exceed max speed of " +
                        maxSpeed + ".\n\nSample mover speed is calculated from Field of view and Frame rate.")
                    .setActionListener(actionEvent -> {
                        // When the dialog is dismissed, focus returns to the offending input with
                        // its text selected, and the flag is cleared so later checks can warn
                        // again.
                        inputField.selectAll();
                        inputField.requestFocus();
                        maxSpeedWarningdialogOpen.setFalse();
                    })
            );
        }
    }


    /**
     * A listener that only records whether the start and finish callbacks have fired. The demo
     * callback is ignored. clear resets both flags so one instance can be reused across scans.
     */
    class ScanEventAdapter implements ScanEventListener {

        private boolean scanStarted;
        private boolean scanFinished;

        public ScanEventAdapter() {
            this(false, false);
        }

        public ScanEventAdapter(boolean scanStarted, boolean scanFinished) {
            this.scanStarted = scanStarted;
            this.scanFinished = scanFinished;
        }

        public void clear() {
            scanStarted = false;
            scanFinished = false;
        }

        @Override
        public void onScanStarted() {
            scanStarted = true;
        }

        @Override
        public void onScanDemo() {
        }

        @Override
        public void onScanFinished() {
            scanFinished = true;
        }

        public boolean isScanStarted() {
            return scanStarted;
        }

        public boolean isScanFinished() {
            return scanFinished;
        }
    }

    class MaxLengthInputField extends BreezeInputField.Number {
        /**
         * A preset length of zero or less leaves the field empty, which marks the optional limit
         * as unset. Positive values are formatted with NiceDataFormat.
         */
        public MaxLengthInputField(LengthValue presetMaxLength, SampleMover mover) {
            super("Max length (Optional)",
                presetMaxLength.value > 0 ?
                    NiceDataFormat.toString(presetMaxLength.value)
                    : "",
                mover.getUnit());
        }
    }

    class MovementInputField extends BreezeInputField.Number {

        public MovementInputField(Speed movementSpeed, SampleMover mover) {
            super("Travel speed", NiceDataFormat.toString(movementSpeed.value), mover.getUnit() + "/s");
            // Accepts travel speeds from 0 up to the mover's max speed, labelled "max speed" in
            // validation messages.
            addValidator(new NumericMinMaxValidator(0.0, getMaxSpeed(mover), "max speed"));
        }

        private float getMaxSpeed(SampleMover mover) {
            Speed maxSpeed = mover.maxSpeed();
            // Without a max speed, the upper bound becomes Integer.MAX_VALUE as a float, so in
            // practice only the lower bound of 0 applies.
            return maxSpeed != null ? maxSpeed.value : Integer.MAX_VALUE;
        }
    }
}
