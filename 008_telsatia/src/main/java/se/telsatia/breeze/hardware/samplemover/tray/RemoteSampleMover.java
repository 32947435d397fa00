/*
 * Runs a sample mover over TCP through one main remote motor, plus optional white-reference and
 * lift motors, and turns mover requests into RemoteMotor moves and scans: connect, home, scan
 * start, return, focus and white-reference positions, and scans. Subclasses supply the settings
 * object through createSettings and may connect more motors in connectExtraMotors. Target
 * positions come from the settings, often shifted by a camera offset through Camera.withOffset.
 * Most motion methods do nothing until the main motor reports connected, and a disconnect callback
 * built in connect clears the shared connected flag. Scan requests build ScanSettings, with a
 * speed capped by a max speed and a timeout derived from travel time, then hand them to a motor's
 * remoteScan.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import lombok.Getter;

import se.telsatia.breeze.common.hardware.settings.MeasureLengthSettings;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.RemoteDeviceRegistry;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.hardware.tcp.settings.ScanSettings;
import se.telsatia.map.common.error.Logg;

/**
 * Generic over its settings type T, so each subclass exposes its own settings through getSettings
 * while this class relies only on the RemoteSampleMoverSettings methods.
 */
public abstract class RemoteSampleMover<T extends RemoteSampleMoverSettings> extends RemoteDeviceRegistry.Device implements SampleMover, SampleMover.SettingsPanelSampleMover {

    /**
     * Main drive motor, created in the constructor; most methods first check its own isConnected
     * before moving it.
     */
    @Getter
    protected RemoteMotor remoteMotor;

    /**
     * When connected, white-reference moves and scans go to this motor instead of the main one,
     * using white-reference locations without a camera offset.
     */
    @Getter
    protected RemoteMotor whiteReferenceMotor;
    /**
     * Moved to absolute position 1 in enterWhiteRefState and back to 0 in exitWhiteRefState, only
     * when connected.
     */
    @Getter
    protected RemoteMotor liftMotor;
    @Getter
    protected RemoteMotor focusMotor;
    /**
     * Becomes true at the end of a successful connect and is cleared by disconnect, setConnected
     * or the disconnect callback; it can differ from remoteMotor.isConnected(), which is what
     * isEnabled reports.
     */
    private boolean connected;

    /**
     * Field initialisers run before any subclass constructor body or subclass field initialiser,
     * so an override of createSettings cannot rely on subclass state.
     */
    @Getter
    protected final T settings = createSettings();

    protected abstract T createSettings();
    
    /**
     * Filled by connect with the main motor first, then whatever connectExtraMotors appends;
     * getMotor searches it and disconnect empties it.
     */
    private final List<RemoteMotor> motors = new ArrayList<>();
    
    /**
     * Like the settings field, this runs during superclass construction, so createRemoteMotor and
     * the toString() it uses see subclass fields still unset.
     */
    public RemoteSampleMover(String remote) {
        remoteMotor = createRemoteMotor(remote);
    }
    
    /**
     * Overridable factory; the motor is labelled with this mover's toString().
     */
    protected RemoteMotor createRemoteMotor(String remote) {
        return new RemoteMotor(remote, toString());
    }
    
    /**
     * The list passed in is the motors field itself, so an override adds its motors there, where
     * getMotor, the error check in connect and disconnect will see them; the default adds none.
     */
    protected void connectExtraMotors(BreezeProgress progress, List<RemoteMotor> list, TcpManager.OnDisconnectCallback callback, List<Command.Argument> arguments) {
        
    }
    
    /**
     * Returns the first motor whose name matches, or null when none does, which includes every
     * call before connect or after disconnect, since the list is empty then.
     */
    public final RemoteMotor getMotor(String name) {
        for (RemoteMotor motor : motors) {
            if (motor.getName().equals(name)) {
                return motor;
            }
        }
        return null;
    }
    
