/*
 * Shows a maintenance panel for the selected camera's spectral references. A row of View, Import
 * and Clear buttons each connects the camera through ConnectProgressAction.ConnectCamera before
 * opening a dialog. Two ReferenceDelayInputField panels (white and dark) are passed in:
 * updateFiles refreshes them, and a 500 ms Swing timer polls their remaining validity between
 * showEntry and leaveEntry. Each field pairs a validity-period spinner, whose callback stores the
 * delay in BreezeProperties and ReferenceHelper, with the reference file's date and integration
 * time and a Take button that the White and Dark subclasses implement. CachedSpectralPanel serves
 * the references and max signal from one loaded SpectralReferences object instead of the camera.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.client.select.active.RuntimeSpectralPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceInfoPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Lays out only the button row itself; the two delay fields are kept so that updateFiles and
 * updateStatus can drive them whenever the buttons or the timer fire.
 */
public class ReferenceCachePanel extends JPanel {

    /**
     * White-reference field; updateFiles calls showEntry(true) on it, and the timer polls its
     * remaining validity.
     */
    private final ReferenceDelayInputField whiteRefDelayInputField;
    /**
     * Dark-reference field; updateFiles calls showEntry(false) on it, so it shows the dark
     * reference status.
     */
    private final ReferenceDelayInputField darkRefDelayInputField;

