/*
 * Defines the contract every camera type meets: shutter control, sensor geometry, timing, capture
 * with callbacks, and moving capture files into a measurement after a scan. Nested Swing spinner
 * fields edit frame rate, frame period, integration time, frames to average, field of view and
 * offset, writing each change straight to the camera. The rate and time fields share a
 * ConnectedFields list, so a change in one makes the others re-read their camera. A running
 * grabber is stopped around each write and restarted afterwards. Enums for capture type,
 * multi-camera mode, transform algorithm and frame-rate unit parse strings and fall back to a
 * fixed default when nothing matches.
 */
package se.telsatia.breeze.hardware;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.Temperature;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.DeeTeeCamera;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.samplemover.tray.CameraIndexSampleMover;
import se.telsatia.breeze.hardware.tcp.CommandReply;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

/**
 * Read-only getters describe the sensor and its current settings, and setters change them. Default
 * methods give neutral answers that implementations can override.
 */
public interface Camera extends Hardware {

    boolean hasShutter();

    void openShutter();

    void closeShutter();

    boolean isShutterOpened();

    PixelWidth getWidth();

    BandCount getBandCount();

    RgbBands getRgbBands();

    Integer getReadoutTime();

    DataSize getDataSize();

    MaxSignal getMaxSignal();

    BandNames getBandNames();

    FieldOfView getFieldOfView();

    FrameRate getFrameRate();

    FrameRate getMaxFrameRate();

    IntegrationTime getIntegrationTime();

    MeasurementLength getMeasurementLength();

    Temperature getTemperature();

    DrReMatrix getDrReMatrix();

    /**
     * @return true if image is horizontally flipped
     */
    boolean isFlipped();

    /**
     * The callback gets a CaptureControl in each of onStart, onFrame and onError, so it can call
     * stop() from any of them; startCaptureOptions carries only the disableWaits flag.
     */
    void startCapture(FrameCount frameCount, CaptureCallback captureCallback, StartCaptureOptions startCaptureOptions);

    void setFieldOfView(FieldOfView fieldOfView);

    /**
     * @return true if the camera supports change of view
     */
    boolean canChangeView();

    double getWeight();

    void setWeight(double weight);

    boolean isMinimized();

    void setMinimized(boolean minimized);

    void setMeasureLength(MeasurementLength measureLength);

    /**
     * The pixel width alone is not enough, so the field of view is combined with it here.
     */
    default Resolution getResolution() {
        // Resolution need width from field of view to calc correctly
        return new Resolution(getFieldOfView(), getWidth());
    }

    /**
     * Hook for cameras whose speed calculation needs a different resolution; by default it is the
     * same value as getResolution.
     */
    default Resolution getResolutionForSpeedCalculation() {
        return getResolution();
    }

    /**
     * Defaults report no unmet requirement and no failed prerequisite; implementations override
     * them to block or prepare a recording.
     */
    default boolean checkRecordingRequirementsMet() {
        return true;
    }

    default boolean performPrerequisiteAction(BreezeFrame breezeFrame) {
        return true;
    }

    /**
     * Moves the files listed for this camera into the measurement folder, renames them with a
     * running index and records each new path as meta data. For example, id 0 and files {"0" ->
     * "a.raw;;b.raw"} in measurement "m1" give m1_1.raw and m1_2.raw plus properties SourceFile1
     * and SourceFile2. The method returns 2. A missing key, an empty list or only missing files
     * return 0 and save nothing.
     */
    default int postScan(Map<String, String> files, Measurement measurement) {
        // Map keys are the camera id as a decimal string, so camera 0 looks up "0".
        String key = "" + getId();
        // An absent key becomes the empty string, which splits to a single empty entry that the
        // loop skips.
        String captureFiles = files.getOrDefault(key, "");

        int index = 0;

        Logg.debug("Processing post-scan files for cameraId=" + getId() + " with files: '" + captureFiles + "'");
        // String.split drops trailing empty pieces but keeps leading and inner ones such as the
        // one in "a;;b", which is why empty entries are checked below.
        String[] s = captureFiles.split(";");
        for (String file : s) {
            if (file.isEmpty()) {
                continue;
            }
            File srcFile = new File(file);
            if (FileHelper.notExists(srcFile)) {
                Logg.debug("No such file to move: " + srcFile.getAbsolutePath());
                continue;
            }

            // The index grows only after the file is known to exist, so destination names and
            // SourceFile properties stay numbered 1, 2, 3 with no gaps.
            index++;

            // The source file's extension is kept so the moved file keeps its format suffix.
            File dstFile = new File(measurement.getFolder(), measurement.getName() + "_" + index + "." + FileHelper.getFileExtension(srcFile));

            FileHelper.moveFile(srcFile, dstFile);
            measurement.getMetaProperties().addProperty("SourceFile" + index, dstFile.getAbsolutePath());

            Logg.debug("Move source file from " + srcFile.getAbsolutePath() + " to " + dstFile.getAbsolutePath());

        }

        // The measurement is saved only when at least one file was moved and a SourceFile property
        // was added.
        if (index >= 1) {
            measurement.save();
        } else {
            Logg.debug("No post-processing for measurement: " + measurement.getName());
        }

        return index;
    }

