/*
 * Provides the import wizard's reference settings: a checkbox that, when enabled, lets one dark
 * reference, one white reference and a calibrated reflectance target override the references of
 * every imported file, plus a nested panel for taking the white reference from a frame (and
 * optional pixel) range inside a measurement. The checkbox drives editability through
 * setOneReference, and the nested panel calls back through CustomReferenceInterface to learn
 * whether override mode is on and which file to preview. The wizard validates input with
 * checkValidContent and then turns the chosen files and range into an ImportReferenceManager.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class PPImportDataCustomReferencePanel extends JPanel implements CustomReferenceInterface {

    /**
     * Master switch for override mode; every getter that hands out a reference file or range first
     * checks it.
     */
    private final BreezeCheckBox checkBox = new BreezeCheckBox("Override the references for all imported files", false);
    private final ReferenceInputField darkReference;
    private final ReferenceInputField whiteReference;
    private final HySpexCamera.CalibratedReflectanceTargetInputField calibratedReflectanceTarget;
    private final PPImportData ppImportData;
    private final ReferenceInMeasurement referenceInMeasurement;

    public PPImportDataCustomReferencePanel(final JFrame frame, final PPImportData ppImportData) {
        super(new GridBagLayout());
        this.ppImportData = ppImportData;
        setOpaque(false);
        addComponent(checkBox);
        checkBox.addChangeListener(event -> {
            setOneReference(checkBox.isSelected());
        });

        // The white reference field must exist before ReferenceInMeasurement is built below,
        // because that constructor calls getExtractText, which reads whiteReference.
        addComponent(darkReference = new ReferenceInputField(frame, "Dark reference"));
        addComponent(whiteReference = new ReferenceInputField(frame, "White reference"));
        // Anonymous subclass so the target file chooser opens in the same directory as the import
        // data.
        addComponent(calibratedReflectanceTarget = new HySpexCamera.CalibratedReflectanceTargetInputField(frame){
            @Override
            protected File getDefaultDirectory() {
                return ppImportData.getCurrentDirectory();
            }
        });

        addComponent(referenceInMeasurement = new ReferenceInMeasurement(frame, this));

        // Editing the white reference path changes the extraction checkbox text, so the nested
        // panel refreshes it.
        whiteReference.getTextField().addChangeListener(event -> {
            referenceInMeasurement.enableFields();
        });

        addComponent(new BreezeLabel(""));

        // Runs only after every field and the nested panel exist, since it touches all of them; it
        // starts with every reference field read-only.
        setOneReference(false);
    }

    /**
     * Override mode is offered only when every file is a HySpex file in raw data format; the
     * current selection is left unchanged here.
     */
    public void showEntry(final List<ImportFile> list) {
        final boolean allHySpex = PPImportDataHelper.isAllHySpexFiles(list) && PPImportDataHelper.isAllRawDataFormat(list);
        checkBox.setEnabled(allHySpex);
    }

    /**
     * Turns override mode on first; a null argument leaves that field's current file in place.
     */
    public void setReferences(final File dark, final File white) {
        checkBox.setSelected(true);
        if (dark != null) {
            darkReference.setFile(dark);
        }
        if (white != null) {
            whiteReference.setFile(white);
        }
    }

    public void setCalibratedReflectanceTarget(final File crt) {
        calibratedReflectanceTarget.setFile(crt);
    }

    private void addComponent(final JComponent jcomp) {
        // The index passed is the number of components already added, so each call gets the next
        // one (0 for the checkbox, 1 for the dark field, and so on), with 12 px insets on top,
        // left and right.
        add(jcomp, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 12, 0, 12)));
    }

    private void setOneReference(boolean one) {
        darkReference.setEditable(one);
        whiteReference.setEditable(one);
        calibratedReflectanceTarget.setEditable(one);
        referenceInMeasurement.enableFields();
    }

    @Override
    public boolean useOneReference() {
        return checkBox.isSelected();
    }

    public boolean useOneWhiteReference() {
        // True only in override mode with a value entered, so an empty field falls back to the
        // reference in each file.
        return useOneReference() && whiteReference.hasValue();
    }

    public boolean useOneDarkReference() {
        return useOneReference() && darkReference.hasValue();
    }

    public boolean hasDarkSelected() {
        // Reports a dark file only when override mode is on; otherwise the per-file references
        // apply.
        if (useOneReference()) {
            return darkReference.getFile() != null;
        }
        return false;
    }

    public boolean hasWhiteSelected() {
        if (useOneReference()) {
            // With extraction from the measurement chosen, a white reference exists even with no
            // white file, since it comes from the frame range.
            if (referenceInMeasurement.useSplit()) {
                return true;
            }
            return whiteReference.getFile() != null;
        }
        return false;
    }

    private File darkReferenceFileOrNull() {
        // Null tells ImportReferenceManager that no common dark reference overrides the per-file
        // one.
        if (useOneDarkReference()) {
            return darkReference.getFile();
        }
        return null;
    }

    private File whiteReferenceFileOrNull() {
        if (useOneWhiteReference()) {
            return whiteReference.getFile();
        }
        return null;
    }

    private File whiteReferenceFile() {
        return whiteReference.getFile();
    }

    public File calibratedReflectanceTargetFile() {
        return calibratedReflectanceTarget.getFile();
    }

    /**
     * Used to restore a saved range: it enables override mode and then fills and enables the frame
     * and pixel fields.
     */
    public void setValuesAndEnable(final int[] values) {
        checkBox.setSelected(true);
        referenceInMeasurement.setValuesAndEnable(values);
    }

    @Override
    public File getWhiteRefOrSelectedFile() {
        // Feeds the Edit preview: the override white file when one is set, otherwise the raw file
        // of the file currently selected in the import.
        if (useOneWhiteReference()) {
            return whiteReferenceFile();
        }
        return FileHelper.getRawFile(ppImportData.getSelectedFile());
    }

    public ImportReferenceManager createImportReferenceManager(boolean entrySubtractDark, boolean entryNormalizeToWhite, boolean splitStatic, IntegrationTime entryTimeFactor) {
        // The extraction range is passed only when its checkbox is ticked, while the calibrated
        // reflectance target file is passed whatever the override state.
        return new ImportReferenceManager(ppImportData.getMainPanel(), darkReferenceFileOrNull(), null, entrySubtractDark,
                whiteReferenceFileOrNull(), entryNormalizeToWhite, referenceInMeasurement.getValuesOrNull(),
                calibratedReflectanceTarget.getFile(), null, splitStatic, entryTimeFactor, ReferenceStatusCustomPanel.ReferenceStatusDialogType.ImportFiles);
    }

    /**
     * Returns a message with a result: Failed stops the step, Control holds a question that the
     * dialog text describes as OK to continue or Cancel, and Ok comes with an empty message.
     * Checks run in order and the first problem found is returned.
     */
    public Pair<String, WizardStep.LeaveResult> checkValidContent(final List<ImportFile> list, boolean addDarkSubtract) {
        // File and range checks apply only in override mode, because the fields are ignored
        // otherwise.
        if (useOneReference()) {
            String errorText;
            errorText = validate(darkReference);
            if (errorText != null) {
                return Pair.of(errorText, WizardStep.LeaveResult.Failed);
            }
            errorText = validate(whiteReference);
            if (errorText != null) {
                return Pair.of(errorText, WizardStep.LeaveResult.Failed);
            }
            errorText = referenceInMeasurement.checkValidContent();
            if (errorText != null) {
                return Pair.of(errorText, WizardStep.LeaveResult.Failed);
            }
        }
        // Reached only when the caller subtracts a dark reference taken from the .hyspex file and
        // no white reference, file or extracted, is selected.
        if (addDarkSubtract) {
            if (!hasWhiteSelected()) {
                final String text = "The dark reference is extracted from the .hyspex file. It is recommended to also select a white reference.\n\n" +
                        "Press Cancel and specify the white reference file or extract white reference from measurement.\n\n" +
                        "Press OK to continue without white reference";
                return Pair.of(text, WizardStep.LeaveResult.Control);
            }
        }
        // The target file is checked whether or not override mode is on.
        final File crt = calibratedReflectanceTargetFile();
        if (crt != null && crt.exists() == false) {
            return Pair.of("Cannot locate calibrated reflectance target file: " + crt.getAbsolutePath(), WizardStep.LeaveResult.Failed);
        }
        return Pair.of("", WizardStep.LeaveResult.Ok);
    }

    private String validate(ReferenceInputField ref) {
        // An empty field is valid; only a path that is set but missing fails, giving for example
        // "Dark reference file does not exist: (/data/d.hyspex)".
        File f = ref.getFile();
        if ((f != null) && (f.exists() == false)) {
            return ref.getDesc() + " file does not exist: (" + f.getAbsolutePath() + ")";
        }
        return null;
    }

    public static boolean switchDarkInWhiteReferenceEnabled = false;

    @Override
    public String getExtractText() {
        // Depends only on whether a white file path is set, not on override mode, so enableFields
        // can refresh the label whenever the path changes.
        if (whiteReferenceFile() != null) {
            return "Extract the white reference at these positions in the white reference specified above";
        } else {
            return "Extract the white reference at these positions in each file";
        }
    }

    /**
     * Lets the user pick a start and end frame, and optionally a start and end pixel, at which the
     * white reference is extracted from a measurement, either the white file above or each
     * imported file.
     */
    public static class ReferenceInMeasurement extends JPanel {
        private final BreezeCheckBox checkBox = new BreezeCheckBox("", false);
        private final BreezeInputField.Number startNumberField = new BreezeInputField.Number("Start frame", 100, "");
        private final BreezeInputField.Number endNumberField = new BreezeInputField.Number("End frame", 200, "");
        private final BreezeInputField startPixelNumberField = new BreezeInputField("Start pixel", "", "");
        private final BreezeInputField endPixelNumberField = new BreezeInputField("End pixel", "", "");
        private final BreezeLabel infoLabel = new BreezeLabel("Average will be calculated for each line when using start and end pixel", false, 14);
        private final BreezeButton editButton;
        private final CustomReferenceInterface customReference;
        /**
         * Thumbnail written by the Edit action's background step and read by its completion step
         * and the crop dialog's listener.
         */
        private BufferedImage cropImage;

        public ReferenceInMeasurement(final JFrame frame, CustomReferenceInterface customReference) {
            super(new GridBagLayout());
            this.customReference = customReference;
            setOpaque(false);

            checkBox.setText(customReference.getExtractText());
            addComponent(checkBox);
            checkBox.addChangeListener(event -> {
                enableFields();
            });

            startNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
            startNumberField.setLabelWidth(100);
            // Both frame fields use a default of 1 on their text fields.
            startNumberField.getTextField().setDefaultValue("1");

            endNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
            endNumberField.setLabelWidth(100);
            endNumberField.getTextField().setDefaultValue("1");

            startPixelNumberField.setText("");
            startPixelNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
            startPixelNumberField.setLabelWidth(100);
            startPixelNumberField.getTextField().setDefaultValue("");
            startPixelNumberField.setNumberField(true);

            endPixelNumberField.setText("");
            endPixelNumberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
            endPixelNumberField.setLabelWidth(100);
            endPixelNumberField.getTextField().setDefaultValue("");
            endPixelNumberField.setNumberField(true);

            // Grid with frame fields in column 0, pixel fields in column 1, the Edit button in
            // column 2, and the info label on row 2 spanning the rest.
            final JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            panel.add(startNumberField, GridBagHelper.create(0, 0, new Insets(0, 0, 0, 0)));
            final GridBagConstraints c = GridBagHelper.create(0, 1, new Insets(12, 0, 0, 0));
            c.weightx = 1;
            c.weighty = 1;
            panel.add(endNumberField, c);

            panel.add(startPixelNumberField, GridBagHelper.create(1, 0, new Insets(0, 20, 0, 0)));
            final GridBagConstraints c2 = GridBagHelper.create(1, 1, new Insets(12, 20, 0, 0));
            c2.weightx = 1;
            c2.weighty = 1;
            panel.add(endPixelNumberField, c2);

            infoLabel.setIcon(ImageHelper.getResourceIcon("information"));
            infoLabel.setVisible(false);
            final GridBagConstraints infoConstraint = GridBagHelper.create(0, 2, new Insets(12, 20, 0, 0));
            infoConstraint.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(infoLabel, infoConstraint);

            // The averaging hint is shown only while both pixel fields hold values, matching
            // usePixelNumber.
            startPixelNumberField.addChangeListener(event -> {
                infoLabel.setVisible(usePixelNumber());
            });
            endPixelNumberField.addChangeListener(event -> {
                infoLabel.setVisible(usePixelNumber());
            });

            editButton = EntryMainHelper.createSmallTextButton("Edit", () -> {
                File rawFile = customReference.getWhiteRefOrSelectedFile();
                // Stops before the progress dialog when there is no raw file to build a thumbnail
                // from.
                if (rawFile == null || rawFile.exists() == false) {
                    throw new ErrorHandler.WarningMessageException("White reference raw file not found");
                }
                BreezeProgressDialog.startProgressWithCancel((BreezeFrame) frame, new ProgressAction() {
                    @Override
                    public void runAction() {
                        try {
                            // Generates the preview image from the raw file; actionComplete then
                            // reads cropImage.
                            cropImage = TcpManager.getInstance().generateThumbnailFromRaw(getProgressManager(), null, rawFile);
                        } catch (Throwable e) {
                            throw e;
                        }
                    }

                    @Override
                    public void actionComplete() {
                        // The crop panel takes insets, so the end frame becomes a distance from
                        // the bottom, capped at the image height: height 500 and end 200 give
                        // bottom 300.
                        int bottom = cropImage.getHeight() - Math.min(endNumberField.getNumberInt(), cropImage.getHeight());
                        // Top is the start frame, kept at least one row above the end frame
                        // and never negative. Example: start 100, end 200 gives top 100; start
                        // 400, end 200 gives top 199.
                        int top = Math.max(Math.min(startNumberField.getNumberInt(), cropImage.getHeight() - bottom - 1), 0);
                        // With no pixel range, left and right insets are 0, so the whole width is
                        // shown. Example: width 300, start pixel 50, end pixel 250 give right 50
                        // and left 50.
                        int right = usePixelNumber() ? cropImage.getWidth() - Math.min(endPixelNumberField.getNumberInt(), cropImage.getWidth()) : 0;
                        int left = usePixelNumber() ? Math.max(Math.min(startPixelNumberField.getNumberInt(), cropImage.getWidth() - right - 1), 0) : 0;
                        CropImagePanel cropPanel = new CropImagePanel(cropImage, top, left, bottom, right, InsetsPanel.InsetsType.WhiteReference);
                        cropPanel.setTopText(startNumberField.getDescription());
                        cropPanel.setBottomText(endNumberField.getDescription());
                        cropPanel.setLeftText(startPixelNumberField.getDescription());
                        cropPanel.setRightText(endPixelNumberField.getDescription());
                        BreezeOptionDialog.showDialog((BreezeFrame) frame,
                                AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setTitle("White reference interval")
                                        .setCustomPanel(cropPanel).setActionListener(event -> {
                                    // The confirmed crop is written back: top becomes the start
                                    // frame and the bottom position the end frame.
                                    CropImagePanel editedPanel = (CropImagePanel) event.getBreezeCustomPanel();
                                    startNumberField.setValue(editedPanel.top());
                                    endNumberField.setValue(editedPanel.bottomPos());
                                    // A crop spanning the full width means no pixel limit, so the
                                    // pixel fields are cleared rather than set to 0 and the width.
                                    if (editedPanel.left() == 0 && (editedPanel.rightPos() == cropImage.getWidth())) {
                                        startPixelNumberField.setText("");
                                        endPixelNumberField.setText("");
                                        infoLabel.setVisible(false);
                                    } else {
                                        startPixelNumberField.setValue(editedPanel.left());
                                        endPixelNumberField.setValue(editedPanel.rightPos());
                                        infoLabel.setVisible(true);
                                    }

                                }));
                    }
                }, "Generating thumbnail preview");
            });
            panel.add(editButton, GridBagHelper.create(2, 0, new Insets(0, 10, 0, 10)));

            addComponent(panel);
            addComponent(new BreezeLabel(""));

            enableFields();
        }

        /**
         * Pixel limits count only when both fields are filled; one filled field alone is ignored.
         */
        private boolean usePixelNumber() {
            return startPixelNumberField.hasValue() && endPixelNumberField.hasValue();
        }

        /**
         * Expects at least two entries, start and end frame; a four-entry array also sets the
         * start and end pixel.
         */
        public void setValuesAndEnable(int[] values) {
            startNumberField.setValue(values[0]);
            endNumberField.setValue(values[1]);
            if (values.length == 4) {
                startPixelNumberField.setValue(values[2]);
                endPixelNumberField.setValue(values[3]);
            }
            checkBox.setSelected(true);
            enableFields();
        }

        public void enableFields() {
            // The extraction checkbox can be used only in override mode, and its text is refreshed
            // because the white file may have changed.
            final boolean useOneReference = customReference.useOneReference();
            checkBox.setEnabled(useOneReference);
            checkBox.setText(customReference.getExtractText());
            // Fields and the Edit button stay disabled unless both override mode and extraction
            // are on.
            final boolean enable = checkBox.isSelected() && useOneReference;
            startNumberField.setEnabled(enable);
            endNumberField.setEnabled(enable);
            startPixelNumberField.setEnabled(enable);
            endPixelNumberField.setEnabled(enable);
            editButton.setEnabled(enable);
        }

        public int[] getValues() {
            // Always four entries; a blank pixel field becomes -1, e.g. frames 100 to 200 with no
            // pixels give {100, 200, -1, -1}.
            return new int[]{
                    startNumberField.getNumberInt(),
                    endNumberField.getNumberInt(),
                    startPixelNumberField.hasValue() ? startPixelNumberField.getNumberInt() : -1,
                    endPixelNumberField.hasValue() ? endPixelNumberField.getNumberInt() : -1
            };
        }

        public int[] getValuesOrNull() {
            // Null means no extraction range, the value createImportReferenceManager passes on
            // when the checkbox is unticked.
            if (useSplit()) {
                return getValues();
            }
            return null;
        }

        public boolean useSplit() {
            return checkBox.isSelected();
        }

        private void addComponent(final JComponent jcomp) {
            add(jcomp, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 12, 0, 12)));
        }

        public String checkValidContent() {
            if (useSplit()) {
                final int[] values = getValues();
                // Equal frames also fail: start 200 and end 200 give "Start frame (200) must be
                // before End frame (200)". Pixel values are not checked.
                if (values[0] >= values[1]) {
                    return "Start frame (" + values[0] + ") must be before End frame (" + values[1] + ")";
                }
            }
            return null;
        }
    }

    /**
     * Inner rather than static so the file dialog can read the import's current directory from the
     * enclosing panel.
     */
    private class ReferenceInputField extends FileInputField {
        public ReferenceInputField(final Component parent, final String desc) {
            super(parent, desc, (String) null, null, true);
        }

        @Override
        protected void customizeDialog(final jopensaveDialog dialog) {
            // The chooser offers image data file filters, opens in the import's current directory
            // when known, then adds the combined supported-types filter.
            FileChooserPanel.addDataFileFilters(dialog, FileChooserPanel.FilterType.IMAGE);
            if (ppImportData != null) {
                dialog.setCurrentDirectory(ppImportData.getCurrentDirectory());
            }
            dialog.addAllSupported();
        }
    }
}
