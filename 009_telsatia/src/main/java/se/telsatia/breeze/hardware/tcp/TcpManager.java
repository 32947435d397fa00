/*
 * Turns application requests for cameras, motors, workflows, references, data transforms and model
 * training into named Command messages for a separate runtime process, and blocks each caller
 * until a reply with the same command id arrives. Two background threads feed it. ReplyListener
 * reads reply lines into a concurrent map that sendCommand polls and drains. EventListener reads
 * event lines, tracks pings, sends progress events to the progress manager of the command in
 * flight and passes other events to registered listeners. RemoteDeviceRegistry maps device objects
 * to runtime ids and runs their disconnect callbacks when either thread sees the connection drop;
 * the threads start lazily on first use of the connection and stop in disconnect().
 */
package se.telsatia.breeze.hardware.tcp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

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
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataHelper;
import se.telsatia.breeze.frontend.common.swing.WaitCursor;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeConnection;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.tcp.settings.ScanSettings;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.LogExtraExceptionInterface;
import se.telsatia.map.common.error.Logg;

/**
 * A process-wide instance is shared through getInstance, but the constructors are public, so a
 * separate manager with its own connection, listener threads and device registry can also be
 * built.
 */
public class TcpManager {

    private static TcpManager instance = null;

    /**
     * Synchronized so two threads racing on the first call get the same instance.
     */
    public static synchronized TcpManager getInstance() {
        if (instance == null) {
            instance = new TcpManager();
        }
        return instance;
    }

    /**
     * Stops the reply and event threads of the current instance before dropping it. The next
     * getInstance builds a fresh manager with an empty device registry and no connection, which
     * must be set with setBreezeRuntimeManager before any command can go out.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance.disconnect();
        }
        instance = null;
    }

    /**
     * The runtime answers with port names joined by ';', so "COM1;COM3" becomes two ComPort
     * objects in that order. A failing reply throws instead, and the wait is 30 seconds.
     */
    public List<ComPort> getComPorts() {
        return Arrays.stream(sendCommandThrowIfFail(new Command("GetComPorts"), new Time.Seconds(30)).getMessage().split(";"))
                .map(ComPort::new)
                .collect(Collectors.toList());
    }

    /**
     * Uses the non-throwing send, so a failed reply is not an exception. Its message is split like
     * a success and, unless it happens to have exactly four fields, the default settings below are
     * returned.
     */
    public DataSettings getDataSettingsForProperty(String property, int cameraId) {
        var reply = sendCommand(new Command(
                "GetPropertyDataSettings",
                new Command.Argument("Name", property),
                new Command.Argument("CameraId", cameraId)
        )).getMessage().split(";");
        // Four fields are expected in the order available;min;max;inc. For example
        // "true;0;100;0.5" gives available=true, min=0, max=100, inc=0.5, with each number
        // converted by RtDataFormat.toNumberFloat.
        if(reply.length == 4) {
            return new DataSettings(Boolean.parseBoolean(reply[0]), RtDataFormat.toNumberFloat(reply[1]), RtDataFormat.toNumberFloat(reply[2]), RtDataFormat.toNumberFloat(reply[3]));
        }
        // Fallback for any other field count: unavailable with zero limits. Because zero is not
        // NaN, hasSettings() reports true for this value.
        return new DataSettings(false, 0f, 0f, 0f);
    }

    /**
     * Limits the runtime reports for one camera property; NaN in a field marks that limit as
     * absent.
     */
    public record DataSettings(
            Boolean available,
            Float min,
            Float max,
            Float inc
    ) {

        /**
         * True when at least one of min, max or inc is a real number; only all three being NaN
         * gives false.
         */
        public boolean hasSettings() {
            return !min.isNaN() || !max.isNaN() || !inc.isNaN();
        }
    }

    /**
     * Passed as-is as the Action argument of the dark and white reference commands.
     */
    public enum ReferenceAction {
        Take,
        Load,
        LoadIntensity,
        Memory,
        Reference,
        Clear,
        ClearAll,
        Internal,
        InitialExternal,
        InitialInternal,
        QualityCheck,
    }

    /**
     * Hook that sees every command just before it is sent and every reply once its wait has ended.
     * Both calls run on the caller's thread inside sendCommand.
     */
    public interface CommandCallback {
        void onSend(Command command);
        void onReply(CommandReply reply);
    }

    /**
     * Receives the non-progress events forwarded by the event thread. Calls run on that thread, so
     * slow work here delays the reading of later events.
     */
    public interface RuntimeEventListener {
        void onEvent(RuntimeEvent event);
    }

    /**
     * Holds the device-to-runtime-id mapping used by every motor command and by disconnect
     * handling in both listener threads.
     */
    private final RemoteDeviceRegistry deviceRegistry = new RemoteDeviceRegistry();

    /**
     * May stay null until setBreezeRuntimeManager is called; until then every command throws a
     * not-available RuntimeException.
     */
    private BreezeRuntime remoteConnection;
    /**
     * Created and started lazily in getRemoteConnection, and cleared by disconnect().
     */
    private ReplyListener replyListener;
    private EventListener eventListener;
    private CommandCallback commandCallback;
    /**
     * Keyed by the UUID handed out from addListener, so a listener can be removed without relying
     * on equality of the listener object.
     */
    private final Map<UUID, RuntimeEventListener> listeners;
    /**
     * Progress manager of the command currently waiting in sendCommand, null between commands. The
     * event thread reads it to route progress events.
     */
    private BreezeProgress pManager;
    /**
     * Index of the current progress group, used when the runtime signals a group step (code 5001).
     * It is set by code 5007 events and by the batch methods before they send.
     */
    private int progressGroupIndex;

    public TcpManager() {
        this(null);
    }

    /**
     * A null connection is allowed; commands throw until one is set.
     */
    public TcpManager(BreezeRuntime remoteConnection) {
        this.remoteConnection = remoteConnection;
        listeners = new ConcurrentHashMap<>();
    }

    /**
     * The runtime's id of a connected motor or other remote device; null for anything not
     * registered with the runtime.
     */
    public String getDeviceId(Object device) {
        return deviceRegistry.getDeviceId(device);
    }

    RemoteDeviceRegistry getDeviceRegistry() {
        return deviceRegistry;
    }

    /**
     * Each call gets a fresh random key, so adding the same listener twice registers it twice and
     * it receives each event twice.
     */
    public UUID addListener(RuntimeEventListener listener) {
        UUID uuid = UUID.randomUUID();
        listeners.put(uuid, listener);
        return uuid;
    }

    public void removeListener(UUID uuid) {
        listeners.remove(uuid);
    }

    /**
     * Key of the listener installed by setListener, kept apart from the keys handed out to
     * addListener callers.
     */
    private UUID replacedListener;

    /**
     * Replaces the listener set by the previous call, null only removes it; listeners added
     * through addListener stay.
     */
    public void setListener(RuntimeEventListener listener) {
        if (replacedListener != null) {
            removeListener(replacedListener);
            replacedListener = null;
        }
        if (listener != null) {
            replacedListener = addListener(listener);
        }
    }

    /**
     * Called from the event thread. Events flagged as progress drive the progress manager of the
     * command in flight and go to no listener. They are dropped when no manager is set, as are
     * progress codes not handled below. All other events go to the listeners.
     */
    public void sendEventToAllListeners(RuntimeEvent event) {
        if (event.isProgress()) {
            // Local copy, because sendCommand sets the field back to null in its finally block on
            // another thread. Checking and using the copy keeps a null from appearing between the
            // check and the calls.
            var pm = pManager;
            if(pm != null) {
                // Code 5000 advances the bar by the step count in the message, so message "3" adds
                // three steps. A non-numeric message throws NumberFormatException, which the event
                // thread catches and logs.
                if (event.getCode() == 5000) {
                    pm.incStep(Integer.parseInt(event.getMessage()));
                }
                else if (event.getCode() == 5001) {
                    // Code 5001 advances the group remembered in progressGroupIndex.
                    pm.incStepGroup(progressGroupIndex);
                }
                else if (event.getCode() == 5002) {
                    pm.setInfoText(event.getMessage());
                }
                else if (event.getCode() == 5003) {
                    // Code 5003 sets a new maximum from the message and resets the count.
                    pm.setMaximumAndReset(Integer.parseInt(event.getMessage()));
                }
                else if (event.getCode() == 5004) {
                    pm.setIndeterminate(true);
                }
                else if (event.getCode() == 5006) {
                    pm.setComplete();
                }
                else if (event.getCode() == 5007) {
                    // Code 5007 opens a group sized by the message; the returned index is kept so
                    // later 5001 events step this group.
                    progressGroupIndex = pm.setGroupMaximumAndReset(Integer.parseInt(event.getMessage()));
                }
            }
        }
        else {
            // The listeners are a concurrent map iterated on the event thread, so listeners may be
            // added or removed meanwhile.
            for (RuntimeEventListener runtimeEventListener : listeners.values()) {
                runtimeEventListener.onEvent(event);
            }
            // With no listener registered, events are visible only at trace level.
            if(listeners.isEmpty()) {
                Logg.trace("Got Event {}", event);
            }
        }
    }

