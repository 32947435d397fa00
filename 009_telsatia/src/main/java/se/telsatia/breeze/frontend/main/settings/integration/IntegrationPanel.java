/*
 * Shows live camera intensity in the maintenance settings so the operator can judge the
 * integration time, while the camera streams frames. A CameraStreamGrabber feeds frames to the
 * IntegrationRealTimeClass add-on, which passes at most one frame per 200 ms to
 * IntegrationTimePlot along with the slider's spatial position and the chosen pre-processing
 * index. After each plot update, updateReferencePlot turns the plot's largest value into a
 * percentage of the camera's maximum signal and colours the result box. The plot must first get
 * setCamera (from afterConnection), which sizes its arrays and correction matrices. Entering and
 * leaving the panel hands the grabber to MaintenancePanel, and cleanUpChild discards the plot and
 * stops the grabber.
 */
package se.telsatia.breeze.frontend.main.settings.integration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import se.telsatia.breeze.backend.grabber.CameraStreamAddOn;
import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.average.BreezeSpectralPlot;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.samplemover.umbioinspector.UmbioInspector;
import se.telsatia.map.plot.spectral.DataWrapper;

/**
 * Plot on the left, a column of controls on the right, and the position slider spanning both
 * columns underneath. The panel also receives the MaintenancePanel.ConnectCallback camera and
 * connection notifications.
 */
public class IntegrationPanel extends AbstractViewPanel implements MaintenancePanel.ConnectCallback {
    /**
     * Static, so the min/max checkbox choice carries over to every later instance of this panel.
     */
    private static boolean minMaxSelected = true;
    public static final Color green = Color.green.darker();
    public static final Color yellow = Color.yellow.darker();
    public static final Color red = Color.red.darker();
    private final BreezeDescriptionButton captureButton;
    private final BreezeDescriptionButton extendReferenceButton;
    private final JLabel integrationRateValueLabel;
    private final BreezeSlider positionSlider;
    private final JLabel positionValueLabel;
    private final PreProcessingComboBoxInputField preProcessingComboBoxInputField;
    private final JPanel resultPanel;
    private final BreezeCheckBox showMinMaxCheckBox;
    private final HardwareSidePanel hardwareSidePanel;
    /**
     * The add-on and updateReferencePlot both read this field; cleanUpChild sets it to null.
     */
    private IntegrationTimePlot integrationLinePlot = new IntegrationTimePlot(this);
    /**
     * Owned by this panel: it is handed to MaintenancePanel on enter, leave and toggle, and
     * stopped in cleanUpChild.
     */
    private final CameraStreamGrabber grabber = new CameraStreamGrabber();

