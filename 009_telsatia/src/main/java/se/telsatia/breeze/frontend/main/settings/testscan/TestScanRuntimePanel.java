/*
 * Runs a test scan from the selected camera and shows the grabbed frames in a real-time view, with
 * controls for render mode, spectral band, scan mode, integration-time estimation and pixel
 * exploration. The scan button connects hardware through ConnectProgressAction.ConnectAll, and its
 * afterConnection starts the shared CameraStreamGrabber, either alone or alongside a remote sample
 * mover scan on a worker thread. The real-time panel's frame list and camera stream are attached
 * to that grabber, and its render callback enables or clears the dependent controls. When a scan
 * ends, stopAndMoveToSamplePosition stops the grabber, re-enables Explore and resets the scan
 * button. The panel casts its main panel to MaintenancePanel for the camera id, the selected
 * camera and leaving, so it has to be hosted by one.
 */
package se.telsatia.breeze.frontend.main.settings.testscan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.focus.HardwareRightPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.recorder.RenderMode;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * A view panel with the graph and legend on the left and a fixed-width, scrollable control column
 * on the right, plus the hardware settings panel on the right side.
 */
public class TestScanRuntimePanel extends AbstractViewPanel {
    /**
     * One grabber serves the real-time panel, the hardware right panel and the leave logic, so
     * stopping it here ends frame delivery for all of them.
     */
    private final CameraStreamGrabber grabber = new CameraStreamGrabber();
    private final JLabel positionValueLabel = new JLabel();
    private final TestScanRealTimePanel testScanRealTimePanel;
    private final LegendPanel legendPanel = new LegendPanel();
    private final IntTimeTargetField maxValueInputField = new IntTimeTargetField();
    private final BreezeSlider positionSlider = new BreezeSlider();
    private final BreezeDescriptionButton scanButton = new BreezeDescriptionButton();
    private final BreezeComboBoxInputField<TestScanPanel.TestScanMode> modeComboBox = new BreezeComboBoxInputField<>("Mode");
    /**
     * Set while the Explore dialog is open and reset to null by the dialog's close action;
     * showEntry calls onShow on it only while it is non-null.
     */
    private ViewPanelCustomPanel explorePanel;
    /**
     * Remembers the mover from the last connection so a second click on a toggled scan button can
     * stop it; cleared after stopping.
     */
    private SampleMover connectedMover;
    /**
     * Not final because it is assigned inside the add call in the constructor; it is disabled
     * while a scan runs and enabled once the scan finishes.
     */
    private BreezeButton exploreButton;
    /**
     * Field initializers run in declaration order, so grabber is already non-null when this panel
     * receives it.
     */
    private final HardwareRightPanel hardwareRightPanel = new HardwareRightPanel(this, HardwareRightPanel.HardwareType.TestScan, grabber);

