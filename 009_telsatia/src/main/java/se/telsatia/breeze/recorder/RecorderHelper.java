/*
 * Builds the Swing sections of a recorder settings screen: a record mode section and a references
 * section, plus a helper that switches the sample mover and measure settings between demo and
 * normal mode. The record mode section lets the user pick fixed-length or continuous recording and
 * choose a segmentation level, and it adds play settings in continuous mode. The references
 * section either offers a Connect button or shows dark and white reference combo boxes. Each
 * change in a combo box writes the chosen action back into ReferenceSettings and BreezeProperties.
 * The "use stored" entry recomputes its remaining-time label in toString, so checkValidTime
 * repaints to refresh it.
 */
package se.telsatia.breeze.recorder;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.hardware.MultiCameraSettingsPanel;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;

public class RecorderHelper {

    /**
     * Builds the section and appends it to panel as a new row. The starting state comes from
     * defaultMode. Both radio buttons pass true as the second argument of setRecordMode. The
     * segmentation field writes its selected index into the workflow's visualisation node.
     */
    public static void addRecordModeSection(JPanel panel,
                                     BreezeRecorder.BreezeRecorderViewPanel recorderPanel,
                                     BreezeRecorder.RecordMode defaultMode,
                                     MultiCameraSettingsPanel.MultiModeInputField multiModeInputField,
                                     MeasureSettings measureSettings,
                                     Workflow workflow) {
        DefaultSettingsPanel.SectionPanel sectionPanel = new DefaultSettingsPanel.SectionPanel("Record mode");
        JPanel deadTimePanel = new JPanel(new GridBagLayout());
        deadTimePanel.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        GridBagConstraints innerGbc = new GridBagConstraints();
        // Fetched once here. Only the continuous branch uses it.
        SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
        // The two initial-selected flags are negations of each other, so exactly one button starts
        // selected, and the ButtonGroup keeps them exclusive afterwards.
        BreezeRadioButton measurementRadioButton = new BreezeRadioButton("Fixed length",
                12,
                group,
                defaultMode.isMeasurement(),
                (breezeRadioButton, aBoolean) -> recorderPanel.setRecordMode(BreezeRecorder.RecordMode.Measurement, true));
        deadTimePanel.add(measurementRadioButton, innerGbc);
        // The second button goes in column 1 with weightx 1 and a west anchor, so it sits right
        // next to the first button and all extra width falls to its right.
        GridBagConstraints innerGbcRight = new GridBagConstraints();
        innerGbcRight.gridx = 1;
        innerGbcRight.weightx = 1;
        innerGbcRight.anchor = GridBagConstraints.WEST;
        BreezeRadioButton playRadioButton = new BreezeRadioButton("Continuous",
                12,
                group,
                !defaultMode.isMeasurement(),
                (breezeRadioButton, aBoolean) -> recorderPanel.setRecordMode(BreezeRecorder.RecordMode.Play, true));
        deadTimePanel.add(playRadioButton, innerGbcRight);
        sectionPanel.addComponentHorizontal(deadTimePanel);
        sectionPanel.addComponentHorizontal(multiModeInputField, 5);
        PPExportSegmentation.SegmentationInputField segmentationInputField = new PPExportSegmentation.SegmentationInputField();
        segmentationInputField.getLabel().setFontSize(12);
        segmentationInputField.setLabelWidth(80);
        segmentationInputField.init(workflow);
        // The listener ignores its comboBox argument and reads the field's own selected index.
        segmentationInputField.setChangedListener(comboBox ->
                workflow.getVisualisationNode().setSegmentationLevel(segmentationInputField.getSelectedIndex()));
        sectionPanel.addComponentHorizontal(segmentationInputField);
        // In fixed-length mode the field is hidden and disabled unless the analyse mode property
        // is CONTINUOUS and the analyse tree is non-empty. For example, CONTINUOUS with an empty
        // tree still hides it.
        if (defaultMode.isMeasurement()) {
            if (!BreezeProperties.getInstance().getRecordAnalyseMode().equals(BreezeRecorder.RecordAnalyseMode.CONTINUOUS)
                    || workflow.getAnalyseTree().isEmpty()) {
                segmentationInputField.setEnabled(false);
                segmentationInputField.setVisible(false);
            }
        } else {
            // The shutter flag comes from the first camera returned by getCamerasForRecord.
            var playSettings = new RecorderPlaySettings(
                    workflow,
                    measureSettings,
                    HardwareRegistry.getInstance().getCamerasForRecord().getFirst().hasShutter(),
                    sampleMover
            );
            sectionPanel.addComponentHorizontal(playSettings,0);

            // In continuous mode the field is always visible, but it is disabled when there is no
            // analyse tree to segment.
            segmentationInputField.setVisible(true);
            if (workflow.getAnalyseTree().isEmpty()) {
                segmentationInputField.setEnabled(false);
            }
        }
        // Using the current component count as the row index stacks each added section below the
        // previous ones.
        panel.add(sectionPanel, GridBagHelper.createWithWeigthX1(panel.getComponentCount(), new Insets(0, 0, 0, 0)));
    }

