/*
 * Shows one camera's live pushbroom image for a runtime workflow, with a toolbar of descriptor and
 * render-mode toggles and, in measurement mode, viewer and depth dialogs. Frame stacks arrive
 * through apply, which feeds the visualization add-on and queues at most one preferred-size update
 * on the Swing event thread, so the image keeps its aspect ratio inside the scroll pane. Once a
 * measurement has finished, reRender replays it on a background thread through a
 * TcpPredictSession; a static flag lets only one panel re-render at a time. Objects reported by
 * prediction are counted, added to the workflow and turned into sample tracks for post-processing.
 * The nested ActiveTablePanel is a side panel whose table refreshes on a 250 ms timer, and only
 * when flagged.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import lombok.Getter;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.state.TcpPredictSession;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtRenderModeVariable;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.application.RuntimeObjectFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowTable;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTiledPane;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.live.CameraStateLiveProperty;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.VisualisationToolbar;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;
import se.telsatia.breeze.frontend.main.settings.testscan.RulePanel;
import se.telsatia.breeze.frontend.main.settings.testscan.TestScanButtons;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;

/**
 * Acts as a tile in a BreezeTiledPane, keeping its weight and minimized state on the camera's
 * reference, and is passed as the realtime target of the TcpPredictSession created in reRender.
 */
public class ActiveRealtimePanel extends RuntimeWorkflowRealtimePanel implements BreezeTiledPane.IBreezeTiledFrame, TcpPredictSession.RealtimeTarget {
    /**
     * Taken once from getRealtimePanelAddOn in the constructor; it holds the image, the captured
     * frames and the post-processor that the sizing and track code below works on.
     */
    private final RuntimeWorkflowRealtimeVisualizationPanel realtimePanelAddOn;
    /**
     * Created only when multi-mode cameras exist, otherwise null, which is why cleanUpChild checks
     * it before unbinding.
     */
    private CameraStateLiveProperty cameraStateProperty;

    private RuntimeWorkflow application;
    private boolean tableVisible = true;
    /**
     * Cached by getCameraWidth once the camera is connected; while it is null, updatePreferredSize
     * does nothing.
     */
    private PixelWidth cameraWidth;
    /**
     * Fixed at construction; it enables the viewer and depth buttons, keeps the toggles enabled
     * after stop and allows reRender to replay a finished measurement.
     */
    private final boolean measurementRecordMode;
    /**
     * True from the moment apply queues a size update until that update has run, so a burst of
     * frames queues only one update.
     */
    private boolean updatingPreferredSize;
    @Getter
    private Long firstFrameNumber; // null until the first frame stack has been applied
    /**
     * Set by clear when a re-render starts and cleared by reset or a resize; while it is true,
     * apply skips size updates.
     */
    private boolean reRendering = false;
    @Getter
    private Measurement measurement;
    @Getter
    private final ConcurrentLinkedQueue<Measurement> addedMeasurements = new ConcurrentLinkedQueue<>();

    /**
     * Holds the descriptor toggle first, then the render-mode buttons from TestScanButtons; stop
     * disables all of them in live mode, and toggleVariableButton passes the list to
     * testScanButtons.select.
     */
    private final List<BreezeToggleButton> renderToggles = new ArrayList<>();
    private final TestScanButtons testScanButtons;
    private BreezeButton viewButton;
    private BreezeProgressImpl progress;
    private BreezeButton depthButton;
    /**
     * Its status must be Finished before reRender will replay a measurement.
     */
    private final MeasurementTaker taker;

    /**
     * Static, so it is shared by every panel; it is true while one panel's re-render session runs
     * and is cleared by that session's stop override or by the worker's error path.
     */
    public static boolean InReRenderMode;
    /**
     * Counts re-renders started by any panel; it is incremented each time a worker claims
     * InReRenderMode.
     */
    public static int ReRenderIndex = 0;
    /**
     * Always created, but added to the add-on only in test-scan mode; it is repainted after each
     * size update.
     */
    private final RulePanel rulePanel;
    @Getter
    private long objectCount; // number of objects added
    private final BreezeToggleButton descriptorToggleButton;

