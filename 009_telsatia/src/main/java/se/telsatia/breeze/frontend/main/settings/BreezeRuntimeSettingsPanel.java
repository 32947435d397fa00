/*
 * Builds the Runtime settings view, where the user picks a local or remote Runtime, sets its TCP
 * ports and tunes prediction settings. Most controls save to the BreezeProperties singleton on
 * every change, so there is no separate save step. The prediction fields are different: they read
 * and write named properties through TcpManager. showEntry loads the stored host and location into
 * the controls, then updateControls enables or hides the location-specific parts. The nested
 * PredictionSettingsPanel fetches its values from TcpManager only while it is expanded, both when
 * the view is shown and each time it is expanded again.
 */
package se.telsatia.breeze.frontend.main.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * Stacks three sections in its own GridBagLayout: location, TCP ports and prediction. The
 * ConnectCallback methods have empty bodies, so camera connection events do not change this view.
 */
public class BreezeRuntimeSettingsPanel extends AbstractViewPanel implements MaintenancePanel.ConnectCallback {

    private final BreezeRadioButton localRadioButton;
    private final BreezeRadioButton remoteRadioButton;

    private final BreezeCheckBox showTerminalWindow;

    /**
     * Holds the host field and its note. updateControls hides it whenever the local button is
     * selected.
     */
    private final JPanel remotePanel = new JPanel(new GridBagLayout());
    private final BreezeInputField hostInputField;

    private final PredictionSettingsPanel predictionSettingsPanel;

