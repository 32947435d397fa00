/*
 * Builds a simulated multi-camera rig from raw files in a directory named on the command line. The
 * constructor prepares a test workspace and global settings, then fills camera slots through
 * createImageSetup. createImageSetup reads the VNIR and SWIR raw headers, configures one camera
 * per slot in the hardware registry, and adds a rotation sample mover sized from the frame counts.
 * All state is shared through the WorkspaceManager, BreezeProperties and HardwareRegistry
 * singletons. The number of cameras must be set before createImageSetup runs, since that count
 * decides how many slots it fills.
 */
package se.telsatia.breeze;

import java.io.File;
import java.util.ArrayList;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeHelper;
import se.telsatia.breeze.hardware.samplemover.tray.CameraIndexSampleMover;

/**
 * Simulates a VNIR and SWIR camera setup from raw files when no actual device is present
 */
public class BreezeDualSimulator {

    /**
     * The order matters here: the properties, above all the camera count, must be set before
     * createImageSetup reads them, and the first camera slot must exist before it is cast.
     */
    public BreezeDualSimulator(Breeze.CommandLineBreezeArgs commandLineArgs) {
        // The same raw argument array is parsed a second time by the subclass below, only to read
        // the deleteWorkspace flag.
        DualSimulatorCommandLineArgs dualSimulatorArgs = new DualSimulatorCommandLineArgs(commandLineArgs.getArgs());

        WorkspaceManager.getInstance().SKIP_STORING_EVINCE_INI_FOR_UNIT_TEST = false;
        WorkspaceManager.setupTestWorkspace(dualSimulatorArgs.isDeleteWorkspace(), true);

        // With two cameras, createImageSetup fills slots 0 and 1, and its loop for extra cameras,
        // which starts at index 2, runs zero times.
        BreezeProperties.getInstance().setNumberOfCameras(2);
        BreezeProperties.getInstance().setBreezeRuntimeExeFile(BreezeRuntimeHelper.getBreezeRuntimePathForTest());

        // Show terminal output window and hide welcome message.
        BreezeProperties.getInstance().setShowTerminalWindow(true);
        BreezeProperties.getInstance().setShowWelcomeMessage(false);

        BreezeProperties.getInstance().setWhiteReferenceFrames(new FrameCount(200));
        BreezeProperties.getInstance().setShowNotificationOnMeasurements(false);

        BreezeProperties.getInstance().setVisualisationDirection("horizontal");

        // Makes sure a first camera exists for createImageSetup
        HardwareRegistry.getInstance().switchToCamera(new CameraIndexSampleMover(0));

        // createImageSetup casts getFirstCamera() to CameraIndexSampleMover, so the slot switched
        // in just above must already hold that type.
        CameraIndexSampleMover vnirCamera = createImageSetup(commandLineArgs);

        HardwareRegistry.getInstance().getAvailableCameras(0);
        // The available-camera list is replaced by one holding only the string form of the VNIR
        // camera returned by createImageSetup.
        ArrayList<String> availableCameras = new ArrayList<>();
        availableCameras.add(vnirCamera.toString());
        HardwareRegistry.getInstance().setAvailableCamera(availableCameras);
    }
    
