/*
 * Sets up a simulated multi-camera rig from recorded raw files in one directory. The constructor
 * prepares a test workspace, optionally seeds default properties, installs a simulated camera at
 * index 0, and calls createImageSetup. createImageSetup configures a VNIR camera from the VNIR
 * recording. When more than one camera is configured, it adds a SWIR camera and copies of the SWIR
 * setup for each further index, then a sample mover sized from the recordings. All state goes
 * through the HardwareRegistry, BreezeProperties, WorkspaceManager and SettingsManager singletons,
 * so each switchToCamera must come before the matching getter and cast.
 */
package se.telsatia.breeze;

import java.io.File;
import java.util.ArrayList;

import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BadPixels;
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

public class BreezeMultiSimulator  {
	
	public BreezeMultiSimulator(Breeze.CommandLineBreezeArgs cmd) {
		MultiSimulatorCommandLineArgs multiSimCmdArgs = new MultiSimulatorCommandLineArgs(cmd.getArgs());
		
		// Cleared before the test workspace is set up, so setup runs with this skip turned off.
		WorkspaceManager.getInstance().SKIP_STORING_EVINCE_INI_FOR_UNIT_TEST = false;
		final WorkspaceManager workspaceManager = WorkspaceManager.setupTestWorkspace(multiSimCmdArgs.isDeleteWorkspace(), true);
		
		SettingsManager.getInstance().setCurrentWorkspace(workspaceManager.getCurrentOrDefaultWorkspaceFile());
		
		// createImageSetup reads this count back to decide whether a second and further cameras
		// are built, so it must be set first.
		BreezeProperties.getInstance().setNumberOfCameras(cmd.getNumberOfCameras());
		
		// Defaults are written only for a freshly deleted workspace; an existing one keeps its
		// stored properties.
		if(multiSimCmdArgs.isDeleteWorkspace()) {
			BreezeProperties.getInstance().setBreezeRuntimeExeFile(BreezeRuntimeHelper.getBreezeRuntimePathForTest());
			BreezeProperties.getInstance().setShowTerminalWindow(true);
			BreezeProperties.getInstance().setShowWelcomeMessage(false);
			BreezeProperties.getInstance().setWhiteReferenceFrames(new FrameCount(200));
			BreezeProperties.getInstance().setShowNotificationOnMeasurements(true);
			BreezeProperties.getInstance().setVisualisationDirection("horizontal");
			BreezeProperties.getInstance().setFrameRateDisplayMode(Camera.FpsUnit.framesPerSecond);
		}
		
		// Installing a CameraIndexSampleMover at index 0 is what makes the getFirstCamera cast in
		// createImageSetup hold.
		HardwareRegistry.getInstance().switchToCamera(new CameraIndexSampleMover(0));
		CameraIndexSampleMover cam = createImageSetup(cmd);
		
		HardwareRegistry.getInstance().getAvailableCameras(0);
		// Only the VNIR camera's name is published as available, however many cameras were
		// configured.
		ArrayList<String> names = new ArrayList<>();
		names.add(cam.toString());
		HardwareRegistry.getInstance().setAvailableCamera(names);
		
		
	}
	
