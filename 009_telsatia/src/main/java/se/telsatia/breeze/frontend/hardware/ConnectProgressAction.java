/*
 * Connects cameras and the sample mover from the hardware registry while a cancellable progress
 * dialog runs, then hands the result to subclass hooks. Each nested abstract class starts its
 * dialog from its constructor, so creating a subclass instance starts the work. In each dialog,
 * runAction connects, actionComplete calls the hooks, and actionFailed logs the error and shows
 * it. The private connectCamera and connectHardware do the actual connecting and skip hardware
 * that is already connected. Static helpers check whether anything still needs connecting and
 * build display names.
 */
package se.telsatia.breeze.frontend.hardware;

import java.util.List;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class ConnectProgressAction {

	/**
	 * Connects all record cameras and the mover, asks the subclass for a panel, and adds that
	 * panel to the frame once the action completes.
	 */
	public static abstract class ConnectAndOpenWizard {

		public ConnectAndOpenWizard(BreezeFrame frame) {
			BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {

				private BreezeMainPanel panel;

				@Override
				public void runAction() throws Exception {
					setInfoText("Opening window");
					List<Camera> cameras = connectAll(getProgressManager(), frame);
					// Built inside runAction so it can use the progress, and kept in a field so
					// actionComplete can add it.
					panel = getPanelAfterConnect(getProgressManager(), cameras, HardwareRegistry.getInstance().getSampleMover());
				}

				@Override
				public void actionComplete() {
					frame.addPage(panel);
				}

				@Override
				public boolean actionFailed(Exception e) {
					return logAndShowErrorMessage(frame, e, "camera");
				}
			}, "Connecting to hardware");
		}

		public abstract BreezeMainPanel getPanelAfterConnect(BreezeProgress progress, List<Camera> cameras, SampleMover sampleMover);
	}

	/**
	 * Returns true at the first non-null record camera or mover that is not connected. Null
	 * entries are skipped, and an empty list with no mover gives false.
	 */
	public static boolean anyHardwareNeedsConnect() {
		HardwareRegistry registry = HardwareRegistry.getInstance();
		for (Camera camera : registry.getCamerasForRecord()) {
			if (camera != null && !camera.isConnected()) {
				return true;
			}
		}
		SampleMover mover = registry.getSampleMover();
		if (mover != null && !mover.isConnected()) {
			return true;
		}
		return false;
	}

	public static List<Camera> connectAll(BreezeProgress progress, BreezeFrame frame) {
		List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
		connectAll(progress, frame, cameras);
		return cameras;
	}

	/**
	 * Connects the non-null cameras in list order, then the mover, and returns the same list.
	 * connect is not caught here, so an exception from one camera stops the cameras after it and
	 * the mover.
	 */
	public static List<Camera> connectAll(BreezeProgress progress, BreezeFrame frame, List<Camera> cameras) {
		HardwareRegistry registry = HardwareRegistry.getInstance();

		for (Camera camera : cameras) {
			if (camera != null) {
				new ConnectProgressAction().connectCamera(progress, frame, camera);
			}
		}
		new ConnectProgressAction().connectHardware(progress, frame, registry.getSampleMover());
		return cameras;
	}

	/**
	 * Connects one camera by id, then the mover. afterConnection runs only if a camera with that
	 * id exists when the action completes.
	 */
	public static abstract class ConnectAll {

		public ConnectAll(BreezeFrame frame, int cameraId, String progressTitle) {
			HardwareRegistry registry = HardwareRegistry.getInstance();

			BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
				@Override
				public void runAction() throws Exception {

					new ConnectProgressAction().connectCamera(getProgressManager(), frame, registry.getCamera(cameraId));
					new ConnectProgressAction().connectHardware(getProgressManager(), frame, registry.getSampleMover());
				}

				@Override
				public void actionComplete() {
					Camera camera = registry.getCamera(cameraId);
					if (camera != null) {
						ConnectAll.this.afterConnection(getProgressManager(), camera, registry.getSampleMover());
					}
				}

				@Override
				public boolean actionFailed(Exception e) {
					// The subclass hook runs before the error is shown. An abort calls the same
					// hook with null.
					connectionFailed(e);
					return logAndShowErrorMessage(frame, e, "hardware");
				}

				@Override
				public void actionAborted() {
					connectionFailed(null);
				}
			}, progressTitle);
		}

		public abstract void afterConnection(BreezeProgress progress, Camera camera, SampleMover sampleMover);

		public void connectionFailed(Exception e) {

		}
	}

	public static abstract class ConnectCamera {

		/**
		 * Captured before the dialog starts, because isConnected is already true once the
		 * connection succeeds.
		 */
		private final boolean firstConnection;

		public ConnectCamera(BreezeFrame frame, Camera camera) {
			if (camera == null) {
				// A null camera is rejected before any dialog opens.
				throw new ErrorHandler.InformationMessageException("No camera selected");
			}
			firstConnection = !camera.isConnected();

			BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
				@Override
				public void runAction() throws Exception {
					new ConnectProgressAction().connectCamera(getProgressManager(), frame, camera);
				}

				@Override
				public void actionComplete() {
					if (ConnectCamera.this.firstConnection) {
						onFirstConnection(camera);
					}
					afterConnection(getProgressManager(), camera);
				}

				@Override
				public boolean actionFailed(Exception e) {
					onFailedConnection(e);
					return logAndShowErrorMessage(frame, e, "camera");
				}
			}, "Connect");
		}

		public void onFirstConnection(Camera camera) {

		}

		public abstract void afterConnection(BreezeProgress progress, Camera camera);

		public void onFailedConnection(Exception e) {

		}
	}

	public static abstract class ConnectMover {

		public ConnectMover(BreezeFrame frame, String progressTitle) {
			SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();

			BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
				@Override
				public void runAction() throws Exception {
					new ConnectProgressAction().connectHardware(getProgressManager(), frame, sampleMover);
					// Runs inside the progress action, before actionComplete calls
					// afterConnection.
					afterConnectionInProgress(getProgressManager(), sampleMover);
				}

				@Override
				public void actionComplete() {
					afterConnection(sampleMover);
				}

				@Override
				public boolean actionFailed(Exception e) {
					return logAndShowErrorMessage(frame, e, "sample mover");
				}
			}, progressTitle);
		}

		public void afterConnectionInProgress(BreezeProgress progress, SampleMover sampleMover) {

		}

		public void afterConnection(SampleMover sampleMover) {
		}
	}

	/**
	 * With a local runtime, the camera is connected through connectHardware. Only when that call
	 * actually connected, bi is a BreezeFrame, and the camera uses references and has a shutter, a
	 * dark reference is taken and true is returned. With a remote runtime, TcpManager initializes
	 * the remote camera unless it is already connected, using id 0 for a null camera, and false is
	 * returned.
	 */
	private boolean connectCamera(BreezeProgress progress, BreezeInterface bi, Camera camera) {
		if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
			if (connectHardware(progress, bi, camera) && bi instanceof BreezeFrame) {
				if (camera.useReferencesWhenRecordingWithThisCamera() && camera.hasShutter()) {
					if (camera instanceof StateCamera) {
						// A StateCamera gets indeterminate progress and different text; both kinds
						// then take the dark reference.
						progress.setIndeterminate(true);
						progress.setInfoText("Configuring initial parameters");
					} else {
						progress.setInfoText("Taking dark reference");
					}
					TcpManager.getInstance().takeDarkReference(progress, true, TcpManager.ReferenceAction.Reference, null,
							camera.getId());
					return true;
				}
			}
		} else {
			if (camera == null || !camera.isConnected()) {
				TcpManager.getInstance().initializeRemoteCamera(progress, camera != null ? camera.getId() : 0);
			}
		}

		return false;
	}

	private boolean connectHardware(BreezeProgress progress, BreezeInterface bi, Hardware hardware) {
		return connectHardware(progress, bi, ((BreezeFrame) bi).getRuntime(), hardware);
	}

	/**
	 * Returns true only when it called connect. Null or already-connected hardware gives false,
	 * although the info text is still set for connected hardware.
	 */
	protected boolean connectHardware(BreezeProgress progress, BreezeInterface bi, BreezeRuntime runtime, Hardware hardware) {
		if (hardware != null) {
			progress.setInfoText("Connecting to " + getHardwareName(hardware));

			if (!hardware.isConnected()) {
				hardware.connect(progress, bi);
				return true;
			}
		}
		return false;
	}

	public static String getHardwareName(Object hardware) {
		if (hardware instanceof Hardware) {
			return getHardwareName((Hardware) hardware);
		}
		// Objects that are not Hardware fall back to toString.
		return hardware.toString();
	}

	/**
	 * A camera named "Lab" whose type name differs gives "Lab using <type>". FileReader cameras,
	 * and cameras whose name equals the type ignoring case, give the name alone.
	 */
	public static String getHardwareName(Hardware hardware) {
		if (hardware instanceof Camera) {
			Camera camera = (Camera) hardware;

			String name = camera.toString();
			if (camera.getFormattedCameraType().equals("FileReader")) {
				return name;
			}

			String type = Camera.getCameraTypeName(camera);
			if (name.equalsIgnoreCase(type)) {
				return name;
			}
			return name + " using " + type;
		}
		return hardware.toString();
	}

	public static boolean logAndShowErrorMessage(final BreezeFrame frame, final Exception e, String hardwareName) {
		// InformationMessageException is only logged at info level; every other exception is
		// logged and reported.
		if (!(e instanceof ErrorHandler.InformationMessageException)) {
			ErrorHandler.logAndReportException("Exception occurred while connecting to " + hardwareName, e);
		} else {
			Logg.info(e.getMessage());
		}
		// The dialog is queued on the Swing event thread. The method always returns true.
		SwingUtilities.invokeLater(() -> BreezeOptionDialog.showErrorDialog(frame,
				ErrorHandler.MessageException.getTitle(e, "Connection failed"), e));
		return true;
	}

}