    public void setProgressManager(BreezeProgress pManager) {
        this.pManager = pManager;
    }

    /**
     * Replaces the link without stopping listener threads already reading the old one.
     */
    public void setBreezeRuntimeManager(BreezeRuntime remoteConnection) {
        this.remoteConnection = remoteConnection;
    }

    public BreezeRuntime getBreezeRuntimeManager() {
        return remoteConnection;
    }

    /**
     * Also starts the listener threads as a side effect, through getRemoteConnection.
     */
    public boolean isRuntimeAvailable() {
        return getRemoteConnection() != null;
    }

    /**
     * Synchronized so that concurrent first commands create only one reply thread and one event
     * thread. Every call also runs the ping timeout check, which can restart the runtime when
     * closeServerOnTimeout is set.
     */
    private synchronized BreezeRuntime getRemoteConnection() {
        if(remoteConnection != null) {
            if(replyListener == null) {
                // When the connection drops, the reply thread runs every registered device's
                // disconnect callback and empties the registry.
                replyListener = new ReplyListener(remoteConnection, deviceRegistry::signalDisconnect);
                replyListener.start();
            }
            if(eventListener == null) {
                eventListener = new EventListener(remoteConnection);
                eventListener.start();
            }
            eventListener.checkForTimeout();
        }
        return remoteConnection;
    }

