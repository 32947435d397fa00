/*
 * Builds a simulated multi-camera hardware setup from raw image files in one directory, then
 * registers it with the hardware registry. The constructor parses the arguments, prepares a test
 * workspace, applies default properties when the workspace is deleted, and then calls
 * createImageSetup. createImageSetup reads the VNIR and SWIR raw headers, configures the first
 * camera, an optional second camera and any further ones, and finally a sample mover whose travel
 * limits come from the headers' frame counts. All steps share state through the HardwareRegistry
 * and BreezeProperties singletons, so the camera count must be stored before createImageSetup
 * reads it.
 */
package se.telsatia.breeze;

import java.io.File;
import java.util.ArrayList;

import se.telsatia.breeze.Breeze.CommandLineBreezeArgs;
import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.Time.Seconds;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.MeasurementLength.LengthUnit;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Camera.MultiCameraMode;
import se.telsatia.breeze.hardware.Camera.TransformAlgorithm;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeHelper;
import se.telsatia.breeze.hardware.samplemover.tray.CameraIndexSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.CameraIndexSampleMover.CameraIndexSampleMoverDriver;

public class BreezeMultiSimulator {

    public BreezeMultiSimulator(CommandLineBreezeArgs cmd) {

        // The raw arguments are parsed again into the subclass so the deleteWorkspace flag can be
        // read.
        final MultiSimulatorCommandLineArgs args = new MultiSimulatorCommandLineArgs(cmd.getArgs());

        WorkspaceManager.getInstance().SKIP_STORING_EVINCE_INI_FOR_UNIT_TEST = false;
        // deleteWorkspace defaults to true, so the workspace starts fresh unless the flag is
        // turned off.
        WorkspaceManager workspaceManager = WorkspaceManager.setupTestWorkspace(args.isDeleteWorkspace(), true);
        SettingsManager.getInstance().setCurrentWorkspace(workspaceManager.getCurrentOrDefaultWorkspaceFile());

        // createImageSetup reads this count back from BreezeProperties to decide whether a second
        // camera and further cameras are created.
        BreezeProperties.getInstance().setNumberOfCameras(cmd.getNumberOfCameras());
        
        // These defaults are written only for a fresh workspace; when the workspace is kept, none
        // of these properties are touched here.
        if (args.isDeleteWorkspace()) {
            BreezeProperties.getInstance().setBreezeRuntimeExeFile(BreezeRuntimeHelper.getBreezeRuntimePathForTest());
            BreezeProperties.getInstance().setShowTerminalWindow(true);
            BreezeProperties.getInstance().setShowWelcomeMessage(false);
            BreezeProperties.getInstance().setWhiteReferenceFrames(new FrameCount(200));
            BreezeProperties.getInstance().setShowNotificationOnMeasurements(true);
            BreezeProperties.getInstance().setVisualisationDirection("horizontal");
            BreezeProperties.getInstance().setFrameRateDisplayMode(Camera.FpsUnit.framesPerSecond);
        }
        
        final HardwareRegistry registry = HardwareRegistry.getInstance();
        // Camera index 0 must be registered before createImageSetup, which fetches it with
        // getFirstCamera and casts it to CameraIndexSampleMover.
        registry.switchToCamera(new CameraIndexSampleMover(0));
        final CameraIndexSampleMover example = createImageSetup(cmd);
        registry.getAvailableCameras(0);
        // Only the first (VNIR) camera's string form is put in the available-camera list.
        final ArrayList<String> list = new ArrayList<>();
        list.add(example.toString());
        registry.setAvailableCamera(list);
    }