    /**
     * Builds the toolbar in a fixed order: the descriptor toggle, then the test-scan buttons, then
     * the viewer and depth buttons. It finishes with setApplication so the descriptor visibility
     * and the image direction match the given workflow.
     */
    public ActiveRealtimePanel(BreezeMainPanel mainPanel, MeasurementTaker taker, Workflow workflow, CameraHolder camera, RuntimeWorkflow application, BreezeRecorder.RecordMode recordMode,
                               BreezeRecorder.RecordAnalyseMode analyseMode, RtBasicVariable variable) {
        super(mainPanel, workflow, recordMode, camera);
        this.taker = taker;
        measurementRecordMode = recordMode.isMeasurement();
        // This panel's own size stays small; the real image size is set as the add-on's preferred
        // size in updatePreferredSize.
        setMinimumSize(new Dimension(100, 100));
        setPreferredSize(new Dimension(100, 100));

        realtimePanelAddOn = getRealtimePanelAddOn();
        // Replay switches post-processing off and later restores it from
        // recordMode.doPostProcessing, so this value and the restored one match.
        realtimePanelAddOn.setDoPostProcessing(recordMode.doPostProcessing());

        /*
         this keeps the image ratio when the panel is resized
         */
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Resizes before any image exists are ignored; a resize also clears reRendering,
                // so size updates resume after a re-render.
                if (realtimePanelAddOn.getImage() != null) {
                    reRendering = false;
                    updatePreferredSize();
                }
            }
        });

        rulePanel = new RulePanel(realtimePanelAddOn);
        if (recordMode.isTestScan()) {
            // The boolean returned by setDefaultOrientation chooses the placement: true puts the
            // ruler at WEST, false at SOUTH.
            final boolean defaultOrientation = rulePanel.setDefaultOrientation();
            realtimePanelAddOn.add(rulePanel, defaultOrientation ? BorderLayout.WEST : BorderLayout.SOUTH);
        }

        final VisualisationToolbar toolbar = getToolbar();
        // Toolbar insertion position, advanced after each added component so the new controls keep
        // their order.
        int index = 10;

        // Test-scan buttons appear for the Breeze product, or for the client product only when the
        // given workflow uses Rgb prediction; a client with a null workflow gets none.
        final boolean doTestScan = UpdateHelper.Product.isRunningProductBreeze() ||
                (UpdateHelper.Product.isRunningProductBreezeClient() && application != null
                        && application.getPredictionMode().getMode() == RtPredictionMode.PredictionMode.Rgb);

        // Shared with TestScanButtons, so the descriptor toggle and the render-mode buttons form
        // one mutually exclusive group.
        final ButtonGroup buttonGroup = new ButtonGroup();
        descriptorToggleButton = new BreezeToggleButton("Descriptor");
        descriptorToggleButton.setPreferredAndMinimumSize(new Dimension(80, 25));
        descriptorToggleButton.setName("renderDescriptors");
        descriptorToggleButton.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
        buttonGroup.add(descriptorToggleButton);
        // The variable combo box is shown only while the descriptor toggle is selected, and
        // selecting the toggle calls triggerSelectedItem on the combo box so its current item is
        // acted on again.
        descriptorToggleButton.addItemListener(e -> {
            toolbar.showComboBox(descriptorToggleButton.isSelected());
            if (descriptorToggleButton.isSelected()) {
                toolbar.getComboBox().triggerSelectedItem();
            }
        });
        renderToggles.add(descriptorToggleButton);
        // Hidden at start because the descriptor toggle starts unselected.
        toolbar.showComboBox(false);

        toolbar.addWithIndex(descriptorToggleButton, index++);// to put it before the render mode buttons

        if (doTestScan) {
            // Changing the variable triggers reRender.
            setChangeCallback(this::reRender);
            testScanButtons = new TestScanButtons(this::setVariable, true, buttonGroup);
            testScanButtons.updateFromCamera(camera);
            final Component[] buttons = testScanButtons.getComponents();
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] instanceof TestScanButtons.BreezeToggleButtonRenderMode b) {
                    Dimension buttonDim = new Dimension(80, 25);
                    // Labels of up to five characters get a 60 px button and longer ones 80 px;
                    // for example, a 4-character label gets 60 and a 9-character label gets 80.
                    if (b.getText().length() <= 5) {
                        buttonDim = new Dimension(60, 25);
                    }
                    b.setPreferredAndMinimumSize(buttonDim);
                }

                // A PositionPanel keeps its preferred width, but its height is forced to 25 to
                // match the other toolbar controls.
                if (buttons[i] instanceof TestScanButtons.PositionPanel) {
                    Dimension buttonDim = buttons[i].getPreferredSize();
                    buttonDim.height = 25;
                    buttons[i].setPreferredSize(buttonDim);
                }

                // Every component is added, whatever its type, and index advances for each one.
                toolbar.addWithIndex(buttons[i], index);
                if (buttons[i] instanceof TestScanButtons.BreezeToggleButtonRenderMode b) {
                    renderToggles.add(b);
                }
                index++;
            }
            final List<RtBasicVariable> variables = new ArrayList<>();
            // An empty list is passed; the overridden setVariables also syncs the toggle buttons
            // to the given variable.
            setVariables(variables, variable, camera);
        } else {
            testScanButtons = null;
        }
        if (measurementRecordMode) {
            // The dialog reads the measurement field at click time; the button stays disabled
            // until setMeasurement supplies a non-null measurement. Closing the dialog clears the
            // DataSetCache entry for that measurement.
            viewButton = EntryMainHelper.createTextButton("Spectral Viewer", () -> {
                BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig()
                        .setColor(getPageColor())
                        .setTitle("Spectral Viewer: " + measurement.getName())
                        .setCustomPanel(new ViewPanelCustomPanel(new AverageSpectrumMainPanel(new EntryMainPanel() {
                            @Override
                            public BreezeFrame getFrame() {
                                // The anonymous EntryMainPanel only supplies the main panel's
                                // frame to AverageSpectrumMainPanel.
                                return ActiveRealtimePanel.this.getMainPanel().getFrame();
                            }
                        }, measurement, ""), workflow, 0.9))
                        .setActionListener(l -> DataSetCache.clear(measurement)));
            });

            viewButton.setPreferredAndMinimumSize(120, 25);
            viewButton.setTextFontSize(12);
            viewButton.setEnabled(false);

            toolbar.addWithIndex(viewButton, index++);

            // Depth registration needs plain Measurement mode, the geo feature, and a workflow
            // with depth registration switched on.
            if (recordMode.equals(BreezeRecorder.RecordMode.Measurement) && RegInfo.isGeoFeature() && workflow != null && workflow.getDepthRegistration()) {
                depthButton = EntryMainHelper.createTextButton("Depth", "depthButton", () -> {
                    BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig()
                            .setColor(getPageColor())
                            .setTitle("Depth registration " + camera.getName())
                            .setCustomPanel(new ViewPanelCustomPanel(new DepthRegistrationPanel(getMainPanel(), workflow), measurement, 0.9))
                            .setActionListener(l -> DataSetCache.clear(measurement)));
                });

                depthButton.setTextFontSize(12);
                depthButton.setEnabled(false);

                // index is not advanced because nothing else is added after this button.
                toolbar.addWithIndex(depthButton, index);
            }
        }

        if (HardwareRegistry.hasMultiModeCameras()) {
            // The remote id of the sample mover, null when it is not a remote device.
            String name = TcpManager.getInstance().getDeviceId(HardwareRegistry.getInstance().getSampleMover());
            cameraStateProperty = new CameraStateLiveProperty(camera.getId(), name);
            // The listener ignores the value it receives, so every notification sets the ACTIVE
            // border; the panel starts INACTIVE, and DONE comes from stop or setMeasurement.
            cameraStateProperty.bind(l -> setCameraActiveVisuals(CameraState.ACTIVE));
            setCameraActiveVisuals(CameraState.INACTIVE);
        }

        // Passes a null variable and a null frame count; this sets the descriptor visibility and
        // image direction, and configures the workflow only if it is non-null.
        setApplication(application, null, null, analyseMode);
    }

    /**
     * Border states for multi-mode cameras: waiting, capturing, and finished.
     */
    private enum CameraState {
        ACTIVE, INACTIVE, DONE
    }

    /**
     * Does nothing without multi-mode cameras; otherwise it draws a 3 px border on the add-on in
     * the theme color for the state.
     */
    private void setCameraActiveVisuals(CameraState newState) {
        if (!HardwareRegistry.hasMultiModeCameras()) {
            return;
        }
        final BreezeTheme theme = BreezeTheme.getInstance();
        final Border colorBorder = switch (newState) {
            case ACTIVE -> BorderFactory.createLineBorder(theme.getActiveGlow(), 3);
            case INACTIVE -> BorderFactory.createLineBorder(theme.getPanelBackground150(), 3);
            case DONE -> BorderFactory.createLineBorder(theme.getSuccessBackgroundColor(), 3);
        };
        realtimePanelAddOn.setBorder(colorBorder);
    }

    /**
     * Asks the camera once it is connected and caches the answer; if the camera never connects it
     * returns null.
     */
    public PixelWidth getCameraWidth() {
        if (cameraWidth == null && camera.isConnected()) {
            cameraWidth = camera.getWidth();
        }
        return cameraWidth;
    }

    /**
     * Stores the workflow, then shows the descriptor toggle only outside test-scan mode and when
     * the analyse mode includes the analyse tree. A null workflow changes only that visibility and
     * the image direction; otherwise the superclass overload gets the cached camera width and the
     * toolbar sets up blending for the prediction mode.
     */
    public void setApplication(RuntimeWorkflow application, RtBasicVariable variable, FrameCount numFrames, BreezeRecorder.RecordAnalyseMode mode) {
        this.application = application;
        final VisualisationToolbar toolbar = getToolbar();

        boolean hasDescriptorTree = !recordMode.isTestScan() && mode.includeAnalyseTree();
        descriptorToggleButton.setVisible(hasDescriptorTree);

        if (application != null) {
            setApplication(camera, application, variable, numFrames, getCameraWidth());
            toolbar.initBlending(application.getPredictionMode());
        }
        // Reapplies the stored tableVisible value so the image direction and scroll bars follow
        // the new workflow's orientation.
        setImageDirection(tableVisible);
    }

    @Override
    public boolean setVariables(List<RtBasicVariable> variables, RtBasicVariable variable, CameraHolder camera) {
        final boolean result = super.setVariables(variables, variable, camera);
        toggleVariableButton(variable);
        return result;
    }

    public void start() {
    }

    /**
     * Marks the border DONE. In measurement mode the toggles stay enabled so reRender can still be
     * used; in live mode the toggles and the combo box are disabled.
     */
    public void stop() {
        setCameraActiveVisuals(CameraState.DONE);
        if (measurementRecordMode) {
            return;
        }
        for (BreezeToggleButton each : renderToggles) {
            each.setEnabled(false);
        }
        getToolbar().getComboBox().setEnabled(false);
    }

    /**
     * Stops any running re-render before clearing the state, then forgets the first frame number
     * and the measurement (which disables the dialog buttons), resizes, resets the add-on and
     * empties addedMeasurements.
     */
    public void reset() {
        if (progress != null) {
            progress.abortNoThrow();
            // Waits up to 20 seconds for the worker thread's finally block to set progress to
            // null.
            ThreadUtil.awaitOrThrow(() -> progress == null, new Time.Seconds(20.0));
        }
        firstFrameNumber = null;
        reRendering = false;
        setMeasurement(null);
        updatePreferredSize();
        getRealtimePanelAddOn().reset();
        addedMeasurements.clear();
    }

    /**
     * Setting reRendering first stops apply from queuing size updates while the add-on refills
     * from the replay.
     */
    public void clear() {
        reRendering = true;
        getRealtimePanelAddOn().clear();
    }

    /**
     * Synchronized, so calls on one panel run one at a time. With a finished measurement and
     * received frames, it replays the recording on a worker thread; otherwise, for a render-mode
     * variable, it only sends the variable name to the camera; for a descriptor variable it only
     * updates the toggles.
     */
    public synchronized void reRender() {
        final RuntimeWorkflowRealtimePanel.VariableBreezeComboBox comboBox = getVariableComboBox();
        final RtBasicVariable variable = realtimeVisualizationPanelAddOn.getVariable();
        if (variable == null) {
            return;
        }
        final String variableName = variable.getNameAndId();
        final boolean isRenderMode = toggleVariableButton(variable);

        // A non-null firstFrameNumber shows that frames were received, and that value is sent as
        // the replay's start frame.
        if (measurementRecordMode && measurement != null && firstFrameNumber != null) {
            if (!taker.getStatus().equals(MeasurementTaker.MeasurementStatus.Finished)) {
                throw new ErrorHandler.InformationMessageException("Please wait until all cameras are finished and try again");
            }
            // Re-enabled by the session's stop override or by the worker's error path.
            comboBox.setEnabled(false);

            if (progress != null) {
                progress.abortNoThrow();
                ThreadUtil.awaitOrThrow(() -> progress == null, new Time.Seconds(20.0));
            }
            // The new progress object lets reset or a later reRender abort this worker; the
            // worker's finally sets it back to null.
            progress = BreezeProgressImpl.createEmpty();
            new Thread(() -> {
                // Records whether this worker claimed InReRenderMode, so only a worker that
                // claimed it undoes it on error.
                boolean started = false;
                try {
                    // InReRenderMode is static and shared by all panels, so only one panel
                    // re-renders at a time; a wait over 5 minutes throws, and an abort ends it.
                    if (InReRenderMode) {
                        ThreadUtil.awaitOrThrow(() -> InReRenderMode == false || progress.isAborted(), new Time.Minutes(5.0), "Timeout waiting for re-render");
                    }
                    if (progress.isAborted()) {
                        return;
                    }
                    InReRenderMode = true;
                    started = true;
                    ReRenderIndex++;

                    // Post-processing is off during the replay; the session's stop override
                    // restores it from the record mode.
                    realtimePanelAddOn.setDoPostProcessing(false);
                    clear(); // This sets reRendering to true


                    // The session is sized to the measurement's raw frame count and targets this
                    // panel; its stop override re-enables the combo box, restores post-processing
                    // and releases the static flag for other panels.
                    new TcpPredictSession(this, measurement.rawFile().header().frameCount(), null, application, BreezeProperties.getInstance().getDataStreamPort(), false) {
                        @Override
                        public void stop() {
                            super.stop();
                            comboBox.setEnabled(true);
                            ActiveRealtimePanel.this.realtimePanelAddOn.setDoPostProcessing(ActiveRealtimePanel.this.recordMode.doPostProcessing());
                            ActiveRealtimePanel.InReRenderMode = false;
                        }
                    };

                    // Sends the workflow XML, the measurement, the variable, the blend flag, the
                    // first frame number, and true for descriptor variables or false for
                    // render-mode ones.
                    TcpManager.getInstance().ReRender(progress, application.getXml(), measurement, variableName, isBlend(), getFirstFrameNumber(), !isRenderMode);
                } catch (RuntimeException | Error e) {
                    if (started) {
                        comboBox.setEnabled(true);
                        realtimePanelAddOn.setDoPostProcessing(recordMode.doPostProcessing());
                        InReRenderMode = false;
                    }
                    throw e;
                } finally {
                    // Runs on every exit path, including an abort before starting; reset and the
                    // next reRender wait on this.
                    progress = null;
                }
            }).start();
        } else if (isRenderMode) {
            // Live render-mode variables are applied by setting the camera's VisualizationVariable
            // property; no replay happens.
            TcpManager.getInstance().setProperty("VisualizationVariable", variableName, camera.getId());
        }
    }

    /**
     * A render-mode variable selects its matching button when test-scan buttons exist; any other
     * variable selects the descriptor toggle and hides the gray position slider. Returns whether
     * the variable is a render-mode variable.
     */
    private boolean toggleVariableButton(RtBasicVariable variable) {
        final boolean isRenderMode = variable instanceof RtRenderModeVariable;
        if (isRenderMode) {
            if (testScanButtons != null) {
                testScanButtons.select(renderToggles, variable);
            }
        } else {
            descriptorToggleButton.setSelected(true);
            if (testScanButtons != null) {
                testScanButtons.showGrayPositionSlider(false);
            }
        }
        return isRenderMode;
    }

    /**
     * A vertical image scrolls only vertically and a horizontal one only horizontally; a null
     * workflow counts as vertical.
     */
    private void setImageDirection(boolean tableVisible) {
        this.tableVisible = tableVisible;
        realtimePanelAddOn.setImageDirection(getImageDirection());

        final BreezeScrollPane scrollPane = getScrollPane();
        if (scrollPane != null) {
            final boolean vertical = application == null || application.isDirectionVertical();
            if (vertical) {
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            } else {
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            }
        }
    }

    /**
     * With no workflow the direction defaults to vertical, upwards and forward; the record mode is
     * passed to the default chosen.
     */
    private PushbroomStreamImage.ImageDirection getImageDirection() {
        final boolean vertical = application == null || application.isDirectionVertical();
        final boolean forward = application == null || application.isHorizontalDirectionRight();
        final boolean upwards = application == null || application.isVerticalDirectionUp();
        if (vertical) {
            return PushbroomStreamImage.ImageDirection.getDefaultVertical(measurementRecordMode, upwards);
        } else {
            return PushbroomStreamImage.ImageDirection.getDefaultHorizontal(measurementRecordMode, forward);
        }
    }

    @Override
    public void showEntry(Object header, Object entry) {
        super.showEntry(header, entry);
    }

    /**
     * The first frame number is recorded only from the first stack after a reset. Size updates are
     * coalesced, and none are queued while re-rendering.
     */
    public void apply(RuntimeWorkflowFrameStack frames) {
        realtimePanelAddOn.apply(frames);
        if (firstFrameNumber == null) {
            firstFrameNumber = frames.getFrameNumber();
        }
        if (updatingPreferredSize || reRendering) {
            return; // an update is already queued on the EDT
        }
        updatingPreferredSize = true;
        SwingUtilities.invokeLater(() -> {
            updatePreferredSize();
            updatingPreferredSize = false;
        });
    }

    /**
     * Scales the add-on so each frame line keeps the camera's pixel aspect ratio, with the frame
     * count capped at the add-on's maximum size. After a size change, the scroll bar jumps to its
     * minimum for a forward direction and to its maximum otherwise.
     */
    private void updatePreferredSize() {
        final PixelWidth cameraWidth = getCameraWidth();
        final BreezeScrollPane pane = getScrollPane();
        // Returns without sizing while the camera width is unknown or zero, which keeps the
        // division below from running, or when there is no scroll pane.
        if (cameraWidth != null && cameraWidth.value > 0 && pane != null) {
            boolean sizeChanged = false;

            final Dimension dimension = realtimePanelAddOn.getPreferredSize();
            final long frameCount = Math.min(realtimePanelAddOn.getCapturedFramesCount(), realtimePanelAddOn.getMaxSize());
            if (realtimePanelAddOn.getImageDirection().isVertical()) {
                // For example, a 640 px wide add-on, a camera width of 320 and 500 frames give 640
                // / 320 * 500 = 1000 px height.
                final int newHeight = (int) ((double) realtimePanelAddOn.getWidth() / cameraWidth.value * frameCount);
                sizeChanged = dimension.height != newHeight;
                if (sizeChanged) {
                    realtimePanelAddOn.setPreferredSize(new Dimension(100, newHeight));
                    final JScrollBar scrollBar = pane.getVerticalScrollBar();
                    scrollBar.setValue(realtimePanelAddOn.getImageDirection().isForward() ? scrollBar.getMinimum() : scrollBar.getMaximum());
                }
            } else {
                // For a horizontal image the same rule uses the height: a 200 px tall add-on, a
                // camera width of 400 and 300 frames give a width of 150 px.
                final int newWidth = (int) ((double) realtimePanelAddOn.getHeight() / cameraWidth.value * frameCount);
                sizeChanged = dimension.width != newWidth;
                if (sizeChanged) {
                    realtimePanelAddOn.setPreferredSize(new Dimension(newWidth, 100));
                    final JScrollBar scrollBar = pane.getHorizontalScrollBar();
                    scrollBar.setValue(realtimePanelAddOn.getImageDirection().isForward() ? scrollBar.getMinimum() : scrollBar.getMaximum());
                }
            }

            // Revalidates only when the size changed, while the ruler is repainted on every call.
            if (sizeChanged) {
                realtimePanelAddOn.revalidate();
            }
            rulePanel.repaint();
        }
    }

    /**
     * Needs a non-null workflow; it counts the object, adds it to the workflow and then adds its
     * sample track.
     */
    public void addObject(RuntimeObjectFormat.DescriptorValues values) {
        objectCount++;
        application.addObject(values, 100);
        addTrack(values);
    }

    public void clearObjectCount() {
        objectCount = 0;
    }

    /**
     * Only objects with a selection path get a track; it spans their start to end line, uses the
     * workflow's descriptors, and is handed to the add-on's post-processor.
     */
    public void addTrack(RuntimeObjectFormat.DescriptorValues object) {
        if (object.hasSelectionPath()) {
            final long start = object.getStartLine();
            final long end = object.getEndLine();
            realtimePanelAddOn.getPostProcessor().add(object.createSampleTrack(application.getDescriptors(), start, end));
        }
    }

    @Override
    public String getType() {
        return "RealtimeViewPanel";
    }

    /**
     * A non-null measurement marks the border DONE and enables the dialog buttons, and null
     * disables them; the buttons exist only in measurement mode, hence the null checks.
     */
    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
        if (measurement != null) {
            setCameraActiveVisuals(CameraState.DONE);
        }
        if (viewButton != null) {
            viewButton.setEnabled(measurement != null);
        }
        if (depthButton != null) {
            depthButton.setEnabled(measurement != null);
        }
    }

    /**
     * Runs the superclass cleanup first, then releases the add-on and unbinds the camera-state
     * listener if one was bound.
     */
    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();

        if (realtimePanelAddOn != null) {
            realtimePanelAddOn.cleanUp();
        }
        if (cameraStateProperty != null) {
            cameraStateProperty.unbind();
        }
    }

    /**
     * Tile layout state is stored on the camera's reference rather than in this panel, so any
     * panel for the same camera shares it.
     */
    @Override
    public double getWeight() {
        return camera.getReference().getWeight();
    }

    @Override
    public void setWeight(double weight) {
        camera.getReference().setWeight(weight);
    }

    @Override
    public boolean isMinimized() {
        return camera.getReference().isMinimized();
    }

    @Override
    public void setMinimized(boolean minimized) {
        camera.getReference().setMinimized(minimized);
    }

    @Override
    public String getTitle() {
        return camera.getName();
    }

    /**
     * A side panel with the runtime workflow table above a row of the table's own buttons.
     * needUpdate only sets a flag, and the timer refreshes the table at most once every 250 ms, so
     * many requests in that window cause one refresh.
     */
    public static class ActiveTablePanel extends EntrySettingsPanel.SettingsSidePanel {
        private final RuntimeWorkflowTablePanel tablePanel;
        private final SwingTimer updateTableTimer;
        private boolean tableNeedUpdate = false;

        public ActiveTablePanel(BreezeMainPanel mainPanel) {
            super(new BorderLayout());
            this.tablePanel = new RuntimeWorkflowTablePanel(mainPanel);
            // Starts the table with no header and no entry.
            tablePanel.showEntry(null, null);

            add(tablePanel, BorderLayout.CENTER);

            final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
            final BreezeTheme theme = BreezeTheme.getInstance();
            buttonPanel.setBackground(theme.getPanelBackground());

            for (JComponent button : tablePanel.getButtonList()) {
                buttonPanel.add(button);
            }
            add(buttonPanel, BorderLayout.SOUTH);

            // Polls the flag every 250 ms; it does nothing until start is called and stops with
            // stop.
            this.updateTableTimer = new SwingTimer(250, l -> {
                if (tableNeedUpdate) {
                    tablePanel.updateTable();
                    tableNeedUpdate = false;
                }
            }, true);

            // Width is fixed at 300 px and the height is left to the layout.
            setPreferredSize(new Dimension(300, 0));
            setMinimumSize(new Dimension(300, 0));
        }

        @Override
        public String getDescription() {
            return "Samples";
        }

        public void start() {
            updateTableTimer.start();
        }

        public void stop() {
            updateTableTimer.stop();
        }

        public void needUpdate() {
            tableNeedUpdate = true;
        }

        public void setApplication(RuntimeWorkflow application, RuntimeWorkflowTable.RTableConfig config) {
            tablePanel.setApplication(application, config);
        }

        @Override
        public void toggled(boolean shown) {
            super.toggled(shown);
            BreezeProperties.getInstance().setShowSamplesTable(shown);
        }
    }
}