    public void setCommandCallback(CommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    /**
     * The wait uses the camera's own connection timeout.
     */
    public void initializeCamera(BreezeProgress pManager, RemoteCamera<?> camera, CameraType type, List<Command.Argument> additionalArguments, TcpManager.OnDisconnectCallback onDisconnectCallback) {
        initializeCamera(pManager, camera, type, additionalArguments, onDisconnectCallback, camera.getConnectionTimeout());
    }

    private void initializeCamera(BreezeProgress pManager, RemoteCamera<?> camera, CameraType type, List<Command.Argument> additionalArguments, TcpManager.OnDisconnectCallback onDisconnectCallback, Time time) {
        // The info text is set before sending, so the user sees which device is connecting during
        // a wait that may be long.
        pManager.setInfoText("Please wait: Connecting to " + ConnectProgressAction.getHardwareName(camera));
        var command = new Command(
                "InitializeCamera",
                new Command.Argument("DeviceName", camera.getDeviceName()),
                new Command.Argument("CameraId", camera.getId()),
                new Command.Argument("CameraType", type.getName()),
                new Command.Argument("RequestedPort", BreezeProperties.getInstance().getDataStreamPort()));
        // Only camera id 1 carries the multi-camera mode taken from the properties.
        if(camera.getId() == 1) {
            command.addArgument(new Command.Argument("CameraMode", BreezeProperties.getInstance().getMultiCameraSetting().mode()));
        }
        // Extra arguments are appended after the fixed ones, in list order.
        for (Command.Argument argument : additionalArguments) {
            command.addArgument(argument);
        }
        var reply = sendCommand(pManager, command, time);
        // The camera is recorded as selected and added to the registry only on success. A failed
        // attempt leaves no registry entry that could receive disconnect callbacks.
        if (reply.hasSucceded()) {
            BreezeProperties.getInstance().setSelectedCamera(camera.getId(), camera);
            deviceRegistry.putCamera(camera, onDisconnectCallback);
        }
        else {
            throw Camera.FailedToConnectException.create(camera, reply);
        }
    }

    /**
     * Asks the runtime whether camera cameraId is already initialized. If so, only the local
     * camera object is bound to it; otherwise a full initialization runs. The returned pair holds
     * the camera and the status read before either step.
     */
    public StatusList.CameraStatus checkStatusAndInitializeRemoteCamera(BreezeProgress breezeProgress, int cameraId) {
        StatusList status = getStatus(cameraId);
        RemoteCamera camera;
        if(status.hasInitiatedCamera()) {
            camera = registerCamera(status.getCameraName(), cameraId);
        }
        else {
            camera = initializeRemoteCamera(breezeProgress, cameraId);
        }
        return new StatusList.CameraStatus(camera, status);
    }

    public RemoteCamera<?> initializeRemoteCamera(BreezeProgress pManager, int cameraId) {
        pManager.setInfoText("Please wait: Connecting to remote camera");
        // Only the camera id is sent; the reply is JSON naming the device under DeviceName. The
        // wait is five minutes.
        var reply = sendCommand(pManager, new Command("InitializeCamera", new Command.Argument("CameraId", cameraId)), new Time.Minutes(5));
        if (reply.hasSucceded()) {
            JSONObject o = new JSONObject(reply.getMessage());
            return registerCamera(o.getString("DeviceName"), cameraId);
        }
        else {
            // No local camera object exists yet, so the exception is created with null.
            throw Camera.FailedToConnectException.create(null, reply);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RemoteCamera<?> registerCamera(String deviceName, int cameraId) {
        RemoteCamera camera = (RemoteCamera) HardwareRegistry.getInstance().getCameraList(cameraId).getByDeviceName(deviceName);
        deviceRegistry.putCamera(camera, () -> camera.setConnected(false));
        HardwareRegistry.getInstance().setRemoteCamera(camera, cameraId);
        camera.setConnected(true);
        return camera;
    }

    /**
     * Returns the successful reply. Folder and DisableWaits are sent only when a folder or options
     * are given.
     */
    public CommandReply startCapture(int cameraId, FrameCount numberOfFrames, File folder, boolean captureAsRgb, Camera.StartCaptureOptions startCaptureOptions) {
        var command = new Command("StartCapture", new Command.Argument("CameraId", cameraId), new Command.Argument("NumberOfFrames", numberOfFrames), new Command.Argument("CaptureAsRgb", captureAsRgb));
        if (folder != null) {
            command.addArgument(new Command.Argument("Folder", folder));
        }
        if(startCaptureOptions != null) {
            command.addArgument(new Command.Argument("DisableWaits", startCaptureOptions.disableWaits()));
        }
        return sendCommandThrowIfFail(command);
    }

    /**
     * Exact message the runtime returns when a stop is requested for a camera that is not
     * capturing.
     */
    private static final String MESSAGE_CAMERA_IS_NOT_CAPTURING = "Camera is not capturing";

    /**
     * Uses the non-throwing send so that stopping an idle camera passes silently. Any other
     * failure message, compared exactly, still throws CommandErrorException.
     */
    public void stopCapture(int cameraId) {
        var command = new Command("StopCapture", new Command.Argument("CameraId", cameraId));
        var reply = sendCommand(command);
        if (!reply.hasSucceded()) {
            if (reply.getMessage().equals(MESSAGE_CAMERA_IS_NOT_CAPTURING)) {
                // ok
            }
            else {
                throw CommandErrorException.create(command, reply);
            }
        }
    }

    public void openShutter(int cameraId) {
        sendCommandThrowIfFail(new Command("OpenShutter", new Command.Argument("CameraId", cameraId)));
    }

    public void closeShutter(int cameraId) {
        sendCommandThrowIfFail(new Command("CloseShutter", new Command.Argument("CameraId", cameraId)));
    }

    public CommandReply setCameraProperty(Camera camera, String attribute, int value) {
        return setCameraProperty(camera, attribute, String.valueOf(value));
    }

    public CommandReply setCameraProperty(Camera camera, String attribute, double value) {
        return setCameraProperty(camera, attribute, String.valueOf(value));
    }

    /**
     * Refuses before contacting the runtime when the camera is not connected. The wait cursor
     * shows for the whole call and is closed by try-with-resources even when the command throws.
     * The wait is the longer 90-second timeout.
     */
    public CommandReply setCameraProperty(Camera camera, String attribute, String value) {
        if(!camera.isConnected()) {
            throw new RuntimeException(String.format("Cannot set property '%s' because camera '%s' is not connected: ", attribute, camera.getDisplayName()));
        }
        try(WaitCursor waitCursor = new WaitCursor()) {
            return sendCommandThrowIfFail(new Command("SetCameraProperty", new Command.Argument("CameraId", camera.getId()), new Command.Argument("Name", attribute), new Command.Argument("Value", value)), getDefaultLongerTimeout());
        }
    }

    public String getCameraProperty(Camera camera, String attribute) {
        if(!camera.isConnected()) {
            throw new RuntimeException(String.format("Cannot get property '%s' because camera '%s' is not connected: ", attribute, camera.getDisplayName()));
        }
        return sendCommandThrowIfFail(new Command("GetCameraProperty", new Command.Argument("CameraId", camera.getId()), new Command.Argument("Property", attribute))).getMessage();
    }

    /**
     * Waits with no time limit, so only an abort through pManager or a failed reply ends the call.
     */
    public void startCameraProcess(BreezeProgress pManager, Camera camera, String processName, String arguments) {
        if(!camera.isConnected()) {
            throw new RuntimeException(String.format("Cannot start process '%s' because camera '%s' is not connected: ", processName, camera.getDisplayName()));
        }
        sendCommandThrowIfFail(pManager, new Command("StartCameraProcess", new Command.Argument("CameraId", camera.getId()), new Command.Argument("ProcessName", processName), new Command.Argument("Arguments", arguments)), Time.Forever);
    }

    /**
     * The reply is a ';'-separated list of type names, with a 120-second wait. A blank reply gives
     * an empty list rather than a list holding one empty name.
     */
    public CameraType.CameraTypeList getCameraTypes(Camera camera, List<Command.Argument> additionalArguments) {
        List<Command.Argument> arguments = new ArrayList<>();
        arguments.add(new Command.Argument("DeviceName", camera.getDeviceName()));
        arguments.add(new Command.Argument("CameraId", camera.getId()));
        if(additionalArguments != null) {
            arguments.addAll(additionalArguments);
        }
        String data = sendCommandThrowIfFail(new Command("GetCameraTypes", arguments), new Time.Seconds(120)).getMessage();
        return new CameraType.CameraTypeList(data.isBlank() ? new ArrayList<>(0) : Arrays.asList(data.split(";")));
    }

    /**
     * Same scheme as getCameraTypes, with the chosen camera type added to the arguments.
     */
    public CameraMode.CameraModeList getCameraModes(Camera camera, CameraType cameraType, List<Command.Argument> additionalArguments) {
        List<Command.Argument> arguments = new ArrayList<>();
        arguments.add(new Command.Argument("DeviceName", camera.getDeviceName()));
        arguments.add(new Command.Argument("CameraId", camera.getId()));
        arguments.add(new Command.Argument("CameraType", cameraType.getName()));
        if(additionalArguments != null) {
            arguments.addAll(additionalArguments);
        }
        String data = sendCommandThrowIfFail(new Command("GetCameraModes", arguments), new Time.Seconds(120)).getMessage();
        return new CameraMode.CameraModeList(data.isBlank() ? new ArrayList<>(0) : Arrays.asList(data.split(";")));
    }

    public void preCaptureWarmup() {
        sendCommandThrowIfFail(new Command("PreCaptureWarmup"));
    }

    public CommandReply sendEvent(String name, String message, int code) {
        return sendCommandThrowIfFail(new Command("SendEvent", new Command.Argument("Name", name), new Command.Argument("Message", message), new Command.Argument("Code", code)));
    }

    /**
     * DisconnectCamera is sent only while a runtime process is running, and a failure there is
     * logged and reported, not thrown. The camera leaves the registry in every case, so no
     * disconnect callback fires for it later.
     */
    public void disconnect(BreezeProgress pManager, Camera camera) {
        if(remoteConnection != null && remoteConnection.isAnyBreezeRuntimeRunning()) {
            pManager.setInfoText("Please wait: Disconnecting " + ConnectProgressAction.getHardwareName(camera));
            var reply = sendCommand(pManager, new Command("DisconnectCamera", new Command.Argument("CameraId", camera.getId())), getDefaultLongerTimeout());
            if (!reply.hasSucceded()) {
                ErrorHandler.logAndReportException(new RuntimeException(String.format("Error disconnecting camera, Breeze Runtime message was: %s", reply.getMessage())));
            }
        }
        deviceRegistry.remove(camera);
    }

    public void initialize(int tries, int timeBetweenTrialSec) {
        sendCommandThrowIfFail(new Command("Initialize", new Command.Argument("Tries", tries), new Command.Argument("TimeBetweenTrialSec", timeBetweenTrialSec)));
    }

    /**
     * The DLL path travels as DeviceName and the COM port adds its own argument; the wait has no
     * time limit. The reply message is the runtime's id for this motor. It is stored in the
     * registry and used as MotorId by every later motor command.
     */
    public void initializeMotor(BreezeProgress pManager, RemoteMotor remoteMotor, String dllPath, ComPort comPort, TcpManager.OnDisconnectCallback onDisconnectCallback, List<Command.Argument> additionalArguments) {
        pManager.setInfoText("Please wait: Connecting to " + remoteMotor.toString());
        Command command = new Command("InitializeMotor", new Command.Argument("DeviceName", dllPath), comPort.toCommandArgument());
        for (Command.Argument argument : additionalArguments) {
            command.addArgument(argument);
        }
        var reply = sendCommand(pManager, command, Time.Forever);
        if (reply.hasSucceded()) {
            deviceRegistry.put(remoteMotor, reply.getMessage(), onDisconnectCallback);
        }
        else {
            throw Camera.FailedToConnectException.create(remoteMotor, reply);
        }
    }

    /**
     * MotorId is the id stored by initializeMotor; for a motor that was never registered it is
     * null.
     */
    public CommandReply setMotorProperty(RemoteMotor motor, String attribute, String value) {
        return sendCommandThrowIfFail(new Command("SetMotorProperty", new Command.Argument("MotorId", deviceRegistry.getDeviceId(motor)), new Command.Argument("Property", attribute), new Command.Argument("Value", value)));
    }

    /**
     * With log=false a Log=false argument is added; with log=true no Log argument is sent at all.
     */
    public String getMotorProperty(RemoteMotor motor, String attribute, boolean log) {
        var command = new Command("GetMotorProperty", new Command.Argument("MotorId", deviceRegistry.getDeviceId(motor)), new Command.Argument("Property", attribute));
        if(!log) {
            command.addArgument(new Command.Argument("Log", false));
        }
        return sendCommandThrowIfFail(command).getMessage();
    }

    /**
     * The same timeout serves twice: it is sent in seconds as the Timeout argument and it limits
     * the local wait for the reply.
     */
    public CommandReply move(RemoteMotor remoteMotor, Speed speed, double location, RemoteMotor.MotorDirection motorDirection, RemoteMotor.MotorDriveMode motorDriveMode, Time timeout) {
        return sendCommandThrowIfFail(new Command("Move", new Command.Argument("MotorId", deviceRegistry.getDeviceId(remoteMotor)), new Command.Argument("Speed", speed.value), new Command.Argument("Destination", location), new Command.Argument("Direction", motorDirection.toString()), new Command.Argument("DriveMode", motorDriveMode.toString()), new Command.Argument("Timeout", timeout.toSeconds())), timeout);
    }

    /**
     * All scan parameters come from scanSettings. Its timeout is sent in seconds and also limits
     * the local wait.
     */
    public CommandReply scan(BreezeProgress pManager, ScanSettings scanSettings) {
        return sendCommandThrowIfFail(pManager, new Command("Scan",
            new Command.Argument("MotorId", deviceRegistry.getDeviceId(scanSettings.getDevice())),
            new Command.Argument("Mode", scanSettings.getMode()),
            new Command.Argument("Speed", scanSettings.getSpeed().value),
            new Command.Argument("MovementSpeed", scanSettings.getMovementSpeed().value),
            new Command.Argument("MaxSpeed", scanSettings.getMaxSpeed().value),
            new Command.Argument("StartLocation", scanSettings.getStartLocation().value),
            new Command.Argument("Length", scanSettings.getLength().value),
            new Command.Argument("CameraIds", CameraListToString(scanSettings.getCameras())),
            new Command.Argument("FrameCounts", FrameCount.toArgument(scanSettings.getFrames())),
            new Command.Argument("IncludeObjectShape", scanSettings.isIncludeObjectShape()),
            new Command.Argument("DisableWaits", scanSettings.isDisableWaits()),
            new Command.Argument("Timeout", scanSettings.getTimeout().toSeconds())
        ), scanSettings.getTimeout());
    }

    /**
     * Joins camera ids with commas, so cameras with ids 0 and 1 give "0,1".
     */
    private String CameraListToString(List<Camera> cameras) {
        return cameras.stream().map(Camera::getId).map(String::valueOf).collect(Collectors.joining(","));
    }

    public CommandReply stop(RemoteMotor remoteMotor) {
        return sendCommandThrowIfFail(new Command("Stop", new Command.Argument("MotorId", deviceRegistry.getDeviceId(remoteMotor))));
    }

    /**
     * The finally block removes the motor from the registry even when the command fails or times
     * out, so no disconnect callback runs for it afterwards.
     */
    public void disconnect(RemoteMotor remoteMotor) {
        try {
            sendCommandThrowIfFail(new Command("DisconnectMotor", new Command.Argument("MotorId", deviceRegistry.getDeviceId(remoteMotor))));
        }
        finally {
            deviceRegistry.remove(remoteMotor);
        }
    }

    /**
     * The reply must be a JSON array of objects. An element that is not a JSONObject makes the
     * cast throw ClassCastException.
     */
    public List<RuntimeWorkflow> getWorkflows() {
        List<RuntimeWorkflow> workflows = new ArrayList<>();
        var command = new Command("GetWorkflows");
        var reply = sendCommandThrowIfFail(command);
        var array = new JSONArray(reply.getMessage());
        for (var workflowJSON : array) {
            var workflowObject = (JSONObject) workflowJSON;
            workflows.add(RuntimeWorkflow.fromJSONworkflow(workflowObject));
        }
        return workflows;
    }

    /**
     * Uses the holder's field of view, its reference setting and its id as the camera handle.
     */
    public RuntimeWorkflow loadWorkflow(RuntimeWorkflow requestedWorkflow, CameraHolder cameras) {
        return loadWorkflow(requestedWorkflow, cameras.getFieldOfView(), cameras.useReferencesWhenRecordingWithThisCamera(), cameras.getId());
    }

    /**
     * Camera handle 0.
     */
    public RuntimeWorkflow loadWorkflow(RuntimeWorkflow requestedWorkflow, FieldOfView fieldOfView, boolean useReferences) {
        return loadWorkflow(requestedWorkflow, fieldOfView, useReferences, 0);
    }

    /**
     * A workflow with an XML file is loaded from that file's absolute path; otherwise it is loaded
     * by its uid. The reply JSON describes the workflow as loaded.
     */
    public RuntimeWorkflow loadWorkflow(RuntimeWorkflow requestedWorkflow, FieldOfView fieldOfView, boolean useReferences, int cameraHandle) {
        Command.Argument workflowArgument;
        if(requestedWorkflow.getXml() != null) {
            workflowArgument = new Command.Argument("FilePath", requestedWorkflow.getXml().getAbsoluteFile());
        }
        else {
            workflowArgument = new Command.Argument("WorkflowId", requestedWorkflow.getUid());
        }
        var command = new Command(
            "LoadWorkflow",
            workflowArgument,
            new Command.Argument("FieldOfView", fieldOfView.value),
            new Command.Argument("UseReferences", useReferences),
            new Command.Argument("CameraId", cameraHandle)
        );
        var reply = sendCommandThrowIfFail(command);
        return RuntimeWorkflow.fromJSON(reply.getMessage());
    }

    public RuntimeWorkflow loadWorkflow(
        BreezeProgress pManager,
        File filePath,
        Camera camera,
        boolean useReferences,
        RtFramePredictor.ReferenceType referenceType,
        File referenceGroup,
        String measurementName,
        boolean saveData,
        List<FrameCount> frameCount,
        boolean crop,
        String userName,
        int chunks,
        boolean forceMeasurementEnd,
        Camera.MultiCameraMode multiCameraMode
        ) {
        // The reference-group arguments (save flag, frame counts, crop and an optional measurement
        // name) are sent only when a group folder is given. Without the folder none of them reach
        // the runtime.
        var arguments = new ArrayList<Command.Argument>();
        if(referenceGroup != null) {
            arguments.add(new Command.Argument("GroupFolder", referenceGroup));
            arguments.add(new Command.Argument("SaveData", saveData));
            arguments.add(new Command.Argument("FrameCounts", FrameCount.toArgument(frameCount)));
            arguments.add(new Command.Argument("Crop", crop));
            if(measurementName != null) {
                arguments.add(new Command.Argument("MeasurementName", measurementName));
            }
        }
        arguments.add(new Command.Argument("Source", "Breeze"));
        arguments.add(new Command.Argument("FilePath", filePath));
        arguments.add(new Command.Argument("CameraId", camera.getId()));
        arguments.add(new Command.Argument("FieldOfView", camera.getFieldOfView().value));
        arguments.add(new Command.Argument("UseReferences", useReferences));
        arguments.add(new Command.Argument("ReferenceType", referenceType.name()));
        arguments.add(new Command.Argument("User", userName));
        arguments.add(new Command.Argument("Chunks", chunks));
        arguments.add(new Command.Argument("ForceMeasurementEnd", forceMeasurementEnd));
        arguments.add(new Command.Argument("MultiCameraMode", multiCameraMode.name()));
        // Waits 90 seconds and reports through the caller's progress manager.
        var reply = sendCommandThrowIfFail(pManager, new Command("LoadWorkflow", arguments), getDefaultLongerTimeout());
        return RuntimeWorkflow.fromJSON(reply.getMessage());
    }

    public CommandReply deleteWorkflow(String uid) {
        return sendCommandThrowIfFail(new Command("DeleteWorkflow", new Command.Argument("WorkflowId", uid)), getDefaultLongerTimeout());
    }

    public RuntimeWorkflow getWorkflowSetup() {
        return RuntimeWorkflow.fromJSON(sendCommandThrowIfFail(new Command("GetWorkflowSetup")).getMessage());
    }

    /**
     * Camera 0 with no progress manager, so no Progress argument is sent and no abort listener is
     * registered for the wait.
     */
    public ReferenceStatus takeDarkReference() {
        return takeDarkReference(null, 0);
    }

    public ReferenceStatus takeDarkReference(BreezeProgress pManager, int cameraId) {
        return takeDarkReference(pManager, true, null, null, cameraId, null, null);
    }

    public ReferenceStatus takeDarkReference(BreezeProgress pManager, ReferenceAction referenceAction, int cameraId) {
        return takeDarkReference(pManager, true, referenceAction, null, cameraId, null, null);
    }

    public ReferenceStatus takeDarkReference(BreezeProgress pManager, boolean autoChangeState, ReferenceAction referenceAction, String referenceFullPath, int cameraId) {
        return takeDarkReference(pManager, autoChangeState, referenceAction, referenceFullPath, cameraId, null, null);
    }

    /**
     * Builds the arguments in a fixed order and leaves out each optional one that is null;
     * Progress=true goes out only when a progress manager is given. The wait is five minutes. The
     * reply is parsed as a dark reference status, since the second parse argument is false.
     */
    public ReferenceStatus takeDarkReference(BreezeProgress pManager, boolean autoChangeState, ReferenceAction referenceAction, String referenceFullPath, int cameraId, IntegrationTime integrationTime, MaxSignal maxSignal) {
        List<Command.Argument> arguments = new ArrayList<>();
        arguments.add(new Command.Argument("AutoChangeState", autoChangeState));
        arguments.add(new Command.Argument("CameraId", cameraId));
        if(pManager != null) {
            arguments.add(new Command.Argument("Progress", true));
        }
        if(referenceAction != null) {
            arguments.add(new Command.Argument("Action", referenceAction));
        }
        if(referenceFullPath != null) {
            arguments.add(new Command.Argument("ReferencePath", referenceFullPath));
        }
        if(integrationTime != null) {
            arguments.add(new Command.Argument("IntegrationTime", integrationTime.value));
        }
        if(maxSignal != null) {
            arguments.add(new Command.Argument("MaxSignal", maxSignal.value));
        }
        var reply = sendCommandThrowIfFail(pManager, new Command("TakeDarkReference", arguments), new Time.Minutes(5));
        return ReferenceStatus.parse(reply.getMessage(), false);
    }

    public ReferenceStatus takeWhiteReference() {
        return takeWhiteReference(0);
    }

    public ReferenceStatus takeWhiteReference(int cameraId) {
        return takeWhiteReference(null, cameraId);
    }

    public ReferenceStatus takeWhiteReference(BreezeProgress pManager, int cameraId) {
        return takeWhiteReference(pManager, null, null, cameraId, null, null);
    }
    
    public ReferenceStatus takeWhiteReference(BreezeProgress pManager, ReferenceAction referenceAction, int cameraId) {
        return takeWhiteReference(pManager, referenceAction, null, cameraId, null, null);
    }

    public ReferenceStatus takeWhiteReference(BreezeProgress pManager, ReferenceAction referenceAction, String referenceFullPath, int cameraId) {
        return takeWhiteReference(pManager, referenceAction, referenceFullPath, cameraId, null, null);
    }
    
    /**
     * Same scheme as the dark reference but without AutoChangeState. The reply is parsed with the
     * white flag set.
     */
    public ReferenceStatus takeWhiteReference(BreezeProgress pManager, ReferenceAction referenceAction, String referenceFullPath, int cameraId, IntegrationTime integrationTime, MaxSignal maxSignal) {
        List<Command.Argument> arguments = new ArrayList<>();
        arguments.add(new Command.Argument("CameraId", cameraId));
        if(pManager != null) {
            arguments.add(new Command.Argument("Progress", true));
        }
        if(referenceAction != null) {
            arguments.add(new Command.Argument("Action", referenceAction));
        }
        if(referenceFullPath != null) {
            arguments.add(new Command.Argument("ReferencePath", referenceFullPath));
        }
        if(integrationTime != null) {
            arguments.add(new Command.Argument("IntegrationTime", integrationTime.value));
        }
        if(maxSignal != null) {
            arguments.add(new Command.Argument("MaxSignal", maxSignal.value));
        }

        var reply = sendCommandThrowIfFail(pManager, new Command("TakeWhiteReference", arguments), new Time.Minutes(5));
        return ReferenceStatus.parse(reply.getMessage(), true);
    }

    public void startPredict(FrameCount count, boolean includeObject) {
        startPredict(Arrays.asList(count), includeObject);
    }

    /**
     * Prediction lines and prediction objects are requested on every start; only the object-shape
     * flag is left to the caller.
     */
    public void startPredict(List<FrameCount> frameCount, boolean includeObject) {
        var arguments = new ArrayList<Command.Argument>();
        arguments.add(new Command.Argument("FrameCounts", FrameCount.toArgument(frameCount)));
        arguments.add(new Command.Argument("SendPredictionLines", true));
        arguments.add(new Command.Argument("SendPredictionObjects", true));
        arguments.add(new Command.Argument("IncludeObjectShape", includeObject));
        sendCommandThrowIfFail(new Command("StartPredict", arguments));
    }

    public void stopPredict(BreezeProgress pManager) {
        sendCommandThrowIfFail(pManager, new Command("StopPredict"), getDefaultLongerTimeout());
    }

    public StatusList getStatus() {
        return getStatus(0);
    }

    /**
     * The raw reply is handed to StatusList for parsing. Log=false is sent, and the wait is the
     * longer 90 seconds.
     */
    public StatusList getStatus(int cameraId) {
        var ret = sendCommandThrowIfFail(
                new Command("GetStatus",
                        new Command.Argument("CameraId", cameraId),
                        new Command.Argument("Log", false)
                ),
                getDefaultLongerTimeout()
        );
        return new StatusList(ret.getMessage());
    }

    /**
     * Sets MeasurementSettingsChanged with an empty value. The reply is dropped, but a failure
     * still throws.
     */
    public void measurementSettingsChanged() {
        setProperty("MeasurementSettingsChanged", "");
    }
    
    public CommandReply setProperty(String attribute, double value) {
        return setProperty(attribute, String.valueOf(value));
    }
    
    public CommandReply setProperty(String attribute, String value) {
        return setProperty(attribute, value, null, null);
    }
    
    public CommandReply setProperty(String attribute, String value, int activeCamera) {
        return setProperty(attribute, value, null, activeCamera);
    }
    
    public CommandReply setProperty(String attribute, String value, String nodeId) {
        return setProperty(attribute, value, nodeId, null);
    }
    
    /**
     * NodeId and CameraId are added only when they are non-null. A failure throws, and the wait is
     * 90 seconds.
     */
    public CommandReply setProperty(String attribute, String value, String nodeId, Integer cameraId) {
        Command command = new Command("SetProperty", new Command.Argument("Name", attribute), new Command.Argument("Value", value));
        if(nodeId != null) {
            command.addArgument(new Command.Argument("NodeId", nodeId));
        }
        if(cameraId != null) {
            command.addArgument(new Command.Argument("CameraId", cameraId));
        }
        return sendCommandThrowIfFail(command, getDefaultLongerTimeout());
    }

    /**
     * Key/value variant scoped to one node, with the default 30-second wait.
     */
    public CommandReply setPropertyKeyValue(String nodeId, String key, String value) {
        var command = new Command("SetProperty",
                new Command.Argument("NodeId", nodeId),
                new Command.Argument("Key", key),
                new Command.Argument("Value", value)
        );
        return sendCommandThrowIfFail(command);
    }

    public float getPropertyFloat(String attribute) {
        return RtDataFormat.toNumberFloat(getProperty(attribute));
    }
    
    public int getPropertyInt(String attribute) {
        return RtDataFormat.toNumberInt(getProperty(attribute));
    }
    
    /**
     * Any reply other than "true" (case ignored) gives false, because Boolean.parseBoolean is
     * used.
     */
    public boolean getPropertyBool(String attribute) {
        return Boolean.parseBoolean(getProperty(attribute));
    }
    
    public String getProperty(String attribute) {
        return getProperty(attribute, true);
    }

    public String getProperty(String attribute, boolean log) {
        Command command = new Command("GetProperty", new Command.Argument("Property", attribute));
        if(!log) {
            command.addArgument(new Command.Argument("Log", false));
        }
        return sendCommandThrowIfFail(command).getMessage();
    }

    public String getProperty(Camera camera, String attribute) {
        return getProperty(camera, attribute, true);
    }
    
    /**
     * Camera-scoped read. With log=false a Log=false argument is added; otherwise none is sent.
     */
    public String getProperty(Camera camera, String attribute, boolean log) {
        Command command = new Command("GetProperty", new Command.Argument("Property", attribute), new Command.Argument("CameraId", camera.getId()));
        if(!log) {
            command.addArgument(new Command.Argument("Log", false));
        }
        return sendCommandThrowIfFail(command).getMessage();
    }

    public String getProperty(String nodeId, String attribute) {
        var command = new Command("GetProperty",
                new Command.Argument("NodeId", nodeId),
                new Command.Argument("Property", attribute)
        );
        return sendCommandThrowIfFail(command).getMessage();
    }

    /**
     * Motor-scoped read that uses the motor's registry id.
     */
    public String getProperty(RemoteMotor motor, String attribute, boolean log) {
        Command command = new Command("GetProperty", new Command.Argument("Property", attribute), new Command.Argument("MotorId", deviceRegistry.getDeviceId(motor)));
        if(!log) {
            command.addArgument(new Command.Argument("Log", false));
        }
        return sendCommandThrowIfFail(command).getMessage();
    }

    /**
     * Reads the raw file's saturation mask, if any, as a comma-separated bad-pixel list. The
     * runtime then renders a thumbnail file, which is loaded as an image and deleted.
     */
    public BufferedImage generateThumbnailFromRaw(BreezeProgress pManager, Workflow workflowSetup, File filePath) {
        PPImportDataHelper.BadPixels satMask = PPImportDataHelper.getSatMask(filePath);
        String badPixels = null;
        if(satMask != null) {
            badPixels = satMask.toCommaSeparated();
        }
        File tn = generateThumbnailFileFromRaw(pManager, workflowSetup, filePath, badPixels, true);
        try {
            return ImageIO.read(tn);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The delete runs in finally, so the thumbnail file is removed whether reading
            // succeeds or throws. ImageIO.read returns null, not an exception, when no reader
            // accepts the file.
            FileUtils.deleteQuietly(tn);
        }
    }
    
    /**
     * Returns the file named in the reply message; deleting it is up to the caller. The wait has
     * no time limit.
     */
    public File generateThumbnailFileFromRaw(BreezeProgress pManager, Workflow workflowSetup, File filePath, String badPixels, boolean createRGB) {
        Command command = new Command("GenerateThumbnail", new Command.Argument("RawFilePath", filePath.getAbsoluteFile()));
        // A given workflow is exported to a temporary XML file in the workspace in RGB prediction
        // mode, and that file's path is sent. The file is not deleted here.
        if(workflowSetup != null) {
            final File xmlTmp = FileHelper.createTempFileInWorkspace("xml");
            PPExportBreezeRuntime.export(this.pManager, workflowSetup, workflowSetup.getName(), "", xmlTmp, new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb), workflowSetup.getSegmentationLevel(), workflowSetup.isParallelMeasurementSegmentation().boolValue(), workflowSetup.isIncludeChildObjects(), false, null, false, false, null);
            command.addArgument(new Command.Argument("XmlFile", xmlTmp));
        }
        // A null, empty or whitespace-only bad-pixel string sends no BadPixels argument.
        if(StringUtils.isNotBlank(badPixels)) {
            command.addArgument(new Command.Argument("BadPixels", badPixels));
        }
        command.addArgument(new Command.Argument("ExtractDarkIfNotExists", createRGB));
        command.addArgument(new Command.Argument("Log", false));
        CommandReply reply = sendCommandThrowIfFail(pManager, command, Time.Forever);
        return new File(reply.getMessage());
    }

    /**
     * frameCount.value is sent as MaxFrameCount.
     */
    public void startCaptureOnPredict(String className, FrameCount frameCount, boolean withObjectShape, boolean withNoFilters, boolean addToThumbnail) {
        sendCommandThrowIfFail(new Command("StartCaptureOnPredict",
                new Command.Argument("Name", className),
                new Command.Argument("MaxFrameCount", frameCount.value),
                new Command.Argument("Object", withObjectShape),
                new Command.Argument("PredictionRaw", withNoFilters),
                new Command.Argument("Thumbnail", addToThumbnail)
        ));
    }

    public void stopCaptureOnPredict() {
        sendCommandThrowIfFail(new Command("StopCaptureOnPredict"));
    }

    public void startDiagnostic(File rwrFile) {
        sendCommandThrowIfFail(new Command("StartDiagnostic",
                new Command.Argument("File", rwrFile.getAbsolutePath())
        ));
    }

    public void stopDiagnostic() {
        // Two-minute wait.
        sendCommandThrowIfFail(new Command("StopDiagnostic"), new Time.Minutes(2));
    }

    /**
     * Before sending, sizes a progress group to the number of measurements and stores its index,
     * so the runtime's group step events (5001) advance this group. Then it waits with no time
     * limit. The testRun flag is sent as Reuse.
     */
    public void applyChanges(BreezeProgress pManager, File xmlFile, List<Measurement> measurements, boolean updateMeasurementXmls, boolean updatePredictionFiles, boolean updateThumbnails, boolean updateRootMeasurement, boolean testRun) {
        progressGroupIndex = pManager.setGroupMaximumAndReset(measurements.size());
        sendCommandThrowIfFail(pManager, new Command("ApplyChanges",
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("FoldersList", getMeasurementPathsAsList(measurements)),
                new Command.Argument("UpdateMeasurementXmls", updateMeasurementXmls),
                new Command.Argument("UpdatePredictionFiles", updatePredictionFiles),
                new Command.Argument("UpdateThumbnails", updateThumbnails),
                new Command.Argument("UpdateRootSpectrum", updateRootMeasurement),
                new Command.Argument("Reuse", testRun)), Time.Forever);
    }

    /**
     * Like applyChanges but works on file paths, with the progress group sized by the file count.
     * OutputFolder is sent only when a template file is given.
     */
    public void applyChangesFiles(BreezeProgress pManager, File xmlFile, List<File> files, File useTemplateFile, boolean testRun, boolean allChannels) {
        progressGroupIndex = pManager.setGroupMaximumAndReset(files.size());
        var command = new Command("ApplyChanges",
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("Files", files.stream().map(File::getAbsolutePath).toList()),
                new Command.Argument("Reuse", testRun),
                new Command.Argument("External", allChannels)
        );
        if(useTemplateFile != null) {
            command.addArgument(new Command.Argument("OutputFolder", useTemplateFile.getAbsolutePath()));
        }
        sendCommandThrowIfFail(pManager, command, Time.Forever);
    }

    public void transformData(BreezeProgress pManager, List<Measurement> measurements, Camera.TransformAlgorithm transformAlgorithm, boolean useReflectance, String keypointDetectionOptions, String rotate) {
        transformData(pManager, null, measurements, transformAlgorithm, useReflectance, keypointDetectionOptions, rotate, null);
    }

    /**
     * ConvertTo comes from the argument or, failing that, from the first measurement's workflow.
     * In that fallback an empty list makes getFirst throw NoSuchElementException before anything
     * is sent. The useReflectance flag is sent as Backup.
     */
    public void transformData(BreezeProgress pManager, File xmlFile, List<Measurement> measurements, Camera.TransformAlgorithm transformAlgorithm, boolean useReflectance, String keypointDetectionOptions, String rotate, RtFramePredictor.ReferenceConvertTo convertTo) {
        progressGroupIndex = pManager.setGroupMaximumAndReset(measurements.size());
        Command command = new Command("TransformData", new Command.Argument("Folders", getMeasurementPathsAsList(measurements)),
                new Command.Argument("Method", transformAlgorithm.name()),
                new Command.Argument("Backup", useReflectance),
                new Command.Argument("KeypointDetectionOptions", keypointDetectionOptions),
                new Command.Argument("Rotate", rotate));
        if(xmlFile != null) {
            command.addArgument(new Command.Argument("XmlFile", xmlFile));
        }
        if(convertTo != null) {
            command.addArgument(new Command.Argument("ConvertTo", convertTo.name()));
        }
        else {
            String convertToDefault = measurements.getFirst().getWorkflow().getReferenceConvertTo().name();
            command.addArgument(new Command.Argument("ConvertTo", convertToDefault));
        }
        sendCommandThrowIfFail(pManager, command, Time.Forever);
    }

    /**
     * Does not reset the progress group, so group step events during this call advance the group
     * index last stored.
     */
    public void transformDataHySpexMerge(BreezeProgress pManager, List<Measurement> measurements, Camera.TransformAlgorithm transformAlgorithm, String measurementName) {
        sendCommandThrowIfFail(pManager, new Command("TransformData", new Command.Argument("MeasurementName", measurementName), new Command.Argument("Folders", getMeasurementPathsAsList(measurements)), new Command.Argument("Method", transformAlgorithm.name())), Time.Forever);
    }

    public void transformDataMaskSpectrum(BreezeProgress pManager, List<Measurement> measurements, boolean useReflectance, String band) {
        progressGroupIndex = pManager.setGroupMaximumAndReset(measurements.size());
        sendCommandThrowIfFail(pManager, new Command("TransformData", new Command.Argument("Folders", getMeasurementPathsAsList(measurements)),
                new Command.Argument("Method", Camera.TransformAlgorithm.SpectrumMask.name()),
                new Command.Argument("Backup", useReflectance),
                new Command.Argument("Band", band)), Time.Forever);
    }

    /**
     * Segmentation node uids are joined with commas, so two nodes with uids "a" and "b" give
     * "a,b". The XML file must be non-null because its absolute path is read.
     */
    public void transformDataMaskPixels(BreezeProgress pManager, List<Measurement> measurements, boolean useReflectance, File xmlFile, List<SegmentationNode> segmentationNodes) {
        progressGroupIndex = pManager.setGroupMaximumAndReset(measurements.size());
        sendCommandThrowIfFail(pManager, new Command("TransformData", new Command.Argument("Folders", getMeasurementPathsAsList(measurements)),
                new Command.Argument("Method", Camera.TransformAlgorithm.PixelMask.name()),
                new Command.Argument("Backup", useReflectance),
                new Command.Argument("Reflectance", false),
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("SegIds", segmentationNodes.stream().map(FunctionTreeNodeWithId::getUid).collect(Collectors.joining(",")))), Time.Forever);
    }

    /**
     * nrLambda is sent as KernelSize.
     */
    public void transformDataSmooth(BreezeProgress pManager, List<Measurement> measurements, boolean useReflectance, int nrLambda) {
        progressGroupIndex = pManager.setGroupMaximumAndReset(measurements.size());
        sendCommandThrowIfFail(pManager, new Command("TransformData", new Command.Argument("Folders", getMeasurementPathsAsList(measurements)),
                new Command.Argument("Method", Camera.TransformAlgorithm.Smooth.name()),
                new Command.Argument("Backup", useReflectance),
                new Command.Argument("Reflectance", false),
                new Command.Argument("KernelSize", nrLambda)), Time.Forever);
    }

    /**
     * Returns the successful reply; the merged output goes to dataPath, sent as OutputFile.
     */
    public CommandReply merge(BreezeProgress pManager, File xmlFile, List<Measurement> measurements, String type, File dataPath) {
        var reply = sendCommandThrowIfFail(pManager, new Command("Merge",
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("Folders", getMeasurementPathsAsList(measurements)),
                new Command.Argument("Type", type),
                new Command.Argument("OutputFile", dataPath.getAbsolutePath())
        ), Time.Forever);
        return reply;
    }

    /**
     * One absolute folder path per measurement, in list order.
     */
    private static List<String> getMeasurementPathsAsList(List<Measurement> measurements) {
        List<String> measurementList = new ArrayList<>();
        for (Measurement measurementFolder : measurements) {
            measurementList.add(measurementFolder.getFolder().getAbsolutePath());
        }
        return measurementList;
    }

    /**
     * Sends the measurement folder with the visualization choice and the frame offset, plus
     * Log=false. The wait has no time limit.
     */
    public CommandReply ReRender(BreezeProgress pManager, File xmlFile, Measurement measurement, String currentVariableName, boolean blendVisualization, long frameOffset, boolean useAnalyseTree) {
        var reply = sendCommandThrowIfFail(pManager, new Command("ReRender",
                new Command.Argument("XmlFile", xmlFile.getAbsolutePath()),
                new Command.Argument("Folder", measurement.getFolder().getAbsolutePath()),
                new Command.Argument("VisualizationVariable", currentVariableName),
                new Command.Argument("VisualizationBlend", blendVisualization),
                new Command.Argument("FrameOffset", frameOffset),
                new Command.Argument("UseAnalyseTree", useAnalyseTree),
                new Command.Argument("Log", false)
                ), Time.Forever);
        return reply;
    }

    /**
     * Returns the reply message. The test data file is added only when it is non-null and
     * File.length() is above zero. length() is also 0 for a file that does not exist, so a missing
     * test file is left out rather than sent.
     */
    public String train(BreezeProgress pManager, File trainingDataPath, File testDataPath, File machineLearningModelPath, BasicAnalyse.ModelType modelType, AbstractRuntimeModel.RuntimeSettings settings, int numberOfClasses) {
        Command command = new Command("Train",
                new Command.Argument("DataFile", trainingDataPath.getAbsolutePath()),
                new Command.Argument("ModelFilePath", machineLearningModelPath),
                new Command.Argument("Time", settings.time),
                new Command.Argument("Type", modelType),
                new Command.Argument("Method", settings.method),
                new Command.Argument("Metric", settings.metric),
                new Command.Argument("ValidateAllExperiments", settings.crossValidateAll),
                new Command.Argument("TopK", settings.topK),
                new Command.Argument("NumberOfClasses", numberOfClasses),
                new Command.Argument("NumberOfFolds", settings.numberOfCvFolds)
        );
        if (testDataPath != null && testDataPath.length() > 0) {
            command.addArgument(new Command.Argument("TestDataFile", testDataPath.getAbsolutePath()));
        }
        var reply = sendCommandThrowIfFail(pManager, command, Time.Forever);
        return reply.getMessage();
    }

    /**
     * Hidden layer sizes are joined with ';', so {64, 32} gives "64;32". Unlike train, the test
     * file is required here.
     */
    public String trainANN(BreezeProgress pManager, File trainingDataPath, File testDataPath, File machineLearningModelPath, int numberOfEpochs, int numberOfClasses, int[] hiddenLayers) {
        Command command = new Command("TrainMachineLearning",
                new Command.Argument("TrainingDataFile", trainingDataPath.getAbsolutePath()),
                new Command.Argument("TestDataFile", testDataPath.getAbsolutePath()),
                new Command.Argument("ModelOutputPath", machineLearningModelPath),
                new Command.Argument("NumberOfEpochs", numberOfEpochs),
                new Command.Argument("NumberOfClasses", numberOfClasses),
                new Command.Argument("HiddenLayers", StringUtils.join(hiddenLayers, ';'))
        );
        var reply = sendCommandThrowIfFail(pManager, command, Time.Forever);
        return reply.getMessage();
    }

    /**
     * Returns the reply split on ';'.
     */
    public String[] reshapeImportedOnnxFile(BreezeProgress pManager, File trainingDataPath, File testDataPath, String modelType) {
        Command command = new Command("OnnxImport",
                new Command.Argument("FilePath", trainingDataPath.getAbsolutePath()),
                new Command.Argument("EvaluationDataFilePath", testDataPath.getAbsolutePath()),
                new Command.Argument("ModelType", modelType)
                );

        var reply = sendCommandThrowIfFail(pManager, command, Time.Forever);
        return reply.getMessage().split(";");
    }

    /**
     * Training methods cached per model type. Each type is filled on its first request and kept
     * for the manager's lifetime; no method clears it.
     */
    private final HashMap<String, HashMap<String, String>> mlMethods = new HashMap<>();

    /**
     * The reply is flat key;value pairs, so "a;A;b;B" gives {a=A, b=B}. An odd field count makes
     * split[i+1] throw ArrayIndexOutOfBoundsException, and nothing is cached then. The cached map
     * object itself is returned, so a caller's changes show up in later calls.
     */
    public HashMap<String, String> getMLMethods(String type) {
        if(mlMethods.containsKey(type)) {
            return mlMethods.get(type);
        }
        String[] split = sendCommandThrowIfFail(new Command("GetTrainMethods", new Command.Argument("Type", type)), Time.Forever).getMessage().split(";");
        var map = new HashMap<String, String>();
        for(int i = 0; i < split.length; i+=2) {
            map.put(split[i], split[i+1]);
        }
        mlMethods.put(type, map);
        return map;
    }

    /**
     * Registered as an abort listener by sendCommand, so aborting a progress display sends
     * AbortProgress with an empty progress manager and the 30-second wait.
     */
    public void abortProgress() {
        sendCommandThrowIfFail(new Command("AbortProgress"));
    }

    /**
     * Uses the default 30-second wait and an empty progress manager.
     */
    private CommandReply sendCommandThrowIfFail(Command command) {
        return sendCommandThrowIfFail(BreezeProgressImpl.createEmpty(), command, getDefaultTimeout());
    }

    private CommandReply sendCommandThrowIfFail(Command command, Time timeout) {
        return sendCommandThrowIfFail(BreezeProgressImpl.createEmpty(), command, timeout);
    }

    /**
     * A failure whose message mentions the missing runtime license becomes an information message
     * instead of a command error. Any other failure becomes a CommandErrorException carrying the
     * command's arguments.
     */
    private CommandReply sendCommandThrowIfFail(BreezeProgress progressManager, Command command, Time timeout) {
        CommandReply reply = sendCommand(progressManager, command, timeout);
        if (!reply.hasSucceded()) {
            String message = reply.getMessage();
            if(message != null && message.contains("No Breeze Runtime license")) {
                throw new ErrorHandler.InformationMessageException("No Breeze Runtime license" + "\n\n" + "Please contact sales@vendor.example");
            }
            throw CommandErrorException.create(command, reply);
        }
        return reply;
    }

    public Time getDefaultTimeout() {
        return new Time.Seconds(30);
    }

    /**
     * Used by the property, status, workflow-loading and stop-predict calls, among others.
     */
    public Time getDefaultLongerTimeout() {
        return new Time.Seconds(90);
    }

    private CommandReply sendCommand(Command command) {
        return sendCommand(command, getDefaultTimeout());
    }

    private CommandReply sendCommand(Command command, Time timeout) {
        return sendCommand(BreezeProgressImpl.createEmpty(), command, timeout);
    }

    /**
     * Core send-and-wait. Publishes pManager so the event thread can feed it, lets the caller
     * abort through it, sends the command, then waits until the reply thread has stored a reply
     * with this command's id. Only one progress manager is tracked at a time, so a command started
     * while another waits replaces it.
     */
    private CommandReply sendCommand(BreezeProgress pManager, Command command, Time timeout) {
        try {
            // Set before sending so that progress events arriving early find the manager.
            this.pManager = pManager;
            if(pManager != null) {
                // An abort on the progress manager sends AbortProgress to the runtime.
                pManager.addAbortListener(this::abortProgress);
            }
            if(commandCallback != null) {
                commandCallback.onSend(command);
            }
            // Starts the listener threads on first use and runs the ping check, which can restart
            // the runtime.
            var connection = getRemoteConnection();
            if(connection == null) {
                throw new RuntimeException("Breeze Runtime not available");
            }
            connection.send(pManager, command);
            // The wait condition is true once a reply with this id is present. It throws a
            // cancellation exception when the progress manager reports an abort or when
            // disconnect() has removed the reply thread. It throws a timeout error when the ping
            // check has just restarted the runtime.
            ThreadUtil.awaitOrThrow(() -> {
                ReplyListener rl = replyListener;
                if(!(pManager != null && pManager.throwOnAborted()) && rl != null) {
                    if(eventListener.checkForTimeout()) {
                        throw new RuntimeException("Timeout reaching Breeze Runtime, please try again");
                    }
                    return rl.containsKey(command.getId());
                }
                throw new BreezeProgress.ProgressActionCancelledException();
            }, timeout, "Timeout (" + timeout.toCompactNiceString() + ") while waiting for reply from BreezeRuntime" + "\n\n" + "Command: " + command);
            // Removing the entry hands each reply out once and keeps answered commands out of the
            // map.
            CommandReply ret = replyListener.getAndRemove(command.getId());
            if(commandCallback != null) {
                commandCallback.onReply(ret);
            }
            return ret;
        } finally {
            // Cleared even when sending or waiting throws, so progress events after the command no
            // longer reach its manager.
            this.pManager = null;
        }
    }

    /**
     * True only while a command with a progress manager is waiting.
     */
    public boolean hasProgress() {
        return pManager != null;
    }

    /**
     * Stops both threads and drops them. The connection stays set, so the next command starts new
     * threads on it; device entries and listeners are kept.
     */
    public void disconnect() {
        if(replyListener != null) {
            replyListener.close();
            replyListener = null;
        }
        if(eventListener != null) {
            eventListener.close();
            eventListener = null;
        }
    }

    /**
     * Maps local device objects (cameras, motors) to the runtime's id for each and to the callback
     * to run when the connection drops.
     */
    static class RemoteDeviceRegistry {

        private final HashMap<Object, DeviceInfo> map = new HashMap<>();

        public String getDeviceId(Object key) {
            // A key that is not registered gives null rather than an exception.
            var ret = map.containsKey(key) ? map.get(key).deviceId : null;
            return ret;
        }

        /**
         * Cameras are stored under the fixed id "Camera"; camera commands address them by camera
         * id instead.
         */
        public void putCamera(RemoteCamera camera, TcpManager.OnDisconnectCallback onDisconnectCallback) {
            map.put(camera, new DeviceInfo("Camera", onDisconnectCallback));
        }

        public void put(Object key, String deviceId, TcpManager.OnDisconnectCallback onDisconnectCallback) {
            map.put(key, new DeviceInfo(deviceId, onDisconnectCallback));
        }

        public void remove(Object hw) {
            map.remove(hw);
        }

        /**
         * Iterates over a copy so a callback that adds or removes entries does not disturb the
         * loop. The map is then cleared, so each callback runs once per drop. Called from both
         * listener threads and from the ping timeout handling.
         */
        public void signalDisconnect() {
            for (var deviceInfo : new ArrayList<>(map.values())) {
                if(deviceInfo != null) {
                    deviceInfo.onDisconnectCallback.onDisconnect();
                }
            }
            map.clear();
        }

        /**
         * Pairs a device's runtime id with its disconnect callback.
         */
        private static class DeviceInfo {
            private final String deviceId;
            private final TcpManager.OnDisconnectCallback onDisconnectCallback;
            public DeviceInfo(String deviceId, TcpManager.OnDisconnectCallback onDisconnectCallback) {
                this.deviceId = deviceId;
                this.onDisconnectCallback = onDisconnectCallback;
            }
        }

    }

    public interface OnDisconnectCallback {
        void onDisconnect();
    }

    /**
     * Single thread reading all response replies
     */
    public static class ReplyListener extends BreezeThread {

        private final BreezeRuntime remoteConnection;
        /**
         * Cleared by close() to end the read loop.
         */
        private boolean running = true;
        private final ReplyMap replyMap;
        private final Runnable onDisconnect;

        public ReplyListener(BreezeRuntime remoteConnection, Runnable onDisconnect) {
            super(ReplyListener.class.getSimpleName());
            this.remoteConnection = remoteConnection;
            replyMap = new ReplyMap();
            this.onDisconnect = onDisconnect;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // A null line means nothing is ready yet, so the thread sleeps 10 ms before
                    // polling again; empty lines are skipped.
                    String line = remoteConnection.readCommandLine();
                    if (line == null) {
                        Thread.sleep(10);
                    }
                    else {
                        if(!line.isEmpty()) {
                            if(BufferedTcpStream.PrintDebug) {
                                Logg.debug("Reply: {}", line);
                            }
                            CommandReply reply = new CommandReply(line);
                            // Stored under the reply's id, where the wait loop in sendCommand
                            // finds it.
                            replyMap.put(reply.getId(), reply);
                        }
                    }
                } catch (BreezeRuntimeConnection.BreezeRuntimeDisconnectedException disconnectedException) {
                    // A drop does not end the loop; after the devices are told, the thread keeps
                    // reading.
                    onDisconnect.run();
                } catch (InterruptedException ignore) {
                }
            }
        }

        public CommandReply getAndRemove(String commandId) {
            return replyMap.getAndRemove(commandId);
        }

        public boolean containsKey(String commandId) {
            return replyMap.containsKey(commandId);
        }

        /**
         * The interrupt wakes the thread from its sleep so it sees running=false promptly.
         */
        public void close() {
            running = false;
            interrupt();
        }

    }