    public BreezeRuntimeSettingsPanel(final MaintenancePanel mainPanel) {
        super(mainPanel);

        setLayout(new GridBagLayout());

        final JPanel mainMaintenancePanel = new JPanel(new GridBagLayout());
        mainMaintenancePanel.setOpaque(false);

        // Incremented after each add, so every component gets its own grid row. The one-argument
        // createGridBagConstraints gives row 0 no top gap and every later row a 10-pixel gap.
        int row = 0;
        mainMaintenancePanel.add(new BreezeLabel("Runtime settings",true,14), createGridBagConstraints(row++));
        mainMaintenancePanel.add(new BreezeSeparator(), createGridBagConstraints(row++));
        mainMaintenancePanel.add(new BreezeExternalLinkPanel(new BreezeLabel(
                "The Runtime connects to cameras and other hardware, and performs predictions and other calculations.",false,14),
                "settings"), createGridBagConstraints(row++,0,0));
        mainMaintenancePanel.add(new BreezeLabel("Runtime location:",false,14), createGridBagConstraints(row++,12,0));
        // The group makes the two buttons mutually exclusive. Both buttons share one listener that
        // acts only on SELECTED events, so a switch saves the location once rather than twice.
        final ButtonGroup group = new ButtonGroup();
        localRadioButton = new BreezeRadioButton("Local on this computer",14,group,true, null);
        localRadioButton.addItemListener(this::radioButtonStateChanged);
        mainMaintenancePanel.add(localRadioButton, createGridBagConstraints(row++));
        // Starts from the stored flag, and the method reference writes each toggle back to the
        // properties.
        showTerminalWindow = new BreezeCheckBox("When Runtime starts, display the Runtime log in a terminal window",
            BreezeProperties.getInstance().showTerminalWindow(), BreezeProperties.getInstance()::setShowTerminalWindow);
        mainMaintenancePanel.add(showTerminalWindow, createGridBagConstraints(row++,12,24));

        mainMaintenancePanel.add(new BreezeLabel("Export the current workspace, including settings " +
                "and prepared Runtime workflows, for use on another computer.",false,14), createGridBagConstraints(row++,12,24));
        // The lambda passes mainPanel into the export routine when the button is clicked.
        final BreezeButton exportRuntimeWorkspace = EntryMainHelper.createTextButton("Export Runtime workspace",
            () -> PPExportBreezeRuntime.exportRuntimeWorkspace(mainPanel));
        exportRuntimeWorkspace.setPreferredSize(new Dimension(200,30));
        mainMaintenancePanel.add(exportRuntimeWorkspace, createGridBagConstraints(row++,12,24));

        remoteRadioButton = new BreezeRadioButton("Remote computer (advanced)",14,group,false, null);
        remoteRadioButton.addItemListener(this::radioButtonStateChanged);
        mainMaintenancePanel.add(remoteRadioButton, createGridBagConstraints(row++, 12,0));

        final BreezeTheme theme = BreezeTheme.getInstance();
        localRadioButton.setForeground(theme.getLabelForeground());
        remoteRadioButton.setForeground(theme.getLabelForeground());

        remotePanel.setOpaque(false);
        hostInputField = new BreezeInputField();
        hostInputField.setDescription("Remote Runtime address");
        hostInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        hostInputField.setUnit("");
        // Saves the host text on every change event, so the stored host follows the field without
        // a separate save action.
        hostInputField.addChangeListener(ev -> BreezeProperties.getInstance().setBreezeRuntimeHost(ev.getText()));
        // remotePanel has its own grid, independent of the row counter. The host field goes in row
        // 0 and the note in row 1, and fill BOTH lets the field stretch to the panel width.
        GridBagConstraints gbc = createGridBagConstraints(0, 6, 24);
        gbc.fill = GridBagConstraints.BOTH;
        remotePanel.add(hostInputField, gbc);

        remotePanel.add(new BreezeLabel("Note that Breeze Runtime must be running on the remote computer" +
            " before Breeze can connect to it",false,14), createGridBagConstraints(1,12,24));

        mainMaintenancePanel.add(remotePanel, createGridBagConstraints(row++));

        // Rows in this outer panel come from getComponentCount, so the order of these add calls
        // sets the vertical order of the three sections.
        add(mainMaintenancePanel, createMainPanelGridBagConstraints());

        final CollapsePanel tcpSettings = new CollapsePanel();
        add(tcpSettings, createMainPanelGridBagConstraints());
        tcpSettings.setTitle("Runtime TCP ports");
        // Each port field starts at the stored value and writes ev.getValueInt back to the
        // properties on change.
        tcpSettings.addPanel(new BreezeInputField.Number("Command port",
                BreezeProperties.getInstance().getCommandPort(), "",
                ev -> BreezeProperties.getInstance().setCommandPort(ev.getValueInt())));
        tcpSettings.addPanel(new BreezeInputField.Number("Event port",
                BreezeProperties.getInstance().getEventPort(), "",
                ev -> BreezeProperties.getInstance().setEventPort(ev.getValueInt())));
        tcpSettings.addPanel(new BreezeInputField.Number("First data stream port",
                BreezeProperties.getInstance().getDataStreamPort(), "",
                ev -> BreezeProperties.getInstance().setStreamPort(ev.getValueInt())));
        // Opens the ports section expanded instead of collapsed.
        tcpSettings.setCollapsed(false);

        // weighty 1 lets the last section take all spare height, and NORTHWEST keeps its content
        // at the top. Together they keep the three sections packed at the top of the view.
        GridBagConstraints gbcBottomPanel = createMainPanelGridBagConstraints();
        gbcBottomPanel.anchor = GridBagConstraints.NORTHWEST;
        gbcBottomPanel.weighty = 1;
        add(predictionSettingsPanel = new PredictionSettingsPanel(), gbcBottomPanel);
    }

    /**
     * The row equals the number of children already added, so the first section gets row 0, the
     * ports panel row 1 and the prediction panel row 2. Call it before the matching add, as the
     * argument order in add(x, createMainPanelGridBagConstraints()) does.
     */
    private GridBagConstraints createMainPanelGridBagConstraints() {
        final GridBagConstraints gbc = GridBagHelper.createLeft(getComponentCount(), new Insets(12,0,0,0));
        gbc.fill = GridBagConstraints.HORIZONTAL;
        return gbc;
    }

