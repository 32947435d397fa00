/*
 * Collects a measurement's name, one numeric value per workflow logging entry, and a comment, all
 * on a single wizard page. On leaving, it validates the name through MeasurementValidator and
 * copies the name and comment into the recorder view panel's own fields. The logging fields are
 * appended to the list returned by the recorder's getLoggingFields.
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

    /**
     * Created when the object is initialized and prefilled in the constructor with the group's
     * next measurement name.
     */
    private final BreezeInputField nameInputField = new BreezeInputField("Measurement name", "", " ", BreezeInputFieldHelper.Format.TwoRows);
    private final BreezeTextAreaInputField commentTextField;
    private final BreezeRecorder.BreezeRecorderViewPanel recorder;
    private final Group group;
    private final ViewClass viewClass;

    public MeasurementInformationStep(BreezeRecorder.BreezeRecorderViewPanel recorder, Group group) {
        this.commentTextField = new BreezeTextAreaInputField("Comment", "", true);
        this.recorder = recorder;
        this.group = group;

        PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("");

        nameInputField.setLabelWidth(120);
        nameInputField.setUnitLabelWidth(50);
        nameInputField.setValue(group.nextMeasurementName());
        descriptionPanel.addOption(nameInputField);

        Workflow parent = group.getParent();
        // Only workflows with the logging feature get extra fields: one Number field per
        // Workflow.Logging, starting at 0.0, labelled in the workflow's default unit and named
        // after log.name().
        if(BreezeFrame.isLoggingFeature(parent)) {
            // add fields for all logging data in workflow
            List<BreezeInputField> loggingFields = recorder.getLoggingFields();
            SpatialDescriptor.SiUnit unit = parent.getDefaultUnit();
            for (Workflow.Logging log : parent.getLoggins()) {
                BreezeInputField.Number field = new BreezeInputField.Number(log.formatName(), 0.0, unit.getUnit());
                field.setFormat(BreezeInputFieldHelper.Format.OneRow);
                field.setName(log.name());
                field.setLabelWidth(120);
                field.setUnitLabelWidth(50);
                descriptionPanel.addOption(field);
                // Each field goes both onto this page and into the list returned by
                // recorder.getLoggingFields().
                loggingFields.add(field);
            }
        }

        descriptionPanel.addOption(commentTextField);
        this.viewClass = new ViewClass("Measurement information", "", descriptionPanel);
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

    /**
     * Validation runs in both directions, so going back also needs a valid name. The name is
     * trimmed first, so " Run 1 " is checked and stored as "Run 1". On failure the validator shows
     * a dialog and Failed keeps the wizard on this step.
     */
    @Override
    public WizardStep.LeaveResult leaveStep(WizardControlCallback controlCallback, boolean forward) {
        String name = nameInputField.getValue().trim();
        if(MeasurementValidator.checkValidName(recorder.getFrame(), group, nameInputField, name)) {
            recorder.nameInputField.setText(name);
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
