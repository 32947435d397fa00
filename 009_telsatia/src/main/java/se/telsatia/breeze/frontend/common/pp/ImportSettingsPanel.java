/*
 * A wizard step that shows a fixed hint text and, when the file selected in the shared
 * FileChooserPanel has the onnx extension, a combo box choosing between classification and
 * quantification. The choice is written straight into the shared OnnxImportData as a model method,
 * and the method is cleared to null for other files. Each showEntry rebuilds the combo box from
 * the current selection. Entering and leaving the step do no work, and leaving always reports Ok.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.apache.commons.io.FilenameUtils;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportModel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;

public class ImportSettingsPanel extends AbstractViewPanel implements WizardStep {

    /**
     * Shared with the file selection step; it is read here only to test the selected file's
     * extension.
     */
    private final FileChooserPanel fileSelectionPanel;
    /**
     * Receives the model method chosen here, so it outlives this panel's widgets.
     */
    private final PPImportModel.OnnxImportData onnxImportData;
    /**
     * Holds the combo box of the latest visit so the next visit can remove it before adding a new
     * one.
     */
    private BreezeComboBoxInputField<String> onnxModelTypeField;

    public ImportSettingsPanel(FileChooserPanel fileSelectionPanel, PPImportModel.OnnxImportData onnxImportData) {
        this.fileSelectionPanel = fileSelectionPanel;
        this.onnxImportData = onnxImportData;

        setLayout(new GridBagLayout());

        JTextArea infoText = new JTextArea();
        infoText.setEditable(false);
        infoText.setColumns(20);
        infoText.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        infoText.setLineWrap(false);
        infoText.setRows(1);
        infoText.setText("Settings for import model. Press Finish to complete import.");
        infoText.setWrapStyleWord(true);
        infoText.setCaretColor(BreezeTheme.getInstance().getPanelBackground());

        GridBagConstraints infoTextConstraints = new GridBagConstraints();
        infoTextConstraints.gridy = 0;
        infoTextConstraints.anchor = GridBagConstraints.NORTHWEST;
        infoTextConstraints.weighty = 1;
        infoTextConstraints.weightx = 1;
        infoTextConstraints.insets = new Insets(10, 10, 0, 0);
        add(infoText, infoTextConstraints);
    }

    /**
     * Called on every showEntry; the combo box of the previous visit is removed, so row 1 holds one
     * combo box while an ONNX file is selected and none otherwise.
     */
    private void updateAvailableSettings() {
        if (onnxModelTypeField != null) {
            remove(onnxModelTypeField);
        }
        if (isOnnxImport()) {
            // The method is set up front to match the combo box's default of Classification, so
            // leaving without touching the combo still records a method.
            onnxImportData.setModelMethod(BasicAnalyse.ModelMethod.ClassificationRuntime);

            GridBagConstraints modelTypeConstraints = new GridBagConstraints();
            modelTypeConstraints.gridy = 1;
            modelTypeConstraints.fill = GridBagConstraints.BOTH;
            modelTypeConstraints.insets = new Insets(10, 10, 0, 0);

            // The handler treats any text other than Classification, compared ignoring case, as
            // Quantification.
            onnxModelTypeField = new BreezeComboBoxInputField<>("ONNX Model type", Arrays.asList("Classification", "Quantification"), "Classification", str -> {
                if (str.equalsIgnoreCase("Classification")) {
                    onnxImportData.setModelMethod(BasicAnalyse.ModelMethod.ClassificationRuntime);
                } else {
                    onnxImportData.setModelMethod(BasicAnalyse.ModelMethod.QuantificationRuntime);
                }
            });

            add(onnxModelTypeField, modelTypeConstraints);
        } else {
            // Clears a method left from an earlier visit when the selection is no longer an ONNX
            // file.
            onnxImportData.setModelMethod(null);
        }
    }

    private boolean isOnnxImport() {
        // getSelectedFile may rebuild the name from the chooser's remembered default file when the
        // chooser holds no selection, so that name is tested too.
        return fileSelectionPanel.getSelectedFile() != null && FilenameUtils.isExtension(fileSelectionPanel.getSelectedFile().getName(), "onnx");
    }

    @Override
    public void enterStep() {
        // Do nothing
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback controlCallback, boolean calledFromBackButton) {
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return null;
    }

    @Override
    public String getType() {
        return "Settings";
    }

    @Override
    public void showEntry(Object entry, Object data) {
        updateAvailableSettings();
    }
}