    /**
     * For example, row 0 gives insets (0,0,0,0) and row 3 gives insets (10,0,0,0).
     */
    private GridBagConstraints createGridBagConstraints(int row) {
        return createGridBagConstraints(row, row > 0 ? 10 : 0, 0);
    }

    /**
     * weightx 1 stretches the single column across the width, and the WEST anchor keeps each
     * component left-aligned in it.
     */
    private GridBagConstraints createGridBagConstraints(int row, int topInsets, int leftInsets) {

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(topInsets,leftInsets,0,0);
        return gbc;
    }

    @Override
    public String getType() {
        return "Runtime";
    }

    @Override
    public void showEntry(final Object obj, final Object workspace) {
        hostInputField.setValue(BreezeProperties.getInstance().getBreezeRuntimeHost());

        if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
            localRadioButton.setSelected(true);
        } else {
            remoteRadioButton.setSelected(true);
        }
        updateControls();

        predictionSettingsPanel.showEntry();
    }

    @Override
    public void updateFromCamera(final Camera guiCamera, final boolean createSampleTableViewSchedulers) {

    }

    @Override
    public void setBgColor(final Color bg) {
        super.setBgColor(bg);
    }

    @Override
    public void afterConnection(final Camera camera) {
    }

    /**
     * For example, choosing Remote fires SELECTED from remoteRadioButton, which stores local as
     * false. The DESELECTED event from localRadioButton is ignored.
     */
    private void radioButtonStateChanged(ItemEvent ev) {
        if (ev.getStateChange() == ItemEvent.SELECTED) {
            BreezeProperties.getInstance().setBreezeRuntimeLocal(ev.getSource() == localRadioButton);
            updateControls();
        }
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Only the local button is checked; the button group implies remote when it is unselected. The
     * terminal-window option applies only to a local Runtime.
     */
    private void updateControls() {
        final boolean local = localRadioButton.isSelected();
        showTerminalWindow.setEnabled(local);
        remotePanel.setVisible(!local);
    }

    /**
     * Each number field and the SpinWait box map to a named TcpManager property. The hardware
     * acceleration box, the image-saving box and the sample average source combo box use
     * BreezeProperties instead, and setValues does not reload them.
     */
    public static class PredictionSettingsPanel extends CollapsePanel {

        private final BreezeCheckBox gpuButton;

        private final BreezeInputField.Number predictThreadsInputField;
        private final BreezeInputField.Number onnxThreadsInputField;

        /**
         * These three fields are created only when isOnnxGlobalsFeature is true and stay null
         * otherwise. setValues checks the same flag before using them.
         */
        private BreezeInputField.Number onnxGlobalsInterThreadsInputField;
        private BreezeInputField.Number onnxGlobalsIntraThreadsInputField;
        private BreezeCheckBox onnxGlobalsSpinWait;

        private final BreezeInputField.Number predictorBlockFactorInputField;
        private final BreezeInputField.Number applyChangesChunksInputField;


        public PredictionSettingsPanel() {


            super("Prediction settings");
            setCollapsed(false);
            // The fields start at 0.0 and send ev.getText as the property string when changed.
            // setValues later replaces the 0.0 with the values read from TcpManager.
            addPanel(predictThreadsInputField = new BreezeInputField.Number("Predictor threads",
                0.0, "", ev -> TcpManager.getInstance().setProperty("PredictorThreads", ev.getText())));
            addPanel(onnxThreadsInputField = new BreezeInputField.Number("ONNX threads",
                0.0, "", ev -> TcpManager.getInstance().setProperty("OnnxThreads", ev.getText())));
            addPanel(new BreezeCheckBox("Save ONNX input images for troubleshooting to the workspace/Data/Temp folder",
                BreezeProperties.getInstance().saveOnnxInputImages(), b -> BreezeProperties.getInstance().setSaveOnnxInputImages(b)));

            if (BreezeFrame.isOnnxGlobalsFeature()) {
                addPanel(onnxGlobalsInterThreadsInputField = new BreezeInputField.Number("Onnx global inter threads",
                    0.0, "", ev -> TcpManager.getInstance().setProperty("OnnxGlobalsThreadsInter", ev.getText())));
                addPanel(onnxGlobalsIntraThreadsInputField = new BreezeInputField.Number("Onnx global intra threads",
                    0.0, "", ev -> TcpManager.getInstance().setProperty("OnnxGlobalsThreadsIntra", ev.getText())));
                addPanel(onnxGlobalsSpinWait = new BreezeCheckBox("Onnx global SpinWait",
                    true, b -> TcpManager.getInstance().setProperty("OnnxGlobalsSpinWait", b+"")));
            }

            addPanel(predictorBlockFactorInputField = new BreezeInputField.Number("Predictor block factor",
                0.0, "", ev -> TcpManager.getInstance().setProperty("PredictorBlockFactor", ev.getText())));

            addPanel(applyChangesChunksInputField = new BreezeInputField.Number("Apply changes chunks",
                0.0, "", ev -> TcpManager.getInstance().setProperty("ApplyChangesChunks", ev.getText())));

            addPanel(new BreezeComboBoxInputField<>("Apply changes sample average source", List.of(ApplyChanges.SampleAverageSource.values()),
                BreezeProperties.getInstance().getSampleAverageSource(),
                value -> BreezeProperties.getInstance().setSampleAverageSource(value),
                BreezeInputFieldHelper.Format.OneRow));

            addPanel(new BreezeExternalLinkPanel(
                gpuButton = new BreezeCheckBox("Use hardware acceleration (beta)",
                BreezeProperties.getInstance().useHardwareAcceleration(),
                b -> BreezeProperties.getInstance().setUseHardwareAcceleration(b)), "enabling-gpu-acceleration"));

            // The callback receives the new expanded state, so values are fetched each time the
            // panel opens and nothing is fetched when it collapses.
            setCollapseCallback(this::setValues);
        }

        /**
         * Reloads only if the panel is currently expanded. A collapsed panel gets its values
         * through the collapse callback when it is next opened.
         */
        public void showEntry() {
            setValues(isExpanded());
        }

        /**
         * Skipped while collapsed, so no TcpManager property is read for values the user cannot
         * see.
         */
        private void setValues(boolean expanded) {
            if (expanded) {
                predictThreadsInputField.setValue(TcpManager.getInstance().getProperty("PredictorThreads"));
                onnxThreadsInputField.setValue(TcpManager.getInstance().getProperty("OnnxThreads"));

                if (BreezeFrame.isOnnxGlobalsFeature()) {
                    onnxGlobalsSpinWait.setSelected(Boolean.parseBoolean(TcpManager.getInstance().getProperty("OnnxGlobalsSpinWait")));
                    onnxGlobalsInterThreadsInputField.setValue(TcpManager.getInstance().getProperty("OnnxGlobalsThreadsInter"));
                    onnxGlobalsIntraThreadsInputField.setValue(TcpManager.getInstance().getProperty("OnnxGlobalsThreadsIntra"));
                }

                predictorBlockFactorInputField.setValue(TcpManager.getInstance().getProperty("PredictorBlockFactor"));
                applyChangesChunksInputField.setValue(TcpManager.getInstance().getProperty("ApplyChangesChunks"));

                // Any HardwareSettings value other than "AVAILABLE" disables the GPU checkbox and
                // shows that value as its tooltip.
                final String cudaSetting = TcpManager.getInstance().getProperty("HardwareSettings");
                if (!cudaSetting.equals("AVAILABLE")) {
                    gpuButton.setEnabled(false);
                    gpuButton.setToolTipText(cudaSetting);
                }
            }
        }
    }
}