    void setFrameRate(FrameRate frameRate);

    void setIntegrationTime(IntegrationTime i);

    boolean useReferencesWhenRecordingWithThisCamera();

    String getXmlNodeName();

    String getDeviceName();

    void preCaptureWarmup();

    void setId(int id);

    int getId();

    LengthValue getOffset();

    String formatType();

    CameraType getCameraType();

    CameraCaptureType getCaptureType();

    FrameCount getHeight();

    boolean isFrameRateAndIntegrationTimeConnected();

    /**
     * Options passed to startCapture; disableWaits is the only flag.
     */
    record StartCaptureOptions(boolean disableWaits) {
    }

    /**
     * Cameras that also keep a white reference target file and the matching reference target.
     */
    interface WhiteReferenceIntensity extends Camera {
        File getWhiteReferenceTargetFile();

        void setWhiteReferenceTargetFile(File f);

        RtReferenceTarget getReferenceTarget();
    }

    interface ICameraMode {
        CameraMode getCameraMode();

        CameraMode.CameraModeInputField createCameraModeField(SettingsPanelCallback sensorsFrame);
    }

    /**
     * Receives capture events from startCapture; onStop has no control argument because capture
     * has already ended.
     */
    interface CaptureCallback {
        void onStart(CaptureControl control);

        void onFrame(FrameStack frames, CaptureControl control);

        void onError(CaptureControl control, Exception e);

        /**
         * Notified when a capture operation has been stopped.
         * Called when there is no more data to capture.
         */
        void onStop();
    }

    interface CaptureControl {
        void stop();
    }

    /**
     * No-op implementation so a caller can subclass it and override only the events it needs.
     */
    class DefaultCaptureCallback implements CaptureCallback {
        @Override
        public void onStart(CaptureControl control) {

        }

        @Override
        public void onFrame(FrameStack frames, CaptureControl control) {

        }

        @Override
        public void onError(CaptureControl control, Exception e) {

        }

        @Override
        public void onStop() {
        }
    }

    /**
     * Both defaults let the user change integration time and frame rate.
     */
    default boolean isIntegrationTimeFixed() {
        return false;
    }

    default boolean isFrameRateFixed() {
        return false;
    }

    /**
     * Whether the field of view is fixed by the camera configuration.
     *
     * @return false by default
     */
    default boolean isFieldOfViewFixed() {
        return false;
    }

    String getFormattedCameraType();

    BadPixels getBadPixels();

    /**
     * By default a dark frame is taken after a measurement only when the camera has a shutter to
     * close.
     */
    default boolean takeDarkAfterMeasurement() {
        return hasShutter();
    }

    /**
     * A null camera gives the plain length with no offset applied; otherwise the camera's offset
     * is added through LengthValue.withOffset.
     */
    static LengthValue withOffset(float input, Camera camera) {
        LengthValue lengthValue = new LengthValue(input);
        if (camera != null) {
            lengthValue = lengthValue.withOffset(camera.getOffset());
        }
        return lengthValue;
    }

    /**
     * Unchecked exception for connection failures; by default it appends a hint about cables and
     * power to the message.
     */
    class FailedToConnectException extends RuntimeException {