    /**
     * Configures camera 0 as VNIR, camera 1 as SWIR when there are at least two cameras, and every
     * further index as another SWIR, then sets up the sample mover. Returns the VNIR camera.
     */
    public static CameraIndexSampleMover createImageSetup(CommandLineBreezeArgs cmd) {
        HardwareRegistry registry = HardwareRegistry.getInstance();

        final RawFile.ImageOption imageOption = RawFile.ImageOption.RAW;

        // Both timings are given in seconds and stored in milliseconds; a missing option gives 0
        // ms.
        final int initiateAvailableDevices = new Seconds(cmd.getInt("initiateAvailableDevicesTime", 0)).toMsInt();
        final int initiateModes = new Seconds(cmd.getInt("initiateModesTime", 0)).toMsInt();
        boolean hasWhiteReference = cmd.hasWhiteReference();
        boolean hasShutter = cmd.hasShutter();

        // The directory must hold whiteFocusDataVNIR.raw, whiteFocusDataSWIR.raw, darkrefVNIR.raw
        // and darkrefSWIR.raw, and may also hold reference_target.txt.
        final File simulationFileDir = new File(cmd.getMultiSimulatorPath());

        RawFileImpl vnirImage = new RawFileImpl(new File(simulationFileDir, "whiteFocusDataVNIR.raw"));
        RawHeader vnirHeader = vnirImage.header();
        // The scan length is the frame count minus 100, in mm. For example, 600 frames gives 500
        // mm.
        final MeasurementLength measureLengthVNIR = new MeasurementLength(vnirHeader.frameCount().value-100, LengthUnit.mm);

        // A width above 1000 pixels selects the wider type names and a 400 fps maximum frame rate
        // on the first two cameras.
        final boolean isWideSensor = vnirHeader.pixelWidth().value > 1000;

        final CameraIndexSampleMover vnirSampleMover = (CameraIndexSampleMover) HardwareRegistry.getInstance().getFirstCamera();
        vnirSampleMover.setCameraType(isWideSensor ? "VNIR-1800": "VNIR");
        vnirSampleMover.setFrameRate(new FrameRate(400));
        vnirSampleMover.setWarmUpDelay(0);
        vnirSampleMover.setInitiateAvailableDevicesTime(initiateAvailableDevices);
        vnirSampleMover.setInitiateModesTime(initiateModes);
        vnirSampleMover.setPreCaptureDelay(0);
        vnirSampleMover.setHasWhiteReference(hasWhiteReference);
        vnirSampleMover.setHasShutter(hasShutter);
        vnirSampleMover.setFramesToAverage(1);
        vnirSampleMover.setBinaryHeader(true);
        vnirSampleMover.setTakeDarkAfterMeasurement(true);
        vnirSampleMover.setFieldOfView(new FieldOfView(vnirHeader.pixelWidth().value));
        vnirSampleMover.setRawFile(vnirImage.file());
        vnirSampleMover.setDarkRefFile(new File(simulationFileDir, "darkrefVNIR.raw"));
        vnirSampleMover.setMeasureLength(measureLengthVNIR);
        vnirSampleMover.setReadoutTime(2);
        if (isWideSensor) {
            vnirSampleMover.setMaxFrameRate(new FrameRate(400));
        }
        vnirSampleMover.setImageOption(imageOption);
        // Bad pixels are parsed against this sensor's own width and band count.
        vnirSampleMover.setBadPixels(BadPixels.fromString(cmd.getBadPixels(), vnirHeader.pixelWidth().value, vnirHeader.bandCount().value));
        registry.getCameraList(0).add(vnirSampleMover);
        
        // The reference target is optional and is attached only when the file exists.
        final File wrtFile = new File(simulationFileDir, "reference_target.txt");
        if (wrtFile.exists()) {
            vnirSampleMover.setWhiteReferenceTargetFile(wrtFile);
        }
        
        // The SWIR header is read even with a single camera, because measureLengthSWIR also feeds
        // the sample mover's first max length.
        RawFileImpl swirImage = new RawFileImpl(new File(simulationFileDir, "whiteFocusDataSWIR.raw"));
        final RawHeader swirHeader = swirImage.header();
        
        MeasurementLength measureLengthSWIR = new MeasurementLength(swirHeader.frameCount().value-100, LengthUnit.mm);
        
        if (BreezeProperties.getInstance().getNumberOfCameras() > 1) {
            HardwareRegistry.getInstance().switchToCamera(new CameraIndexSampleMover(1), 1);
            final CameraIndexSampleMover secondCam = (CameraIndexSampleMover) HardwareRegistry.getInstance().getSecondCamera();
            secondCam.setCameraType(isWideSensor ? "SWIR-384" : "SWIR");
            secondCam.setId(1);
            BreezeProperties.getInstance().setMultiCameraSetting(MultiCameraMode.SeparateFiles.toSetting());
            BreezeProperties.getInstance().setMultiCameraRealignAlgorithm(TransformAlgorithm.None);
            // The offset is stored both on the camera (as an int) and on its settings (as a
            // float).
            secondCam.setOffset((int) 30);
            secondCam.getSettings().setOffset((float) 30);
            secondCam.setWarmUpDelay(0);
            secondCam.setPreCaptureDelay(0);
            secondCam.setHasWhiteReference(hasWhiteReference);
            secondCam.setHasShutter(hasShutter);
            secondCam.setFramesToAverage(1);
            secondCam.setBinaryHeader(true);
            secondCam.setTakeDarkAfterMeasurement(true);
            // The field of view uses the VNIR width, not the SWIR width.
            secondCam.setFieldOfView(new FieldOfView(vnirHeader.pixelWidth().value));
            secondCam.setRawFile(swirImage.file());
            secondCam.setDarkRefFile(new File(simulationFileDir, "darkrefSWIR.raw"));
            secondCam.setMeasureLength(measureLengthSWIR);
            // The frame rate is scaled by the width ratio: 400 / (vnirWidth / swirWidth). For 1800
            // and 384 pixels this is 400 / 4.6875 ≈ 85.3 fps. The float casts matter, since
            // integer division would give 1800/384 = 4 and a rate of 100.
            secondCam.setFrameRate(new FrameRate(400f / ((float)vnirHeader.pixelWidth().value / (float)swirHeader.pixelWidth().value)));
            secondCam.setReadoutTime(200);
            if (isWideSensor) {
                secondCam.setMaxFrameRate(new FrameRate(400));
            }
            secondCam.setImageOption(imageOption);
            secondCam.setBadPixels(BadPixels.fromString(cmd.getBadPixels(), swirHeader.pixelWidth().value, swirHeader.bandCount().value));
            registry.getCameraList(1).add(secondCam);
            if (wrtFile.exists()) {
                secondCam.setWhiteReferenceTargetFile(wrtFile);
            }
        }

        // Indices 2 and up reuse the SWIR files and get type names such as "SWIR_2". Only the
        // settings listed in this loop are applied to them.
        for (int cameraIndex = 2; cameraIndex < BreezeProperties.getInstance().getNumberOfCameras(); cameraIndex++) {
            HardwareRegistry.getInstance().switchToCamera(new CameraIndexSampleMover(cameraIndex), cameraIndex);
            final CameraIndexSampleMover thirdCam = (CameraIndexSampleMover) HardwareRegistry.getInstance().getCamera(cameraIndex);
            thirdCam.setCameraType("SWIR_"+cameraIndex);
            thirdCam.setId(cameraIndex);
            BreezeProperties.getInstance().setMultiCameraSetting(MultiCameraMode.SeparateFiles.toSetting());
            thirdCam.setOffset((int) 30);
            thirdCam.getSettings().setOffset((float) 30);
            thirdCam.setWarmUpDelay(0);
            thirdCam.setPreCaptureDelay(0);
            thirdCam.setHasWhiteReference(hasWhiteReference);
            thirdCam.setHasShutter(hasShutter);

            
            // The header is read again from the same SWIR file on each pass, so its width equals
            // swirHeader's and the frame rate matches the second camera's.
            RawHeader rawHeader = new RawFileImpl(new File(simulationFileDir, "whiteFocusDataSWIR.raw")).header();
            MeasurementLength measureLength = new MeasurementLength(swirHeader.frameCount().value-100, LengthUnit.mm);
            
            thirdCam.setFieldOfView(new FieldOfView(vnirHeader.pixelWidth().value));
            thirdCam.setRawFile(swirImage.file());
            thirdCam.setDarkRefFile(new File(simulationFileDir, "darkrefSWIR.raw"));
            thirdCam.setMeasureLength(measureLength);
            thirdCam.setFrameRate(new FrameRate(400f / ((float)vnirHeader.pixelWidth().value / (float)rawHeader.pixelWidth().value)));
            HardwareRegistry.getInstance().getCameraList(cameraIndex).add(thirdCam);
            
            if (wrtFile.exists()) {
                thirdCam.setWhiteReferenceTargetFile(wrtFile);
            }
        }
        
        HardwareRegistry.getInstance().switchToSampleMover(new CameraIndexSampleMoverDriver());
        final CameraIndexSampleMoverDriver sampleMover = (CameraIndexSampleMoverDriver) HardwareRegistry.getInstance().getSampleMover();
        sampleMover.setMaxSpeed(new Speed(2000));
        sampleMover.setMaxLength(new LengthValue(100 + Math.max(measureLengthVNIR.value, measureLengthSWIR.value)));

        // The motor type is compared case-insensitively; any value other than "rotation" gives
        // translation.
        if (cmd.getMotortype().equalsIgnoreCase("rotation")) {
            sampleMover.setType("rotation");
            // Rotation travel is made symmetric: with a max of 600, the min becomes -600.
            sampleMover.setMinLength(new LengthValue(-sampleMover.maxLength().value));
        }
        else {
            sampleMover.setType("translation");
        }
        sampleMover.getSettings().changeMovementSpeed(1000f);
        sampleMover.getSettings().changeFocusLocation(65f);
        sampleMover.getSettings().changeWhiteRefLocation(10f);
        sampleMover.getSettings().changeWhiteRefScanLength(20f);
        // These settings must be in place before the next line, which reads scanStartLocation.
        sampleMover.getSettings().changeScanStartLocation(100f);
        // The final max length is scan start + VNIR length + 30. With the start just set to 100
        // and a VNIR length of 500, this gives 630.
        sampleMover.setMaxLength(new LengthValue(sampleMover.getSettings().scanStartLocation() + (float) measureLengthVNIR.value + 30f));
        

        HardwareRegistry.getInstance().getSampleMoverList().add(sampleMover);
        

        // The constructor uses the returned VNIR camera to fill the available-camera list.
        return vnirSampleMover;
    }

    /**
     * Adds the deleteWorkspace flag, which defaults to true when absent.
     */
    public static class MultiSimulatorCommandLineArgs extends CommandLineBreezeArgs {

        public MultiSimulatorCommandLineArgs(String[] args) {
            super(args);
        }

        public boolean isDeleteWorkspace() {
            return parser.getFlag("deleteWorkspace", true);
        }
    }
}