    /**
     * Creates new form IntegrationPanel
     */
    public IntegrationPanel(MaintenancePanel mainPanel) {
        super(mainPanel);
        // The shared side panel is switched to integration-time mode as soon as this panel is
        // built.
        hardwareSidePanel = mainPanel.getHardwareSidePanel();
        hardwareSidePanel.setType(HardwareSidePanel.HardwareType.IntegrationTime);

        JPanel buttonPanel = new JPanel();
        extendReferenceButton = new BreezeDescriptionButton();
        resultPanel = new JPanel();
        integrationRateValueLabel = new JLabel();
        JLabel integrationRateLabel = new JLabel();
        captureButton = new BreezeDescriptionButton();
        JPanel filler2 = new JPanel();
        showMinMaxCheckBox = new BreezeCheckBox();
        preProcessingComboBoxInputField = new PreProcessingComboBoxInputField();
        JPanel sliderPanel = new JPanel();
        positionSlider = new BreezeSlider();
        JLabel positionLabel = new JLabel();
        positionValueLabel = new JLabel();

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        buttonPanel.setBackground(new Color(255, 255, 255));
        buttonPanel.setLayout(new GridBagLayout());

        extendReferenceButton.setDescForeground(new Color(51, 51, 51));
        extendReferenceButton.setDescription("Reference");
        extendReferenceButton.setName("integrationReference"); // NOI18N
        extendReferenceButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                extendReferenceButtonMouseClicked();
            }
        });
        // Button column rows are: 0 result box, 1 camera button, 2 reference button, 3 filler, 4
        // pre-processing combo, 5 checkbox.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 0, 0, 0);
        buttonPanel.add(extendReferenceButton, gridBagConstraints);

        resultPanel.setBackground(new Color(102, 102, 102));
        resultPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse(), 2));
        resultPanel.setMinimumSize(new Dimension(100, 80));
        resultPanel.setPreferredSize(new Dimension(100, 80));
        resultPanel.setLayout(new GridBagLayout());

        integrationRateValueLabel.setBackground(new Color(102, 102, 102));
        integrationRateValueLabel.setFont(new Font("Tahoma", 0, 20)); // NOI18N
        integrationRateValueLabel.setForeground(new Color(255, 255, 255));
        integrationRateValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        integrationRateValueLabel.setText("0%");
        integrationRateValueLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        integrationRateValueLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        resultPanel.add(integrationRateValueLabel, gridBagConstraints1);

        integrationRateLabel.setForeground(new Color(255, 255, 255));
        integrationRateLabel.setText("Intensity");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.insets = new Insets(10, 0, 10, 0);
        resultPanel.add(integrationRateLabel, gridBagConstraints1);

        ResourceBundle bundle = ResourceBundle.getBundle("i18n/Language_ENG");
        integrationRateLabel.getAccessibleContext().setAccessibleName(bundle.getString("Integration Rate")); // NOI18N

        // The intensity result box goes at the top of the button column, above both buttons.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        buttonPanel.add(resultPanel, gridBagConstraints);

        captureButton.setDescription("Camera");
        captureButton.setName("integrationCamera"); // NOI18N
        captureButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                captureButtonMouseClicked();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 0, 0, 0);
        buttonPanel.add(captureButton, gridBagConstraints);

        filler2.setOpaque(false);
        filler2.setLayout(new GridBagLayout());
        // The filler has weight 1 in both directions, so it takes the free vertical space and
        // pushes the combo and checkbox to the bottom.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        buttonPanel.add(filler2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 20, 0);
        buttonPanel.add(preProcessingComboBoxInputField, gridBagConstraints);

        showMinMaxCheckBox.setText("Min and max pixels");
        showMinMaxCheckBox.setName("showlineplot"); // NOI18N
        showMinMaxCheckBox.setToolTipText("Display the pixels with the smallest and largest intensities"); // NOI18N
        // The assignment inside the call stores the choice in the static field and applies it to
        // the plot in the same step.
        showMinMaxCheckBox.addCallback(showMinMax -> {
            integrationLinePlot.showMinMax(IntegrationPanel.minMaxSelected = showMinMax);
        });
        // Restores the checkbox to the choice stored by an earlier instance.
        showMinMaxCheckBox.setSelected(minMaxSelected);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(0, 0, 40, 0);
        buttonPanel.add(showMinMaxCheckBox, gridBagConstraints);

        // The button column sits in grid column 1, to the right of the plot in column 0.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(20, 0, 0, 0);
        add(buttonPanel, gridBagConstraints);

        sliderPanel.setBackground(new Color(255, 255, 255));
        sliderPanel.setLayout(new GridBagLayout());

        positionSlider.setName("integrationSlider"); // NOI18N
        // Each slider move rewrites the position label; frames plotted afterwards use the new
        // value through getCurrentLine.
        positionSlider.addChangeListener(this::positionSliderStateChanged);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 15, 5, 15);
        sliderPanel.add(positionSlider, gridBagConstraints);

        positionLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        positionLabel.setText("Spatial pixel position:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 20, 0, 0);
        sliderPanel.add(positionLabel, gridBagConstraints);

        positionLabel.getAccessibleContext().setAccessibleName(bundle.getString("Position:")); // NOI18N

        positionValueLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        positionValueLabel.setText("100 (320)");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 10, 0, 0);
        sliderPanel.add(positionValueLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        add(sliderPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 20);
        add(integrationLinePlot, gridBagConstraints);

        // Frames start reaching the plot only once the grabber runs, which is toggled by the
        // camera button.
        grabber.addOn(new IntegrationRealTimeClass());

        // theme colors
        BreezeTheme theme = BreezeTheme.getInstance();
        buttonPanel.setBackground(theme.getPanelBackground());
        positionLabel.setForeground(theme.getLabelForeground());
        positionValueLabel.setForeground(theme.getLabelForeground());
        sliderPanel.setOpaque(false);
        showMinMaxCheckBox.setForeground(theme.getLabelForeground());
        extendReferenceButton.setBackground(mainpanel.getPageColor());
        captureButton.setBackground(mainpanel.getPageColor());

        // Puts back the neutral grey that reset also uses, which means "no measurement yet".
        resultPanel.setBackground(new Color(102, 102, 102));
    }

    @Override
    public boolean showRightSettingsPanel() {
        // Shows the right-hand settings panel only if the hardware-settings property is on.
        return BreezeProperties.getInstance().isShowHardwareSettings();
    }

    @Override
    public String getType() {
        return "IntegrationTime";
    }

    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback parent) {
        ((MaintenancePanel) mainpanel).leavePanel(grabber);
        // Clears the result box so a stale percentage is not shown the next time the panel opens.
        reset();
        return WizardStep.LeaveResult.Ok;
    }

    private void reset() {
        integrationRateValueLabel.setText("0%");
        resultPanel.setBackground(new Color(102, 102, 102));
    }

    @Override
    public void showEntry(Object objectSource, Object objectTarget) {
        ((MaintenancePanel) mainpanel).enterPanel(captureButton, grabber, this);
        // Recomputes from data the plot already holds, but reset below then puts the box back to
        // "0%" grey until the next frame arrives.
        updateReferencePlot();

        // Shows, hides or relabels the white-reference button to match the sample mover currently
        // registered.
        updateFromSampleMover(HardwareRegistry.getInstance().getSampleMover());
        reset();
    }

    @Override
    public void updateFromCamera(Camera camera, boolean optimize) {
        // Slider, checkbox and combo are enabled or filled only while a camera is connected; with
        // none, all are disabled.
        boolean connected = Camera.connected(camera);
        positionSlider.setEnabled(connected);
        positionSlider.setMaximum(connected ? camera.getWidth().value - 1 : 0);
        // Starts at the middle spatial pixel, as a zero-based index. For width 640: maximum 639,
        // value ceil(320)-1 = 319, label "320 (640)". For width 5: value ceil(2.5)-1 = 2.
        positionSlider.setValue(connected ? ((int) Math.ceil(camera.getWidth().value / 2D) - 1) : 0);
        // Called directly so the label is refreshed even when the slider fires no change event,
        // for example because the value did not change.
        positionSliderStateChanged(null);

        // Pre-processing choices depend on the camera's reference support; disconnecting clears
        // them.
        preProcessingComboBoxInputField.init(camera);
        showMinMaxCheckBox.setEnabled(connected);

        hardwareSidePanel.setCameras();
    }

    @Override
    public void afterConnection(Camera camera) {
        // A StateCamera that has a white reference is put in its white-reference state before the
        // plot is set up for it.
        if ((camera instanceof StateCamera) && ((StateCamera) camera).hasWhiteReference()) {
            ((StateCamera) camera).changeStateToWhiteReference();
        }
        // Without this the plot has zero width and no correction matrices, so setData draws
        // nothing.
        integrationLinePlot.setCamera(camera);
    }

    private void updateFromSampleMover(SampleMover sampleMover) {

        // With no sample mover there is no reference position to move to, so the button is hidden.
        if (sampleMover == null) {
            extendReferenceButton.setVisible(false);
        } else {
            extendReferenceButton.setVisible(true);
            // The toggle state shows whether the mover is in its white-reference state for the
            // selected camera.
            extendReferenceButton.setToggled(sampleMover.inWhiteRefState(getSelectedCamera()));
            extendReferenceButton.setDescription(sampleMover instanceof UmbioInspector ? "Reference" : "Move to white reference");
        }

        hardwareSidePanel.setSampleMover(sampleMover);
    }

    private Camera getSelectedCamera() {
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }

    @Override
    public String toString() {
        // Text is the integration time of the selected camera, or a fixed message when it is not
        // connected.
        Camera camera = getSelectedCamera();
        if (Camera.connected(camera)) {
            return camera.getIntegrationTime().toString();
        } else return "Camera not connected";
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();

        // Null check because cleanup may run more than once; after it the plot field stays null.
        if (integrationLinePlot != null) {
            integrationLinePlot.cleanUp();
            integrationLinePlot = null;
        }

        // The grabber is stopped only if it is still running.
        if (grabber.isRunning()) {
            grabber.stop();
        }
    }

    private void captureButtonMouseClicked() {
        captureButton.requestFocus();
        ((MaintenancePanel) mainpanel).toggleCamera(captureButton, grabber, this);
    }

    private void extendReferenceButtonMouseClicked() {
        extendReferenceButton.requestFocus();
        // The anonymous ConnectMover gets the sample mover and a progress dialog; its callback
        // toggles the white-reference state.
        new ConnectProgressAction.ConnectMover(getFrame(), "White reference") {
            @Override
            public void afterConnectionInProgress(BreezeProgress breezeProgress, SampleMover sampleMover) {
                Camera camera = getSelectedCamera();
                // If already at the reference it leaves that state and returns to the saved
                // position for this camera; otherwise it enters the reference state.
                if (sampleMover.inWhiteRefState(camera)) {
                    breezeProgress.setInfoText("Moving out of white reference");

                    sampleMover.exitWhiteRefState();
                    sampleMover.moveToReturnPosition(camera);
                } else {
                    breezeProgress.setInfoText("Moving to white reference");
                    sampleMover.enterWhiteRefState(((MaintenancePanel) mainpanel).getSelectedCamera());
                }
                // Refreshes the button toggle and label to the mover's new state.
                updateFromSampleMover(sampleMover);
            }
        };

    }

    private void positionSliderStateChanged(ChangeEvent e) {
        // A maximum of 0 means no camera, or a one-pixel width; both show "N/A" rather than "1
        // (1)".
        if (positionSlider.getMaximum() == 0) {
            positionValueLabel.setText("N/A");
        } else {
            // Both numbers are one-based: value 319 with maximum 639 reads "320 (640)".
            positionValueLabel.setText((getCurrentLine() + 1) + " (" + (positionSlider.getMaximum() + 1) + ")");
        }
    }

    private int getCurrentLine() {
        return positionSlider.getValue();
    }

    /**
     * Go through the reference for maximal value. And set the intensity in procent.
     */
    public void updateReferencePlot() {
        // Runs only if the plot exists and the selected camera is connected; otherwise the box
        // keeps its current text and colour.
        Camera camera = getSelectedCamera();
        if ((integrationLinePlot != null) && camera.isConnected()) {
            // Based on the Max series, the largest value over all positions, not just the selected
            // line. Example: peak 3600 over a maximum of 4095 gives 87.9, shown as "87%" because
            // the cast truncates.
            float rate = integrationLinePlot.getMaxValue() / camera.getMaxSignal().maxPixelValue() * 100;
            integrationRateValueLabel.setText(((int) rate) + "%");

            // Green inside 80 to 91 exclusive, yellow inside 70 to 95 exclusive and outside the
            // green band, red otherwise. So 85 is green, 75 and 93 are yellow, 65 and 96 are red,
            // and exactly 91 is yellow.
            if ((rate < 91.0f) && (rate > 80.0f)) {
                resultPanel.setBackground(green);
            } else if ((rate < 95.0f) && (rate > 70.0f)) {
                resultPanel.setBackground(yellow);
            } else {
                resultPanel.setBackground(red);
            }
        }
    }


    /**
     * The selected index is the correction level used by getCorrectedValue: 0 raw, 1 subtract
     * dark, 2 subtract dark then multiply by the inverse reference.
     */
    public static class PreProcessingComboBoxInputField extends BreezeComboBoxInputField<String> {
        public PreProcessingComboBoxInputField() {
            super();
            setDescription("Pre-processing");
            setFormat(BreezeInputFieldHelper.Format.TwoRows);
        }

        public void init(Camera camera) {
            if (camera.isConnected()) {
                // Items are added only while the list is empty, so reconnecting the same camera
                // does not duplicate them.
                if (getItemCount() == 0) {
                    addItem("Raw");
                    // "Raw - DR" needs the camera to use references; the third item also needs a
                    // DrReMatrix. The list therefore has one, two or three entries.
                    if (camera.useReferencesWhenRecordingWithThisCamera()) {
                        addItem("Raw - DR");
                        if (camera.getDrReMatrix() != null) {
                            addItem("(Raw - DR) / RE");
                        }
                    }
                }
                setEnabled(true);
            } else {
                // Emptying on disconnect lets the next camera rebuild the list for its own
                // capabilities; with no selection the index is -1, which getCorrectedValue treats
                // as raw.
                setEnabled(false);
                removeAllItems();
            }
        }
    }

    /**
     * Inner class so it can read the combo, slider and plot of this panel for every frame it
     * handles.
     */
    private class IntegrationRealTimeClass implements CameraStreamAddOn {
        /**
         * Starts at 0, so the first frame always passes the 200 ms check.
         */
        private long lastupdatetime = 0;
        private BadPixels badPixels;

        @Override
        public void apply(FrameStack frames) {
            // Plots at most one frame per 200 ms and skips the rest, which limits plotting and
            // repainting to about five times a second.
            if (System.currentTimeMillis() > lastupdatetime + 200) {
                int selectedPreProcessor = preProcessingComboBoxInputField.getSelectedIndex();

                RawFrame rawFrame = frames.getFrame();

                // Bad-pixel correction runs only if the camera supplied a BadPixels object in init
                // and it is flagged for use.
                if (badPixels != null) {
                    if (badPixels.isApply()) {
                        badPixels.apply(rawFrame);
                    }
                }

                // The plot is updated first because updateReferencePlot reads its Max series.
                integrationLinePlot.setData(rawFrame, getCurrentLine(), selectedPreProcessor);
                updateReferencePlot();
                lastupdatetime = System.currentTimeMillis();
            }
        }

        @Override
        public void stop() {
        }

        @Override
        public void init(Camera camera, FrameCount frameCount) {
            // Stores the camera's bad-pixel data once per stream start for use in apply.
            badPixels = camera.getBadPixels();
        }
    }


    /**
     * Instead of a spectra the spectra plotting is showing whatever happens on one row of the camera in
     * spectral mode.
     */
    public static class IntegrationTimePlot extends BreezeSpectralPlot {
        /**
         * Width-2 stroke with round caps, shared by all three series.
         */
        private final Stroke stroke = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10);
        public final DataWrapper averageWrapper = new DataWrapper("Average");
        public final DataWrapper minWrapper = new DataWrapper("Min");
        public final DataWrapper maxWrapper = new DataWrapper("Max");
        /**
         * True for X-ray cameras (set in setCamera); changes how getCorrectedValue reads the
         * frame.
         */
        private boolean showPixels;
        /**
         * Number of x points: the camera width in pixel mode, otherwise the band count. It is 0
         * until setCamera runs, so setData does nothing before then.
         */
        private int dataWidth;
        /**
         * Saturation level; values at or above it are clipped and left uncorrected.
         */
        private float maxSignal;
        /**
         * Both matrices are indexed [band][position] and are null when the camera has no
         * DrReMatrix.
         */
        private float[][] darkMatrix;
        private float[][] reMatrixInversed;


        public IntegrationTimePlot(AbstractViewPanel relativeFrame) {
            super(relativeFrame.getFrame());

            setZeroLine(false);
            sx = 60;
            sy = 0;
            setXdesc("Wavelength");

            // Order of adding sets the wrapper order that setCamera walks: Average, Min, Max.
            List wrappers = getWrappers();
            averageWrapper.setColor(Color.red);
            averageWrapper.setStroke(stroke);
            wrappers.add(averageWrapper);

            minWrapper.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
            minWrapper.setStroke(stroke);
            wrappers.add(minWrapper);


            maxWrapper.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
            maxWrapper.setStroke(stroke);
            wrappers.add(maxWrapper);

            // Min and max lines start hidden; the panel's checkbox callback shows them.
            showMinMax(false);

            setNoValueFont(new Font("Dialog", Font.PLAIN, 18));
        }

        /**
         * Only the Min and Max lines are shown or hidden; their data is still computed, so
         * getMaxValue keeps working either way.
         */
        public void showMinMax(boolean show) {
            minWrapper.setShowLine(show);
            maxWrapper.setShowLine(show);
            if (show) {
                setYdesc("Intensity at Min pixel, selected position, Max pixel");
            } else {
                setYdesc("Intensity at selected position");
            }
            contentPaint();
        }

        public void setData(Frame in, int line, int index) {

            // A negative line is clamped to 0.
            line = Math.max(0, line);

            // For each x point the Average series takes the value at the selected line, and
            // Min/Max take the extremes over all positions.
            for (int col = 0; col < dataWidth; col++) {

                float correctedValue = getCorrectedValue(in, col, line, index, showPixels);
                averageWrapper.setYvalueAt(col, correctedValue);

                float min = 0, max = 0;
                // Min and max are seeded from position 0; if in.getColumns().value is 0 both stay
                // 0.
                for (int row = 0; row < in.getColumns().value; row++) {
                    correctedValue = getCorrectedValue(in, col, row, index, showPixels);
                    if (row == 0) {
                        min = correctedValue;
                        max = correctedValue;
                    } else {
                        min = Math.min(min, correctedValue);
                        max = Math.max(max, correctedValue);
                    }
                }
                minWrapper.setYvalueAt(col, min);
                maxWrapper.setYvalueAt(col, max);
            }

            contentPaint();
        }

        private float getCorrectedValue(Frame frame, int index, int line, int correction, boolean showPixels) {
            float value;
            // In pixel mode the index is split by dataWidth into a frame row and column, for
            // example index 5 with width 640 gives row 0, column 5, and the line argument is not
            // used to read.
            if (showPixels) {
                int row = index / dataWidth;
                int col = index % dataWidth;
                try {
                    value = frame.getFrameValue(row, col);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                value = frame.getFrameValue(index, line);
            }

            // Saturated values return the cap before any correction, so they plot at full scale
            // and drive the intensity to 100%.
            if (value >= maxSignal) return maxSignal;

            // Correction needs a dark matrix; without one every choice plots raw values. Level 2
            // also multiplies by the inverted reference matrix after subtracting dark.
            if ((correction > 0) && (darkMatrix != null)) {
                value -= darkMatrix[index][line];
                if (correction > 1) {
                    value *= reMatrixInversed[index][line];
                }
            }
            return value;
        }

        public void cleanUp() {

        }

        /**
         * Largest value of the Max series, starting from 0, so a series that is empty or entirely
         * negative gives 0.
         */
        public float getMaxValue() {
            float maxValue = 0;
            for (int i = 0; i < maxWrapper.getSize(); i++) {
                float val = maxWrapper.getYvalueAt(i);
                if (val > maxValue) {
                    maxValue = val;
                }
            }
            return maxValue;
        }

        public void setCamera(Camera camera) {
            DrReMatrix drReMatrix = camera.getDrReMatrix();
            // Both matrices come from the same DrReMatrix, so they are either both set or both
            // null.
            darkMatrix = drReMatrix != null ? drReMatrix.getDarkMatrix() : null;
            reMatrixInversed = drReMatrix != null ? drReMatrix.getReMatrixInversed() : null;
            // X-ray cameras switch the plot to pixel mode, with one x point per pixel of width.
            showPixels = Camera.isXray(camera);

            BandNames bandNames = camera.getBandNames();

            // Old data is cleared before the axis is rebuilt for the new camera.
            for (DataWrapper w : (List<DataWrapper>) (List) getWrappers()) {
                w.clearData();
            }

            maxSignal = camera.getMaxSignal().maxPixelValue();

            // Pixel-mode labels are the first band name, a colon and the column: "name:0",
            // "name:1" and so on up to width-1.
            if (showPixels) {
                dataWidth = camera.getWidth().value;
                String[] values = new String[dataWidth];
                for (int i = 0; i < dataWidth; i++) {
                    int row = i / dataWidth;
                    int col = i % dataWidth;
                    String rowStr = bandNames.get(row);
                    values[i] = rowStr + ":" + col;
                }
                setValues(values);
            } else {
                dataWidth = bandNames.size();
                // Numeric band names become real x coordinates on every series; otherwise the
                // names are used as category labels.
                if (bandNames.isNumber()) {
                    for (DataWrapper w : (List<DataWrapper>) (List) getWrappers()) {
                        w.setDataX(bandNames.toFloatArray());
                    }
                    setValues(null);
                } else {
                    String[] values = bandNames.toArray();
                    setValues(values);
                }
            }

            // Fresh zeroed y arrays of dataWidth, so setYvalueAt stays in range for every index
            // setData writes.
            for (DataWrapper wrapper : (List<DataWrapper>) (List) getWrappers()) {
                wrapper.setDataY(new float[dataWidth]);
            }

            // Y axis tops out 5% above saturation, so clipped values stay visible below the upper
            // edge.
            setYmax(maxSignal * 1.05);
            setMinMax();
            contentPaint();
        }

        protected String getNoSpectraDesc() {
            // Text shown in the plot while it has no data, which points the user to the camera
            // button.
            return "Turn on the Camera switch to start capturing image data";
        }
    }
}