    /**
     * Concurrent map because the reply thread adds entries while command threads test for and
     * remove them.
     */
    public static class ReplyMap {

        private final ConcurrentHashMap<String, CommandReply> map;

        public ReplyMap() {
            map = new ConcurrentHashMap<>();
        }

        public boolean containsKey(String commandId) {
            return map.containsKey(commandId);
        }

        public void put(String commandId, CommandReply reply) {
            map.put(commandId, reply);
        }

        /**
         * Returns null when no reply with this id is stored.
         */
        public CommandReply getAndRemove(String commandId) {
            return map.remove(commandId);
        }

    }

    /**
     * Error for a failed command. It carries the reply, the command's arguments for logging and,
     * for function errors, the failing function's info and id.
     */
    public static class CommandErrorException extends RuntimeException implements LogExtraExceptionInterface {

        private final CommandReply reply;
        /**
         * Returned as extra log information through getExtraInformation.
         */
        public String arguments;
        private final AbstractBreezeFunctionInfo functionInfo;
        private final String functionId;

        private CommandErrorException(Command command, CommandReply reply, String message, AbstractBreezeFunctionInfo functionInfo, String functionId) {
            super(message);
            this.reply = reply;
            this.functionInfo = functionInfo;
            this.functionId = functionId;
            this.arguments = command.getArguments();
        }

