/*
 * Swing panel that shows a runtime workflow running on a server and lets the client start and stop
 * prediction and raw-data recording. The constructor builds six views and creates a capture
 * session whose buffered TCP stream feeds frames into the realtime view on a background thread.
 * The Start/Stop button sends predict commands through TcpManager, and stream start/stop callbacks
 * open and close the local capture session. Server events go to the realtime view, the information
 * label, or force the panel to close. Leaving through the back button undoes this setup in a fixed
 * order: close callback, recording, prediction, listener, then stream.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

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
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.client.select.RuntimeWorkflowOverviewPanel;
import se.telsatia.breeze.frontend.common.entry.EntryComponents;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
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
import se.telsatia.map.common.update.UpdateHelper;

public class ActiveRuntimeWorkflowPanel extends EntryMainPanel {
    /**
     * Realtime view that receives frames from the stream and objects from server events; it is
     * assigned inside the view-list expression in the constructor.
     */
    private final ActiveViewContainer viewPanel;
    /**
     * Created after viewPanel is assigned, because its constructor registers a listener that
     * writes to viewPanel and may call viewPanel.start() at once.
     */
    private final RemoteFrameStackCaptureSession captureSession;
    /**
     * Shows every server event that is neither an object nor a workflow-loaded notice.
     */
    private final EventInformationPanel informationPanel = new EventInformationPanel();
    /**
     * When true, the Start button is visible, and leaving the panel also stops prediction on the
     * server.
     */
    private final boolean master;
    /**
     * Forwarded to every startPredict call made from this panel.
     */
    private final boolean includeObjectShape;
    /**
     * Its toggled state records whether raw-data capture during prediction was started from this
     * panel; close and back handling read it.
     */
    private final BreezeDescriptionButton captureInPredictButton = new BreezeDescriptionButton();

    /**
     * Kept so backButtonClicked can remove exactly this callback from the frame.
     */
    private final BreezeFrame.OnCloseCallback onCloseCallback;

    /**
     * Uses the shared TcpManager status as the source for the Status view.
     */
    public ActiveRuntimeWorkflowPanel(BreezeProgress pManager, BreezeFrame frame, Camera camera, RuntimeWorkflow application, boolean master, boolean autoConnect, boolean includeObjectShape) {
        this(pManager, frame, camera, application, master, autoConnect, includeObjectShape, () -> TcpManager.getInstance().getStatus());
    }

    /**
     * Builds the views, wires the record button and frame-close handling, and may connect to the
     * server when autoConnect is true.
     */
    public ActiveRuntimeWorkflowPanel(BreezeProgress pManager, BreezeFrame frame, Camera camera, RuntimeWorkflow application, boolean master, boolean autoConnect, boolean includeObjectShape, OnStatusCallback callback) {
        super(frame, BreezeType.Workflow, "Workflow", true, true);
        this.master = master;
        this.includeObjectShape = includeObjectShape;

        List<ViewClass> viewList = new ArrayList<>();
        viewList.add(new ViewClass("Overview", new RuntimeWorkflowOverviewPanel(this)));
        viewList.add(new ViewClass("Realtime", viewPanel = new ActiveViewContainer(this, null, null, camera, application, true, false, UpdateHelper.Product.BreezeClient, BreezeRecorder.RecordMode.Play, false, null)));
        viewList.add(new ViewClass("Analyse Tree", new RuntimeGraphPanel(this, true)));
        viewList.add(new ViewClass("References", new RuntimeSpectralPanel(this)));
        viewList.add(new ViewClass("Status", new RuntimeWorkflowStatusPanel(this, callback)));
        viewList.add(new ViewClass("Diagnostic", new DiagnosticPanel(this)));

        // The single workflow is wrapped in a new mutable list before it is passed to the entry
        // panel.
        setLists(viewList, new ArrayList<>(List.of(application)), "Workflow_big");
        setStatusPanel(createStatusPanel(false));
        toggleTreePanel.toggleTree(EntryComponents.ToggleTreePanel.ToggleMode.Minimum);
        nextButton.setVisible(master);

        captureSession = new RemoteFrameStackCaptureSession(application, autoConnect);
        captureInPredictButton.setDescription("Record raw data");

        // Clicking a toggled button stops recording. Otherwise a confirmation dialog opens, and
        // the button is toggled only after the dialog is confirmed.
        captureInPredictButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (captureInPredictButton.isToggled()) {
                    stopCaptureOnPredict();
                } else {
                    startCaptureOnPredict(frame);
                }
            }
        });

        // Stops raw recording if the frame closes while it is still running.
        frame.addOnCloseCallback(onCloseCallback = (pm) -> stopCaptureOnPredictWhenClose());
        // Opens on the Realtime tab without firing the tab-change event.
        entryTabPanel.setSelectedTabNoEvent("Realtime");
    }

    @Override
    protected void addVerticalButtons(boolean isLast) {
        // Replaces nextButton with a coloured Start button whose action toggles prediction through
        // the capture session, then adds the inherited buttons.
        verticalButtons.addComponent(nextButton = EntryMainHelper.createColorNextButton("Start", "PlayIconSmall", () -> captureSession.toggle(), BreezeType.Workflow.getColor()));

        super.addVerticalButtons(isLast);
    }

    /**
     * Recording is offered only while the server is predicting. The folder name and the
     * object-only flag come from the dialog panel, and the frame limit comes from
     * BreezeProperties.
     */
    private void startCaptureOnPredict(BreezeFrame frame) {
        if (TcpManager.getInstance().getStatus().isPredicting()) {
            BreezeOptionDialog.showDialog(frame, BreezeType.Workflow.getColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Start Record", "", new CaptureInputPanel(), null,
                    (event) -> {
                        CaptureInputPanel panel = (CaptureInputPanel) event.getBreezeCustomPanel();
                        TcpManager.getInstance().startCaptureOnPredict(panel.getFolderName(), BreezeProperties.getInstance().getMaxFrameCount(), panel.SaveObject());
                        captureInPredictButton.setToggled(true);
                    });
        } else {
            BreezeOptionDialog.showDialog(frame, BreezeType.Workflow.getColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                    "Not predicting", "Please start predicting before capturing raw data");
        }
    }

    /**
     * Sends the stop command and clears the toggle, whatever state the server is in.
     */
    private void stopCaptureOnPredict() {
        TcpManager.getInstance().stopCaptureOnPredict();
        captureInPredictButton.setToggled(false);
    }

    /**
     * The toggle check means closing the panel sends a stop command only if this panel started a
     * recording.
     */
    private void stopCaptureOnPredictWhenClose() {
        if (captureInPredictButton.isToggled()) {
            stopCaptureOnPredict();
        }
    }

    /**
     * Right-side controls in order: record button, separator, event label.
     */
    @Override
    protected void addCustomButton() {
        addRightButton(captureInPredictButton);
        addRightButton(new BreezeSeparator.Vertical());
        addRightButton(informationPanel);
    }

    /**
     * Lets callers push a frame stack straight into the realtime view.
     */
    public void apply(RuntimeWorkflowFrameStack frameStack) {
        viewPanel.apply(frameStack);
    }

    public void addObject(RuntimeObjectFormat.DescriptorValues descriptorValues) {
        viewPanel.addObject(descriptorValues);
    }

    @Override
    public void backButtonClicked() {

        frame.removeOnCloseCallback(onCloseCallback);
        stopCaptureOnPredictWhenClose();

        if (master && TcpManager.getInstance().getStatus().isPredicting()) {
            TcpManager.getInstance().stopPredict(null);
        }
        TcpManager.getInstance().setListener(null);
        captureSession.disconnect();
        super.backButtonClicked();
    }

    /**
     * Callback that takes a Group.
     */
    public interface WorkflowGroupCallback {

        void perform(Group group);

    }

    /**
     * Supplies the StatusList shown by the Status view.
     */
    public interface OnStatusCallback {
        StatusList getStatus();

    }

    /**
     * Links the buffered TCP stream to the camera capture interfaces. Stream start and stop open
     * and close a TcpStreamCaptureSession. That session reports frames through onFrame and reports
     * capture start and stop through startCapture and stopCapture, which update the Start/Stop
     * button.
     */
    public class RemoteFrameStackCaptureSession extends Camera.DefaultCaptureCallback implements TcpStreamCaptureSession.CameraCallbacks {
        /**
         * Null when the panel was built without auto connect.
         */
        private final BufferedTcpStream tcpStream;
        /**
         * Non-null while a grabber session exists; it is read and written only inside the
         * synchronized start and stop methods.
         */
        private TcpStreamCaptureSession tcpStreamCaptureSession;
        /**
         * Control handed over by the session in onStart, used to stop it.
         */
        private Camera.CaptureControl control;

        /**
         * With autoConnect the stream connects and the event listener is set. If the server is
         * already predicting, a capture session starts at once.
         */
        public RemoteFrameStackCaptureSession(final RuntimeWorkflow application, boolean autoConnect) {
            if (autoConnect) {
                tcpStream = new BufferedTcpStream(
                        new RuntimeWorkflowHandleFrame(application, false),
                        BreezeProperties.getInstance().getBreezeRuntimeConnectHost(),
                        BreezeProperties.getInstance().getDataStreamPort(),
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

                // Object events are parsed from their JSON message into descriptor values for the
                // realtime view.
                TcpManager.getInstance().setListener(event -> {
                    if (event.isObject()) {
                        viewPanel.addObject(RuntimeObjectFormat.DescriptorValues.fromJSON(event.getMessage()));

                    } else if (event.isWorkflowLoaded()) {
                        // Leaving first clears the listener and disconnects the stream, then the
                        // user is told to reconnect.
                        backButtonClicked();
                        BreezeOptionDialog.showDialog(getFrame(), BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Workflow loaded",
                                "A new workflow has been loaded by the server\n\nPlease reconnect");
                    } else {
                        informationPanel.showEvent(event);
                    }
                });

                if (TcpManager.getInstance().getStatus().isPredicting()) {
                    startCaptureSession();
                }
            } else {
                // No stream and no listener, so stream callbacks never start a session here.
                tcpStream = null;
            }
        }

        @Override
        public void startCapture(FrameCount frameCount) {
            nextButton.setEnabled(true);
            nextButton.setResourceIcon("material/stop");
            nextButton.setDesc("Stop");
        }

        @Override
        public void stopCapture() {
            nextButton.setEnabled(true);
            nextButton.setResourceIcon("PlayIconSmall");
            nextButton.setDesc("Start");
        }

        @Override
        public void onStart(Camera.CaptureControl control) {
            this.control = control;
        }

        @Override
        public void onFrame(FrameStack frame, Camera.CaptureControl control) {
            if (frame != null) {
                viewPanel.apply((RuntimeWorkflowFrameStack) frame);
            }
        }

        @Override
        public void onError(Camera.CaptureControl control, Exception e) {
            Logg.error("Capture error", e);
            BreezeOptionDialog.showErrorDialog(frame, "Error", e);
        }

        /**
         * The button stays disabled until startCapture or stopCapture enables it again. An
         * existing session means the click asks the server to stop predicting. Without a session,
         * references are refreshed first if needed and prediction is then started.
         */
        public void toggle() {
            nextButton.setEnabled(false);
            SwingUtilities.invokeLater(() -> {

                if (tcpStreamCaptureSession != null) {
                    if (TcpManager.getInstance().getStatus().isPredicting()) {
                        TcpManager.getInstance().stopPredict(null);
                    }

                } else if (useReferences()) {

                    final Camera camera = HardwareRegistry.getInstance().getActiveCamera();
                    BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                        @Override
                        public void runAction() throws Exception {
                            // Takes a new dark reference only when the current one is not valid.
                            if (!ReferenceHelper.isDarkReferenceValid(camera)) {
                                ReferenceHelper.takeDarkReference(getProgressManager(), camera);
                            }

                            // A white reference is taken only for a StateCamera that has one and
                            // whose current white reference is not valid.
                            if (camera instanceof StateCamera && ((StateCamera) camera).hasWhiteReference() && !ReferenceHelper.isWhiteReferenceValid(camera)) {
                                ReferenceHelper.takeWhiteReference(getProgressManager(), camera);
                            }

                        }

                        @Override
                        public void actionComplete() {
                            // Prediction state is checked again after the reference work, so
                            // startPredict is sent only if the server is still not predicting.
                            if (!TcpManager.getInstance().getStatus().isPredicting()) {
                                TcpManager.getInstance().startPredict(FrameCount.Continuously, includeObjectShape);
                            }
                        }

                    }, "Start predict");
                } else if (!TcpManager.getInstance().getStatus().isPredicting()) {
                    TcpManager.getInstance().startPredict(FrameCount.Continuously, includeObjectShape);
                }
            });
        }

        /**
         * Stops the reported control before stopping the session. Clearing the field lets the next
         * startCaptureSession build a new session.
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
         * Does nothing if a session already exists, so repeated stream start callbacks create at
         * most one grabber.
         */
        private synchronized void startCaptureSession() {
            if (tcpStreamCaptureSession == null) {
                // Starts the realtime view before frames can arrive from the new session.
                viewPanel.start();

                // The session field is assigned before the worker thread starts, so a second start
                // call sees it and does not launch another grabber thread.
                final TcpStreamCaptureSession session = new TcpStreamCaptureSession(tcpStream, FrameCount.Continuously, this, this);
                tcpStreamCaptureSession = session;
                // runBlocking runs on a named thread so the stream callback that called this
                // method returns at once.
                final ExceptionHandlingThread runThread = new ExceptionHandlingThread("CameraStreamGrabber", () -> {
                    session.runBlocking();
                });
                runThread.start();
            }
        }


        /**
         * Stops the local session before dropping the stream connection.
         */
        public void disconnect() {
            stopCaptureSession();
            // No stream exists when the session was created without auto connect
            if (tcpStream != null) {
                tcpStream.disconnect();
            }
        }
    }

    /**
     * True only when the first registered camera is connected and is set to use references when
     * recording.
     */
    public static boolean useReferences() {
        Camera camera = HardwareRegistry.getInstance().getFirstCamera();
        if (camera.isConnected() && camera.useReferencesWhenRecordingWithThisCamera()) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Red-tinted label that shows the latest event and clears itself 5000 ms after the last one.
     */
    private static class EventInformationPanel extends BreezeLabel {
        private final SwingTimer timer = new SwingTimer(5000, e -> {
            setIcon(null);
            setText("");
        });

        public EventInformationPanel() {
            setBackground(new Color(249, 175, 178));
            setFontSize(BreezeLabel.FontSize.H3);
        }

        public void showEvent(RuntimeEvent event) {
            // Errors and warnings show getMessageError with the warning icon. All other events
            // show getMessage with the information icon.
            if (event.isError() || event.isWarning()) {
                setIcon(new ImageIcon(getClass().getResource("/images/warningSmall.png")));
                setText(StringHelper.formatLabel(event.getMessageError()));

            } else {
                setIcon(new ImageIcon(getClass().getResource("/images/informationSmall.png")));
                setText(StringHelper.formatLabel(event.getMessage()));
            }
            // Restarting the timer means each new event gets the full display time.
            timer.restart();
        }
    }

    /**
     * Dialog content for starting a recording: a warning text, a measurement name field and an
     * object-only check box, placed in rows 0, 1 and 2.
     */
    public class CaptureInputPanel extends AbstractBreezeCustomPanel {
        private final BreezeTextField inputTextField = new BreezeTextField();
        private final BreezeCheckBox saveObjectCheckBox = new BreezeCheckBox("Save object only", false);

        public CaptureInputPanel() {
            setOpaque(false);
            setLayout(new GridBagLayout());
            inputTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent evt) {
                    // Enter in the name field confirms the dialog just as the OK button would.
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        okPressed(false);
                    }
                }
            });

            BreezeTextArea textArea = new BreezeTextArea(3, true);
            textArea.setEditable(false);
            textArea.setFont(new Font("Tahoma", 0, 16)); // NOI18N
            textArea.setText("Warning. Recording will take performance from prediction\n\nEnter measurement name:");
            textArea.setBorder(BorderFactory.createEmptyBorder());
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weighty = 1.0;
            this.add(textArea, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();

            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.weighty = 1.0;
            add(inputTextField, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            add(saveObjectCheckBox, gridBagConstraints);

            // Defaults the name to "Measurement", requires at least one character, and selects the
            // text so typing replaces it.
            inputTextField.setText("Measurement");
            inputTextField.setMinlength(1);
            inputTextField.setName("input");
            inputTextField.requestFocusAndSelectAll();


        }

        /**
         * True when only objects should be saved, passed as the last startCaptureOnPredict
         * argument.
         */
        public boolean SaveObject() {
            return saveObjectCheckBox.isSelected();
        }

        public String getFolderName() {
            return inputTextField.getText();
        }

        /**
         * Returns the same text as getFolderName.
         */
        @Override
        public Object getResult() {
            return inputTextField.getText();
        }
    }
}
