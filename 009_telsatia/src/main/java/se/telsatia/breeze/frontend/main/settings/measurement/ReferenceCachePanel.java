/*
 * Shows and manages the cached dark and white spectral references for the camera selected in the
 * maintenance panel. The outer panel keeps two ReferenceDelayInputField rows created elsewhere and
 * builds a button row for viewing, importing and clearing references; each button first connects
 * the camera through ConnectProgressAction and then works inside a progress or option dialog. A
 * 500 ms Swing timer, started by showEntry and stopped by leaveEntry, polls both rows so their
 * remaining validity time stays current. Each row pairs a time spinner, whose callback stores the
 * validity period and passes it to ReferenceHelper and TcpManager, with an info panel showing the
 * current reference file's date and integration time. CachedSpectralPanel feeds a loaded
 * SpectralReferences set into the runtime spectral view.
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
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;

public class ReferenceCachePanel extends JPanel {
    /**
     * The two rows are not added to this panel's layout here; this panel only calls showEntry and
     * updateStatus on them.
     */
    private final ReferenceDelayInputField whiteRefDelayInputField;
    private final ReferenceDelayInputField darkRefDelayInputField;
    /**
     * Repeating Swing timer that fires on the event thread. It runs only between showEntry and
     * leaveEntry.
     */
    private final Timer timer;

    public ReferenceCachePanel(MaintenancePanel mainPanel, ReferenceDelayInputField whiteRefDelayInputField, ReferenceDelayInputField darkRefDelayInputField) {
        super(new GridBagLayout());
        // The timer is created stopped, so building the panel does not start polling until
        // showEntry is called.
        timer = new Timer(500, e -> updateStatus());
        this.setOpaque(false);

        this.whiteRefDelayInputField = whiteRefDelayInputField;
        this.darkRefDelayInputField = darkRefDelayInputField;

        // View, Import and Clear reference buttons row
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        // View connects the selected camera, reloads the hardware side panel and refreshes both
        // rows. It then loads the references under a progress dialog and shows them in a read-only
        // information dialog.
        buttonPanel.add(EntryMainHelper.createTextButton("View", () -> {
            BreezeFrame frame = mainPanel.getFrame();
            new ConnectProgressAction.ConnectCamera(frame, mainPanel.getSelectedCamera()) {
                @Override
                public void afterConnection(BreezeProgress progress, Camera camera) {
                    mainPanel.reloadHardwareSidePanel();
                    // Refreshing here lets the rows show the connected camera's files instead of
                    // the "Camera not connected" text.
                    updateFiles();
                    BreezeProgressDialog.startProgress(frame, new ProgressAction() {
                        @Override
                        public void runAction() {
                            // The references are built inside runAction, so any loading time is
                            // spent under the "Loading references" progress dialog.
                            final SpectralReferences spectralReferences =
                                new SpectralReferences(camera);
                            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                                .createConfig()
                                .setColor(mainPanel.getPageColor())
                                .setOkButtonText("Close")
                                .setTitle(ReferenceHelper.getReferenceTitle(camera))
                                .setText("")
                                .setCustomPanel(
                                    new ViewPanelCustomPanel(
                                        new CachedSpectralPanel(mainPanel,
                                            spectralReferences,
                                            camera),
                                        spectralReferences,
                                        0.8)));
                        }
                    }, "Loading references");
                }
            };
        }), GridBagHelper.create(buttonPanel.getComponentCount(), new Insets(0, 12, 0, 0), false));

        // The column index is the current component count, so each button lands in the next free
        // column: View at 0, Import at 1, Clear at 2.
        buttonPanel.add(EntryMainHelper.createTextButton("Import", "import", () -> {
            BreezeFrame frame = mainPanel.getFrame();
            new ConnectProgressAction.ConnectCamera(frame, mainPanel.getSelectedCamera()) {
                @Override
                public void afterConnection(BreezeProgress progress, Camera camera) {
                    updateFiles();
                    // The confirm dialog hosts an ImportReferencePanel; the import itself only
                    // starts when the dialog's action listener fires.
                    BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                        .createConfig()
                        .setColor(mainPanel.getPageColor())
                        .setTitle("Import references to " + Camera.getCameraTypeName(camera))
                        .setCustomPanel(new ImportReferencePanel(mainPanel, camera))
                        .setActionListener(e -> {
                            // The import runs in a cancellable progress dialog and reports through
                            // this action's progress manager.
                            BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                                @Override
                                public void runAction() {
                                    ((ImportReferencePanel) e
                                        .getBreezeCustomPanel())
                                        .doImportIntoRuntime(this.getProgressManager(),
                                            camera);
                                    // After the import the main panel is marked dirty and the save
                                    // index in BreezeProperties is increased.
                                    mainPanel.setDirty(true);
                                    BreezeProperties.getInstance().increaseSaveIndex();
                                }
                            }, "Importing reference(s)");
                        }));
                }
            };
        }), GridBagHelper.create(buttonPanel.getComponentCount(), new Insets(0, 12, 0, 0), false));

        // The Clear button is kept in a local variable so its icon can be set before it is added.
        BreezeButton button = EntryMainHelper.createTextButton("Clear", "clear", () -> {
            new ConnectProgressAction.ConnectCamera(mainPanel.getFrame(), mainPanel.getSelectedCamera()) {
                @Override
                public void afterConnection(BreezeProgress progress, Camera camera) {
                    BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                        .createConfig()
                        .setColor(BreezeType.Workflow.getColor())
                        .setTitle("Clear all references for " + Camera.getCameraTypeName(camera))
                        .setCustomPanel(new ClearReferenceCustomPanel(camera))
                        .setActionListener(e -> {
                            // The dialog result is the ClearType picked in
                            // ClearReferenceCustomPanel; Both clears dark first, then white.
                            ClearReferenceCustomPanel.ClearType clearType = (ClearReferenceCustomPanel.ClearType) e.result();
                            switch (clearType) {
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
                            // Refreshing after the clear lets the rows show the state of the
                            // reference files that remain.
                            updateFiles();
                            BreezeProperties.getInstance().increaseSaveIndex();
                        }));
                }
            };
        });
        button.setResourceIcon("material/open_in_new");
        button.scaleIcon(0.75f);
        button.setIconLocation(BreezeButton.IconLocation.RIGHT);
        // Unlike View and Import, the last button is created with true as its final GridBagHelper
        // argument.
        buttonPanel.add(button, GridBagHelper.create(buttonPanel.getComponentCount(), new Insets(0, 12, 0, 0), true));
        // The button row is added with a 12 pixel top inset.
        InputFieldHelper.addPanel(this, buttonPanel, true, new Insets(12, 0, 0, 0));
    }

    /**
     * Refreshes both rows fully, then starts polling. Call leaveEntry when the panel is left, or
     * the timer keeps firing.
     */
    public void showEntry() {
        updateFiles();
        timer.start();
    }

    /**
     * Full refresh: spinner values, file info and status. The timer calls only updateStatus, which
     * is cheaper.
     */
    private void updateFiles() {
        darkRefDelayInputField.showEntry();
        whiteRefDelayInputField.showEntry();
    }

    private void updateStatus() {
        darkRefDelayInputField.updateStatus();
        whiteRefDelayInputField.updateStatus();
    }

    /**
     * Stops the polling started by showEntry.
     */
    public void leaveEntry() {
        timer.stop();
    }

    /**
     * One settings row for a single reference kind. Subclasses supply the stored validity period,
     * the reference file, the remaining valid time and the take action. The base class builds the
     * layout and the show and refresh logic.
     */
    public abstract static class ReferenceDelayInputField extends JPanel {
        @Getter
        private final BreezeTimeSpinner timeSpinner;
        /**
         * Shows the remaining validity time, or "N/A".
         */
        private final BreezeLabelField statusLabelField = new BreezeLabelField("", 0, "Value", 100);
        private final ReferenceInfoPanel infoPanel;
        private final MaintenancePanel mainPanel;
        private final BreezeLabel label;

        /**
         * A private constructor, so only the nested White and Dark classes can extend this row.
         * The callback receives each new spinner time.
         */
        private ReferenceDelayInputField(MaintenancePanel mainPanel, BreezeTimeSpinner.TimeChangedCallback callback) {
            super(new GridBagLayout());

            this.mainPanel = mainPanel;

            this.timeSpinner = new BreezeTimeSpinner(callback);
            timeSpinner.setHourLabelWidth(55);

            this.label = new BreezeLabel("Reference validity period", false, 14);
            this.label.setPreferredSize(new Dimension(260, 30));

            this.add(label, GridBagHelper.create(0, 0, new Insets(0, 0, 0, 0), false));
            this.add(timeSpinner, GridBagHelper.create(0, 1, new Insets(0, 0, 0, 0), false));

            GridBagConstraints bag =
                GridBagHelper.create(0, 2, new Insets(12, 0, 0, 0), true);
            // The info panel spans the remaining columns and stretches horizontally across the
            // row.
            bag.gridwidth = GridBagConstraints.REMAINDER;
            bag.fill = GridBagConstraints.HORIZONTAL;
            this.add(infoPanel = new ReferenceInfoPanel(), bag);

            // The status value label gets an opaque background and a fixed centred width so it
            // reads as a box.
            BreezeLabel valueLabel = statusLabelField.getValueLabel();
            statusLabelField.setToolTipText("Remaining time until the reference expires");
            valueLabel.setOpaque(true);
            valueLabel.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
            valueLabel.setPreferredSize(new Dimension(110, 30));
            valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
            bag = GridBagHelper.create(1, 1, new Insets(0, 22, 0, 0), false);
            bag.anchor = GridBagConstraints.WEST;
            add(statusLabelField, bag);

            // The save index is increased once takeNewReference returns.
            this.add(EntryMainHelper.createTextButton("Take", () -> {
                takeNewReference(mainPanel);
                BreezeProperties.getInstance().increaseSaveIndex();
            }), GridBagHelper.create(0, 3, new Insets(12, 0, 0, 0), false));
        }

        /**
         * The camera is read from the main panel on every call, so a camera change is picked up
         * without rebuilding the row.
         */
        protected Camera getCamera() {
            return mainPanel.getSelectedCamera();
        }

        protected abstract Time getTime();

        public abstract File getReferenceFile();

        public abstract int getReferenceValidTime();

        public abstract void takeNewReference(EntryMainPanel mainPanel);

        /**
         * Sets the spinner to the stored period. Then it shows file details only when the camera
         * is connected, otherwise a notice, and finally refreshes the status.
         */
        public void showEntry() {
            timeSpinner.setValue(getTime());
            if (Camera.connected(getCamera())) {
                infoPanel.setFile(getReferenceFile());
            } else {
                infoPanel.noConnected();
            }
            updateStatus();
        }

        /**
         * Shows "N/A" when no camera is selected or the period is zero or negative. While
         * TcpManager reports progress, the previous text is left unchanged. Otherwise the seconds
         * from getReferenceValidTime are formatted: a value of 90 becomes Time.Seconds(90) in
         * compact form.
         */
        public void updateStatus() {
            Time time = getTime();
            if (getCamera() == null || time.ms <= 0) {
                statusLabelField.setValue("N/A");
            } else if (!TcpManager.getInstance().hasProgress()) {
                int referenceValidTime = getReferenceValidTime();
                statusLabelField.setValue(new Time.Seconds(referenceValidTime).toCompactNiceString());
            }
        }

        /**
         * Disabling hides the spinner, label and status as well as disabling them. The info panel
         * is only disabled and stays visible, and the Take button is not touched.
         */
        @Override
        public void setEnabled(boolean enabled) {
            timeSpinner.setEnabled(enabled);
            this.timeSpinner.setVisible(enabled);
            this.label.setEnabled(enabled);
            this.label.setVisible(enabled);
            this.statusLabelField.setEnabled(enabled);
            this.statusLabelField.setVisible(enabled);
            this.infoPanel.setEnabled(enabled);
        }

        /**
         * Read-only pair of fields showing when the current reference was taken and its
         * integration time.
         */
        private static class ReferenceInfoPanel extends JPanel {
            private final BreezeInputField dateTextField;
            private final BreezeInputField integrationTimeTextField;

            /**
             * Date pattern used for the reference timestamp, with date and time separated by " -
             * ".
             */
            private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");

            public ReferenceInfoPanel() {
                super(new GridBagLayout());
                this.setOpaque(false);

                dateTextField = new BreezeInputField("Current reference",
                    "",
                    "",
                    BreezeInputFieldHelper.Format.OneRow);
                dateTextField.setLabelWidth(250);
                dateTextField.getTextField().setEnabled(false);
                add(dateTextField, GridBagHelper.create(0, 0, 1.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0)));

                integrationTimeTextField = new BreezeInputField("Int. time",
                    "",
                    "µs",
                    BreezeInputFieldHelper.Format.OneRow);
                integrationTimeTextField.setLabelWidth(80);
                integrationTimeTextField.setUnitLabelWidth(60);
                integrationTimeTextField
                    .getTextField()
                    .setPreferredSize(new Dimension(100, 25));
                integrationTimeTextField.getTextField().setEnabled(false);
                add(integrationTimeTextField, GridBagHelper.create(1, 0, 0.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(0, 22, 0, 0)));
            }

            /**
             * A null or missing file blanks both fields. Otherwise the date comes from the raw
             * file and the integration time from its header description, or "N/A" when the header
             * has none.
             */
            public void setFile(File file) {
                if (file != null && file.exists()) {
                    dateTextField.setValue(sdf.format(SpectralReference.getReferenceDate(new RawFileImpl(file))));
                    RawHeader.DescriptionData descriptionData =
                        RawHeader.findByRaw(file).getDescriptionData();
                    if (descriptionData != null && descriptionData.integrationTime != null) {
                        integrationTimeTextField.setValue(descriptionData.integrationTime.value);
                    } else {
                        integrationTimeTextField.setValue("N/A");
                    }
                } else {
                    dateTextField.setValue("");
                    integrationTimeTextField.setValue("");
                }
            }

            /**
             * Used when the camera is not connected: the notice goes in the date field and the
             * integration time is blanked.
             */
            public void noConnected() {
                dateTextField.setValue("Camera not connected");
                integrationTimeTextField.setValue("");
            }
        }

        /**
         * Row for the white reference validity period and the action that takes a white reference.
         */
        public static class White extends ReferenceDelayInputField {
            public White(MaintenancePanel mainPanel) {
                // On each spinner change the period is saved in the properties, passed to
                // ReferenceHelper and announced to TcpManager, and then the entry list is
                // repainted.
                super(mainPanel, time -> {
                    BreezeProperties.getInstance().setWhiteReferenceDelay(time);
                    ReferenceHelper.setWhiteReferenceValidTime(time);
                    TcpManager.getInstance().measurementSettingsChanged();
                    mainPanel.repaintEntryList();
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
             * Stops with an information message when no camera is selected, before
             * getCamera().getId() is used below. It then connects both the camera and the sample
             * mover.
             */
            @Override
            public void takeNewReference(EntryMainPanel mainPanel) {
                BreezeFrame frame = mainPanel.getFrame();
                if (getCamera() == null) {
                    throw new ErrorHandler.InformationMessageException("No camera selected");
                }
                new ConnectProgressAction.ConnectAll(frame, getCamera().getId(), "Connecting to hardware") {
                    @Override
                    public void afterConnection(BreezeProgress progress, Camera camera, SampleMover mover) {
                        // Cameras with a shutter take the reference automatically under a progress
                        // dialog with a quality check. Those without one open a ReferenceWizard
                        // instead.
                        if (camera.hasShutter()) {
                            BreezeProgressDialog.startProgress(frame, new ProgressAction() {
                                @Override
                                public void runAction() throws Exception {
                                    ReferenceHelper.takeReferenceWithQualityDialog(mainPanel,
                                        camera,
                                        new ReferenceHelper.TakeReferenceAction() {
                                            @Override
                                            public ReferenceStatus take() {
                                                // The mover may be null; when present it is put into
                                                // its white-reference state before anything is
                                                // recorded.
                                                if (mover != null) {
                                                    mover.enterWhiteRefState(camera);
                                                }

                                                // A fresh dark reference is taken first, and the
                                                // returned status is the white reference's.
                                                ReferenceHelper.takeDarkReference(getProgressManager(), camera);
                                                return ReferenceHelper.takeWhiteReference(getProgressManager(),
                                                    camera,
                                                    mover,
                                                    true);
                                            }

                                            @Override
                                            public void clear() {
                                                // Only the current white reference is cleared; the
                                                // dark reference taken in take() is kept.
                                                ReferenceHelper.clearCurrentWhiteReference(camera);
                                            }

                                            @Override
                                            public void complete() {
                                                // After completion the mover, if any, goes back to
                                                // its return position while the info text says so.
                                                if (mover != null) {
                                                    setInfoText("Moving to return position");
                                                    mover.moveToReturnPosition(camera);
                                                }
                                            }
                                        }, ReferenceStatusCustomPanel.ReferenceStatusDialogType.Record);
                                    mainPanel.setDirty(true);
                                }
                            }, "Taking white reference");
                        } else {
                            // Without a shutter the wizard is opened with the mover and true. Dark
                            // passes null and false here.
                            BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction(frame, 0.7) {
                                @Override
                                protected BreezeMainPanel createOpenPanel() {
                                    return new ReferenceWizard(frame,
                                        camera,
                                        mainPanel,
                                        mover,
                                        true);
                                }
                            }, "Taking white reference");
                        }
                    }
                };
            }
        }

        /**
         * Row for the dark reference validity period and the action that takes a dark reference.
         */
        public static class Dark extends ReferenceDelayInputField {
            public Dark(MaintenancePanel mainPanel) {
                // Same order as White: save the period, pass it to ReferenceHelper, notify
                // TcpManager, repaint the entry list.
                super(mainPanel, time -> {
                    BreezeProperties.getInstance().setDarkReferenceDelay(time);
                    ReferenceHelper.setDarkReferenceValidTime(time);
                    TcpManager.getInstance().measurementSettingsChanged();
                    mainPanel.repaintEntryList();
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

            @Override
            public void takeNewReference(EntryMainPanel parent) {
                BreezeFrame frame = parent.getFrame();
                new ConnectProgressAction.ConnectCamera(frame, getCamera()) {
                    @Override
                    public void afterConnection(BreezeProgress progress, Camera camera) {
                        // With a shutter the dark reference is taken directly in a cancellable
                        // progress dialog. Without one, a ReferenceWizard opens without a mover.
                        if (camera.hasShutter()) {
                            BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                                @Override
                                public void runAction() {
                                    ReferenceHelper.takeDarkReference(getProgressManager(), camera);
                                    parent.setDirty(true);
                                }
                            }, "Taking dark reference");
                        } else {
                            BreezeProgressDialog.startProgressWithCancel(frame, new OpenEntryProgressAction(frame, 0.7) {
                                @Override
                                protected BreezeMainPanel createOpenPanel() {
                                    return new ReferenceWizard(frame,
                                        camera,
                                        parent,
                                        null,
                                        false);
                                }
                            }, "Taking dark reference");
                        }
                    }
                };
            }
        }
    }

    /**
     * Runtime spectral view whose dark, white and max-signal sources come from a preloaded
     * SpectralReferences set instead of the base class's.
     */
    public static class CachedSpectralPanel extends RuntimeSpectralPanel {
        private final SpectralReferences spectralReferences;

        public CachedSpectralPanel(BreezeMainPanel mainPanel, SpectralReferences spectralReferences, Camera camera) {
            super(mainPanel, camera);
            this.spectralReferences = spectralReferences;
        }

        @Override
        protected MaxSignal getMaxSignal(Measurement m) {
            return spectralReferences.getMaxSignal();
        }

        @Override
        protected SpectralReference.DarkReference getDarkReference(Camera camera) {
            return spectralReferences.darkReference;
        }

        @Override
        protected SpectralReference.WhiteReference getWhiteReference(Camera camera) {
            return spectralReferences.whiteReference;
        }
    }
}