        /**
         * The message holds the command name, then the error and code, then an optional method
         * line, then the message. For code 3004 a message of the form name_#id: text is parsed.
         * For example "Smooth_#n7: kernel too large" looks up function info for "Smooth", adds its
         * description as Method and cuts the message to "kernel too large". The id "n7" is kept as
         * the function id even when no function info matches, and then the message keeps its full
         * text.
         */
        public static CommandErrorException create(Command command, CommandReply reply) {
            StringBuilder s = new StringBuilder();
            s.append(command.getCommandName());
            s.append("\n");
            s.append(reply.getError()).append(" (Code: ").append(reply.getCode()).append(")\n\n");
            AbstractBreezeFunctionInfo functionInfo = null;
            String functionId = null;
            String message = reply.getMessage();
            if(message != null) {
                if(reply.getCode() == 3004) {
                    // Splits at the first colon only, so colons inside the text survive.
                    String[] split = message.split(":", 2);
                    if(split.length == 2) {
                        String[] splits = split[0].split("_#", 2);
                        functionInfo = FunctionHelper.getFunctionInfo(splits[0]);
                        if(functionInfo != null) {
                            s.append("Method: ").append(functionInfo.getDescription());
                            message = split[1].trim();
                            s.append("\n");
                        }
                        if(splits.length == 2) {
                            functionId = splits[1];
                        }
                    }
                }
            }
            s.append("Message: ").append(message);
            return new CommandErrorException(command, reply, s.toString(), functionInfo, functionId);
        }

