/*
 * Builds the recorder page: a west column of action buttons next to a centre view panel that
 * records measurements with the connected cameras and sample mover. The view panel rebuilds its
 * MeasureSettings and MeasurementTaker whenever the record mode or hardware changes. Record
 * connects the hardware inside a progress dialog, checks the name and hardware, may open a
 * RecordWizard, and then starts the taker. Stop collects the taker's measurements into a shared
 * list. New, Remove, Done and Back all act on that list. The record mode is read from and written
 * back to the group's parent workflow, so the choice persists between sessions.
 */
package se.telsatia.breeze.recorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.ConveyorMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MoverMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.backend.measure.settings.TrayMeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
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
import se.telsatia.breeze.frontend.common.entry.EntryTabPanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.WelcomePanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.settings.SettingsPanel;
import se.telsatia.breeze.frontend.main.settings.focus.HardwareSidePanel;
import se.telsatia.breeze.frontend.main.settings.hardware.CameraPanel;
import se.telsatia.breeze.frontend.main.settings.testscan.TestScanRealTimePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.PlaceSampleStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.Project_GUI;

/**
 * Page that owns the button column and the view panel. The view panel is built either by the
 * constructor, when a progress manager is given, or later by showSelectedEntry(true) inside a
 * progress dialog.
 */
public class BreezeRecorder extends BreezeMainPanel {
    /**
     * Exposed through the Lombok getter so the view panel's Done button can run the same closing
     * sequence as this button.
     */
    @Getter
    private final EntryComponents.BackButton backButton;
    /**
     * Stays null until the constructor (with a progress manager) or showSelectedEntry(true)
     * assigns it. Every later method that delegates here reads this field.
     */
    private BreezeRecorderViewPanel viewPanel;
    /**
     * Created lazily by getOrCreateEvinceProject and set back to null by closeEvinceProject.
     */
    private Project_GUI evinceProject;
    private final Group group;
    /**
     * Shared with the view panel, which adds its own buttons here. As a result those buttons sit
     * in the west column while the view panel fills the centre.
     */
    private final ActionButtonPanel buttonPanel = new ActionButtonPanel();
    private final BreezeType type = BreezeType.Recorder;

    /**
     * Chooses which settings updateSettingsLocally builds, and the label and icon of the record
     * button.
     */
    public enum RecordMode {
        Measurement, Play;

        public boolean isMeasurement() {
            return equals(Measurement);
        }

        /**
         * Matches names case-insensitively and falls back to Measurement for anything else. For
         * example, "play" gives Play, while "xyz" or null give Measurement, because
         * equalsIgnoreCase(null) is false.
         */
        public static RecordMode parse(final String value) {
            for (final RecordMode v : values()) {
                if (v.name().equalsIgnoreCase(value)) {
                    return v;
                }
            }
            return Measurement;
        }
    }

    /**
     * Called from the back button with the first recorded measurement, or with null when nothing
     * was recorded.
     */
    public interface OnMeasurementCallback {
        void onMeasurement(Measurement measurement);
    }

    public BreezeRecorder(BreezeProgress pManager, BreezeFrame frame, BreezeType inType, Group group,
            OnMeasurementCallback onMeasurementCallback) {
        super(frame);
        this.group = group;
        setLayout(new BorderLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());

        final EntryComponents.VerticalLabelPanel verticalLabelPanel = new EntryComponents.VerticalLabelPanel(buttonPanel);
        buttonPanel.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
        // Order matters here. The typed comment is first written onto the measurements already
        // held. Then any running recording is stopped and the taker is set to Done. Only after
        // that is the callback handed the first measurement, and the page left.
        backButton = new EntryComponents.BackButton(this, () -> {
            viewPanel.pushCommentsToMeasurement();
            viewPanel.stopIfRunning();
            if (onMeasurementCallback != null) {
                onMeasurementCallback.onMeasurement(viewPanel.getMeasurement());
            }
            // A progress manager decides the exit path: with one, only this page is removed from
            // the frame; without one, the whole frame exits.
            if (pManager != null) {
                frame.removePage(this);
            } else {
                frame.exit();
            }
        });
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        verticalLabelPanel.topPanel.add(backButton, gridBagConstraints);
        verticalLabelPanel.setColorAndTitle(type.getColor(), "Recorder");
        verticalLabelPanel.labelPanel.setVisible(true);
        add(verticalLabelPanel, BorderLayout.WEST);
        // Without a progress manager the centre stays empty here; showSelectedEntry(true) fills it
        // later.
        if (pManager != null) {
            add(new MainViewPanel(viewPanel = new BreezeRecorderViewPanel(pManager, this, group)), BorderLayout.CENTER);
        }
    }

