/*
 * Builds the recorder page: a Swing panel with a strip of action buttons on the left and a central
 * view that records or plays data from the cameras and the sample mover into a group. The outer
 * panel owns the button strip, the back button and a lazily created Evince project. The inner view
 * panel owns the measure settings, the measurement taker, the runtime panels and the measurements
 * from each recording. Record runs in this order: connect the hardware, refresh the settings,
 * check camera prerequisites, validate, show an optional wizard, then start the taker. Stop
 * collects the measurements, attaches the comment and may start a merge. Settings are rebuilt
 * whenever the hardware, the mode or the options change, and each rebuild replaces the taker and
 * its runtime panels.
 */
package se.telsatia.breeze.recorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Synchronized;

import org.apache.commons.lang3.ObjectUtils;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.measure.settings.ConveyorMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MoverMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.backend.measure.settings.TrayMeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.hardware.settings.ByLengthMeasureLengthSettings;
import se.telsatia.breeze.common.hardware.settings.ByObjectMeasureLengthSettings;
import se.telsatia.breeze.common.hardware.settings.MeasureLengthSettings;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtRenderModeVariable;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.client.select.active.ActiveRealtimePanel;
import se.telsatia.breeze.frontend.common.entry.EntryComponents;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.EntryTabPanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTiledPane;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.HySpexMergeHelper;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.WelcomePanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.settings.SettingsPanel;
import se.telsatia.breeze.frontend.main.settings.hardware.MultiCameraSettingsPanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.MeasurementValidator;
import se.telsatia.breeze.frontend.wizard.measure.step.PlaceSampleStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.Project_GUI;

/**
 * Outer page that hosts the view panel. The constructor only builds the view panel when a progress
 * object is passed; otherwise the first selection of the page builds it. Its back-button runnable
 * is the single close path, and the view panel's Done button also runs it.
 */
public class BreezeRecorder extends BreezeMainPanel {
    @Getter
    private final EntryComponents.BackButton backButton;
    /**
     * Stays null until it is built, either in the constructor when progress is non-null or later
     * in showSelectedEntry.
     */
    private BreezeRecorderViewPanel viewPanel;
    /**
     * Created on first request by getOrCreateEvinceProject and cleared by closeEvinceProject.
     */
    private Project_GUI evinceProject;
    private final Group group;

    /**
     * Shared button strip; the view panel adds its record, stop, new, remove, options, intro and
     * settings buttons here.
     */
    private final ActionButtonPanel buttonPanel = new ActionButtonPanel();
    /**
     * Colour source for the title strip and for record buttons created without an explicit colour.
     */
    private final BreezeType type = BreezeType.Recorder;

    public BreezeRecorder(BreezeProgress progress, BreezeFrame frame, BreezeType type, Group group, OnMeasurementCallback onMeasurementCallback) {
        super(frame);
        this.group = group;
        setLayout(new BorderLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());

        EntryComponents.VerticalLabelPanel labelPanel = new EntryComponents.VerticalLabelPanel(buttonPanel);
        buttonPanel.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());

        // Close sequence, in this order: offer to apply the analysis tree, copy the comment onto
        // the last recording, stop any running recording, and only then hand the measurement to
        // the callback. Doing it in this order means the callback sees the final batch's first
        // measurement, or null if nothing is kept.
        backButton = new EntryComponents.BackButton(this, () -> {

            viewPanel.optionallyApplyChanges();
            viewPanel.pushCommentsToMeasurement();
            viewPanel.stopIfRunning();

            if (onMeasurementCallback != null) {
                onMeasurementCallback.onMeasurement(viewPanel.getMeasurement());
            }

            // With a progress object the page is removed from the frame; without one the whole
            // frame exits.
            if (progress != null) {
                frame.removePage(this);
            } else {
                frame.exit();
            }
        });
        GridBagConstraints gbcButton = new GridBagConstraints();
        gbcButton.gridx = 0;
        gbcButton.gridy = 0;
        gbcButton.anchor = GridBagConstraints.EAST;
        labelPanel.topPanel.add(backButton, gbcButton);
        labelPanel.setColorAndTitle(this.type.getColor(), "Recorder");
        labelPanel.labelPanel.setVisible(true);
        add(labelPanel, BorderLayout.WEST);

