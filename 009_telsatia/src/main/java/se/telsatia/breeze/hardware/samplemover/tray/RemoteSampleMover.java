/*
 * Drives a remote sample mover, a tray or a conveyor, by turning the positions and speeds held in
 * its settings into commands on a RemoteMotor. Connecting opens the motor on the configured port,
 * homes a tray when homing on connect is enabled, and then stores the serial port the motor really
 * used when the port is set to auto. Positioning calls read a location from settings, add the
 * camera offset for focus and white reference, and send an absolute move. The remoteScan overloads
 * all lead to one that builds ScanSettings with a capped speed, an offset start and a timeout,
 * then hands them to the motor. The limit checks show a dialog and return false when a planned end
 * position falls outside the configured range.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import lombok.Getter;

import se.telsatia.breeze.common.hardware.settings.MeasureLengthSettings;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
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
import se.telsatia.breeze.hardware.tcp.settings.ScanSettings;

public abstract class RemoteSampleMover<T extends RemoteSampleMoverSettings> implements SampleMover, SampleMover.SettingsPanelSampleMover {

    /**
     * Created once in the constructor through the overridable createRemoteMotor, so every command
     * from this mover goes through this one instance.
     */
    @Getter
    protected RemoteMotor remoteMotor;
    /**
     * Set to true only at the end of connect and back to false by disconnect or by the callback
     * handed to the motor in connect.
     */
    private boolean connected;
    @Getter
    protected final T settings = createSettings();

    protected abstract T createSettings();

    public RemoteSampleMover(String primaryKey) {
        remoteMotor = createRemoteMotor(primaryKey);
    }

    /**
     * Called from the constructor, so toString runs on a mover that is not yet fully built;
     * subclasses can override this to supply another motor.
     */
    protected RemoteMotor createRemoteMotor(String primaryKey) {
        return new RemoteMotor(primaryKey, toString());
    }

    @Override
    public void connect(BreezeProgress breezeProgress,
                        BreezeInterface breezeInterface) {
        breezeProgress.setInfoText("Connecting to " + this);
        ComPort port = getSettings().port();
        // The lambda gives the motor a way to reset the connected flag without going through
        // disconnect.
        remoteMotor.connect(breezeProgress, port, () -> connected = false, getSettings().getArguments());

        // Homing on connect
        if(isTray() && automaticHomingOnConnect()) {
            breezeProgress.setIndeterminate(true);
            breezeProgress.setInfoText("Homing");
            // Unlike home(), this homing move uses -1 as the position and takes its direction from
            // settings instead of always going Forward.
            remoteMotor.move(getSettings().movementSpeed(), -1, getSettings().homingDirection(), RemoteMotor.MotorDriveMode.Homing);
        }

        // Set only after the connect and homing calls return, so if either throws, the mover stays
        // marked disconnected.
        connected = true;

        // This must run after connected is true, because getComPort asks the motor for its real
        // port only while connected. If the configured port is auto and the motor reports a
        // different name, that port is written back into settings.
        ComPort selectedPort = getComPort();
        if(port != null && selectedPort != null && !port.name.equals(selectedPort.name)) {
            getSettings().changePort(selectedPort);
        }
        // Comes after any settings change, as it also does after settings.clear() in disconnect.
        BreezeProperties.getInstance().increaseSaveIndex();
    }

    protected boolean automaticHomingOnConnect() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect(BreezeProgressManager progressManager) {
        // The finally block clears the flag even if the motor fails to disconnect, but the
        // exception then skips settings.clear() and the save index bump.
        try {
            remoteMotor.disconnect();
        } finally {
            connected = false;
        }
        settings.clear();
        BreezeProperties.getInstance().increaseSaveIndex();
    }

    @Override
    public void stop() {
        remoteMotor.stopMotor();
    }

    public void stopDemo() {
        remoteMotor.stopDemo();
    }

    public boolean supportVerticalMovement() {
        return settings.supportVerticalMovement();
    }

    public void home() {
        remoteMotor.move(getSettings().movementSpeed(), 0, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Homing);
    }

    @Override
    public void moveToReturnPosition(Camera camera) {
        remoteMotor.move(getSettings().movementSpeed(), getSettings().returnLocationDependingOnHoming(), RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
    }

    @Override
    public void moveToScanStartPosition(Camera camera) {
        remoteMotor.move(getSettings().movementSpeed(), getSettings().scanStartLocationDependingOnHoming(), RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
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
    public void runScan(LengthValue length, ScanMode scanMode, ScanEventListener listener, Camera camera) {
        // Only the demo path passes the camera to the motor. Both paths extend the length by the
        // scan margin and start from the homing-adjusted scan start.
        if(scanMode.equals(ScanMode.DemoByLength)) {
            remoteMotor.runDemo(new Speed(camera), getSettings().scanStartLocationDependingOnHoming(), length.withScanMarginal(), getSettings().movementSpeed(), getSettings().maxSpeed(), listener, camera);
        } else {
            remoteMotor.runScan(new Speed(camera), getSettings().scanStartLocationDependingOnHoming(), length.withScanMarginal(), getSettings().movementSpeed(), getSettings().maxSpeed(), listener);
        }
    }

    public Map<String, String> remoteScan(BreezeProgress breezeProgress, LengthValue options, ScanMode scanMode, List<Camera> cameras, List<FrameCount> frameCounts, boolean generateWholeObjectShape, boolean useMinimumScanOffset, boolean disableWaits) {
        // cameras must not be empty, since getFirst throws on an empty list. The reference camera
        // comes from the first camera, not from the whole list.
        Camera referenceCamera = MeasureLengthSettings.getReferenceCamera(cameras.getFirst());
        return remoteScan(breezeProgress, getSettings().scanStartLocationDependingOnHoming(), options, scanMode, referenceCamera, cameras, frameCounts, generateWholeObjectShape, useMinimumScanOffset, disableWaits);
    }

    public Map<String, String> remoteScan(LengthValue options, ScanMode scanMode, Camera camera, FrameCount frameCount, boolean generateWholeObjectShape, boolean useMinimumScanOffset) {
        // Single-camera form with no progress reporting and waits left enabled.
        return remoteScan(null, getSettings().scanStartLocationDependingOnHoming(), options, scanMode, camera, List.of(camera), List.of(frameCount), generateWholeObjectShape, useMinimumScanOffset, false);
    }

    public Map<String, String> remoteScan(BreezeProgress breezeProgress, float startLocation, LengthValue options, ScanMode scanMode, Camera camera, List<Camera> cameras, List<FrameCount> frameCounts, boolean generateWholeObjectShape, boolean useMinimumScanOffset, boolean disableWaits) {
        // For a white reference mode, the speed is worked out from the first frame count and the
        // scan length. Otherwise it depends only on the camera. In both cases it is then capped at
        // the configured max speed.
        Speed speed = (scanMode.whiteReference() ? new Speed(camera, frameCounts.getFirst(), options.value) : new Speed(camera))
                .limitByMaxSpeed(getSettings().maxSpeed().value);

        // whiteReference() above is checked on the requested mode, while the settings and the
        // timeout use the mode from actual().
        ScanMode scanMode1 = scanMode.actual();
        return remoteScan(breezeProgress, new ScanSettings()
                .setCameras(cameras)
                .setMode(scanMode1)
                .setSpeed(speed)
                .setMovementSpeed(getSettings().movementSpeed())
                .setMaxSpeed(getSettings().maxSpeed())
                .setStartLocation(getStartLocationWithOffset(startLocation, camera, useMinimumScanOffset))
                .setLength(options)
                .setFrames(frameCounts)
                .setIncludeObjectShape(generateWholeObjectShape)
                .setDisableWaits(disableWaits)
                .setTimeout(getTimeOut(scanMode1, options, speed)));
    }

    public Map<String, String> remoteScan(BreezeProgress breezeProgress, ScanSettings scanSettings) {
        return remoteMotor.remoteScan(breezeProgress, scanSettings);
    }

    /**
     * With the minimum-offset flag the start is shifted by the registry's minimum offset instead
     * of this camera's own offset.
     */
    private LengthValue getStartLocationWithOffset(float start, Camera camera, boolean useMinimumScanOffset) {
        if(useMinimumScanOffset) {
            return new LengthValue(start).withOffset(HardwareRegistry.getInstance().getMinOffset());
        }
        return Camera.withOffset(start, camera);
    }

    private static Time getTimeOut(ScanMode scanMode, LengthValue options, Speed speed) {
        if(scanMode.equals(ScanMode.DemoByLength)) {
            return Time.Forever;
        }
        // Example: a scan needing 2 minutes of travel at this speed gets a timeout of 2 × 5 + 15 =
        // 25 minutes. Demo scans never time out.
        return options.timeToTravel(speed).multiplied(5).add(new Time.Minutes(15));
    }

    @Override
    public void moveToEndScanPosition() {
        moveToReturnPosition(null);
    }

    @Override
    public ComPort getComPort() {
        // An auto port names no real port, so while connected the motor is asked which serial port
        // it opened. Before connecting, the configured port is returned as is.
        if(getSettings().port().isAuto() && isConnected()) {
            String value = getRemoteMotor().getMotorProperty("SerialPortName", true);

            return new ComPort(value);
        }
        return getSettings().port();
    }

    @Override
    public boolean inFocusState(Camera camera) {
        // True when the motor is within its position tolerance of the focus location plus this
        // camera's offset.
        LengthValue pos = Camera.withOffset(getSettings().focusLocation(), camera);
        return remoteMotor.withinPositon(pos.value);
    }

    @Override
    public void exitFocusState() {}

    @Override
    public void enterFocusState(Camera camera) {
        // Moves to the homing-adjusted focus location plus the camera offset, in absolute mode.
        remoteMotor.move(getSettings().movementSpeed(), Camera.withOffset(getSettings().focusLocationDependingOnHoming(), camera).value, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
    }

    @Override
    public boolean hasWhiteRefState() {
        return getSettings().useWhiteRefLocation();
    }

    @Override
    public boolean inWhiteRefState(Camera camera) {
        LengthValue pos = Camera.withOffset(getSettings().whiteRefLocation(), camera);
        return remoteMotor.withinPositon(pos.value);
    }

    @Override
    public void exitWhiteRefState() {}

    @Override
    public LengthValue whiteRefScanLength() {
        return new LengthValue(getSettings().whiteRefScanLength());
    }

    @Override
    public void enterWhiteRefState(Camera camera) {
        LengthValue pos = getWhiteRefLocation(camera);
        remoteMotor.move(getSettings().movementSpeed(), pos.value, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
    }

    private LengthValue getWhiteRefLocation(Camera camera) {
        return Camera.withOffset(getSettings().whiteRefLocationDependingOnHoming(), camera);
    }

    public boolean isScanWhiteReference() {
        // A white reference scan length of 0 turns off scanning the white reference.
        return getSettings().whiteRefScanLength() != 0;
    }

    public void scanWhiteReference(BreezeProgress breezeProgress, Camera camera, ScanMode scanMode) {
        // Scans from the homing-adjusted white reference location using the frame count from the
        // global properties. Waits are disabled and no object shape is built. The start still gets
        // this camera's offset added in getStartLocationWithOffset, and the map that is returned
        // is discarded.
        remoteScan(breezeProgress, getSettings().whiteRefLocationDependingOnHoming(),
                new LengthValue(getSettings().whiteRefScanLength()), scanMode, camera, List.of(camera),
                Collections.singletonList(BreezeProperties.getInstance().getWhiteReferenceFrames()), false, false, true);
    }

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

    public boolean checkWithinLimits(BreezeFrame breezeFrame, Color parentColor, MeasurementLength measurementLength, Camera reference) {
        float offsetStart = settings.scanStartLocation();
        LengthValue length = measurementLength.getLength(reference);
        // Puts the length in the sample mover's unit before it is added to the positions taken
        // from settings.
        length.setUnit(HardwareRegistry.getInstance().getSampleMoverUnit());

        float cameraOffset = reference.getOffset().value;
        // Example: start 10, length 50 and camera offset 5 give an end of 65. With a max of 60
        // this fails, and with a max of 65 it fails as well, because the check uses >=.
        float endPosition = (offsetStart + length.value + cameraOffset);
        RemoteSampleMoverSettings.MoverType moverType = settings.getType();

        LengthValue maxLength = settings.maxLength();
        // A max length of 0 or less turns off the upper check. The lower check has no such guard
        // and fails only when the end is strictly below the minimum.
        if(maxLength.value > 0 && endPosition >= maxLength.value) {
            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(parentColor)
                    .setTitle("Max length exceeded")
                    .setText(getMaxLengthMessage("Max", offsetStart, length, endPosition, moverType, maxLength, cameraOffset)));
            return false;
        }
        LengthValue minLength = settings.minLength();
        if(endPosition < minLength.value) {
            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(parentColor)
                    .setTitle("Min length exceeded")
                    .setText(getMaxLengthMessage("Min", offsetStart, length, endPosition, moverType, minLength, cameraOffset)));
            return false;
        }
        return true;
    }

    /**
     * Used for both limits: the label "Max" or "Min" starts the first line. The camera offset line
     * is left out unless the offset is positive.
     */
    private static String getMaxLengthMessage(String limit, float start, LengthValue length, float endPosition, RemoteSampleMoverSettings.MoverType moverType, LengthValue limitLength, float cameraOffset) {
        StringBuilder message = new StringBuilder();
        message.append(limit).append(" length of the sample mover will be exceeded (").append(limitLength.toString()).append(")").append("\n\n");
        message.append("Start location: ").append(moverType.addUnit(start)).append("\n");
        if(cameraOffset > 0) {
            message.append("Camera offset: ").append(moverType.addUnit(cameraOffset)).append("\n");
        }
        message.append("Measurement length: ").append(length.toString()).append("\n");
        message.append("End location: ").append(moverType.addUnit(endPosition)).append("\n\n");
        message.append("Change measurement length and try again");

        return message.toString();
    }

    /**
     * Same bounds as the overload above, but checks a single target position with no start or
     * offset added.
     */
    public boolean checkWithinLimits(BreezeFrame breezeFrame, Color parentColor, float value) {
        LengthValue maxLength = settings.maxLength();
        if (maxLength.value > 0 && value >= maxLength.value) {
            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(parentColor)
                    .setTitle("Max length exceeded")
                    .setText("Max length of the sample mover will be exceeded (" + maxLength + ")" + "\n\n" + "Change position and try again"));
            return false;
        }
        LengthValue minLength = settings.minLength();
        if (value < minLength.value) {
            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(parentColor)
                    .setTitle("Min length exceeded")
                    .setText("Min length of the sample mover will be exceeded (" + minLength + ")" + "\n\n" + "Change position and try again"));
            return false;
        }
        return true;
    }

    public void waitUntilStop(Time timeout) {
        // A conveyor has no fixed end position, so only the running flag is checked. A tray must
        // also reach the return location, within the motor's position tolerance. The timeout message
        // captures the position once, when the wait starts.
        boolean isConveyor = isConveyor();
        float end = getSettings().returnLocationDependingOnHoming();
        ThreadUtil.awaitOrThrow(() -> {
            if (!isConveyor) {
                if (!getRemoteMotor().withinPositon(end)) {
                    return false;
                }
            }
            // For a tray, the position test comes first, so the wait ends only once the motor is
            // both at the return location and no longer running.
            return !isRunning();
        }, timeout, "Timeout wating for motor to stop at return location (" + end + "), current location (" + getPosition() + ")");
    }
}