    @Override
    public void showSelectedEntry(boolean init) {
        // With init, the view panel is created inside a progress dialog using that dialog's
        // progress manager. Otherwise the existing view panel only rebuilds its settings, which
        // needs viewPanel to be set already.
        if (init) {
            BreezeProgressDialog.startProgress(frame, new ProgressAction() {
                @Override
                public void runAction() {
                    setInfoText("Opening Breeze Recorder");
                    BreezeRecorder.this.add(new MainViewPanel(viewPanel = new BreezeRecorderViewPanel(getProgressManager(),
                            BreezeRecorder.this, group)), BorderLayout.CENTER);
                }
            }, "Opening...");
        } else {
            viewPanel.updateSettings();
        }
    }

    @Override
    public void setDirty(final boolean dirty) {
        // Only the change to dirty matters. If a pixel explore dialog panel is visible on the view
        // stack, it reloads its entry. The pattern-matching instanceof also skips a null result.
        if (dirty) {
            if (frame.getViewStack()
                    .getVisiblePanel(PixelExploreInterface.PixelExploreDialogPanel.class) instanceof final PixelExploreInterface.PixelExploreDialogPanel explorePanel) {
                explorePanel.reloadEntry();
            }
        }
    }

    @Override
    public Project_GUI getOrCreateEvinceProject() {
        // The first call creates a project named "recorder" with a "jet" colour scale. Later calls
        // return that same instance until closeEvinceProject clears it.
        if (evinceProject == null) {
            evinceProject = EntryTabPanel.createEvinceProject("recorder",
                    new VisualisationNode.ColorScale("jet"));
            return evinceProject;
        }
        return evinceProject;
    }

