/*
 * Swing panel for choosing how several cameras record data: merged (scale), parallel, a single
 * camera, or separate files. For merged modes it also offers a realignment algorithm with its
 * parameters and backup and rotate options. The constructor stacks the widgets in one GridBag
 * column, loads their starting values from BreezeProperties and wires listeners. The listeners
 * save changes back to BreezeProperties only when usedFromSettings is true. updateControls shows
 * or hides the realignment widgets from the mode and algorithm, and realignMergedData reads the
 * current widget values to realign one measurement through TcpManager.
 */
package se.telsatia.breeze.frontend.main.settings.hardware;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import lombok.Setter;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * The panel is its own container, so every row is added directly to this GridBagLayout.
 */
public class MultiCameraSettingsPanel extends JPanel {

    private final MultiModeInputField multiModeComboBox;
    private final BreezeTextArea multiModeInfo = new BreezeTextArea(5, false);
    private final BreezeComboBoxInputField<Camera.TransformAlgorithm> multiRealignAlgorithmComboBox = new BreezeComboBoxInputField<>(
            "Realignment algorithm", "", BreezeInputFieldHelper.Format.TwoRows);
    private final BreezeInputField featureDetectionOptions = new BreezeInputField("Alignment parameters", "", "",
            BreezeInputFieldHelper.Format.TwoRows);
    private final BreezeCheckBox backupBeforeRealigning = new BreezeCheckBox(
            "Backup the merged image before re-alignment to the measurement's 'backup' sub folder", true);
    private final BreezeCheckBox rotateLeftAfterRealigning = new BreezeCheckBox(
            "Rotate the merged image left (counter clockwise) after merging", false);
    /**
     * When true, the panel adds a heading, an intro text and an expert-mode checkbox, shows the
     * link panel, writes changes to BreezeProperties and uses the Settings wording in the info
     * text.
     */
    private final Boolean usedFromSettings;
    /**
     * An override set by setMultiCameraMode; while it is non-null, updateControls takes the
     * description from it instead of from the mode it is given.
     */
    private Camera.MultiCameraMode multiCameraMode = null;


