/*
 * Acts as a client-side proxy for a motor that is run by a remote runtime, and sends every action
 * through the TcpManager singleton. connect initializes the motor and records success or failure.
 * move and remoteScan run through a Busy guard so that commands do not overlap, and
 * stopMotorLocally clears that guard. Limits and mover type are read lazily from motor properties
 * and cached until clear, which disconnect calls. runScan and runDemo move to a start position,
 * stop, and then travel the scan length. The demo goes back and forth until stopMotor clears
 * demoRunning. A flag guarded by scanLock lets abortScan stop the motor only when a scan command
 * has actually been sent.
 */
package se.telsatia.breeze.hardware.samplemover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.RemoteDeviceRegistry;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.hardware.tcp.settings.ScanSettings;
import se.telsatia.map.common.error.Logg;

public class RemoteMotor extends RemoteDeviceRegistry.Device {
    /**
     * Sent to initializeMotor to select the runtime-side motor class, and returned by getName.
     */
    private final String breezeRuntimeClassName;
    private final String description;
    /**
     * Runs move and scan commands through doWhenReady so they do not overlap; stopMotorLocally
     * resets it.
     */
    private final Busy busy = new Busy();
    /**
     * Set by runDemo or by a DemoByLength scan; clearing it ends the runDemo loop after the
     * current leg.
     */
    private boolean demoRunning;
    @Setter @Getter private Time defaultTimeout = new Time.Minutes(1f);
    @Setter @Getter private boolean connected;
    private Exception initializeException;
    /**
     * These four caches are filled on first use while connected and reset by clear.
     */
    private LengthValue minLength;
    private LengthValue maxLength;
    private Speed maxSpeed;
    private RemoteSampleMoverSettings.MoverType type;
    /**
     * Guards scanSent so that remoteScan's abort check and abortScan's read cannot interleave.
     */
    private final Object scanLock = new Object();
    private boolean scanSent;

    public RemoteMotor(String breezeRuntimeClassName) {
        this(breezeRuntimeClassName, StringHelper.formatLabel(breezeRuntimeClassName));
    }

    public RemoteMotor(String breezeRuntimeClassName, String description) {
        this.breezeRuntimeClassName = breezeRuntimeClassName;
        this.description = description;
    }

    public void connect(
            BreezeProgress progress,
            ComPort comPort,
            TcpManager.OnDisconnectCallback onDisconnect) {
        connect(progress, comPort, onDisconnect, new ArrayList<>());
    }

    public void connect(
            BreezeProgress progress,
            ComPort comPort,
            TcpManager.OnDisconnectCallback onDisconnect,
            List<Command.Argument> extraArguments) {
        // Failures are not rethrown. The exception is kept for getInitializeException and
        // hasInitiazationError, and connected is set only when initializeMotor returns normally.
        try {
            initializeException = null;
            TcpManager.getInstance().initializeMotor(
                    progress,
                    this,
                    breezeRuntimeClassName,
                    comPort,
                    onDisconnect,
                    extraArguments);
            connected = true;
        } catch (Exception e) {
            initializeException = e;
        }
    }

    public String getName() {
        return breezeRuntimeClassName;
    }

    public Exception getInitializeException() {
        return initializeException;
    }

    public boolean hasInitiazationError() {
        return initializeException != null;
    }

    public void disconnect() {
        // A disconnect is sent only when connected, but the flag and the cached limits are reset
        // in every case.
        if (connected) {
            TcpManager.getInstance().disconnect(this);
        }
        connected = false;
        clear();
    }

    public boolean isBusy() {
        return busy.isBusy();
    }

    public void move(Speed speed, double length, MotorDirection direction, MotorDriveMode mode) {
        move(speed, length, direction, mode, defaultTimeout);
    }

    public void move(Speed speed, double length, MotorDirection direction, MotorDriveMode mode, Time timeout) {
        // The label, for example "move 25.0", names the queued action for the Busy guard.
        busy.doWhenReady("move " + length, () -> {
            TcpManager.getInstance().move(this, speed, length, direction, mode, timeout);
        });
    }