        public FailedToConnectException(String message) {
            this(message, true);

        }

        public FailedToConnectException(String message, boolean hint) {
            // The hint follows two newlines so it shows as a separate paragraph under the message.
            super(message + (hint ? "\n\nPlease ensure all cables are firmly attached and the hardware is powered on, then try connecting again" : ""));

        }

        /**
         * The message starts with two newlines, then a "Hardware: " line when object is non-null,
         * then the reply text. The reply is read unconditionally, so it must not be null.
         */
        public static FailedToConnectException create(Object object, CommandReply reply) {

            StringBuilder message = new StringBuilder("\n\n");
            if (object != null) {
                message.append("Hardware: ").append(object).append("\n");
            }

            message.append(reply.getMessage());

            // For reply code 3005 the hint text is not shown in the error message
            if (reply.getCode() == 3005) {
                return new FailedToConnectException(message.toString(), false);
            } else {
                return new FailedToConnectException(message.toString());
            }
        }
    }

    /**
     * Shared list of rate and time fields for one settings view; each field adds itself in its
     * constructor, and after a change every other member re-reads its camera.
     */
    class ConnectedFields extends ArrayList<AbstractRateTimeInputField> {
    }

    /**
     * Base for spinner fields that edit one timing value. Subclasses only write the value to the
     * camera and read it back; onChange handles grabber, alignment, listener and sibling refresh.
     */
    abstract class AbstractRateTimeInputField extends BreezeSpinnerInputPanel {
        /**
         * Called when a camera is modified in any way.
         */
        public interface OnChangeListener {
            void onChange();
        }

        /**
         * Used only to place the maximum-speed warning after a change.
         */
        private final BreezeFrame frame;
        /**
         * May be null, in which case no stop and restart happens around a change.
         */
        private final CameraStreamGrabber grabber;
        private final OnChangeListener onChangeListener;
        private final ConnectedFields connectedFields;
        @Getter
        private Camera camera;

        public AbstractRateTimeInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber, OnChangeListener listener, String name, ConnectedFields connectedFields, float step, float min) {
            // Every rate and time field shares the upper limit 9999999 and the two-row layout;
            // only the label, step and minimum differ.
            super(name, "", min, 9999999f, step, 1, BreezeInputFieldHelper.Format.TwoRows, BreezeSpinner.NumberInputLocation.LEFT, "");
            this.camera = camera;
            this.frame = frame;
            this.grabber = grabber;

            this.onChangeListener = listener;
            this.connectedFields = connectedFields;
            // connectedFields must be non-null here because add is called unconditionally, even
            // though onChange later tests it for null.
            this.connectedFields.add(this);
            // This runs the subclass's setValueFromCamera from inside the base constructor, before
            // the subclass constructor body. Implementations therefore must not rely on state the
            // subclass constructor sets.
            setCamera(camera);
            setName(StringHelper.removeSpace(name.toLowerCase()));
            // The change callback is registered only after the initial value has been loaded, so
            // loading it cannot reach onChange.
            super.addCallback(this::onChange);
        }

        /**
         * Order matters. A running grabber is stopped before the camera is reconfigured and
         * restarted with the new settings. The own value is read back because the camera may not
         * keep the value exactly as written. The siblings then refresh so linked values follow.
         * The listener is notified once before and once after the refresh.
         */
        private void onChange(Double d) {
            // Remembers whether the grabber was running, so only a grabber this method stopped is
            // restarted.
            boolean isRunning = false;
            if (grabber != null) {
                isRunning = grabber.isRunning();
                if (isRunning) {
                    grabber.stop();
                }
            }

            setValueToCamera(camera, d.floatValue());
            // When there are multi-mode cameras, the other cameras are aligned to this one unless
            // expert mode is on.
            if (HardwareRegistry.hasMultiModeCameras()) {
                if (!BreezeProperties.getInstance().isExpertMode()) {
                    Logg.debug("Aligning multiple cameras for camera id " + camera.getId() + " : " + getName() + ":" + d);
                    CameraHelper.alignCameras(camera);
                }
            }
            if (grabber != null && isRunning) {
                grabber.startGrab(camera);
            }

            if (onChangeListener != null) {
                onChangeListener.onChange();
            }

            // firstTime is false here, which makes the integration time field update without the
            // triggering setter.
            setValueFromCamera(camera, false);
            SampleMover.checkForMaxSpeedWarning(frame, getTextArea(), camera);

            if (connectedFields != null) {
                // Frame rate and frame period both read the same camera frame rate, so editing one
                // refreshes the other. Each sibling uses its own camera.
                for (AbstractRateTimeInputField p : connectedFields) {
                    if (p != this) {
                        p.setValueFromCamera(p.getCamera(), false);
                    }
                }
            }
            if (onChangeListener != null) {
                onChangeListener.onChange();
            }
        }