	/**
	 * Reads the headers of whiteFocusDataVNIR.raw and whiteFocusDataSWIR.raw under the
	 * multi-simulator path and configures each camera with its raw file, dark reference and
	 * measurement length. It also configures the sample mover and returns the VNIR camera. The
	 * camera at index 0 must already be a CameraIndexSampleMover.
	 */
	public static CameraIndexSampleMover createImageSetup(Breeze.CommandLineBreezeArgs cmd) {
		HardwareRegistry hardwareRegistry = HardwareRegistry.getInstance();
		RawFile.ImageOption mode = RawFile.ImageOption.RAW;
		boolean isWhiteReferenceActive = cmd.hasWhiteReference();
		boolean isShutterActive = cmd.hasShutter();
		boolean is1800Camera = false;
		File path = new File(cmd.getMultiSimulatorPath());
		RawFileImpl vnirRaw = new RawFileImpl(new File(path, "whiteFocusDataVNIR.raw"));
		RawHeader vnirHeader = vnirRaw.header();
		// Length in mm is the frame count minus 100. For example, 1100 frames give 1000 mm, and
		// fewer than 100 frames give a negative length.
		MeasurementLength vnirLength = new MeasurementLength(vnirHeader.frameCount().value - 100, MeasurementLength.LengthUnit.mm);
		// Any VNIR recording wider than 1000 pixels switches to the 1800 naming and max frame
		// rate. A width of 1024 counts, as does 1800.
		is1800Camera = vnirHeader.pixelWidth().value > 1000;
		// --- VNIR -----------------------------------------------------
		CameraIndexSampleMover vnir = (CameraIndexSampleMover) hardwareRegistry.getFirstCamera();
		vnir.setCameraType(is1800Camera ? "VNIR-1800" : "VNIR");
		vnir.setFrameRate(new FrameRate(400f));
		vnir.setWarmUpDelay(0);
		vnir.setInitiateAvailableDevicesTime(0);
		vnir.setInitiateModesTime(0);
		vnir.setPreCaptureDelay(0);
		vnir.setHasWhiteReference(isWhiteReferenceActive);
		vnir.setHasShutter(isShutterActive);
		vnir.setFramesToAverage(1);
		vnir.setBinaryHeader(true);
		vnir.setTakeDarkAfterMeasurement(true);

		vnir.setFieldOfView(new FieldOfView(vnirHeader.pixelWidth().value));
		vnir.setRawFile(vnirRaw.file());
		vnir.setDarkRefFile(new File(path, "darkrefVNIR.raw"));
		vnir.setMeasureLength(vnirLength);
		vnir.setReadoutTime(2);
		if (is1800Camera)
			vnir.setMaxFrameRate(new FrameRate(400f));
		
		vnir.setImageOption(mode);
		vnir.setBadPixels(BadPixels.fromString(cmd.getBadPixels(), vnirHeader.pixelWidth().value, vnirHeader.bandCount().value));
		hardwareRegistry.getCameraList(0).add(vnir);
		// The reference target file is optional and is attached only when present. The same file
		// is shared by every camera.
		File referenceFile = new File(path, "reference_target.txt");
		if (referenceFile.exists())
			vnir.setWhiteReferenceTargetFile(referenceFile);
		
		// --- SWIR -----------------------------------------------------
		RawFileImpl swirRaw = new RawFileImpl(new File(path, "whiteFocusDataSWIR.raw"));
		RawHeader swirHeader = swirRaw.header();
		MeasurementLength swirLength = new MeasurementLength(swirHeader.frameCount().value - 100, MeasurementLength.LengthUnit.mm);
		if (BreezeProperties.getInstance().getNumberOfCameras() > 1) {
		hardwareRegistry.switchToCamera(new CameraIndexSampleMover(1), 1);
		CameraIndexSampleMover swir = (CameraIndexSampleMover) hardwareRegistry.getSecondCamera();
		swir.setCameraType(is1800Camera ? "SWIR-384" : "SWIR");
		swir.setId(1);
		BreezeProperties.getInstance().setMultiCameraSetting(Camera.MultiCameraMode.SeparateFiles.toSetting());
		BreezeProperties.getInstance().setMultiCameraRealignAlgorithm(Camera.TransformAlgorithm.None);
		swir.setOffset(30);
		swir.getSettings().setOffset(30);
		swir.setWarmUpDelay(0);
		swir.setPreCaptureDelay(0);
		swir.setHasWhiteReference(isWhiteReferenceActive);
		swir.setHasShutter(isShutterActive);
		swir.setFramesToAverage(1);
		swir.setBinaryHeader(true);
		swir.setTakeDarkAfterMeasurement(true);
		// The field of view follows the VNIR width, not the SWIR width.
		swir.setFieldOfView(new FieldOfView(vnirHeader.pixelWidth().value));
		swir.setRawFile(swirRaw.file());
		swir.setDarkRefFile(new File(path, "darkrefSWIR.raw"));
		swir.setMeasureLength(swirLength);
		// The rate is 400 scaled by SWIR width over VNIR width. For example, VNIR 1024 and SWIR
		// 256 give 400 / 4 = 100 fps.
		swir.setFrameRate(new FrameRate(400f / ((float) vnirHeader.pixelWidth().value / (float) swirHeader.pixelWidth().value)));
		swir.setReadoutTime(200);
		if (is1800Camera)
			swir.setMaxFrameRate(new FrameRate(400f));

		swir.setImageOption(mode);
		swir.setBadPixels(BadPixels.fromString(cmd.getBadPixels(), swirHeader.pixelWidth().value, swirHeader.bandCount().value));
		hardwareRegistry.getCameraList(1).add(swir);
		if (referenceFile.exists())
			swir.setWhiteReferenceTargetFile(referenceFile);
		}
		//TESTING MANY CAMERAS ... other cameras is same type as second camera 
		for(int i = 2; i < BreezeProperties.getInstance().getNumberOfCameras(); i++) {
		hardwareRegistry.switchToCamera(new CameraIndexSampleMover(i), i);
		CameraIndexSampleMover swir = (CameraIndexSampleMover) hardwareRegistry.getCamera(i);
		swir.setCameraType("SWIR_" + i);
		swir.setId(i);
		BreezeProperties.getInstance().setMultiCameraSetting(Camera.MultiCameraMode.SeparateFiles.toSetting());
		swir.setOffset(30);
		swir.getSettings().setOffset(30);
		swir.setWarmUpDelay(0);
		swir.setPreCaptureDelay(0);
		swir.setHasWhiteReference(isWhiteReferenceActive);
		swir.setHasShutter(isShutterActive);
		RawFileImpl swirRaw2 = new RawFileImpl(new File(path, "whiteFocusDataSWIR.raw"));
		RawHeader swirHeader2 = swirRaw2.header();
		// The length comes from the SWIR header read before the loop, so it matches the second
		// camera's.
		MeasurementLength swirLength2 = new MeasurementLength(swirHeader.frameCount().value - 100, MeasurementLength.LengthUnit.mm);
		
		swir.setFieldOfView(new FieldOfView(vnirHeader.pixelWidth().value));
		swir.setRawFile(swirRaw.file());
		swir.setDarkRefFile(new File(path, "darkrefSWIR.raw"));
		swir.setMeasureLength(swirLength2);
		swir.setFrameRate(new FrameRate(400f / ((float) vnirHeader.pixelWidth().value / (float) swirHeader2.pixelWidth().value)));
		hardwareRegistry.getCameraList(i).add(swir);
		if (referenceFile.exists())
			swir.setWhiteReferenceTargetFile(referenceFile);
		}
		
		// --- Sample Mover -----------------------------------------------------
		hardwareRegistry.switchToSampleMover(new CameraIndexSampleMover.CameraIndexSampleMoverDriver());
		CameraIndexSampleMover.CameraIndexSampleMoverDriver mover = (CameraIndexSampleMover.CameraIndexSampleMoverDriver) hardwareRegistry.getSampleMover();
		mover.setMaxSpeed(new Speed(2000));
		// Provisional limit: 100 plus the longer recording. For example, VNIR 1000 and SWIR 400
		// give 1100.
		mover.setMaxLength(new LengthValue(100 + Math.max(vnirLength.value, swirLength.value)));
		// The comparison ignores case, and any other motor type, "translation" included, falls to
		// the else branch.
		if (cmd.getMotortype().equalsIgnoreCase("rotation")) {
			mover.setType("rotation");
			// The rotation minimum mirrors the provisional maximum, so 1100 gives -1100.
			mover.setMinLength(new LengthValue(-mover.maxLength().value));
		} else {
			mover.setType("translation");
		}
		mover.getSettings().changeMovementSpeed(1000);
		mover.getSettings().changeFocusLocation(65);
		mover.getSettings().changeWhiteRefLocation(10);
		mover.getSettings().changeWhiteRefScanLength(20);
		mover.getSettings().changeScanStartLocation(100);
		
		// Overwrites the provisional maximum with scan start plus VNIR length plus 30. For
		// example, 100 + 1000 + 30 = 1130. A rotation minimum already set stays at its earlier
		// value.
		mover.setMaxLength(new LengthValue(mover.getSettings().scanStartLocation() + vnirLength.value + 30));
		hardwareRegistry.getSampleMoverList().add(mover);
		
		// The VNIR camera is returned so the constructor can publish its name.
		return vnir;
	}
	
	public static class MultiSimulatorCommandLineArgs extends Breeze.CommandLineBreezeArgs {

		public MultiSimulatorCommandLineArgs(String[] args) {
			super(args);
		}
		
		/**
		 * If set to true, the workspace will be deleted before opening.
		 */
		public boolean isDeleteWorkspace() {
			// Defaults to true when the flag is absent, so a plain run starts from an empty
			// workspace.
			return parser.getFlag("deleteWorkspace", true);
		}
		
	}

}
