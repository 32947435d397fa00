/*
 * Builds the measurement settings page for dark and white references: frame counts, capture modes,
 * reference delays, cache management and advanced quality options, stacked in one scrolling
 * column. Most controls write straight to the BreezeProperties singleton from their listeners, and
 * some also notify TcpManager or repaint the maintenance entry list. showEntry reloads the values
 * from properties and the selected camera each time the page is shown, and leaveEntry forwards to
 * the cache panel. The reference quality XML nodes are read from properties, edited in an
 * XmlPropertyViewPanel, and copied back into the properties document just before saving.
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

import org.w3c.dom.Node;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.entry.EntryWithSave;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.measure.SpectralReference;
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

/**
 * Settings page hosted by a MaintenancePanel; it is built once in the constructor and then
 * refreshed through the showEntry and leaveEntry calls.
 */
public class ReferencesSettingsPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

    private final BreezeSpinnerInputPanel numberOfWhiteReferenceFramesInputField;
    private final BreezeSpinnerInputPanel numberOfDarkReferenceFramesInputField;
    /**
     * Stays null unless the running product is the runtime client, so every later use must check
     * for null first, as showEntry does.
     */
    private final BreezeSpinnerInputPanel runtimeRecordMaxFramesInputField;

    /**
     * Receives both delay fields when it is built, and takes part in this page's showEntry and
     * leaveEntry.
     */
    private final ReferenceCachePanel referenceCachePanel;
    private final HardwareSidePanel hardwareSidePanel;
    /**
     * Hidden until showEntry finds that the selected camera implements
     * Camera.WhiteReferenceIntensity.
     */
    private final HySpexCamera.CalibratedReflectanceTargetInputField calibratedReflectanceTargetInputField;
    /**
     * Visible only while the dark mode is UseStored and at least one recording camera has a
     * shutter and uses references; the constructor and the dark combo listener both recompute
     * this.
     */
    private final BreezeInfoPanel darkReferenceDisabledWarning;

    /**
     * Enabled only while its reference mode is UseStored; the capture mode combo listeners toggle
     * both delay fields.
     */
    private final ReferenceCachePanel.ReferenceDelayInputField.Dark darkRefDelayInputField;
    private final ReferenceCachePanel.ReferenceDelayInputField.White whiteRefDelayInputField;
    /**
     * Index-aligned with referenceQualityNodes: syncReferenceQualityNodes pairs entry i of this
     * array with node i, so reordering one without the other would write nodes to the wrong paths.
     */
    private static final String[] REFERENCE_QUALITY_PATHS = {
            "measurement/referenceQuality/edgePercent",
            "measurement/referenceQuality/darkMaxSignal",
            "measurement/referenceQuality/whiteMinSignal",
            "measurement/referenceQuality/whiteMaxSignal",
            "measurement/referenceQuality/whitePixelVariation",
            "measurement/referenceQuality/maxLineVariation",
    };

    private XmlPropertyViewPanel referencesPanel;
    /**
     * Reloaded on every showEntry; it may contain null entries when a path has no node in
     * properties.
     */
    private ArrayList<Node> referenceQualityNodes;

    public ReferencesSettingsPanel(MaintenancePanel maintenancePanel) {
        super(maintenancePanel);
        setLayout(new BorderLayout());
        // The side panel is shared with the MaintenancePanel, so switching its type to Measurement
        // affects what that panel shows for the whole page.
        hardwareSidePanel = maintenancePanel.getHardwareSidePanel();
        hardwareSidePanel.setType(HardwareSidePanel.HardwareType.Measurement);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(BreezeTheme.getInstance().getPanelBackground());

        // Every section is added to the inner grid panel, so the whole page scrolls as one column.
        add(new BreezeScrollPane(panel), BorderLayout.CENTER);

        numberOfWhiteReferenceFramesInputField = getReferenceFramesInputField(maintenancePanel, SpectralReference.ReferenceType.White);
        numberOfWhiteReferenceFramesInputField.setName("referenceframes");
        numberOfDarkReferenceFramesInputField = getReferenceFramesInputField(maintenancePanel, SpectralReference.ReferenceType.Dark);
        numberOfDarkReferenceFramesInputField.setName("referencedarkframes");

        // Read once for the initial warning visibility and delay field state; later mode changes
        // are handled by the dark combo listener.
        ReferenceSettings.ReferenceAction darkReferenceCaptureMode = BreezeProperties.getInstance().getDarkReferenceCaptureMode();
        darkReferenceDisabledWarning = new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning, "Using cached dark reference when a camera has an automatic shutter is not recommended");
        darkReferenceDisabledWarning.setVisible(darkReferenceCaptureMode == ReferenceSettings.ReferenceAction.UseStored && hasCamerasUsingShutterReferences());

        // The record-length spinner exists only for the runtime client product; other products get
        // a null field.
        if (getFrame().getProduct().equals(UpdateHelper.Product.BreezeRuntimeClient))
        {
            // Accepts 1 to 9999999 frames in steps of 1, starting from the stored max frame count.
            runtimeRecordMaxFramesInputField = new BreezeSpinnerInputPanel(
                    "Breeze Runtime Client - Record max length",
                    "",
                    1, 9999999, 1, BreezeProperties.getInstance().getMaxFrameCount().value,
                    "frames",
                    value -> {
                        // The property is written on every spinner change, and the entry list is
                        // then repainted so it shows the new value.
                        BreezeProperties.getInstance().setMaxFrameCount(new FrameCount(value.intValue()));
                        maintenancePanel.repaintEntryList();
                    });
            runtimeRecordMaxFramesInputField.setUnitLabelWidth(100);
            runtimeRecordMaxFramesInputField.setName("maxframecount");
            addPanel(panel, runtimeRecordMaxFramesInputField, false);
        }
        else {
            // Needed because the field is final and must be assigned on every constructor path.
            runtimeRecordMaxFramesInputField = null;
        }

        CollapsePanel.NoExpandCollapsePanel darkPanel = new CollapsePanel.NoExpandCollapsePanel("Dark reference");
        darkPanel.setUnitWidth(60);
        darkPanel.setFont(new Font("Tahoma", Font.BOLD, 14));
        darkPanel.addPanel(numberOfDarkReferenceFramesInputField);
        // Dark variant: Disable is left out of the choices unless GUI test mode is on.
        darkPanel.addPanel(getReferenceCaptureComboBox(true));
        darkPanel.addPanel(darkReferenceDisabledWarning);

        darkRefDelayInputField = new ReferenceCachePanel.ReferenceDelayInputField.Dark(maintenancePanel);
        darkRefDelayInputField.setName("darkRefDelayInputField");
        // Matches the listener rule, so the delay field starts disabled unless the stored dark
        // mode is UseStored.
        darkRefDelayInputField.setEnabled(darkReferenceCaptureMode == ReferenceSettings.ReferenceAction.UseStored);
        darkPanel.addPanel(darkRefDelayInputField);

        addPanel(panel, darkPanel, false);

        CollapsePanel.NoExpandCollapsePanel whitePanel = new CollapsePanel.NoExpandCollapsePanel("White reference");
        whitePanel.setUnitWidth(60);
        whitePanel.setFont(new Font("Tahoma", Font.BOLD, 14));
        whitePanel.addPanel(numberOfWhiteReferenceFramesInputField);

        calibratedReflectanceTargetInputField = new HySpexCamera.CalibratedReflectanceTargetInputField(maintenancePanel, "Calibrated white reflectance target", BreezeInputFieldHelper.Format.OneRow);
        // Starts hidden; showEntry decides visibility from the selected camera.
        calibratedReflectanceTargetInputField.setVisible(false);
        whitePanel.addPanel(calibratedReflectanceTargetInputField);

        whitePanel.addPanel(getReferenceCaptureComboBox(false));

        whiteRefDelayInputField = new ReferenceCachePanel.ReferenceDelayInputField.White(maintenancePanel);
        whiteRefDelayInputField.setName("whiteRefDelayInputField");
        whiteRefDelayInputField.setEnabled(BreezeProperties.getInstance().getWhiteReferenceCaptureMode() == ReferenceSettings.ReferenceAction.UseStored);
        whitePanel.addPanel(whiteRefDelayInputField);

        // The empty panels act as spacers; each gets the 10 pixel top inset from addPanel, which
        // widens the gap around the white section.
        addPanel(panel, new JPanel(), false);
        addPanel(panel, whitePanel, false);
        addPanel(panel, new JPanel(), false);

        CollapsePanel.NoExpandCollapsePanel cachePanel = new CollapsePanel.NoExpandCollapsePanel("Cache management for stored White and Dark references");
        cachePanel.addPanel(new BreezeLabel("References for different integration times are cached per camera.", false, 14));
        // The cache panel gets the same delay field instances shown in the dark and white
        // sections.
        cachePanel.addPanel(referenceCachePanel = new ReferenceCachePanel(maintenancePanel, whiteRefDelayInputField, darkRefDelayInputField));
        addPanel(panel, cachePanel, false);

        CollapsePanel advancedPanel = new CollapsePanel("Advanced");
        // Besides storing the flag, the change sends an UpdateReferenceCache property with an
        // empty value through TcpManager.
        BreezeCheckBox integrationTimeCheck = new BreezeCheckBox("Require retaking references when integration time has changed", BreezeProperties.getInstance().isReferenceCacheIntegrationTimeCheck(), isSelected -> {
            BreezeProperties.getInstance().setReferenceCacheIntegrationTimeCheck(isSelected);
            TcpManager.getInstance().setProperty("UpdateReferenceCache", "");
        });

        advancedPanel.addPanel(integrationTimeCheck);
        advancedPanel.addPanel(new BreezeCheckBox("Show \"Take Dark Reference\" dialog before recording", BreezeProperties.getInstance().showDarkReferenceWizardStep(), BreezeProperties.getInstance()::setShowDarkReferenceWizardStep));

        // A confirm dialog with the given title and text is tied to this box; the last argument
        // changes how the confirmation behaves.
        BreezeCheckBox.ConfirmBreezeCheckBox verifyRadiometersCheck = new BreezeCheckBox.ConfirmBreezeCheckBox(
                "Perform Breeze reference quality verification",
                BreezeProperties.getInstance().verifyReferenceQuality(),
                this,
                "Disabling reference quality check",
                "Using poor references results in poor measurement quality. Confirm that you want to disable "+
                        "Breeze from verifying the reference quality when it is captured. This can be useful if you "+
                        "have hardware that has bad pixels that are always oversaturated",
                isSelected -> BreezeProperties.getInstance().setVerifyReferenceQuality(isSelected),
                true);

        advancedPanel.addPanel(new BreezeExternalLinkPanel(verifyRadiometersCheck, "dark-and-white-references"));

        // Unlike the other checkboxes, this one saves properties at once after each toggle.
        advancedPanel.addPanel(new BreezeCheckBox("Perform Runtime reference quality verification",
                BreezeProperties.getInstance().enableRuntimeQualityChecks(),
                isSelected -> {
                    BreezeProperties.getInstance().setEnableRuntimeQualityChecks(isSelected);
                    BreezeProperties.getInstance().save();
                }));

        BreezeCheckBox.ConfirmBreezeCheckBox saveReferenceCheck = new BreezeCheckBox.ConfirmBreezeCheckBox(
                "Store references as average values and images, to optimize disk usage",
                BreezeProperties.getInstance().useCompressedReferences(),
                this,
                "Confirm store references as averages only",
                "Enabling this option will store future references as an average value, losing individual reference details across the spatial and spectral dimensions. Existing references will not be affected. Press OK to proceed",
                isSelected -> BreezeProperties.getInstance().setUseCompressedReferences(isSelected),
                false);

        advancedPanel.addPanel(new BreezeExternalLinkPanel(saveReferenceCheck, "reference-averaging"));
        // The slider allows 1 to 100 history files, and its value is cast to int before it is
        // stored.
        advancedPanel.addPanel(new BreezeSlider.BreezeSliderInputField(
                "Historical reference files to keep:",
                1,
                100,
                BreezeProperties.getInstance().getReferenceFilesToKeepCount(),
                (value) -> BreezeProperties.getInstance().setReferenceFilesToKeepCount((int)value)
        ));

        advancedPanel.addPanel(new BreezeLabel("Reference quality settings:", false, 14));

        // Save callback for the XML editor; the edited nodes must be synced into the properties
        // document before save, or the save would write the old nodes.
        EntryWithSave entryWithSave = () -> {
            syncReferenceQualityNodes();

            BreezeProperties.getInstance().save();
        };

        referencesPanel = new XmlPropertyViewPanel(maintenancePanel, entryWithSave);
        advancedPanel.addPanel(referencesPanel);

        // Loads the initial node list so the editor has content before the first showEntry.
        referenceQualityNodes = getReferenceQualityNodes();
        referencesPanel.updatePanel(null, referenceQualityNodes);

        addPanel(panel, advancedPanel, false);
        // The final filler is the only row with vertical weight, so it takes the spare height and
        // keeps the sections packed at the top.
        addPanel(panel, new JPanel(), true);
    }

    /**
     * Returns one entry per path in REFERENCE_QUALITY_PATHS, in the same order, so the list size
     * always matches the array length even when a lookup returns null.
     */
    private ArrayList<Node> getReferenceQualityNodes() {
        ArrayList<Node> nodes = new ArrayList<>();
        for (String path : REFERENCE_QUALITY_PATHS) {
            nodes.add(BreezeProperties.getInstance().getPropertyNode(path));
        }
        return nodes;
    }

    // Copies edited quality nodes back into the properties document where they differ
    private void syncReferenceQualityNodes() {
        for (int i = 0; i < REFERENCE_QUALITY_PATHS.length; i++) {
            Node newNode = referenceQualityNodes.get(i);
            Node oldNode = BreezeProperties.getInstance().getPropertyNode(REFERENCE_QUALITY_PATHS[i]);
            // A node that is still the same object was edited in place and is already in the
            // document; only a different node is swapped in. Missing nodes on either side are
            // skipped.
            if (oldNode != null && newNode != null && !oldNode.isSameNode(newNode)) {
                // A deep importNode copies the edited node into the properties document, because
                // DOM rejects inserting a node owned by another document.
                newNode = oldNode.getOwnerDocument().importNode(newNode, true);
                oldNode.getParentNode().replaceChild(newNode, oldNode);
            }
        }
    }

    /**
     * Builds the capture mode selector for dark (forDark true) or white references, with the
     * stored mode preselected.
     */
    private BreezeComboBoxInputField<ReferenceSettings.ReferenceAction> getReferenceCaptureComboBox(boolean forDark) {
        BreezeComboBoxInputField<ReferenceSettings.ReferenceAction> referenceComboBox = new BreezeComboBoxInputField<>("Reference mode", " ", BreezeInputFieldHelper.Format.OneRow);
        referenceComboBox.addItem(ReferenceSettings.ReferenceAction.CaptureNew);
        referenceComboBox.addItem(ReferenceSettings.ReferenceAction.UseStored);

        // White always offers Disable; dark offers it only when WorkspaceManager.GUITEST is set.
        if (!forDark || WorkspaceManager.GUITEST) {
             referenceComboBox.addItem(ReferenceSettings.ReferenceAction.Disable);
        }

        ReferenceSettings.ReferenceAction action = forDark ? BreezeProperties.getInstance().getDarkReferenceCaptureMode() : BreezeProperties.getInstance().getWhiteReferenceCaptureMode();
        // The stored mode is selected before the listener is attached, so this first selection
        // does not rerun the listener.
        referenceComboBox.setSelectedItem(action);

        referenceComboBox.setChangedListener(action1 -> {
            // Mode changes are persisted at once, and the related delay field is enabled only for
            // UseStored, since delays concern stored references.
            boolean isUseStored = action1 == ReferenceSettings.ReferenceAction.UseStored;
            if (forDark)
            {
                BreezeProperties.getInstance().setDarkReferenceCaptureMode(action1);
                // Recomputed on each dark mode change; choosing CaptureNew or Disable always hides
                // the warning.
                darkReferenceDisabledWarning.setVisible(isUseStored && hasCamerasUsingShutterReferences());
                darkRefDelayInputField.setEnabled(isUseStored);
            } else {
                BreezeProperties.getInstance().setWhiteReferenceCaptureMode(action1);
                whiteRefDelayInputField.setEnabled(isUseStored);
            }
        });

        return referenceComboBox;
    }

    /**
     * Returns false when no recording cameras are registered; one camera with a shutter that also
     * uses references while recording is enough for true.
     */
    private boolean hasCamerasUsingShutterReferences() {
        return HardwareRegistry.getInstance().getCamerasForRecord().stream().anyMatch(camera -> camera.hasShutter() && camera.useReferencesWhenRecordingWithThisCamera());
    }

    /**
     * Shared builder for the white and dark frame spinners, with a range of 1 to 999999 and a
     * start value taken from the matching stored frame count.
     */
    private BreezeSpinnerInputPanel getReferenceFramesInputField(MaintenancePanel componentAncestor, SpectralReference.ReferenceType referenceType) {
        return new BreezeSpinnerInputPanel(
                "Number of frames",
                "",
                1, 999999, 1, referenceType.isDark() ? BreezeProperties.getInstance().getDarkReferenceFrames().value : BreezeProperties.getInstance().getWhiteReferenceFrames().value,
                BreezeInputFieldHelper.Format.OneRow,
                BreezeSpinner.NumberInputLocation.LEFT,
                "frames",
                value -> {
                    // Writes the count for the spinner's reference type, then tells TcpManager the
                    // measurement settings changed and repaints the entry list.
                    if (referenceType == SpectralReference.ReferenceType.White)
                        BreezeProperties.getInstance().setWhiteReferenceFrames(new FrameCount(value.intValue()));
                    else if (referenceType.isDark())
                        BreezeProperties.getInstance().setDarkReferenceFrames(new FrameCount(value.intValue()));
                    TcpManager.getInstance().measurementSettingsChanged();
                    componentAncestor.repaintEntryList();
                });
    }

    @Override
    public boolean showRightSettingsPanel() {
        // The right-hand settings panel follows the show-hardware-settings property.
        return BreezeProperties.getInstance().isShowHardwareSettings();
    }

    @Override
    public String getType()
    {
        return "Measurement";
    }

    @Override
    public void setBgColor(Color bgColor)
    {
        super.setBgColor(bgColor);
    }

    private Camera getSelectedCamera() {
        // The cast holds because the constructor receives a MaintenancePanel and passes it to the
        // superclass.
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }

    @Override
    public void showEntry(Object previousLeaveEntrySuccess, Object resultOfPreviousLeaveEntry) {
        numberOfWhiteReferenceFramesInputField.setValue(BreezeProperties.getInstance().getWhiteReferenceFrames().value);
        numberOfDarkReferenceFramesInputField.setValue(BreezeProperties.getInstance().getDarkReferenceFrames().value);
        if (runtimeRecordMaxFramesInputField != null)
            runtimeRecordMaxFramesInputField.setValue(BreezeProperties.getInstance().getMaxFrameCount().value);

        referenceCachePanel.showEntry();

        Camera camera = getSelectedCamera();

        hardwareSidePanel.setCameras();
        hardwareSidePanel.setSampleMover(HardwareRegistry.getInstance().getSampleMover());

        if (camera instanceof Camera.WhiteReferenceIntensity) {
            Camera.WhiteReferenceIntensity whiteReferencePanel = (Camera.WhiteReferenceIntensity) camera;
            // Old listeners are cleared before setFile, so loading the file does not write back to
            // cameras, and repeat visits do not stack listeners.
            calibratedReflectanceTargetInputField.getTextField().clearChangeListeners();
            calibratedReflectanceTargetInputField.setFile(whiteReferencePanel.getWhiteReferenceTargetFile());
            // An edit applies the path to every registered camera with WhiteReferenceIntensity,
            // not only the selected one; a path that does not resolve is stored as null through
            // fileOrNull.
            calibratedReflectanceTargetInputField.getTextField().addChangeListener(event -> {
                for (Camera camera1 : HardwareRegistry.getInstance().getCameras()) {
                    if (camera1 instanceof Camera.WhiteReferenceIntensity) {
                        ((Camera.WhiteReferenceIntensity) camera1).setWhiteReferenceTargetFile(new FileFromAbsolutePath(event.getText()).fileOrNull());
                    }
                }
            });
            calibratedReflectanceTargetInputField.setVisible(true);
        } else {
            calibratedReflectanceTargetInputField.setVisible(false);
        }

        // A fresh node list is fetched so that the list the editor edits matches the current
        // properties document.
        referenceQualityNodes = getReferenceQualityNodes();
        referencesPanel.updatePanel(null, referenceQualityNodes);
    }

    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback leaveEntry) {
        // Always returns Ok, so leaving this page is never blocked; only the cache panel is told
        // about it.
        referenceCachePanel.leaveEntry();

        return WizardStep.LeaveResult.Ok;
    }
    @Override
    public String toString() {
        File whiteReferenceTargetFile = calibratedReflectanceTargetInputField.getFile();
        String whiteRefExtra = "";

        if (whiteReferenceTargetFile != null)
        {
            whiteRefExtra += " (" + FileHelper.getFileName(whiteReferenceTargetFile) + ")";
        }

        return String.format("Dark %s, White %s%s",
                BreezeProperties.getInstance().getDarkReferenceDelay().toCompactNiceString(),
                BreezeProperties.getInstance().getWhiteReferenceDelay().toCompactNiceString(),
                whiteRefExtra);
    }

    /**
     * Appends a component as the next full-width row: gridy equals the current component count, so
     * the third component lands at gridy 2. Every row after the first gets a 10 pixel top inset,
     * and the component is made non-opaque so the parent background shows through.
     */
    static public void addPanel(JPanel parentPanel, JComponent jComponent, boolean expandVertically) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        if (expandVertically)
            gridBagConstraints.weighty = 1;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = parentPanel.getComponentCount();

        gridBagConstraints.insets = new Insets(parentPanel.getComponentCount() > 0 ? 10 : 0, 0, 0, 0);

        jComponent.setOpaque(false);
        parentPanel.add(jComponent, gridBagConstraints);
    }
}