    public ReferenceCachePanel(MaintenancePanel mainPanel, ReferenceDelayInputField whiteRefDelayInputField, ReferenceDelayInputField darkRefDelayInputField) {
        super(new GridBagLayout());
        setOpaque(false);

        this.whiteRefDelayInputField = whiteRefDelayInputField;
        this.darkRefDelayInputField = darkRefDelayInputField;

        // Each button is added at column buttonPanel.getComponentCount() taken at add time, so the
        // add order sets the columns: View 0, Import 1, Clear 2. Only Clear passes true as the
        // last argument.
        final JPanel buttonPanel = new JPanel(new GridBagLayout());
        // View connects the camera, reloads the hardware side panel and refreshes both fields. It
        // then loads the references under a "Loading references" progress dialog and shows them in
        // an information dialog with a single Close button.
        buttonPanel.add(EntryMainHelper.createTextButton("View", () -> {
            final BreezeFrame frame = mainPanel.getFrame();
            final Camera selectedCamera = mainPanel.getSelectedCamera();
            new ConnectProgressAction.ConnectCamera(frame, selectedCamera) {
                @Override
                public void afterConnection(BreezeProgress progress, Camera camera) {
                    mainPanel.reloadHardwareSidePanel();
                    updateFiles();

                    BreezeProgressDialog.startProgress(frame, new ProgressAction() {
                        @Override
                        public void runAction() {
                            // Loaded inside runAction so the read happens while the progress
                            // dialog is shown. The same object goes to both CachedSpectralPanel
                            // and ViewPanelCustomPanel, so both display the same loaded data.
                            final SpectralReferences references = new SpectralReferences(camera);
                            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                                    .createConfig()
                                    .setColor(mainPanel.getPageColor())
                                    .setOkButtonText("Close")
                                    .setTitle(ReferenceHelper.getReferenceTitle(camera))
                                    .setText("")
                                    .setCustomPanel(new ViewPanelCustomPanel(new CachedSpectralPanel(mainPanel, references, camera), references, 0.8))
                            );
                        }
                    }, "Loading references");
                }
            };
        }), GridBagHelper.create(buttonPanel.getComponentCount(), new Insets(0, 12, 0, 0), false));
        // Import connects the camera, refreshes both fields and opens a confirm dialog holding an
        // ImportReferencePanel for that camera. The import itself runs only from the dialog's
        // action listener.
        buttonPanel.add(EntryMainHelper.createTextButton("Import", "import", () -> {
            final BreezeFrame frame = mainPanel.getFrame();
            final Camera selectedCamera = mainPanel.getSelectedCamera();
            new ConnectProgressAction.ConnectCamera(frame, selectedCamera) {
                @Override
                public void afterConnection(BreezeProgress progress, Camera camera) {
                    updateFiles();

                    BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                            .createConfig()
                            .setColor(mainPanel.getPageColor())
                            .setTitle("Import references to " + Camera.getCameraTypeName(camera))
                            .setCustomPanel(new ImportReferencePanel(mainPanel, camera))
                            .setActionListener(e -> {
                                // The custom panel is cast back to ImportReferencePanel; this
                                // holds because that is the panel set on this same dialog config.
                                // The import runs under a cancellable progress dialog and receives
                                // its progress manager.
                                BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                                    @Override
                                    public void runAction() {
                                        ((ImportReferencePanel) e.getBreezeCustomPanel())
                                                .doImportIntoRuntime(getProgressManager(), camera);
                                        // After the import, the main panel is marked dirty and the
                                        // save index is raised, so the imported references count
                                        // as unsaved changes.
                                        mainPanel.setDirty(true);
                                        BreezeProperties.getInstance().increaseSaveIndex();
                                    }
                                }, "Importing reference(s)");
                            })
                    );
                }
            };
        }), GridBagHelper.create(buttonPanel.getComponentCount(), new Insets(0, 12, 0, 0), false));

        // Clear is built into a local variable rather than added inline so its icon can be
        // configured before it joins the row.
        final BreezeButton button = EntryMainHelper.createTextButton("Clear", "clear", () -> {
            new ConnectProgressAction.ConnectCamera(mainPanel.getFrame(), mainPanel.getSelectedCamera()) {
                @Override
                public void afterConnection(BreezeProgress progress, final Camera camera) {
                    BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                            .createConfig()
                            .setColor(BreezeType.Workflow.getColor())
                            .setTitle("Clear all references for " + Camera.getCameraTypeName(camera))
                            .setCustomPanel(new ClearReferenceCustomPanel(camera)).setActionListener(e -> {
                                // The dialog result is read as a ClearType. Dark and White clear
                                // one kind, while Both clears dark first and then white for the
                                // same camera.
                                switch ((ClearReferenceCustomPanel.ClearType) e.result()) {
                                    case Dark:
                                        ReferenceHelper.clearAllDarkReferences(camera);
                                        break;
                                    case White:
                                        ReferenceHelper.clearAllWhiteReferences(camera);
                                        break;
                                    case Both:
                                        ReferenceHelper.clearAllDarkReferences(camera);
                                        ReferenceHelper.clearAllWhiteReferences(camera);
                                        break;
                                }
                                // Refreshing both fields after clearing makes the file info and
                                // reference status show the cleared state at once. The save index
                                // is then raised.
                                updateFiles();
                                BreezeProperties.getInstance().increaseSaveIndex();
                            })
                    );
                }
            };
        });
        // Icon setup must happen before the add below, which is why this button is not created
        // inline like the other two.
        button.setResourceIcon("material/open_in_new");
        button.scaleIcon(0.75f);
        button.setIconLocation(BreezeButton.IconLocation.RIGHT);
        buttonPanel.add(button, GridBagHelper.create(buttonPanel.getComponentCount(), new Insets(0, 12, 0, 0), true));

        // Places the finished button row into this panel with 12 px top spacing.
        InputFieldHelper.addPanel(this, buttonPanel, true, new Insets(12, 0, 0, 0));
    }

    /**
     * A javax.swing.Timer fires on the event dispatch thread every 500 ms and repeats until
     * stopped. It only refreshes the remaining-time labels and does not reload the file info.
     */
    private final Timer timer = new Timer(500, event -> updateStatus());

    /**
     * Reloads file info and status once, then starts periodic polling. Each call should be matched
     * by leaveEntry, or the timer keeps firing after the panel is left.
     */
    public void showEntry() {
        this.updateFiles();
        this.timer.start();
    }

    /**
     * The boolean picks which reference status each field shows: false reads the dark reference,
     * true the white reference.
     */
    private void updateFiles() {
        this.darkRefDelayInputField.showEntry(false);
        this.whiteRefDelayInputField.showEntry(true);
    }


    /**
     * Called by the timer; each field recomputes its remaining validity label.
     */
    private void updateStatus() {
        this.darkRefDelayInputField.updateStatus();
        this.whiteRefDelayInputField.updateStatus();
    }

    /**
     * Stops the polling started in showEntry; the timer can be started again by a later showEntry.
     */
    public void leaveEntry() {
        this.timer.stop();
    }

    /**
     * Base panel for one reference kind. Subclasses supply where the delay is stored (getTime),
     * the reference file, the remaining valid time, the capture-changed flag and how a new
     * reference is taken. The base class lays out the spinner, status label, info panels and Take
     * button and formats the status.
     */
    public abstract static class ReferenceDelayInputField extends JPanel {
        /**
         * Exposes the spinner so callers can reach the validity-period control.
         */
        @Getter
        private final BreezeTimeSpinner timeSpinner;
        /**
         * Shows the remaining validity, "Expired" or "N/A", as computed by updateStatus.
         */
        private final BreezeLabelField statusLabelField;
        /**
         * Shows the reference file's date and integration time, or a not-connected message.
         */
        private final TimestampedReferenceInfoPanel infoPanel;
        /**
         * Source of the selected camera and frame; getCamera reads it on every call, so the camera
         * may change between calls.
         */
        private final MaintenancePanel mainPanel;
        private final BreezeLabel label;
        private final ReferenceInfoPanel referenceInfoPanel;

        /**
         * The constructor is private, so only the nested White and Dark classes can extend this
         * class. The callback is handed to the spinner and runs when the user changes the period.
         */
        private ReferenceDelayInputField(MaintenancePanel mainPanel, BreezeTimeSpinner.TimeChangedCallback callback) {
            super(new GridBagLayout());
            this.statusLabelField = new BreezeLabelField("", 0, "Value", 100);
            this.mainPanel = mainPanel;

            timeSpinner = new BreezeTimeSpinner(callback);
            timeSpinner.setHourLabelWidth(55);

            label = new BreezeLabel("Reference validity period", false, 14);
            label.setPreferredSize(new Dimension(260, 30));
            add(label, GridBagHelper.create(0, 0, new Insets(0, 0, 0, 0), false));
            add(timeSpinner, GridBagHelper.create(0, 1, new Insets(0, 0, 0, 0), false));

            // The file info panel spans the remaining columns and fills horizontally below the
            // spinner row.
            final GridBagConstraints constraints = GridBagHelper.create(0, 2, new Insets(12, 0, 0, 0), true);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            add(infoPanel = new TimestampedReferenceInfoPanel(), constraints);

            final BreezeLabel valueLabel = statusLabelField.getValueLabel();
            statusLabelField.setToolTipText("Remaining time until the reference expires");
            valueLabel.setOpaque(true);
            valueLabel.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
            valueLabel.setPreferredSize(new Dimension(110, 30));
            valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
            // The status label sits beside the spinner, anchored west with 22 px left spacing.
            final GridBagConstraints constraints3 = GridBagHelper.create(1, 1, new Insets(0, 22, 0, 0), false);
            constraints3.anchor = GridBagConstraints.WEST;
            add(statusLabelField, constraints3);

            referenceInfoPanel = new ReferenceInfoPanel();
            // The reference status panel also spans the remaining columns and fills horizontally,
            // below the file info.
            final GridBagConstraints constraints2 = GridBagHelper.create(0, 3, new Insets(12, 0, 0, 0), true);
            constraints2.gridwidth = GridBagConstraints.REMAINDER;
            constraints2.fill = GridBagConstraints.HORIZONTAL;
            add(referenceInfoPanel, constraints2);

            // Take delegates to the subclass and then raises the save index. The subclass also
            // receives referenceInfoPanel so it can update it with the new status.
            add(EntryMainHelper.createTextButton("Take", () -> {
                takeNewReference(mainPanel, referenceInfoPanel);
                BreezeProperties.getInstance().increaseSaveIndex();
            }), GridBagHelper.create(0, 4, new Insets(12, 0, 0, 0), false));
        }

        /**
         * Reads the main panel's current selection on every call, so the result may be null when
         * no camera is selected.
         */
        protected Camera getCamera() {
            return mainPanel.getSelectedCamera();
        }

        protected abstract Time getTime();

        public abstract File getReferenceFile();

        public abstract int getReferenceValidTime();

        public abstract boolean getReferenceCaptureChanged();

        public abstract void takeNewReference(EntryMainPanel parent, ReferenceInfoPanel referenceInfoPanel);

        /**
         * Puts the stored delay into the spinner. It shows file details only when the camera is
         * connected, otherwise the not-connected text, and then refreshes the remaining time.
         * Finally it shows the status of the white or dark reference, chosen by the flag.
         */
        public void showEntry(boolean white) {
            timeSpinner.setValue(getTime());

            final Camera camera = getCamera();
            if (Camera.connected(camera)) {
                this.infoPanel.setFile(getReferenceFile());
            } else {
                this.infoPanel.noConnected();
            }

            updateStatus();

            if (white) {
                referenceInfoPanel.update(ReferenceHelper.getReferenceStatus(
                        ReferenceHelper.getWhiteReference(camera)), camera);
            } else {
                referenceInfoPanel.update(ReferenceHelper.getReferenceStatus(
                        ReferenceHelper.getDarkReference(camera)), camera);
            }
        }

        /**
         * Shows "N/A" when no camera is selected or the configured period is zero or less. While
         * TcpManager reports progress, the label keeps its previous text. Otherwise a remaining
         * time of 0 shows "Expired"; any other value is treated as seconds and formatted
         * compactly, so 90 becomes Time.Seconds(90).toCompactNiceString().
         */
        public void updateStatus() {
            final Time time = getTime();
            if (getCamera() != null && time.ms > 0) {
                if (!TcpManager.getInstance().hasProgress()) {
                    final int referenceValidTime = getReferenceValidTime();
                    if (referenceValidTime == 0) {
                        statusLabelField.setValue("Expired");
                    } else {
                        statusLabelField.setValue(new Time.Seconds(referenceValidTime).toCompactNiceString());
                    }
                }
            } else {
                statusLabelField.setValue("N/A");
            }
        }

        /**
         * Disabling hides the spinner, its caption and the status label rather than only greying
         * them out. The file info panel is only disabled, and super.setEnabled is not called, so
         * this panel's own enabled flag is left unchanged.
         */
        @Override
        public void setEnabled(boolean enabled) {
            timeSpinner.setEnabled(enabled);
            timeSpinner.setVisible(enabled);
            label.setEnabled(enabled);
            label.setVisible(enabled);
            statusLabelField.setEnabled(enabled);
            statusLabelField.setVisible(enabled);
            infoPanel.setEnabled(enabled);
        }

        /**
         * Read-only row with the reference date and integration time; both text fields are
         * disabled so the user cannot edit them.
         */
        private static class TimestampedReferenceInfoPanel extends JPanel {
            private final BreezeInputField dateTextField;
            private final BreezeInputField integrationTimeTextField;

            /**
             * A single static formatter shared by all instances, with the pattern year-month-day,
             * then a spaced dash, then 24-hour time with seconds.
             */
            private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");

            public TimestampedReferenceInfoPanel() {
                super(new GridBagLayout());
                setOpaque(false);

                this.dateTextField = new BreezeInputField("Current reference", "", "", BreezeInputFieldHelper.Format.OneRow);
                this.dateTextField.setLabelWidth(250);
                this.dateTextField.getTextField().setEnabled(false);
                add(this.dateTextField, GridBagHelper.create(0, 0, 1.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));

                this.integrationTimeTextField = new BreezeInputField("Int. time", "", "µs", BreezeInputFieldHelper.Format.OneRow);
                this.integrationTimeTextField.setLabelWidth(80);
                this.integrationTimeTextField.setUnitLabelWidth(60);
                this.integrationTimeTextField.getTextField().setPreferredSize(new Dimension(100, 25));
                this.integrationTimeTextField.getTextField().setEnabled(false);
                add(this.integrationTimeTextField, GridBagHelper.create(1, 0, 0.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(0, 22, 0, 0)));
            }

            /**
             * A null or missing file blanks both fields. Otherwise the date comes from the
             * reference date stored in the raw file, and the integration time from the raw
             * header's description data. "N/A" is shown when that data or its integration time is
             * absent.
             */
            public void setFile(File file) {
                if (file != null && file.exists()) {
                    this.dateTextField.setValue(sdf.format(SpectralReference.getReferenceDate(new RawFileImpl(file))));

                    final RawHeader.DescriptionData descriptionData = RawHeader.findByRaw(file).getDescriptionData();
                    if (descriptionData != null && descriptionData.integrationTime != null) {
                        this.integrationTimeTextField.setValue(descriptionData.integrationTime.value);
                    } else {
                        this.integrationTimeTextField.setValue("N/A");
                    }
                } else {
                    this.dateTextField.setValue("");
                    this.integrationTimeTextField.setValue("");
                }
            }

            /**
             * Used instead of setFile when the camera is not connected, so no file is read.
             */
            public void noConnected() {
                this.dateTextField.setValue("Camera not connected");
                this.integrationTimeTextField.setValue("");
            }
        }

        /**
         * White-reference field; changing its period updates the stored white delay and the valid
         * time kept by ReferenceHelper.
         */
        public static class White extends ReferenceDelayInputField {

            public White(MaintenancePanel panel) {
                // The period change is stored in properties and in ReferenceHelper. TcpManager is
                // told that measurement settings changed, and the entry list is repainted so it
                // reflects the new validity.
                super(panel, (time) -> {
                    BreezeProperties.getInstance().setWhiteReferenceDelay(time);
                    ReferenceHelper.setWhiteReferenceValidTime(time);
                    TcpManager.getInstance().measurementSettingsChanged();
                    panel.repaintEntryList();
                });
            }

            @Override
            protected Time getTime() {
                return BreezeProperties.getInstance().getWhiteReferenceDelay();
            }

            @Override
            public File getReferenceFile() {
                return ReferenceHelper.getWhiteReferenceFile(getCamera());
            }

            @Override
            public int getReferenceValidTime() {
                return ReferenceHelper.getWhiteReferenceValidTime(getCamera());
            }

            /**
             * Requires a selected camera, because its id is needed to connect; without one, an
             * information message exception is thrown. ConnectAll also supplies the sample mover,
             * which may be null.
             */
            @Override
            public void takeNewReference(EntryMainPanel parent, ReferenceInfoPanel referenceInfoPanel) {
                final BreezeFrame frame = parent.getFrame();
                if (getCamera() == null) {
                    throw new ErrorHandler.InformationMessageException("No camera selected");
                }
                new ConnectProgressAction.ConnectAll(frame, getCamera().getId(), "Connecting to hardware") {
                    @Override
                    public void afterConnection(BreezeProgress progressManager, final Camera camera, SampleMover mover) {
                        // Cameras with a shutter take the reference here through the quality
                        // dialog. Cameras without one go through ReferenceWizard, which receives
                        // the mover and true.
                        if (camera.hasShutter()) {
                            BreezeProgressDialog.startProgress(frame, new ProgressAction() {
                                @Override
                                public void runAction() throws Exception {
                                    ReferenceHelper.takeReferenceWithQualityDialog(parent, camera, new ReferenceHelper.TakeReferenceAction() {
                                        @Override
                                        public ReferenceStatus take() {
                                            // With a mover, the sample is first moved to the white
                                            // reference position; without one, the capture runs
                                            // where it is.
                                            if (mover != null) {
                                                getProgressManager().setInfoText("Moving to white reference position");
                                                mover.enterWhiteRefState(camera);
                                            }
                                            // A dark reference of type DarkWr is taken before the
                                            // white one, both under the same progress manager. The
                                            // white capture's status is shown in the info panel
                                            // and returned to the quality dialog.
                                            ReferenceHelper.takeDarkReference(getProgressManager(), camera, SpectralReference.ReferenceType.DarkWr);
                                            final ReferenceStatus status = ReferenceHelper.takeWhiteReference(getProgressManager(), camera, mover, true);
                                            referenceInfoPanel.update(status, camera);
                                            return status;
                                        }

                                        @Override
                                        public void clear() {
                                            // Used by the quality dialog to drop the just-taken
                                            // white reference for this camera.
                                            ReferenceHelper.clearCurrentWhiteReference(camera);
                                        }

                                        @Override
                                        public void complete() {
                                            // Runs when the dialog finishes and moves the sample
                                            // back to its return position, if there is a mover.
                                            if (mover != null) {
                                                setInfoText("Moving to return position");
                                                mover.moveToReturnPosition(camera);
                                            }
                                        }
                                    }, ReferenceStatusCustomPanel.ReferenceStatusDialogType.Record);
                                    // Runs after the quality dialog returns, marking the parent as
                                    // changed.
                                    parent.setDirty(true);
                                }
                            }, "Taking white reference");
                        } else {
                            BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction(frame, 0.7) {
                                @Override
                                protected BreezeMainPanel createOpenPanel() {
                                    return new ReferenceWizard(frame, camera, parent, mover, true);
                                }
                            }, "Taking white reference");
                        }
                    }
                };
            }

            @Override
            public boolean getReferenceCaptureChanged() {
                return ReferenceHelper.getWhiteReferenceCaptureChanged(getCamera());
            }
        }

        /**
         * Dark-reference field; it mirrors White but stores the dark delay and valid time.
         */
        public static class Dark extends ReferenceDelayInputField {

            public Dark(MaintenancePanel panel) {
                // Same sequence as White's callback, applied to the dark delay.
                super(panel, (time) -> {
                    BreezeProperties.getInstance().setDarkReferenceDelay(time);
                    ReferenceHelper.setDarkReferenceValidTime(time);
                    TcpManager.getInstance().measurementSettingsChanged();
                    panel.repaintEntryList();
                });
            }

            @Override
            protected Time getTime() {
                return BreezeProperties.getInstance().getDarkReferenceDelay();
            }

            @Override
            public File getReferenceFile() {
                return ReferenceHelper.getDarkReferenceFile(getCamera());
            }

            @Override
            public int getReferenceValidTime() {
                return ReferenceHelper.getDarkReferenceValidTime(getCamera());
            }

            /**
             * Unlike White, this passes the selected camera, which may be null, straight to
             * ConnectCamera without its own check. No sample mover is involved.
             */
            @Override
            public void takeNewReference(EntryMainPanel parent, ReferenceInfoPanel referenceInfoPanel) {
                final BreezeFrame frame = parent.getFrame();
                new ConnectProgressAction.ConnectCamera(frame, getCamera()) {
                    @Override
                    public void afterConnection(BreezeProgress progressManager, Camera camera) {
                        if (camera.hasShutter()) {
                            // For shutter cameras, the capture runs under a cancellable progress
                            // dialog.
                            BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                                @Override
                                public void runAction() {
                                    // After the capture, the dark reference file is read back and
                                    // registered twice with the camera's current integration time:
                                    // as DarkAfter, whose status is shown, and as DarkWr.
                                    ReferenceHelper.takeDarkReference(getProgressManager(), camera);
                                    final File darkReferenceFile = ReferenceHelper.getDarkReferenceFile(camera);
                                    final ReferenceStatus status = ReferenceHelper.setDarkReference(camera, darkReferenceFile, SpectralReference.ReferenceType.DarkAfter, camera.getIntegrationTime());
                                    ReferenceHelper.setDarkReference(camera, darkReferenceFile, SpectralReference.ReferenceType.DarkWr, camera.getIntegrationTime());
                                    referenceInfoPanel.update(status, camera);
                                    parent.setDirty(true);
                                }
                            }, "Taking dark reference");
                        } else {
                            BreezeProgressDialog.startProgressWithCancel(frame, new OpenEntryProgressAction(frame, 0.7) {
                                @Override
                                protected BreezeMainPanel createOpenPanel() {
                                    // Without a shutter, the wizard opens with no mover and false,
                                    // in contrast to White's mover and true.
                                    return new ReferenceWizard(frame, camera, parent, null, false);
                                }
                            }, "Taking dark reference");
                        }
                    }
                };
            }

            @Override
            public boolean getReferenceCaptureChanged() {
                return ReferenceHelper.getDarkReferenceCaptureChanged(getCamera());
            }
        }
    }

    /**
     * Spectral view for the View dialog. Its overrides ignore the camera and measurement arguments
     * and return the references and max signal from the SpectralReferences given to the
     * constructor, so the display does not re-read them from the camera.
     */
    public static class CachedSpectralPanel extends RuntimeSpectralPanel {

        private final SpectralReferences spectralReferences;

        public CachedSpectralPanel(BreezeMainPanel mainPanel, SpectralReferences spectralReferences, Camera camera) {
            super(mainPanel, camera);
            this.spectralReferences = spectralReferences;
        }

        @Override
        protected MaxSignal getMaxSignal(Measurement measurement) {
            // The max signal comes from the cached references, whatever the measurement.
            return this.spectralReferences.getMaxSignal();
        }

        @Override
        protected SpectralReference.DarkReference getDarkReference(Camera camera) {
            return this.spectralReferences.darkReference;
        }

        @Override
        protected SpectralReference.WhiteReference getWhiteReference(Camera camera) {
            return this.spectralReferences.whiteReference;
        }
    }
}