    public MultiCameraSettingsPanel(BreezeFrame parentFrame, Boolean usedFromSettings) {
        super(new GridBagLayout());
        this.usedFromSettings = usedFromSettings;
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        JPanel panel = this;

        // Each add uses gridy++, so components stack top to bottom in the order they are added.
        int gridy = 1;
        if (this.usedFromSettings) {
            panel.add(new BreezeLabel("Multi-camera settings", false, 14), getGridBagConstraints(gridy++));
            panel.add(new BreezeSeparator(), getGridBagConstraints(gridy++));
            BreezeLabel topText = new BreezeLabel("With more than one camera, you control how data is recorded, and optionally merged.");
            Font font = topText.getFont();
            topText.setFont(new Font(font.getFontName(), font.getStyle(), 12));
            panel.add(topText, getGridBagConstraints(gridy++));
            // The checkbox starts from isExpertMode, and toggling it calls setExpertMode directly.
            panel.add(new BreezeCheckBox("Disable automatic alignment of camera settings between cameras",
                    BreezeProperties.getInstance().isExpertMode(), BreezeProperties.getInstance()::setExpertMode),
                    getGridBagConstraints(gridy++));
        }

        // This must exist before updatedSelected runs on the next lines, because that method
        // rebuilds this combo and selects in it.
        multiModeComboBox = new MultiModeInputField(parentFrame, usedFromSettings);
        multiModeComboBox.getComboBox().setPreferredSize(new Dimension(200, 26));

        // Builds the item list and selects the stored setting; its mode sets the initial
        // visibility at the end of the constructor.
        Camera.MultiCameraSetting mcm = updatedSelected();
        // The listener is set after the default selection, so that selection does not reach
        // updateControls; the final updateControls call covers it.
        multiModeComboBox.setListener(event -> updateControls(event.mode()));
        BreezeExternalLinkPanel externalMulti = new BreezeExternalLinkPanel(multiModeComboBox, "using-multiple-cameras");
        externalMulti.setVisible(this.usedFromSettings);
        panel.add(externalMulti, getGridBagConstraints(gridy++));

        multiModeInfo.setFontSize(12);
        multiModeInfo.setEditable(false);
        multiModeInfo.setBorder(BorderFactory.createEmptyBorder());
        multiModeInfo.setTextBackground(BreezeTheme.getInstance().getPanelBackground());
        panel.add(multiModeInfo, getGridBagConstraints(gridy++));

        // Only merge-realignment algorithms are offered, and the stored algorithm is preselected.
        for (Camera.TransformAlgorithm algorithm : Camera.TransformAlgorithm.getMergeRealignmentAlgorithms()) {
            multiRealignAlgorithmComboBox.addItem(algorithm);
        }
        Camera.TransformAlgorithm multiAlgorithm = BreezeProperties.getInstance().getMultiCameraRealignAlgorithmForMerge();
        multiRealignAlgorithmComboBox.setSelectedItem(multiAlgorithm);
        // On an algorithm change the choice is saved in settings use, the dependent widgets are
        // shown or hidden again, and the parameter field is reloaded with the new algorithm's
        // stored options and help.
        multiRealignAlgorithmComboBox.setChangedListener(event -> {
            Camera.TransformAlgorithm algorithm = multiRealignAlgorithmComboBox.getSelectedItem();
            if (this.usedFromSettings) {
                BreezeProperties.getInstance().setMultiCameraRealignAlgorithm(algorithm);
            }
            featureDetectionOptions.setVisible(algorithm.hasOptions());
            // updateControls also reads the selected algorithm, so this call also sets the
            // visibility of the backup and rotate checkboxes.
            updateControls(multiModeComboBox.getValue().mode());
            updateAlgorithmOptions(featureDetectionOptions, algorithm);
        });
        panel.add(multiRealignAlgorithmComboBox, getGridBagConstraints(gridy++));
        // Fills the parameter field for the initially selected algorithm before the first edit can
        // happen.
        updateAlgorithmOptions(featureDetectionOptions, multiAlgorithm);
        // Parameter edits are stored against the currently selected algorithm, and only in
        // settings use.
        featureDetectionOptions.addChangeListener(event -> {
            if (this.usedFromSettings) {
                Camera.TransformAlgorithm.setAlgorithmOptions(multiRealignAlgorithmComboBox.getSelectedItem(), event.getText());
            }
        });
        panel.add(featureDetectionOptions, getGridBagConstraints(gridy++));
        panel.add(backupBeforeRealigning, getGridBagConstraints(gridy++));
        panel.add(rotateLeftAfterRealigning, getGridBagConstraints(gridy++));
        backupBeforeRealigning.setSelected(BreezeProperties.getInstance().isMultiCameraBackup());
        if (this.usedFromSettings) {
            backupBeforeRealigning.addActionListener(e -> BreezeProperties.getInstance().setMultiCameraBackup(backupBeforeRealigning.isSelected()));
        }
        // Rotation is kept as a string: any non-empty value means rotate. The listener below
        // writes "Left" or "", the same encoding realignMergedData sends.
        rotateLeftAfterRealigning.setSelected(!BreezeProperties.getInstance().getMultiCameraRotate().isEmpty());
        if (this.usedFromSettings) {
            rotateLeftAfterRealigning.addActionListener(e -> BreezeProperties.getInstance().setMultiCameraRotate(rotateLeftAfterRealigning.isSelected() ? "Left" : ""));
        }

        // Sets the initial info text and visibility from the stored mode.
        updateControls(mcm.mode());
    }

    /**
     * Rebuilds the mode list for the current camera count and reselects the stored setting,
     * returning it. The clear and refill run with rebuilding set, so they send nothing to the
     * backend. The reselection can still run the change listener.
     */
    public Camera.MultiCameraSetting updatedSelected() {
        HardwareRegistry.getInstance().getActiveCamera();
        multiModeComboBox.rebuild();
        return multiModeComboBox.selectDefault();
    }

