/*
 * Client-side handle for a motor driven through the TcpManager singleton. connect registers this
 * object with TcpManager and later calls pass it back as the device. Each move and remote scan
 * goes through a Busy gate so that one motor command runs at a time. stopMotorLocally stops the
 * motor and forces the gate open. runScan and runDemo build on move: an approach move, a stop,
 * then one timed scan move on its own thread or a back-and-forth loop that runs until stopMotor
 * clears demoRunning.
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
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.hardware.tcp.settings.ScanSettings;
import se.telsatia.map.common.error.Logg;

public class RemoteMotor {

    private final String description;
    private final String breezeRuntimeClassName;
    /**
     * Gate shared by move and remoteScan; stopMotorLocally clears it directly.
     */
    private final Busy busy = new Busy();
    /**
     * Set by runDemo and by remoteScan in DemoByLength mode, cleared by stopMotor, which may run
     * on another thread and so ends the runDemo loop.
     */
    private boolean demoRunning;
    @Getter
    @Setter
    private Time defaultTimeout = new Time.Minutes(1);
    /**
     * Set only after initializeMotor returns, so a failed connect leaves it false. Position and
     * running queries return fallback values while it is false.
     */
    @Getter
    private boolean connected;

    public RemoteMotor(String breezeRuntimeClassName) {
        this(breezeRuntimeClassName, StringHelper.formatLabel(breezeRuntimeClassName));
    }

    public RemoteMotor(String breezeRuntimeClassName, String description) {
        this.breezeRuntimeClassName = breezeRuntimeClassName;
        this.description = description;
    }

    public void connect(BreezeProgress progress, ComPort comPort, TcpManager.OnDisconnectCallback onDisconnect) {
        connect(progress, comPort, onDisconnect, new ArrayList<>());
    }

    public void connect(BreezeProgress progress, ComPort comPort, TcpManager.OnDisconnectCallback onDisconnect, List<Command.Argument> arguments) {
        TcpManager.getInstance().initializeMotor(progress, this, breezeRuntimeClassName, comPort, onDisconnect, arguments);
        connected = true;
    }

    public void disconnect() {
        TcpManager.getInstance().disconnect(this);
        connected = false;
    }

    public boolean isBusy() {
        return busy.isBusy();
    }

    public void move(Speed speed, double pos, MotorDirection dir, MotorDriveMode mode) {
        move(speed, pos, dir, mode, defaultTimeout);
    }

    public void move(Speed speed, double pos, MotorDirection dir, MotorDriveMode mode, Time timeout) {
        // Blocks until any earlier command has released the gate, then holds it for the whole
        // TcpManager call.
        busy.doWhenReady("move " + pos, () -> TcpManager.getInstance().move(this, speed, pos, dir, mode, timeout));
    }

    public Map<String, String> remoteScan(BreezeProgress progress, ScanSettings settings) {
        if (settings.getMode().equals(SampleMover.ScanMode.DemoByLength)) {
            demoRunning = true;
        }
        String msg = busy.doWhenReady(
                "scan " + settings.getStartLocation() + " - " + settings.getLength(),
                () -> TcpManager.getInstance().scan(progress, settings.setDevice(this)).getMessage()
        );
        // A blank reply gives an empty map rather than a parse error.
        if (StringUtils.isBlank(msg)) {
            return new HashMap<>();
        }
        try {
            // Backslashes are doubled before parsing, so a reply with a raw path such as C:\data
            // reads back as C:\data instead of failing on an invalid escape.
            var obj = new JSONObject(msg.replace("\\", "\\\\"));
            var map = new HashMap<String, String>();
            for (String key : obj.keySet()) {
                var value = obj.get(key);
                map.put(key, value != null ? value.toString() : null);
            }
            return map;
        } catch (Exception e) {
            Logg.warn("Failed to parse JSON message: " + e.getMessage());
            return new HashMap<>();
        }
    }

    public void stopMotor() {
        stopMotorLocally();
        demoRunning = false;
    }

    public void stopDemo() {
        if (demoRunning) {
            stopMotor();
        }
    }

    public void runContinuously(Speed speed) {
        move(speed, 0, MotorDirection.Forward, MotorDriveMode.Continuous);
    }

    /**
     * Clearing the gate after the stop lets the next move proceed even if the stopped command
     * never released it. The 200 ms pause follows every stop.
     */
    private void stopMotorLocally() {
        TcpManager.getInstance().stop(this);
        busy.setNotBusy();
        ThreadUtil.sleep(200);
    }

    public void runScan(Speed scanSpeed, float startLocation, LengthValue length, Speed approachSpeed, Speed maxSpeed, SampleMover.ScanEventListener listener) {
        move(approachSpeed, startLocation, MotorDirection.Forward, MotorDriveMode.Absolute);
        stopMotorLocally();

        // Approach the start location, then scan at the scan speed limited by the max speed
        var speed = new Speed(Math.min(maxSpeed.value, scanSpeed.value));
        // Five times the travel time, but at least one minute: a 30 s travel gives max(60 s, 150
        // s) = 150 s.
        var timeout = Time.max(new Time.Minutes(1), length.timeToTravel(speed).multiplied(5));
        // An array holds the error because the lambda can only capture an effectively final
        // variable.
        final RuntimeException[] moveError = new RuntimeException[1];
        var scanThread = new Thread(() -> {
            try {
                move(speed, startLocation + length.value, MotorDirection.Forward, MotorDriveMode.Absolute, timeout);
            } catch (RuntimeException e) {
                moveError[0] = e;
            }
        });

        listener.onScanStarted();
        scanThread.start();
        if (useAccelerationTimeSleep()) {
            // Sleeps speed × 30 ms, capped at 500 ms: speed 10 gives 300 ms, speed 20 gives 500
            // ms. This base class returns false, so only a subclass enables it.
            ThreadUtil.sleep((int) Math.min(500, speed.value * 30));
        }
        try {
            scanThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The motor is stopped before any error from the scan thread is rethrown, so it stops even
        // when the move failed.
        stopMotorLocally();
        if (moveError[0] != null) {
            throw moveError[0];
        }

        listener.onScanFinished();
    }

    protected boolean useAccelerationTimeSleep() {
        return false;
    }

    public void runDemo(Speed scanSpeed, float startLocation, LengthValue length, Speed approachSpeed, Speed maxSpeed, SampleMover.ScanEventListener listener, Camera camera) {

        move(approachSpeed, startLocation, MotorDirection.Forward, MotorDriveMode.Absolute);
        stopMotorLocally();
        demoRunning = true;
        listener.onScanStarted();

        var endLocation = startLocation + length.value;
        var speed = new Speed(Math.min(maxSpeed.value, scanSpeed.value));

        boolean runningForward = true;
        // The flag is checked only between moves, so the loop ends after the current move to the
        // start or end finishes; Time.Forever means no move in the loop times out.
        while (demoRunning) {
            move(speed, runningForward ? endLocation : startLocation, MotorDirection.Forward, MotorDriveMode.Absolute, Time.Forever);
            runningForward = !runningForward;
            stopMotorLocally();
            listener.onScanDemo();
        }

        listener.onScanFinished();
    }

    @Override
    public String toString() {
        return description;
    }

    public boolean withinPositon(float position) {
        if (connected) {
            // True only when connected and the reported position is within 1 of the target, for
            // example 49.4 against 50.
            return Math.abs(getPosition() - position) < 1;
        }
        return false;
    }

    public float getPosition() {
        if (connected) {
            return getMotorPropertyFloat("Position", false);
        }
        return 0;
    }

    public boolean isRunning() {
        if (connected) {
            return getMotorPropertyBool("IsRunning", false);
        }

        return false;
    }

    public void setMotorProperty(String key, String value) {
        TcpManager.getInstance().setMotorProperty(this, key, value);
    }

    /**
     * The flag goes unchanged to TcpManager.
     */
    public String getMotorProperty(String name, boolean flag) {
        return TcpManager.getInstance().getMotorProperty(this, name, flag);
    }

    public float getMotorPropertyFloat(String name, boolean flag) {
        // The typed getters only parse the string reply. For Bool, any reply other than "true",
        // ignoring case, reads as false.
        return RtDataFormat.toNumberFloat(getMotorProperty(name, flag));
    }

    public double getMotorPropertyDouble(String name, boolean flag) {
        return RtDataFormat.toNumber(getMotorProperty(name, flag));
    }

    public boolean getMotorPropertyBool(String name, boolean flag) {
        return Boolean.parseBoolean(getMotorProperty(name, flag));
    }

    public enum MotorDirection {
        NotSet,
        Forward,
        Reverse,
        Up,
        Down
    }

    public enum MotorDriveMode {
        Relative,
        Absolute,
        Homing,
        Continuous
    }
}