    @Override
    public void connect(BreezeProgress progressObject, BreezeInterface breezeInterface) {
        progressObject.setInfoText("Connecting to " + this);

        // Read before connecting, so an auto-assigned port found later can be compared with it.
        ComPort originalPort = getSettings().port();

        List<Command.Argument> arguments = getSettings().getArguments();
        // Passed to the main and any extra motor connections, so a drop reported through it marks
        // the whole mover disconnected.
        TcpManager.OnDisconnectCallback callback = () -> connected = false;

        // The motor returned by connectMotor is added before any error check; failures are
        // detected in the loop below.
        motors.add(RemoteMotor.connectMotor(progressObject, remoteMotor, originalPort, callback, arguments));
        connectExtraMotors(progressObject, motors, callback, arguments);
        
        // Connect succeeds if at least one motor initialised without error. Only when every motor
        // failed is an exception thrown, and it always wraps the main motor's initialise
        // exception.
        boolean hasExecutable = false;
        for (RemoteMotor remoteMotor2 : motors) {
            if (!remoteMotor2.hasInitiazationError()) {
                hasExecutable = true;
            }
        }
        if (!hasExecutable) {
            throw new RuntimeException(remoteMotor.getInitializeException());
        }

        // Homing on connect needs both a tray mover and automaticHomingOnConnect() true. It uses
        // the configured homing direction and distance -1, unlike home(), which passes 0 and
        // always Forward.
        if(isTray() && automaticHomingOnConnect()) {
            progressObject.setIndeterminate(true);
            progressObject.setInfoText("Homing");    

            final double distance = -1;
            final RemoteMotor.MotorDirection direction = getSettings().homingDirection();
            final Speed speed = getSettings().movementSpeed();
            final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Homing;

            remoteMotor.move(speed, distance, direction, mode);
        }

        // Set only after any homing move is issued; if connect threw above, the flag keeps its
        // previous value.
        connected = true;

        // connected must already be true here because getComPort only queries the motor when the
        // flag is set. If the queried port differs by name from the configured one, the settings
        // take the new port.
        if(remoteMotor.isConnected()) {
            ComPort newComPort = getComPort();
            if(originalPort != null && newComPort != null && !originalPort.name.equals(newComPort.name)) {
                getSettings().changePort(newComPort);
            }
        }

        // Increases the properties save index after every successful connect, whether or not the
        // port changed.
        BreezeProperties.getInstance().increaseSaveIndex();
    }