        protected abstract void setValueToCamera(Camera camera, float f);

        protected abstract void setValueFromCamera(Camera camera, boolean firstTime);

        /**
         * A null or disconnected camera disables the field and shows "Camera not connected" in
         * place of a value.
         */
        public void setCamera(Camera camera) {
            this.camera = camera;
            if (camera != null && camera.isConnected()) {
                setValueFromCamera(camera, true);
                setEnabled(true);
            } else {
                setText("Camera not connected");
                setEnabled(false);
            }
        }
    }

    class FrameRateInputField extends AbstractRateTimeInputField {

        public FrameRateInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber, OnChangeListener listener, ConnectedFields connectedFields) {
            // Step 1 and minimum 1 fps.
            super(frame, camera, grabber, listener, "Frame rate (fps)", connectedFields, 1f, 1f);
            setName("framerate");
            setToolTipText("Note: Sample mover speed is calculated from frame rate and field of view.");
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }

        protected void setValueToCamera(Camera camera, float f) {
            // The spinner value is in frames per second and maps directly to a FrameRate.
            camera.setFrameRate(new FrameRate(f));
        }

        protected void setValueFromCamera(Camera camera, boolean firstTime) {
            if (camera.isConnected()) {
                setValue(camera.getFrameRate().value);
            }
        }
    }

    class FramePeriodInputField extends AbstractRateTimeInputField {

        public FramePeriodInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber, OnChangeListener listener, ConnectedFields connectedFields) {
            // Edits the frame rate expressed as a period in μs per frame, with step 100 and
            // minimum 1.
            super(frame, camera, grabber, listener, "Frame period (μs/f)", connectedFields, 100f, 1f);
        }

        protected void setValueToCamera(Camera camera, float f) {
            // Converts the period to a frame rate with FrameRate.fromFramePeriod; it is read back
            // with framePeriodFloat.
            camera.setFrameRate(FrameRate.fromFramePeriod(f));
        }

        protected void setValueFromCamera(Camera camera, boolean firstTime) {
            if (camera.isConnected()) {
                setValue(camera.getFrameRate().framePeriodFloat());
            }
        }
    }

    class IntegrationTimeInputField extends AbstractRateTimeInputField {

        public IntegrationTimeInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber, OnChangeListener listener, ConnectedFields connectedFields) {
            // Minimum 0, unlike the other timing fields, which start at 1.
            super(frame, camera, grabber, listener, "Integration time (μs)", connectedFields, 100f, 0f);
        }

        protected void setValueToCamera(Camera camera, float f) {
            camera.setIntegrationTime(new IntegrationTime(f));
        }

        protected void setValueFromCamera(Camera camera, boolean firstTime) {
            if (camera.isConnected()) {
                // The first load uses setValue; later refreshes from onChange use
                // setValueNoTrigger.
                if (firstTime) {
                    setValue(camera.getIntegrationTime().value);
                } else {
                    setValueNoTrigger(camera.getIntegrationTime().value);
                }
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }
    }

    /**
     * The camera must implement IFramesToAverage; the casts below throw ClassCastException for any
     * other camera.
     */
    class FramesToAverageInputField extends AbstractRateTimeInputField {

        public FramesToAverageInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber, OnChangeListener listener, ConnectedFields connectedFields) {
            super(frame, camera, grabber, listener, "Frames to average", connectedFields, 1f, 1f);
        }

        protected void setValueToCamera(Camera camera, float f) {
            setFrameToAverage(camera, f);
        }

        /**
         * Raises the frame rate in proportion to the averaging factor, clamped to the maximum
         * frame rate. Example: rate 100, current average 2, max 1000 gives maxLoops 10. A request
         * of 8 gives desiredLoops 4, so 400 fps and 8 frames. A request of 30 gives desiredLoops
         * 15, clamped to 10, so 20 frames at 1000 fps.
         */
        public static void setFrameToAverage(Camera camera, float f) {
            float frameRateValue = camera.getFrameRate().value;
            int f2Avg = ((IFramesToAverage) camera).getFramesToAverage();
            FrameRate maxFrameRate = camera.getMaxFrameRate();
            // max number of averages
            int maxLoops = (int) (maxFrameRate.value / frameRateValue);
            // Float division; a current average of 0 gives infinity, which is clamped to maxLoops,
            // and the final count is forced up to 1.
            float desiredLoops = f / f2Avg;

            if (desiredLoops > maxLoops) {
                desiredLoops = maxLoops;
                f = desiredLoops * f2Avg;
            }
            FrameRate fps = new FrameRate(Math.min(maxFrameRate.value, frameRateValue * desiredLoops));
            ((IFramesToAverage) camera).setFramesToAverage((int) Math.max(1, f));
            camera.setFrameRate(fps);
        }

        protected void setValueFromCamera(Camera camera, boolean firstTime) {
            if (camera.isConnected()) {
                setValue(((IFramesToAverage) camera).getFramesToAverage());
            }
        }
    }

    /**
     * Spinner for the field of view in the sample mover's unit; it is enabled only when the camera
     * reports canChangeView.
     */
    class FieldOfViewInputField extends BreezeSpinnerInputPanel {
        private Camera camera;

        public FieldOfViewInputField(BreezeFrame frame, Camera camera, AbstractRateTimeInputField.OnChangeListener listener) {
            super("Field of view (" + HardwareRegistry.getInstance().getSampleMoverUnit() + ")", "", 1f, 9999999f, 1f, 1f, "");
            setName("fieldofview");
            setCamera(camera);
            // The callback reads this.camera, so after setCamera it writes to the new camera,
            // notifies the listener and checks the maximum speed.
            addCallback(f -> {
                this.camera.setFieldOfView(new FieldOfView(f.floatValue()));
                if (listener != null) {
                    listener.onChange();
                }
                SampleMover.checkForMaxSpeedWarning(frame, getTextArea(), this.camera);
            });
        }

        public void setCamera(Camera camera) {
            this.camera = camera;
            if (camera != null && camera.isConnected()) {
                setValue(camera.getFieldOfView().value);
                setEnabled(camera.canChangeView());
            } else {
                setText("Camera not connected");
                setEnabled(false);
            }
        }
    }

    /**
     * Spinner for a remote camera's offset, starting at the stored offset and limited to
     * 0–9999999.
     */
    class OffsetInputField extends BreezeSpinnerInputPanel {

        public OffsetInputField(BreezeFrame frame, RemoteCamera camera, SettingsPanelCallback onChange) {
            this(frame, camera, onChange, BreezeInputFieldHelper.Format.OneRow);
        }

        public OffsetInputField(BreezeFrame frame, RemoteCamera camera, SettingsPanelCallback onChange, BreezeInputFieldHelper.Format format) {
            super("Offset location (" + HardwareRegistry.getInstance().getSampleMoverUnit() + ")", "", 0f, 9999999f, 1f, camera.getOffset().value, format, BreezeSpinner.NumberInputLocation.LEFT, "");
            // In the one-row layout the explanation is shown as usage text; in other layouts it
            // becomes a tooltip.
            if (format == BreezeInputFieldHelper.Format.OneRow) {
                setUsage("Distance offset between camera and sample mover position");
            } else {
                setToolTipText("Distance offset between camera and sample mover position");
            }


            addCallback(d -> {
                float f = d.floatValue();
                // The setting is always stored, but it is sent over TCP only when the camera is
                // connected.
                camera.getSettings().setOffset(f);
                if (camera.isConnected()) {
                    TcpManager.getInstance().setCameraProperty(camera, "Offset", f);
                }
                if (onChange != null) {
                    onChange.reloadInformation();
                }
            });
        }
    }

    /**
     * Branches on Camera and type.
     *
     * @param c Camera to assess
     * @return true if Camera is X-ray sensitive
     */
    static boolean isXray(Camera c) {
        // DeeTee cameras always count as X-ray. A simulator counts only when it is connected, has
        // exactly 2 bands and has a positive baseline offset; any other camera does not.
        if (c instanceof DeeTeeCamera) {
            return true;
        } else if (c instanceof TelsatiaSimulatorCamera) {
            TelsatiaSimulatorCamera sc = (TelsatiaSimulatorCamera) c;
            if (c.isConnected() && c.getBandCount().value == 2) {
                float f = sc.getSettings().getBaseLineOffset();
                return f > 0;
            }
        }
        return false;
    }

    default boolean isRgb() {
        // RGB means exactly 3 bands with an 8-bit maximum signal of 255.
        return getBandCount().value == 3 && getMaxSignal().value == 255;
    }

    enum CameraCaptureType {
        /**
         * Line scan is continuous; snapshot and line scan burst use a frame count, as
         * useFrameCount shows.
         */
        Snapshot("Snapshot scan"), Linescan("Line scan (Push-broom)"), LineScanBurst("Line scan burst (Push-broom)");

        private final String description;

        CameraCaptureType(String description) {
            this.description = description;
        }

        public boolean isPushbroom() {
            return equals(Linescan) || equals(LineScanBurst);
        }

        public boolean isSnapshot() {
            return equals(Snapshot);
        }

        public boolean useFrameCount() {
            return equals(Snapshot) || equals(LineScanBurst);
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Matches the exact constant name, case-sensitive, and not the description; a null or
         * unknown string returns Linescan.
         */
        public static CameraCaptureType parse(String s) {
            for (CameraCaptureType value : CameraCaptureType.values()) {
                if (value.name().equals(s)) {
                    return value;
                }
            }

            return Linescan;
        }
    }

    /**
     * Defines how to handle multiple cameras in merging undistorted images
     */
    enum MultiCameraMode {
        /**
         * Parsing is case-insensitive on the constant name and falls back to SeparateFiles.
         * isMulti is true for every mode except Single, including SeparateFiles.
         */
        Parallel, ScaleUp, ScaleDown, Single, SeparateFiles;

        public static MultiCameraMode parse(String s) {

            for (MultiCameraMode value : MultiCameraMode.values()) {
                if (value.name().equalsIgnoreCase(s)) {
                    return value;
                }
            }
            return defaultValue();
        }

        public static MultiCameraMode defaultValue() {
            return SeparateFiles;
        }

        public boolean isScale() {
            return equals(ScaleUp) || equals(ScaleDown);
        }

        public boolean isMulti() {
            return !isSingle();
        }

        public boolean isSingle() {
            return equals(Single);
        }

        @Override
        public String toString() {
            return StringHelper.formatLabel(name());
        }

        /**
         * The index is 0 for settings built from a mode alone.
         */
        public MultiCameraSetting toSetting() {
            return new MultiCameraSetting(this, 0);
        }

        public static String getDescription(MultiCameraMode mode) {
            return switch (mode) {
                case Parallel -> "Data from identical cameras mounted side by side are merged along the x-direction resulting in a wider image.";
                case ScaleUp -> "Data is scaled up to the highest camera resolution before merging.";
                case ScaleDown -> "Data is scaled down to the lowest camera resolution before merging.";
                case Single -> "The single selected camera is used.";
                case SeparateFiles -> "Data is recorded separately for each camera without merging.";
            };
        }

        /**
         * True for exactly one pair, SeparateFiles with MergeSeparateFiles; every other
         * combination, including MergeSeparateFilesHySpex, returns false.
         */
        public boolean support(TransformAlgorithm transformAlgorithm) {
            if (equals(MultiCameraMode.SeparateFiles) && transformAlgorithm.equals(TransformAlgorithm.MergeSeparateFiles)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The index only appears in toString for Single, as the mode label followed by "_" and the
     * index. equals and hashCode still compare the index for every mode.
     */
    record MultiCameraSetting(MultiCameraMode mode, int index) {

        public static MultiCameraSetting parse(String s, int index) {
            return new MultiCameraSetting(MultiCameraMode.parse(s), index);
        }

        @Override
        public String toString() {
            if (mode().isSingle()) {
                return mode() + "_" + index();
            }
            return mode().toString();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof MultiCameraSetting) {
                var e = (MultiCameraSetting) o;
                return index == e.index && mode == e.mode;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, index);
        }
    }

    /**
     * Image transforms and realignment algorithms used when merging images from multiple cameras
     */
    enum TransformAlgorithm {
        /**
         * Display names are returned by toString, while parse matches constant names. For example,
         * PixelMask shows as "Mask pixels" but parses only from "PixelMask", in any letter case.
         */
        CompressReferences("Compress references"),
        PixelMask("Mask pixels"),
        RotateLeft("Rotate left"),
        RotateRight("Rotate right"),
        Smooth("Smooth"),
        SpectrumMask("Mask wavelength"),
        SpectrumCrop("Crop wavelength"),
        None("None"),
        SurfAndRansac("SURF and RANSAC with detector jump adjustment"),
        SiftAndRansac("SIFT and RANSAC with detector jump adjustment"),
        OrbAndRansac("ORB and RANSAC with detector jump adjustment"),
        ContourCentroids("Contours-based alignment using centroid with detector jump adjustment"),
        DetectorJump("Detector jump adjustment only"),
        MergeSeparateFiles("Merge separated files"),
        MergeSeparateFilesHySpex("Merge separated files using HySpex laser profiler");

        private final String name;

        TransformAlgorithm(String name) {
            this.name = name;
        }

        /**
         * Scale modes accept only the merge realignment list. SeparateFiles accepts only the two
         * merge-file algorithms. Parallel and Single accept every algorithm.
         */
        public boolean validForCameraMode(MultiCameraMode cameraMode) {
            if (cameraMode.isScale()) {
                for (TransformAlgorithm e : getMergeRealignmentAlgorithms()) {
                    if (this.equals(e)) {
                        return true;
                    }
                }
                return false;
            } else if (cameraMode.equals(MultiCameraMode.SeparateFiles)) {
                return equals(MergeSeparateFiles) || equals(MergeSeparateFilesHySpex);
            } else
                return true;
        }

        /**
         * A null or unknown name returns None.
         */
        public static TransformAlgorithm parse(String s) {
            for (TransformAlgorithm value : TransformAlgorithm.values()) {
                if (value.name().equalsIgnoreCase(s)) {
                    return value;
                }
            }
            return defaultValue();
        }

        public static TransformAlgorithm[] getMergeRealignmentAlgorithms() {
            // A new array is built on each call, so callers may modify it.
            return new TransformAlgorithm[]{None, SurfAndRansac, SiftAndRansac, OrbAndRansac, ContourCentroids, DetectorJump};
        }

        public static TransformAlgorithm defaultValue() {
            return None;
        }

        /**
         * These have entry fields for parameterization
         */
        public boolean hasOptions() {
            // This set matches the cases handled by the option getter, setter and help string
            // below.
            return equals(SurfAndRansac) || equals(SiftAndRansac) || equals(OrbAndRansac) || equals(ContourCentroids);
        }

        @Override
        public String toString() {
            return name;
        }

        public static String getAlgorithmOptions(TransformAlgorithm transformAlgorithm) {
            // Algorithms without options get the empty string.
            String res = "";
            switch (transformAlgorithm) {
                case SurfAndRansac -> res = BreezeProperties.getInstance().getMultiCameraSurfRealignmentOptions();
                case SiftAndRansac -> res = BreezeProperties.getInstance().getMultiCameraSiftRealignmentOptions();
                case OrbAndRansac -> res = BreezeProperties.getInstance().getMultiCameraOrbRealignmentOptions();
                case ContourCentroids -> res = BreezeProperties.getInstance().getMultiCameraContourRealignmentOptions();
            }
            return res;
        }

        public static void setAlgorithmOptions(TransformAlgorithm transformAlgorithm, String value) {
            switch (transformAlgorithm) {
                case SurfAndRansac -> BreezeProperties.getInstance().setMultiCameraSurfRealignmentOptions(value);
                case SiftAndRansac -> BreezeProperties.getInstance().setMultiCameraSiftRealignmentOptions(value);
                case OrbAndRansac -> BreezeProperties.getInstance().setMultiCameraOrbRealignmentOptions(value);
                case ContourCentroids -> BreezeProperties.getInstance().setMultiCameraContourRealignmentOptions(value);
                // Any algorithm outside the four with options throws, so callers should check
                // hasOptions first.
                default -> throw new RuntimeException("Not implemented");
            }
        }

        public static String getAlgorithmOptionsHelpString(TransformAlgorithm transformAlgorithm) {
            String res = "";
            switch (transformAlgorithm) {
                // Help texts list the parameter names separated by semicolons.
                case SurfAndRansac -> res = "hessianThreshold;nOctaves;nOctaveLayers";
                case SiftAndRansac -> res = "nFeatures;nOctaveLayers;contrastThreshold;edgeThreshold;sigma";
                case OrbAndRansac ->
                        res = "nFeatures;scaleFactor;nLevels;edgeThreshold;firstLevel;wtaK;patchSize;fastThreshold";
                case ContourCentroids -> res = "preprocess1;preprocess2;...;preprocessN";
            }
            return res;
        }
    }

    enum FpsUnit {
        framePeriod, framesPerSecond;

        public static FpsUnit parse(String s) {
            for (FpsUnit value : FpsUnit.values()) {
                if (value.name().equalsIgnoreCase(s)) {
                    return value;
                }
            }
            // A null or unknown string falls back to framePeriod.
            return framePeriod;
        }
    }

    static String getCameraTypeName(Camera camera) {
        // camera.toString() is evaluated before the null check in the other overload, so this
        // variant needs a non-null camera.
        return getCameraTypeName(camera, camera.toString());
    }

    static String getCameraTypeName(Camera camera, String fallback) {
        if (camera != null) {
            String fname = camera.getFormattedCameraType();
            // Only the "FileReader" type gets a readable name. A simulator uses its custom type
            // name, or "Simulator camera" when that is empty; any other reader is "File reader".
            // With a second camera the id is appended one-based, so id 0 becomes "(1)".
            if (fname.equals("FileReader")) {
                String r = "File reader";
                if (camera instanceof TelsatiaSimulatorCamera sc) {
                    String s = sc.getSettings().getCustomCameraTypeName();
                    if (StringHelper.isNullOrEmpty(s)) {
                        r = "Simulator camera";
                    } else {
                        r = s;
                    }
                }
                if (HardwareRegistry.hasSecondCamera()) {
                    r += " (" + (camera.getId() + 1) + ")";
                }
                return r;
            } else {
                return fname;
            }
        }
        // A null camera returns the caller's fallback.
        return fallback;
    }

    /**
     * @return true if connected
     */
    static boolean connected(Camera camera) {
        return (camera != null && camera.isConnected());
    }

    class MirrorLineInputField extends BreezeCheckBoxInputField {

        public MirrorLineInputField(RemoteCameraTypeSettings settings) {
            // The checkbox starts from the flip-pixels setting and writes each toggle back through
            // setFlipPixels.
            super("Mirror line", settings.isFlipPixels(), settings::setFlipPixels);
        }
    }

    /**
     * HySpex, HySpex laser profiler or test camera
     *
     * @param camera Camera
     * @return true if HySpex, HySpex laser profiler or test camera
     */
    static boolean isHySpexOrTest(Camera camera) {
        // Also true for any CameraIndexSampleMover instance.
        return camera instanceof HySpexCamera || camera instanceof CameraIndexSampleMover;
    }

    default SpectralReference.DarkReference getDarkReference() {
        // Both reference lookups delegate to ReferenceHelper with this camera.
        return ReferenceHelper.getDarkReference(this);
    }

    default SpectralReference.WhiteReference getWhiteReference() {
        return ReferenceHelper.getWhiteReference(this);
    }

    default boolean isTemperature() {
        // By default a camera is treated as reporting a temperature.
        return true;
    }
}
