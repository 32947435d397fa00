/*
 * Wraps one Breeze runtime session together with its sample mover and cameras. Construction is
 * order-sensitive. It registers a new DefaultBreezeRuntime with TcpManager, resolves the
 * workspace, starts the runtime process only when none is running, connects any sample mover, then
 * initialises remote cameras and groups them into holders. Later calls for workflows, references
 * and prediction go through TcpManager, and they drive the sample mover when one exists.
 */
package se.telsatia.breeze;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.ReferenceFile;
import se.telsatia.breeze.common.util.measure.SpectralReferenceQuality;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.main.IniManager;

public class BreezeRuntimeWithSampleMoverAndCamera  {

	private final HardwareRegistry hardwareRegistry = new HardwareRegistry();
	private final DefaultBreezeRuntime breezeRuntimeManager;
	@Getter
	final SampleMover sampleMover;
	@Getter
	private RuntimeWorkflow runtimeWorkflow;
	private final File workspacePath;
	@Getter
	private final CameraHolder.CameraHolderList cameraHolderList;
	@Getter
	final Camera camera;
	
	public BreezeRuntimeWithSampleMoverAndCamera(BreezeProgress breezeProgress, File workspacePath, boolean startEventServer, boolean startFileWatcher, boolean startMeasurementWatcher) {
		breezeRuntimeManager = new DefaultBreezeRuntime();
		// Registered before any other TcpManager call, so the camera and property lookups below
		// use this runtime.
		TcpManager.getInstance().setBreezeRuntimeManager(breezeRuntimeManager);
		
		if (startEventServer) {
			breezeRuntimeManager.setEventServerHost("localhost");
		}
		
		// An explicit path wins; otherwise the current workspace from SettingsManager is used, and
		// having neither throws IllegalArgumentException.
		if (workspacePath != null) {
			this.workspacePath = workspacePath;
		}
		else {
			this.workspacePath = SettingsManager.getInstance().getCurrentWorkspace();
			if (this.workspacePath == null) {
				throw new IllegalArgumentException("No workspace directory");
			}
		}
		breezeRuntimeManager.setWorkspacePath(this.workspacePath);
		breezeRuntimeManager.setUseFileWatcher(startFileWatcher);

		// Prevents a second runtime process when one is already running; the command port and
		// executable come from BreezeProperties.
		if (!breezeRuntimeManager.isAnyBreezeRuntimeRunning()) {
			BreezeProperties properties = BreezeProperties.getInstance();
			breezeRuntimeManager.startBreezeRuntime(properties.getBreezeRuntimeExeFile(),
					properties.getCommandPort(), properties.showTerminalWindow(), BreezeProgressManager.createEmpty());
		}
		
		// The registry may have no sample mover; every later use checks for null.
		sampleMover = hardwareRegistry.getSampleMover();
		if (sampleMover != null) {
			sampleMover.connect(breezeProgress, null);
		}
		
		// Camera index 0 is always initialised. Indices 1 to size-1 are added only in multi-mode
		// setups and only for non-null registry entries; with three entries and a null at 1, only
		// cameras 0 and 2 are added.
		RemoteCamera cam1 = TcpManager.getInstance().initializeRemoteCamera(breezeProgress, 0);
		List<Camera> cameras = new ArrayList<>();
		cameras.add(cam1);
		
		if (HardwareRegistry.hasMultiModeCameras()) {
			List<?> cams = HardwareRegistry.getInstance().getCameras();
			for (int i = 1; i < cams.size(); i++) {
				if (cams.get(i) != null) {
					RemoteCamera cam2 = TcpManager.getInstance().initializeRemoteCamera(breezeProgress, i);
					cameras.add(cam2);
				}
			}
		}

		// The MultiCameraMode property decides how cameras are grouped, and the first holder's
		// reference camera becomes the main camera.
		cameraHolderList = CameraHolder.getHolders(cameras, 
				Camera.MultiCameraMode.parse(TcpManager.getInstance().getProperty("MultiCameraMode")));
		camera = cameraHolderList.getFirst().getReference();
	}
	
	public RuntimeWorkflow loadWorkflow(RuntimeWorkflow workflow) {
			runtimeWorkflow = TcpManager.getInstance().loadWorkflow(workflow, cameraHolderList.getFirst());
			return runtimeWorkflow;
	}
	
	/**
	 * The sample mover goes into its white-reference state before the command is sent. When a
	 * camera is given, the newest white reference file in the workspace is rated against that
	 * camera's max signal and the rating is printed.
	 */
	public void takeWhiteReference(TcpManager.ReferenceAction action, Camera camera, int cameraId) {
		if (sampleMover != null) {
			sampleMover.enterWhiteRefState(null);
		}
		TcpManager.getInstance().takeWhiteReference(null, action, null, cameraId);
		if (camera != null) {
			SpectralReferenceQuality quality = SpectralReferenceQuality.fromWhiteReference(
					getLastReferences(workspacePath).white.getFile(), camera.getMaxSignal());
			System.out.println(quality);
		}
	}

	public void takeDarkReference(Camera camera, int cameraId) {
		TcpManager.getInstance().takeDarkReference(null, cameraId);
		if (camera != null) {
			SpectralReferenceQuality quality = SpectralReferenceQuality.fromDarkReference(
					getLastReferences(workspacePath).dark.getFile(), camera.getMaxSignal());
			System.out.println(quality);
		}
	}
	
	/**
	 * Prediction starts first. With a sample mover present, a background thread then runs a
	 * demo-by-length scan over the configured measurement length, with a listener that ignores
	 * every callback.
	 */
	public void startPredict(boolean suppressErrors) {
		TcpManager.getInstance().startPredict(FrameCount.Continuously, suppressErrors);
		if (sampleMover != null) {
			new BreezeThread("BreezeRuntimeDemoScan") {
				@Override
				public void run() {
					sampleMover.runScan(BreezeProperties.getInstance().getMeasurementLength().getLength(camera), 
							SampleMover.ScanMode.DemoByLength, new SampleMover.ScanEventListener() {
						@Override
						public void onScanStarted() {}
						@Override
						public void onScanFinished() {}
						@Override
						public void onScanDemo() {}
					}, camera);
				}
			}.start();
		}
	}
	
	/**
	 * The mover is stopped before prediction, the reverse of the order used by startPredict.
	 */
	public void stopPredict() {
		if (sampleMover != null) {
			sampleMover.stop();
		}
		TcpManager.getInstance().stopPredict(null);
	}
	
	public boolean isRunning() {
		return breezeRuntimeManager.isAnyBreezeRuntimeRunning();
	}
	
	public void close() {
		if (sampleMover != null) {
			sampleMover.stop();
		}
		breezeRuntimeManager.closeServer();
	}
    
    /**
     * Makes sure the ini settings are loaded before the newest dark and white references are
     * looked up in the workspace.
     */
    private ReferenceFile.ReferenceFiles getLastReferences(File workspacePath) {
			IniManager.LoadIniIfNeeded();
		return ReferenceFile.getLastDarkAndWhiteReferencesFromWorkspace(workspacePath);
	}

}