        public CommandReply getReply() {
            return reply;
        }

        public AbstractBreezeFunctionInfo getFunctionInfo() {
            return functionInfo;
        }

        public String getFunctionId() {
            return functionId;
        }

        @Override
        public String getExtraInformation() {
            return arguments;
        }
    }

    /**
     * Inner class so it can reach sendEventToAllListeners and the deviceRegistry of its manager.
     * It reads event lines on its own thread and tracks runtime pings.
     */
    public class EventListener extends BreezeThread {

        private final BreezeRuntime remoteConnection;
        private final Timer timer;
        /**
         * Milliseconds: compared with differences of System.currentTimeMillis and used as the
         * Timer period.
         */
        public final int pingTimeout;
        private boolean running = true;
        /**
         * False after a missed ping until a ping arrives again or checkForTimeout resets it.
         */
        private boolean pingReplied = true;
        private boolean showToaster = true;
        /**
         * Time of the last ping. It is written by the event thread, the timer task and command
         * threads through checkForTimeout.
         */
        private long lastPing;
        /**
         * When true, a detected ping loss makes the next checkForTimeout restart the runtime;
         * false by default.
         */
        private boolean closeServerOnTimeout = false;

        public EventListener(final BreezeRuntime remoteConnection) {
            super(EventListener.class.getSimpleName());
            this.remoteConnection = remoteConnection;
            pingTimeout = BreezeProperties.getInstance().getPingTimeout();
            // Ping tracking runs only when the product uses ping and the runtime is on the local
            // host. Otherwise no timer exists, pingReplied stays true, and checkForTimeout returns
            // false.
            if(BreezeFrame.getRunningProduct().usePing() && BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
                timer = new Timer("Breeze Runtime Ping Task");
                // Starting one timeout in the future delays the first possible miss. With
                // pingTimeout 5000 at t=0, lastPing is 5000. The check at t=5000 sees 0 and the
                // one at t=10000 sees 5000, which is not greater. Only the check at t=15000 sees
                // 10000 and flags a miss.
                lastPing = System.currentTimeMillis() + pingTimeout;
                // Checks every pingTimeout ms, the first time after one period.
                timer.schedule(new RunTimePingChecker(), pingTimeout, pingTimeout);
            }
            else {
                timer = null;
            }
        }