    /**
     * Subclasses return false to skip the homing move in connect; the value only matters when
     * isTray() is true.
     */
    protected boolean automaticHomingOnConnect() {
        return true;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Reports the main motor's own link, not the connected flag.
     */
    @Override
    public boolean isEnabled() {
        return remoteMotor.isConnected();
    }

    @Override
    public void disconnect(BreezeProgressManager mgr) {
        // The finally clears the flag even if a motor's disconnect throws; then the exception
        // propagates, so the list is not cleared and the settings clear and save-index increase
        // below do not run.
        try {
            for (RemoteMotor second : motors) {
                second.disconnect();
            }
            motors.clear();
        }
        finally {
            connected = false;
        }
        settings.clear();
        BreezeProperties.getInstance().increaseSaveIndex();
    }

    @Override
    public void stop() {
        // Only the main motor is stopped; the other motors are not touched.
        if (remoteMotor.isConnected()) {
            remoteMotor.stopMotor();
        }
    }

    /**
     * Same guard as stop, for a running demo on the main motor.
     */
    public void stopDemo() {
        if(remoteMotor.isConnected()) {
            remoteMotor.stopDemo();
        }
    }

    /**
     * Homing move of distance 0, always Forward; unlike connect it ignores homingDirection and the
     * isTray check.
     */
    public void home() {
        if(remoteMotor.isConnected()) {
            final double distance = 0.0;
            final RemoteMotor.MotorDirection direction = RemoteMotor.MotorDirection.Forward;
            final Speed speed = getSettings().movementSpeed();
            final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Homing;
            remoteMotor.move(speed, distance, direction, mode);
        }
    }

    @Override
    public void moveToReturnPosition(Camera camera) {
        if(remoteMotor.isConnected()) {
            // The camera argument is not used, which lets moveToEndScanPosition pass null; the
            // location is taken as adjusted for homing by the settings.
            final double distance = getSettings().returnLocationDependingOnHoming();
            final RemoteMotor.MotorDirection direction = RemoteMotor.MotorDirection.Forward;
            final Speed speed = getSettings().movementSpeed();
            final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Absolute;
            remoteMotor.move(speed, distance, direction, mode);
        }
    }

    @Override
    public void moveToScanStartPosition(Camera camera) {
        if(remoteMotor.isConnected()) {
            // Absolute move to the homing-adjusted scan start, with no camera offset applied.
            final double distance = getSettings().scanStartLocationDependingOnHoming();
            final RemoteMotor.MotorDirection direction = RemoteMotor.MotorDirection.Forward;
            final Speed speed = getSettings().movementSpeed();
            final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Absolute;
            remoteMotor.move(speed, distance, direction, mode);
        }
    }

    @Override
    public boolean isBusy() {
        return remoteMotor.isBusy();
    }

    @Override
    public ImageIcon getIcon() {
        return RemoteCamera.HardwareIcon.create(this);
    }

    @Override
    public void runScan(LengthValue positionRelativeScanArea, ScanMode mode, ScanEventListener scanEventListener, Camera camera) {
        if(remoteMotor.isConnected()) {
            // Scan speed is built from the camera alone; both branches add the scan margin to the
            // length through withScanMarginal. Nothing happens while the main motor is offline.
            if (mode.equals(SampleMover.ScanMode.DemoByLength)) {
                remoteMotor.runDemo(new Speed(camera),
                        getSettings().scanStartLocationDependingOnHoming(),
                        positionRelativeScanArea.withScanMarginal(),
                        getSettings().movementSpeed(),
                        getSettings().maxSpeed(),
                        scanEventListener,
                        camera);
            } else {
                remoteMotor.runScan(new Speed(camera), getSettings().scanStartLocationDependingOnHoming(), positionRelativeScanArea.withScanMarginal(), getSettings().movementSpeed(), getSettings().maxSpeed(), scanEventListener);
            }
        }
    }

    public Map<String, String> remoteScan(BreezeProgress progressObject, LengthValue startLocation, ScanMode mode, List<Camera> cameras, List<FrameCount> frameCountList, boolean includeObjectShape, boolean withExtraStartMargin, boolean disableWhileWaiting) {
        // cameras must be non-empty: List.getFirst throws NoSuchElementException on an empty list.
        Camera referenceCamera = MeasureLengthSettings.getReferenceCamera(cameras.getFirst());
        return remoteScan(progressObject, getSettings().scanStartLocationDependingOnHoming(), startLocation, mode, referenceCamera, cameras, frameCountList, includeObjectShape, withExtraStartMargin, disableWhileWaiting);
    }

    /**
     * Single-camera form: no progress object, start at the homing-adjusted scan start, no extra
     * margin and waits left enabled.
     */
    public Map<String, String> remoteScan(LengthValue startLocation, ScanMode mode, Camera camera, FrameCount framePerHeight, boolean includeObjectShape, boolean withExtraStartMargin) {
        return remoteScan(null, getSettings().scanStartLocationDependingOnHoming(), startLocation, mode, camera, List.of(camera), List.of(framePerHeight), includeObjectShape, withExtraStartMargin, false);
    }

    public Map<String, String> remoteScan(BreezeProgress progressObject, float referenceStartPosition, LengthValue startLocation, ScanMode mode, Camera referenceCamera, List<Camera> cameras, List<FrameCount> frameCountList, boolean includeObjectShape, boolean withExtraStartMargin, boolean disableWhileWaiting) {
        // startLocation is the scan length here: it goes to setLength, while the start position
        // comes from referenceStartPosition. White-reference modes derive speed from the first
        // frame count and that length, other modes from the camera alone; the result is then
        // capped at the configured max speed.
        Speed speed = mode.whiteReference() ? new Speed(referenceCamera, frameCountList.getFirst(), startLocation.value) : new Speed(referenceCamera);
        speed = speed.limitByMaxSpeed(getSettings().maxSpeed().value);
        // The speed choice above uses the requested mode, but the mode sent and the timeout use
        // mode.actual().
        ScanMode actualMode = mode.actual();
        final ScanSettings scanSettings = new ScanSettings()
                .setCameras(cameras)
                .setMode(actualMode)
                .setSpeed(speed)
                .setMovementSpeed(getSettings().movementSpeed())
                .setMaxSpeed(getSettings().maxSpeed())
                .setStartLocation(getStartLocationWithOffset(referenceStartPosition, referenceCamera, withExtraStartMargin))
                .setLength(startLocation)
                .setFrames(frameCountList)
                .setIncludeObjectShape(includeObjectShape)
                .setDisableWaits(disableWhileWaiting)
                .setTimeout(getTimeOut(actualMode, startLocation, speed));
        return remoteScan(progressObject, scanSettings);
    }

    /**
     * Returns whatever map the main motor's remoteScan produces.
     */
    public Map<String, String> remoteScan(BreezeProgress progressObject, ScanSettings scanSettings) {
        return remoteMotor.remoteScan(progressObject, scanSettings);
    }

    private LengthValue getStartLocationWithOffset(float referenceStartPosition, Camera camera, boolean withExtraStartMargin) {
        // With extra margin the start is shifted by the registry's minimum offset instead of this
        // camera's own offset.
        if (withExtraStartMargin) {
            return new LengthValue(referenceStartPosition).withOffset(HardwareRegistry.getInstance().getMinOffset());
        }
        return Camera.withOffset(referenceStartPosition, camera);
    }
    
    // Demo scans never time out; otherwise allow five times the travel time plus 15 minutes
    private static Time getTimeOut(ScanMode mode, LengthValue startLocation, Speed speed) {
        if (mode.equals(ScanMode.DemoByLength)) {
            return Time.Forever;
        }
        // For example, a travel time of 2 minutes gives 2 × 5 + 15 = 25 minutes.
        return startLocation.timeToTravel(speed).multiplied(5).add(new Time.Minutes(15));
    }

    @Override
    public void moveToEndScanPosition() {
        // Passing null is possible because moveToReturnPosition never reads its camera.
        moveToReturnPosition(null);
    }

    @Override
    public ComPort getComPort() {
        // Queries the motor's SerialPortName property only when the configured port is auto and
        // both the flag and the main motor report connected; otherwise the configured port is
        // returned as is.
        if(getSettings().port().isAuto() && isConnected() && remoteMotor.isConnected()) {
            String intialPropertyName = "SerialPortName";
            String propertyName = remoteMotor.getProperty(intialPropertyName, true);
            return new ComPort(propertyName);
        }

        return getSettings().port();
    }

    @Override
    public boolean inFocusState(Camera camera) {
        if(remoteMotor.isConnected()) {
            // Compares the main motor's position, within its tolerance, with focusLocation shifted
            // by the camera offset; false while offline.
            return remoteMotor.withinPositon(Camera.withOffset(getSettings().focusLocation(), camera).value);
        }
        return false;
    }

    /**
     * Does nothing, leaving the mover where enterFocusState put it.
     */
    @Override
    public void exitFocusState() {
        
    }

    /**
     * Unlike the move methods, this is sent without checking the main motor's connection.
     */
    public void abortScan() {
        remoteMotor.abortScan();
    }

    @Override
    public void enterFocusState(Camera camera) {
        if (remoteMotor.isConnected()) {
            // Absolute move to the homing-adjusted focus location shifted by the camera offset.
            remoteMotor.move(getSettings().movementSpeed(), Camera.withOffset(getSettings().focusLocationDependingOnHoming(), camera).value, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
        }
    }

    @Override
    public boolean hasWhiteRefState() {
        return getSettings().useWhiteRefLocation();    
    }

    @Override
    public boolean inWhiteRefState(Camera camera) {
        // A dedicated white-reference motor is compared with whiteRefLocation directly, without
        // camera offset; otherwise the main motor is compared with the offset location, without a
        // connection check.
        if (isConnected(whiteReferenceMotor)) {
            return whiteReferenceMotor.withinPositon(getSettings().whiteRefLocation());
        }
        return remoteMotor.withinPositon(Camera.withOffset(getSettings().whiteRefLocation(), camera).value);
    }

    @Override
    public void exitWhiteRefState() {
        // The lift returns to 0 on its own thread while this thread sends the white-reference
        // motor to 0, so both moves are issued together; join then waits for the lift thread
        // before returning.
        BreezeThread retractor = new BreezeThread("RetractLiftThread", () -> {
            if(isConnected(liftMotor)) {
                final Speed speed = getSettings().movementSpeed();
                final double distance = 0.0;
                final RemoteMotor.MotorDirection direction = RemoteMotor.MotorDirection.Reverse;
                final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Absolute;
                liftMotor.move(speed, distance, direction, mode);
            }
        });

        retractor.start();

        if (isConnected(whiteReferenceMotor)) {
            final Speed speed = getSettings().movementSpeed();
            final double distance = 0.0;
            final RemoteMotor.MotorDirection direction = RemoteMotor.MotorDirection.Forward;
            final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Absolute;
            whiteReferenceMotor.move(speed, distance, direction, mode);
        }

        try {
            retractor.join();
        } catch (InterruptedException interruptedException) {
            // If interrupted, the wait for the lift ends after logging and the method returns.
            Logg.debug("Lift thread interrupted");
        }
    }

    @Override
    public LengthValue whiteRefScanLength() {
        return new LengthValue(getSettings().whiteRefScanLength());
    }
    
    @Override
    public void enterWhiteRefState(Camera camera) {
        // The lift is raised to 1 only when a white-reference motor is connected; without one the
        // main motor moves to the offset white-reference location instead.
        if(isConnected(whiteReferenceMotor)) {
            if(isConnected(liftMotor)) {
                final Speed speed = getSettings().movementSpeed();
                final double distance = 1;
                final RemoteMotor.MotorDirection direction = RemoteMotor.MotorDirection.Forward;
                final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Absolute;
                liftMotor.move(speed, distance, direction, mode);
            }
            
            final Speed speed = getSettings().movementSpeed();
            final double distance = getSettings().whiteRefLocationDependingOnHoming();
            final RemoteMotor.MotorDirection direction = RemoteMotor.MotorDirection.Forward;
            final RemoteMotor.MotorDriveMode mode = RemoteMotor.MotorDriveMode.Absolute;
            whiteReferenceMotor.move(speed, distance, direction, mode);
        } else {
            moveToWhiteRefPositon(camera);
        }
    }

    /**
     * Homing-adjusted white-reference location shifted by the camera offset.
     */
    private LengthValue getWhiteRefLocation(Camera camera) {
        return Camera.withOffset(getSettings().whiteRefLocationDependingOnHoming(), camera);
    }

    @Override
    public void moveToWhiteRefPositon(Camera camera) {
        if (remoteMotor.isConnected()) {
            remoteMotor.move(getSettings().movementSpeed(), getWhiteRefLocation(camera).value, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
        }
    }

    /**
     * A white-reference scan length of exactly 0 means no white-reference scan is configured.
     */
    public boolean isScanWhiteReference() {
        return getSettings().whiteRefScanLength() != 0;
    }

    public void scanWhiteReference(BreezeProgress progressObject, Camera camera, ScanMode mode) {
        // The frame count comes from global properties, the scan length from the settings.
        FrameCount frameCount = BreezeProperties.getInstance().getWhiteReferenceFrames();
        LengthValue startLocation = new LengthValue(getSettings().whiteRefScanLength());
        if(isConnected(whiteReferenceMotor)) {
            Speed lowSpeed = mode.whiteReference() ? new Speed(camera, frameCount, startLocation.value) : new Speed(camera);
            // Capped by the white-reference motor's own max speed, not the settings' max speed.
            lowSpeed = lowSpeed.limitByMaxSpeed(whiteReferenceMotor.maxSpeed().value);

            ScanMode actualMode = mode.actual();
            final ScanSettings scanSettings = new ScanSettings()
                    .setCameras(List.of(camera))
                    .setMode(actualMode)
                    .setSpeed(lowSpeed)
                    .setMovementSpeed(getSettings().movementSpeed())
                    .setMaxSpeed(whiteReferenceMotor.maxSpeed())
                    .setStartLocation(new LengthValue(getSettings().whiteRefLocationDependingOnHoming()))
                    .setLength(startLocation)
                    .setFrames(List.of(frameCount))
                    .setIncludeObjectShape(false)
                    .setDisableWaits(true)
                    .setTimeout(getTimeOut(actualMode, startLocation, lowSpeed));
            // The map returned by the scan is discarded, as is the one from the fallback below.
            whiteReferenceMotor.remoteScan(progressObject, scanSettings);
        } else {
            // Without a dedicated motor the general path is used: main motor, start shifted by
            // this camera's offset, no extra margin, waits disabled.
            remoteScan(progressObject, getSettings().whiteRefLocationDependingOnHoming(), startLocation, mode, camera, List.of(camera), Collections.singletonList(frameCount), false, false, true);
        }
    }
    
    /**
     * This and the following overrides pass straight through to the settings or the main motor.
     */
    @Override
    public Speed movementSpeed() {
        return getSettings().movementSpeed(); 
    }
    
    @Override
    public Speed maxSpeed() {
        return getSettings().maxSpeed();
    }

    @Override
    public LengthValue minLength() {
        return getSettings().minLength();
    }

    @Override
    public LengthValue maxLength() {
        return getSettings().maxLength();
    }

    @Override
    public RemoteSampleMoverSettings.MoverType getType() {
        return getSettings().getType();
    }

    @Override
    public float getPosition() {
        return getRemoteMotor().getPosition();
    }

    @Override
    public boolean isRunning() {
        return getRemoteMotor().isRunning();
    }

    @Override
    public boolean isAlaskaCoreScanner() {
        return false;
    }

    @Override
    public boolean isDemoMode() {
        return getSettings().isDemoMode();
    }

    @Override
    public void setDemoMode(boolean demoMode) {
        getSettings().setDemoMode(demoMode);
    }

    /**
     * Returns true without checking when the main motor is offline or no cameras are given.
     * Otherwise it finds the camera with the largest end position and shows an information dialog
     * and returns false if that end breaks the max or min limit.
     */
    public boolean checkWithinLimits(BreezeFrame parent, Color color, MeasurementLength length, List<Camera> cameras) {
        if(remoteMotor.isConnected()) {
            if (cameras == null || cameras.isEmpty()) {
                return true;
            }
            // Uses the raw scan start location, not the homing-adjusted one used for moves.
            float startPosition = settings.scanStartLocation();
            Camera maxLenghtCamera = cameras.getFirst();
            // These first-camera values are replaced on the loop's first pass for any finite end
            // position, since it exceeds negative infinity.
            LengthValue lenghtValue = length.getLength(maxLenghtCamera);
            float cameraOffset = maxLenghtCamera.getOffset().value;
            float endPositon = Float.NEGATIVE_INFINITY;
            for (Camera camera : cameras) {
                LengthValue lenght = length.getLength(camera);
                // The mover's unit is set on each length before its value is summed with the start
                // and camera offset.
                lenght.setUnit(HardwareRegistry.getInstance().getSampleMoverUnit());
                float cameraOffsetNew = camera.getOffset().value;
                // For example, start 100, length 500 and offset 20 give an end of 620, which a max
                // length of 600 rejects.
                float newEndPositon = lenght.value + startPosition + cameraOffsetNew;
                if (newEndPositon > endPositon) {
                    lenghtValue = lenght;
                    endPositon = newEndPositon;
                    cameraOffset = cameraOffsetNew;
                    maxLenghtCamera = camera;
                }
            }
            RemoteSampleMoverSettings.MoverType moverType = settings.getType();
            LengthValue maxLength = settings.maxLength();
            // A max of 0 or less turns the max check off; reaching the max exactly already counts
            // as exceeding it.
            if (maxLength.value > 0 && endPositon >= maxLength.value) {
                BreezeOptionDialog.showDialog(
                    parent,
                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                        .createConfig()
                        .setColor(color)
                        .setTitle("Max length exceeded")
                        .setText(getMaxLengthMessage("Max", startPosition, lenghtValue, endPositon, moverType, maxLength, cameraOffset)));
                return false;   
            }
            LengthValue minLength = settings.minLength();
            // The min check is strict: an end equal to the min length passes.
            if (endPositon < minLength.value) {
                BreezeOptionDialog.showDialog(
                        parent,
                        AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                                .createConfig()
                                .setColor(color)
                                .setTitle("Min length exceeded")
                                .setText(getMaxLengthMessage("Min", startPosition, lenghtValue, endPositon, moverType, minLength, cameraOffset)));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Null-tolerant check used for the optional motors.
     */
    public static boolean isConnected(RemoteMotor remoteMotor) {
        return remoteMotor != null && remoteMotor.isConnected();
    }

    /**
     * Shared by the max and min dialogs; text is "Max" or "Min", and the camera offset line
     * appears only for a positive offset.
     */
    private static String getMaxLengthMessage(String text, float startPosition, LengthValue lenghtValue, float endPositon, RemoteSampleMoverSettings.MoverType moverType, LengthValue limit, float cameraOffset) {
        StringBuilder sb = new StringBuilder();
        sb.append(text).append(" length of the sample mover will be exceeded (").append(limit.toString()).append(")\n\n");
        sb.append("Start location: ").append(moverType.addUnit(startPosition)).append("\n");
        if (cameraOffset > 0) {
            sb.append("Camera offset: ").append(moverType.addUnit(cameraOffset)).append("\n");
        }
        sb.append("Measurement length: ").append(lenghtValue.toString()).append("\n");
        sb.append("End location: ").append(moverType.addUnit(endPositon)).append("\n\n");
        sb.append("Change measurement length and try again");
        return sb.toString();
    }
    
    /**
     * Checks a single end position with no connection check; unlike the overload above, null
     * limits are tolerated and skip their check.
     */
    public boolean checkWithinLimits(BreezeFrame parent, Color color, float endPositon) {
        LengthValue maxLength = settings.maxLength();
        if (maxLength != null && maxLength.value > 0 && endPositon >= maxLength.value) {
            BreezeOptionDialog.showDialog(
                parent,
                AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                    .createConfig()
                    .setColor(color)
                    .setTitle("Max length exceeded")
                    .setText("Max length of the sample mover will be exceeded (" + maxLength + ")\n\nChange position and try again"));
            return false;   
        }
        LengthValue minLength = settings.minLength();
        if (minLength != null && endPositon < minLength.value) {
            BreezeOptionDialog.showDialog(
                parent,
                AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                    .createConfig()
                    .setColor(color)
                    .setTitle("Min length exceeded")
                    .setText("Min length of the sample mover will be exceeded (" + minLength + ")\n\nChange position and try again"));
            return false;
        }
        return true;
    }


    /**
     * The timeout message, including getPosition(), is built once before waiting, so it reports
     * the position at the start of the wait rather than at timeout.
     */
    public void waitUntilStop(Time timeLimit) {
        boolean conveyor = isConveyor();
        float returnLocation = getSettings().returnLocationDependingOnHoming();
        // The conveyor flag and return location are read once before waiting, so settings changed
        // during the wait are not seen. A conveyor only has to stop running; any other mover must
        // also stand within the motor's position tolerance of the return location.
        ThreadUtil.awaitOrThrow(() -> (conveyor || getRemoteMotor().withinPositon(returnLocation)) && !isRunning(), timeLimit, "Timeout waiting for motor to stop at return location (" + returnLocation + "), current location (" + getPosition() + ")");
    }
}
