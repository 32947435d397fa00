package se.telsatia.breeze.hardware.tcp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.SaturatedPixels;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.WaitCursor;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeConnection;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.tcp.settings.ScanSettings;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.LogExtraExceptionInterface;
import se.telsatia.map.common.error.Logg;

public class TcpManager {
    private static TcpManager instance = null;
    @Getter
    private final RemoteDeviceRegistry deviceRegistry = new RemoteDeviceRegistry();
    private BreezeRuntime remoteConnection;
    private ReplyListener replyListener;
    private EventListener eventListener;
    @Setter
    private CommandCallback commandCallback;
    private static final String MESSAGE_CAMERA_IS_NOT_CAPTURING = "Camera is not capturing";
    /**
     * A concurrent map that is iterated on the event thread while addListener and removeListener
     * may run on other threads.
     */
    private final Map<UUID, RuntimeEventListener> listeners;

    /**
     * Lazily creates the singleton under the class lock. The no-arg constructor leaves the
     * connection null until setBreezeRuntimeManager is called, and isRuntimeAvailable stays false
     * until then.
     */
    public static synchronized TcpManager getInstance() {
        if (instance == null) {
            instance = new TcpManager();
        }
        return instance;
    }

    /**
     * Stops the listener threads before dropping the instance, so getInstance afterwards returns a
     * fresh manager with no connection. This method is not synchronized, unlike getInstance.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance.disconnect();
        }
        instance = null;
    }

    public List<ComPort> getComPorts() {
        CommandReply reply = sendCommandThrowIfFail(new Command("GetComPorts"), new Time.Seconds(30.0));
        // The reply is a semicolon list with one entry per port. An empty message yields a single
        // ComPort built from an empty string, not an empty list.
        String[] parts = reply.getMessage().split(";");
        return Arrays.stream(parts).map(ComPort::new).collect(Collectors.toList());
    }

    public record DataSettings(
            Boolean available,
            Float min,
            Float max,
            Float inc) {
        /**
         * True when at least one bound is a number. A NaN field means the runtime gave no value
         * for that bound. A null field throws on unboxing.
         */
        public boolean hasSettings() {
            return !min.isNaN() || !max.isNaN() || !inc.isNaN();
        }
    }

    public DataSettings getDataSettingsForProperty(String name, int cameraId) {
        CommandReply reply = sendCommand(new Command("GetPropertyDataSettings",
                new Command.Argument("Name", name),
                new Command.Argument("CameraId", cameraId)));
        String[] parts = reply.getMessage().split(";");
        // The reply is expected as "available;min;max;inc", for example "true;0;100;1". Any other
        // part count yields an unavailable setting with zero bounds, for which hasSettings returns
        // true. The reply is not checked for success, so a failed command's message usually lands
        // here.
        if (parts.length == 4) {
            return new DataSettings(
                    Boolean.parseBoolean(parts[0]),
                    RtDataFormat.toNumberFloat(parts[1]),
                    RtDataFormat.toNumberFloat(parts[2]),
                    RtDataFormat.toNumberFloat(parts[3]));
        } else {
            return new DataSettings(false, 0.0F, 0.0F, 0.0F);
        }
    }

    public TcpManager() {
        this(null);
    }

    public TcpManager(BreezeRuntime remoteConnection) {
        this.remoteConnection = remoteConnection;
        listeners = new ConcurrentHashMap<>();
    }

    public UUID addListener(RuntimeEventListener listener) {
        UUID id = UUID.randomUUID();
        listeners.put(id, listener);
        return id;
    }

    public void removeListener(UUID id) {
        listeners.remove(id);
    }

    /**
     * Send the event to all listeners or display it on the progress
     * 
     * @param event The runtime event to send
     */
    public void sendEventToAllListeners(RuntimeEvent event) {
        // Progress events never reach the listeners. They only drive the progress of the command
        // currently in flight and are ignored when no command holds a progress.
        if (event.isProgress()) {
            var pm = pManager;
            if (pm != null) {
                // Codes 5000 and 5003 carry an integer in the message, and 5007 carries a group
                // maximum. A non-numeric message throws NumberFormatException on the event thread.
                // Code 5005 and any other progress code are ignored.
                if (event.getCode() == 5000) {
                    pm.incStep(Integer.parseInt(event.getMessage()));
                } else if (event.getCode() == 5001) {
                    // Advances the group whose index was stored by setGroupMaximumAndReset, either
                    // from event 5007 or from the batch methods below such as applyChanges.
                    pm.incStepGroup(this.progressGroupIndex);
                } else if (event.getCode() == 5002) {
                    pm.setInfoText(event.getMessage());
                } else if (event.getCode() == 5003) {
                    pm.setMaximumAndReset(Integer.parseInt(event.getMessage()));
                } else if (event.getCode() == 5004) {
                    pm.setIndeterminate(true);
                } else if (event.getCode() == 5006) {
                    pm.setComplete();
                } else if (event.getCode() == 5007) {
                    this.progressGroupIndex = pm.setGroupMaximumAndReset(Integer.parseInt(event.getMessage()));
                }
            }

        } else {
            for (RuntimeEventListener l : listeners.values()) {
                l.onEvent(event);
            }
            // With no registered listeners, events are only traced so they still show up in logs.
            if (listeners.isEmpty()) {
                Logg.trace("Got Event {}", event);
            }
        }
    }

    private BreezeProgress pManager;
    private int progressGroupIndex;

    public void setProgressManager(BreezeProgress pManager) {
        this.pManager = pManager;
    }

    public void setBreezeRuntimeManager(BreezeRuntime remoteConnection) {
        this.remoteConnection = remoteConnection;
    }

    public BreezeRuntime getBreezeRuntimeManager() {
        return remoteConnection;
    }

    public boolean isRuntimeAvailable() {
        return getRemoteConnection() != null;
    }

    /**
     * Synchronized so that two concurrent first commands cannot start duplicate reader threads.
     * Once started, the listeners stay until disconnect() clears them, after which the next call
     * starts new ones.
     */
    private synchronized BreezeRuntime getRemoteConnection() {
        if (remoteConnection != null) {
            if (replyListener == null) {
                replyListener = new ReplyListener(remoteConnection, deviceRegistry::signalDisconnect);
                replyListener.start();
            }
            if (eventListener == null) {
                eventListener = new EventListener(this, remoteConnection);
                eventListener.start();
            }
            // The result is discarded here. The call is made for whatever side effect
            // checkForTimeout has on the event listener before a command is sent.
            eventListener.checkForTimeout();
        }
        return remoteConnection;
    }

    /**
     * Sends a command to Breeze Runtime to connect to the specified camera.
     * Waits for a reply up to the camera's connection timeout.
     *
     * @param progress  The progress to wait on
     * @param camera    The camera to connect
     * @param cameraTye The camera type
     * @param arguments Additional arguments to Breeze Runtime
     * @throws Camera.FailedToConnectException If the camera could not be connected
     */
    public void initializeCamera(
            BreezeProgress progress,
            RemoteCamera<?> camera,
            CameraType cameraTye,
            List<Command.Argument> arguments,
            OnDisconnectCallback onDisconnect) {
        initializeCamera(progress, camera, cameraTye, arguments,
                onDisconnect, camera.getConnectionTimeout());

    }

    private void initializeCamera(
            BreezeProgress progress,
            RemoteCamera<?> camera,
            CameraType cameraTye,
            List<Command.Argument> arguments,
            OnDisconnectCallback onDisconnect,
            Time connectionTimeout) {
        progress.setInfoText("Please wait: Connecting to " + ConnectProgressAction.getHardwareName(camera));
        var c = new Command(
                "InitializeCamera",
                new Command.Argument("DeviceName", camera.getDeviceName()),
                new Command.Argument("CameraId", camera.getId()),
                new Command.Argument("CameraType", cameraTye.getId()),
                new Command.Argument("RequestedPort",
                        BreezeProperties.getInstance().getDataStreamPort()));
        // Only camera id 1 sends the multi-camera mode. Other ids leave it to the runtime.
        if (camera.getId() == 1) {
            c.addArgument(
                    new Command.Argument("CameraMode", BreezeProperties.getInstance().getMultiCameraSetting().mode()));
        }
        for (Command.Argument a : arguments) {
            c.addArgument(a);
        }

        // A failed reply is mapped to FailedToConnectException rather than CommandErrorException,
        // so callers of the connect paths catch a camera-specific error.
        var reply = sendCommand(progress, c, connectionTimeout);
        if (!reply.hasSucceded()) {
            throw Camera.FailedToConnectException.create(camera, reply);
        }
        // The camera is stored as selected and registered for disconnect callbacks only after the
        // runtime confirmed the connection.
        BreezeProperties.getInstance().setSelectedCamera(camera.getId(), camera);
        deviceRegistry.put(camera, onDisconnect);
    }

    public StatusList.CameraStatus checkStatusAndInitializeRemoteCamera(BreezeProgress progress, int cameraId) {
        var status = getStatus(cameraId);
        RemoteCamera<?> camera;
        // If the runtime already has a camera open for this id, the camera is registered by the
        // reported name without sending InitializeCamera again.
        if (status.hasInitiatedCamera()) {
            camera = registerCamera(status.getCameraName(), cameraId);
        } else {
            camera = initializeRemoteCamera(progress, cameraId);
        }
        return new StatusList.CameraStatus(camera, status);
    }

    /**
     * Initializes a remote camera connection and registers the camera
     * reported by Breeze Runtime
     *
     * @param progress The breeze progress dialog
     * @param cameraId The id of the camera to connect
     * @return The RemoteCamera connection
     */
    public RemoteCamera<?> initializeRemoteCamera(BreezeProgress progress, int cameraId) {
        progress.setInfoText("Please wait: Connecting to remote camera");
        // Without a device name the runtime chooses the camera. The reply is JSON whose DeviceName
        // selects the local camera entry. Non-JSON or a missing key throws from JSONObject.
        var reply = sendCommand(progress, new Command(
                "InitializeCamera",
                new Command.Argument("CameraId", cameraId)),
                new Time.Minutes(5.0));
        if (!reply.hasSucceded()) {
            throw Camera.FailedToConnectException.create(null, reply);
        }
        String settings = reply.getMessage();
        var deviceName = new JSONObject(settings).getString("DeviceName");
        return registerCamera(deviceName, cameraId);
    }

    public RemoteCamera<?> registerCamera(String deviceName, int cameraId) {
        // The cast assumes the entry for this name is a RemoteCamera. If no entry is found, the
        // put and setConnected calls below fail on null.
        var remoteCamera = (RemoteCamera<?>) HardwareRegistry.getInstance().getCameraList(cameraId)
                .getByDeviceName(deviceName);
        // When the runtime disconnects, the registry callback marks the camera as no longer
        // connected.
        deviceRegistry.put(remoteCamera, () -> {
            remoteCamera.setConnected(false);
        });
        HardwareRegistry.getInstance().setRemoteCamera(remoteCamera, cameraId);
        remoteCamera.setConnected(true);
        return remoteCamera;
    }

    public SampleMover initializeRemoteSampleMover(BreezeProgress progress) {
        progress.setInfoText("Please wait: Connecting to remote sample mover");
        var mover = HardwareRegistry.getInstance().getSampleMover();

        var c = new Command("InitializeMotor");
        // The settings folder is sent only when a local sample mover is configured, and it falls
        // back to an empty string.
        if (mover != null) {
            c.addArgument(new Command.Argument("SetFilePath", BreezeProperties.getInstance().getSampleMoverProperty(
                    mover,
                    "settingsFolder",
                    "")));
        }
        var reply = sendCommand(progress, c,
                new Time.Minutes(5.0));
        if (!reply.hasSucceded()) {
            throw Camera.FailedToConnectException.create(null, reply);
        }
        var settings = reply.getMessage();
        // A successful but non-JSON reply means no remote mover is reported, and null is returned
        // without changing the registered mover.
        if (!StringHelper.isJsonString(settings)) {
            return null;
        }
        JSONObject settingsObj = new JSONObject(settings);
        var deviceName = settingsObj.getString("DeviceName");
        var remoteMover = (RemoteSampleMover) HardwareRegistry.getInstance().getSampleMoverList()
                .getByXmlNodeName(deviceName);
        if (settingsObj.has("Motors")) {
            var remoteMotor = remoteMover.getRemoteMotor();
            var deviceIds = settingsObj.getJSONObject("Motors").keys();
            // Only the first motor key is used. An empty Motors object leaves the motor id unset
            // and the motor not connected, although the mover is still marked connected.
            if (deviceIds.hasNext()) {
                var id = deviceIds.next();
                remoteMotor.setDeviceId(id);
                deviceRegistry.put(remoteMotor, () -> {
                    remoteMotor.setConnected(false);
                });
                remoteMotor.setConnected(true);
            }
        }
        remoteMover.setConnected(true);
        HardwareRegistry.getInstance().switchToSampleMover(remoteMover);
        return remoteMover;
    }

    /**
     * Starts to capture data from cameras.
     *
     * @param cameraId     The camera id that should start to capture
     * @param numberOfImgs Number of images to capture
     * @param path          The folder or file where to save the image
     * @param forVis        If the data should be captured as RGB
     * @param options       Options for started capture
     * @return The command reply, throws if the capture could not be started
     */
    public CommandReply startCapture(
            int cameraId,
            FrameCount numberOfImgs,
            File path,
            boolean forVis,
            Camera.StartCaptureOptions options) {
        var command = new Command(
                "StartCapture",
                new Command.Argument("CameraId", cameraId),
                new Command.Argument("NumberOfFrames", numberOfImgs),
                new Command.Argument("CaptureAsRgb", forVis));
        // A null path omits Folder, and the runtime then chooses where to save.
        if (path != null) {
            command.addArgument(new Command.Argument("Folder", path));
        }
        if (options != null) {
            command.addArgument(new Command.Argument("DisableWaits", options.disableWaits()));
        }
        return sendCommandThrowIfFail(command);
    }

    /**
     * Stops a capturing session for the specified camera. If the camera is not
     * capturing, nothing is thrown.
     * @param cameraId The camera identifier
     */
    public void stopCapture(int cameraId) {
        Command command = new Command("StopCapture",
                new Command.Argument("CameraId", cameraId));
        var reply = sendCommand(command);
        // A stop on a camera that is not capturing is treated as success. The message comparison
        // is exact and case-sensitive.
        if (!reply.hasSucceded() && !reply.getMessage().equals(MESSAGE_CAMERA_IS_NOT_CAPTURING)) {
            throw CommandErrorException.create(command, reply);
        }
    }

    /**
     * Open the camera shutter, will throw if it fails
     * 
     * @param cameraId The camera identifier
     */
    public void openShutter(int cameraId) {
        Command command = new Command("OpenShutter",
                new Command.Argument("CameraId", cameraId));
        sendCommandThrowIfFail(command);
    }

    /**
     * Close the camera shutter, will throw if it fails
     * 
     * @param cameraId The camera identifier
     */
    public void closeShutter(int cameraId) {
        Command command = new Command("CloseShutter",
                new Command.Argument("CameraId", cameraId));
        sendCommandThrowIfFail(command);
    }

    /**
     * Sets a camera property and its value. This method requires that the
     * camera is connected.
     *
     * @param cam   The camera
     * @param name  The property of the setting
     * @param value The value to be set
     * @return The command reply
     */
    public CommandReply setCameraProperty(Camera cam, String name, int value) {
        return setCameraProperty(cam, name, String.valueOf(value));
    }

    public CommandReply setCameraProperty(Camera cam, String name, double value) {
        return setCameraProperty(cam, name, String.valueOf(value));
    }

    public CommandReply setCameraProperty(Camera cam, String name, String value) {
        if (!cam.isConnected()) {
            throw new RuntimeException(String.format(
                    "Cannot set property '%s' because camera '%s' is not connected: ",
                    name, cam.getDisplayName()));
        }
        // The wait cursor is restored when the try block exits, including when the command throws.
        try (var l = new WaitCursor()) {
            return sendCommandThrowIfFail(new Command(
                    "SetCameraProperty",
                    new Command.Argument("CameraId", cam.getId()),
                    new Command.Argument("Name", name),
                    new Command.Argument("Value", value)),
                    getDefaultLongerTimeout());
        }
    }

    public String getCameraProperty(Camera cam, String name) {
        if (!cam.isConnected()) {
            throw new RuntimeException(String.format(
                    "Cannot get property '%s' because camera '%s' is not connected: ",
                    name, cam.getDisplayName()));
        }
        return sendCommandThrowIfFail(new Command(
                "GetCameraProperty",
                new Command.Argument("CameraId", cam.getId()),
                new Command.Argument("Property", name)))
                .getMessage();
    }

    public void startCameraProcess(BreezeProgress progress, Camera cam, String name, String args) {
        if (!cam.isConnected()) {
            throw new RuntimeException(String.format(
                    "Cannot start process '%s' because camera '%s' is not connected: ",
                    name, cam.getDisplayName()));
        }
        sendCommandThrowIfFail(progress, new Command(
                "StartCameraProcess",
                new Command.Argument("CameraId", cam.getId()),
                new Command.Argument("ProcessName", name),
                new Command.Argument("Arguments", args)),
                Time.Forever);
    }

    /**
     * Get's the available camera types for a specified camera
     *
     * @param cam  The camera
     * @param args Custom defined properties
     * @return The available types, will throw
     */
    public CameraType.CameraTypeList getCameraTypes(Camera cam, List<Command.Argument> args) {
        var arguments = new ArrayList<Command.Argument>();
        arguments.add(new Command.Argument("DeviceName", cam.getDeviceName()));
        arguments.add(new Command.Argument("CameraId", cam.getId()));
        if (args != null) {
            arguments.addAll(args);
        }
        var reply = sendCommandThrowIfFail(new Command("GetCameraTypes", arguments), new Time.Seconds(120.0));
        return new CameraType.CameraTypeList(reply.getMessage());
    }

    /**
     * Get's the available camera modes for a specified camera
     *
     * @param cam  The camera
     * @param args Custom defined properties
     * @return The available modes, will throw
     */
    public CameraMode.CameraModeList getCameraModes(Camera cam, CameraType camType, List<Command.Argument> args) {
        var arguments = new ArrayList<Command.Argument>();
        arguments.add(new Command.Argument("DeviceName", cam.getDeviceName()));
        arguments.add(new Command.Argument("CameraId", cam.getId()));
        arguments.add(new Command.Argument("CameraType", camType.getId()));
        if (args != null) {
            arguments.addAll(args);
        }
        var reply = sendCommandThrowIfFail(new Command("GetCameraModes", arguments), new Time.Seconds(120.0));
        List<String> modes;
        // A blank reply yields an empty list, whereas split would give one empty mode.
        if (reply.getMessage().isBlank()) {
            modes = new ArrayList<>(0);
        } else {
            modes = Arrays.asList(reply.getMessage().split(";"));
        }
        return new CameraMode.CameraModeList(modes);
    }

    public void preCaptureWarmup() {
        sendCommandThrowIfFail(new Command("PreCaptureWarmup"));
    }

    public CommandReply sendEvent(String occation, String message, int code) {
        return sendCommandThrowIfFail(
                new Command("SendEvent",
                        new Command.Argument("Name", occation),
                        new Command.Argument("Message", message),
                        new Command.Argument("Code", code)));
    }

    /**
     * Should be called when the user wants to close the connection to the specified
     * camera. It notifies a running Breeze Runtime to disconnect the camera.
     * Will also remove the device from the device registry
     *
     * @param progress Breeze progress to wait on
     * @param camera   The camera to disconnect
     */
    public void disconnect(BreezeProgress progress, Camera camera) {
        // When no runtime is running, the command is skipped, but the camera is still removed from
        // the registry below. A failed reply is only logged, so the local state is always cleared.
        if (remoteConnection != null && remoteConnection.isAnyBreezeRuntimeRunning()) {
            progress.setInfoText("Please wait: Disconnecting " + ConnectProgressAction.getHardwareName(camera));
            var reply = sendCommand(
                    progress,
                    new Command(
                            "DisconnectCamera",
                            new Command.Argument("CameraId", camera.getId())
                    ),
                    getDefaultLongerTimeout()
            );
            if (!reply.hasSucceded()) {
                ErrorHandler.logAndReportException(new RuntimeException(
                        String.format("Error disconnecting camera, Breeze Runtime message was: %s", reply.getMessage())
                ));
            }
        }
        deviceRegistry.remove(camera);
    }

    public void initialize(int dialogMaxTry, int sleepTimeSec) {
        sendCommandThrowIfFail(new Command("Initialize",
                new Command.Argument("Tries", dialogMaxTry),
                new Command.Argument("TimeBetweenTrialSec", sleepTimeSec)));
    }

    public void initializeMotor(
            BreezeProgress progress,
            RemoteMotor motor,
            String motorDeviceName,
            ComPort comPort,
            OnDisconnectCallback onDisconnect,
            List<Command.Argument> arguments) {
        progress.setInfoText("Please wait: Connecting to " + motor.toString());
        var c = new Command(
                "InitializeMotor",
                new Command.Argument("DeviceName", motorDeviceName),
                comPort.toCommandArgument());
        for (Command.Argument a : arguments) {
            c.addArgument(a);
        }

        var reply = sendCommand(progress, c, new Time.Minutes(5.0));
        if (!reply.hasSucceded()) {
            throw Camera.FailedToConnectException.create(motor, reply);
        }
        motor.setDeviceId(reply.getMessage());
        deviceRegistry.put(motor, onDisconnect);
    }

    public CommandReply setMotorProperty(RemoteMotor motor, String property, String value) {
        var cmd = new Command(
                "SetMotorProperty",
                new Command.Argument("MotorId", motor.getDeviceId()),
                new Command.Argument("Property", property),
                new Command.Argument("Value", value));
        return sendCommandThrowIfFail(cmd);
    }

    public String getMotorProperty(RemoteMotor motor, String property, boolean log) {
        var cmd = new Command(
                "GetMotorProperty",
                new Command.Argument("MotorId", motor.getDeviceId()),
                new Command.Argument("Property", property));
        if (!log) {
            cmd.addArgument(new Command.Argument("Log", false));
        }
        var reply = sendCommandThrowIfFail(cmd);
        return reply.getMessage();
    }

    public CommandReply move(
            RemoteMotor motor,
            Speed speed,
            double destination,
            RemoteMotor.MotorDirection direction,
            RemoteMotor.MotorDriveMode driveMode,
            Time timeout) {

        var c = new Command("Move",
                new Command.Argument("MotorId", motor.getDeviceId()),
                new Command.Argument("Speed", speed.value),
                new Command.Argument("Destination", destination),
                new Command.Argument("Direction", direction.toString()),
                new Command.Argument("DriveMode", driveMode.toString()),
                new Command.Argument("Timeout", timeout.toSeconds()));

        return sendCommandThrowIfFail(c, timeout);
    }

    public CommandReply scan(
            BreezeProgress progress,
            ScanSettings settings) {
        var c = new Command(
                "Scan",
                new Command.Argument("MotorId", settings.getDevice().getDeviceId()),
                new Command.Argument("Mode", settings.getMode()),
                new Command.Argument("Speed", settings.getSpeed().value),
                new Command.Argument("MovementSpeed", settings.getMovementSpeed().value),
                new Command.Argument("MaxSpeed", settings.getMaxSpeed().value),
                new Command.Argument("StartLocation", settings.getStartLocation().value),
                new Command.Argument("Length", settings.getLength().value),
                new Command.Argument("CameraIds", CameraListToString(settings.getCameras())),
                new Command.Argument("FrameCounts", FrameCount.toArgument(settings.getFrames())),
                new Command.Argument("IncludeObjectShape", settings.isIncludeObjectShape()),
                new Command.Argument("DisableWaits", settings.isDisableWaits()),
                new Command.Argument("Timeout", settings.getTimeout().toSeconds()));

        return sendCommandThrowIfFail(progress,
                c,
                settings.getTimeout());
    }

    private String CameraListToString(List<Camera> cameras) {
        return cameras.stream().map(Camera::getId).map(String::valueOf).collect(Collectors.joining(","));
    }

    public CommandReply stop(RemoteMotor motor) {
        var c = new Command("Stop", new Command.Argument("MotorId", motor.getDeviceId()));
        return sendCommandThrowIfFail(c);
    }

    public void disconnect(RemoteMotor motor) {
        // The motor is removed from the registry even if the runtime rejects the disconnect. The
        // exception still propagates.
        try {
            sendCommandThrowIfFail(new Command("DisconnectMotor",
                    new Command.Argument("MotorId", motor.getDeviceId())));
        } finally {
            deviceRegistry.remove(motor);
        }
    }

    public List<RuntimeWorkflow> getWorkflows() {
        List<RuntimeWorkflow> res = new ArrayList<>();
        var reply = sendCommandThrowIfFail(new Command("GetWorkflows"));
        // The reply must be a JSON array of objects. Any other element type fails the cast.
        JSONArray obj = new JSONArray(reply.getMessage());
        for (Object o : obj) {
            JSONObject wf = (JSONObject) o;
            res.add(RuntimeWorkflow.fromJSONworkflow(wf));
        }
        return res;
    }

    public RuntimeWorkflow loadWorkflow(RuntimeWorkflow w, CameraHolder hol) {
        return loadWorkflow(w,
                hol.getFieldOfView(),
                hol.useReferencesWhenRecordingWithThisCamera(),
                hol.getId());
    }

    public RuntimeWorkflow loadWorkflow(
            RuntimeWorkflow w,
            FieldOfView fov,
            boolean useReferences) {
        // Camera index 0 is the default when no holder is given.
        return loadWorkflow(w, fov, useReferences, 0);
    }

    public RuntimeWorkflow loadWorkflow(
            RuntimeWorkflow w,
            FieldOfView fov,
            boolean useReferences,
            int rtIndex) {
        Command.Argument file;
        // A local XML file takes precedence over the workflow id.
        if (w.getXml() != null) {
            file = new Command.Argument("FilePath", w.getXml().getAbsoluteFile());
        } else {
            file = new Command.Argument("WorkflowId", w.getUid());
        }
        var reply = sendCommandThrowIfFail(new Command("LoadWorkflow",
                file,
                new Command.Argument("FieldOfView", fov.value),
                new Command.Argument("UseReferences", useReferences),
                new Command.Argument("CameraId", rtIndex)));

        return RuntimeWorkflow.fromJSON(reply.getMessage());
    }

    /**
     * Send a workflow to breeze runtime
     * 
     * @param progress          The progress to wait on
     * @param f                 The file path to load the workflow from
     * @param camera            The camera to use
     * @param useRef            If reference readings should be used
     * @param referenceType     The type of references to use
     * @param measurementFolder Folder to save measurements in, for online
     *                          classification
     * @param experimentName    The name of the experiment
     * @param saveData          Save data or not
     * @param imageCount        The number of images to save
     * @param roiOnly           If only the region of interest should be saved
     * @param user              The user that set up the workflow
     * @param chunks            The image chunking
     * @param useMeasurementEnd If measurement end should be forced
     * @param multiMode         The multi camera mode
     * @return The loaded workflow
     */
    public RuntimeWorkflow loadWorkflow(
            BreezeProgress progress,
            File f,

            Camera camera,
            boolean useRef,
            RtFramePredictor.ReferenceUsage referenceType,

            // For online classification
            File measurementFolder,
            String experimentName,
            boolean saveData,
            List<FrameCount> imageCount,
            boolean roiOnly,
            String user,
            int chunks,
            boolean useMeasurementEnd,
            Camera.MultiCameraMode multiMode) {

        var arguments = new ArrayList<Command.Argument>();
        // Save-related arguments are sent only for online classification, which is signalled by a
        // measurement folder. The experiment name is optional within that.
        if (measurementFolder != null) {
            arguments.add(new Command.Argument("GroupFolder", measurementFolder));
            arguments.add(new Command.Argument("SaveData", saveData));
            arguments.add(new Command.Argument("FrameCounts", FrameCount.toArgument(imageCount)));
            arguments.add(new Command.Argument("Crop", roiOnly));
            if (experimentName != null) {
                arguments.add(new Command.Argument("MeasurementName", experimentName));
            }
        }

        arguments.add(new Command.Argument("Source", "Breeze"));
        arguments.add(new Command.Argument("FilePath", f));
        arguments.add(new Command.Argument("CameraId", camera.getId()));
        arguments.add(new Command.Argument("FieldOfView", camera.getFieldOfView().value));
        arguments.add(new Command.Argument("UseReferences", useRef));
        arguments.add(new Command.Argument("ReferenceType", referenceType.name()));
        arguments.add(new Command.Argument("User", user));
        arguments.add(new Command.Argument("Chunks", chunks));
        arguments.add(new Command.Argument("ForceMeasurementEnd", useMeasurementEnd));
        arguments.add(new Command.Argument("MultiCameraMode", multiMode.name()));
        var reply = sendCommandThrowIfFail(progress, new Command("LoadWorkflow",
                arguments),
                getDefaultLongerTimeout());
        return RuntimeWorkflow.fromJSON(reply.getMessage());
    }

    /**
     * Delete a workflow
     * 
     * @param id The id of the workflow to delete
     * @return The command reply
     */
    public CommandReply deleteWorkflow(String id) {
        return sendCommandThrowIfFail(new Command("DeleteWorkflow",
                new Command.Argument("WorkflowId", id)),
                getDefaultLongerTimeout());
    }

    public RuntimeWorkflow getWorkflowSetup() {
        var reply = sendCommandThrowIfFail(new Command("GetWorkflowSetup"));
        return RuntimeWorkflow.fromJSON(reply.getMessage());
    }

    public enum ReferenceAction {
        Take, // Take a reference
        Load, // Load a reference from +folder
        LoadIntensity, // Load a reference from a specified server and filename
        Memory, // Load a reference from memory (id, fov, mod)
        Reference, // Take a reference using the white reference settings
        Clear, // Clear reference
        ClearAll, // Clear all references
        Internal, // Take a reference using the built in stage motor
        InitialExternal, // Take an initial live dark and white reference to be able to convert intesity
                         // to reflectance
        InitialInternal, // Take an initial internal live dark and white reference to be able to convert
                         // intesity to reflectance
        QualityCheck // Quality check instrument and database
    }

    /**
     * Take a single dark reference
     * 
     * @return The reference status
     */
    public ReferenceStatus takeDarkReference() {
        return takeDarkReference(null, 0);
    }

    public ReferenceStatus takeDarkReference(BreezeProgress progress, int cameraId) {
        return takeDarkReference(progress, cameraId, null);
    }

    /**
     * Take a dark reference
     * 
     * @param progress The progress. Optional
     * @param cameraId The camera id
     * @param type     Specify a type Optional
     * @return the reference status
     */
    public ReferenceStatus takeDarkReference(
            BreezeProgress progress,
            int cameraId,
            SpectralReference.ReferenceType type) {
        // Defaults: the state may change automatically, and action and folder are left to the
        // runtime.
        return takeDarkReference(progress, true, null, type, null, cameraId, null, null);
    }

    /**
     * Take a dark reference
     * 
     * @param progress The progress. Optional
     * @param action   The action to take, if a dark reference should be loaded or
     *                 taken. Optional
     * @param type     Specify a type Optional
     * @param cameraId The camera id
     * @return the reference status
     */
    public ReferenceStatus takeDarkReference(
            BreezeProgress progress,
            ReferenceAction action,
            SpectralReference.ReferenceType type,
            int cameraId) {
        return takeDarkReference(progress, true, action, type, null, cameraId, null, null);
    }

    /**
     * Take a dark reference
     * 
     * @param progress      The progress. Optional
     * @param autoChangeFov Change the fov if action is "Take" and this is true
     *                      Optional
     * @param action        The action to take, if a dark reference should be loaded
     *                      or
     *                      taken. Optional
     * @param type          Specify a type Optional
     * @param refFolder     The folder to look in (Only if action is Load or Take)
     *                      Optional
     * @param cameraId      The camera id
     * @return the reference status
     */
    public ReferenceStatus takeDarkReference(
            BreezeProgress progress,
            boolean autoChangeFov,
            ReferenceAction action,
            SpectralReference.ReferenceType type,
            String refFolder,
            int cameraId) {
        return takeDarkReference(
                progress, autoChangeFov, action, type, refFolder,
                cameraId, null, null);
    }

    /**
     * Take a dark reference
     * 
     * @param progress         The progress. Optional
     * @param autoChangeFov    Change the fov if action is "Take" and this is true
     *                         Optional
     * @param action           The action to take, if a dark reference should be
     *                         loaded
     *                         or
     *                         taken. Optional
     * @param type             Specify a type Optional
     * @param refFolder        The folder to look in (Only if action is Load or
     *                         Take)
     *                         Optional
     * @param cameraId         The camera id
     * @param integrationTime  Specify the integration time. Optional
     * @param maximumIntensity Specify maximum intensity. Optional
     * @return the reference status
     */
    public ReferenceStatus takeDarkReference(
            BreezeProgress progress,
            boolean autoChangeFov,
            ReferenceAction action,
            SpectralReference.ReferenceType type,
            String refFolder,
            int cameraId,
            IntegrationTime integrationTime,
            MaxSignal maximumIntensity) {

        List<Command.Argument> arguments = new ArrayList<>();
        // Dark references send AutoChangeState first, while white references append it last. The
        // runtime presumably reads the arguments by name, so the order does not matter.
        arguments.add(new Command.Argument("AutoChangeState", autoChangeFov));
        arguments.add(new Command.Argument("CameraId", cameraId));
        if (progress != null) {
            // Only the presence of a progress is sent, not the object. This tells the runtime to
            // emit progress events for this command.
            arguments.add(new Command.Argument("Progress", true));
        }
        if (action != null) {
            arguments.add(new Command.Argument("Action", action));
        }
        if (type != null) {
            arguments.add(new Command.Argument("Type", type));
        }
        if (refFolder != null) {
            arguments.add(new Command.Argument("ReferencePath", refFolder));
        }
        if (integrationTime != null) {
            arguments.add(new Command.Argument("IntegrationTime", integrationTime.value));
        }
        if (maximumIntensity != null) {
            arguments.add(new Command.Argument("MaxSignal", maximumIntensity.value));
        }
        var reply = sendCommandThrowIfFail(progress, new Command("TakeDarkReference", arguments),
                new Time.Minutes(5.0));
        // The second argument marks the status as dark (false) or white (true).
        return ReferenceStatus.parse(reply.getMessage(), false);
    }

    public ReferenceStatus takeWhiteReference() {
        // Camera 0, with no progress and every option left to the runtime.
        return takeWhiteReference(0);
    }

    public ReferenceStatus takeWhiteReference(int cameraId) {
        return takeWhiteReference(null, cameraId);
    }

    /**
     * Take a single white reference
     * 
     * @param progress         The progress
     * @param cameraId         The camera id
     * @param action           Action Optional
     * @param refFolder        The reference folder to look for a reference if
     *                         action is take. Optional
     * @param integrationTime  Override the integration time [for example when
     *                         calibrating] Optional
     * @param maximumIntensity Override the maximum intensity [for example when
     *                         calibrating] Optional
     * @return the reference status
     */
    public ReferenceStatus takeWhiteReference(
            BreezeProgress progress,
            ReferenceAction action,
            String refFolder,
            int cameraId,
            IntegrationTime integrationTime,
            MaxSignal maximumIntensity) {
        return takeWhiteReference(progress,
                action,
                refFolder,
                cameraId,
                integrationTime,
                maximumIntensity,
                false);
    }

    public ReferenceStatus takeWhiteReference(BreezeProgress progress, int cameraId) {
        return takeWhiteReference(progress, null, null, cameraId, null, null);
    }

    public ReferenceStatus takeWhiteReference(BreezeProgress progress, ReferenceAction action, int cameraId) {
        return takeWhiteReference(progress, action, null, cameraId, null, null);
    }

    public ReferenceStatus takeWhiteReference(
            BreezeProgress progress,
            ReferenceAction action,
            String refFolder,
            int cameraId) {
        return takeWhiteReference(progress, action, refFolder, cameraId, null, null);
    }

    /**
     * Take a single white reference
     * 
     * @param progress         The progress
     * @param cameraId         The camera id
     * @param action           Action Optional
     * @param refFolder        The reference folder to look for a reference if
     *                         action is take. Optional
     * @param integrationTime  Override the integration time [for example when
     *                         calibrating] Optional
     * @param maximumIntensity Override the maximum intensity [for example when
     *                         calibrating] Optional
     * @param autoChangeFov    Automatically change the Runtime state if the take
     *                         reference settings requires it
     * @return the reference status
     */
    public ReferenceStatus takeWhiteReference(
            BreezeProgress progress,
            ReferenceAction action,
            String refFolder,
            int cameraId,
            IntegrationTime integrationTime,
            MaxSignal maximumIntensity,
            boolean autoChangeFov) {
        List<Command.Argument> arguments = new ArrayList<>();

        arguments.add(new Command.Argument("CameraId", cameraId));
        if (progress != null) {
            arguments.add(new Command.Argument("Progress", true));
        }
        if (action != null) {
            arguments.add(new Command.Argument("Action", action));
        }
        if (refFolder != null) {
            arguments.add(new Command.Argument("ReferencePath", refFolder));
        }
        if (integrationTime != null) {
            arguments.add(new Command.Argument("IntegrationTime", integrationTime.value));
        }
        if (maximumIntensity != null) {
            arguments.add(new Command.Argument("MaxSignal", maximumIntensity.value));
        }
        arguments.add(new Command.Argument("AutoChangeState", autoChangeFov));
        var reply = sendCommandThrowIfFail(
                progress, new Command("TakeWhiteReference", arguments), new Time.Minutes(5.0));

        return ReferenceStatus.parse(reply.getMessage(), true);
    }

    /**
     * Starts the online classification process
     *
     * @param frameCount      Number of images before they are classified, this
     *                        value will be
     *                        overridden if a workflow with a different chunking is
     *                        selected
     * @param includeShape    Determines if shape information should be included or
     *                        not
     */
    public void startPredict(FrameCount frameCount, boolean includeShape) {
        startPredict(Arrays.asList(frameCount), includeShape);
    }

    public void startPredict(List<FrameCount> frameCounts, boolean includeShape) {
        List<Command.Argument> arguments = new ArrayList<>();
        arguments.add(new Command.Argument("FrameCounts", FrameCount.toArgument(frameCounts)));
        // Always send prediction lines and objects on network
        arguments.add(new Command.Argument("SendPredictionLines", true));
        arguments.add(new Command.Argument("SendPredictionObjects", true));
        arguments.add(new Command.Argument("IncludeObjectShape", includeShape));
        sendCommandThrowIfFail(new Command("StartPredict", arguments));
    }

    /**
     * Stop online classification
     */
    public void stopPredict(BreezeProgress progress) {
        sendCommandThrowIfFail(progress, new Command("StopPredict"), getDefaultLongerTimeout());
    }

    /**
     * Get status information about the connected camera
     *
     * @return Status information
     */
    public StatusList getStatus() {
        return getStatus(0);
    }

    public StatusList getStatus(int cameraId) {
        return new StatusList(sendCommandThrowIfFail(
                new Command("GetStatus",
                        new Command.Argument("CameraId", cameraId),
                        new Command.Argument("Log", false)),
                getDefaultLongerTimeout())
                .getMessage());
    }

    public void measurementSettingsChanged() {
        // An empty value is sent. The runtime is only being told that the setting changed.
        setProperty("MeasurementSettingsChanged", "");
    }

    public CommandReply setProperty(String name, double value) {
        return setProperty(name, String.valueOf(value));
    }

    public CommandReply setProperty(String name, String value) {
        return setProperty(name, value, null, null);
    }

    /**
     * Sets a property
     *
     * @param name     The property name
     * @param value    The value to set
     * @param cameraId The camera identifier
     * @return The command reply
     */
    public CommandReply setProperty(String name, String value, int cameraId) {
        return setProperty(name, value, null, cameraId);
    }

    public CommandReply setProperty(String name, String value, String nodeId) {
        return setProperty(name, value, nodeId, null);
    }

    /**
     * Null node and camera arguments are left out, so the property applies globally.
     */
    public CommandReply setProperty(String name, String value, String nodeId, Integer cameraId) {
        Command c = new Command(
                "SetProperty",
                new Command.Argument("Name", name),
                new Command.Argument("Value", value));

        if (nodeId != null) {
            c.addArgument(new Command.Argument("NodeId", nodeId));
        }
        if (cameraId != null) {
            c.addArgument(new Command.Argument("CameraId", cameraId));
        }
        return sendCommandThrowIfFail(c, getDefaultLongerTimeout());
    }

    public CommandReply setPropertyKeyValue(String nodeId, String key, String value) {
        var c = new Command("SetProperty",
                new Command.Argument("NodeId", nodeId),
                new Command.Argument("Key", key),
                new Command.Argument("Value", value));

        return sendCommandThrowIfFail(c);
    }

    /**
     * Sends a query to breeze runtime, requesting the value
     *
     * @param name The name of the setting
     * @return The value
     */
    public float getPropertyFloat(String name) {
        var v = getProperty(name);
        // Parsing follows RtDataFormat rather than Float.parseFloat, so the runtime's number
        // format is honoured.
        return RtDataFormat.toNumberFloat(v);
    }

    public int getPropertyInt(String name) {
        var v = getProperty(name);
        return RtDataFormat.toNumberInt(v);
    }

    public boolean getPropertyBool(String name) {
        var v = getProperty(name);
        return Boolean.parseBoolean(v);
    }

    public String getProperty(String name) {
        return getProperty(name, true);
    }

    public String getProperty(String name, boolean log) {
        var c = new Command("GetProperty",
                new Command.Argument("Property", name));
        if (!log) {
            c.addArgument(new Command.Argument("Log", false));
        }
        var reply = sendCommandThrowIfFail(c);
        return reply.getMessage();
    }

    public String getProperty(Camera camera, String name) {
        return getProperty(camera, name, true);
    }

    public String getProperty(Camera camera, String name, boolean log) {
        var c = new Command("GetProperty",
                new Command.Argument("Property", name),
                new Command.Argument("CameraId", camera.getId()));
        if (!log) {
            c.addArgument(new Command.Argument("Log", false));
        }
        var reply = sendCommandThrowIfFail(c);
        return reply.getMessage();
    }

    public String getProperty(String nodeId, String name) {
        var reply = sendCommandThrowIfFail(
                new Command("GetProperty",
                        new Command.Argument("NodeId", nodeId),
                        new Command.Argument("Property", name)));
        return reply.getMessage();
    }

    /**
     * Get a motor property
     *
     * @param motor    The motor
     * @param property The property
     * @return The value
     */
    public String getProperty(RemoteMotor motor, String property, boolean log) {
        var c = new Command("GetProperty",
                new Command.Argument("Property", property),
                new Command.Argument("MotorId", motor.getDeviceId()));
        if (!log) {
            c.addArgument(new Command.Argument("Log", false));
        }
        var reply = sendCommandThrowIfFail(c);
        return reply.getMessage();
    }

    /**
     * Retrieves a thumbnail from the specified workflow and raw file
     *
     * @param progress The progress
     * @param workflow The workflow
     * @param file     The file to load
     * @return The image
     */
    public BufferedImage generateThumbnailFromRaw(
            BreezeProgress progress,
            Workflow workflow,
            File file) {
        // The saturation mask is optional. Without one, no BadPixels argument is sent.
        SaturatedPixels sp = SaturatedPixels.getSatMask(file);
        String badPixels = null;
        if (sp != null) {
            badPixels = sp.toCommaSeparated();
        }

        File thumb = generateThumbnailFileFromRaw(progress, workflow, file, badPixels, true);
        // The temporary thumbnail is deleted even when reading fails. ImageIO.read returns null
        // for a format it cannot decode.
        try {
            return ImageIO.read(thumb);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtils.deleteQuietly(thumb);
        }
    }

    public File generateThumbnailFileFromRaw(
            BreezeProgress progress,
            Workflow workflow,
            File file,
            String badPixels,
            boolean extractDarkIfNotExists) {
        var c = new Command("GenerateThumbnail",
                new Command.Argument("RawFilePath", file.getAbsoluteFile()));
        if (workflow != null) {
            // The workflow is exported to a temporary XML so the runtime renders the thumbnail
            // with its settings. This uses the progress currently held by the manager, not the one
            // passed in. The temporary XML is not deleted here.
            File xmlFile = FileHelper.createTempFileInWorkspace("xml");
            PPExportBreezeRuntime.export(
                    pManager,
                    workflow,
                    workflow.getName(),
                    "",
                    xmlFile,
                    new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb),
                    workflow.getSegmentationLevel(),
                    workflow.isParallelMeasurementSegmentation(),
                    workflow.isIncludeChildObjects(),
                    false,
                    null,
                    false,
                    false,
                    null);
            c.addArgument(new Command.Argument("XmlFile", xmlFile));
        }
        if (StringUtils.isNotBlank(badPixels)) {
            c.addArgument(new Command.Argument("BadPixels", badPixels));

        }
        c.addArgument(new Command.Argument("ExtractDarkIfNotExists", extractDarkIfNotExists));
        c.addArgument(new Command.Argument("Log", false));
        var reply = sendCommandThrowIfFail(progress, c, Time.Forever);
        // The reply is the path of the generated image. The caller owns this file.
        return new File(reply.getMessage());
    }

    public void startCaptureOnPredict(
            String name,

            // Number of frames to save per sub experiment
            FrameCount frameCount,

            // Save object raw data
            boolean objectRaw,

            // Save full size raw data
            boolean rawPrediction,

            // Save thumbnails
            boolean thumbnails) {
        sendCommandThrowIfFail(
                new Command("StartCaptureOnPredict",
                        new Command.Argument("Name", name),
                        new Command.Argument("MaxFrameCount", frameCount.value),
                        new Command.Argument("Object", objectRaw),
                        new Command.Argument("PredictionRaw", rawPrediction),
                        new Command.Argument("Thumbnail", thumbnails)));
    }

    public void stopCaptureOnPredict() {
        sendCommandThrowIfFail(new Command("StopCaptureOnPredict"));
    }

    public void startDiagnostic(File f) {
        sendCommandThrowIfFail(new Command("StartDiagnostic", new Command.Argument("File", f.getAbsolutePath())));
    }

    public void stopDiagnostic() {
        sendCommandThrowIfFail(new Command("StopDiagnostic"), new Time.Minutes(2.0));
    }

    /**
     * Apply workflow changes to measurements
     *
     * @param progress The breeze progress to wait on
     * @param fldr     The workflow xml file
     * @param ex       The measurements to update
     * @param useAdv   If existing data should be reused
     */
    public void applyChanges(
            BreezeProgress progress,
            File fldr,
            List<Measurement> ex,
            boolean meas,
            boolean pred,
            boolean tnail,
            boolean saveTmpSpec,
            boolean useAdv) {
        // The group is sized to the number of measurements so that event 5001 advances one step
        // per measurement. This must be set before sending, because events arrive while the
        // command runs.
        progressGroupIndex = progress.setGroupMaximumAndReset(ex.size());
        sendCommandThrowIfFail(progress, new Command(
                "ApplyChanges",
                new Command.Argument("XmlFile", fldr.getAbsolutePath()),
                new Command.Argument("FoldersList", getMeasurementPathsAsList(ex)),
                new Command.Argument("UpdateMeasurementXmls", meas),
                new Command.Argument("UpdatePredictionFiles", pred),
                new Command.Argument("UpdateThumbnails", tnail),
                new Command.Argument("UpdateRootSpectrum", saveTmpSpec),
                new Command.Argument("Reuse", useAdv)), Time.Forever);
    }

    public void applyChangesFiles(
            BreezeProgress progress,
            File xmlFile,
            List<File> files,
            File outputFolder,
            boolean useAdv,
            boolean external) {
        progressGroupIndex = progress.setGroupMaximumAndReset(files.size());
        var command = new Command(
                "ApplyChanges",
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("Files", files.stream().map(File::getAbsolutePath).toList()),
                new Command.Argument("Reuse", useAdv),
                new Command.Argument("External", external));
        if (outputFolder != null) {
            command.addArgument(new Command.Argument("OutputFolder", outputFolder.getAbsolutePath()));
        }
        sendCommandThrowIfFail(progress,
                command, Time.Forever);
    }

    /**
     * Transform data
     *
     * @param progress             The progress
     * @param variables            The selected dataset
     * @param algo                 The algorithm to use
     * @param backup               If backup should be created
     * @param keypointDetectionOps Additional options if algo is matching
     * @param rotationDegree       Additional options if algo is rotation
     */
    public void transformData(
            BreezeProgress progress,
            List<Measurement> variables,
            Camera.TransformAlgorithm algo,
            boolean backup,
            String keypointDetectionOps,
            String rotationDegree) {
        transformData(progress, null, variables, algo,
                backup, keypointDetectionOps,
                rotationDegree, null);
    }

    public void transformData(
            BreezeProgress progress,
            File xml,
            List<Measurement> variables,
            Camera.TransformAlgorithm algo,
            boolean backup,
            String keypointDetectionOps,
            String rotationDegree,
            RtFramePredictor.ReferenceConvertTo convertTo) {
        progressGroupIndex = progress.setGroupMaximumAndReset(variables.size());
        var c = new Command(
                "TransformData",
                new Command.Argument("Folders", getMeasurementPathsAsList(variables)),
                new Command.Argument("Method", algo.name()),
                new Command.Argument("Backup", backup),
                new Command.Argument("KeypointDetectionOptions", keypointDetectionOps),
                new Command.Argument("Rotate", rotationDegree));

        if (xml != null) {
            c.addArgument(new Command.Argument("XmlFile", xml));
        }
        if (convertTo != null) {
            c.addArgument(new Command.Argument("ConvertTo", convertTo.name()));

        } else {
            // Default to the workflow settings of the first measurement
            var usedConvertTo = variables.getFirst().getWorkflow().getReferenceConvertTo().name();
            c.addArgument(new Command.Argument("ConvertTo", usedConvertTo));
        }
        sendCommandThrowIfFail(progress, c, Time.Forever);
    }

    /**
     * Transform/merge hyspex data
     *
     * @param progress The progress to wait on
     * @param files    The files to merge
     * @param algo     The hyperspectral imaging algorithm to use to merge the files
     * @param outFile  The output file (ie the merged file that should be saved)
     */
    public void transformDataHySpexMerge(
            BreezeProgress progress,
            List<Measurement> files,
            Camera.TransformAlgorithm algo,
            String outFile) {
        sendCommandThrowIfFail(progress,
                new Command(
                        "TransformData",
                        new Command.Argument("MeasurementName", outFile),
                        new Command.Argument("Folders", getMeasurementPathsAsList(files)),
                        new Command.Argument("Method", algo.name())),
                Time.Forever);
    }

    /**
     * Removes a segmented roi using a mask
     *
     * @param fldr        The experiment folder
     * @param method      The algorithm to use
     * @param backup      If the original file should be backed up
     * @param band        The band to use as mask
     * @param outputFolder   Directory to save the processed experiment
     */
    public void transformDataMaskSpectrum(
            BreezeProgress progress,
            List<Measurement> fldr,
            Camera.TransformAlgorithm method,
            boolean backup,
            String band,
            File outputFolder) {

        progressGroupIndex = progress.setGroupMaximumAndReset(fldr.size());
        var command = new Command("TransformData", new Command.Argument("Folders",
                getMeasurementPathsAsList(fldr)),
                new Command.Argument("Method", method.name()),
                new Command.Argument("Backup", backup),
                new Command.Argument("Band", band));
        if (outputFolder != null) {
            command.addArgument(new Command.Argument("OutputFolder", outputFolder.getAbsolutePath()));
        }
        sendCommandThrowIfFail(progress, command, Time.Forever);
    }

    /**
     * Applies a segmentation and removes the segmented roi
     *
     * @param progress         The progress
     * @param measurements     The measurements
     * @param backup           If backup should be created
     * @param xmlFile          Segmentation file to use when masking
     * @param segmentationRoot Segmentation nodes
     */
    public void transformDataMaskPixels(
            BreezeProgress progress,
            List<Measurement> measurements,
            boolean backup,
            File xmlFile,
            List<SegmentationNode> segmentationRoot) {
        progressGroupIndex = progress.setGroupMaximumAndReset(measurements.size());
        var c = new Command("TransformData",
                new Command.Argument("Folders", getMeasurementPathsAsList(measurements)),
                new Command.Argument("Method", Camera.TransformAlgorithm.PixelMask.name()),
                new Command.Argument("Backup", backup),
                new Command.Argument("Reflectance", false),
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("SegIds", (Object) segmentationRoot.stream()
                        .map(FunctionTreeNodeWithId::getUid).collect(Collectors.joining(","))));
        sendCommandThrowIfFail(progress, c, Time.Forever);
    }

    /**
     * Apply a smoothing matrix
     *
     * @param measurements The measurements
     * @param backupFld    If backup should be created
     * @param matrixSize   The kernel matrix size
     */
    public void transformDataSmooth(
            BreezeProgress progress,
            List<Measurement> measurements,
            boolean backupFld,
            int matrixSize) {
        progressGroupIndex = progress.setGroupMaximumAndReset(measurements.size());
        var c = new Command("TransformData",
                new Command.Argument("Folders", getMeasurementPathsAsList(measurements)),
                new Command.Argument("Method", Camera.TransformAlgorithm.Smooth.name()),
                new Command.Argument("Backup", backupFld),
                new Command.Argument("Reflectance", false),
                new Command.Argument("KernelSize", matrixSize));
        sendCommandThrowIfFail(progress, c, Time.Forever);
    }

    /**
     * Merge files
     *
     * @param progress The progress
     * @param xmlFile  The xml file
     * @param ex       The list of files to merge
     * @param destFld  The merge type
     * @param saveFld  The output file
     * @return The command reply (ok)
     */
    public CommandReply merge(
            BreezeProgress progress,
            File xmlFile,
            List<Measurement> ex,
            String destFld,
            File saveFld) {
        var c = new Command(
                "Merge",
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("Folders", getMeasurementPathsAsList(ex)),
                new Command.Argument("Type", destFld),
                new Command.Argument("OutputFile", saveFld.getAbsolutePath()));
        return sendCommandThrowIfFail(progress, c, Time.Forever);
    }

    private static List<String> getMeasurementPathsAsList(List<Measurement> ex) {
        List<String> folders = new ArrayList<>();
        for (var e : ex) {
            folders.add(e.getFolder().getAbsolutePath());
        }
        return folders;
    }

    /**
     * Sends the workflow to runtime and makes runtime update the result and label
     * files for a measurement
     *
     * @param progress         The progress
     * @param variables        The measurement to re render
     * @param useAdv           If the analyse tree should be used
     * @param workFlowFilePath The workflow to use
     */
    public CommandReply ReRender(BreezeProgress progress, File workFlowFilePath, Measurement variables,
            String pathToTmpSpectrum,
            boolean createLabelImage,
            long realSampleId,
            boolean useAdv) {

        var arg = new Command("ReRender",
                new Command.Argument("XmlFile", workFlowFilePath.getAbsolutePath()),
                new Command.Argument("Folder", variables.getFolder().getAbsolutePath()),
                new Command.Argument("VisualizationVariable", pathToTmpSpectrum),
                new Command.Argument("VisualizationBlend", createLabelImage),
                new Command.Argument("FrameOffset", realSampleId),
                new Command.Argument("UseAnalyseTree", useAdv),
                new Command.Argument("Log", false));
        return sendCommandThrowIfFail(progress, arg, Time.Forever);
    }

    /**
     * Train a ml model, used for online and offline classification
     *
     * @param progress        Wait for command reply
     * @param x               The training data
     * @param testData        The test data, only sent if not empty
     * @param modelOut        The output model
     * @param alg             The model type
     * @param settings        Training time, validation method, metric, top k and
     *                        number of cross validation folds
     * @param numberOfClasses The number of unique classes that will be categorized
     * @return The training status
     */
    public String train(
            BreezeProgress progress,
            File x,
            File testData,
            File modelOut,
            BasicAnalyse.ModelType alg,
            AbstractRuntimeModel.RuntimeSettings settings,
            int numberOfClasses) {

        var command = new Command("Train",
                new Command.Argument("DataFile", x.getAbsolutePath()),
                new Command.Argument("ModelFilePath", modelOut),
                new Command.Argument("Time", settings.time),
                new Command.Argument("Type", alg),
                new Command.Argument("Method", settings.method),
                new Command.Argument("Metric", settings.metric),
                new Command.Argument("ValidateAllExperiments", settings.crossValidateAll),
                new Command.Argument("TopK", settings.topK),
                new Command.Argument("NumberOfClasses", numberOfClasses),
                new Command.Argument("NumberOfFolds", settings.numberOfCvFolds));
        // Test data is sent only when the file exists and is non-empty. length() returns 0 for a
        // missing file.
        if (testData != null && testData.length() > 0) {
            command.addArgument(new Command.Argument("TestDataFile", testData.getAbsolutePath()));
        }

        return sendCommandThrowIfFail(progress, command, Time.Forever).getMessage();
    }

    public String trainANN(
            BreezeProgress progress,
            File trainingData,
            File testData,
            File modelOut,
            int numberOfEpochs,
            int numberOfClasses,
            int[] hiddenLayerSizes) {

        var command = new Command("TrainMachineLearning",
                new Command.Argument("TrainingDataFile", trainingData.getAbsolutePath()),
                new Command.Argument("TestDataFile", testData.getAbsolutePath()),
                new Command.Argument("ModelOutputPath", modelOut),
                new Command.Argument("NumberOfEpochs", numberOfEpochs),
                new Command.Argument("NumberOfClasses", numberOfClasses),
                new Command.Argument("HiddenLayers", StringUtils.join(hiddenLayerSizes, ';')));

        return sendCommandThrowIfFail(progress, command, Time.Forever).getMessage();
    }

    /**
     * Reshapes input and output sizes of an imported ONNX model.
     *
     * @param progress           The progress
     * @param filePathForModelIn Path to the model
     * @param filePathForDataIn  Path to evaluation data
     * @param modelType          The model type
     *
     * @return The reply from Breeze Runtime split on ';'
     */
    public String[] reshapeImportedOnnxFile(BreezeProgress progress, File filePathForModelIn, File filePathForDataIn,
            String modelType) {
        var command = new Command("OnnxImport",
                new Command.Argument("FilePath", filePathForModelIn.getAbsolutePath()),
                new Command.Argument("EvaluationDataFilePath", filePathForDataIn.getAbsolutePath()),
                new Command.Argument("ModelType", modelType));

        String myString = sendCommandThrowIfFail(progress, command, Time.Forever).getMessage();
        return myString.split(";");
    }

    private final HashMap<String, HashMap<String, String>> mlMethods = new HashMap<>();

    /**
     * Results are cached per type for the life of the manager, so the runtime is asked once.
     * Access is not synchronized.
     */
    public HashMap<String, String> getMLMethods(String type) {
        if (mlMethods.containsKey(type)) {
            return mlMethods.get(type);
        } else {
            var command = new Command("GetTrainMethods",
                    new Command.Argument("Type", type));
            // The reply alternates key and value, for example "a;A;b;B" gives {a=A, b=B}. An odd
            // count throws ArrayIndexOutOfBoundsException.
            String[] methods = sendCommandThrowIfFail(command, Time.Forever).getMessage().split(";");
            var map = new HashMap<String, String>();
            for (int i = 0; i < methods.length; i += 2) {
                map.put(methods[i], methods[i + 1]);
            }
            mlMethods.put(type, map);
            return map;
        }
    }

    public void abortProgress() {
        sendCommandThrowIfFail(new Command("AbortProgress"));
    }

    /**
     * Uses an empty progress, so the call cannot be aborted by the user and shows no progress. The
     * default timeout is 30 seconds.
     */
    private CommandReply sendCommandThrowIfFail(Command command) {
        return sendCommandThrowIfFail(BreezeProgressImpl.createEmpty(), command, getDefaultTimeout());
    }

    private CommandReply sendCommandThrowIfFail(Command command, Time timeout) {
        return sendCommandThrowIfFail(BreezeProgressImpl.createEmpty(), command, timeout);
    }

    /**
     * Every public command wrapper except a few connect and stop paths goes through here. A failed
     * reply becomes a CommandErrorException, but a missing runtime license is turned into an
     * information message instead of an error report.
     */
    private CommandReply sendCommandThrowIfFail(BreezeProgress progress, Command command, Time timeout) {
        var reply = sendCommand(progress, command, timeout);
        if (!reply.hasSucceded()) {
            var message = reply.getMessage();
            // The check matches on the reply text, so it depends on the runtime's exact wording.
            if (message != null && message.contains("No Breeze Runtime license")) {
                throw new ErrorHandler.InformationMessageException(
                        "No Breeze Runtime license\n\nPlease contact sales@vendor.example");
            }
            throw CommandErrorException.create(command, reply);
        }
        return reply;
    }

    public Time getDefaultTimeout() {
        return new Time.Seconds(30.0);
    }

    public Time getDefaultLongerTimeout() {
        return new Time.Seconds(90.0);
    }

    private CommandReply sendCommand(Command command) {
        return sendCommand(command, getDefaultTimeout());
    }

    private CommandReply sendCommand(Command command, Time timeout) {
        return sendCommand(BreezeProgressImpl.createEmpty(), command, timeout);

    }

    /**
     * Core request/reply path. Sends the command, then polls until the reply listener holds a
     * reply with the same command id or the timeout passes. The progress passed in is stored in
     * the pManager field for the duration of the call, so runtime progress events (codes
     * 5000-5007) arriving meanwhile update this call's dialog; the finally block always clears it,
     * so progress events arriving between commands are dropped.
     */
    private CommandReply sendCommand(BreezeProgress pManager, Command command, Time timeout) {
        try {
            // This assignment replaces any progress set through setProgressManager, and the
            // finally block sets it to null, so an outer progress does not survive a nested
            // command.
            this.pManager = pManager;
            if (pManager != null) {
                // An abort on this progress sends AbortProgress to the runtime. That is itself a
                // command routed through this method, so it replaces and then clears pManager.
                pManager.addAbortListener(this::abortProgress);
            }
            if (commandCallback != null) {
                commandCallback.onSend(command);
            }
            // getRemoteConnection lazily starts the reply and event listener threads on first use.
            // Calling it before send ensures a reader thread exists to collect the reply.
            var remoteConnection = getRemoteConnection();
            if (remoteConnection == null) {
                throw new RuntimeException("Breeze Runtime not available");
            }
            remoteConnection.send(pManager, command);

            // The predicate runs repeatedly until it returns true. It cancels when the user aborts
            // or when disconnect() has cleared the reply listener, and it fails early when the
            // event listener reports a timeout, so the full command timeout is not waited out.
            ThreadUtil.awaitOrThrow(() -> {
                // The field is read once into a local because disconnect() can set it to null from
                // another thread between the null check and the lookup.
                var rl = replyListener;
                if ((pManager != null && pManager.throwOnAborted()) || rl == null) {
                    throw new BreezeProgress.ProgressActionCancelledException();
                }
                if (eventListener.checkForTimeout()) {
                    throw new RuntimeException("Timeout reaching Breeze Runtime, please try again");
                }

                return rl.containsKey(command.getId());
            }, timeout, "Timeout (" + timeout.toCompactNiceString()
                    + ") while waiting for reply from BreezeRuntime\n\nCommand: "
                    + command);

            // The reply is removed from the map, so each reply is consumed exactly once. A reply
            // for a command that already timed out stays in the map because nothing removes it.
            var reply = replyListener.getAndRemove(command.getId());
            if (commandCallback != null) {
                commandCallback.onReply(reply);
            }
            return reply;

        } finally {
            this.pManager = null;
        }
    }

    public boolean hasProgress() {
        return pManager != null;
    }

    /**
     * Disconnects
     */
    public void disconnect() {
        // The threads are stopped and the fields cleared so that the next command starts new
        // listeners. Any command waiting in sendCommand sees a null reply listener and is
        // cancelled.
        if (replyListener != null) {
            replyListener.close();
            replyListener = null;
        }

        if (eventListener != null) {
            eventListener.close();
            eventListener = null;
        }

    }

    @FunctionalInterface
    public interface RuntimeEventListener {
        void onEvent(RuntimeEvent event);
    }

    public static class CommandErrorException extends RuntimeException implements LogExtraExceptionInterface {
        @Getter
        private final CommandReply reply;
        public String arguments;
        @Getter
        private final AbstractBreezeFunctionInfo functionInfo;
        @Getter
        private final String functionId;

        private CommandErrorException(
                Command command,
                CommandReply reply,
                String message,
                AbstractBreezeFunctionInfo functionInfo,
                String functionId) {
            super(message);
            this.reply = reply;
            this.functionInfo = functionInfo;
            this.functionId = functionId;
            this.arguments = command.getArguments();
        }

        /**
         * Builds a message of the form "name\nerror (Code: n)\n\nMessage: text", adding a Method
         * line when the text names a known function.
         */
        public static CommandErrorException create(
                Command command,
                CommandReply reply) {
            var sb = new StringBuilder();
            sb.append(command.getCommandName());
            sb.append("\n");
            sb.append(reply.getError());
            sb.append(" (Code: ");
            sb.append(reply.getCode());
            sb.append(")\n\n");
            AbstractBreezeFunctionInfo functionInfo = null;
            String functionId = null;

            String message = reply.getMessage();
            // Function errors are reported as "<functionName>_#<functionId>: <message>"
            if (message != null && reply.getCode() == 3004) {
                var p = message.split(":", 2);
                if (p.length == 2) {
                    var method = p[0].split("_#", 2);
                    functionInfo = FunctionHelper.getFunctionInfo(method[0]);
                    if (functionInfo != null) {
                        sb.append("Method: ");
                        sb.append(functionInfo.getDescription());
                        message = p[1].trim();
                        sb.append("\n");
                    }
                    if (method.length == 2) {
                        functionId = method[1];
                    }
                }
            }
            sb.append("Message: ");
            sb.append(message);

            return new CommandErrorException(command, reply, sb.toString(), functionInfo, functionId);
        }

        @Override
        public String getExtraInformation() {
            return arguments;
        }
    }

    public interface OnDisconnectCallback {
        void onDisconnect();
    }

    /**
     * Reads reply lines and files them by command id for sendCommand to collect. A disconnect runs
     * the callback but keeps looping, so the callback can fire repeatedly until close() is called.
     */
    public static class ReplyListener extends BreezeThread {
        private final BreezeRuntime remoteConnection;
        /**
         * Not volatile. close() also interrupts the thread so that the loop notices the change.
         */
        private boolean running = true;
        private final ReplyMap replyMap = new ReplyMap();
        private final Runnable onDisconnect;

        public ReplyListener(BreezeRuntime remoteConnection, Runnable onDisconnect) {
            super(ReplyListener.class.getSimpleName());
            this.remoteConnection = remoteConnection;
            this.onDisconnect = onDisconnect;
        }

        @Override
        public void run() {
            while (running) {
                try {

                    String line = remoteConnection.readCommandLine();
                    if (StringUtils.isBlank(line)) {
                        // Sleeps 10 ms on an empty read to avoid spinning on the connection.
                        LockSupport.parkNanos(10_000_000L);
                    } else {
                        if (BufferedTcpStream.PrintDebug) {
                            Logg.debug("Reply: {}", line);
                        }
                        CommandReply reply = new CommandReply(line);
                        replyMap.put(reply.getId(), reply);
                    }
                } catch (BreezeRuntimeConnection.BreezeRuntimeDisconnectedException e) {
                    onDisconnect.run();
                }
            }
        }

        public CommandReply getAndRemove(String id) {
            return replyMap.getAndRemove(id);
        }

        public boolean containsKey(String id) {
            return replyMap.containsKey(id);
        }

        public void close() {
            running = false;
            this.interrupt();
        }
    }

    /**
     * Concurrent map, because the reader thread puts replies while caller threads poll and remove
     * them.
     */
    public static class ReplyMap {
        private final ConcurrentHashMap<String, CommandReply> map = new ConcurrentHashMap<>();

        public boolean containsKey(String id) {
            return map.containsKey(id);
        }

        public void put(String id, CommandReply reply) {
            map.put(id, reply);
        }

        public CommandReply getAndRemove(String id) {
            return map.remove(id);
        }
    }

    public interface CommandCallback {
        void onSend(Command command);

        void onReply(CommandReply reply);
    }
}
