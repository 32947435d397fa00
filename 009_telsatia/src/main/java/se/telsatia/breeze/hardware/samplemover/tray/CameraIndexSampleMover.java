/*
 * Configures a remote camera and a companion sample-mover driver whose properties are sent to the
 * backend as command arguments. Setters only fill plain fields on the camera. The inner settings
 * object reads those fields through the outer instance each time getArguments builds a list, so a
 * new value shows up in the next list built. The white reference target file is the exception: it
 * is also pushed to hardware at once when connected. Camera modes are fetched over TcpManager with
 * the same argument list and cached until clearCameraModeList, which the settings panel calls when
 * the camera type changes. The static driver class adds motion limits and a mover type to the
 * sample mover's argument list.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.CalibratedReflectanceTargetList;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class CameraIndexSampleMover extends RemoteCamera<CameraIndexSampleMover.CameraIndexSampleMoverSettings> implements StateCamera, IFramesToAverage, Camera.WhiteReferenceIntensity, Camera.ICameraMode {
    /**
     * Sent as ImageWidth and also used as the row width when the bad pixels are encoded, so
     * changing it changes the BadPixels argument too.
     */
    private int imageWidth = 320;
    private int imageHeight = 1;
    private int warmUpDelay;
    private int preCaptureDelay;
    /**
     * Defaults to 1000 and is sent as MaxSignal whether or not a setter was called.
     */
    private int maxSignal = 1000;
    private boolean dataRange;
    private String wavelengthRange;
    private String mode;
    private String referenceMode;
    /**
     * Both defaults are sent as-is when never set. cameraType also becomes the CameraType that
     * settings use to fetch modes and to store the chosen mode.
     */
    private String motorType = "Tray";
    private String cameraType = "FileReader";

    /**
     * Optional raw data and dark reference files: while either is null, its RawFile or DarkRawFile
     * argument is left out of the list entirely.
     */
    private File rawFile;
    private File darRefFile;
    private int offset;

    private boolean hasShutter = true;

    private boolean hasWhiteReference = true;

    private File whiteRefIntensityFile;

    private int framesToAverage = 1;

    private int initiateAvailableDevicesTime;
    private int initiateModesTime;

    /**
     * Starts from Integer.MAX_VALUE, and its value field is what goes out as MaxFrameRate.
     */
    private FrameRate maxFrameRate = new FrameRate(Integer.MAX_VALUE);
    private int readoutTime;
    private boolean binaryHeader;
    private boolean takeDarkAfterMeasurement;
    /**
     * Sent by enum constant name, so RAW by default. badPixels starts as an empty BadPixels.
     */
    private RawFile.ImageOption imageOption = RawFile.ImageOption.RAW;
    private BadPixels badPixels = new BadPixels();

    public CameraIndexSampleMover(int id) {
        this.setId(id);
    }

    @Override
    public String toString() {
        return "Telsatia Simulator Camera";
    }

    @Override
    public String getXmlNodeName() {
        return "cameraIndexSampleMover";
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(breezeFrame, callback);
    }

    @Override
    public String getDeviceName() {
        return "CameraIndexSampleMover";
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public void setHasShutter(boolean hasShutter) {
        this.hasShutter = hasShutter;
    }

    @Override
    public boolean hasShutter() {
        return hasShutter;
    }

    public void setHasWhiteReference(boolean hasWhiteReference) {
        this.hasWhiteReference = hasWhiteReference;
    }

    @Override
    public boolean hasWhiteReference() {
        return hasWhiteReference;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setWarmUpDelay(int warmUpDelay) {
        this.warmUpDelay = warmUpDelay;
    }

    public void setPreCaptureDelay(int preCaptureDelay) {
        this.preCaptureDelay = preCaptureDelay;
    }

    public void setMaxSignal(int maxSignal) {
        this.maxSignal = maxSignal;
    }

    public void setWavelengthRange(String wavelengthRange) {
        this.wavelengthRange = wavelengthRange;
    }
    public void setDataRange(boolean dataRange) {
        this.dataRange = dataRange;
    }
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setReferenceMode(String referenceMode) {
        this.referenceMode = referenceMode;
    }

    public void setMotorType(String motorType) {
        this.motorType = motorType;
    }

    public void setRawFile(File rawFile) {
        this.rawFile = rawFile;
    }

    public void setDarkRefFile(File darRefFile) {
        this.darRefFile = darRefFile;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setMaxFrameRate(FrameRate maxFrameRate) {
        this.maxFrameRate = maxFrameRate;
    }

    public void setReadoutTime(int readoutTime) {
        this.readoutTime = readoutTime;
    }

    /**
     * Stores the file and bumps the BreezeProperties save index. When the camera is already
     * connected it also sends the ReferenceTargetFile property right away, because the argument
     * list is otherwise only read when it is next built.
     */
    @Override
    public void setWhiteReferenceTargetFile(File whiteRefIntensityFile) {
        this.whiteRefIntensityFile = whiteRefIntensityFile;

        BreezeProperties.getInstance().increaseSaveIndex();

        // Inform already connected hardware
        if (this.isConnected()) {
            TcpManager.getInstance().setCameraProperty(this, "ReferenceTargetFile", FileHelper.getAbsolutePathOrEmpty(whiteRefIntensityFile));
        }
    }

    /**
     * Returns null while no target file is set. Otherwise it reads the file again on every call
     * and picks the reference target matching the current band names, so it reflects edits to the
     * file.
     */
    @Override
    public RtReferenceTarget getReferenceTarget() {
        if (whiteRefIntensityFile != null) {
            return CalibratedReflectanceTargetList.fromTargetFile(whiteRefIntensityFile).getReferenceTarget(getBandNames());
        }
        return null;
    }

    @Override
    public File getWhiteReferenceTargetFile() {
        return whiteRefIntensityFile;
    }

    @Override
    public int getFramesToAverage() {
        return framesToAverage;
    }

    @Override
    public void setFramesToAverage(int frames) {
        this.framesToAverage = frames;
    }

    public void setInitiateAvailableDevicesTime(int initiateAvailableDevicesTime) {
        this.initiateAvailableDevicesTime = initiateAvailableDevicesTime;
    }

    public void setInitiateModesTime(int initiateModesTime) {
        this.initiateModesTime = initiateModesTime;
    }

    public void setBinaryHeader(boolean binaryHeader) {
        this.binaryHeader = binaryHeader;
    }

    public void setImageOption(RawFile.ImageOption imageOption) {
        this.imageOption = imageOption;
    }

    public void setBadPixels(BadPixels badPixels) {
        this.badPixels = badPixels;
    }

    public void setTakeDarkAfterMeasurement(boolean takeDarkAfterMeasurement) {
        this.takeDarkAfterMeasurement = takeDarkAfterMeasurement;
    }

    @Override
    public boolean takeDarkAfterMeasurement() {
        return takeDarkAfterMeasurement;
    }

    /**
     * Delegates to the settings object, which resolves the mode through CameraMode.getCameraMode
     * using this camera and those settings.
     */
    @Override
    public CameraMode getCameraMode() {
        return super.settings.getCameraMode();
    }

    @Override
    public CameraMode.CameraModeInputField createCameraModeField(Hardware.SettingsPanelCallback callback) {
        return new CameraMode.CameraModeInputField("Mode", "modes", callback, settings);
    }

    /**
     * Lets the base class add its entries first, then appends serial number, mode name and
     * temperature. The calibrated target line appears only when a target file is set.
     */
    @Override
    public void add(InformationPanel.InformationList list) {
        super.add(list);

        list.add("Serial no", settings.getSerialNo());

        list.add("Mode", settings.getCameraMode().getName());

        list.add("Temperature", getTemperature().toString());

        if (whiteRefIntensityFile != null) {
            list.add("Calibrated reflectance target", whiteRefIntensityFile.getAbsolutePath());
        }
    }

    @Override
    protected CameraIndexSampleMover.CameraIndexSampleMoverSettings createSettings() {
        return new CameraIndexSampleMoverSettings(this);
    }

    /**
     * A non-static inner class, so every argument it builds reads the live fields of the enclosing
     * camera rather than a copy taken at construction.
     */
    public class CameraIndexSampleMoverSettings extends RemoteCameraTypeSettings implements CameraMode.CameraModeSettings {
        /**
         * Cache of the modes reported by the backend. Null means not fetched yet or cleared.
         */
        private CameraMode.CameraModeList cameraModeList;

        public CameraIndexSampleMoverSettings(CameraIndexSampleMover camera) {
            super(camera);
        }

        /**
         * Listing camera names uses the full argument list, so it sees the same image size, files
         * and type as the other commands.
         */
        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            return getArguments();
        }

        /**
         * Extends the base list in place and returns it. Scalar and boolean fields are always
         * appended. RawFile, DarkRawFile, WavelengthRange, Mode, ReferenceMode and
         * ReferenceTargetFile are appended only when their field is non-null, so a null value is
         * omitted rather than sent.
         */
        @Override
        public List<Command.Argument> getArguments() {
            List<Command.Argument> arguments = super.getArguments();
            arguments.add(new Command.Argument("ImageHeight", CameraIndexSampleMover.this.imageHeight));
            arguments.add(new Command.Argument("ImageWidth", CameraIndexSampleMover.this.imageWidth));
            arguments.add(new Command.Argument("WarmUpDelay", CameraIndexSampleMover.this.warmUpDelay));
            arguments.add(new Command.Argument("PreCaptureDelay", CameraIndexSampleMover.this.preCaptureDelay));
            arguments.add(new Command.Argument("MaxSignal", CameraIndexSampleMover.this.maxSignal));
            arguments.add(new Command.Argument("CameraType", CameraIndexSampleMover.this.cameraType));
            arguments.add(new Command.Argument("Offset", CameraIndexSampleMover.this.offset));
            arguments.add(new Command.Argument("MaxFrameRate", CameraIndexSampleMover.this.maxFrameRate.value));
            arguments.add(new Command.Argument("ReadoutTime", CameraIndexSampleMover.this.readoutTime));
            if (CameraIndexSampleMover.this.rawFile != null) {
                arguments.add(new Command.Argument("RawFile", CameraIndexSampleMover.this.rawFile.getAbsolutePath()));
            }
            if (CameraIndexSampleMover.this.darRefFile != null) {
                arguments.add(new Command.Argument("DarkRawFile", CameraIndexSampleMover.this.darRefFile.getAbsolutePath()));
            }
            if (CameraIndexSampleMover.this.wavelengthRange != null) {
                arguments.add(new Command.Argument("WavelengthRange", CameraIndexSampleMover.this.wavelengthRange));
            }
            arguments.add(new Command.Argument("DataRange", CameraIndexSampleMover.this.dataRange));
            if (CameraIndexSampleMover.this.mode != null) {
                arguments.add(new Command.Argument("Mode", CameraIndexSampleMover.this.mode));
            }
            if (CameraIndexSampleMover.this.referenceMode != null) {
                arguments.add(new Command.Argument("ReferenceMode", CameraIndexSampleMover.this.referenceMode));
            }
            arguments.add(new Command.Argument("MotorType", CameraIndexSampleMover.this.motorType));
            if (CameraIndexSampleMover.this.whiteRefIntensityFile != null) {
                arguments.add(new Command.Argument("ReferenceTargetFile", CameraIndexSampleMover.this.whiteRefIntensityFile.getAbsoluteFile()));
            }
            arguments.add(new Command.Argument("InitiateAvailableDevicesTime", CameraIndexSampleMover.this.initiateAvailableDevicesTime));
            arguments.add(new Command.Argument("InitiateModesTime", CameraIndexSampleMover.this.initiateModesTime));
            arguments.add(new Command.Argument("FramesToAverage", CameraIndexSampleMover.this.framesToAverage));
            arguments.add(new Command.Argument("BinaryHeader", CameraIndexSampleMover.this.binaryHeader));
            arguments.add(new Command.Argument("ImageOption", CameraIndexSampleMover.this.imageOption.name()));
            // Bad pixels are encoded relative to the image width.
            arguments.add(new Command.Argument("BadPixels", CameraIndexSampleMover.this.badPixels.toBadPixelArrayString(CameraIndexSampleMover.this.imageWidth)));
            return arguments;
        }

        /**
         * Builds a fresh CameraType from the current cameraType string on each call, so a
         * setCameraType call affects later mode lookups and mode storage.
         */
        @Override
        public CameraType getCameraType() {
            return new CameraType(CameraIndexSampleMover.this.cameraType);
        }

        /**
         * Fetches once and then returns the cached list on every later call, even if camera fields
         * change. clearCameraModeList must be called to make the next call query TcpManager again.
         */
        @Override
        public CameraMode.CameraModeList listCameraModes() {
            if (cameraModeList == null) {
                cameraModeList = TcpManager.getInstance().getCameraModes(camera, getCameraType(), getListCameraNamesArguments());
            }
            return cameraModeList;
        }

        @Override
        public void clearCameraModeList() {
            cameraModeList = null;
        }

        /**
         * Stores the chosen mode in BreezeProperties keyed by this camera and the current camera
         * type.
         */
        @Override
        public void changeCameraMode(CameraMode modeName) {
            BreezeProperties.getInstance().setCameraMode(camera, getCameraType(), modeName);
        }

        @Override
        public CameraMode getCameraMode() {
            return CameraMode.getCameraMode(camera, this);
        }

    }

    /**
     * Shows the type and mode fields only while the camera is disconnected. When connected, the
     * panel holds just the bottom fill.
     */
    private class SettingsPanel extends JPanel {
        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());

            if (!isConnected()) {
                CameraMode.CameraModeInputField modeField = new CameraMode.CameraModeInputField("Mode", "modes", callback,  settings);
                // On a type change the mode cache is cleared before the mode field reloads.
                // Without the clear, the next listCameraModes call would return the list cached
                // for the previous type.
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, type -> {
                    settings.clearCameraModeList();
                    modeField.reload();
                }));
                InputFieldHelper.addPanel(this, modeField);
            }

            InputFieldHelper.addBottomFillPanel(this);
            setOpaque(false);
        }
    }

    /**
     * Sample-mover driver registered under the device name CameraIndexSampleMover. Its defaults
     * are minimum length 0, maximum length 1000, maximum speed 500 and type "translation".
     */
    public static class CameraIndexSampleMoverDriver extends RemoteSampleMover {
        private LengthValue minLength = new LengthValue(0);
        private LengthValue maxLength = new LengthValue(1000);
        private Speed maxSpeed = new Speed(500);
        private String type = "translation";

        public CameraIndexSampleMoverDriver() {
            super("CameraIndexSampleMover");
        }

        @Override
        protected RemoteSampleMoverSettings createSettings() {
            // Anonymous settings that append MaxSpeedMm, MinLength, MaxLength and Type after the
            // base arguments. It reads the driver's fields each time, so setters apply to the next
            // list built.
            return new RemoteSampleMoverSettings(this) {
                @Override
                public List<Command.Argument> getArguments() {
                    List<Command.Argument> arguments = super.getArguments();
                    arguments.add(new Command.Argument("MaxSpeedMm", CameraIndexSampleMoverDriver.this.maxSpeed.value));
                    arguments.add(new Command.Argument("MinLength", CameraIndexSampleMoverDriver.this.minLength.value));
                    arguments.add(new Command.Argument("MaxLength", CameraIndexSampleMoverDriver.this.maxLength.value));
                    arguments.add(new Command.Argument("Type", CameraIndexSampleMoverDriver.this.type));
                    return arguments;
                }
            };
        }

        @Override
        public String toString() {
            return "Telsatia Simulator Tray";
        }

        @Override
        public String getXmlNodeName() {
            return "cameraIndexSampleMover";
        }

        /**
         * Uses the generic remote sample mover panel, with only the advanced section and fill
         * added.
         */
        @Override
        public JPanel getSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
            RemoteSampleMoverSettingsPanel settingsPanel = new RemoteSampleMoverSettingsPanel(this, callback, false);
            settingsPanel.addAdvancedAndFill(callback);
            return settingsPanel;
        }

        public void setMinLength(LengthValue minLength) {
            this.minLength = minLength;
        }

        /**
         * Unlike the other setters, this one also forwards the new maximum to the settings object
         * through changeMaxLength, besides storing it for the MaxLength argument.
         */
        public void setMaxLength(LengthValue maxLength) {
            this.maxLength = maxLength;
            getSettings().changeMaxLength(maxLength.value);
        }

        public void setMaxSpeed(Speed maxSpeed) {
            this.maxSpeed = maxSpeed;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
