/*
 * Contract for hardware that moves samples past a camera. It covers positioning, running scans in
 * a ScanMode, focus and white reference states, speed and length limits, and demo mode. Static
 * helpers accept a possibly null mover and answer with defaults. The nested input fields and
 * checkForMaxSpeedWarning tie the mover's speed and length limits to the settings UI.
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

public interface SampleMover extends Hardware, IWhiteReferenceMover {
    /**
     * Interface fields are implicitly static, so this single flag is shared by every mover. It is
     * set while the max-speed warning is showing and cleared by the dialog's action, which keeps a
     * second warning from opening over the first.
     */
    BoolHolder maxSpeedWarningdialogOpen = new BoolHolder(false);

    interface ScanEventListener {
        void onScanStarted();

        void onScanDemo();

        void onScanFinished();
    }

    enum Property {
        movementSpeed, maximumSpeed
    }

    interface SettingsPanelSampleMover {
        JPanel getSettingsPanel(BreezeFrame parent, Hardware.SettingsPanelCallback callback);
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

        public static ScanMode fromDemo(boolean demo) {
            return demo ? DemoByLength : Measurement;
        }

        /**
         * Both white reference modes count here, although actual maps only WhiteReferenceOnly back
         * to Measurement.
         */
        public boolean whiteReference() {
            return this.equals(WhiteReference) || this.equals(WhiteReferenceOnly);
        }

        /**
         * WhiteReferenceOnly runs as a plain Measurement, while every other mode, WhiteReference
         * included, returns itself.
         */
        public ScanMode actual() {
            if (this.equals(WhiteReferenceOnly)) {
                return Measurement;
            }
            return this;
        }
    }

    String getXmlNodeName();

    void moveToReturnPosition(Camera camera);

    void moveToScanStartPosition(Camera camera);

    void runScan(LengthValue len, ScanMode mode, ScanEventListener listener, Camera camera);

    void moveToEndScanPosition();

    void stop();

    boolean isEnabled();

    boolean isBusy();

    boolean inFocusState(Camera camera);

    boolean isRunning();

    default boolean isConveyor() {
        return false;
    }

    /**
     * Defined as the inverse of isConveyor, so an implementation that overrides only isConveyor
     * gets a matching isTray.
     */
    default boolean isTray() {
        return !isConveyor();
    }

    default void addAddtionalInformation(InformationPanel.InformationList panel) {

    }

    default void runContinuously(Speed speed) {
    }

    void exitFocusState();

    void enterFocusState(Camera camera);

    Speed movementSpeed();

    Speed maxSpeed();

    ComPort getComPort();

    LengthValue minLength();

    LengthValue maxLength();

    float getPosition();

    RemoteSampleMoverSettings.MoverType getType();

    boolean isAlaskaCoreScanner();

    /**
     * Delegates to the mover type, so getType must not return null here.
     */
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

    void setDemoMode(boolean demo);

    /**
     * Listener that records whether start and finish were signalled, for polling after a scan;
     * demo events are ignored. clear resets both flags so one adapter can be reused.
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
            this.scanStarted = true;
        }

        @Override
        public void onScanDemo() {
        }

        @Override
        public void onScanFinished() {
            this.scanFinished = true;
        }

        public boolean isScanStarted() {
            return scanStarted;
        }

        public boolean isScanFinished() {
            return scanFinished;
        }

    }

    /**
     * Takes the lower of the speed the camera needs for these strips and frame rate and the
     * mover's own movement speed. For example, a camera-derived 30 against a mover speed of 20
     * gives 20.
     */
    static Speed getSpeed(SampleMover sampleMover, Camera camera, FrameCount strips, int frameRate) {
        return new Speed(Math.min(new Speed(camera, strips, frameRate).value, sampleMover.movementSpeed().value));
    }


    /**
     * The mover argument is not read, and the given maximum is wrapped unchanged.
     */
    static LengthValue getValidatorMaxLength(SampleMover sampleMover, int maxLength) {
        return new LengthValue(maxLength);
    }

    /**
     * A null mover gives null, which checkForMaxSpeedWarning treats as no limit.
     */
    static Speed getMaxSpeed(SampleMover sampleMover) {
        if (sampleMover != null) {
            return sampleMover.maxSpeed();
        }
        return null;
    }

    static boolean isTray(SampleMover sampleMover) {
        return sampleMover != null && sampleMover.isTray();
    }

    static boolean isConveyor(SampleMover sampleMover) {
        return sampleMover != null && sampleMover.isConveyor();
    }

    /**
     * Does nothing while a warning is already open, when the mover is missing or reports no max
     * speed, or when the camera is disconnected. Otherwise it compares the speed derived from the
     * camera's settings with the limit. If the speed is above it, an information dialog opens, and
     * the dialog's action reselects and focuses the field and clears the open flag.
     */
    static void checkForMaxSpeedWarning(BreezeFrame parent, JTextField component, Camera camera) {
        if (!maxSpeedWarningdialogOpen.getValue()) {
            Speed maxSpeed = getMaxSpeed(HardwareRegistry.getInstance().getSampleMover());
            if (maxSpeed != null && camera.isConnected()) {
                Speed cameraSpeed = new Speed(camera);

                if (cameraSpeed.value > maxSpeed.value) {
                    maxSpeedWarningdialogOpen.setTrue();

                    BreezeOptionDialog.showDialog(parent, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                            .setColor(BreezeType.Settings.getColor()).setTitle("Exceeds max speed")
                            .setText("Sample mover speed is calculated to " + cameraSpeed + " which exceed max speed of "
                                    + maxSpeed + "." +
                                    "\n\nSample mover speed is calculated from Field of view and Frame rate.")
                            .setActionListener(e -> {
                                component.selectAll();
                                component.requestFocus();
                                maxSpeedWarningdialogOpen.setFalse();
                            }));
                }
            }
        }
    }

    class MaxLengthInputField extends BreezeInputField.Number {
        public MaxLengthInputField(LengthValue length, SampleMover sampleMover) {
            // A non-positive length shows as an empty field, read as no maximum.
            super("Max length (Optional)",
                    length.value > 0 ? NiceDataFormat.toString(length.value) : "",
                    sampleMover.getUnit());
        }
    }

    class MovementInputField extends BreezeInputField.Number {
        public MovementInputField(Speed speed, SampleMover sampleMover) {
            super("Travel speed", NiceDataFormat.toString(speed.value),
                    sampleMover.getUnit() + "/s");
            // Accepts values from 0 up to the mover's max speed, or an unbounded-sized limit when
            // the mover reports none.
            addValidator(new NumericMinMaxValidator(0, getMaxSpeed(sampleMover), "max speed"));
        }

        private float getMaxSpeed(SampleMover sampleMover) {
            Speed maxSpeed = sampleMover.maxSpeed();
            if (maxSpeed != null) {
                return maxSpeed.value;
            } else {
                // Integer.MAX_VALUE as a float, so a mover without a max speed has practically no
                // upper bound.
                return 2_147_483_647F;
            }
        }
    }

    /**
     * False for a null mover, the same as isTray and isConveyor.
     */
    static boolean isAlaskaCoreScanner(SampleMover sampleMover) {
        return sampleMover != null && sampleMover.isAlaskaCoreScanner();
    }

}