        @Override
        public void run() {
            while (running) {
                try {
                    String line = remoteConnection.readEventLine();
                    if (line == null) {
                        Thread.sleep(10);
                    }
                    else {
                        if(!line.isEmpty()) {
                            try {
                                if(BufferedTcpStream.PrintDebug) {
                                    Logg.debug("Event: {}", line);
                                }
                                RuntimeEvent event = new RuntimeEvent(new JSONObject(line));
                                // Error events are reported through ErrorHandler and are not
                                // forwarded to listeners.
                                if(event.handleAsError()) {
                                    ErrorHandler.handleUncaughtException(event.toException());
                                    continue;
                                }
                                else if(event.getCode() == 6000) {
                                    Logg.trace("Received ping");
                                    lastPing = System.currentTimeMillis();
                                    continue;
                                }
                                // Any exception from parsing, a listener or a progress update
                                // lands in the catch below and is logged as invalid JSON; the loop
                                // continues.
                                sendEventToAllListeners(event);
                            }
                            catch(Exception e) {
                                Logg.warn("Invalid json: {}", line);
                            }
                        }
                    }
                } catch (BreezeRuntimeConnection.BreezeRuntimeDisconnectedException disconnectedException) {
                    // Shared with the reply thread; whichever thread sees the drop first runs the
                    // callbacks and clears the registry.
                    deviceRegistry.signalDisconnect();
                } catch (InterruptedException ignore) {
                }
            }
        }