        // Eager build when progress is given, so the view exists before the page is first shown.
        if (progress != null) {
            viewPanel = new BreezeRecorderViewPanel(progress, this, group);
            add(new MainViewPanel(viewPanel), BorderLayout.CENTER);
        }
    }

    @Override
    public void showSelectedEntry(boolean selected) {
        // The first selection without a view panel builds it inside a progress dialog, using that
        // dialog's progress manager.
        if (selected && viewPanel == null) {
            BreezeProgressDialog.startProgress(frame, new ProgressAction() {
                @Override
                public void runAction() {
                    setInfoText("Opening Breeze Recorder");
                    viewPanel = new BreezeRecorderViewPanel(getProgressManager(), BreezeRecorder.this, group);
                    add(new MainViewPanel(viewPanel), BorderLayout.CENTER);
                }
            }, "Opening...");
        } else {
            // Settings are refreshed only while idle, so a running recording is not
            // rebuilt.
            if (viewPanel.getStatus().isIdle()) {
                viewPanel.updateSettings();
            }
            // The side panels show the settings as the Analyzer's pages do.
            viewPanel.showEntrySettings(group, null);
        }
    }

    @Override
    public void setDirty(boolean dirty) {
        if (dirty) {
            // Marking the page dirty only reloads a pixel-explore dialog panel if one is currently
            // visible; nothing else is refreshed here.
            Component visiblePanel = frame.getViewStack().getVisiblePanel(PixelExploreInterface.PixelExploreDialogPanel.class);
            if (visiblePanel instanceof PixelExploreInterface.PixelExploreDialogPanel panel) {
                panel.reloadEntry();
            }
        }
    }

    @Override
    public Project_GUI getOrCreateEvinceProject() {
        // Created once with the "recorder" name and a jet colour scale, then reused on every later
        // call.
        if (evinceProject == null) {
            evinceProject = EntryTabPanel.createEvinceProject("recorder", new VisualisationNode.ColorScale("jet"));
        }
        return evinceProject;
    }

    public void closeEvinceProject() {
        if (evinceProject != null) {
            // A failed close is logged rather than rethrown, and the field is cleared either way,
            // so the next get builds a fresh project.
            try {
                evinceProject.closeProjectNow();
            } catch (Exception e) {
                Logg.error("Error closing Evince project", e);
            }
            evinceProject = null;
        }
    }

    @Override
    public BreezeType getPageType() {
        return BreezeType.Recorder;
    }

    @Override
    public void cleanUp() {
        // The parent is cleaned up before the view panel's taker and timer are released.
        super.cleanUp();
        viewPanel.cleanUp();

        // Hints to the JVM that the released recording data can be collected.
        System.gc();
    }

    public BreezeButton createRecordButton(String text, String iconName, EntryMainHelper.ClickCallBack runnable) {
        // Uses the page type's colour when the caller gives none.
        return createRecordButton(text, iconName, runnable, type.getColor());
    }

    public BreezeButton createRecordButton(String text, String iconName, EntryMainHelper.ClickCallBack runnable, Color color) {
        return EntryMainHelper.createColorButton(text, iconName, runnable, color);
    }

    /**
     * Polls the view panel's status until it equals the wanted one or the timeout passes. On
     * timeout the message is extended with the status seen at that moment, for example "Timeout
     * waiting for Done, state: Started".
     */
    public void awaitOrThrow(MeasurementTaker.MeasurementStatus status, Time timeout) {
        try {
            ThreadUtil.awaitOrThrow(() -> viewPanel.getStatus() == status, timeout, "Timeout waiting for " + status);
        } catch (ThreadUtil.TimeoutException e) {
            throw new ThreadUtil.TimeoutException(e.getMessage() + ", state: " + viewPanel.getStatus());
        }
    }

    public int getCurrentFrameCount() {
        return viewPanel.getCurrentFrameCount();
    }

    /**
     * Read straight from the view panel, so it reflects the latest setRecordMode call.
     */
    public RecordMode getMode() {
        return viewPanel.recordMode;
    }

    public BreezeRecorderViewPanel getViewPanel() {
        return viewPanel;
    }

    /**
     * Receives the kept measurement when the page closes through the back button; the value can be
     * null.
     */
    public interface OnMeasurementCallback {
        void onMeasurement(Measurement measurement);
    }

    /**
     * Measurement and TestScan both record new data, while Play runs the hardware without
     * recording.
     */
    public enum RecordMode {
        Measurement,
        Play,
        TestScan
        ;
        public boolean isMeasurement() {
            // True for Measurement and TestScan, false for Play.
            return equals(Measurement) || equals(TestScan);
        }

        public boolean isTestScan() {
            return equals(TestScan);
        }

        /**
         * Matches names case-insensitively. An unknown name or null falls back to Measurement,
         * because equalsIgnoreCase returns false for null.
         */
        public static RecordMode parse(String name) {
            for (RecordMode e : values()) {
                if (e.name().equalsIgnoreCase(name)) {
                    return e;
                }
            }
            return Measurement;
        }

        /**
         * Post-processing is skipped only for test scans.
         */
        public boolean doPostProcessing() {
            return !isTestScan();
        }
    }

    /**
     * When recorded data is analysed; the label given to each constant is what toString shows in
     * the settings UI.
     */
    public enum RecordAnalyseMode {
        ON_COMPLETION("Prompt after recording"),
        ON_EACH_MEASUREMENT("After each measurement"),
        CONTINUOUS("Continuous (real-time)"),
        ON_DEMAND("Disabled");

        private final String label;

        RecordAnalyseMode(String label) {
            this.label = label;
        }

        /**
         * Only continuous mode makes the taker carry the analysis tree during the recording.
         */
        public boolean includeAnalyseTree() {
            return this == CONTINUOUS;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Case-insensitive match; anything unmatched, null included, gives ON_COMPLETION.
         */
        public static RecordAnalyseMode parse(String name) {
            for (RecordAnalyseMode e : values()) {
                if (e.name().equalsIgnoreCase(name)) {
                    return e;
                }
            }
            return defaultMode();
        }

        public static RecordAnalyseMode defaultMode() {
            return ON_COMPLETION;
        }

        /**
         * ON_EACH_MEASUREMENT is left out of the choices a user sees; getActualAnalyseMode selects
         * it internally for multi-camera realignment.
         */
        public static RecordAnalyseMode[] valuesForSettingsUx() {
            return Arrays.stream(values())
                    .filter(mode -> mode != ON_EACH_MEASUREMENT)
                    .toArray(RecordAnalyseMode[]::new);
        }
    }

    /**
     * Central view of the recorder. It keeps the measure settings and the taker built from them,
     * and it swaps its own content for the taker's runtime panels on each rebuild.
     */
    public class BreezeRecorderViewPanel extends AbstractViewPanel implements PlaceSampleStep.MeasurementInfoInterface {

        public final BreezeInputField nameInputField = new BreezeInputField("Name", "", "");
        /**
         * Returned through the measurement-info interface; this panel never adds to the list
         * itself.
         */
        private final List<BreezeInputField> loggingFields = new ArrayList<>();

        final BreezeButton recordButton;
        final BreezeButton stopButton;
        private final BreezeButton deleteButton;
        private final BreezeButton addButton;
        final BreezeButton settingsButton;
        final BreezeButton editButton;
        final BreezeButton finishButton;
        private final MultiCameraSettingsPanel.MultiModeInputField modeInputField;
        /**
         * Replaced on each rebuild in updateSettingsLocally and read by the wizard and the
         * reference section.
         */
        MeasureSettings measureSettings;
        /**
         * Null until the first rebuild and again after setRecordMode; getStatus treats null as
         * Idle.
         */
        MeasurementTaker measurementTaker;

        public final HardwareSidePanel hardwareSidePanel;

        final Group group;

        /**
         * Grows with every stopped recording in this session and is never cleared here, so the
         * apply-changes prompt can count and process all of them.
         */
        private final List<Measurement> allRecordedMeasurements = new ArrayList<>(); // For apply changes
        /**
         * Holds only the latest stopped recording; it is cleared by each stop and by each new or
         * remove action.
         */
        private final List<Measurement> measurements = new ArrayList<>();
        public final BreezeTextArea commentTextArea = new BreezeTextArea(0, false);

        final CollapsePanel commentCollapsePanel;
        /**
         * Render variable passed to a new taker. setRecordMode sets it, and each rebuild copies
         * the old taker's current variable before discarding that taker.
         */
        private RtBasicVariable currentVariable;
        /**
         * Current mode, mirrored into the workflow by setRecordMode.
         */
        RecordMode recordMode;

        private final ActiveRealtimePanel.ActiveTablePanel activeTablePanel;

        /**
         * Calls refreshSettings every 1000 ms to recheck the reference section's timing; it is
         * started in the constructor and stopped in cleanUpChild.
         */
        private final SwingTimer refreshTimer = new SwingTimer(1000, actionEvent -> refreshSettings(), true);

        /**
         * Rebuilt on each settings update; null until the first one.
         */
        private RecorderHelper.ReferenceSectionPanel referenceSection;

        public BreezeRecorderViewPanel(BreezeProgress progress, BreezeRecorder mainPanel, Group group) {
            super(mainPanel);
            this.group = group;
            // The record mode is restored from the workflow, so the page reopens in the mode last
            // saved.
            recordMode = group.getParent().getRecordMode();
            Workflow workflow = group.getParent();
            setLayout(new BorderLayout());
            commentCollapsePanel = new CollapsePanel("Comment", true, !workflow.isToggleComments());
            // Collapsing the comment panel is written back to the workflow, and the initial state
            // is its inverse.
            commentCollapsePanel.setCollapseCallback(workflow::setToggleComments);

            modeInputField = new MultiCameraSettingsPanel.MultiModeInputField(mainPanel.getFrame(), true);
            modeInputField.selectDefault();
            // A camera-mode change triggers a rebuild deferred onto the Swing thread.
            modeInputField.setChangedListener((setting) -> updateSettings(true, true));

            // Connecting hardware or changing its mode rebuilds the settings synchronously on the
            // calling thread.
            hardwareSidePanel = new HardwareSidePanel(mainPanel, HardwareSidePanel.HardwareType.RecordWizard, null, new HardwareSidePanel.HardwareSideCallback() {
                @Override
                public void onConnected(Hardware hardware) {
                    updateSettings();
                }

                @Override
                public void onModeChanged(Hardware hardware) {
                    updateSettings();
                }
            });

            commentTextArea.setFontSize(14);
            commentTextArea.setRows(0);
            commentTextArea.setTextBackground(BreezeTheme.getInstance().getPanelBackground());
            commentTextArea.setPreferredSize(new Dimension(50, 90));
            commentTextArea.setName("measurementComment");

            ActionButtonPanel panel = mainPanel.buttonPanel;
            // Record runs the connect-validate-start chain. Stop passes cancel=true to the taker.
            panel.addComponent(recordButton = BreezeRecorder.this.createRecordButton("Record", "material/radio_button_checked", () -> loadHardwareAndRecord(mainPanel, group), BreezeTheme.RECORDER_BUTTON_COLOR));
            panel.addComponent(stopButton = BreezeRecorder.this.createRecordButton("Stop", "material/stop", () -> stopRecord(true)));
            // Stop is enabled only once the taker reports that recording has started; New and
            // Remove stay disabled until a recording has stopped.
            stopButton.setEnabled(false);
            panel.addComponent(new BreezeSeparator());
            panel.addComponent(addButton = BreezeRecorder.this.createRecordButton("New", "material/add", () -> addOrDelete(false)));
            addButton.setEnabled(false);
            // Remove asks for confirmation first, then deletes the latest recording through
            // addOrDelete(true).
            panel.addComponent(deleteButton = BreezeRecorder.this.createRecordButton("Remove", "material/delete", () ->
                    BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setColor(getPageColor())
                            .setTitle("Remove")
                            .setOkButtonText("Remove")
                            .setIcon("material/delete")
                            .setText("Are you sure that you want to remove the recorded measurement?")
                            .setActionListener(actionEvent -> addOrDelete(true)))
            ));
            deleteButton.setEnabled(false);
            // Done runs the back button's runnable, so it closes the page exactly as back does. It
            // is shown only after a recording stops.
            finishButton = EntryMainHelper.createColorButton("Done", "material/done_all", () -> mainPanel.getBackButton().executeRunnable(), BreezeTheme.getInstance().getSuccessBackgroundColor());
            finishButton.setVisible(false);
            panel.addComponent(finishButton);

            {
                // Options opens the recorder settings for the workflow, and its callback rebuilds
                // this panel's settings.
                editButton = EntryMainHelper.createButton("Options", "explore/edit", () -> BreezeProgressDialog.startProgress(
                        getFrame(), new OpenEntryProgressAction.OpenEntryDialogProgressAction(getFrame()) {
                            @Override
                            protected EntryMainPanel createOpenPanel() {
                                return new RecorderSettingsPanel(getProgressManager(), BreezeRecorderViewPanel.this.getFrame(), workflow, () -> updateSettings());
                            }
                        }, "Opening...")
                );
                // Fixed rows 100 to 103 keep Options, the separator, Intro and Settings below
                // everything added by component count, which stays well under 100.
                panel.addComponentLast(editButton, 100);
            }

            panel.add(new BreezeSeparator(), GridBagHelper.create(101, new Insets(0, 5, 5, 5)));

            panel.addComponent(EntryMainHelper.createButton("Intro", "material/help", () ->
                    BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                            .setColor(getPageColor())
                            .setTitle("Introduction to Breeze")
                            .setCustomPanel(new WelcomePanel(false)))), 102, 10);
            panel.addComponent(settingsButton = EntryMainHelper.createSettingsButton(BreezeRecorder.this.frame), 103, 10);

            nameInputField.setName("measurementName");
            // The initial name is the group's next suggested measurement name.
            nameInputField.setValue(group.nextMeasurementName());

            setLeftSettingsPanel(hardwareSidePanel);

            this.activeTablePanel = new ActiveRealtimePanel.ActiveTablePanel(mainPanel);
            // Runs after the buttons exist, because it relabels the record button; false defers
            // building the settings to a later updateSettings.
            setRecordMode(recordMode, false);

            refreshTimer.start();
        }

        /**
         * Acts only in recording modes with the ON_COMPLETION setting. If the workflow has an
         * analysis tree and this session recorded something, the user is asked whether to apply it
         * to every measurement recorded in the session. If there is no tree or nothing was
         * recorded, the apply-changes flag is cleared on all session measurements instead.
         */
        private void optionallyApplyChanges() {
            RecordAnalyseMode recordAnalyseMode = BreezeProperties.getInstance().getRecordAnalyseMode();
            if (recordMode.isMeasurement() && recordAnalyseMode.equals(RecordAnalyseMode.ON_COMPLETION)) {
                boolean hasAnalyseTree = !group.getParent().getAnalyseTree().isEmpty();
                if (hasAnalyseTree && !allRecordedMeasurements.isEmpty()) {
                    final String message = "You have recorded " + allRecordedMeasurements.size() +
                            " measurements.\n\nDo you want to apply the Analysis Tree to the new data now?";
                    BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setColor(BreezeType.Recorder.getColor())
                            .setTitle("Apply Changes?")
                            .setOkButtonText("Apply Changes")
                            .setCancelButtonText("Skip")
                            .setText(message)
                            .setActionListener(new BreezeActionListener() {
                                @Override
                                public void actionPerformed(BreezeActionEvent evt) {
                                    // Applying runs with a cancellable progress dialog over the
                                    // whole session list, not just the last batch.
                                    BreezeProgressDialog.startProgressWithCancel(BreezeRecorderViewPanel.this.getFrame(), new ProgressAction() {
                                        @Override
                                        public void runAction() {
                                            ApplyChanges.applyChanges(getProgressManager(), allRecordedMeasurements);
                                        }
                                    }, "Applying changes");
                                }
                            }));
                } else {
                    for (Measurement measurement : allRecordedMeasurements) {
                        measurement.setApplyChangedNeeded(false);
                    }
                }
            }
        }

        /**
         * Persists the mode to the workflow and saves it, then switches the record button between
         * Record and Play. Recording modes start from the RGB render variable; Play starts with no
         * variable.
         */
        public void setRecordMode(RecordMode recordMode, boolean updateSettings) {
            this.recordMode = recordMode;

            Workflow parent = group.getParent();
            parent.setRecordMode(recordMode);
            parent.save();

            if (recordMode.isMeasurement()) {
                recordButton.setDesc("Record");
                recordButton.setResourceIcon("material/radio_button_checked");

                this.currentVariable = new RtRenderModeVariable(RenderMode.Rgb);
            } else {
                recordButton.setDesc("Play");
                recordButton.setResourceIcon("material/smart_display");

                this.currentVariable = null;
            }

            // Dropping the taker keeps the next rebuild from copying the old taker's variable over
            // the one just chosen, and makes getStatus report Idle until then.
            measurementTaker = null;
            if (updateSettings) {
                updateSettings();
            }
        }

        @Override
        public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel settingsPanel) {
            return activeTablePanel;
        }

        @Override
        public boolean showRightSettingsPanel() {
            return BreezeProperties.getInstance().isShowSamplesTable();
        }

        /**
         * Connect, refresh the settings and mark the taker Started inside a cancellable progress
         * action. Then, on completion, check camera prerequisites, validate the name and hardware
         * on the Swing thread, and start recording directly or through the wizard.
         */
        private void loadHardwareAndRecord(BreezeRecorder mainPanel, Group group) {
            BreezeProgressDialog.startProgressWithCancel(BreezeRecorder.this.frame, new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    // Captured before connecting so the rebuild only happens when the connect
                    // actually changed something.
                    boolean wasDisconnected = ConnectProgressAction.anyHardwareNeedsConnect();
                    ConnectProgressAction.connectAll(getProgressManager(), BreezeRecorder.this.frame);
                    setInfoText("Updating settings");
                    // Rebuilds the settings only if some hardware had to connect first; otherwise
                    // the current taker is kept. The rebuild runs on the Swing thread, and this
                    // waits for it.
                    SwingUtilities.invokeAndWait(() -> BreezeRecorderViewPanel.this.updateSettingsLocally(wasDisconnected));

                    // The status is set before actionFinished runs; if the camera prerequisites
                    // fail, it is set back to Idle.
                    BreezeRecorderViewPanel.this.measurementTaker.setStatus(MeasurementTaker.MeasurementStatus.Started);
                }

                @Override
                public void actionFinished() {
                    // The camera list is fetched again after connecting, so cameras connected just
                    // now are included.
                    final List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
                    if (!checkCamerasPrerequisites(cameras)) {
                        BreezeRecorderViewPanel.this.measurementTaker.setStatus(MeasurementTaker.MeasurementStatus.Idle);
                        Logg.info("Camera prerequisites not met, aborting recording");
                        return;
                    }

                    SwingUtilities.invokeLater(() -> {
                        final SampleMover mover = HardwareRegistry.getInstance().getSampleMover();
                        // The same start routine is passed to the validator as a callback and is
                        // also run here when the validator returns true.
                        final boolean valid = MeasurementValidator.checkValid(BreezeRecorder.this.frame, group, BreezeRecorderViewPanel.this.nameInputField, BreezeRecorderViewPanel.this.getMeasurementName(), cameras, mover, hardwareSidePanel, () -> checkWizardAndStartRecord(cameras));
                        if (valid) {
                            checkWizardAndStartRecord(cameras);
                        }
                    });
                }

                /**
                 * True if prerequisites are met and the recording can continue, false otherwise
                 */
                private boolean checkCamerasPrerequisites(List<Camera> cameras) {
                    // Each camera that misses its recording requirements gets one chance to run
                    // its prerequisite action. The first action that fails aborts the check, and
                    // an empty camera list passes.
                    for (Camera camera : cameras) {
                        if (!camera.checkRecordingRequirementsMet()) {
                            if (!camera.performPrerequisiteAction(getFrame())) {
                                return false;
                            }
                        }
                    }
                    return true;
                }

                // The wizard is shown when shouldShowWizard asks for it; it starts or cancels the
                // recording through its callback. Otherwise recording starts at once.
                private void checkWizardAndStartRecord(List<Camera> cameras) {
                    final boolean shouldShowWizard = shouldShowWizard();
                    if (shouldShowWizard) {
                        BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame(), 0.7) {
                            @Override
                            protected BreezeMainPanel createOpenPanel() {
                                return new RecordWizard(BreezeRecorderViewPanel.this, BreezeRecorderViewPanel.this.group, BreezeRecorderViewPanel.this.recordMode, "Record wizard", cameras, BreezeRecorderViewPanel.this.measurementTaker, BreezeRecorderViewPanel.this.measureSettings, shouldScanBarcode(), (barcode) -> {
                                    // The barcode replaces the placeholder in the entered name,
                                    // for example "Core_<BARCODE>" with barcode "A12" gives
                                    // "Core_A12". The new name is stored only if the group accepts
                                    // it; returning false rejects that barcode.
                                    final String newName = BreezeRecorderViewPanel.this.getMeasurementName().replace("<BARCODE>", barcode);
                                    final boolean isValid = MeasurementValidator.checkValidName(BreezeRecorder.this.frame, group, null, newName);
                                    if (isValid) {
                                        BreezeRecorderViewPanel.this.nameInputField.setText(newName);
                                        return true;
                                    }
                                    return false;
                                }, new RecordWizard.RecordWizardCallback() {
                                    @Override
                                    public void onStarted() {
                                        startRecord();
                                    }

                                    @Override
                                    public void onCanceled() {
                                        // Cancelling the wizard stops the taker with cancel=false.
                                        BreezeRecorderViewPanel.this.stopRecord(false);
                                    }
                                });
                            }
                        }, "Opening...", 0);
                    } else {
                        startRecord();
                    }
                }

                // A barcode is asked for only in recording modes and only when the name contains
                // the literal placeholder "<BARCODE>".
                final boolean shouldScanBarcode() {
                    final boolean containsBarcode = getMeasurementName().contains("<BARCODE>");
                    return recordMode.isMeasurement() && containsBarcode;
                }

                // Checks in this order: barcode scan needed, recording with a real sample mover
                // (the side panel is not toggled), an automatic dark reference while the property
                // shows that wizard step, and finally any manual reference.
                private boolean shouldShowWizard() {
                    if (shouldScanBarcode()) {
                        return true;
                    }
                    if (recordMode.isMeasurement()) {
                        final boolean containsRealSampleMover = !hardwareSidePanel.isToggled();
                        if (containsRealSampleMover) {
                            return true;
                        }
                    }

                    final ReferenceSettings referenceSettings = measureSettings.referenceSettings();
                    if (BreezeProperties.getInstance().showDarkReferenceWizardStep() && referenceSettings.shouldTakeDarkReferenceAutomatically(false)) {
                        return true;
                    }
                    return referenceSettings.shouldTakeAnyReferencesManually();
                }

                // Queued onto the Swing thread. It locks the hardware panel, record, options and
                // settings buttons, enables the comment panel, hides Done, then starts the taker.
                final void startRecord() {
                    SwingUtilities.invokeLater(() -> {
                        hardwareSidePanel.setEnabled(false);
                        commentCollapsePanel.setEnabled(true);
                        commentCollapsePanel.setExpandEnabled(true);
                        recordButton.setEnabled(false);
                        editButton.setEnabled(false);
                        settingsButton.setEnabled(false);
                        finishButton.setVisible(false);

                        // One finished callback per camera when recording to separate files
                        AtomicInteger expected = new AtomicInteger(1);
                        if (BreezeProperties.getInstance().getMultiCameraSetting().mode() == Camera.MultiCameraMode.SeparateFiles) {
                            expected.set(HardwareRegistry.getInstance().getCamerasForRecord().size());
                        }

                        // The first callback enables Stop and the second counts finished cameras.
                        // The third deletes the batch through addOrDelete(true). The status
                        // listener does nothing.
                        measurementTaker.startMeasurementTaking(BreezeRecorder.this.frame, () -> stopButton.setEnabled(true), () -> {
                            if (expected.decrementAndGet() == 0) {
                                stopRecord(false);
                            }
                        }, () -> addOrDelete(true), status -> {
                        }, false);
                    });
                }

                @Override
                public boolean actionFailed(Exception e) {
                    // Failures are logged and shown as a camera error; its return value is passed
                    // on to the progress dialog.
                    return ConnectProgressAction.logAndShowErrorMessage(BreezeRecorder.this.frame, e, "camera");
                }
            }, "Connecting to hardware");
        }

        /**
         * Replaces every comment on the latest measurements with a single comment holding the
         * current text. When the text is empty or there are no measurements, existing comments
         * stay as they are.
         */
        private void pushCommentsToMeasurement() {
            if (ObjectUtils.isNotEmpty(measurements) && !commentTextArea.getText().isEmpty()) {
                for (Measurement measurement : measurements) {
                    measurement.getComments().removeAll();
                    measurement.getComments().add(new Comment(commentTextArea.getText()));
                }
            }
        }

        /**
         * With doDelete, each measurement of the latest batch is deleted and removed from the
         * group, along with the merged result for core-scanner data. Without it, the comment is
         * copied onto the kept batch. Either way the batch is forgotten, the controls unlock, and
         * the taker is reset before a settings rebuild.
         */
        final void addOrDelete(boolean doDelete) {
            addButton.setEnabled(false);
            deleteButton.setEnabled(false);
            if (doDelete) {
                if (ObjectUtils.isNotEmpty(measurements)) {
                    for (Measurement measurement : measurements) {
                        if (measurement != null) {
                            measurement.delete(false);
                            group.removeChild(measurement);
                        }
                    }
                    if (HySpexMergeHelper.comesFromCoreScanner(measurements)) {
                        deleteMergedMeasurement();
                    }
                    ToastHandler.getInstance().showToast(nameInputField.getValue() + " removed");
                    // The earlier "saved" toast for the same name is cleared so the two toasts do
                    // not contradict each other.
                    ToastHandler.getInstance().clearToast(nameInputField.getValue() + " saved");
                }
            } else {
                pushCommentsToMeasurement();
            }

            measurements.clear();

            hardwareSidePanel.setEnabled(true);
            recordButton.setEnabled(true);
            editButton.setEnabled(true);
            settingsButton.setEnabled(true);
            reset();
            updateSettings();

            // The next name and an empty comment are applied only when the recording is kept;
            // after a removal the same name stays, so it can be recorded again.
            if (!doDelete) {
                nameInputField.setValue(group.nextMeasurementName());
                commentTextArea.setText("");
            }
        }

        /**
         * Removes the group's last child only when its "generator" metadata contains "PPSDK"; if
         * the group is empty or the tag is absent, nothing changes.
         */
        private void deleteMergedMeasurement() {
            if (!group.getChildList().isEmpty()) {
                Measurement last = group.getChildList().getLast();
                if (last != null) {
                    String generator = last.getMetaProperties().getMetaValueNullIfMissing("generator");
                    if (generator != null && generator.contains("PPSDK")) {
                        last.delete(false);
                        group.removeChild(last);
                    }
                }
            }
        }

        private void stopIfRunning() {
            // An enabled Stop button means a recording is in progress, so it is cancelled before
            // the status is forced to Done.
            if (stopButton.isEnabled()) {
                stopRecord(true);
            }
            measurementTaker.setStatus(MeasurementTaker.MeasurementStatus.Done);
        }

        /**
         * Stop is disabled first so it cannot fire twice while the taker finishes. The callback
         * replaces the latest batch and saves the comment onto each measurement when the comment
         * is non-empty. It also adds every measurement to the session list, toasts in recording
         * modes, optionally starts a merge, and unlocks New, Remove, Done, Options and Settings.
         */
        final void stopRecord(boolean cancel) {
            stopButton.setEnabled(false);

            measurementTaker.stopMeasurementTaking(cancel, (measurements) -> {
                this.measurements.clear();
                // A null list, as after a cancel, leaves the latest batch empty but still
                // re-enables the controls below.
                if (measurements != null) {
                    String commentText = commentTextArea.getText();
                    for (Measurement measurement : measurements) {
                        this.measurements.add(measurement);
                        if (!commentText.isEmpty()) {
                            measurement.getComments().add(new Comment(commentText));
                            measurement.save();
                        }
                        allRecordedMeasurements.add(measurement);
                    }
                }
                if (recordMode.isMeasurement()) {
                    ToastHandler.getInstance().showToast(nameInputField.getValue() + " saved", Toast.IconType.Success, new Time.Seconds(15));
                }

                // The merge runs in a progress dialog, then the group is synced from storage, so
                // the merged result appears as the group's last child and that child is shown.
                if (HySpexMergeHelper.shouldTriggerMergeFromRecorder(this.measurements)) {
                    final String suggestedUniqueName = HySpexMergeHelper.getUniqueMeasurementNameForMerge(this.measurements);
                    BreezeProgressDialog.startProgress(BreezeRecorder.this.frame, new ProgressAction() {
                        @Override
                        public void runAction() {
                            TcpManager.getInstance().transformDataHySpexMerge(getProgressManager(), BreezeRecorderViewPanel.this.measurements, Camera.TransformAlgorithm.MergeSeparateFilesHySpex, suggestedUniqueName);
                            BreezeRecorderViewPanel.this.group.syncToExisting(getProgressManager());
                            Measurement last = BreezeRecorderViewPanel.this.group.getChildList().getLast();
                            MeasurementPopup.updateMeasurement(mainpanel, getProgressManager(), last);
                        }
                    }, "Merging Core Scanner data...");
                }
                addButton.setEnabled(true);
                deleteButton.setEnabled(true);
                finishButton.setVisible(true);
                editButton.setEnabled(true);
                settingsButton.setEnabled(true);
            });
        }

        public void updateSettings() {
            // A full rebuild on the calling thread.
            updateSettings(true, false);
        }

        @Synchronized
        public void updateSettings(boolean rebuild, boolean includeInitialSetup) {
            if (includeInitialSetup) {
                SwingUtilities.invokeLater(() -> updateSettingsLocally(rebuild));
            } else {
                updateSettingsLocally(rebuild);
            }
        }

        /**
         * Requires at least one record camera, since getFirst on an empty list throws
         * NoSuchElementException. With rebuild it builds new measure settings for the mode, then
         * replaces the taker and the central panels. The side-panel settings are rebuilt on every
         * call.
         */
        public synchronized void updateSettingsLocally(boolean rebuild) {
            final SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
            List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
            final Camera mainCamera = cameras.getFirst();

            final Workflow workflow = group.getParent();
            if (rebuild) {
                if (recordMode.isMeasurement()) {
                    // Recording uses mover settings chosen by mover type and by-length settings
                    // from the main camera. Its create-and-save settings clear the group's
                    // data-set cache as each measurement is created.
                    final MeasureSettings settings = new MeasureSettings(MoverMeasureSettings.sampleMoverSettingsByType(sampleMover), new ByLengthMeasureLengthSettings(mainCamera, false), new GroupRecordMmtCreateAndSaveSettings(this, mmt -> DataSetCache.clear(group)), ReferenceSettings.FromPropertiesCaptureMode(cameras, sampleMover));
                    this.measureSettings = settings;
                } else {
                    // Demo mode is read only for tray movers; every other mover runs with demo
                    // mode off.
                    final boolean beadDemoMode = SampleMover.isTray(sampleMover) ? sampleMover.isDemoMode() : false;
                    final MeasureSettings settings = new MeasureSettings(getSampleMoverSettings(sampleMover, beadDemoMode), getPlayLengthSettings(mainCamera, sampleMover, beadDemoMode), new RecorderPlaySettings.ByObjectSaveSettings(workflow), ReferenceSettings.FromPropertiesCaptureMode(cameras, sampleMover));
                    this.measureSettings = settings;
                }
                // The old taker's render variable is kept for the new one before the old taker is
                // cleaned up.
                if (measurementTaker != null) {
                    this.currentVariable = measurementTaker.getCurrentVariable();
                    measurementTaker.cleanUp();
                }
                final Camera.MultiCameraMode multiCameraMode = BreezeProperties.getInstance().getMultiCameraSetting().mode();

                final RecordAnalyseMode actualRecordAnalyseMode = getActualAnalyseMode(cameras, multiCameraMode);
                // The error handler logs the error, shows a dialog and returns true.
                measurementTaker = new MeasurementTaker(getMainPanel(), activeTablePanel, group, measureSettings, (e) -> {
                    Logg.error("Error while recording", e);
                    BreezeOptionDialog.showErrorDialog(getFrame(), "Error while recording", e);
                    return true;
                }, cameras, recordMode, currentVariable, multiCameraMode, actualRecordAnalyseMode);
                // The central content is cleared so the new taker's runtime panels replace the old
                // ones rather than adding to them.
                removeAll();
                final List<ActiveRealtimePanel> runtimePanels = measurementTaker.getRuntimePanels();
                // One runtime panel fills the centre directly. Several are tiled, and each tile's
                // toolbar gets the tiled pane's buttons for that tile.
                if (runtimePanels.size() == 1) {
                    add(runtimePanels.getFirst(), BorderLayout.CENTER);
                } else {
                    final boolean isVertical = workflow.getVisualisationDirection().equalsIgnoreCase("vertical");
                    // A workflow direction of "vertical", in any case, maps to the tiled pane's
                    // HORIZONTAL orientation; any other value maps to VERTICAL.
                    final BreezeTiledPane.Orientation orientation = isVertical ? BreezeTiledPane.Orientation.HORIZONTAL : BreezeTiledPane.Orientation.VERTICAL;
                    final BreezeTiledPane tiledPane = new BreezeTiledPane(orientation);
                    for (ActiveRealtimePanel realtimePanel : runtimePanels) {
                        for (JComponent button : tiledPane.createButtons(realtimePanel)) {
                            realtimePanel.getToolbar().addButton(button);
                        }
                        tiledPane.addTile(realtimePanel);
                    }
                    add(tiledPane, BorderLayout.CENTER);
                }
                revalidate();
                repaint();
                if (modeInputField.needRebuild()) {
                    modeInputField.rebuild();
                }
                modeInputField.selectDefault();
            }

            // The multi-camera mode field is shown only when a second camera is registered.
            modeInputField.setVisible(HardwareRegistry.getInstance().getSecondCamera() != null);

            // Update side panel
            final JPanel panel = hardwareSidePanel.getAdditionSettingsPanel();
            // The side panel is emptied and refilled on every call. Each section goes into the
            // next grid row, taken from the current component count.
            panel.setLayout(new GridBagLayout());
            panel.removeAll();
            final MeasurementWithoutIO measurementWithoutIO = new MeasurementWithoutIO(group);
            // Builds a folder-style path label from the names of a throwaway measurement's
            // grandparent and parent.
            final BreezeLabel sectionTextLabel = new BreezeLabel(measurementWithoutIO.getParent().getParent().getName() + " / " + measurementWithoutIO.getParent().getName() + " / ", ImageHelper.getResourceIcon("material/folder"), 12);
            sectionTextLabel.setMinimumSize(new Dimension(0, 25));
            sectionTextLabel.setPreferredSize(new Dimension(0, 25));
            sectionTextLabel.setFontStyle(Font.ITALIC);
            sectionTextLabel.setOpaque(false);
            panel.add(sectionTextLabel, GridBagHelper.create(panel.getComponentCount(), new Insets(0, 0, 5, 0)));
            RecorderHelper.addRecordModeSection(panel, this, recordMode, modeInputField, measureSettings, workflow);
            final DefaultSettingsPanel.SectionPanel measurementSectionPanel = new DefaultSettingsPanel.SectionPanel("Measurement");
            {
                SettingsPanel.MeasurementLengthPanel panelByLength = new SettingsPanel.MeasurementLengthPanel(BreezeRecorder.this);
                measurementSectionPanel.addComponentHorizontal(panelByLength);
            }
            panel.add(measurementSectionPanel, GridBagHelper.create(panel.getComponentCount(), new Insets(0, 0, 0, 0)));
            hardwareSidePanel.setCameras(cameras);
            hardwareSidePanel.setSampleMover(sampleMover);

            // Recording modes add the name field and the comment panel and hide the samples table.
            // Play mode shows the table, adds a demo checkbox for tray movers, and hides the
            // measurement section for any other mover.
            if (recordMode.isMeasurement()) {
                measurementSectionPanel.addComponentHorizontal(nameInputField);
                commentCollapsePanel.getLabel().setFontSize(12);
                commentCollapsePanel.addPanel(commentTextArea);
                measurementSectionPanel.addComponentHorizontal(commentCollapsePanel);
                activeTablePanel.setVisible(false);
            } else {
                // Play mode
                if (SampleMover.isTray(sampleMover)) {
                    hardwareSidePanel.addDemoCheckBox(measureSettings, workflow, sampleMover);
                } else {
                    measurementSectionPanel.setEnabled(false);
                    measurementSectionPanel.setVisible(false);
                }
                activeTablePanel.setVisible(true);
            }

            // A change in the reference section triggers a deferred full rebuild. The section is
            // added only when it has visible components, but it is still stored so the refresh
            // timer can check it.
            this.referenceSection = new RecorderHelper.ReferenceSectionPanel(getFrame(),  () -> updateSettings(true, true), measureSettings.referenceSettings());
            if (this.referenceSection.hasVisibleComponents()) {
                panel.add(referenceSection, GridBagHelper.create(panel.getComponentCount(), new Insets(0, 0, 0, 0)));
            }
        }

        /**
         * Play always uses CONTINUOUS, and recording modes use the stored setting. Continuous
         * analysis with more than one camera and a realign algorithm that is valid for the
         * multi-camera mode and not None becomes ON_EACH_MEASUREMENT. For example, two cameras,
         * CONTINUOUS and a valid merge algorithm give ON_EACH_MEASUREMENT; one camera keeps
         * CONTINUOUS.
         */
        private RecordAnalyseMode getActualAnalyseMode(List<Camera> cameras, Camera.MultiCameraMode multiCameraMode) {
            final RecordAnalyseMode analyseModeSetting = recordMode.isMeasurement() ? BreezeProperties.getInstance().getRecordAnalyseMode() : RecordAnalyseMode.CONTINUOUS;
            if (analyseModeSetting.equals(RecordAnalyseMode.CONTINUOUS) && cameras.size() > 1) {
                final Camera.TransformAlgorithm algorithm = BreezeProperties.getInstance().getMultiCameraRealignAlgorithm();
                if (algorithm.validForCameraMode(multiCameraMode) && !algorithm.equals(Camera.TransformAlgorithm.None)) {
                    return RecordAnalyseMode.ON_EACH_MEASUREMENT;
                }
            }
            return analyseModeSetting;
        }

        /**
         * Called by the one-second timer; it does nothing until the first settings update has
         * built a reference section.
         */
        public void refreshSettings() {
            if (referenceSection != null) {
                referenceSection.checkValidTime();
            }
        }

        /**
         * Play with no mover or a conveyor measures by object; every other mover measures by
         * length from the main camera.
         */
        private MeasureLengthSettings getPlayLengthSettings(Camera mainCamera, SampleMover sampleMover, boolean beadDemoMode) {
            if (sampleMover == null || sampleMover.isConveyor()) {
                return new ByObjectMeasureLengthSettings();
            } else {
                return new ByLengthMeasureLengthSettings(mainCamera, beadDemoMode);
            }
        }

        /**
         * Conveyor movers get by-object conveyor settings; any mover for which isConveyor is false
         * gets tray settings with the demo flag.
         */
        private MoverMeasureSettings getSampleMoverSettings(SampleMover sampleMover, boolean beadDemoMode) {
            if (SampleMover.isConveyor(sampleMover)) {
                return new ConveyorMeasureSettings.SampleMoverConveyorByObjectSettings(sampleMover);
            } else {
                return new TrayMeasureSettings(sampleMover, beadDemoMode);
            }
        }

        /**
         * The reference information is refreshed before the taker resets, so the next recording
         * starts from current reference data.
         */
        private void reset() {
            measureSettings.referenceSettings().updateReferenceInfo();
            measurementTaker.reset();
        }

        @Override
        public String getType() {
            return "Recorder";
        }

        @Override
        public void showEntry(Object o, Object o1) {

        }

        /**
         * The first measurement of the latest batch, or null when nothing is kept, for example
         * after a removal or before any stop.
         */
        public Measurement getMeasurement() {
            if (!measurements.isEmpty()) {
                return measurements.getFirst();
            }
            return null;
        }

        @Override
        public String getMeasurementName() {
            // Trimmed, so surrounding spaces never reach validation or the barcode replacement.
            return nameInputField.getValue().trim();
        }

        @Override
        public String getComment() {
            return commentTextArea.getText().trim();
        }

        @Override
        public List<BreezeInputField> getLoggingFields() {
            return loggingFields;
        }

        @SuppressWarnings("java:S6437")
        public MeasurementTaker.MeasurementStatus getStatus() {
            // Before the first rebuild, and after setRecordMode clears the taker, the status reads
            // as Idle.
            if (measurementTaker != null) {
                return measurementTaker.getStatus();
            } else {
                return MeasurementTaker.MeasurementStatus.Idle;
            }
        }

        public int getCurrentFrameCount() {
            return measurementTaker.getCurrentFrameCount();
        }

        public MeasurementTaker getMeasurementTaker() {
            return measurementTaker;
        }

        /**
         * The taker is released and the refresh timer stopped, so no timer callbacks reach the
         * panel after cleanup.
         */
        @Override
        protected void cleanUpChild() {
            super.cleanUpChild();
            if (measurementTaker != null) {
                measurementTaker.cleanUp();
            }
            refreshTimer.stop();
        }
    }

    /**
     * A single grid-bag column of buttons, where the index argument is the row. Unless a caller
     * passes its own index, components are appended at the current component count.
     */
    public static class ActionButtonPanel extends JPanel {
        public ActionButtonPanel() {
            super(new GridBagLayout());
            setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
        }

        public void addComponent(JComponent component) {
            addComponent(component, 0);
        }

        /**
         * Appends at the next row with a top inset of 5 and insetsTB as the bottom inset.
         */
        public void addComponent(JComponent component, int insetsTB) {
            addComponent(component, getComponentCount(), insetsTB);
        }

        public void addComponent(JComponent component, int index, int insetsTB) {
            // The top inset is fixed at 5 and insetsTB becomes the bottom inset, for example Intro
            // at row 102 gets 5 above and 10 below.
            addComponent(component, index, 5, insetsTB);
        }

        public void addComponentInsets(JComponent component, int insetT, int insetsB) {
            addComponent(component, getComponentCount(), insetT, insetsB);
        }

        public void addComponent(JComponent component, int index, int insetT, int insetsB) {
            // Left and right insets are always 2.
            add(component, GridBagHelper.create(index, new Insets(insetT, 2, insetsB, 2)));
        }

        public void addComponentLast(JComponent component) {
            addComponentLast(component, getComponentCount());
        }

        /**
         * Anchored to the south and not stretched, with insets of 5 above and 10 below, so a high
         * row index such as 100 keeps the button at the bottom of the strip.
         */
        public void addComponentLast(JComponent component, int index) {
            final GridBagConstraints gbc = GridBagHelper.createLast(index, new Insets(5, 2, 10, 2));
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.SOUTH;
            add(component, gbc);
        }
    }
}
