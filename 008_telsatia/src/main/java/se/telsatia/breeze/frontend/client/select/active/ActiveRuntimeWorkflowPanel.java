/*
 * Builds the screen for a running runtime workflow: a set of tabs, one streaming realtime session
 * per camera holder, and controls for starting prediction and recording. Each session opens a TCP
 * data stream to the runtime host and draws the frames it receives, while the Start/Stop button
 * asks the `TcpManager` singleton to start or stop prediction. `TcpManager` is the shared state:
 * its status decides every start and stop, and one registered listener sends object descriptors to
 * the right camera panel and other events to a label. `backButtonClicked` tears all of this down,
 * and the listener also calls it when the server loads a new workflow.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.DiagnosticPanel;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.application.RuntimeObjectFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.client.select.RuntimeWorkflowOverviewPanel;
import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowTable;
import se.telsatia.breeze.frontend.common.entry.EntryComponents;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowHandleFrame;
import se.telsatia.breeze.hardware.camera.capture.TcpStreamCaptureSession;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.Logg;

public class ActiveRuntimeWorkflowPanel extends EntryMainPanel {
	/**
	 * Realtime tab, which owns the per-camera sessions and the TCP event listener;
	 * `backButtonClicked` disconnects it.
	 */
	private final SessionViewContainer sessionViewContainer;
	private final EventInformationPanel informationPanel = new EventInformationPanel();
	/**
	 * True for the controlling client, which is shown the Start/Stop button and is the only one
	 * that stops prediction in `disconnect`.
	 */
	private final boolean master;
	private final BreezeDescriptionButton captureInPredictButton = new BreezeDescriptionButton();
	/**
	 * Kept so `backButtonClicked` can unregister the same lambda that was added to the frame.
	 */
	private final BreezeFrame.OnCloseCallback onCloseCallback;

	public ActiveRuntimeWorkflowPanel(BreezeFrame frame, CameraHolder.CameraHolderList camera, RuntimeWorkflow workflow,
			boolean master, boolean objectShape) {
		super(frame, BreezeType.Workflow, "Workflow", true, true);

		this.master = master;
		sessionViewContainer = new SessionViewContainer(this, camera, workflow, objectShape);
		List<ViewClass> panels = new ArrayList<>();
		panels.add(new ViewClass("Overview", new RuntimeWorkflowOverviewPanel(this)));
		panels.add(new ViewClass("Realtime", sessionViewContainer));
		panels.add(new ViewClass("Analyse Tree", new RuntimeGraphPanel(this, true)));
		panels.add(
				new ViewClass("Status",
						new RuntimeWorkflowStatusPanel(this, () -> TcpManager.getInstance().getStatus())));
		panels.add(new ViewClass("Diagnostic", new DiagnosticPanel(this)));
		List<Camera> cameras = camera.getCameras();
		// One References tab per camera, numbered from 1 only when there are several: two cameras
		// give "References (1)" and "References (2)", while one camera gives plain "References".
		for (int i = 0; i < cameras.size(); i++) {
			Camera c = cameras.get(i);
			String title = "References";
			if (cameras.size() > 1) {
				title += " (" + (i + 1) + ")";
			}
			panels.add(new ViewClass(title, new RuntimeSpectralPanel(this, c)));
		}
		setLists(panels, new ArrayList<>(List.of(workflow)), "Workflow_big");
		setStatusPanel(createStatusPanel(false));
		toggleTreePanel.toggleTree(EntryComponents.ToggleTreePanel.ToggleMode.Minimum);
		// Non-master clients cannot toggle prediction from here.
		nextButton.setVisible(master);

		captureInPredictButton.setDescription("Record data");
		// The toggled state picks the action. It only becomes true in the dialog's OK action, so
		// cancelling the dialog leaves recording off.
		captureInPredictButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (captureInPredictButton.isToggled()) {
					ActiveRuntimeWorkflowPanel.this.stopCaptureOnPredict();
				} else {
					ActiveRuntimeWorkflowPanel.this.startCaptureOnPredict(frame);
				}
			}
		});

		// Closing the window stops any active recording, the same as going back.
		frame.addOnCloseCallback(onCloseCallback = manager -> {
			stopCaptureOnPredictWhenClose();
		});

		// Opens on the Realtime tab without firing a tab-change event.
		entryTabPanel.setSelectedTabNoEvent("Realtime");
	}

	@Override
	protected void addVerticalButtons(boolean master) {
		// The lambda reads `sessionViewContainer` when clicked, not when the button is created, so
		// the field only has to be set before the first click.
		verticalButtons.addComponent(nextButton = EntryMainHelper.createColorNextButton("Start", "PlayIconSmall",
				() -> sessionViewContainer.toggle(), BreezeType.Workflow.getColor()));
		super.addVerticalButtons(master);
	}

	private void startCaptureOnPredict(BreezeFrame frame) {
		// Recording is tied to prediction on the server, so it is offered only while predicting;
		// otherwise the user just gets an explanation.
		if (TcpManager.getInstance().getStatus().isPredicting()) {
			BreezeOptionDialog.showDialog(
					frame,
					AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
							.setColor(BreezeType.Workflow.getColor())
							.setTitle("Record Runtime data")
							.setIcon(null)
							.setCustomPanel(new CaptureInputPanel())
							.setActionListener(actionEvent -> {
								// Builds the request from the dialog values and the configured
								// maximum frame count. The argument order is object, prediction
								// data, thumbnail, which is not the order the check boxes are laid
								// out in.
								CaptureInputPanel res = (CaptureInputPanel) actionEvent.getBreezeCustomPanel();
								TcpManager.getInstance().startCaptureOnPredict(res.getFolderName(),
										BreezeProperties.getInstance().getMaxFrameCount(), res.SaveObject(),
										res.SavePredictionData(), res.SaveThumbnail());
								captureInPredictButton.setToggled(true);
							}));

		} else {
			BreezeOptionDialog.showDialog(frame,
					AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
							.setColor(BreezeType.Workflow.getColor()).setTitle("Not predicting")
							.setText("Start predicting before starting recording data"));
		}
	}

	/**
	 * Untoggles the button even if the server call returns without starting anything, so the
	 * button always ends up in the off state.
	 */
	private void stopCaptureOnPredict() {
		TcpManager.getInstance().stopCaptureOnPredict();
		captureInPredictButton.setToggled(false);
	}

	/**
	 * Guarded so that leaving or closing without an active recording sends no stop request.
	 */
	private void stopCaptureOnPredictWhenClose() {
		if (captureInPredictButton.isToggled()) {
			stopCaptureOnPredict();
		}
	}

	@Override
	protected void addCustomButton() {
		// The right-hand buttons appear in this order: record, separator, event label.
		addRightButton(captureInPredictButton);
		addRightButton(new BreezeSeparator.Vertical());
		addRightButton(informationPanel);
	}

	@Override
	public void backButtonClicked() {
		// The close callback is removed first so a later frame close does not act on this panel.
		// Recording is stopped before the sessions disconnect.
		frame.removeOnCloseCallback(onCloseCallback);
		stopCaptureOnPredictWhenClose();
		sessionViewContainer.disconnect(master);
		super.backButtonClicked();
	}

	public SessionViewContainer getSessionViewContainer() {
		return sessionViewContainer;
	}

	public interface OnStatusCallback {
		StatusList getStatus();
	}

	/**
	 * Realtime view holding one `ActiveViewSession` per camera holder, plus the samples table
	 * shared by all of them.
	 */
	public static class SessionViewContainer extends ViewContainer {
		private final List<ActiveViewSession> sessions = new ArrayList<>();
		private final ActiveViewSession primarySession;
		private final boolean includeObjectShape;
		private final ActiveRuntimeWorkflowPanel mainPanel;
		private final ActiveRealtimePanel.ActiveTablePanel tablePanel;
		/**
		 * Handle returned by `addListener`; `disconnect` needs it to remove the listener.
		 */
		private final UUID tcpListener;

		public SessionViewContainer(ActiveRuntimeWorkflowPanel mainPanel,
				List<CameraHolder> cameraHolderList, RuntimeWorkflow workflow, boolean objectShape) {
			this.mainPanel = mainPanel;
			this.includeObjectShape = objectShape;

			tablePanel = new ActiveRealtimePanel.ActiveTablePanel(mainPanel);
			tablePanel.setApplication(workflow,
					new RuntimeWorkflowTable.RTableConfig(false, cameraHolderList.size() > 1));
			tablePanel.start();

			// Maps each camera holder id to its realtime panel, so the listener can route an
			// object descriptor by its camera id. An id must be a key here for `addObject` to be
			// reached.
			Map<Object, ActiveRealtimePanel> panel = new HashMap<>();
			// The session index goes into one grid position and 0 into the other, so the camera
			// panels line up along one axis when the property is "vertical" and along the other
			// axis otherwise.
			boolean vertical = BreezeProperties.getInstance().getVisualisationDirection()
					.equalsIgnoreCase("vertical");
			for (int i = 0; i < cameraHolderList.size(); i++) {
				// The index is the port offset, so holder i streams on the data port plus i. For
				// example, a base port P gives P for the first holder and P+1 for the second.
				final ActiveViewSession session = new ActiveViewSession(this, cameraHolderList.get(i), workflow, i);
				addViewPanel(session.panel, vertical ? i : 0, vertical ? 0 : i);
				sessions.add(session);
				panel.put(cameraHolderList.get(i).getId(), session.panel);
			}
			// `List.getFirst` throws on an empty list, so at least one camera holder is required.
			// `toggle` checks only this session's capture state.
			primarySession = sessions.getFirst();

			tcpListener = TcpManager.getInstance().addListener((event -> {
				// Object events are decoded from JSON, drawn on their camera's panel, and flagged
				// to the table for refresh.
				if (event.isObject()) {
					RuntimeObjectFormat.DescriptorValues dv = RuntimeObjectFormat.DescriptorValues
							.fromJSON(event.getMessage());
					panel.get(dv.getCameraId()).addObject(dv);
					tablePanel.needUpdate();
				} else if (event.isWorkflowLoaded()) {
					// Going back first disconnects the sessions and removes this listener; the
					// dialog then asks the user to reconnect.
					mainPanel.backButtonClicked();
					BreezeOptionDialog.showDialog(
							mainPanel.getFrame(),
							AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
									.setColor(BreezeType.Project.getColor())
									.setTitle("Workflow loaded")
									.setText("A new workflow has been loaded by the server\n\nPlease reconnect"));
				} else if (!event.isLiveUpdateEvent()) {
					// Live-update events are ignored here; every remaining event is shown briefly
					// in the label.
					mainPanel.informationPanel.showEvent(event);
				}

			}));
		}

		@Override
		public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel settingsPanel) {
			return tablePanel;
		}

		@Override
		public boolean showRightSettingsPanel() {
			return BreezeProperties.getInstance().isShowSamplesTable();
		}

		/**
		 * Disables the button right away; `startCapture` or `stopCapture` of a session turns it
		 * back on once capture actually changes. The start-or-stop decision runs later on the
		 * event thread.
		 */
		public void toggle() {
			mainPanel.nextButton.setEnabled(false);
			SwingUtilities.invokeLater(() -> {
				// A running capture session on the primary camera means prediction is active, so
				// the click means stop.
				if (primarySession.tcpStreamCaptureSession != null) {
					if (TcpManager.getInstance().getStatus().isPredicting()) {
						TcpManager.getInstance().stopPredict(null);
					}
				} else {
					BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
						@Override
						public void runAction() {
							// References for every session are taken under the progress dialog
							// first. `actionComplete` then starts continuous prediction, unless
							// another client already started it.
							sessions.forEach(session -> session.takeReferences(getProgressManager()));
						}

						@Override
						public void actionComplete() {
							if (!TcpManager.getInstance().getStatus().isPredicting()) {
								TcpManager.getInstance().startPredict(FrameCount.Continuously, includeObjectShape);
							}
						}
					}, "Start predict");
				}
			});
		}

		/**
		 * Stops every panel and its stream, then, for the master only, stops server prediction. A
		 * failure there is logged at debug level so the listener and table are still cleaned up.
		 */
		public void disconnect(boolean master) {
			for (ActiveViewSession session : sessions) {
				session.panel.stop();
				session.disconnect();
			}
			if (master && TcpManager.getInstance().getStatus().isPredicting()) {
				try {
					TcpManager.getInstance().stopPredict(null);
				} catch (Exception e) {
					Logg.debug("Error stopping prediction", e);
				}
			}
			TcpManager.getInstance().removeListener(tcpListener);
			tablePanel.stop();
		}

		public List<ActiveViewSession> getSessions() {
			return sessions;
		}
	}

	/**
	 * One camera holder's connection: the stream's start/stop callbacks open and close a capture
	 * session, the session delivers frames to `onFrame`, and `startCapture`/`stopCapture` update
	 * the shared Start/Stop button.
	 */
	public static class ActiveViewSession extends Camera.DefaultCaptureCallback
			implements TcpStreamCaptureSession.CameraCallbacks {
		private final BufferedTcpStream tcpStream;
		/**
		 * Null means not capturing. It is written from stream callbacks and from `disconnect`,
		 * which is why the start and stop methods are synchronized.
		 */
		private TcpStreamCaptureSession tcpStreamCaptureSession;
		private Camera.CaptureControl control;
		private final ActiveRealtimePanel panel;
		private final CameraHolder camera;
		private final ActiveRuntimeWorkflowPanel mainPanel;

		public ActiveViewSession(SessionViewContainer container, CameraHolder camera, RuntimeWorkflow workflow,
				int offsetPort) {
			this.mainPanel = container.mainPanel;
			this.camera = camera;
			panel = new ActiveRealtimePanel(mainPanel, null, null, camera, workflow, BreezeRecorder.RecordMode.Play,
					BreezeRecorder.RecordAnalyseMode.CONTINUOUS, null);
			// Frames are decoded against the workflow and this panel's camera width; the host
			// comes from properties.
			tcpStream = new BufferedTcpStream(
					new RuntimeWorkflowHandleFrame(workflow, panel.getCameraWidth()),
					BreezeProperties.getInstance().getBreezeRuntimeConnectHost(),
					BreezeProperties.getInstance().getDataStreamPort() + offsetPort,
					new BufferedTcpStream.StreamCallback() {
						@Override
						public void onStop() {
							stopCaptureSession();
						}

						@Override
						public void onStart() {
							startCaptureSession();
						}
					}, null);

			tcpStream.connect();
			// If the server is already predicting when the session is created, capture starts at
			// once instead of waiting for the stream's `onStart`.
			if (TcpManager.getInstance().getStatus().isPredicting()) {
				startCaptureSession();
			}
		}

		public void takeReferences(BreezeProgress pm) {
			// Holders that do not use references during recording are skipped entirely.
			if (!camera.useReferencesWhenRecordingWithThisCamera()) {
				return;
			}
			for (Camera c : camera.getCameras()) {
				// A dark reference is retaken only when invalid. A white reference is retaken only
				// for a `StateCamera` that has one and whose current one is invalid.
				if (!ReferenceHelper.isDarkReferenceValid(c)) {
					ReferenceHelper.takeDarkReference(pm, c);
				}
				if (c instanceof StateCamera stateCamera && stateCamera.hasWhiteReference()
						&& !ReferenceHelper.isWhiteReferenceValid(c)) {
					ReferenceHelper.takeWhiteReference(pm, c);
				}
			}
		}

		@Override
		public void startCapture(FrameCount count) {
			// Each session updates the same main button, so with several cameras whichever session
			// reports last sets its state.
			mainPanel.nextButton.setEnabled(true);
			mainPanel.nextButton.setResourceIcon("material/stop");
			mainPanel.nextButton.setDesc("Stop");
		}

		@Override
		public void stopCapture() {
			mainPanel.nextButton.setEnabled(true);
			mainPanel.nextButton.setResourceIcon("PlayIconSmall");
			mainPanel.nextButton.setDesc("Start");
		}

		@Override
		public void onStart(Camera.CaptureControl control) {
			// Kept so `stopCaptureSession` can stop the running capture.
			this.control = control;
		}

		@Override
		public void onFrame(FrameStack frame, Camera.CaptureControl control) {
			// Null frames are skipped; non-null frames are expected to be
			// `RuntimeWorkflowFrameStack`s from the runtime stream.
			if (frame != null) {
				panel.apply((RuntimeWorkflowFrameStack) frame);
			}
		}

		@Override
		public void onError(Camera.CaptureControl control, Exception ex) {
			Logg.error("Capture error", ex);
			BreezeOptionDialog.showErrorDialog(mainPanel.getFrame(), "Error", ex);
		}

		/**
		 * A second call is a no-op because the session is nulled. The capture control is stopped
		 * before the session itself.
		 */
		private synchronized void stopCaptureSession() {
			if (tcpStreamCaptureSession != null) {
				if (control != null) {
					control.stop();
				}
				tcpStreamCaptureSession.stop();
				tcpStreamCaptureSession = null;
			}
		}

		/**
		 * At most one capture session exists at a time. `runBlocking` runs on its own thread so
		 * the caller, which may be the constructor or a stream callback, is not blocked; the
		 * thread holds the local reference, so nulling the field later does not affect it.
		 */
		private synchronized void startCaptureSession() {
			if (tcpStreamCaptureSession == null) {
				panel.start();
				final TcpStreamCaptureSession session = new TcpStreamCaptureSession(tcpStream,
						FrameCount.Continuously, this, this);
				tcpStreamCaptureSession = session;
				new ExceptionHandlingThread("CameraStreamGrabber", () -> {
					session.runBlocking();
				}).start();
			}
		}

		public ActiveRealtimePanel getPanel() {
			return panel;
		}

		public void disconnect() {
			// Capture is stopped before the stream it reads from is closed.
			stopCaptureSession();
			tcpStream.disconnect();
		}
	}

	private static class EventInformationPanel extends BreezeLabel {
		/**
		 * Clears the label 5000 ms after the last event. `showEvent` restarts the timer, so each
		 * new event gets the full time.
		 */
		private final SwingTimer timer = new SwingTimer(5000, e -> {
			setIcon(null);
			setText("");
		});

		public EventInformationPanel() {
			setBackground(new Color(249, 175, 178));
			setFontSize(BreezeLabel.FontSize.H3);
		}

		public void showEvent(RuntimeEvent event) {
			// Errors and warnings show the error text with a warning icon; every other event shows
			// its message with an information icon.
			if (event.isError() || event.isWarning()) {
				setIcon(ImageHelper.getResourceIcon("warningSmall"));
				setText(StringHelper.formatLabel(event.getMessageError()));
			} else {
				setIcon(ImageHelper.getResourceIcon("informationSmall"));
				setText(StringHelper.formatLabel(event.getMessage()));
			}
			timer.restart();
		}
	}

	public static class CaptureInputPanel extends AbstractBreezeCustomPanel {
		private final BreezeInputField measurementName = new BreezeInputField("Measurement name template:", "Measurement", "",
				BreezeInputFieldHelper.Format.TwoRows);
		private final BreezeCheckBox saveObjectCheckBox = new BreezeCheckBox(
				"Only record data when objects are identified", false);
		private final BreezeCheckBox saveThumbnailCheckBox = new BreezeCheckBox("Save thumbnail images (png/jpg)",
				false);
		private final BreezeCheckBox savePredictionDataCheckBox = new BreezeCheckBox("Save output prediction data",
				false);

		public CaptureInputPanel() {
			setOpaque(false);
			setLayout(new GridBagLayout());
			// Row counter: the description, the name field, three check boxes and the warning take
			// one row each, rows 0 to 5.
			int row = 0;

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.gridy = row++;
			c.weightx = 1;
			c.insets = new Insets(10, 10, 10, 10);
			BreezeLabel description = new BreezeLabel("Record camera data and save measurements to disk.");
			add(new BreezeExternalLinkPanel(description, "recording-runtime-data", true), c);

			c = new GridBagConstraints();
			c.gridy = row++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(10, 10, 10, 10);
			add(measurementName, c);

			c = new GridBagConstraints();
			c.gridy = row++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.insets = new Insets(10, 10, 0, 10);
			add(saveObjectCheckBox, c);

			c = new GridBagConstraints();
			c.gridy = row++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(10, 10, 0, 10);
			add(saveThumbnailCheckBox, c);

			c = new GridBagConstraints();
			c.gridy = row++;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = new Insets(10, 10, 0, 10);
			c.fill = GridBagConstraints.HORIZONTAL;
			// This row takes all extra height and its check box is anchored top-left, so the rows
			// above stay packed at the top.
			c.weighty = 1;
			add(savePredictionDataCheckBox, c);

			c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.gridy = row;
			c.weightx = 1;
			c.insets = new Insets(10, 10, 10, 10);
			JPanel warningPanel = new JPanel(new BorderLayout());
			warningPanel.setOpaque(false);
			BreezeInfoPanel warning = new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning,
					"Recording can affect workflow prediction performance", false);
			warningPanel.add(warning, BorderLayout.CENTER);
			add(warningPanel, c);
		}

		/**
		 * Each getter reads its check box at call time, so the values are those present when the
		 * dialog action runs.
		 */
		public boolean SaveObject() {
			return saveObjectCheckBox.isSelected();
		}

		public boolean SavePredictionData() {
			return savePredictionDataCheckBox.isSelected();
		}

		public boolean SaveThumbnail() {
			return saveThumbnailCheckBox.isSelected();
		}

		/**
		 * The name is read from the field as it stands when OK is clicked (the OK button takes no
		 * focus, so the field's change action has not fired); a blank field falls back to "Measurement".
		 */
		public String getFolderName() {
			if (StringUtils.isNotBlank(measurementName.getValue())) {
				return measurementName.getValue();
			}
			return "Measurement";
		}

		@Override
		public Object getResult() {
			return getFolderName();
		}
	}
}