    public Map<String, String> remoteScan(BreezeProgress progress, ScanSettings settings) {
        // Marks a length-based demo scan so that stopDemo will stop it.
        if (settings.getMode().equals(SampleMover.ScanMode.DemoByLength)) {
            demoRunning = true;
        }
        String json = busy.doWhenReady("scan " + settings.getStartLocation() + " - " + settings.getLength(), () -> {
            // The abort check and the setting of scanSent happen under the same lock that
            // abortScan reads. An abort observed here skips sending the scan; otherwise abortScan
            // will see scanSent set and send a stop.
            synchronized (scanLock) {
                if (progress != null && progress.isAborted()) {
                    // Don't send scan when progress is aborted
                    return null;
                } else {
                    scanSent = true;
                }
            }
            try {
                return TcpManager.getInstance().scan(progress, settings.setDevice(this)).getMessage();
            } catch (TcpManager.CommandErrorException e) {
                // A command error after an abort yields null, which becomes an empty map below.
                if (progress != null && progress.isAborted()) {
                    return null; // Skip error reporting because user probably canceled scan
                } else {
                    throw e;
                }
            } finally {
                // Clearing the flag after every outcome keeps a later abortScan from stopping a
                // motor that is not scanning.
                synchronized (scanLock) {
                    scanSent = false;
                }
            }
        });
        // A null or blank reply, including an aborted scan, gives an empty map rather than a parse
        // error.
        if (StringUtils.isBlank(json)) {
            return new HashMap<>();
        }
        try {
            // Escape backslashes before parsing the JSON.
            JSONObject jsonObject = new JSONObject(json.replace("\\", "\\\\"));
            Map<String, String> data = new HashMap<>();
            // Every top-level value is stored as its toString text, so nested objects and arrays
            // become JSON strings.
            for (String key : jsonObject.keySet()) {
                Object value = jsonObject.get(key);
                data.put(key, value != null ? value.toString() : null);
            }
            return data;
        } catch (Exception e) {
            // A malformed reply is logged and treated as no data instead of failing the scan.
            Logg.warn("Failed to parse JSON message: " + e.getMessage());
            return new HashMap<>();
        }
    }

    public void abortScan() {
        // The flag is copied under the lock, and the stop command is sent outside it so the lock
        // is not held during network I/O.
        boolean sent = false;
        synchronized (scanLock) {
            sent = scanSent;
        }
        if (sent) {
            TcpManager.getInstance().stop(this);
        }
    }

    public void stopMotor() {
        // Stops the motor and ends any demo loop, which exits once its current move returns.
        stopMotorLocally();
        demoRunning = false;
    }

    public void stopDemo() {
        if (demoRunning) {
            stopMotor();
        }
    }

    public void runContinuously(Speed speed) {
        move(speed, 0d, MotorDirection.Forward, MotorDriveMode.Continuous);
    }

    private void stopMotorLocally() {
        // After the stop, the Busy guard is cleared so the next move is not blocked, then a 200 ms
        // pause follows.
        TcpManager.getInstance().stop(this);
        busy.setNotBusy();
        ThreadUtil.sleep(200L);
    }

