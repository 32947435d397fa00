/*
 * Shows the live pushbroom image from one camera together with toolbar controls and a settings tab
 * that holds a table of detected objects, and can re-render a recorded measurement into the same
 * image. Camera frames arrive through apply, which counts them and queues a preferred-size update
 * on the event thread so the scroll pane grows and follows the newest frame. Objects arrive
 * through addObject, which adds them to the application and to the image as sample tracks, and
 * marks the table dirty for a 250 ms timer that refreshes it in batches. reRender either sends the
 * chosen mode variable to the live stream, or in measurement record mode starts a background
 * thread that clears the image and replays the measurement through a new TcpPredictSession that
 * has this container as its target. setApplication must run before addObject or addTrack, since
 * both use the application.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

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
import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowTable;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.TabPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.VisualisationToolbar;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.main.settings.testscan.TestScanButtons;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;

public class ActiveViewContainer extends ViewContainer implements TcpPredictSession.RealtimeTarget {

    private final RuntimeWorkflowRealtimePanel realtimePanel;
    private final boolean showTable;
    private final SettingsTabPanel tabPanel;
    private final RuntimeWorkflowRealtimeVisualizationPanel realtimePanelAddOn;
    private RuntimeWorkflow application;
    private Object entrydata;
    private EntrySettingsPanel holder;
    private final RuntimeWorkflowTablePanel tablePanel;
    /**
     * Set by addObject and cleared by the timer after updateTable, so a burst of objects costs one
     * table refresh per 250 ms tick.
     */
    private boolean tableNeedUpdate = false;
    private final SwingTimer updateTableTimer;
    private boolean tableVisible = true;
    private final Camera camera;
    /**
     * Number of frame stacks applied since the last reset or clear; it sets the image length in
     * updatePreferredSize.
     */
    private int frameNumber;
    /**
     * Filled lazily by getCameraWidth once the camera is connected; while it is null, no
     * preferred-size update happens.
     */
    private PixelWidth cameraWidth;
    private final boolean measurementRecordMode;
    /**
     * Guard so that apply keeps at most one updatePreferredSize queued on the event thread,
     * however fast frames arrive.
     */
    private boolean updatingPreferredSize;
    /**
     * Frame number of the first stack applied after a reset; a re-render needs it to be non-null
     * and passes it to TcpManager.
     */
    private Long firstFrameNumber;
    /**
     * Set by clear before a re-render so that apply stops queuing size updates; a resize with an
     * image present or a reset sets it back to false.
     */
    private boolean reRendering = false;

    private Measurement measurement;
    private final TestScanButtons testScanButtons;
    /**
     * Render-mode toggles collected from the test-scan buttons; reRender keeps their selection in
     * step with the combo box and stop disables them.
     */
    private final List<BreezeToggleButton> renderToggles = new ArrayList<>();
    private BreezeButton exploreButton;
    /**
     * Progress of the running re-render, or null when none runs; the render thread sets it to null
     * on exit, which is what reset and reRender wait for.
     */
    private BreezeProgressImpl progress;
    private BreezeButton depthButton;
    private final MeasurementTaker taker;

    public ActiveViewContainer(final BreezeMainPanel mainPanel, final MeasurementTaker taker, final Workflow workflow, final Camera camera,
                               RuntimeWorkflow application, boolean showTable, boolean canAddThumbnail,
                               final UpdateHelper.Product product,
                               BreezeRecorder.RecordMode recordMode, final boolean dualMode, RtBasicVariable currentVariable) {
        super(mainPanel, false);
        this.taker = taker;
        this.showTable = showTable;
        this.camera = camera;
        this.measurementRecordMode = recordMode.isMeasurement();
        realtimePanel = new RuntimeWorkflowRealtimePanel(mainPanel, workflow, recordMode, new CameraHolder.SingleCamera(camera));
        realtimePanel.setMinimumSize(new Dimension(300, 300));
        realtimePanel.setPreferredSize(new Dimension(300, 300));
        realtimePanelAddOn = realtimePanel.getRealtimePanelAddOn();
        addViewPanel(realtimePanel, 0, 0, 1, 1, null, 1.0, 1.0);
        // A resize changes the add-on's width or height, so the image length derived from it must
        // be recomputed; this also ends the re-rendering pause once an image exists.
        realtimePanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                if (realtimePanelAddOn.getImage() != null) {
                    reRendering = false;
                    updatePreferredSize();
                }
            }
        });
        final VisualisationToolbar toolbar = realtimePanel.getToolbar();
        // Toolbar slots start at 10, and each added control takes the next index, so the test-scan
        // buttons, Explore and Depth sit side by side in that order.
        int index = 10;
        // Only the Breeze product gets test-scan buttons; a button picks its variable in the
        // toolbar combo box and triggers it, and a panel change re-renders.
        if (UpdateHelper.Product.isRunningProductBreeze()) {
            realtimePanel.setChangeCallback(() -> reRender());
            testScanButtons = new TestScanButtons(variable -> toolbar.getComboBox().setSelectedItemAndTrigger(variable), true);
            testScanButtons.updateFromCamera(realtimePanel.getCamera());
            final Component[] components = testScanButtons.getComponents();
            for (int i = 0; i < components.length; i++) {
                components[i].setPreferredSize(new Dimension(80, 25));
                components[i].setMinimumSize(new Dimension(80, 25));
                toolbar.addWithIndex(components[i], index);
                final Component component = components[i];
                if (component instanceof TestScanButtons.BreezeToggleButtonRenderMode) {
                    // Only render-mode toggles are kept, because reRender selects among these by
                    // variable.
                    renderToggles.add((TestScanButtons.BreezeToggleButtonRenderMode) component);
                }
                index++;
            }
            realtimePanel.setVariables(new ArrayList<>(), currentVariable, realtimePanel.getCamera());
        } else {
            testScanButtons = null;
        }
        // The Explore dialog reads the measurement field when it is clicked, not at construction,
        // so the button stays disabled until setMeasurement gives a non-null measurement; closing
        // the dialog clears that measurement's data-set cache.
        if (measurementRecordMode) {
            toolbar.addWithIndex(exploreButton = EntryMainHelper.createTextButton("Explore", () -> BreezeOptionDialog.showDialog(getFrame(), getPageColor(),
                    AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION, "Explore " + Camera.getCameraTypeName(camera), "",
                    new ViewPanelCustomPanel(new PixelExploreInterface.PixelExploreDialogPanel(getMainPanel(), workflow, measurement,
                            PixelExplorePanel.PixelExploreType.Recorder), measurement, 0.9), null,
                    event -> DataSetCache.clear(measurement))), index++);
            exploreButton.setTextFontSize(12);
            exploreButton.setEnabled(false);
            // Depth registration is offered only when the geo feature is registered and the
            // workflow asks for depth registration.
            if (RegInfo.isGeoFeature() && workflow != null && workflow.getDepthRegistration()) {
                toolbar.addWithIndex(depthButton = EntryMainHelper.createTextButton("Depth", "depthButton", () -> BreezeOptionDialog.showDialog(getFrame(), getPageColor(),
                        AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION, "Depth registration " + Camera.getCameraTypeName(camera), "",
                        new ViewPanelCustomPanel(new DepthRegistrationPanel(getMainPanel(), workflow), measurement, 0.9), null,
                        event -> DataSetCache.clear(measurement))), index++);
                depthButton.setTextFontSize(12);
                depthButton.setEnabled(false);
            }
        }
        tabPanel = new SettingsTabPanel(mainpanel);
        tabPanel.addTab(new ViewClass("Table", tablePanel = new RuntimeWorkflowTablePanel(mainpanel)));
        // Switching tabs shows the entry data last stored by showEntry in the chosen tab.
        tabPanel.setTabCallback(tab -> tabPanel.showEntry(entrydata, tab));
        tabPanel.setSelectedTab(0);
        updateTableTimer = new SwingTimer(250, evt -> {
            if (tableNeedUpdate) {
                tablePanel.updateTable();
                tableNeedUpdate = false;
            }
        }, true);
        // Without an application here, setApplication must be called later to fill the image and
        // table and to start the timer.
        if (application != null) {
            setApplication(application, null, null, canAddThumbnail);
        }
    }

    /**
     * Returns null while the camera is disconnected and the width is not yet cached; after the
     * first success the cached value is returned without asking the registry again.
     */
    public PixelWidth getCameraWidth() {
        if (cameraWidth == null && camera.isConnected()) {
            cameraWidth = new PixelWidth(HardwareRegistry.getInstance().getActualWidth(camera));
        }
        return cameraWidth;
    }

    /**
     * The current tableVisible is reapplied so the scroll-bar policies match the new application's
     * orientation. The table timer runs only in live mode, because addObject feeds it there.
     */
    public void setApplication(final RuntimeWorkflow application, final RtBasicVariable defaultVariable,
                               final FrameCount frameCount, boolean canAddThumbnail) {
        this.application = application;
        realtimePanel.setApplication(realtimePanel.getCamera(), application, defaultVariable, frameCount, getCameraWidth());
        tablePanel.setApplication(application, new RuntimeWorkflowTable.RTableConfig(canAddThumbnail, false));
        setImageDirection(tableVisible);
        if (!measurementRecordMode) {
            updateTableTimer.start();
        }
    }

    public void start() {
    }

    /**
     * In live mode the render toggles and variable combo box are disabled once capture stops;
     * measurement record mode keeps them, since re-rendering still uses them.
     */
    public void stop() {
        if (!measurementRecordMode) {
            for (final BreezeToggleButton item : renderToggles) {
                item.setEnabled(false);
            }
            realtimePanel.getToolbar().getComboBox().setEnabled(false);
        }
    }

    /**
     * Any running re-render is aborted and its thread gets up to 20 seconds to clear progress.
     * With frameNumber back at 0, updatePreferredSize computes a length of 0, for example 600 /
     * 1200 * 0 = 0, so the image collapses before the add-on is reset.
     */
    public void reset() {
        if (progress != null) {
            progress.abortNoThrow();
            ThreadUtil.awaitOrThrow(() -> progress == null, new Time.Seconds(20.0));
        }
        frameNumber = 0;
        firstFrameNumber = null;
        reRendering = false;
        setMeasurement(null);
        updatePreferredSize();
        realtimePanel.getRealtimePanelAddOn().reset();
        updateTableTimer.stop();
    }

    /**
     * Unlike reset, this keeps firstFrameNumber and the measurement, which the re-render that
     * calls it still needs.
     */
    public void clear() {
        frameNumber = 0;
        reRendering = true;
        realtimePanel.getRealtimePanelAddOn().clear();
    }

    /**
     * Synchronized so that two calls cannot both replace progress at once. The render thread runs
     * outside this lock, so overlapping renders are held apart only by the static InReRenderMode
     * flag.
     */
    public synchronized void reRender() {
        final RuntimeWorkflowRealtimePanel.VariableBreezeComboBox variableComboBox = realtimePanel.getVariableComboBox();
        final RtBasicVariable variable = (RtBasicVariable) variableComboBox.getSelectedItem();
        if (variable == null) {
            return;
        }
        final String nameAndId = variable.getNameAndId();
        final boolean modeVariable = variable instanceof RtRenderModeVariable;
        // Selects the matching toggle for a render-mode variable and clears the toggles for any
        // other variable, so the buttons mirror the combo box.
        if (testScanButtons != null && modeVariable) {
            testScanButtons.select(renderToggles, variable);
        } else if (testScanButtons != null) {
            testScanButtons.clearSelection();
        }
        // A replay needs a measurement and a first frame number, which apply sets only after
        // frames have arrived.
        if (measurementRecordMode && measurement != null && firstFrameNumber != null) {
            // Replaying while any camera is still measuring is refused with an information message
            // instead of being queued.
            if (!taker.getStatus().equals(MeasurementTaker.MeasurementStatus.Finished)) {
                throw new ErrorHandler.InformationMessageException("Please wait until all cameras are finished and try again");
            }
            // The combo box stays disabled until the thread's finally block, so the user cannot
            // start another render from it in the meantime.
            variableComboBox.setEnabled(false);
            if (progress != null) {
                progress.abortNoThrow();
                ThreadUtil.awaitOrThrow(() -> progress == null, new Time.Seconds(20.0));
            }
            progress = BreezeProgressImpl.createEmpty();
            new Thread(() -> {
                boolean started = false;
                try {
                    // Waits up to five minutes for a render started by another container to clear
                    // the shared flag, and stops waiting early if this render is aborted.
                    if (InReRenderMode) {
                        ThreadUtil.awaitOrThrow(() -> !InReRenderMode || progress.isAborted(), new Time.Minutes(5.0), "Timeout waiting for re-render");
                    }
                    // If the re-render was aborted while it was waiting, it returns without
                    // clearing or rendering, and leaves the shared flag to the render that set it.
                    if (progress.isAborted()) {
                        return;
                    }
                    // started records that this thread set the flag, so the finally block clears
                    // the flag only for the render that owns it.
                    InReRenderMode = true;
                    started = true;
                    clear();
                    // The session is sized by the frame count in the raw file's header and
                    // delivers the replayed frames back to this container as its target.
                    new TcpPredictSession(this, measurement.rawFile().header().frameCount(), null, application, BreezeProperties.getInstance().getDataStreamPort());
                    // The last argument is true for ordinary variables and false for render-mode
                    // variables.
                    TcpManager.getInstance().ReRender(progress, application.getXml(), measurement, nameAndId, isBlend(), getFirstFrameNumber(), !modeVariable);
                } finally {
                    // Nulling progress releases reset and the next reRender, which wait on it,
                    // even when the render throws.
                    variableComboBox.setEnabled(true);
                    progress = null;
                    if (started) {
                        InReRenderMode = false;
                    }
                }
            }).start();
        } else if (modeVariable) {
            // In live mode only render-mode variables are pushed to the stream, as the
            // VisualizationVariable property; other variables cause no call here.
            TcpManager.getInstance().setProperty("VisualizationVariable", nameAndId);
        }
    }

    /**
     * Static, so it is shared by every container, which lets one render wait for another render in
     * a different container.
     */
    public static boolean InReRenderMode = false;

    public RtBasicVariable getSelectedVariable() {
        return realtimePanel.getSelectedVariable();
    }

    public boolean isBlend() {
        return realtimePanel.isBlend();
    }

    public Long getFirstFrameNumber() {
        return firstFrameNumber;
    }

    @Override
    public void settingsToggled(final boolean right, final boolean visible) {
        // holder is set only by getRightSettingsPanel, which must run before the settings panel
        // can be toggled.
        holder.showEntry(entrydata, entrydata);
        setImageDirection(visible);
    }

    /**
     * A vertical layout grows the image downward and shows only a vertical scroll bar; a
     * horizontal layout shows only a horizontal one. Without an application the layout counts as
     * vertical.
     */
    private void setImageDirection(final boolean visible) {
        tableVisible = visible;
        realtimePanelAddOn.setImageDirection(getImageDirection(visible));
        final BreezeScrollPane scrollPane = realtimePanel.getScrollPane();
        if (scrollPane != null) {
            final boolean directionNormal = application == null || application.isDirectionVertical();
            if (directionNormal) {
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            } else {
                scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            }
        }
    }

    /**
     * A missing application counts as vertical, rightward and upward; record mode also affects
     * which default direction is picked.
     */
    private PushbroomStreamImage.ImageDirection getImageDirection(final boolean visible) {
        final boolean directionNormal = application == null || application.isDirectionVertical();
        final boolean horizontalNormal = application == null || application.isHorizontalDirectionRight();
        final boolean verticalNormal = application == null || application.isVerticalDirectionUp();
        return directionNormal ? PushbroomStreamImage.ImageDirection.getDefaultVertical(measurementRecordMode, verticalNormal) : PushbroomStreamImage.ImageDirection.getDefaultHorizontal(measurementRecordMode, horizontalNormal);
    }

    @Override
    public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel holder) {
        this.holder = holder;
        holder.setWeight(0);
        holder.setMinimumSize(new Dimension(500,300));
        holder.setPreferredSize(new Dimension(500,300));
        return tabPanel;
    }

    public SettingsTabPanel getTabPanel() {
        return tabPanel;
    }

    @Override
    public boolean showRightSettingsPanel() {
        return showTable;
    }

    @Override
    public void showEntry(final Object entrydata, final Object viewdata) {
        this.entrydata = entrydata;
        super.showEntry(entrydata, viewdata);
    }

    @Override
    public void leaveEntry() {
        super.leaveEntry();
        updateTableTimer.stop();
    }

    /**
     * The first stack after a reset fixes firstFrameNumber for later re-renders. The size update
     * runs later on the event thread and is skipped while a re-render is pending.
     */
    public void apply(final RuntimeWorkflowFrameStack frameStack) {
        realtimePanelAddOn.apply(frameStack);
        if (firstFrameNumber == null) {
            firstFrameNumber = frameStack.getFrameNumber();
        }
        frameNumber++;
        if (!updatingPreferredSize && !reRendering) {
            updatingPreferredSize = true;
            SwingUtilities.invokeLater(() -> {
                updatePreferredSize();
                updatingPreferredSize = false;
            });
        }
    }

    /**
     * The length is the add-on's cross size divided by the camera width, times the frame count
     * capped at the add-on's maximum. For example, 600 px wide, a 1200 px camera and 500 frames
     * give a height of 250. When the length changes, the scroll bar jumps to its maximum to follow
     * the newest frame, and revalidate runs only on a change.
     */
    private void updatePreferredSize() {
        final PixelWidth cameraWidth = getCameraWidth();
        final BreezeScrollPane scrollPane = realtimePanel.getScrollPane();
        if (cameraWidth != null && cameraWidth.value > 0 && scrollPane != null) {
            boolean needUpdate = false;
            final Dimension dimension = realtimePanelAddOn.getPreferredSize();
            final int fn = Math.min(frameNumber, realtimePanelAddOn.getMaxSize());
            if (realtimePanelAddOn.getImageDirection().isVertical()) {
                final int framesHeight = (int)((double) realtimePanelAddOn.getWidth() / cameraWidth.value * fn);
                if (needUpdate = (dimension.height != framesHeight)) {
                    realtimePanelAddOn.setPreferredSize(new Dimension(100, framesHeight));
                    final JScrollBar vertical = scrollPane.getVerticalScrollBar();
                    vertical.setValue(vertical.getMaximum());
                }
            } else {
                final int framesWidth = (int)((double) realtimePanelAddOn.getHeight() / cameraWidth.value * fn);
                if (needUpdate = (dimension.width != framesWidth)) {
                    realtimePanelAddOn.setPreferredSize(new Dimension(framesWidth, 100));
                    final JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
                    horizontal.setValue(horizontal.getMaximum());
                }
            }
            if (needUpdate) {
                realtimePanelAddOn.revalidate();
            }
        }
    }

    /**
     * Needs setApplication to have run first; the table itself is refreshed by the timer, not
     * here.
     */
    public void addObject(final RuntimeObjectFormat.DescriptorValues descriptorValues) {
        application.addObject(descriptorValues, 100);
        tableNeedUpdate = true;
        addTrack(descriptorValues);
    }

    /**
     * Objects without a selection path get no track; with one, the track covers the object's start
     * to end lines.
     */
    public void addTrack(RuntimeObjectFormat.DescriptorValues descriptorValues) {
        if (descriptorValues.hasSelectionPath()) {
            long startIndex = descriptorValues.getStartLine();
            long endIndex = descriptorValues.getEndLine();
            realtimePanelAddOn.getPostProcessor().add(descriptorValues.createSampleTrack(application.getDescriptors(), startIndex, endIndex));
        }
    }

    @Override
    public String getType() {
        return "RealtimeViewPanel";
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The Explore and Depth buttons exist only in measurement record mode and are enabled exactly
     * when a measurement is present.
     */
    public void setMeasurement(final Measurement measurement) {
        this.measurement = measurement;
        if (exploreButton != null) {
            exploreButton.setEnabled(measurement != null);
        }
        if (depthButton != null) {
            depthButton.setEnabled(measurement != null);
        }
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        if (realtimePanelAddOn != null) {
            realtimePanelAddOn.cleanUp();
        }
    }

    /**
     * Lets the table tab panel act as the right-hand settings component; it shows an entry only
     * when made visible, and ignores toggling and change listeners.
     */
    private static class SettingsTabPanel extends TabPanel implements EntrySettingsPanel.SettingsComponent {

        public SettingsTabPanel(final BreezeMainPanel entryMainPanel) {
            super(entryMainPanel);
        }

        @Override
        public void showEntry(Object entrydata, Object viewdata, boolean visible) {
            if (visible) {
                showEntry(entrydata, viewdata);
            }
        }

        @Override
        public void toggled(boolean visible) {
        }

        @Override
        public Component getPanel() {
            return this;
        }

        @Override
        public void setChangeListener(Runnable action) {
        }
    }
}