    public TestScanRuntimePanel(EntryMainPanel parent) {
        // Set main panel
        super(parent);

        // Panel for drawing and showing graph
        testScanRealTimePanel = new TestScanRealTimePanel(new TestScanRealTimePanel.TestScanRenderCallback() {
            @Override
            public void onRendered(List<RawFrame> frames, Camera camera) {
                // Frames are now rendered, so the integration-time calculation and the scan mode
                // selection become usable.
                maxValueInputField.setEnabled(true);
                modeComboBox.setEnabled(true);
            }

            @Override
            public void clear() {
                // On clear the calculate button is disabled and the target text emptied, so no
                // estimate from old frames stays visible.
                maxValueInputField.setEnabled(false);
                maxValueInputField.setText("");
                modeComboBox.setEnabled(false);
            }
        }, grabber);
        // The frame list attached here is the same one that Explore and the integration-time
        // calculation read later, so all of them see the frames from the latest grab.
        grabber.addOn(testScanRealTimePanel.getRawFrames());
        grabber.addOn(testScanRealTimePanel.getCameraStream());

        BreezeTheme theme = BreezeTheme.getInstance();

        // Init Components
        GridBagConstraints gridBagConstraints;

        // Temporary white background; the theme background set near the end of the constructor
        // replaces it.
        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(new java.awt.GridBagLayout());

        // Add plot
        JPanel graphPanel = new JPanel();
        graphPanel.setBackground(theme.getPanelBackground());
        // This dark border is replaced by an empty border once the graph and legend are added.
        graphPanel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(51, 51, 51), 2));
        graphPanel.setLayout(new BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The right inset keeps a 10 pixel gap between the graph and the control column.
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        add(graphPanel, gridBagConstraints);

        // Add scan button
        scanButton.setDescription("Scan");
        scanButton.setName("focusScan");
        scanButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                scanButtonMouseClicked(evt);
            }
        });

        // Panel with buttons and such
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBackground(theme.getPanelBackground());
        gridBagConstraints = new GridBagConstraints();
        // Using the current component count as gridy puts each child in a new row, so the order of
        // the add calls in this constructor is the top-to-bottom order of the controls.
        gridBagConstraints.gridy = buttonPanel.getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        buttonPanel.add(scanButton, gridBagConstraints);

        modeComboBox.setFormat(BreezeInputFieldHelper.Format.TwoRows);
        modeComboBox.setRenderer(new BreezeComboBox.FormatStringCellRenderer());
        modeComboBox.addItem(TestScanPanel.TestScanMode.Normal);
        modeComboBox.addItem(TestScanPanel.TestScanMode.WhiteReference);
        // The chosen mode goes to the real-time panel right away and is read again in
        // afterConnection to pick the camera state and the frame count.
        modeComboBox.setChangedListener(mode -> testScanRealTimePanel.setScanMode(mode));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = buttonPanel.getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        buttonPanel.add(modeComboBox, gridBagConstraints);

        CollapsePanel advancedPanel = new CollapsePanel("Advanced");
        advancedPanel.addPanel(maxValueInputField);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = buttonPanel.getComponentCount();
        // The only row of the button panel with a vertical weight, so spare height collects under
        // the Advanced panel while NORTHWEST keeps the panel itself at the top of its cell.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        buttonPanel.add(advancedPanel, gridBagConstraints);

        // Render mode buttons
        ButtonGroup buttonGroup = new ButtonGroup();

        // Add Buttons
        BreezeToggleButton rgbButton = addButton(buttonPanel, buttonGroup, RenderMode.Rgb);
        // Rgb is marked as the starting render mode in the exclusive group.
        rgbButton.setSelected(true);

        addButton(buttonPanel, buttonGroup, RenderMode.RgbSquareRoot);
        addButton(buttonPanel, buttonGroup, RenderMode.Gray);

        JPanel positionPanel = new JPanel(new GridBagLayout());
        positionPanel.setOpaque(false);

        JLabel positionLabel = new JLabel();
        positionLabel.setText("Band:");
        positionLabel.setForeground(theme.getLabelForeground());
        positionLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        positionPanel.add(positionLabel, gridBagConstraints);

        positionValueLabel.setForeground(theme.getLabelForeground());
        positionValueLabel.setFont(new java.awt.Font("Tahoma", 0, 14));
        // Initial text in the "band (count)" form; updateFromCamera replaces it through
        // positionSliderStateChanged, for example "N/A" when no camera is connected.
        positionValueLabel.setText("128 (256)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        positionPanel.add(positionValueLabel, gridBagConstraints);

        positionSlider.setName("focusSlider");
        // Each slider move updates the band label and re-renders only while the slider is enabled.
        positionSlider.addChangeListener(this::positionSliderStateChanged);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = positionPanel.getComponentCount();
        // Spans both the label and the value columns so the slider gets the full row width.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        positionPanel.add(positionSlider, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = buttonPanel.getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        buttonPanel.add(positionPanel, gridBagConstraints);

        // These modes come after the band slider; setMode enables the slider for Gray and
        // Intensity.
        addButton(buttonPanel, buttonGroup, RenderMode.Saturation);
        addButton(buttonPanel, buttonGroup, RenderMode.Intensity);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = buttonPanel.getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        // Explore wraps the frames captured so far in an in-memory workflow and measurement with
        // no file IO and opens them in a pixel explore dialog.
        buttonPanel.add(exploreButton = EntryMainHelper.createTextButton("Explore", () -> {
                    Camera selectedCamera = getSelectedCamera();
                    // The modelling flag lives in a holder because the anonymous workflow below
                    // needs mutable state, and a captured local variable must be effectively
                    // final.
                    BoolHolder modelHolder = new BoolHolder(false);

                    WorkflowWithoutIO workflow = new WorkflowWithoutIO() {
                        @Override
                        public boolean isXrayData() {
                            return Camera.isXray(selectedCamera);
                        }

                        @Override
                        public void setModellingExplorePixel(boolean b) {
                            modelHolder.set(b);
                        }

                        @Override
                        public boolean getModellingExplorePixel() {
                            return modelHolder.getValue();
                        }
                    };

                    // The same raw file instance is returned for both rawFile and cachedRawFile,
                    // whatever reduction is asked for, so the explore view always works on the
                    // unreduced frames.
                    TestScanRealTimePanel.FramesRawFile rawFile = new TestScanRealTimePanel.FramesRawFile(testScanRealTimePanel.getRawFrames().getFrames(), selectedCamera.getRgbBands());

                    MeasurementWithoutIO measurement = new MeasurementWithoutIO("Test scan", new GroupWithoutIO()) {
                        @Override
                        public Workflow getWorkflow() {
                            return workflow;
                        }

                        @Override
                        public RawFile rawFile() {
                            return rawFile;
                        }

                        @Override
                        public RawFile cachedRawFile(FrameListFromRaw.Reduce reduced) {
                            return rawFile;
                        }
                    };
                    // The camera's max signal is stored as the MaxSignal meta property, formatted
                    // with RtDataFormat.
                    measurement.getMetaProperties().addProperty("MaxSignal", RtDataFormat.toString(selectedCamera.getMaxSignal().value));
                    // explorePanel is assigned while the dialog arguments are built, before the
                    // dialog is shown, so showEntry can reach it while the dialog is open; the
                    // close action drops the measurement's cached data and clears the reference.
                    BreezeOptionDialog.showDialog(getFrame(), getMainPanel().getPageColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Explore Test Scan", "", explorePanel = new ViewPanelCustomPanel(new PixelExplorePanel(
                            getMainPanel(), workflow, PixelExplorePanel.PixelExploreType.TestScan), measurement, 0.85), null, actionEvent -> {
                        DataSetCache.clear(measurement);
                        explorePanel = null;
                        });
                }
        ), gridBagConstraints);

        BreezeScrollPane buttonScrollPane = new BreezeScrollPane(buttonPanel);
        buttonScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // A fixed 200 pixel width and no horizontal scrollbar keep the column narrow; extra height
        // is handled by vertical scrolling.
        buttonScrollPane.setMinimumSize(new Dimension(200, 5));
        buttonScrollPane.setPreferredSize(new Dimension(200, 10));

        gridBagConstraints = new java.awt.GridBagConstraints();
        // Column 1 puts the controls to the right of the graph, which went into the first column.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 1.0;
        add(buttonScrollPane, gridBagConstraints);

        graphPanel.add(testScanRealTimePanel, BorderLayout.CENTER);
        graphPanel.add(legendPanel, BorderLayout.EAST);
        // Replaces the dark line border set earlier on the graph panel.
        graphPanel.setBorder(BorderFactory.createEmptyBorder());

        legendPanel.setPreferredSize(new Dimension(80, 0));
        legendPanel.setBorder(new LineBorder(Color.BLACK, 1, true));
        legendPanel.setTitle("%");
        // The legend shows a jet scale from 0 to 100 titled "%", hidden until setMode picks a mode
        // whose hasLegend is true.
        legendPanel.setContinuesType(new VisualisationNode.ColorScale("jet"), null, null, null, new MinMax(0f, 100f), null, null);
        legendPanel.setVisible(false);

        scanButton.setBackground(mainpanel.getPageColor());
        setBackground(theme.getPanelBackground());
        positionPanel.setOpaque(false);
        // Whether this panel is shown is decided by showRightSettingsPanel.
        setRightSettingsPanel(hardwareRightPanel);
    }

    /**
     * Adds a toggle button for one render mode to the exclusive group in the next free row;
     * clicking it calls setMode, and the button is returned so the caller can preselect it.
     */
    private BreezeToggleButton addButton(JPanel buttonPanel, ButtonGroup buttonGroup, RenderMode mode) {
        BreezeToggleButton button = new BreezeToggleButton(mode.getText());
        buttonGroup.add(button);
        // A preferred width of 0 together with horizontal fill sizes the button to the column
        // instead of to its text.
        button.setPreferredSize(new Dimension(0, 25));
        button.addActionListener(evt -> setMode(mode));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = buttonPanel.getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        buttonPanel.add(button, gridBagConstraints);
        return button;
    }

    @Override
    public boolean showRightSettingsPanel() {
        // The hardware side panel follows the global show-hardware-settings property.
        return BreezeProperties.getInstance().isShowHardwareSettings();
    }

    @Override
    public String getType() {
        return "TestScan";
    }

    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback callback) {
        ((MaintenancePanel) mainpanel).leavePanel(grabber);
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        // On show the band slider is enabled only when the current render mode is Gray.
        positionSlider.setEnabled(testScanRealTimePanel.getMode().equals(RenderMode.Gray));
        // Asks the real-time panel to change direction each time this entry is shown.
        testScanRealTimePanel.changeDirection();

        Camera camera = getSelectedCamera();
        updateFromCamera(camera);

        // Calculate needs a connected camera and at least one captured frame; with an empty frame
        // list it stays disabled.
        maxValueInputField.setEnabled(Camera.connected(camera) && testScanRealTimePanel.getRawFrames().getFrames().size() > 0);
        modeComboBox.setEnabled(true);

        hardwareRightPanel.setMeasure(true);
        // The side panel gets whatever sample mover the registry currently holds, which may differ
        // from the one used by the last scan.
        hardwareRightPanel.setSampleMover(HardwareRegistry.getInstance().getSampleMover());

        // Lets an Explore dialog that is still open refresh when the entry is shown again.
        if (explorePanel != null) {
            explorePanel.onShow();
        }
    }

    /**
     * Sets the slider to the camera's bands: max = bandCount - 1 and value = ceil(bandCount / 2) -
     * 1. For 256 bands that gives max 255 and value 127, shown as "128 (256)"; for 5 bands max 4
     * and value 2; with no connected camera both are 0.
     */
    public void updateFromCamera(Camera camera) {
        positionSlider.setMaximum(Camera.connected(camera) ? camera.getBandCount().value - 1 : 0);
        positionSlider.setValue(Camera.connected(camera) ? (int) Math.ceil(camera.getBandCount().value / 2.0) - 1 : 0);
        // Calling the handler directly makes sure the label is refreshed for the new range; it
        // also re-renders when the slider is enabled.
        positionSliderStateChanged(null);
        hardwareRightPanel.setCamera(camera);
    }

    @Override
    public String toString() {
        Camera camera = getSelectedCamera();
        // The text shown for this panel is a status message, empty when the camera is connected.
        if (!Camera.connected(camera)) {
            return "Camera not connected";
        }
        return "";
    }

    /**
     * Depends on mainpanel being a MaintenancePanel; any other host fails with a
     * ClassCastException here.
     */
    private int getCameraId() {
        return ((MaintenancePanel) mainpanel).getCameraId();
    }

    private Camera getSelectedCamera() {
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }

    /**
     * A click either starts a scan (button not toggled) or stops the running one (toggled).
     */
    private void scanButtonMouseClicked(MouseEvent evt) {
        // The scan button stays disabled until afterConnection or connectionFailed enables it
        // again, which blocks a second connect while one is pending.
        scanButton.setEnabled(false);
        scanButton.requestFocus();
        exploreButton.setEnabled(false);
        if (!scanButton.isToggled()) {
            new ConnectProgressAction.ConnectAll(getFrame(), getCameraId(), "Scan") {
                @Override
                public void afterConnection(BreezeProgress progress, Camera camera, SampleMover mover) {
                    // Kept so that the stop branch of the next click can stop this mover.
                    connectedMover = mover;
                    TestScanPanel.TestScanMode testScanMode = modeComboBox.getSelectedItem();

                    // A StateCamera is put into the state that matches the chosen mode before
                    // grabbing; both completion paths below return it to normal.
                    if (camera instanceof StateCamera) {
                        if (testScanMode.equals(TestScanPanel.TestScanMode.Normal)) {
                            ((StateCamera) camera).changeStateToNormal();
                        } else {
                            ((StateCamera) camera).changeStateToWhiteReference();
                        }
                    }

                    updateFromCamera(camera);
                    mainpanel.repaintEntryList();

                    MeasurementLength length = camera.getMeasurementLength();
                    // Normal mode takes the frame count from the camera's measurement length;
                    // white reference uses the configured white-reference frame count.
                    FrameCount frameCount = testScanMode.equals(TestScanPanel.TestScanMode.Normal) ? length.getFrameCount(camera) : BreezeProperties.getInstance().getWhiteReferenceFrames();

                    scanButton.setToggled(true);
                    scanButton.setEnabled(true);
                    // The dark reference for the stream is taken from the camera before any frames
                    // are grabbed.
                    testScanRealTimePanel.getCameraStream().setDarkReference(camera);
                    if (mover instanceof RemoteSampleMover) {
                        RemoteSampleMover remoteSampleMover = (RemoteSampleMover) mover;
                        // If the scan is outside the remote mover's limits, the button is
                        // untoggled and nothing is grabbed; it was already enabled above.
                        if (!remoteSampleMover.checkWithinLimits(TestScanRuntimePanel.this.getFrame(), getMainPanel().getPageColor(), length, camera)) {
                            scanButton.setToggled(false);
                            return;
                        }

                        // With a remote mover the grab gets no completion callback; the worker
                        // thread below ends the scan instead.
                        grabber.startGrab(camera, frameCount, null, true, false);

                        // The remote scan runs on a new thread, and stopAndMoveToSamplePosition is
                        // called only after the remote scan or white-reference call returns.
                        new Thread(() -> {
                            // The TCP listener is installed before the scan is started so an
                            // "OnScanStarted" message can switch the grabber's toggle; it is
                            // removed once the scan call returns.
                            TcpManager.getInstance().setListener(event -> {
                                if (event.getMessage().equals("OnScanStarted")) {
                                    grabber.setToggle(true);
                                }
                            });

                            if (testScanMode.equals(TestScanPanel.TestScanMode.Normal)) {
                                remoteSampleMover.remoteScan(length.getLength(camera), SampleMover.ScanMode.Event, camera, frameCount, false, false);
                            } else {
                                remoteSampleMover.scanWhiteReference(null, camera, SampleMover.ScanMode.Event);
                            }
                            TcpManager.getInstance().setListener(null);

                            stopAndMoveToSamplePosition(mover);

                            if (camera instanceof StateCamera) {
                                ((StateCamera) camera).changeStateToNormal();
                            }
                        }).start();
                    } else {
                        // Without a remote mover the grabber's completion callback ends the scan,
                        // with null so no move to a return position happens.
                        grabber.startGrab(camera, frameCount, () -> {
                            stopAndMoveToSamplePosition(null);

                            if (camera instanceof StateCamera) {
                                ((StateCamera) camera).changeStateToNormal();
                            }
                        }, false, false);
                    }
                }

                @Override
                public void connectionFailed(Exception e) {
                    // A failed connection only re-enables the scan button so the user can try
                    // again.
                    scanButton.setEnabled(true);
                }
            };
        } else {
            // Stopping is queued on the event thread; the mover is stopped and forgotten so a
            // later stop click does not reach it again.
            SwingUtilities.invokeLater(() -> {
                grabber.stop();
                if (connectedMover != null) {
                    connectedMover.stop();
                    connectedMover = null;
                }
            });
        }
    }

    /**
     * Ends a scan: Explore becomes usable at once, then the grabber is stopped on the event
     * thread, and the scan button is reset either right away or, with a mover, after the mover
     * reaches its return position on a separate thread.
     */
    private void stopAndMoveToSamplePosition(SampleMover sampleMover) {
        scanButton.setEnabled(false);
        exploreButton.setEnabled(true);

        SwingUtilities.invokeLater(() -> {
            grabber.stop();

            if (sampleMover != null) {
                new Thread(() -> {
                    sampleMover.moveToReturnPosition(getSelectedCamera());
                    scanButton.setToggled(false, true);
                }).start();
            } else {
                scanButton.setToggled(false, true);
            }
        });
    }

    private void setMode(RenderMode mode) {
        // The band slider is used only by Gray and Intensity, and the legend only by modes that
        // report hasLegend.
        positionSlider.setEnabled(mode.equals(RenderMode.Gray) || mode.equals(RenderMode.Intensity));
        legendPanel.setVisible(mode.hasLegend());
        testScanRealTimePanel.setMode(mode);
        reRender();
    }

    private void positionSliderStateChanged(ChangeEvent evt) {
        // A maximum of 0 comes from a disconnected camera or from a camera with a single band, and
        // either case shows "N/A".
        if (positionSlider.getMaximum() == 0) {
            positionValueLabel.setText("N/A");
        } else {
            // Shows the 1-based band and the band total: value 127 with max 255 gives "128 (256)".
            positionValueLabel.setText((getCurrentBand() + 1) + " (" + (positionSlider.getMaximum() + 1) + ")");
        }

        // Re-rendering happens only while the slider is enabled, that is, when the current mode
        // uses the band.
        if (positionSlider.isEnabled()) {
            reRender();
        }
    }

    /**
     * Renders the current mode and band under a progress dialog, passing the dialog's progress
     * manager to the real-time panel.
     */
    private void reRender() {
        BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                setInfoText("Rendering: " + testScanRealTimePanel.getMode());
                testScanRealTimePanel.reRender(getProgressManager(), getCurrentBand());
            }
        }, "Render");
    }

    /**
     * The band index is the zero-based slider value.
     */
    private int getCurrentBand() {
        return positionSlider.getValue();
    }

    /**
     * Holds the integration-time target: a read-only input field and a Calculate button that
     * estimates a recommended integration time from the captured frames.
     */
    public class IntTimeTargetField extends JPanel {
        private final BreezeInputField inputField;
        private final BreezeButton calculateButton;

        public IntTimeTargetField() {
            super(new GridBagLayout());
            setOpaque(false);

            // The field is disabled here and never enabled again, so it only displays the
            // calculated value.
            inputField = new BreezeInputField("Int. time target", "", "");
            inputField.setEnabled(false);
            GridBagConstraints c1 = new GridBagConstraints();
            c1.fill = GridBagConstraints.BOTH;
            c1.weighty = 1;
            c1.weightx = 1;
            c1.insets = new Insets(2, 0, 0, 0);
            add(inputField, c1);

            GridBagConstraints c2 = new GridBagConstraints();
            c2.gridy = 1;
            c2.anchor = GridBagConstraints.EAST;
            c2.insets = new Insets(2, 0, 0, 0);
            add(calculateButton = EntryMainHelper.createSmallTextButton("Calculate", () -> BreezeProgressDialog.startProgress(TestScanRuntimePanel.this.getFrame(), new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    Camera camera = getSelectedCamera();
                    // The estimate iterates the captured frames and uses the camera's current
                    // integration time, its max signal and the factor 0.8f; the result is written
                    // into the field.
                    IntegrationTime value = IntegrationTime.getRecommendedValue(getProgressManager(), new FrameReader.FrameListIterator(testScanRealTimePanel.getRawFrames().getFrames()), camera.getIntegrationTime(), camera.getMaxSignal(), 0.8f);
                    IntTimeTargetField.this.inputField.setValue(value.value);
                }
            }, "Int. time target")), c2);
        }

        /**
         * Used by the render clear callback to empty the target value.
         */
        public void setText(String text) {
            inputField.setText(text);
        }

        /**
         * Only the calculate button follows the enabled state; the panel and the input field are
         * left as they are.
         */
        @Override
        public void setEnabled(boolean enabled) {
            calculateButton.setEnabled(enabled);
        }
    }

    /**
     * Standalone launcher: registers a DefaultBreezeRuntime with the TcpManager and shows this
     * panel in a maximized frame, hosted by a MaintenancePanel built around a BreezeFrame.
     */
    public static void main(String arg[]) {
        TcpManager.getInstance().setBreezeRuntimeManager(new DefaultBreezeRuntime());

        JFrame frame = new JFrame("Test Scan Runtime");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // This size applies only when the window is restored from the maximized state set next.
        frame.setSize(1024, 425);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.setLayout(new BorderLayout());

        frame.getContentPane().add(new TestScanRuntimePanel(new MaintenancePanel(new BreezeFrame(UpdateHelper.Product.Breeze)) {
        }), BorderLayout.CENTER);

        frame.setVisible(true);
    }
}
