/*
 * Builds the measurement settings view for dark and white references. It has frame-count spinners,
 * capture-mode combo boxes, reference delay fields, a reference cache section and advanced quality
 * options. Each control takes its starting value from BreezeProperties and writes changes back
 * through its listener. Some listeners also notify TcpManager or repaint the entry list in
 * MaintenancePanel. showEntry reloads the displayed values and rebinds the calibrated white target
 * field to the selected camera. leaveEntry hands off to the cache panel. The capture-mode
 * listeners share the warning and delay fields held by this panel, and they read them only when a
 * change fires.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.measure.ReferenceFile;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.map.common.update.UpdateHelper;

public class ReferencesSettingsPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

    private final BreezeSpinnerInputPanel numberOfDarkReferenceFramesInputField;
    private final ReferenceCachePanel referenceCachePanel;
    private final HardwareSidePanel hardwareSidePanel;
    private final BreezeSpinnerInputPanel numberOfWhiteReferenceFramesInputField;
    /**
     * Holds the record-length spinner only for the runtime client product; otherwise it is null,
     * and showEntry checks for that before refreshing it.
     */
    private final BreezeSpinnerInputPanel runtimeRecordMaxFramesInputField;
    /**
     * Starts hidden; showEntry shows it only when the selected camera implements
     * Camera.WhiteReferenceIntensity.
     */
    private final HySpexCamera.CalibratedReflectanceTargetInputField calibratedReflectanceTargetInputField;
    /**
     * Visible only when the dark mode is UseStored and at least one recording camera has a shutter
     * and uses references; both the constructor and the dark combo listener apply this same test.
     */
    private final BreezeInfoPanel darkReferenceDisabledWarning;
    private final ReferenceCachePanel.ReferenceDelayInputField.Dark darkRefDelayInputField;
    private final ReferenceCachePanel.ReferenceDelayInputField.White whiteRefDelayInputField;

    public ReferencesSettingsPanel(MaintenancePanel mainGUI) {
        super(mainGUI);
        setLayout(new BorderLayout());

        // The side panel belongs to MaintenancePanel and is shared with other views, so it is
        // switched to the measurement hardware type whenever this view is built.
        hardwareSidePanel = mainGUI.getHardwareSidePanel();
        hardwareSidePanel.setType(HardwareSidePanel.HardwareType.Measurement);

        // Every section is appended as a new row of this grid via addPanel, and the grid is
        // wrapped in a scroll pane so long content can scroll.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
        BreezeScrollPane scrollPane = new BreezeScrollPane(mainPanel);
        this.add(scrollPane, BorderLayout.CENTER);

        numberOfWhiteReferenceFramesInputField = getReferenceFramesInputField(mainGUI, ReferenceFile.RuntimeReference.White);
        numberOfWhiteReferenceFramesInputField.setName("referenceframes");
        numberOfDarkReferenceFramesInputField = getReferenceFramesInputField(mainGUI, ReferenceFile.RuntimeReference.Dark);
        numberOfDarkReferenceFramesInputField.setName("referencedarkframes");

        ReferenceSettings.ReferenceAction darkReferenceMode = BreezeProperties.getInstance().getDarkReferenceCaptureMode();
        darkReferenceDisabledWarning = new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning, "Using cached dark reference when a camera has an automatic shutter is not recommended");
        // The initial visibility repeats the combo listener's rule, so the warning is correct
        // before the user changes any mode.
        darkReferenceDisabledWarning.setVisible(darkReferenceMode == ReferenceSettings.ReferenceAction.UseStored && hasCamerasUsingShutterReferences());

        if (getFrame().getProduct().equals(UpdateHelper.Product.BreezeRuntimeClient)) {
            // Range is 1 to 9999999 frames in steps of 1. The listener stores the value as a
            // FrameCount and repaints the entry list. This local shadows the field, which is
            // assigned from it at the end of the branch.
            BreezeSpinnerInputPanel runtimeRecordMaxFramesInputField = new BreezeSpinnerInputPanel(
                    "Breeze Runtime Client - Record max length",
                    "", 1.0f, 9999999.0f, 1.0f,
                    BreezeProperties.getInstance().getMaxFrameCount().value, "frames", evt -> {
                        {
                            BreezeProperties.getInstance().setMaxFrameCount(new FrameCount(evt.intValue()));
                            mainGUI.repaintEntryList();
                        }
                    }
            );
            runtimeRecordMaxFramesInputField.setUnitLabelWidth(100);
            runtimeRecordMaxFramesInputField.setName("maxframecount");
            addPanel(mainPanel, runtimeRecordMaxFramesInputField, false);
            this.runtimeRecordMaxFramesInputField = runtimeRecordMaxFramesInputField;
        } else {
            runtimeRecordMaxFramesInputField = null;
        }

        var darkPanel = new CollapsePanel.NoExpandCollapsePanel("Dark reference");
        darkPanel.setUnitWidth(60);
        darkPanel.setFont(new Font("Tahoma", Font.BOLD, 14));
        darkPanel.addPanel(numberOfDarkReferenceFramesInputField);
        // This combo's listener refers to darkRefDelayInputField, which is only assigned two lines
        // below; the listener looks the field up when it runs, not when it is created.
        darkPanel.addPanel(getReferenceCaptureComboBox(true));
        darkPanel.addPanel(darkReferenceDisabledWarning);
        darkRefDelayInputField = new ReferenceCachePanel.ReferenceDelayInputField.Dark(mainGUI);
        darkRefDelayInputField.setName("darkRefDelayInputField");
        // The delay field can be edited only when stored references are used, which matches the
        // rule the combo listener applies on later changes.
        darkRefDelayInputField.setEnabled(darkReferenceMode == ReferenceSettings.ReferenceAction.UseStored);
        darkPanel.addPanel(darkRefDelayInputField);
        addPanel(mainPanel, darkPanel, false);

        var whitePanel = new CollapsePanel.NoExpandCollapsePanel("White reference");
        whitePanel.setUnitWidth(60);
        whitePanel.setFont(new Font("Tahoma", Font.BOLD, 14));
        whitePanel.addPanel(numberOfWhiteReferenceFramesInputField);
        calibratedReflectanceTargetInputField = new HySpexCamera.CalibratedReflectanceTargetInputField(mainGUI,
                "Calibrated white reflectance target", BreezeInputFieldHelper.Format.OneRow);
        calibratedReflectanceTargetInputField.setVisible(false);
        whitePanel.addPanel(calibratedReflectanceTargetInputField);
        whitePanel.addPanel(getReferenceCaptureComboBox(false));
        whiteRefDelayInputField = new ReferenceCachePanel.ReferenceDelayInputField.White(mainGUI);
        whiteRefDelayInputField.setName("whiteRefDelayInputField");
        whiteRefDelayInputField.setEnabled(BreezeProperties.getInstance().getWhiteReferenceCaptureMode() == ReferenceSettings.ReferenceAction.UseStored);
        whitePanel.addPanel(whiteRefDelayInputField);
        // The empty JPanels act as spacers around the white section; each addPanel call also adds
        // a 10-pixel top inset after the first row.
        addPanel(mainPanel, new JPanel(), false);
        addPanel(mainPanel, whitePanel, false);
        addPanel(mainPanel, new JPanel(), false);

        var referenceManagementPanel = new CollapsePanel.NoExpandCollapsePanel("Cache management for stored White and Dark references");
        referenceManagementPanel.addPanel(new BreezeLabel("References for different integration times are cached per camera.", false, 14));
        // The cache panel receives both delay fields, so it works with the same instances shown in
        // the dark and white sections.
        referenceCachePanel = new ReferenceCachePanel(mainGUI, whiteRefDelayInputField, darkRefDelayInputField);
        referenceManagementPanel.addPanel(referenceCachePanel);
        addPanel(mainPanel, referenceManagementPanel, false);

        var advancedPanel = new CollapsePanel("Advanced");
        BreezeCheckBox requireReferenceRetakingBox = new BreezeCheckBox("Require retaking references when integration time has changed",
                BreezeProperties.getInstance().isReferenceCacheIntegrationTimeCheck(), checked -> {
            BreezeProperties.getInstance().setReferenceCacheIntegrationTimeCheck(checked);
            TcpManager.getInstance().setProperty("UpdateReferenceCache", "");
        });
        advancedPanel.addPanel(requireReferenceRetakingBox);
        advancedPanel.addPanel(new BreezeCheckBox("Show \"Take Dark Reference\" dialog before recording", BreezeProperties.getInstance().showDarkReferenceWizardStep(),
                BreezeProperties.getInstance()::setShowDarkReferenceWizardStep));
        // This confirming check box shows the given title and warning text, then stores the result
        // through the lambda; it is wrapped in an external link panel keyed
        // "dark-and-white-references".
        BreezeCheckBox.ConfirmBreezeCheckBox perfomReferenceQualityVerificationBox = new BreezeCheckBox.ConfirmBreezeCheckBox("Perform Breeze reference quality verification",
                BreezeProperties.getInstance().verifyReferenceQuality(), this,
                "Confirm disabling reference quality verification",
                "Using poor references results in poor measurement quality. Confirm that you want to disable Breeze from verifying the reference quality when it is captured. This can be useful if you have hardware that has bad pixels that are always oversaturated",
                checked -> BreezeProperties.getInstance().setVerifyReferenceQuality(checked), true);
        BreezeExternalLinkPanel referenceQualityLink = new BreezeExternalLinkPanel(perfomReferenceQualityVerificationBox, "dark-and-white-references");
        advancedPanel.addPanel(referenceQualityLink);
        // Unlike the other check boxes here, this listener also calls save() on the properties
        // right after setting the flag.
        BreezeCheckBox enableRuntimeQualityChecksBox = new BreezeCheckBox("Perform Runtime reference quality verification",
                BreezeProperties.getInstance().enableRuntimeQualityChecks(), checked -> {
            BreezeProperties.getInstance().setEnableRuntimeQualityChecks(checked);
            BreezeProperties.getInstance().save();
        });
        advancedPanel.addPanel(enableRuntimeQualityChecksBox);

        BreezeCheckBox.ConfirmBreezeCheckBox averageReferencesBox = new BreezeCheckBox.ConfirmBreezeCheckBox(
                "Store references as average values and images, to optimize disk usage",
                BreezeProperties.getInstance().useCompressedReferences(),
                this, "Confirm store references as averages only",
                "Enabling this option will store future references as an average value, losing individual reference details across the spatial and spectral dimensions. " +
                        "Existing references won't be affected. Press OK to proceed",
                checked -> BreezeProperties.getInstance().setUseCompressedReferences(checked),
                false
        );
        BreezeExternalLinkPanel averageReferencesLink = new BreezeExternalLinkPanel(averageReferencesBox, "reference-averaging");
        advancedPanel.addPanel(averageReferencesLink);
        // The slider covers 1 to 100, and the float value is cast to int before it is stored,
        // dropping any fraction.
        advancedPanel.addPanel(new BreezeSlider.BreezeSliderInputField("Historical reference files to keep:", 1.0f, 100.0f, BreezeProperties.getInstance().getReferenceFilesToKeepCount(),
                value -> BreezeProperties.getInstance().setReferenceFilesToKeepCount((int) value)));
        advancedPanel.addPanel(new BreezeLabel("Reference quality settings:", false, 14));
        // The callback saves all properties whenever the view panel reports a change to one of the
        // nodes below.
        var xmlPropertyPanel = new XmlPropertyViewPanel(mainGUI, () -> BreezeProperties.getInstance().save());
        advancedPanel.addPanel(xmlPropertyPanel);
        // The six reference quality thresholds are loaded as property nodes from the
        // measurement/referenceQuality path and passed to updatePanel with a null first argument.
        ArrayList nodes = new ArrayList<>();
        nodes.add(BreezeProperties.getInstance().getPropertyNode("measurement/referenceQuality/edgePercent"));
        nodes.add(BreezeProperties.getInstance().getPropertyNode("measurement/referenceQuality/darkMaxSignal"));
        nodes.add(BreezeProperties.getInstance().getPropertyNode("measurement/referenceQuality/whiteMinSignal"));
        nodes.add(BreezeProperties.getInstance().getPropertyNode("measurement/referenceQuality/whiteMaxSignal"));
        nodes.add(BreezeProperties.getInstance().getPropertyNode("measurement/referenceQuality/whitePixelVariation"));
        nodes.add(BreezeProperties.getInstance().getPropertyNode("measurement/referenceQuality/maxLineVariation"));
        xmlPropertyPanel.updatePanel(null, nodes);
        addPanel(mainPanel, advancedPanel, false);
        // The final filler is the only row added with expand true, so it takes all spare vertical
        // space and the sections stay packed at the top.
        addPanel(mainPanel, new JPanel(), true);
    }

    /**
     * Creates the mode selector for one reference type. CaptureNew and UseStored are always
     * offered; Disable is offered for white, and for dark only when WorkspaceManager.GUITEST is
     * set. The listener stores the chosen mode and enables the delay field only for UseStored. For
     * dark, it also recomputes the shutter warning. For example, choosing UseStored for dark while
     * a recording camera has a shutter and uses references both shows the warning and enables the
     * dark delay field.
     */
    private BreezeComboBoxInputField<ReferenceSettings.ReferenceAction> getReferenceCaptureComboBox(boolean dark) {
        BreezeComboBoxInputField<ReferenceSettings.ReferenceAction> box = new BreezeComboBoxInputField<>(
                "Reference mode", " ", BreezeInputFieldHelper.Format.OneRow);
        box.addItem(ReferenceSettings.ReferenceAction.CaptureNew);
        box.addItem(ReferenceSettings.ReferenceAction.UseStored);
        if (!dark || WorkspaceManager.GUITEST)
            box.addItem(ReferenceSettings.ReferenceAction.Disable);
        box.setSelectedItem(dark ? BreezeProperties.getInstance().getDarkReferenceCaptureMode() :
                BreezeProperties.getInstance().getWhiteReferenceCaptureMode());
        box.setChangedListener(action -> {
            boolean enableDelay = action == ReferenceSettings.ReferenceAction.UseStored;
            if (dark) {
                BreezeProperties.getInstance().setDarkReferenceCaptureMode(action);
                darkReferenceDisabledWarning.setVisible(enableDelay && hasCamerasUsingShutterReferences());
                darkRefDelayInputField.setEnabled(enableDelay);
            } else {
                BreezeProperties.getInstance().setWhiteReferenceCaptureMode(action);
                whiteRefDelayInputField.setEnabled(enableDelay);
            }
        });
        return box;
    }

    /**
     * True when any camera returned by getCamerasForRecord has a shutter and uses references when
     * recording; an empty camera list gives false.
     */
    private boolean hasCamerasUsingShutterReferences() {
        return HardwareRegistry.getInstance().getCamerasForRecord().stream().anyMatch(
                c -> c.hasShutter() && c.useReferencesWhenRecordingWithThisCamera());
    }

    /**
     * Builds a spinner from 1 to 999999 frames that starts from the dark or white frame count,
     * depending on referenceType. On change it writes the count for the matching type, calls
     * measurementSettingsChanged on TcpManager, and repaints the entry list.
     */
    private BreezeSpinnerInputPanel getReferenceFramesInputField(MaintenancePanel mainGUI, ReferenceFile.RuntimeReference referenceType) {
        return new BreezeSpinnerInputPanel(
                "Number of frames",
                "", 1.0f, 999999.0f, 1.0f,
                referenceType == ReferenceFile.RuntimeReference.Dark ?
                        BreezeProperties.getInstance().getDarkReferenceFrames().value :
                        BreezeProperties.getInstance().getWhiteReferenceFrames().value, BreezeInputFieldHelper.Format.OneRow, BreezeSpinner.NumberInputLocation.LEFT, "frames", evt -> {
            {
                if (referenceType == ReferenceFile.RuntimeReference.White)
                    BreezeProperties.getInstance().setWhiteReferenceFrames(new FrameCount(evt.intValue()));
                else if (referenceType == ReferenceFile.RuntimeReference.Dark)
                    BreezeProperties.getInstance().setDarkReferenceFrames(new FrameCount(evt.intValue()));
                TcpManager.getInstance().measurementSettingsChanged();
                mainGUI.repaintEntryList();
            }
        });
    }

    @Override
    public boolean showRightSettingsPanel() {
        // The right-hand hardware panel is shown only when the hardware settings property is on.
        return BreezeProperties.getInstance().isShowHardwareSettings();
    }

    @Override
    public String getType() {
        return "Measurement";
    }

    @Override
    public void setBgColor(Color bg) {
        super.setBgColor(bg);
    }

    private Camera getSelectedCamera() {
        // mainpanel is held by the superclass; it is cast to MaintenancePanel, the type passed to
        // the constructor, to reach the selected camera.
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }

    @Override
    public void showEntry(Object entry, Object context) {
        // The spinners are reset from the properties each time the view is shown, so they display
        // the current stored values.
        numberOfWhiteReferenceFramesInputField.setValue(BreezeProperties.getInstance().getWhiteReferenceFrames().value);
        numberOfDarkReferenceFramesInputField.setValue(BreezeProperties.getInstance().getDarkReferenceFrames().value);
        if (runtimeRecordMaxFramesInputField != null)
            runtimeRecordMaxFramesInputField.setValue(BreezeProperties.getInstance().getMaxFrameCount().value);
        referenceCachePanel.showEntry();

        Camera camera = getSelectedCamera();
        // The shared side panel is refreshed with the current cameras and the sample mover from
        // the registry.
        hardwareSidePanel.setCameras();
        hardwareSidePanel.setSampleMover(HardwareRegistry.getInstance().getSampleMover());

        if (camera instanceof Camera.WhiteReferenceIntensity c) {
            // Old listeners are removed before setFile, so loading this camera's file cannot write
            // back to the cameras. It also stops listeners from piling up over repeated showEntry
            // calls.
            calibratedReflectanceTargetInputField.getTextField().clearChangeListeners();
            calibratedReflectanceTargetInputField.setFile(c.getWhiteReferenceTargetFile());
            // The chosen target file is applied to every camera that supports one
            calibratedReflectanceTargetInputField.getTextField().addChangeListener(e -> {
                // The loop uses getCameras, the full registry, rather than only the recording
                // cameras. The text is turned into a File, or null, through FileFromAbsolutePath.
                for (Camera camera1 : HardwareRegistry.getInstance().getCameras()) {
                    if (camera1 instanceof Camera.WhiteReferenceIntensity) {
                        ((Camera.WhiteReferenceIntensity) camera1).setWhiteReferenceTargetFile(
                                new FileFromAbsolutePath(e.getText()).fileOrNull());
                    }
                }
            });
            calibratedReflectanceTargetInputField.setVisible(true);
        } else
            calibratedReflectanceTargetInputField.setVisible(false);
    }


    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback leaveControlCallback) {
        // Always reports Ok after the cache panel has handled its own leave step, so this view
        // never blocks navigation.
        referenceCachePanel.leaveEntry();
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public String toString() {
        // Produces a summary such as "Dark <delay>, White <delay> (name)". The parenthesised file
        // part is empty when no calibrated target file is set.
        File f = calibratedReflectanceTargetInputField.getFile();
        String file = "";
        if (f != null) {
            file = " (" + FileHelper.getFileName(f) + ")";
        }
        return String.format("Dark %s, White %s%s",
                BreezeProperties.getInstance().getDarkReferenceDelay().toCompactNiceString(),
                BreezeProperties.getInstance().getWhiteReferenceDelay().toCompactNiceString(), file);
    }

    /**
     * Appends panel as a new full-width row. gridy is the current component count, so rows are
     * placed in call order. Every row except the first gets a 10-pixel top inset. Only rows added
     * with expand get vertical weight. The panel is made non-opaque so the parent background shows
     * through.
     */
    public static void addPanel(JPanel mainPanel, JComponent panel, boolean expand) {
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        if (expand)
            c.weighty = 1;
        c.gridx = 0;
        c.gridy = mainPanel.getComponentCount();
        c.insets = new Insets(mainPanel.getComponentCount() > 0 ? 10 : 0, 0, 0, 0);
        panel.setOpaque(false);
        mainPanel.add(panel, c);
    }

}