    /**
     * The combo box fields stay null when the hardware is not connected or no references are used.
     * The checkValidTime helper tolerates that.
     */
    public static class ReferenceSectionPanel extends DefaultSettingsPanel.SectionPanel {
        private ReferenceComboBoxInputField darkRefComboBox;
        private ReferenceComboBoxInputField whiteRefComboBox;

        public interface OnConnectCallback{
            void connect();
        }

        /**
         * Takes one of three branches. With no connected hardware, it shows an info label and a
         * Connect button. With hardware and references in use, it shows the reference combo boxes.
         * Otherwise the section holds only its title.
         */
        public ReferenceSectionPanel(BreezeFrame breezeFrame, OnConnectCallback connectCallback, ReferenceSettings referenceSettings) {
            super("References");
            if(!referenceSettings.isHardwareConnected()) {
                ImageIcon icon = ImageHelper.getResourceIcon("information");
                addComponent(new BreezeLabel("Hardware not connected", icon, 12));
                // Connect opens a cancellable progress dialog. Inside it, all cameras are
                // connected first, and only then are the info text updated and connectCallback
                // invoked, so the callback sees the connected hardware.
                var button = EntryMainHelper.createSmallTextButton("Connect", () -> BreezeProgressDialog.startProgressWithCancel(breezeFrame, new ProgressAction() {
                    @Override
                    public void runAction() {
                        ConnectProgressAction.connectAll(getProgressManager(), breezeFrame,  referenceSettings.getCameras());
                        setInfoText("Updating settings");
                        connectCallback.connect();
                    }
                }, "Connecting hardware"));
                addComponentRight(button);
            } else if(referenceSettings.useAnyReferences()){
                darkRefComboBox = new ReferenceComboBoxInputField(true, referenceSettings);
                // The combo box constructor may already have hidden the dark box when it captures
                // automatically. A hidden box is not added at all.
                if (darkRefComboBox.isVisible()) {
                    // The warning is shown when the selected dark action does not record a new
                    // reference while some camera has a shutter.
                    if(!ReferenceSettings.ReferenceAction.getAction(darkRefComboBox.getSelectedItem()).record() && HardwareRegistry.getInstance().anyCameraHasShutter()) {
                        addComponentHorizontal(setWarningIconAfterComboBox(darkRefComboBox, "Using stored dark reference",
                                "Using cached dark references is generally discouraged when the camera has an automatic shutter. Consider adjusting the dark reference capture mode if applicable."));
                    }
                    else {
                        addComponentHorizontal(darkRefComboBox);
                    }
                }
                whiteRefComboBox = new ReferenceComboBoxInputField(false, referenceSettings);
                // The white box is always added. It is wrapped with a warning icon when the stored
                // white reference must be recaptured.
                if (referenceSettings.shouldCaptureNewWhiteStoredReference()) {
                    addComponentHorizontal(setWarningIconAfterComboBox(whiteRefComboBox, "White Reference Expiry",
                            "The current cached white reference has expired or is no longer valid. Breeze will prompt you to record a new white reference during your next measurement. This new reference will be used for future recordings as long as it remains within the cache period.\n\n" +
                                    "Please ensure you have access to the white reference material when required."));
                } else {
                    addComponentHorizontal(whiteRefComboBox);
                }
            }
        }

