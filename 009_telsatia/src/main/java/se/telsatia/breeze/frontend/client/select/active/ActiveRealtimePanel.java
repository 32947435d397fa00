/*
 * Shows a live pushbroom camera stream for one camera and can replay a finished measurement
 * through a different variable. Frames reach the panel through apply, which hands them to the
 * visualization add-on, counts them and queues a resize on the Swing thread; updatePreferredSize
 * then grows the image along the scan direction so the scroll pane keeps the newest line in view.
 * reRender either re-processes a stored measurement on a background thread through a TCP predict
 * session, or only sends a render-mode variable to the live stream. reset aborts any running
 * re-render and clears the counters before a new recording; setMeasurement enables the Explore and
 * Depth buttons.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import lombok.Getter;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.state.TcpPredictSession;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtRenderModeVariable;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.application.RuntimeObjectFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.VisualisationToolbar;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.main.settings.testscan.TestScanButtons;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;

/**
 * Frame counters (frameNumber, firstFrameNumber) and the reRendering flag are shared between
 * apply, reRender, clear and reset, so they describe the current stream or the re-render that
 * replaces it.
 */
public class ActiveRealtimePanel extends RuntimeWorkflowRealtimePanel {
    private final RuntimeWorkflowRealtimeVisualizationPanel realtimePanelAddOn;
    private RuntimeWorkflow application;
    /**
     * Passed back unchanged by setApplication into setImageDirection, which stores it again.
     */
    private boolean tableVisible = true;

    @Getter
    private final Camera camera;

    /**
     * Frames applied since the last reset or clear; updatePreferredSize caps it at the add-on's
     * maximum size to work out the image length.
     */
    private int frameNumber;
    /**
     * Fetched lazily by getCameraWidth and cached; it stays null while the camera is disconnected.
     */
    private PixelWidth cameraWidth;

    /**
     * Side panel holding the sample table; it throttles refreshes so callers can call needUpdate
     * as often as they like.
     */
    public static class ActiveTablePanel extends EntrySettingsPanel.SettingsSidePanel {
        private final RuntimeWorkflowTablePanel runtimePanel;
        private final SwingTimer updateTableTimer;
        private boolean tableNeedUpdate = false;
        public ActiveTablePanel(BreezeMainPanel mainPanel) {
            super(new BorderLayout());
            this.runtimePanel = new RuntimeWorkflowTablePanel(mainPanel);
            runtimePanel.showEntry(null, null);
            add(runtimePanel, BorderLayout.CENTER);
            // Every 250 ms the timer refreshes the table at most once, so many needUpdate calls
            // between ticks lead to a single updateTable.
            updateTableTimer = new SwingTimer(250, event -> {
                if (tableNeedUpdate) {
                    runtimePanel.updateTable();
                    tableNeedUpdate = false;
                }
            }, true);
            // Width is fixed at 300 px; the zero height leaves the height to the layout.
            setPreferredSize(new Dimension(300, 0));
            setMinimumSize(new Dimension(300, 0));
        }

        @Override
        public String getDescription() {
            return "Samples";
        }

        /**
         * The timer has to be started here before flagged updates ever reach the table.
         */
        public void start() {
            updateTableTimer.start();
        }
        public void stop() {
            updateTableTimer.stop();
        }

        public void needUpdate() {
            this.tableNeedUpdate = true;
        }

        public void setApplication(RuntimeWorkflow application, boolean addThumbnail) {
            runtimePanel.setApplication(application, addThumbnail);
        }
    }

    /**
     * Once cached, the width is not read again, even if the camera is later reconnected; callers
     * must handle null before the first connection.
     */
    public PixelWidth getCameraWidth() {
        if (cameraWidth == null && camera.isConnected()) {
            cameraWidth =  new PixelWidth(HardwareRegistry.getInstance().getActualWidth(camera));
        }
        return cameraWidth;
    }