    public void closeEvinceProject() {
        if (evinceProject != null) {
            try {
                // Errors on close are logged and swallowed. The field is still reset, so the next
                // getOrCreateEvinceProject builds a fresh project.
                evinceProject.closeProjectNow();
            } catch (final Exception e) {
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
        // Cleans the base page first, then the view panel (which also cleans its taker), and then
        // requests a garbage collection.
        super.cleanUp();
        viewPanel.cleanUp();
        System.gc();
    }

    /**
     * Non-static inner panel, so it reaches the outer frame, buttonPanel and group directly. It
     * acts as the measurement-info source for the wizard and the validity checks.
     */
    public class BreezeRecorderViewPanel extends AbstractViewPanel implements PlaceSampleStep.MeasurementInfoInterface {
        /**
         * Monitor for updateSettings. When invokeLater is true, it is held only while the update
         * is queued, not while the update runs on the event thread.
         */
        private final Object $lock = new Object[0];

        public final BreezeInputField nameInputField = new BreezeInputField("Name", "", "");
        /**
         * Nothing in this class adds to this list; getLoggingFields hands it out as is.
         */
        private final List<BreezeInputField> loggingFields = new ArrayList<>();
        private final BreezeButton recordButton;
        private final BreezeButton stopButton;
        private final BreezeButton deleteButton;
        private final BreezeButton addButton;
        private final BreezeButton settingsButton;
        private final BreezeButton editButton;
        private final BreezeButton finishButton;
        private final CameraPanel.MultiModeInputField modeInputField;
        /**
         * Rebuilt together with measurementTaker by updateSettingsLocally(true). startRecord,
         * reset and the wizard all read whichever pair is current.
         */
        private MeasureSettings measureSettings;
        private MeasurementTaker measurementTaker;
        public final HardwareSidePanel hardwareSidePanel;
        private final Group group;
        /**
         * Refilled by the stop callback in stopRecord and emptied by addOrDelete. Its first
         * element is what getMeasurement and the back callback report.
         */
        private final List<Measurement> measurements = new ArrayList<>();
        public final BreezeTextArea commentTextArea = new BreezeTextArea(0, false);
        private final CollapsePanel commentCollapsePanel;
        /**
         * Realtime variable handed to each new taker. During a rebuild it is first copied from the
         * old taker, so the current view survives settings changes.
         */
        private RtBasicVariable currentVariable;
        private RecordMode recordMode;
        private ActiveRealtimePanel.ActiveTablePanel activeTablePanel;

        public BreezeRecorderViewPanel(BreezeProgress pManager, BreezeRecorder recorder,
                Group group) {
            super(recorder);
            this.group = group;
            // The record mode persisted in the parent workflow becomes the starting mode, and
            // setRecordMode at the end of the constructor applies it.
            recordMode = group.getParent().getRecordMode();
            final Workflow workflow = group.getParent();
            setLayout(new BorderLayout());

            commentCollapsePanel = new CollapsePanel("Comment", true, !workflow.isToggleComments());
            // Collapsing or expanding the comment panel is written back to the workflow's comment
            // toggle.
            commentCollapsePanel.setCollapseCallback(workflow::setToggleComments);
            modeInputField = new CameraPanel.MultiModeInputField(recorder.getFrame());

            // Any hardware change reported by the side panel triggers a full, synchronous settings
            // rebuild.
            hardwareSidePanel = new HardwareSidePanel(recorder, HardwareSidePanel.HardwareType.RecordWizard, null,
                    hardware -> updateSettings());

            commentTextArea.setFontSize(14);
            commentTextArea.setRows(0);
            commentTextArea.setTextBackground(BreezeTheme.getInstance().getPanelBackground());
            commentTextArea.setPreferredSize(new Dimension(50, 90));

            final ActionButtonPanel actionSection = recorder.buttonPanel;
            // Buttons are appended to the shared column at row getComponentCount(). Starting from
            // an empty column, Record, Stop, separator, New, Remove and Done land in rows 0 to 5.
            // Record alone uses RECORDER_BUTTON_COLOR; the others take the page type colour.
            actionSection.addComponent(recordButton = createRecordButton("Record", "material/radio_button_checked",
                    () -> {
                        loadHardwareAndRecord(recorder, group);
                    }, BreezeTheme.RECORDER_BUTTON_COLOR));

            stopButton = createRecordButton("Stop", "material/stop", this::stopRecord);
            // Stop stays disabled until the taker's start callback in startRecord enables it.
            // stopIfRunning also uses its enabled state as the "recording" flag.
            stopButton.setEnabled(false);
            actionSection.addComponent(stopButton);

            actionSection.addComponent(new BreezeSeparator());

            addButton = createRecordButton("New", "material/add", () -> addOrDelete(false));
            // New and Remove only become enabled after stopRecord, once there is a result to keep
            // or discard.
            addButton.setEnabled(false);
            actionSection.addComponent(addButton);

            // Removing asks for confirmation first; only the confirm handler runs
            // addOrDelete(true).
            deleteButton = createRecordButton("Remove", "material/delete",
                    () -> BreezeOptionDialog.showDialog(getFrame(), getPageColor(),
                            AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Remove",
                            "Are you sure that you want to remove the recorded measurement?", null,
                            e -> addOrDelete(true)));
            deleteButton.setEnabled(false);
            actionSection.addComponent(deleteButton);

            finishButton = EntryMainHelper.createColorButton("Done", "material/done_all",
                    () -> recorder.getBackButton().executeRunnable(),
                    BreezeTheme.getInstance().getSuccessBackgroundColor());
            // Hidden until the first stop, so it cannot be chosen before anything was recorded.
            finishButton.setVisible(false);
            actionSection.addComponent(finishButton);

            // Options, the separator, Help and Settings use fixed rows 100 to 103. Rows appended
            // by count therefore always stay above them. addComponentLast also anchors Options to
            // the south.
            actionSection.addComponentLast(
                    editButton = EntryMainHelper.createButton("Options", "explore/edit", () -> BreezeProgressDialog.startProgress(
                            getFrame(), new OpenEntryProgressAction.OpenEntryDialogProgressAction(getFrame()) {
                                @Override
                                protected EntryMainPanel createOpenPanel() throws Exception {
                                    return new RecorderSettingsPanel(getProgressManager(),
                                            BreezeRecorderViewPanel.this.getFrame(), workflow, () -> {});
                                }
                            }, "Opening...")),
                    100);
            actionSection.add(new BreezeSeparator(), GridBagHelper.create(101, new Insets(0, 5, 5, 5)));
            actionSection.addComponent(EntryMainHelper.createButton("Help", "material/help",
                    () -> BreezeOptionDialog.showDialog(getFrame(), getPageColor(),
                            AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Help", "",
                            new WelcomePanel(false), null, null)),
                    102, 10);

            actionSection.addComponent(
                    settingsButton = EntryMainHelper.createSettingsButton(BreezeRecorder.this.frame), 103, 10);

            nameInputField.setName("measurementName");
            // Seeded with the group's next measurement name. addOrDelete reseeds it after New, but
            // not after Remove.
            nameInputField.setValue(group.nextMeasurementName());

            setLeftSettingsPanel(hardwareSidePanel);
            activeTablePanel = new ActiveRealtimePanel.ActiveTablePanel(recorder);
            setRightSettingsPanel(activeTablePanel);

            // Besides setting the button text, this saves the workflow and builds the first
            // settings and taker.
            setRecordMode(recordMode);
        }

        /**
         * Persists the mode in the workflow and saves it, then relabels the record button.
         * Measurement mode starts from an Rgb render variable; Play starts from none. The taker
         * reference is nulled so the rebuild below does not overwrite the chosen variable with the
         * old taker's one (see the check before cleanUp in updateSettingsLocally).
         */
        public void setRecordMode(RecordMode recordMode) {
            this.recordMode = recordMode;
            final Workflow workflow = group.getParent();
            workflow.setRecordMode(recordMode);
            workflow.save();
            if (recordMode.isMeasurement()) {
                recordButton.setDesc("Record");
                recordButton.setResourceIcon("material/radio_button_checked");
                currentVariable = new RtRenderModeVariable(TestScanRealTimePanel.RenderMode.Rgb);
            } else {
                recordButton.setDesc("Play");
                recordButton.setResourceIcon("material/smart_display");
                currentVariable = null;
            }
            measurementTaker = null;
            updateSettings();
        }

        @Override
        public boolean showRightSettingsPanel() {
            return true;
        }

        public ActiveRealtimePanel.ActiveTablePanel getActiveTablePanel() {
            return activeTablePanel;
        }

        /**
         * The background step records whether any hardware needed connecting, before connectAll
         * runs. It then rebuilds everything only in that case, and queues the rebuild on the event
         * thread. actionFinished then continues on the event thread with the current cameras and
         * mover.
         */
        private void loadHardwareAndRecord(final BreezeRecorder recorder, final Group inGroup) {
            BreezeProgressDialog.startProgressWithCancel(BreezeRecorder.this.frame, new ProgressAction() {
                @Override
                public void runAction() {
                    final boolean needsConnect = ConnectProgressAction.anyHardwareNeedsConnect();
                    ConnectProgressAction.connectAll(getProgressManager(), BreezeRecorder.this.frame);
                    setInfoText("Updating settings");
                    updateSettings(needsConnect, true);
                }

                @Override
                public void actionFinished() {
                    SwingUtilities.invokeLater(() -> {
                        final List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
                        final SampleMover mover = HardwareRegistry.getInstance().getSampleMover();
                        // checkValid is also handed checkWizardAndStartRecord as a callback, for
                        // it to run itself. When checkValid returns true, the start happens right
                        // away here.
                        if (PlaceSampleStep.checkValid(BreezeRecorder.this.frame, inGroup, nameInputField,
                                getMeasurementName(), cameras, mover, hardwareSidePanel,
                                () -> checkWizardAndStartRecord(recorder, cameras, mover))) {
                            checkWizardAndStartRecord(recorder, cameras, mover);
                        }
                    });
                }

                private void checkWizardAndStartRecord(final BreezeRecorder recorder, final List<Camera> cameras,
                        final SampleMover mover) {
                    // When the wizard is needed it receives the current taker and settings, and
                    // calls startRecord when it finishes. Otherwise recording starts directly.
                    if (shouldShowWizard()) {
                        BreezeProgressDialog.startProgress(BreezeRecorderViewPanel.this.getFrame(),
                                new OpenEntryProgressAction(BreezeRecorderViewPanel.this.getFrame(), 0.7) {
                            @Override
                            protected BreezeMainPanel createOpenPanel() {
                                return new RecordWizard(BreezeRecorderViewPanel.this, group, recordMode,
                                        "Record wizard", cameras, measurementTaker, measureSettings,
                                        shouldScanBarcode(), barcode -> {
                                            final String mn = getMeasurementName().replace("<BARCODE>", barcode);
                                            if (PlaceSampleStep.checkValidName(BreezeRecorder.this.frame, inGroup, null, mn)) {
                                                nameInputField.setText(mn);
                                                return true;
                                            }
                                            return false;
                                        }, () -> startRecord());
                            }
                        }, "Opening...", 0);
                    } else {
                        startRecord();
                    }
                }

                // A barcode is only scanned in Measurement mode, and only when the name contains
                // the "<BARCODE>" placeholder.
                private boolean shouldScanBarcode() {
                    final String measurementName = getMeasurementName();
                    final boolean barcodeInMeasurementName = measurementName.contains("<BARCODE>");
                    return recordMode.isMeasurement() && barcodeInMeasurementName;
                }

                // The checks run in order: a barcode to scan; Measurement mode while the hardware
                // side panel is not toggled; an automatic dark reference when the wizard step for
                // it is enabled in the properties; and finally any reference that must be taken
                // manually.
                private boolean shouldShowWizard() {
                    if (shouldScanBarcode()) {
                        return true;
                    }
                    if (recordMode.isMeasurement() && !hardwareSidePanel.isToggled()) {
                        return true;
                    }
                    // measureSettings is non-null at this point, because the constructor's
                    // setRecordMode already ran a full rebuild.
                    final ReferenceSettings referenceSettings = measureSettings.referenceSettings();
                    if (BreezeProperties.getInstance().showDarkReferenceWizardStep() && referenceSettings
                            .shouldTakeDarkReferenceAutomatically(false)) {
                        return true;
                    }
                    return referenceSettings.shouldTakeAnyReferencesManually();
                }

                // Runs on the event thread. It locks the hardware, record, options and settings
                // controls and opens the comment panel for typing. The callbacks passed to the
                // taker, in order, enable Stop, run stopRecord, run addOrDelete(true), and ignore
                // the final measurement list.
                private void startRecord() {
                    SwingUtilities.invokeLater(() -> {
                        hardwareSidePanel.setEnabled(false);
                        commentCollapsePanel.setEnabled(true);
                        commentCollapsePanel.setExpandEnabled(true);
                        recordButton.setEnabled(false);
                        editButton.setEnabled(false);
                        settingsButton.setEnabled(false);
                        measurementTaker.startMeasurementTaking(BreezeRecorder.this.frame, () -> stopButton.setEnabled(true),
                                () -> stopRecord(),
                                () -> addOrDelete(true), inMeasurements -> {});
                    });
                }

                @Override
                public boolean actionFailed(Exception e) {
                    return ConnectProgressAction.logAndShowErrorMessage(BreezeRecorder.this.frame, e, "camera");
                }
            }, "Connecting to hardware");
        }

        /**
         * Replaces all comments on every held measurement with the text area content. With no
         * measurements, or an empty text, existing comments are left untouched. Nothing is saved
         * here.
         */
        private void pushCommentsToMeasurement() {
            if (measurements != null && !measurements.isEmpty() && !commentTextArea.getText().isEmpty()) {
                for (final Measurement measurement : measurements) {
                    measurement.getComments().removeAll();
                    measurement.getComments().add(new Comment(commentTextArea.getText()));
                }
            }
        }

        /**
         * New and Remove are disabled first so they cannot be pressed twice. Remove deletes each
         * measurement and detaches it from the group. New keeps the measurements and only pushes
         * the comment. Both paths then clear the list, reset the references and taker, rebuild the
         * settings, and re-enable the recording controls.
         */
        private void addOrDelete(boolean delete) {
            addButton.setEnabled(false);
            deleteButton.setEnabled(false);

            if (delete) {
                if (measurements != null && !measurements.isEmpty()) {
                    for (Measurement measurement : measurements) {
                        if (measurement != null) {
                            measurement.delete(false);
                            group.removeChild(measurement);

                        }
                    }
                    // The cleared toast text must match the "<name> saved" toast shown by
                    // stopRecord exactly; otherwise that toast stays visible.
                    ToastHandler.getInstance().showToast(nameInputField.getValue() + " removed");
                    ToastHandler.getInstance().clearToast(nameInputField.getValue() + " saved");
                }
            } else {
                pushCommentsToMeasurement();
            }

            measurements.clear();

            reset();
            updateSettings();
            // Only New moves to the next name and clears the comment. After Remove, the same name
            // and comment stay ready for a retake.
            if (!delete) {
                nameInputField.setValue(group.nextMeasurementName());
                commentTextArea.setText("");
            }

            hardwareSidePanel.setEnabled(true);
            recordButton.setEnabled(true);
            editButton.setEnabled(true);
            settingsButton.setEnabled(true);
        }

        private void stopIfRunning() {
            // Stop being enabled means the start callback fired and no stop has run yet. Whether
            // or not it was running, the taker is always marked Done afterwards.
            if (stopButton.isEnabled()) {
                stopRecord();
            }
            measurementTaker.setStatus(MeasurementTaker.MeasurementStatus.Done);
        }

        /**
         * The buttons switch to the post-recording state right away. The measurement list is only
         * replaced once the taker hands back its results. A non-empty comment is added to each
         * result, and that measurement is saved. Play mode shows no "saved" toast.
         */
        private void stopRecord() {
            stopButton.setEnabled(false);
            addButton.setEnabled(true);
            deleteButton.setEnabled(true);
            finishButton.setVisible(true);
            editButton.setEnabled(true);
            settingsButton.setEnabled(true);
            measurementTaker.stopMeasurementTaking(true, inMeasurements -> {
                measurements.clear();

                if (inMeasurements != null) {
                    final String commentText = commentTextArea.getText();
                    for (final Measurement m : inMeasurements) {
                        measurements.add(m);
                        if (!commentText.isEmpty()) {
                            m.getComments().add(new Comment(commentText));
                            m.save();
                        }
                    }
                }
                if (recordMode.isMeasurement()) {
                    ToastHandler.getInstance().showToast(nameInputField.getValue() + " saved", Toast.IconType.Success,
                            new Time.Seconds(15.0));
                }
            });
        }

        /**
         * Full rebuild, run synchronously on the calling thread.
         */
        public void updateSettings() {
            updateSettings(true, false);
        }

        /**
         * updateAll decides whether the settings and taker are recreated, or only the side panel
         * is redrawn. invokeLater moves the work onto the event thread, for callers that run off
         * it.
         */
        public void updateSettings(final boolean updateAll, final boolean invokeLater) {
            synchronized ($lock) {
                if (invokeLater) {
                    SwingUtilities.invokeLater(() -> {
                        updateSettingsLocally(updateAll);
                    });
                } else {
                    updateSettingsLocally(updateAll);
                }
            }
        }

        /**
         * Needs at least one record camera: the first one is the primary camera, and getFirst
         * throws on an empty list. The side-panel part below runs on every call. The settings and
         * taker part runs only when updateAll is true.
         */
        public void updateSettingsLocally(final boolean updateAll) {
            final SampleMover mover = HardwareRegistry.getInstance().getSampleMover();
            final List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
            final Camera primaryCamera = cameras.getFirst();
            final Workflow workflow = group.getParent();
            if (updateAll) {
                if (recordMode.isMeasurement()) {
                    // In Measurement mode, each saved measurement also clears the group's data set
                    // cache, so views of the group reload.
                    measureSettings = new MeasureSettings(sampleMoverSettingsByType(mover),
                            new ByLengthMeasureLengthSettings(primaryCamera, false),
                            new GroupRecordMmtCreateAndSaveSettings(this, measurement -> DataSetCache.clear(group)),
                            new ReferenceSettings(cameras, mover));
                } else {
                    // Play mode reads the workflow's demo flag. It is passed to the mover and
                    // length settings and saves through the workflow's by-object settings.
                    final boolean demoMode = workflow.isDemoMode();
                    measureSettings = new MeasureSettings(getSampleMoverSettings(mover, demoMode),
                            getPlayLengthSettings(primaryCamera, mover, demoMode),
                            new RecorderPlaySettings.ByObjectSaveSettings(workflow),
                            new ReferenceSettings(cameras, mover));
                }
                // The old taker's current variable is kept before the taker is cleaned up.
                // setRecordMode nulls the taker beforehand so that this copy is skipped.
                if (measurementTaker != null) {
                    currentVariable = measurementTaker.getCurrentVariable();
                    measurementTaker.cleanUp();
                }

                measurementTaker = new MeasurementTaker(this, group, measureSettings, exception -> {
                    Logg.error("Error while recording", exception);
                    BreezeOptionDialog.showErrorDialog(getFrame(), "Error while recording", exception);
                    return true;
                }, cameras, recordMode, currentVariable);

                // The view panel shows only the new taker's runtime panel. revalidate and repaint
                // are needed for Swing to lay out and draw the swapped child.
                removeAll();
                add(measurementTaker.getRuntimePanel(), BorderLayout.CENTER);
                revalidate();
                repaint();
            }

            // Any mode change schedules a full rebuild on the event thread. The selector is shown
            // only when a second camera is registered.
            modeInputField.setChangedListener(setting -> SwingUtilities.invokeLater(this::updateSettings));
            modeInputField.setVisible(HardwareRegistry.getInstance().getSecondCamera() != null);
            modeInputField.selectDefault();

            final JPanel settingsPanel = hardwareSidePanel.getAdditionSettingsPanel();
            settingsPanel.setLayout(new GridBagLayout());
            // The side panel's extra settings are rebuilt from scratch on every call. Each block
            // is appended at row getComponentCount(), so they stack in the order added.
            settingsPanel.removeAll();

            // This local named group shadows the field. The folder label shows its grandparent's
            // and parent's names, each followed by " / ".
            final MeasurementWithoutIO group = new MeasurementWithoutIO(this.group);
            final BreezeLabel pathPanel = new BreezeLabel(group.getParent().getParent().getName() + " / " + group.getParent().getName() + " / ", ImageHelper.getResourceIcon("material/folder"), 12);
            pathPanel.setMinimumSize(new Dimension(0, 25));
            pathPanel.setPreferredSize(new Dimension(0, 25));
            pathPanel.setFontStyle(Font.ITALIC);
            pathPanel.setOpaque(false);
            settingsPanel.add(pathPanel, GridBagHelper.create(settingsPanel.getComponentCount(), new Insets(0, 0, 5, 0)));

            RecorderHelper.addRecordModeSection(settingsPanel, this, recordMode, modeInputField);

            // Measurement mode shows length, name and comment inputs and hides the active table.
            // Play mode shows the play settings, using the primary camera's shutter and the mover,
            // and shows the table instead.
            if (recordMode.isMeasurement()) {
                final DefaultSettingsPanel.SectionPanel section = new DefaultSettingsPanel.SectionPanel("Settings");
                section.addComponentHorizontal(new SettingsPanel.MeasurementLengthPanel(BreezeRecorder.this));
                section.addComponentHorizontal(nameInputField);

                commentCollapsePanel.getLabel().setFontSize(12);
                commentCollapsePanel.addPanel(commentTextArea);
                section.addComponentHorizontal(commentCollapsePanel);

                settingsPanel.add(section, GridBagHelper.create(settingsPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
                activeTablePanel.setVisible(false);
            } else {
                settingsPanel.add(new RecorderPlaySettings(workflow, measureSettings, primaryCamera.hasShutter(), mover),
                        GridBagHelper.create(settingsPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
                activeTablePanel.setVisible(true);
            }

            // The reference section always comes last, built from the references of the settings
            // just in use.
            RecorderHelper.addReferenceSection(this, settingsPanel, measureSettings.referenceSettings());

            hardwareSidePanel.setCameras(cameras);
            hardwareSidePanel.setSampleMover(mover);
        }

        /**
         * A conveyor mover gets by-length multi settings; any other mover gets tray settings with
         * demo mode off.
         */
        private MoverMeasureSettings sampleMoverSettingsByType(final SampleMover sampleMover) {
            if (SampleMover.isConveyor(sampleMover)) {
                return new ConveyorMeasureSettings.SampleMoverConveyorByLengthMultiSettings(sampleMover);
            }
            return new TrayMeasureSettings(sampleMover, false);
        }

        private MeasureLengthSettings getPlayLengthSettings(final Camera camera, final SampleMover sampleMover,
                final boolean demoMode) {
            // A missing or conveyor mover records by object. A tray mover records by length with
            // the primary camera and the demo flag.
            if (sampleMover == null || sampleMover.isConveyor()) {
                return new ByObjectMeasureLengthSettings();
            }
            return new ByLengthMeasureLengthSettings(camera, demoMode);
        }

        /**
         * Same conveyor-or-tray choice as in Measurement mode, except that conveyors use by-object
         * settings and the tray gets the demo flag.
         */
        private MoverMeasureSettings getSampleMoverSettings(final SampleMover sampleMover, final boolean demoMode) {
            if (SampleMover.isConveyor(sampleMover)) {
                return new ConveyorMeasureSettings.SampleMoverConveyorByObjectSettings(sampleMover);
            }
            return new TrayMeasureSettings(sampleMover, demoMode);
        }

        /**
         * Needs the current settings and taker; both exist after the constructor's first full
         * rebuild.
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
        public void showEntry(Object entrydata, Object viewdata) {
        }

        /**
         * First measurement of the last stop, or null when the list is empty.
         */
        public Measurement getMeasurement() {
            if (!measurements.isEmpty()) {
                return measurements.getFirst();
            }
            return null;
        }

        @Override
        public String getMeasurementName() {
            return nameInputField.getValue().trim();
        }

        @Override
        public List<BreezeInputField> getLoggingFields() {
            return loggingFields;
        }

        public MeasurementTaker.MeasurementStatus getStatus() {
            return measurementTaker.getStatus();
        }

        public int getCurrentFrameCount() {
            return measurementTaker.getCurrentFrameCount();
        }

        @Override
        protected void cleanUpChild() {
            // The taker is cleaned up only if one exists, because setRecordMode can leave it null.
            super.cleanUpChild();
            if (measurementTaker != null) {
                measurementTaker.cleanUp();
            }
        }
    }

    public void awaitOrThrow(MeasurementTaker.MeasurementStatus state, Time timeout) {
        // Polls the view panel's status until it equals state or the timeout passes. On timeout
        // the error is rethrown with the status at that moment appended, for example "Timeout
        // waiting for Done, state: " followed by the actual status.
        try {
            ThreadUtil.awaitOrThrow(() -> viewPanel.getStatus() == state, timeout, "Timeout waiting for " + state);
        } catch (ThreadUtil.TimeoutException ex) {
            throw new ThreadUtil.TimeoutException(ex.getMessage() + ", state: " + viewPanel.getStatus());
        }
    }

    public int getCurrentFrameCount() {
        return viewPanel.getCurrentFrameCount();
    }

    public RecordMode getMode() {
        // Reads the inner panel's field directly; it is null-safe only once viewPanel exists.
        return viewPanel.recordMode;
    }

    public BreezeButton createRecordButton(final String text, final String iconName,
            EntryMainHelper.ClickCallBack clickCallBack) {
        return createRecordButton(text, iconName, clickCallBack, type.getColor());
    }

    public BreezeButton createRecordButton(final String text, final String iconName,
            EntryMainHelper.ClickCallBack clickCallBack, Color color) {
        return EntryMainHelper.createColorButton(text, iconName, clickCallBack, color);
    }

    /**
     * Single-column grid-bag panel. The addComponent overloads all end in one call with left and
     * right insets of 2. By default the row is the current component count, with a top inset of 5
     * and a bottom inset of 0.
     */
    public static class ActionButtonPanel extends JPanel {
        public ActionButtonPanel() {
            super(new GridBagLayout());
            setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
        }

        public void addComponent(final JComponent component) {
            addComponent(component, 0);
        }

        public void addComponent(final JComponent component, final int bottom) {
            addComponent(component, getComponentCount(), bottom);
        }

        public void addComponent(final JComponent component, final int y, final int bottom) {
            addComponent(component, y, 5, bottom);
        }

        public void addComponentInsets(final JComponent component, final int top, final int bottom) {
            addComponent(component, getComponentCount(), top, bottom);
        }

        public void addComponent(final JComponent component, final int y, final int top, final int bottom) {
            add(component, GridBagHelper.create(y, new Insets(top, 2, bottom, 2)));
        }

        public void addComponentLast(final JComponent component) {
            addComponentLast(component, getComponentCount());
        }

        /**
         * Bottom item: 5 above and 10 below. No stretching, and anchored south, so it sits at the
         * foot of its cell.
         */
        public void addComponentLast(final JComponent component, final int y) {
            final GridBagConstraints last = GridBagHelper.createLast(y, new Insets(5, 2, 10, 2));
            last.fill = GridBagConstraints.NONE;
            last.anchor = GridBagConstraints.SOUTH;
            add(component, last);
        }
    }
}