    public void runScan(
            Speed scanSpeed,
            float startPosition,
            LengthValue scanLength,
            Speed accelerateSpeed,
            Speed initialSpeed,
            SampleMover.ScanEventListener scanEventListener) {
        // Positions the motor at the start with an absolute move at the acceleration speed, then
        // stops before the timed scan leg.
        move(accelerateSpeed, startPosition, MotorDirection.Forward, MotorDriveMode.Absolute);
        stopMotorLocally();
        // The slower of the two speeds is used; for example, an initial speed of 5 and a scan
        // speed of 10 give 5.
        Speed actualSpeed = new Speed(Math.min(initialSpeed.value, scanSpeed.value));
        // Timeout of five times the travel time, but at least one minute.
        Time timeout = Time.max(
                new Time.Minutes(1d),
                scanLength.timeToTravel(actualSpeed).multiplied(5d));

        // A one-element array lets the worker thread record a failure that is rethrown on the
        // calling thread after join.
        final RuntimeException[] moveError = new RuntimeException[1];
        Thread thread = new Thread(() -> {
            try {
                move(actualSpeed, startPosition + scanLength.value, MotorDirection.Forward, MotorDriveMode.Absolute, timeout);
            } catch (RuntimeException e) {
                moveError[0] = e;
            }
        });
        // The listener is told the scan started before the move thread is launched.
        scanEventListener.onScanStarted();
        thread.start();
        // The sleep is 30 ms per speed unit capped at 500; for example, speed 10 sleeps 300 ms and
        // speed 20 is capped at 500 ms.
        if (useAccelerationTimeSleep()) {
            // Sleep during acceleration, at most 500 ms.
            int minAccMs = 500;
            ThreadUtil.sleep((int) Math.min(minAccMs, 30f * actualSpeed.value));
        }
        try {
            // An interrupt while waiting is wrapped in a RuntimeException, so the stop below is
            // skipped in that case.
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The motor is stopped even when the move failed, and before that failure is rethrown;
        // onScanFinished is then skipped.
        stopMotorLocally();
        if (moveError[0] != null) {
            throw moveError[0];
        }
        scanEventListener.onScanFinished();
    }

    /**
     * Returns false here, so runScan skips the acceleration sleep unless a subclass overrides
     * this.
     */
    protected boolean useAccelerationTimeSleep() {
        return false;
    }

    public void runDemo(
            Speed scanSpeed,
            float startPosition,
            LengthValue scanLength,
            Speed accelerateSpeed,
            Speed initialSpeed,
            SampleMover.ScanEventListener scanEventListener,
            Camera camera) {
        move(accelerateSpeed, startPosition, MotorDirection.Forward, MotorDriveMode.Absolute);
        stopMotorLocally();
        demoRunning = true;
        scanEventListener.onScanStarted();
        Speed actualScanSpeed = new Speed(Math.min(initialSpeed.value, scanSpeed.value));
        // The first leg goes to startPosition plus scanLength, and each following leg alternates
        // between that end and startPosition.
        boolean targetStart = true;
        // demoRunning is checked only between legs, so a stopMotor call takes effect after the
        // current move returns.
        while (demoRunning) {
            move(
                    actualScanSpeed,
                    targetStart ? (startPosition + scanLength.value) : startPosition,
                    MotorDirection.Forward,
                    MotorDriveMode.Absolute,
                    Time.Forever);
            targetStart = !targetStart;
            stopMotorLocally();
            scanEventListener.onScanDemo();
        }
        scanEventListener.onScanFinished();
    }

    @Override
    public String toString() {
        return description;
    }

    public boolean withinPositon(float targetPosition) {
        if (connected) {
            // True only when connected and within one unit of the target; for example, 10.4
            // against 10 counts, 11.0 does not.
            return Math.abs(getPosition() - targetPosition) < 1f;
        } else {
            return false;
        }
    }

    public float getPosition() {
        if (connected) {
            // Position is always requested with allowFromCache false; a disconnected motor reports
            // 0.
            return getPropertyFloat("Position", false);
        } else {
            return 0f;
        }
    }

    public boolean isRunning() {
        if (connected) {
            // Likewise read fresh; a disconnected motor reports not running.
            return getPropertyBool("IsRunning", false);
        } else {
            return false;
        }
    }

    public void setProperty(String key, String value) {
        TcpManager.getInstance().setMotorProperty(this, key, value);
    }

    public String getProperty(String key, boolean allowFromCache) {
        return TcpManager.getInstance().getMotorProperty(this, key, allowFromCache);
    }

    public int getPropertyInt(String key, boolean allowFromCache) {
        return RtDataFormat.toNumberInt(getProperty(key, allowFromCache));
    }

    public float getPropertyFloat(String key, boolean allowFromCache) {
        return RtDataFormat.toNumberFloat(getProperty(key, allowFromCache));
    }

    public double getPropertyDouble(String key, boolean allowFromCache) {
        return RtDataFormat.toNumber(getProperty(key, allowFromCache));
    }

    public boolean getPropertyBool(String key, boolean allowFromCache) {
        // Boolean.parseBoolean gives false for null or any text other than "true", ignoring case.
        return Boolean.parseBoolean(getProperty(key, allowFromCache));
    }

    public LengthValue minLength() {
        if (minLength == null && isConnected()) {
            // Returns null when disconnected and nothing is cached; the unit comes from getType.
            minLength = new LengthValue(getPropertyFloat("MinLength", true), getType().getUnit());
        }
        return minLength;
    }

    public LengthValue maxLength() {
        if (maxLength == null && isConnected()) {
            float maxLengthFloat = getPropertyFloat("MaxLength", true);
            // A reported maximum of 0 is not cached, so the field stays null and the next call
            // queries the motor again.
            if (maxLengthFloat != 0) {
                maxLength = new LengthValue(maxLengthFloat, getType().getUnit());
            }
        }
        return maxLength;
    }

    public Speed maxSpeed() {
        if (maxSpeed == null && isConnected()) {
            maxSpeed = new Speed(getPropertyFloat("MaxSpeedMm", true), getType().getUnit());
        }
        return maxSpeed;
    }

    public RemoteSampleMoverSettings.MoverType getType() {
        if (type == null && isConnected()) {
            // The type is read once and then reused for the units of the length and speed limits.
            type = RemoteSampleMoverSettings.MoverType.parse(getProperty("Type", true));
        }
        return type;
    }

    /**
     * Clears the cached limits and type so they are re-read after the next connect.
     */
    public void clear() {
        minLength = null;
        maxLength = null;
        maxSpeed = null;
        type = null;
    }

    public static RemoteMotor connectMotor(
            BreezeProgress progress,
            RemoteMotor motor,
            ComPort comPort,
            TcpManager.OnDisconnectCallback onDisconnect,
            List<Command.Argument> extraArguments) {
        // The same motor instance is returned whether or not connect succeeded; callers check
        // isConnected or hasInitiazationError.
        motor.connect(progress, comPort, onDisconnect, extraArguments);
        if (motor.isConnected()) {
            Logg.debug("Motor connected: " + motor.getDeviceId());
        }
        return motor;
    }

    /**
     * Passed through to TcpManager.move; runContinuously uses Continuous with a length of 0.
     */
    public enum MotorDriveMode {
        Relative,
        Absolute,
        Homing,
        Continuous
    }

    public enum MotorDirection {
        NotSet,
        Forward,
        Reverse
    }
}