    /**
     * Taken from the record mode; it decides whether the Explore/Depth buttons exist, whether
     * reRender replays a measurement, what stop disables and the default image direction.
     */
    private final boolean measurementRecordMode;
    /**
     * Set while a resize queued by apply is still waiting on the Swing thread, so a burst of
     * frames queues only one.
     */
    private boolean updatingPreferredSize;

    @Getter
    private Long firstFrameNumber;
    /**
     * Set by clear so frames arriving during a re-render do not trigger resizing; reset and a
     * component resize set it back to false.
     */
    private boolean reRendering = false;

    @Getter
    private Measurement measurement;

    private final TestScanButtons testScanButtons;
    private final List<TestScanButtons.BreezeToggleButtonRenderMode> renderToggles = new ArrayList<>();

    private BreezeButton exploreButton;

    private BreezeProgressImpl progress;

    private BreezeButton depthButton;

    private final MeasurementTaker taker;

    /**
     * Static, so it is one flag for every panel; reRender uses it to let only one panel re-render
     * at a time.
     */
    public static boolean InReRenderMode = false;

    public ActiveRealtimePanel(BreezeMainPanel mainPanel,
                               MeasurementTaker taker,
                               Workflow entry,
                               Camera camera,
                               RuntimeWorkflow application,
                               BreezeRecorder.RecordMode recordMode,
                               RtBasicVariable defaultVariable) {
        super(mainPanel, recordMode, Camera.getCameraTypeName(camera));
        this.taker = taker;
        this.camera = camera;
        measurementRecordMode = recordMode.isMeasurement();
        setMinimumSize(new Dimension(300, 300));
        setPreferredSize(new Dimension(300, 300));
        realtimePanelAddOn = getRealtimePanelAddOn();
        // Once an image exists, a resize ends the re-render hold and recomputes the image size for
        // the new width or height.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (realtimePanelAddOn.getImage() != null) {
                    reRendering = false;
                    updatePreferredSize();
                }
            }
        });
        VisualisationToolbar toolbar = getToolbar();
        // Toolbar slots start at index 10: test scan buttons first, then Explore, then Depth, each
        // taking the next index.
        final int offset = 10;
        int index = offset;
        // Test scan buttons appear in the Breeze product, or in the client product only when an
        // application is given whose prediction mode is Rgb.
        boolean enableTestScanButtons =UpdateHelper.Product.isRunningProductBreeze() ||
                (UpdateHelper.Product.isRunningProductBreezeClient() && application != null &&
                 application.getPredictionMode().getMode() == RtPredictionMode.PredictionMode.Rgb);

        if (enableTestScanButtons) {
            // Any variable change in the toolbar then runs reRender.
            setChangeCallback(this::reRender);
            // A test scan button selects its variable in the toolbar combo box and fires that
            // box's change, which in turn reaches reRender.
            testScanButtons = new TestScanButtons(var ->
                   toolbar.getComboBox().setSelectedItemAndTrigger(var), true);
            testScanButtons.updateFromCamera(camera);
            Component[] buttons = testScanButtons.getComponents();
            // i and index advance together so each button lands in the next toolbar slot; only
            // render-mode toggles are kept for later selection and disabling.
            for (int i = 0; i < buttons.length; i ++, index ++) {
                buttons[i].setPreferredSize(new Dimension(80, 25));
                buttons[i].setMinimumSize(new Dimension(80, 25));
                toolbar.addWithIndex(buttons[i], index);
                if (buttons[i] instanceof TestScanButtons.BreezeToggleButtonRenderMode) {
                    renderToggles.add((TestScanButtons.BreezeToggleButtonRenderMode) buttons[i]);
                }
            }
            setVariables(new ArrayList<>(), renderToggles, defaultVariable);
        } else {
            testScanButtons = null;
        }
        if (measurementRecordMode) {
            Camera exploreCamera = camera;
            // The dialog reads the measurement field when clicked, not when the button is built;
            // closing it clears the data-set cache for that measurement.
            exploreButton = EntryMainHelper.createTextButton("Explore", () -> {
                String title = "Explore " + Camera.getCameraTypeName(exploreCamera);
                BreezeOptionDialog.showDialog(getFrame(), getPageColor(),
                        AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION, title, "",
                        new ViewPanelCustomPanel(new PixelExploreInterface.PixelExploreDialogPanel(getMainPanel(),
                                entry, measurement, PixelExplorePanel.PixelExploreType.Recorder), measurement,0.9
                        ), null, event -> DataSetCache.clear(measurement));
            });
            toolbar.addWithIndex(exploreButton, index ++);
            exploreButton.setTextFontSize(12);
            // Stays disabled until setMeasurement supplies a non-null measurement.
            exploreButton.setEnabled(false);
            // The Depth button exists only when the geo feature is registered and the workflow
            // asks for depth registration.
            if (RegInfo.isGeoFeature() && entry != null && entry.getDepthRegistration()) {
                depthButton = EntryMainHelper.createTextButton("Depth", "depthButton", () -> {
                    String title = "Depth registration " + Camera.getCameraTypeName(exploreCamera);
                    DepthRegistrationPanel panel = new DepthRegistrationPanel(getMainPanel(), entry);
                    BreezeOptionDialog.showDialog(getFrame(), getPageColor(), AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION, title, "",
                            new ViewPanelCustomPanel(panel, measurement, 0.9),
                            null, event -> DataSetCache.clear(measurement));
                });
                toolbar.addWithIndex(depthButton, index ++);
                depthButton.setTextFontSize(12);
                depthButton.setEnabled(false);
            }
        }
        if (application != null) {
            setApplication(application, null, null);
        }
    }

    /**
     * The field is stored before the call below because getImageDirection and setImageDirection
     * read it; the camera width may still be null here.
     */
    public void setApplication(RuntimeWorkflow application, RtBasicVariable defaultVariable, FrameCount frameCount) {
        this.application = application;
        setApplication(camera, application, renderToggles, defaultVariable, frameCount, getCameraWidth());
        setImageDirection(tableVisible);
    }

    public void start() {
    }

    /**
     * In measurement mode the toggles and combo box stay enabled so a finished measurement can
     * still be re-rendered.
     */
    public void stop() {
        if (!measurementRecordMode) {
            for (TestScanButtons.BreezeToggleButtonRenderMode item : renderToggles) {
                item.setEnabled(false);
            }
            getToolbar().getComboBox().setEnabled(false);
        }
    }

    /**
     * Aborts a running re-render and waits up to 20 seconds for its thread to null progress in its
     * finally block, throwing if it does not; then clears counters, drops the measurement
     * (disabling its buttons) and shrinks the image.
     */
    public void reset() {
        if (progress != null) {
            progress.abortNoThrow();
            ThreadUtil.awaitOrThrow(() -> progress == null, new Time.Seconds(20));
        }
        frameNumber = 0;
        firstFrameNumber = null;
        reRendering = false;
        setMeasurement(null);
        updatePreferredSize();
        getRealtimePanelAddOn().reset();
    }

    /**
     * Zeroes the frame count and holds the current size while re-rendered frames refill the image.
     */
    public void clear() {
        frameNumber = 0;
        reRendering = true;
        getRealtimePanelAddOn().clear();
    }

    /**
     * Synchronized so two variable changes cannot both replace progress at once.
     */
    public synchronized void reRender() {
        VariableBreezeComboBox box = getVariableComboBox();
        RtBasicVariable variable = (RtBasicVariable) box.getSelectedItem();
        if (variable == null) {
            return;
        }
        String id = variable.getNameAndId();
        boolean renderingMode = variable instanceof RtRenderModeVariable;
        // Keeps the toggle buttons in step with the combo box: a render-mode variable selects its
        // toggle, anything else clears them.
        if (testScanButtons != null) {
            if (renderingMode) {
                testScanButtons.select(renderToggles, variable);
            } else {
                testScanButtons.clearSelection();
            }
        }
        // Replay needs a recorded measurement with at least one frame; otherwise only a
        // render-mode variable is pushed to the live stream, and other variables do nothing.
        if (measurementRecordMode && measurement != null && firstFrameNumber != null) {
            // Thrown before the box is disabled, so a refused request leaves the toolbar usable.
            if (!taker.getStatus().equals(MeasurementTaker.MeasurementStatus.Finished)) {
                throw new ErrorHandler.InformationMessageException("Please wait until all cameras are finished and try again");
            }
            box.setEnabled(false);
            // A re-render already running in this panel is aborted and waited on for up to 20
            // seconds before a new one starts.
            if (progress != null) {
                progress.abortNoThrow();
                ThreadUtil.awaitOrThrow(() -> progress == null, new Time.Seconds(20));
            }
            progress = BreezeProgressImpl.createEmpty();
            new Thread(() -> {
                // Records whether this thread claimed the static flag, so a thread that returns
                // after an abort does not clear a flag owned by another panel.
                boolean started = false;
                try {
                    // InReRenderMode is static and shared by every panel, so only one panel
                    // re-renders at a time; others wait up to five minutes or until aborted.
                    if (InReRenderMode) {
                        ThreadUtil.awaitOrThrow(() -> !InReRenderMode || progress.isAborted(), new Time.Minutes(5),"Timeout waiting for re-render");
                    }
                    if (progress.isAborted()) {
                        return;
                    }
                    InReRenderMode = true;
                    started = true;
                    // Clearing first empties the image and sets reRendering before replayed frames
                    // arrive.
                    clear();
                    // Built with this panel and the frame count from the raw file header; the
                    // object is not kept here.
                    new TcpPredictSession(this, measurement.rawFile().header().frameCount(),
                            null, application,
                            BreezeProperties.getInstance().getDataStreamPort());

                    // The last argument is true when the selected variable is not a render mode.
                    TcpManager.getInstance().ReRender(progress, application.getXml(), measurement,
                            id, isBlend(), getFirstFrameNumber(), !renderingMode);
                } finally {
                    box.setEnabled(true);
                    // Setting progress to null is what the waits in reset and reRender poll for.
                    progress = null;
                    if (started) {
                        InReRenderMode = false;
                    }
                }
            }).start();
        } else if (renderingMode) {
            TcpManager.getInstance().setProperty("VisualizationVariable", id);
        }
    }

    /**
     * A vertical stream scrolls only vertically and a horizontal one only horizontally; with no
     * application it is treated as vertical.
     */
    private void setImageDirection(boolean tableVisible) {
        this.tableVisible = tableVisible;
        realtimePanelAddOn.setImageDirection(getImageDirection());
        BreezeScrollPane scrollPane = getScrollPane();
        if (scrollPane != null) {
            boolean vertical = application == null || application.isDirectionVertical();
            if (vertical) {
                scrollPane.setHorizontalScrollBarPolicy(BreezeScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPane.setVerticalScrollBarPolicy(BreezeScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            } else {
                scrollPane.setHorizontalScrollBarPolicy(BreezeScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                scrollPane.setVerticalScrollBarPolicy(BreezeScrollPane.VERTICAL_SCROLLBAR_NEVER);
            }
        }
    }

    /**
     * With no application the direction defaults to vertical, right and up.
     */
    private PushbroomStreamImage.ImageDirection getImageDirection() {
        boolean vertical = application == null || application.isDirectionVertical();
        boolean right = application == null || application.isHorizontalDirectionRight();
        boolean up = application == null || application.isVerticalDirectionUp();
        return vertical ?
                PushbroomStreamImage.ImageDirection.getDefaultVertical(measurementRecordMode, up) :
                PushbroomStreamImage.ImageDirection.getDefaultHorizontal(measurementRecordMode, right);
    }

    @Override
    public void showEntry(Object entry, Object xml) {
        super.showEntry(entry, xml);
    }

    /**
     * Runs once per frame: the first frame number is captured only once until reset, and at most
     * one resize is queued unless a re-render is holding the size.
     */
    public void apply(RuntimeWorkflowFrameStack stack) {
        realtimePanelAddOn.apply(stack);
        if (firstFrameNumber == null) {
            firstFrameNumber = stack.getFrameNumber();
        }

        frameNumber ++;

        if (!updatingPreferredSize && !reRendering) {
            updatingPreferredSize = true;
            SwingUtilities.invokeLater(() -> {
                updatePreferredSize();
                updatingPreferredSize = false;
            });
        }
    }

    /**
     * Turns the frame count into an image length. Example: add-on 600 px wide, camera width 1200
     * px, 500 frames below the maximum gives height 600 / 1200 * 500 = 250. Nothing happens while
     * the width is unknown, zero or there is no scroll pane.
     */
    private void updatePreferredSize() {
        PixelWidth cameraWidth = getCameraWidth();
        BreezeScrollPane scrollPane = getScrollPane();
        if (cameraWidth != null && cameraWidth.value > 0 && scrollPane != null) {
            boolean needUpdate = false;
            Dimension dim = realtimePanelAddOn.getPreferredSize();
            int fn = Math.min(frameNumber, realtimePanelAddOn.getMaxSize());
            if (realtimePanelAddOn.getImageDirection().isVertical()) {
                int maxHeight = (int) ((double) realtimePanelAddOn.getWidth() / cameraWidth.value * fn);
                needUpdate = dim.height != maxHeight;
                if (needUpdate) {
                    realtimePanelAddOn.setPreferredSize(new Dimension(100, maxHeight));
                    JScrollBar sb = scrollPane.getVerticalScrollBar();
                    // Scrolling to the maximum keeps the newest line in view as the image grows.
                    sb.setValue(sb.getMaximum());
                }
            } else {
                // Horizontal scans use the add-on height instead; the other dimension is fixed at
                // 100.
                int maxWidth = (int) ((double) realtimePanelAddOn.getHeight() / cameraWidth.value * fn);
                needUpdate = dim.width != maxWidth;
                if (needUpdate) {
                    realtimePanelAddOn.setPreferredSize(new Dimension(maxWidth, 100));
                    JScrollBar sb = scrollPane.getHorizontalScrollBar();
                    sb.setValue(sb.getMaximum());
                }
            }
            // Revalidates only when the size changed, so repeated calls with the same frame count
            // do not relayout.
            if (needUpdate) {
                realtimePanelAddOn.revalidate();
            }
        }
    }

    /**
     * Adds the record to the application, then draws its track if it has one.
     */
    public void addObject(RuntimeObjectFormat.DescriptorValues record) {
        application.addObject(record, 100);
        addTrack(record);
    }

    public void addTrack(RuntimeObjectFormat.DescriptorValues record) {
        // Only records with a selection path get a sample track, spanning their start to end line.
        if (record.hasSelectionPath()) {
            long start = record.getStartLine();
            long end = record.getEndLine();
            realtimePanelAddOn.getPostProcessor().add(record.createSampleTrack(application.getDescriptors(), start, end));
        }
    }

    @Override
    public String getType() {
        return "RealtimeViewPanel";
    }

    /**
     * Explore and Depth are enabled exactly when a measurement is present.
     */
    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
        if (exploreButton != null) {
            exploreButton.setEnabled(measurement != null);
        }
        if (depthButton != null) {
            depthButton.setEnabled(measurement != null);
        }
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        if (realtimePanelAddOn != null) {
            realtimePanelAddOn.cleanUp();
        }
    }
}