        /**
         * Refreshes the remaining-time text of both boxes. Null or hidden boxes are skipped.
         */
        public void checkValidTime() {
            checkValidTime(darkRefComboBox);
            checkValidTime(whiteRefComboBox);
        }
        private static void checkValidTime(ReferenceComboBoxInputField comboBoxInputField) {
            if (comboBoxInputField != null && comboBoxInputField.isVisible()) {
                comboBoxInputField.checkValidTime();
            }
        }

        /**
         * After disabling the section, the loop looks for JPanel children whose second component
         * is a BreezeButton, which is the combo-plus-warning wrapper. It sets that button enabled
         * whatever the argument, so the warning icon stays clickable while the section is
         * disabled.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for(int i=0; i < getPanel().getComponentCount(); ++i) {
                if(!(getPanel().getComponent(i) instanceof JPanel) ||((JPanel) getPanel().getComponent(i)).getComponentCount()<=1) continue;
                else if(!(((JPanel) getPanel().getComponent(i)).getComponent(1) instanceof BreezeButton)) continue;
                else ((BreezeButton) ((JPanel) getPanel().getComponent(i)).getComponent(1)).setEnabled(true);
            }
        }
    }

    /**
     * Puts the combo box in column 0, where it fills horizontally and takes all extra width. The
     * warning icon goes in column 1 at natural size with a 5-pixel left gap. Clicking the icon
     * opens an error-style dialog in the recorder colour with the given title and text.
     */
    private static JPanel setWarningIconAfterComboBox(ReferenceComboBoxInputField comboBox, String title, String text) {
        var resultPanel = new JPanel(new GridBagLayout());
        resultPanel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridx = 0;
        resultPanel.add(comboBox, gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.gridx = 1;
        gbc.insets = new Insets(0, 5, 0, 0);
        var warningIcon = new BreezeButton();
        warningIcon.setResourceIcon("material/warning");
        warningIcon.addClickCallBack(() -> BreezeOptionDialog.showDialog(
                BreezeFrame.getInstance(), AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                        .setColor(BreezeType.Recorder.getColor())
                        .setTitle(title)
                        .setText(text)
        ));
        resultPanel.add(warningIcon, gbc);
        return resultPanel;
    }

    /**
     * Applies the demo flag to the sample mover, the scan mode and the length settings. When
     * isDemo is true, the mover's demo flag is then overwritten with whether the mover is a tray.
     * For example, isDemo true on a non-tray mover leaves the mover's demo mode false. The second
     * call must come after the first for this to hold.
     */
    public static void updateDemoSettings(MeasureSettings measureSettings, Workflow workflow, SampleMover sampleMover, boolean isDemo) {

        sampleMover.setDemoMode(isDemo);
        measureSettings.sampleMoverSettings().setMode(SampleMover.ScanMode.fromDemo(isDemo));
        measureSettings.lengthSettings().setDemoMode(isDemo);
        if(isDemo) {
            sampleMover.setDemoMode(SampleMover.isTray(sampleMover));
        }
    }

    /**
     * Items are either Strings or UseStoredItem instances. ReferenceAction.getAction maps each
     * item back to an action.
     */
    public static class ReferenceComboBoxInputField extends BreezeComboBoxInputField<Object> {


        public ReferenceComboBoxInputField(boolean isDark, ReferenceSettings settings) {

            super((isDark ? "Dark" : "White"), "", BreezeInputFieldHelper.Format.OneRow);
            getLabel().setFontSize(12);
            setLabelWidth(35);
            // Gives the dark and white boxes distinct component names.
            getComboBox().setName(isDark ? "darkAction" : "whiteAction");
            getComboBox().setFont(new Font("Tahoma", Font.PLAIN, 12));
            ReferenceSettings.ReferenceAction refAction;
            long validTimeMs;
            boolean canTakeReference;
            SpectralReference reference;

            // Selects the dark or white action, validity period, auto-capture ability and stored
            // reference. The rest of the constructor uses these without further branching on the
            // type.
            if (isDark) {
                refAction = settings.getDarkAction();
                validTimeMs = BreezeProperties.getInstance().getDarkReferenceDelay().ms;
                canTakeReference = settings.canTakeDarkReferenceAutomatically();
                reference = settings.getDarkReference();
            } else {
                refAction = settings.getWhiteAction();
                validTimeMs = BreezeProperties.getInstance().getWhiteReferenceDelay().ms;
                canTakeReference = settings.canTakeWhiteReferenceAutomatically();
                reference = settings.getWhiteReference();
            }
            // Items appear in a fixed order: capture new, then use stored if a reference exists,
            // then disable for white boxes or under GUITEST. A stored reference shows a live
            // countdown when the validity period is positive. Otherwise it shows a fixed label
            // with the reference date.
            addItem("Capture new (" + (canTakeReference ? "automatically" : "manually") + ")");
            if(reference!=null) {
                if(validTimeMs>0) {
                    addItem(new UseStoredItem(isDark, settings));
                } else {
                    addItem("Use stored ("+sdf.format(reference.getDate())+")");
                }
            }
            if(!isDark || WorkspaceManager.GUITEST) {
                addItem("Disable");
            }
            // Selects the item matching the current action. If nothing matches, the selection is
            // left unchanged.
            setSelectedIndex(refAction);
            // Registered after the initial selection, so setting refAction above cannot trigger a
            // write-back. Later changes update both the settings and the saved capture mode.
            setChangedListener(comboBox -> {
                ReferenceSettings.ReferenceAction action = ReferenceSettings.ReferenceAction.getAction(getSelectedItem());
                if (isDark) {
                    settings.setActionDark(action);
                    BreezeProperties.getInstance().setDarkReferenceCaptureMode(action);
                } else {
                    settings.setActionWhite(action);
                    BreezeProperties.getInstance().setWhiteReferenceCaptureMode(action);
                }
            });
            // Disabled when only "Capture new" exists. For example, a dark box with no stored
            // reference outside GUITEST has one item and is disabled.
            setEnabled(getItemCount() > 1);
            // The dark box is shown only when the action does not record or when the reference
            // cannot be taken automatically. This constructor never hides the white box.
            if (isDark) {
                setVisible(!refAction.record() || !canTakeReference);
            }
        }

        /**
         * Scans items in order and selects the first whose mapped action equals refAction.
         */
        private void setSelectedIndex(ReferenceSettings.ReferenceAction refAction) {
            for(int item = 0; item<getItemCount(); ++item) {
                if(refAction.equals(ReferenceSettings.ReferenceAction.getAction(getItemAt(item)))) {
                    setSelectedIndex(item);
                    return;
                }
            }
        }


        /**
         * Formats the stored reference date for the fixed "Use stored" label.
         */
        private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * Holds the settings rather than a fixed text, so each toString call reflects the current
         * remaining validity.
         */
        private final static class UseStoredItem {
            private final boolean isDark;
            private final ReferenceSettings ref;

            public UseStoredItem(boolean isDark, ReferenceSettings ref) {
                this.isDark = isDark;
                this.ref = ref;
            }

            private Time currentValidTime() {
                return isDark ?
                        ref.getDarkReferenceValidTime() :
                        ref.getWhiteReferenceValidTime();
            }

            @Override
            public String toString() {
                Time validRemaining = currentValidTime();
                // A zero remaining time is shown as "Expired" instead of a duration.
                return "Use stored [" + (validRemaining.isZero()? "Expired" : validRemaining.toCompactNiceString()) + "]";
            }

            /**
             * Identity equality means two instances are never equal to each other.
             */
            @Override
            public boolean equals(Object obj) {
                return this == obj;
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(this);
            }
        }

        /**
         * Only the stored item's text changes over time, so the repaint happens only while it is
         * selected.
         */
        public void checkValidTime() {
            Object selected = getSelectedItem();
            if(selected instanceof UseStoredItem) {
                getComboBox().repaint();
            }
        }
    }
}