        public void setCloseServerOnTimeout(boolean closeServerOnTimeout) {
            this.closeServerOnTimeout = closeServerOnTimeout;
        }

        private class RunTimePingChecker extends TimerTask {

            @Override
            public void run() {
                // With pingTimeout 5000, a last ping at t=0 and a check at t=6000 give 6000 >
                // 5000, so the miss is flagged and lastPing moves to 6000. The warning is logged
                // once per miss, because pingReplied is already false on later checks.
                if(System.currentTimeMillis() - lastPing > pingTimeout) {
                    if(pingReplied) {
                        Logg.warn("Ping not received within timeout");
                        pingReplied = false;
                    }
                    lastPing = System.currentTimeMillis();
                    if(showToaster) {
                        showToaster = false;
                    }
                }
                else if(!pingReplied) {
                    pingReplied = true;
                    Logg.trace("Ping received - resetting warning");
                }
            }
        }

        /**
         * Runs before every command and during each wait. After a miss it resets the ping state.
         * With closeServerOnTimeout it also runs all disconnect callbacks, closes and restarts the
         * runtime, and returns true so the waiting command fails with a timeout message. Without
         * that flag the miss is only reset and false is returned.
         */
        public boolean checkForTimeout() {
            if(!pingReplied) {
                lastPing = System.currentTimeMillis();
                pingReplied = true;
                showToaster = true;
                if(closeServerOnTimeout) {
                    Logg.debug("Timeout reaching Breeze Runtime, restarting");
                    deviceRegistry.signalDisconnect();
                    remoteConnection.closeServer();
                    remoteConnection.startRuntime(BreezeProgressImpl.createEmpty());
                    return true;
                }
            }
            return false;
        }

        /**
         * Cancels the ping timer, if any, and interrupts the thread out of its sleep so the loop
         * ends.
         */
        public void close() {
            running = false;
            if(timer != null) {
                timer.cancel();
            }
            interrupt();
        }

    }

}