    /**
     * Every row fills the full width, is anchored top-left and has a 10 pixel top gap.
     */
    private GridBagConstraints getGridBagConstraints(int gridy) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = gridy;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 0, 0, 0);
        return gbc;
    }

    /**
     * Example: Parallel hides the algorithm, parameter, backup and rotate widgets. ScaleDown with
     * algorithm None shows only the algorithm combo. ScaleDown with an algorithm that has options
     * shows all four.
     */
    private void updateControls(Camera.MultiCameraMode mode) {
        String info = Camera.MultiCameraMode.getDescription(multiCameraMode != null ? multiCameraMode : mode);
        // Only scale modes get the extra merge text, and its wording depends on whether the panel
        // is used from Settings.
        if (mode.isScale()) {
            if (usedFromSettings) {
                info += " Data is merged in the order the cameras are listed in Settings.";
                info += "\n\nAfter Recorder saves a measurement, realignment can be used to attempt to adjust the sub images to co-align. In continuous (Play) mode, data is never aligned, corresponding to the realignment algorithm None.";
            } else {
                info += " Data is merged in the order of the first wavelength bands in the images.";
            }
        }
        multiModeInfo.setText(info);
        multiRealignAlgorithmComboBox.setVisible(mode.isScale());

        Camera.TransformAlgorithm multiRealignAlgorithmComboBoxValue = multiRealignAlgorithmComboBox.getSelectedItem();
        featureDetectionOptions.setVisible(mode.isScale() && multiRealignAlgorithmComboBoxValue.hasOptions());

        // Backup and rotate only matter when a real realignment will run, so None hides them.
        boolean showBuCRe = mode.isScale() && multiRealignAlgorithmComboBoxValue != Camera.TransformAlgorithm.None;
        backupBeforeRealigning.setVisible(showBuCRe);
        rotateLeftAfterRealigning.setVisible(showBuCRe);
    }

    private static void updateAlgorithmOptions(BreezeInputField featureDetectionOptions, Camera.TransformAlgorithm algorithm) {
        featureDetectionOptions.setText(Camera.TransformAlgorithm.getAlgorithmOptions(algorithm));
        featureDetectionOptions.setUsage("<html>" + Camera.TransformAlgorithm.getAlgorithmOptionsHelpString(algorithm) + "</html>");
        featureDetectionOptions.reFormat();
    }

    /**
     * No ScaleUp entry exists in the list, so ScaleUp is shown as the ScaleDown entry. Visibility
     * is still computed from the given mode, and the description comes from the override. setValue
     * can run the combo's change listener, which may send the mode to the backend.
     */
    public void setMultiCameraMode(Camera.MultiCameraMode multiCameraMode) {
        this.multiCameraMode = multiCameraMode;
        Camera.MultiCameraSetting mcm = this.multiCameraMode == Camera.MultiCameraMode.ScaleUp ? new Camera.MultiCameraSetting(Camera.MultiCameraMode.ScaleDown, 0) : this.multiCameraMode.toSetting();
        multiModeComboBox.setValue(mcm);
        updateControls(this.multiCameraMode);
    }

    /**
     * Trigger camera alignment in backend, then thumbnail cache cleaning in frontend.
     *
     * @param progressMgr Progress manager used while realigning.
     * @param m           The measurement to realign
     * @return Exception or null.
     */
    public TcpManager.CommandErrorException realignMergedData(BreezeProgressManager progressMgr, Measurement m) {
        try {
            // The algorithm comes from the combo, not from BreezeProperties, so choices made
            // outside Settings apply here too.
            Camera.TransformAlgorithm realignAlgorithm = multiRealignAlgorithmComboBox.getValue();
            // With None nothing is sent and the method returns null.
            if (!realignAlgorithm.equals(Camera.TransformAlgorithm.None)) {
                TcpManager.getInstance().transformData(progressMgr, List.of(m), realignAlgorithm, backupBeforeRealigning.isSelected(), featureDetectionOptions.getValue(),
                        rotateLeftAfterRealigning.isSelected() ? "Left" : "");
                // The measurement's cached thumbnails are dropped after its data has been
                // transformed.
                ThumbnailManager.deleteAndRemoveMeasurementImagesFromCache(List.of(m));
            }
        } catch (TcpManager.CommandErrorException commandErrorException) {
            // Command errors are returned to the caller instead of thrown; other exceptions still
            // propagate.
            return commandErrorException;
        }
        return null;
    }

    /**
     * Lombok generates setters for both fields; the panel uses setListener to receive mode
     * changes.
     */
    @Setter
    public static class MultiModeInputField extends BreezeComboBoxInputField<Camera.MultiCameraSetting> {
        private boolean rebuilding = false; //make sure some listener events only happen when user chooses or we change selection, not in rebuild.
        private ModeListener listener;

        public MultiModeInputField(BreezeFrame parentFrame, Boolean usedFromSettings) {
            super("Multi-camera");
            setFormat(BreezeInputFieldHelper.Format.OneRow);
            setLabelFontSize(12);
            setLabelWidth(80);
            rebuild();
            setRenderer(new MaintenancePanel.MultiCameraListCellRenderer());
            getComboBox().setName("recordMode");
            setChangedListener(c -> {
                // Items that are not settings, and any events during rebuild, are ignored.
                if (c instanceof Camera.MultiCameraSetting mcm && !rebuilding) {

                    Camera.MultiCameraMode mcmm = mcm.mode();
                    Camera camera2 = HardwareRegistry.getInstance().getSecondCamera();
                    // The backend is told only when a second camera is connected. Single modes
                    // also send the index of the chosen camera.
                    if (camera2 != null && camera2.isConnected()) {
                        if (mcmm.isSingle()) {
                            TcpManager.getInstance().setProperty("MultiCameraMode", mcmm.name(), mcm.index());
                        } else {
                            TcpManager.getInstance().setProperty("MultiCameraMode", mcmm.name());
                        }
                    }

                    if (usedFromSettings) {
                        BreezeProperties.getInstance().setMultiCameraSetting(mcm);
                    }

                    /* Warn if merged data was selected */
                    if (!WorkspaceManager.GUITEST && mcmm.isScale() && Camera.isHySpexOrTest(camera2)) {
                        BreezeOptionDialog.showDialog(parentFrame, AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                                .setColor(BreezeType.Project.getColor())
                                .setTitle("Warning - Merge")
                                .setText("While image alignment techniques can merge spectral data cubes, this approach sacrifices spectral fidelity in each pixel.\n" +
                                        "\n" +
                                        "These methods rely on automatic timepoint detection for image coregistration, which can especially struggle with non-flat scenes.\n" +
                                        "\n" +
                                        "To compensate for misalignment, the process adjusts the spectra, potentially distorting the very data you are trying to capture.\n" +
                                        "\n" +
                                        "For high-fidelity spectral information, separate, unmerged cubes are recommended."));
                    }

                    // The listener runs last, after the backend and the stored setting have been
                    // updated.
                    if (listener != null) {
                        listener.onChange(mcm);
                    }
                }
            });
        }

        /**
         * Counts the Single entries and compares the count with the configured camera count.
         * Example: 2 Single entries with 3 cameras configured returns true.
         */
        public boolean needRebuild() {
            int cameras = 0;
            BreezeComboBox combo = getComboBox();
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (combo.getItemAt(i) instanceof Camera.MultiCameraSetting mcs && mcs.mode() == Camera.MultiCameraMode.Single) {
                    cameras++;
                }
            }
            if (cameras != BreezeProperties.getInstance().getNumberOfCameras()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * The order is fixed: ScaleDown, Parallel, a separator, one Single entry per camera
         * indexed from 0, a separator, then SeparateFiles. With zero cameras both separators are
         * still added.
         */
        public void rebuild() {
            rebuilding = true;
            removeAllItems();
            addItem(new Camera.MultiCameraSetting(Camera.MultiCameraMode.ScaleDown, 0));
            addItem(new Camera.MultiCameraSetting(Camera.MultiCameraMode.Parallel, 0));
            addSeparator();
            for (int i = 0; i < BreezeProperties.getInstance().getNumberOfCameras(); i++) {
                addItem(new Camera.MultiCameraSetting(Camera.MultiCameraMode.Single, i));
            }
            addSeparator();
            addItem(new Camera.MultiCameraSetting(Camera.MultiCameraMode.SeparateFiles, 0));
            rebuilding = false;
        }

        public Camera.MultiCameraSetting selectDefault() {
            Camera.MultiCameraSetting setting = BreezeProperties.getInstance().getMultiCameraSetting();
            // The comparison is by reference, so an equal but distinct object still leads to
            // setSelectedItem.
            if (getSelectedItem() != setting) {
                setSelectedItem(setting);
            }
            return setting;
        }

        /**
         * Called with the newly chosen setting after a user or programmatic selection, never
         * during rebuild.
         */
        public interface ModeListener {
            void onChange(Camera.MultiCameraSetting setting);
        }
    }
}
