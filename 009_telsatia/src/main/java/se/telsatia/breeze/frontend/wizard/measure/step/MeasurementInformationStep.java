/*
 * Wizard step that collects the measurement name, optional logging values and a comment. On leave
 * it validates the name, then copies the name and comment into the recorder's own fields. Its
 * static helper builds those inputs and is shared with PlaceSampleStep, so both steps lay out the
 * same fields; here the logging fields go straight into the recorder's list.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.util.List;

import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextAreaInputField;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.recorder.BreezeRecorder;

public class MeasurementInformationStep implements WizardStep {

    private final BreezeRecorder.BreezeRecorderViewPanel recorder;
    private final Group group;
    /**
     * Filled with the group's next measurement name by addInformationFields.
     */
    private final BreezeInputField nameInputField = new BreezeInputField("Measurement name", "", " ", BreezeInputFieldHelper.Format.TwoRows);
    private final ViewClass viewClass;
    private final BreezeTextAreaInputField commentTextField = new BreezeTextAreaInputField("Comment", "", true);


    public MeasurementInformationStep(BreezeRecorder.BreezeRecorderViewPanel recorder, Group group) {
        this.recorder = recorder;
        this.group = group;
        PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("");
        addInformationFields(descriptionPanel, group, nameInputField, recorder.getLoggingFields(), commentTextField);
        viewClass = new ViewClass("Measurement information", "", descriptionPanel);
    }

    /**
     * Adds the name field, one number field per logging entry of the group's workflow (also added
     * to loggingFields) and the comment field to the panel.
     */
    static void addInformationFields(PPDescriptionPanel descriptionPanel, Group group, BreezeInputField nameInputField,
                                     List<BreezeInputField> loggingFields, BreezeTextAreaInputField commentTextField) {
        // Uses the same label and unit widths as the logging fields below, so all the inputs line
        // up.
        nameInputField.setLabelWidth(120);
        nameInputField.setUnitLabelWidth(50);
        // Pre-fills the group's suggested next name, which the user may overwrite.
        nameInputField.setValue(group.nextMeasurementName());
        descriptionPanel.addOption(nameInputField);
        Workflow workflow = group.getParent();
        if (BreezeFrame.isLoggingFeature(workflow)) {
            // Logging fields are added to the caller's list (the recorder's own for this step) so
            // it can read their values later.
            SpatialDescriptor.SiUnit distanceUnit = workflow.getDefaultUnit();
            for (Workflow.Logging logging : workflow.getLoggins()) {
                // Each field starts at 0.0 and shows the workflow's default distance unit, so all
                // logging values share one unit.
                BreezeInputField.Number numberField = new BreezeInputField.Number(logging.formatName(),
                        0.0, distanceUnit.getUnit());
                numberField.setFormat(BreezeInputFieldHelper.Format.OneRow);
                // The component name is the logging entry's name, not its formatted label.
                numberField.setName(logging.name());
                numberField.setLabelWidth(120);
                numberField.setUnitLabelWidth(50);
                descriptionPanel.addOption(numberField);
                loggingFields.add(numberField);
            }
        }
        descriptionPanel.addOption(commentTextField);
    }

    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }

    @Override
    public void enterStep() {
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback wizardControlCallback, boolean next) {
        // The trimmed name is the value that gets validated and the value the recorder receives.
        String name = nameInputField.getValue().trim();
        // The check runs in either direction, so an invalid or duplicate name also blocks going
        // back. A failing check has already shown a dialog.
        if (PlaceSampleStep.checkValidName(recorder.getFrame(), group, nameInputField, name)) {
            recorder.nameInputField.setText(name);
            // The comment is copied as typed, without trimming.
            recorder.commentTextArea.setText(commentTextField.getValue());
            return WizardStep.LeaveResult.Ok;
        }
        return WizardStep.LeaveResult.Failed;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

}