    public static CameraIndexSampleMover createImageSetup(Breeze.CommandLineBreezeArgs commandLineArgs) {
        HardwareRegistry instance = HardwareRegistry.getInstance();
        // The offset applies only to cameras after the first. The frame rate of 400 is the VNIR
        // rate and the base for the SWIR rates. scanStartLocation is subtracted from each frame
        // count and reused as the mover's scan start.
        int offset = 30;
        int frameRate = 400;
        int scanStartLocation = 100;

        boolean hasWhiteReference = commandLineArgs.hasWhiteReference();
        boolean hasShutter = commandLineArgs.hasShutter();

        File dualSimulatorPath = new File(commandLineArgs.getDualSimulatorPath());
        // Dynamic camera/samplemover setup takes place here
        RawFileImpl vnirRawFile = new RawFileImpl(new File(dualSimulatorPath, "whiteFocusDataVNIR.raw"));
        RawHeader header = vnirRawFile.header();
        // Measure length in mm is the raw frame count minus scanStartLocation, so 1100 frames
        // gives 1000 mm. A file with fewer than 100 frames would give a negative length.
        MeasurementLength vnirMeasureLength =
            new MeasurementLength(header.frameCount().value - scanStartLocation, MeasurementLength.LengthUnit.mm);

        // A VNIR width above 1000 pixels selects the "-1800"/"-384" camera types and the extra
        // readout time and max frame rate settings for both cameras.
        boolean isHyspex = header.pixelWidth().value > 1000;

        final CameraIndexSampleMover vnirFirstCamera = (CameraIndexSampleMover)instance.getFirstCamera();
        vnirFirstCamera.setCameraType(isHyspex ? "VNIR-1800" : "VNIR");
        vnirFirstCamera.setFrameRate(new FrameRate(frameRate));
        vnirFirstCamera.setWarmUpDelay(0);
        vnirFirstCamera.setPreCaptureDelay(0);
        vnirFirstCamera.setHasWhiteReference(hasWhiteReference);
        vnirFirstCamera.setHasShutter(hasShutter);
        vnirFirstCamera.setFramesToAverage(1);
        vnirFirstCamera.setFieldOfView(new FieldOfView(header.pixelWidth().value));
        vnirFirstCamera.setRawFile(vnirRawFile.file());
        vnirFirstCamera.setDarkRefFile(new File(dualSimulatorPath, "darkrefVNIR.raw"));
        vnirFirstCamera.setMeasureLength(vnirMeasureLength);
        if (isHyspex) {
            vnirFirstCamera.setReadoutTime(2);
            vnirFirstCamera.setMaxFrameRate(new FrameRate(frameRate));
        }

        instance.getCameraList(0).add(vnirFirstCamera);

        // The reference target file is optional and is attached to each camera only when it exists
        // in the simulator directory.
        File refTargetFile = new File(dualSimulatorPath, "reference_target.txt");
        if (refTargetFile.exists()) {
            vnirFirstCamera.setWhiteReferenceTargetFile(refTargetFile);
        }

        // The SWIR header is read even when only one camera is configured, because
        // swirMeasureLength also sets the mover's first max length below.
        RawFileImpl swirRawFile = new RawFileImpl(new File(dualSimulatorPath, "whiteFocusDataSWIR.raw"));
        RawHeader secondHeader = swirRawFile.header();
        MeasurementLength swirMeasureLength =
            new MeasurementLength(secondHeader.frameCount().value - scanStartLocation, MeasurementLength.LengthUnit.mm);

        if (BreezeProperties.getInstance().getNumberOfCameras() > 1) {
            instance.switchToCamera(new CameraIndexSampleMover(1), 1);

            CameraIndexSampleMover swirSecondCamera = (CameraIndexSampleMover)instance.getSecondCamera();
            swirSecondCamera.setCameraType(isHyspex ? "SWIR-384" : "SWIR");

            swirSecondCamera.setId(1);

            BreezeProperties.getInstance().setMultiCameraSetting(Camera.MultiCameraMode.SeparateFiles.toSetting());
            BreezeProperties.getInstance().setMultiCameraRealignAlgorithm(Camera.TransformAlgorithm.None);

            swirSecondCamera.setOffset(offset);
            swirSecondCamera.getSettings().setOffset(offset);

            swirSecondCamera.setWarmUpDelay(0);
            swirSecondCamera.setPreCaptureDelay(0);
            swirSecondCamera.setHasWhiteReference(hasWhiteReference);
            swirSecondCamera.setHasShutter(hasShutter);
            swirSecondCamera.setFramesToAverage(1);
            // The field of view uses the VNIR header's pixel width, not the SWIR header's.
            swirSecondCamera.setFieldOfView(new FieldOfView(header.pixelWidth().value));
            swirSecondCamera.setRawFile(swirRawFile.file());
            swirSecondCamera.setDarkRefFile(new File(dualSimulatorPath, "darkrefSWIR.raw"));
            swirSecondCamera.setMeasureLength(swirMeasureLength);
            // The rate is 400 divided by the VNIR-to-SWIR width ratio, computed in float to avoid
            // integer truncation. For example, widths of 1800 and 384 give a ratio of 4.6875 and a
            // rate of about 85.33.
            swirSecondCamera.setFrameRate(new FrameRate((float)frameRate / ((float)header.pixelWidth().value / (float)secondHeader.pixelWidth().value)));
            if (isHyspex) {
                swirSecondCamera.setReadoutTime(200);
                swirSecondCamera.setMaxFrameRate(new FrameRate(frameRate));
            }

            instance.getCameraList(1).add(swirSecondCamera);

            if (refTargetFile.exists()) {
                swirSecondCamera.setWhiteReferenceTargetFile(refTargetFile);
            }
        }

        // Slots beyond the second reuse the SWIR raw and dark-reference files and the SWIR frame
        // count for their length. The header read inside the loop feeds only the frame-rate ratio.
        for (int i = 2; i < BreezeProperties.getInstance().getNumberOfCameras(); i++) {
            instance.switchToCamera(new CameraIndexSampleMover(i), i);
            CameraIndexSampleMover cam = (CameraIndexSampleMover)instance.getCamera(i);
            cam.setCameraType("SWIR_" + i);

            cam.setId(i);

            BreezeProperties.getInstance().setMultiCameraSetting(Camera.MultiCameraMode.SeparateFiles.toSetting());

            cam.setOffset(30);
            cam.getSettings().setOffset(30);

            cam.setWarmUpDelay(0);
            cam.setPreCaptureDelay(0);
            cam.setHasWhiteReference(hasWhiteReference);
            cam.setHasShutter(hasShutter);

            RawFileImpl custRawFile = new RawFileImpl(new File(dualSimulatorPath, "whiteFocusDataSWIR.raw"));
            RawHeader custHeader = custRawFile.header();
            MeasurementLength custMeasureLength =
                    new MeasurementLength(secondHeader.frameCount().value - scanStartLocation, MeasurementLength.LengthUnit.mm);

            cam.setFieldOfView(new FieldOfView(header.pixelWidth().value));
            cam.setRawFile(swirRawFile.file());
            cam.setDarkRefFile(new File(dualSimulatorPath, "darkrefSWIR.raw"));
            cam.setMeasureLength(custMeasureLength);
            cam.setFrameRate(new FrameRate((float)frameRate / ((float)header.pixelWidth().value / (float)custHeader.pixelWidth().value)));

            instance.getCameraList(i).add(cam);

            if (refTargetFile.exists()) {
                cam.setWhiteReferenceTargetFile(refTargetFile);
            }
        }


        // -----------------
        // Sample mover
        // -----------------
        instance.switchToSampleMover(new CameraIndexSampleMover.CameraIndexSampleMoverDriver());
        CameraIndexSampleMover.CameraIndexSampleMoverDriver sampleMover =
            (CameraIndexSampleMover.CameraIndexSampleMoverDriver)instance.getSampleMover();

        sampleMover.setMaxSpeed(new Speed(2000));
        // The max length is first scan start plus the longer measure length. For example, VNIR
        // 1000 mm and SWIR 800 mm give 1100, and the min length below is set from this value.
        sampleMover.setMaxLength(new LengthValue(scanStartLocation + Math.max(vnirMeasureLength.value, swirMeasureLength.value)));
        boolean rotation = true;
        sampleMover.setType("rotation");
        // The min length is the negative of the max length at this point, for example -1100. It is
        // not recomputed when the max length is set again below.
        sampleMover.setMinLength(new LengthValue(-sampleMover.maxLength().value));
        sampleMover.getSettings().changeMovementSpeed(1000);
        sampleMover.getSettings().changeFocusLocation(65);
        sampleMover.getSettings().changeWhiteRefLocation(10);
        sampleMover.getSettings().changeWhiteRefScanLength(20);
        sampleMover.getSettings().changeScanStartLocation(scanStartLocation);
        // The max length is overwritten with scan start plus the VNIR length plus 30, for example
        // 100 + 1000 + 30 = 1130, while the min length stays at -1100.
        sampleMover.setMaxLength(new LengthValue(sampleMover.getSettings().scanStartLocation() + vnirMeasureLength.value + 30));

        instance.getSampleMoverList().add(sampleMover);

        // The configured VNIR camera is returned so the constructor can list it as the available
        // camera.
        return vnirFirstCamera;
    }



    /**
     * Extends the shared command-line arguments with the workspace-deletion flag read by the
     * simulator constructor.
     */
    public static class DualSimulatorCommandLineArgs extends CommandLineArgs {

        public DualSimulatorCommandLineArgs(String[] args) {
            super(args);
        }

        public boolean isDeleteWorkspace() {
            // The flag is read under the name "deleteWorkspace", with true passed as getFlag's
            // second argument.
            return parser.getFlag("deleteWorkspace", true);
        }
    }
}
